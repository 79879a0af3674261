/*
 * Marker record carrying two bitmaps, one for the normal state and one for the selected state,
 * with no behaviour beyond storing them.
 */
package com.zalrevio.libgaodemaptcrender.bean;

import android.graphics.Bitmap;

public class IconMarkerInfo extends BaseMarkerInfo {
    private Bitmap icon;
    private Bitmap selectIcon;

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
}
