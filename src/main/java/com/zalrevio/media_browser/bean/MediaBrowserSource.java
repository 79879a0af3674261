/*
 * Parcelable page descriptor holding a source path or URL, its description and a video flag,
 * written and read in that order. The source is the only mutable field, so a page's media can be
 * swapped after creation while its description and kind stay fixed.
 */
package com.zalrevio.media_browser.bean;

import android.os.Parcel;
import android.os.Parcelable;

/** One page of the browser: an image (or video) path or URL and its description. */
public class MediaBrowserSource implements Parcelable {
    private String imageSource;
    private final String imageDesc;
    private final boolean video;

    public MediaBrowserSource(String imageSource, String imageDesc, boolean video) {
        this.imageSource = imageSource;
        this.imageDesc = imageDesc;
        this.video = video;
    }

    protected MediaBrowserSource(Parcel in) {
        // Reads in write order: source, description, then the video byte, where any non-zero value
        // means video.
        this(in.readString(), in.readString(), in.readByte() != 0);
    }

    public String getImageSource() {
        return imageSource;
    }

    public void setImageSource(String imageSource) {
        this.imageSource = imageSource;
    }

    public String getImageDesc() {
        return imageDesc;
    }

    public boolean isVideo() {
        return video;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageSource);
        dest.writeString(imageDesc);
        // The flag is stored as byte 1 or 0.
        dest.writeByte((byte) (video ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaBrowserSource> CREATOR = new Creator<MediaBrowserSource>() {
        @Override
        public MediaBrowserSource createFromParcel(Parcel in) {
            return new MediaBrowserSource(in);
        }

        @Override
        public MediaBrowserSource[] newArray(int size) {
            return new MediaBrowserSource[size];
        }
    };
}
