/*
 * Loads pictures through GlideEngine into an ImageView of a bare activity, then waits on the main
 * looper for the drawable to appear. One test checks three things: a rewritten file with a later
 * modified time is read again instead of served from cache; the requested size comes through; and
 * thumbnails and GIFs load. The other test checks that a slow earlier request for a view doesn't
 * replace a later one.
 */
package com.zalrevio.library_photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.mivania.mingyuanwisdomspace.AppStart;
import com.zalrevio.library_photo.util.GlideEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideEngineTest {
    /** A 1x1 GIF. */
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xFF, 0, 0,
            0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};

    /**
     * Writes a solid 60x30 PNG, so any decoded width other than 60 shows the engine's own sizing.
     */
    private static void png(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The loaded drawable, unwrapped from the cross-fade that follows a placeholder. */
    private static Drawable await(ImageView view, Predicate<Drawable> done) throws Exception {
        Drawable drawable = view.getDrawable();
        // Tries at most 150 rounds of about 100 ms. The last drawable seen is returned even if
        // done never held, leaving the caller's assertion to fail.
        for (int i = 0; i < 150; i++) {
            // Layer 1 of a cross-fade is the loaded picture; layer 0 is what it fades from.
            drawable = view.getDrawable() instanceof TransitionDrawable
                    ? ((TransitionDrawable) view.getDrawable()).getDrawable(1) : view.getDrawable();
            if (done.test(drawable)) {
                break;
            }
            AppStart.settle();
        }
        return drawable;
    }

    private static int centre(Drawable drawable) {
        // Callers wait for a GlideBitmapDrawable first, since this cast fails on any other
        // drawable.
        Bitmap bitmap = ((GlideBitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void loadsImagesKeyedByPathAndModifiedTime() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        activity.setContentView(view);
        GlideEngine engine = new GlideEngine();
        File file = new File(activity.getCacheDir(), "picked.png");
        png(file, Color.RED);
        Uri uri = Uri.fromFile(file);

        engine.loadImage(activity, 40, 40, view, uri);
        Drawable red = await(view, d -> d instanceof GlideBitmapDrawable);
        assertEquals(Color.RED, centre(red));
        // The width is 40, the size asked for, not the file's 60.
        assertEquals(40, red.getIntrinsicWidth());

        png(file, Color.BLUE);
        // The path and URI stay the same, so the later modified time alone must make the next load
        // read the file again.
        assertTrue(file.setLastModified(file.lastModified() + 5000));
        engine.loadImage(activity, 40, 40, view, uri);
        assertEquals(Color.BLUE, centre(await(view, d -> d instanceof GlideBitmapDrawable && centre(d) == Color.BLUE)));
        // The thumbnail asked for at 20 shows after the gray placeholder, so the wait is for width
        // 20.
        engine.loadThumbnail(activity, 20, new ColorDrawable(Color.GRAY), view, uri);
        assertEquals(20, await(view, d -> d instanceof GlideBitmapDrawable && d.getIntrinsicWidth() == 20).getIntrinsicWidth());

        File gif = new File(activity.getCacheDir(), "picked.gif");
        Files.write(gif.toPath(), GIF);
        engine.loadGifImage(activity, 10, 10, view, Uri.fromFile(gif));
        assertTrue(await(view, d -> d instanceof GifDrawable) instanceof GifDrawable);
        // A GIF thumbnail of the PNG comes back as a still bitmap.
        engine.loadGifThumbnail(activity, 10, new ColorDrawable(Color.GRAY), view, uri);
        assertTrue(await(view, d -> d instanceof GlideBitmapDrawable) instanceof GlideBitmapDrawable);
        assertTrue(engine.supportAnimatedGif());
    }

    /** A media provider that takes its time to answer a picked image's path. */
    public static class SlowProvider extends ContentProvider {
        /**
         * Set by the test before the provider is registered; query returns it as the single DATA
         * row.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Delays the answer by 300 ms, so a request queued behind it can finish first.
            SystemClock.sleep(300);
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aViewShowsTheLastImageAskedForIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        activity.setContentView(view);
        File red = new File(activity.getCacheDir(), "red.png");
        File blue = new File(activity.getCacheDir(), "blue.png");
        png(red, Color.RED);
        png(blue, Color.BLUE);
        SlowProvider.path = red.getPath();
        Robolectric.setupContentProvider(SlowProvider.class, "slow");
        GlideEngine engine = new GlideEngine();
        engine.loadImage(activity, 40, 40, view, Uri.parse("content://slow/red"));
        // The blue file is asked for second but is ready first; the red load finishes later.
        engine.loadImage(activity, 40, 40, view, Uri.fromFile(blue));
        // Eight settles, about 800 ms, outlast the provider's 300 ms delay, so the red load has
        // finished too.
        for (int i = 0; i < 8; i++) {
            AppStart.settle();
        }
        assertEquals(Color.BLUE, centre(await(view, d -> d instanceof GlideBitmapDrawable)));
    }
}
