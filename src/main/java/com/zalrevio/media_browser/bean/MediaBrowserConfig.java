/*
 * Immutable browser settings that travel inside fragment arguments as a Parcelable. Writing and
 * reading follow one fixed order: the long-press flag as a byte, the watermark text, the cache
 * folder, the bottom-bar flag as a byte, then the left and right button configs. A new field must
 * be added at the same position in both writeToParcel and the Parcel constructor, or every later
 * value shifts.
 */
package com.zalrevio.media_browser.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How the browser looks and saves: long-press saving, the watermark text drawn over images
 * (shadow), the folder that saved images go to, and the bottom bar with its two buttons.
 */
public class MediaBrowserConfig implements Parcelable {
    private final boolean canLongPressWithSave;
    private final String shadow;
    private final String imageCacheDir;
    private final boolean showBottomBar;
    private final TextPropertyConfig leftBtn;
    private final TextPropertyConfig rightBtn;

    public MediaBrowserConfig(boolean canLongPressWithSave, String shadow, String imageCacheDir, boolean showBottomBar,
                              TextPropertyConfig leftBtn, TextPropertyConfig rightBtn) {
        this.canLongPressWithSave = canLongPressWithSave;
        this.shadow = shadow;
        this.imageCacheDir = imageCacheDir;
        this.showBottomBar = showBottomBar;
        this.leftBtn = leftBtn;
        this.rightBtn = rightBtn;
    }

    protected MediaBrowserConfig(Parcel in) {
        // Java evaluates the arguments left to right, which is what matches the write order. Each
        // button is read with its own class's loader and may come back null.
        this(in.readByte() != 0, in.readString(), in.readString(), in.readByte() != 0,
                in.readParcelable(TextPropertyConfig.class.getClassLoader()),
                in.readParcelable(TextPropertyConfig.class.getClassLoader()));
    }

    public boolean isCanLongPressWithSave() {
        return canLongPressWithSave;
    }

    public String getShadow() {
        return shadow;
    }

    public String getImageCacheDir() {
        return imageCacheDir;
    }

    public boolean isShowBottomBar() {
        return showBottomBar;
    }

    public TextPropertyConfig getLeftBtn() {
        return leftBtn;
    }

    public TextPropertyConfig getRightBtn() {
        return rightBtn;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as one byte, 1 or 0, and are read back as true for any non-zero byte.
        dest.writeByte((byte) (canLongPressWithSave ? 1 : 0));
        dest.writeString(shadow);
        dest.writeString(imageCacheDir);
        dest.writeByte((byte) (showBottomBar ? 1 : 0));
        // Null buttons are allowed: writeParcelable records a null marker that readParcelable
        // turns back into null.
        dest.writeParcelable(leftBtn, flags);
        dest.writeParcelable(rightBtn, flags);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so the flags are 0.
        return 0;
    }

    public static final Creator<MediaBrowserConfig> CREATOR = new Creator<MediaBrowserConfig>() {
        @Override
        public MediaBrowserConfig createFromParcel(Parcel in) {
            return new MediaBrowserConfig(in);
        }

        @Override
        public MediaBrowserConfig[] newArray(int size) {
            return new MediaBrowserConfig[size];
        }
    };
}
