package com.zalrevio.libgaodemaptcrender.bean;

/**
 * A circle marker: its title and content, and the colours of its text and its disc.
 */
public class CircleMarkerInfo extends BaseMarkerInfo {
    private String title;
    private String content;
    private int textColor;
    private int bgColor;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }
}
