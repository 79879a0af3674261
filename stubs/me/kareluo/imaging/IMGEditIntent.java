/*
 * Stand-in for the image editor's intent builder (me.kareluo.imaging isn't served): it opens the
 * editor stand-in, IMGEditActivity.
 */
package me.kareluo.imaging;

import android.content.Context;
import android.content.Intent;

/**
 * Chained setters store two paths and a config; build puts them as extras on an IMGEditActivity
 * intent.
 */
public class IMGEditIntent {
    public static final String EXTRA_SRC_PATH = "src_path";
    public static final String EXTRA_DEST_PATH = "dest_path";
    public static final String EXTRA_EDIT_CONFIG = "edit_config";

    private String srcPath;
    private String destPath;
    private EditConfig editConfig;

    public IMGEditIntent srcPath(String srcPath) {
        this.srcPath = srcPath;
        return this;
    }

    public IMGEditIntent destPath(String destPath) {
        this.destPath = destPath;
        return this;
    }

    public IMGEditIntent editConfig(EditConfig editConfig) {
        this.editConfig = editConfig;
        return this;
    }

    public Intent build(Context context) {
        return new Intent(context, IMGEditActivity.class)
                .putExtra(EXTRA_SRC_PATH, srcPath)
                .putExtra(EXTRA_DEST_PATH, destPath)
                .putExtra(EXTRA_EDIT_CONFIG, editConfig);
    }
}
