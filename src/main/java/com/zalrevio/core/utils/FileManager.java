package com.zalrevio.core.utils;

import com.zalrevio.core.APPContext;

import java.io.File;

public final class FileManager {
    private FileManager() {
    }

    /** A name that the page gives, as a file in the app's files directory; absolute paths stay. */
    public static String getAbsolutePath(String name) {
        File file = new File(name);
        if (!file.isAbsolute()) {
            file = new File(APPContext.get().getFilesDir(), name);
        }
        return file.getAbsolutePath();
    }
}
