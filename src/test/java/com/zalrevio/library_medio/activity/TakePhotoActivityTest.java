/*
 * Drives TakePhotoActivity through its own views with Robolectric's native graphics. The activity
 * is started for a result by the app's launcher, so it has a caller to return to. After each click
 * the test waits while the progress bar shows, because capture and save finish in background work.
 * The tests cover the flash and facing toggles, capture, retake and submit, how the picture size
 * is chosen, how a picture is cropped and mirrored, the editor route, and TakePhotoFragment's
 * preview screen.
 */
package com.zalrevio.library_medio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.mivania.mingyuanwisdomspace.AppStart;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Size;
import com.zalrevio.library_medio.fragment.TakePhotoFragment;

import me.kareluo.imaging.EditConfig;
import me.kareluo.imaging.IMGEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakePhotoActivityTest {
    /**
     * Replaced by each call to open, so later view lookups refer to the newest activity.
     */
    private TakePhotoActivity activity;

    private void open(Intent extras) throws Exception {
        Activity caller = AppStart.launch();
        // Uses request code 7. The shadow keeps the started intent, and the next line builds the
        // activity from it, so the extras reach the activity.
        caller.startActivityForResult(new Intent(caller, TakePhotoActivity.class).putExtras(extras), 7);
        activity = Robolectric.buildActivity(TakePhotoActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        AppStart.settle();
    }

    private <T extends View> T view(String name) {
        // Looks the id up by name in the app's package; an unknown name gives id 0 and therefore a
        // null view.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private void click(String name) throws Exception {
        view(name).performClick();
        awaitIdle();
    }

    /** Waits for the background work that a capture or a save starts. */
    private void awaitIdle() throws Exception {
        AppStart.settle();
        // Waits at most 100 more rounds, about 10 s, while the progress bar stays visible.
        for (int i = 0; i < 100 && view("progress_bar").getVisibility() == View.VISIBLE; i++) {
            AppStart.settle();
        }
    }

    private static File dest(Activity activity) {
        // Gives the same file for any activity of the app, which is why the submitted path below
        // can be compared with dest(activity).
        return new File(activity.getFilesDir(), "photo.jpg");
    }

    @Test
    public void captureRetakeSubmit() throws Exception {
        // The launched activity here only supplies the files directory for the target path.
        open(new Intent().putExtra(TakePhotoActivity.EXTRA_PATH, dest(AppStart.launch()).getPath()));
        CameraView camera = view("camera_view");
        click("flash_toggle");
        // The toggle is a FrameLayout whose first child is the CheckBox; a click on the frame
        // checks the box and sets the camera's flash to ON.
        assertTrue(((CheckBox) ((FrameLayout) view("flash_toggle")).getChildAt(0)).isChecked());
        assertEquals(Flash.ON, camera.getFlash());

        click("take_btn");
        assertEquals(View.VISIBLE, view("result_layout").getVisibility());
        click("re_take");
        assertEquals(View.GONE, view("result_layout").getVisibility());
        click("take_btn");
        // While a result is shown, back returns to the camera instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, view("result_layout").getVisibility());
        assertFalse(activity.isFinishing());

        click("take_btn");
        click("submit");
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The saved path comes back under "result" and equals EXTRA_PATH.
        String path = shadow.getResultIntent().getStringExtra("result");
        assertEquals(dest(activity).getPath(), path);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // Cropped to the preview's aspect.
        assertEquals(camera.getWidth() / (float) camera.getHeight(), bounds.outWidth / (float) bounds.outHeight, 0.01f);

        // The views still respond after submit, so facing can be switched to FRONT.
        click("face_toggle");
        assertEquals(Facing.FRONT, camera.getFacing());
    }

    /** On a screen whose nearest size isn't the smallest, so a size chosen before layout shows. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void pictureSizeIsTheLargestOrTheNearestToTheView() throws Exception {
        // High quality takes the largest size, 3000x4000. Without it the camera takes the size
        // nearest the view, found below by the summed width and height differences. This screen is
        // 360x640 dp at xxhdpi, which is 1080x1920 px, so a view filling most of it lies nearer
        // 1080x1920 than the smallest size, 480x640.
        open(new Intent().putExtra(TakePhotoActivity.EXTRA_HIGH_QUALITY, true));
        assertEquals(new Size(3000, 4000), ((CameraView) view("camera_view")).getPictureSize());
        open(new Intent());
        CameraView camera = view("camera_view");
        Size nearest = null;
        // Strict less-than keeps the earlier size when two sizes tie.
        for (Size size : new Size[]{new Size(480, 640), new Size(720, 1280), new Size(1080, 1920), new Size(1200, 1600), new Size(3000, 4000)}) {
            if (nearest == null || Math.abs(size.getWidth() - camera.getWidth()) + Math.abs(size.getHeight() - camera.getHeight())
                    < Math.abs(nearest.getWidth() - camera.getWidth()) + Math.abs(nearest.getHeight() - camera.getHeight())) {
                nearest = size;
            }
        }
        assertEquals(nearest, camera.getPictureSize());
    }

    /** A wide picture: black margins, then red on the left half of the middle and blue on the right. */
    private static byte[] banded() {
        // The picture is 1200x300: black at x 0 to 300 and 900 to 1200, red from 300 to 600 and
        // blue from 600 to 900, so the two halves of the middle meet at x 600.
        Bitmap bitmap = Bitmap.createBitmap(1200, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(300, 0, 600, 300, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(600, 0, 900, 300, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private Bitmap cropOf(byte[] picture) throws Exception {
        // Hands the bytes straight to the capture callback, skipping the camera.
        activity.onPictureTaken(picture);
        awaitIdle();
        File newest = null;
        for (File file : activity.getCacheDir().listFiles()) {
            // The newest file in the cache directory is taken as the crop; >= lets a file later in
            // the listing win a tie.
            if (file.isFile() && (newest == null || file.lastModified() >= newest.lastModified())) {
                newest = file;
            }
        }
        return BitmapFactory.decodeFile(newest.getPath());
    }

    @Test
    public void cropKeepsTheCentreAndMirrorsTheFrontCamera() throws Exception {
        open(new Intent());
        CameraView camera = view("camera_view");
        Bitmap back = cropOf(banded());
        // The crop keeps all 300 rows and takes the view's aspect around the centre. For a
        // 1080x1600 view, scale is min(1.11, 0.1875) = 0.1875, so the crop is 202 wide and spans x
        // 499 to 701: red on its left and blue on its right.
        float scale = Math.min(1200f / camera.getWidth(), 300f / camera.getHeight());
        assertEquals((int) (scale * camera.getWidth()), back.getWidth());
        assertEquals(300, back.getHeight());
        int y = back.getHeight() / 2;
        // Samples two pixels in from each edge: red at the left and blue at the right.
        assertTrue(Color.red(back.getPixel(2, y)) > 200 && Color.blue(back.getPixel(2, y)) < 50);
        assertTrue(Color.blue(back.getPixel(back.getWidth() - 3, y)) > 200 && Color.red(back.getPixel(back.getWidth() - 3, y)) < 50);

        // The front camera's crop is mirrored, so the colours swap sides.
        camera.toggleFacing();
        Bitmap front = cropOf(banded());
        assertTrue(Color.blue(front.getPixel(2, y)) > 200 && Color.red(front.getPixel(2, y)) < 50);
        assertTrue(Color.red(front.getPixel(front.getWidth() - 3, y)) > 200);
    }

    @Test
    public void editConfigSendsThePictureThroughTheEditor() throws Exception {
        File dest = dest(AppStart.launch());
        open(new Intent().putExtra(TakePhotoActivity.EXTRA_PATH, dest.getPath())
                .putExtra(TakePhotoActivity.EXTRA_EDIT_CONFIG, new EditConfig()));
        // With an EditConfig, the capture opens IMGEditActivity for request code 1 instead of
        // showing the result screen.
        click("take_btn");
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, edit.requestCode);
        Activity editor = Robolectric.buildActivity(IMGEditActivity.class, edit.intent).setup().get();
        ShadowActivity editorShadow = shadowOf(editor);
        // Feeds the editor's result back as Android would deliver it. The activity then finishes
        // with OK and the target path, and the target file exists.
        shadowOf(activity).receiveResult(edit.intent, editorShadow.getResultCode(), editorShadow.getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(dest.getPath(), shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertTrue(dest.isFile());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoPreviewSubmitsAJpegAndRetakeGoesBack() throws Exception {
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        // A plain FragmentActivity hosts the fragment; commitNow makes the fragment's views exist
        // before the click.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, TakePhotoFragment.newInstance(jpeg.toByteArray())).commitNow();
        AppStart.settle();
        host.findViewById(host.getResources().getIdentifier("submit", "id", host.getPackageName())).performClick();
        // Waits up to 100 rounds for saving to finish the host.
        for (int i = 0; i < 100 && !host.isFinishing(); i++) {
            AppStart.settle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        String path = shadowOf(host).getResultIntent().getStringExtra("take_result");
        // The fragment writes test.jpg in the cache directory and returns its path under
        // "take_result".
        assertEquals(new File(host.getCacheDir(), "test.jpg").getPath(), path);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Decodes the bounds only: the file is a JPEG and keeps the 64 px width it was given.
        BitmapFactory.decodeFile(path, bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(64, bounds.outWidth);

        FragmentActivity other = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        other.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, TakePhotoFragment.newInstance(jpeg.toByteArray())).commitNow();
        // Retake finishes the host immediately, with no waiting.
        other.findViewById(other.getResources().getIdentifier("re_take", "id", other.getPackageName())).performClick();
        assertTrue(other.isFinishing());
    }
}
