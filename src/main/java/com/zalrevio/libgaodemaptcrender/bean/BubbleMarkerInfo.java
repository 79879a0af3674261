package com.zalrevio.libgaodemaptcrender.bean;

/**
 * A bubble marker: its title, the count beside it and the colour it takes when selected.
 */
public class BubbleMarkerInfo extends BaseMarkerInfo {
    private String title;
    private int count;
    private int selectColor;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSelectColor() {
        return selectColor;
    }

    public void setSelectColor(int selectColor) {
        this.selectColor = selectColor;
    }
}
