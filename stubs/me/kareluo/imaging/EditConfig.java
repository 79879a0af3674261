/*
 * Stand-in for the image editor's EditConfig (me.kareluo.imaging isn't served, and it is a whole
 * editor): a plain Parcelable that the editor stand-in takes.
 */
package me.kareluo.imaging;

import android.os.Parcel;
import android.os.Parcelable;

public class EditConfig implements Parcelable {

    public EditConfig() {
    }

    protected EditConfig(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EditConfig> CREATOR = new Creator<EditConfig>() {
        @Override
        public EditConfig createFromParcel(Parcel in) {
            return new EditConfig(in);
        }

        @Override
        public EditConfig[] newArray(int size) {
            return new EditConfig[size];
        }
    };
}
