package com.zalrevio.libgaodemaptcrender.bean;

import android.graphics.Bitmap;

/**
 * An icon marker with a caption: its icon, the icon it shows when selected, and the caption.
 */
public class IconTextMarkerInfo extends BaseMarkerInfo {
    private Bitmap icon;
    private Bitmap selectIcon;
    private String text;

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public Bitmap getSelectIcon() {
        return selectIcon;
    }

    public void setSelectIcon(Bitmap selectIcon) {
        this.selectIcon = selectIcon;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
