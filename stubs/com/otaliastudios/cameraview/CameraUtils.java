/*
 * Stand-in for CameraView 1.x (only 2.x, another API, is served; the camera is a device): a plain
 * stand-in with only the members that the app calls.
 */
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class CameraUtils {
    private CameraUtils() {
    }

    /**
     * Decodes a picture, subsampled so that it fits maxWidth x maxHeight; a bound of zero or less
     * sets no limit.
     */
    public static Bitmap decodeBitmap(byte[] source, int maxWidth, int maxHeight, BitmapFactory.Options options) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, options);
        int sample = 1;
        while ((maxWidth > 0 && options.outWidth / sample > maxWidth) || (maxHeight > 0 && options.outHeight / sample > maxHeight)) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(source, 0, source.length, options);
    }
}
