package com.zalrevio.media_browser.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileHelper {
    private FileHelper() {
    }

    /**
     * The folder that saved images go to, made if missing: dir itself when absolute, else dir
     * (or "images" when empty) under the app's external cache, or its cache when there is none.
     */
    public static String imageCacheDir(Context context, String dir) {
        File folder;
        if (dir != null && new File(dir).isAbsolute()) {
            folder = new File(dir);
        } else {
            File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            folder = new File(base, dir == null || dir.isEmpty() ? "images" : dir);
        }
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static void copy(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
