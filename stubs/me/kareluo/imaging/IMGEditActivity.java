/*
 * Stand-in for the image editor's screen (me.kareluo.imaging isn't served, and it is a whole
 * editor): it edits nothing, writes the source image to the destination and returns RESULT_OK
 * with the destination path in the extra "result".
 */
package me.kareluo.imaging;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class IMGEditActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String src = getIntent().getStringExtra(IMGEditIntent.EXTRA_SRC_PATH);
        String dest = getIntent().getStringExtra(IMGEditIntent.EXTRA_DEST_PATH);
        try {
            Files.copy(new File(src).toPath(), new File(dest).toPath(), StandardCopyOption.REPLACE_EXISTING);
            setResult(RESULT_OK, new Intent().putExtra("result", dest));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
