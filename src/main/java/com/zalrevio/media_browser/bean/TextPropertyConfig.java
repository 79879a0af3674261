/*
 * Immutable text style for a bottom-bar button, carried as a Parcelable in the order text, colour
 * string, size.
 */
package com.zalrevio.media_browser.bean;

import android.os.Parcel;
import android.os.Parcelable;

/** A bottom button's text, colour ("#RRGGBB" or "0xRRGGBB") and size in sp. */
public class TextPropertyConfig implements Parcelable {
    private final String text;
    private final String color;
    private final float size;

    public TextPropertyConfig(String text, String color, float size) {
        this.text = text;
        this.color = color;
        this.size = size;
    }

    protected TextPropertyConfig(Parcel in) {
        // Fields are read in the same order writeToParcel writes them; changing one order without
        // the other would shift every value.
        this(in.readString(), in.readString(), in.readFloat());
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }

    public float getSize() {
        return size;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(color);
        // The size travels as a float without any unit conversion.
        dest.writeFloat(size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TextPropertyConfig> CREATOR = new Creator<TextPropertyConfig>() {
        @Override
        public TextPropertyConfig createFromParcel(Parcel in) {
            return new TextPropertyConfig(in);
        }

        @Override
        public TextPropertyConfig[] newArray(int size) {
            return new TextPropertyConfig[size];
        }
    };
}
