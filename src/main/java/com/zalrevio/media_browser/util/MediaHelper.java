package com.zalrevio.media_browser.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

public final class MediaHelper {
    private MediaHelper() {
    }

    /** Puts a saved file into the device's gallery by having the media scanner index it. */
    public static void syncToAlbum(Context context, File file) {
        if (context != null && file != null && file.isFile()) {
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        }
    }
}
