/*
 * Runs a full-screen camera screen that captures one still, crops it to the preview's shape, saves
 * it as a JPEG in the cache directory, then either sends it to an image editor or shows it for
 * retake or submit. The capture callback stops the camera and calls onPictureTaken, which does the
 * bitmap work on the io scheduler and returns to the main thread; submit then copies the file to
 * the caller's path through saveImage. Views carry shared state in their tags: flashToggle holds
 * the flash choice as "true"/"false", and faceMask holds the saved screen brightness. Both
 * subscriptions are kept in one CompositeDisposable and disposed in onDestroy.
 */
package com.zalrevio.library_medio.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.zalrevio.library_medio.R;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Size;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.Nullable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.UUID;

import me.kareluo.imaging.EditConfig;
import me.kareluo.imaging.IMGEditIntent;

import timber.log.Timber;

public class TakePhotoActivity extends AppCompatActivity {

    /**
     * Destination file path; onNext passes it to the editor as its output path, or saveImage
     * copies the cached JPEG to it.
     */
    public static final String EXTRA_PATH = "extra_path";
    /**
     * When true, the picture size selector takes the last size after sorting instead of matching
     * the view's size.
     */
    public static final String EXTRA_HIGH_QUALITY = "extra_high_quality";
    /**
     * When present, the captured file goes to the editor instead of the in-screen preview.
     */
    public static final String EXTRA_EDIT_CONFIG = "extra_edit_config";

    private FrameLayout topLayout;
    private ImageView cancelBtn;
    private ImageView faceToggle;
    private View faceMask;
    private ImageView takeBtn;
    /**
     * Holds the subscriptions of both pipelines so onDestroy can dispose them and no result
     * reaches the views afterwards.
     */
    final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Its tag is the string "true" or "false" once clicked, null before; anything but "true"
     * counts as flash off.
     */
    FrameLayout flashToggle;
    CameraView cameraView;
    FrameLayout resultLayout;
    ProgressBar progressBar;
    ImageView resultIv;
    TextView reTake;
    TextView submit;
    /**
     * Set by the orientation callback and read on the io thread in onPictureTaken to decide
     * whether preview width and height swap.
     */
    boolean isLandscape;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QMUIStatusBarHelper.translucent(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_take_photo);
        // Order matters: initCamera and initListener both use the fields that initView looks up.
        initView();
        initCamera();
        initListener();
    }

    @Override
    protected void onDestroy() {
        // Disposing first stops pending save or copy results from touching views during teardown.
        disposable.dispose();
        super.onDestroy();
    }

    private void initView() {
        topLayout = findViewById(R.id.top_layout);
        flashToggle = findViewById(R.id.flash_toggle);
        faceToggle = findViewById(R.id.face_toggle);
        cameraView = findViewById(R.id.camera_view);
        cancelBtn = findViewById(R.id.cancel_btn);
        takeBtn = findViewById(R.id.take_btn);
        resultLayout = findViewById(R.id.result_layout);
        resultIv = findViewById(R.id.result_iv);
        reTake = findViewById(R.id.re_take);
        submit = findViewById(R.id.submit);
        progressBar = findViewById(R.id.progress_bar);
        faceMask = findViewById(R.id.face_mask);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Move the top bar aside of a cutout on the top edge of the screen
            getWindow().getDecorView().post(() -> {
                WindowInsets windowInsets = getWindow().getDecorView().getRootWindowInsets();
                if (windowInsets == null) {
                    return;
                }
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout == null) {
                    return;
                }
                int screenWidth = QMUIDisplayHelper.getScreenWidth(TakePhotoActivity.this);
                for (Rect rect : displayCutout.getBoundingRects()) {
                    // Only cutouts touching the top edge matter, and the break means only the
                    // first such one is handled.
                    if (rect.top != 0) continue;
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) topLayout.getLayoutParams();
                    // Screen width 1080: a cutout with right 200 gives leftMargin 200, and one
                    // with left 900 gives rightMargin 180. A cutout spanning the middle changes
                    // neither margin.
                    if (rect.right < screenWidth/2) {
                        layoutParams.leftMargin = rect.right;
                    } else if (rect.left> screenWidth/2) {
                        layoutParams.rightMargin = screenWidth-rect.left;
                    }
                    topLayout.setLayoutParams(layoutParams);
                    break;
                }
            });
        }
    }

    private void initCamera() {
        CameraLogger.setLogLevel(CameraLogger.LEVEL_VERBOSE);
        // Binds opening and closing of the camera to this activity's lifecycle.
        cameraView.setLifecycleOwner(this);
        // The selector always returns exactly one size. Without high quality it takes an exact
        // match of the view's pixel size. Otherwise it takes the smallest summed width and height
        // difference. For a 1080x1920 view, 1200x1600 (120+320=440) beats 720x1280 (360+640=1000).
        // Ties keep the earlier entry because the comparison is strict.
        cameraView.setPictureSize(list -> {
            Size trySize = null;
            if (getIntent().getBooleanExtra(EXTRA_HIGH_QUALITY, false)) {
                Collections.sort(list);
                trySize = list.get(list.size()-1);
            } else {
                int width = cameraView.getWidth();
                int height = cameraView.getHeight();
                for (int i = 0; i < list.size(); i++) {
                    Size size = list.get(i);
                    if (size.getWidth() == width && size.getHeight() == height) {
                        trySize = size;
                        break;
                    }
                }
                if (trySize == null) {
                    int bestIndex = -1;
                    int bestDist = Integer.MAX_VALUE;
                    for (int i = 0; i < list.size(); i++) {
                        Size size = list.get(i);
                        int dist = Math.abs(size.getWidth()-width) + Math.abs(size.getHeight()-height);
                        if (bestDist > dist) {
                            bestIndex = i;
                            bestDist = dist;
                        }
                    }
                    trySize = list.get(bestIndex);
                }
            }
            Timber.d(trySize.toString());
            return Collections.singletonList(trySize);
        });
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraError(@io.reactivex.annotations.NonNull CameraException e) {
                Timber.e(e);
            }

            @Override
            public void onCameraOpened(CameraOptions options) {
                Timber.d("onCameraOpened");
                // Reapplied on every open, for example after a facing toggle or a restart, because
                // the choice lives only in the tag. The front camera gets no hardware flash here;
                // lightFaceFlash handles it.
                if (cameraView.getFacing() == Facing.BACK) {
                    boolean isFlashOn = "true".equals(flashToggle.getTag());
                    cameraView.setFlash(isFlashOn ? Flash.ON : Flash.OFF);
                }
                // Pairs with onCameraClosed: with a non-zero zoom the view is hidden on close and
                // shown again 800 ms after the zoom is reapplied.
                if (cameraView.getZoom() != 0) {
                    cameraView.setZoom(cameraView.getZoom());
                    cameraView.postDelayed(() -> cameraView.setVisibility(View.VISIBLE), 800);
                }
            }

            @Override
            public void onCameraClosed() {
                Timber.d("onCameraClosed");
                if (cameraView.getZoom() != 0) {
                    cameraView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPictureTaken(byte[] data) {
                // Stopping freezes the camera while the picture is processed; retake or back
                // starts it again.
                cameraView.stop();
                TakePhotoActivity.this.onPictureTaken(data);
                // Restores screen brightness raised by the take button, if it was raised.
                lightFaceFlash(false);
            }

            @Override
            public void onOrientationChanged(int orientation) {
                Timber.d("orientation: %d", orientation);
                // 90 or 270 means the device is held sideways; 0 and 180 leave isLandscape false.
                isLandscape = orientation==90 || orientation==270;
            }
        });
    }

    private void initListener() {
        flashToggle.setOnClickListener(v -> {
            // The first child is taken to be the CheckBox. Its state is copied into the tag so
            // onCameraOpened and lightFaceFlash can read it without the view.
            CheckBox checkBox = (CheckBox) flashToggle.getChildAt(0);
            checkBox.toggle();
            flashToggle.setTag(String.valueOf(checkBox.isChecked()));
            cameraView.setFlash(checkBox.isChecked()?Flash.ON:Flash.OFF);
        });
        faceToggle.setOnClickListener(v -> cameraView.toggleFacing());
        cancelBtn.setOnClickListener(v -> onBackPressed());
        takeBtn.setOnClickListener(v -> {
            // The front screen flash is lit before capture so the screen is bright while the
            // picture is taken.
            lightFaceFlash(true);
            cameraView.capturePicture();
        });
    }

    @Override
    public void onBackPressed() {
        // While a result is shown, back returns to the live camera instead of leaving the screen.
        if (resultLayout.getVisibility() == View.VISIBLE) {
            cameraView.start();
            resultLayout.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the editor started in onNext; its result intent is forwarded
        // unchanged. A cancel keeps this screen open.
        if (requestCode==1 && resultCode==RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    final void onPictureTaken(final byte[] data) {
        Observable.create((ObservableOnSubscribe<File>) emitter -> {
            // Expected size is the view's size in the picture's orientation, so width and height
            // swap when isLandscape is true.
            int expectedWidth = isLandscape?cameraView.getHeight():cameraView.getWidth();
            int expectedHeight = isLandscape?cameraView.getWidth():cameraView.getHeight();
            Timber.d("previewSize: %s, pictureSize: %s", cameraView.getPreviewSize(), cameraView.getPictureSize());
            long start = System.currentTimeMillis();
            // Glide loads the original size. get() blocks, which is why this runs on the io
            // scheduler.
            Bitmap src = Glide.with(TakePhotoActivity.this).load(data).asBitmap().into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
            // The smaller ratio gives the largest crop with the view's aspect ratio that fits the
            // picture. For a 3000x4000 picture and a 1080x1920 portrait view, scale is min(2.78,
            // 2.08)=2.08, so dst is 2250x4000. RGB_565 uses two bytes per pixel and drops alpha.
            float scale = Math.min(src.getWidth()*1.0f/expectedWidth, src.getHeight()*1.0f/expectedHeight);
            Bitmap dst = Bitmap.createBitmap((int) (scale*expectedWidth), (int) (scale*expectedHeight), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(dst);
            Timber.d("picture bitmap width: %s, height: %s", src.getWidth(), src.getHeight());
            Timber.d("dst bitmap width: %s, height: %s", dst.getWidth(), dst.getHeight());
            // The -1 values are placeholders set on the next two lines. For the example, the crop
            // is left 375, top 0, right 2625, bottom 4000: a centered crop drawn at its own size.
            // max(...,0) keeps the offsets non-negative.
            Rect srcRect = new Rect(Math.max(src.getWidth()-dst.getWidth(), 0)/ 2, Math.max(src.getHeight()-dst.getHeight(), 0)/ 2, -1, -1);
            srcRect.right = src.getWidth()-srcRect.left;
            srcRect.bottom = src.getHeight()-srcRect.top;
            Rect dstRect = new Rect(0, 0, dst.getWidth(), dst.getHeight());
            // For the front camera, the drawing is flipped horizontally about the canvas center.
            // save and restore keep the flip from reaching later drawing.
            if (cameraView.getFacing() == Facing.FRONT) {
                canvas.save();
                Matrix matrix = new Matrix();
                matrix.postScale(-1, 1, canvas.getWidth()/ 2f, canvas.getHeight()/ 2f);
                canvas.setMatrix(matrix);
                canvas.drawBitmap(src, srcRect, dstRect, null);
                canvas.restore();
            } else {
                canvas.drawBitmap(src, srcRect, dstRect, null);
            }
            // The full-size source is freed before compressing so that only one of the two large
            // bitmaps stays alive.
            src.recycle();
            Timber.d("mem size: %s", Formatter.formatFileSize(TakePhotoActivity.this, dst.getByteCount()));
            // Each capture gets a new random file name with no extension in the cache directory;
            // JPEG quality 100.
            File dstFile = new File(getCacheDir(), UUID.randomUUID().toString());
            try (FileOutputStream out = new FileOutputStream(dstFile)) {
                dst.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            dst.recycle();
            Timber.d("storePicture time: %s", System.currentTimeMillis()-start);
            emitter.onNext(dstFile);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<File>() {
                    @Override
                    public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
                        // Registered so onDestroy can cancel it; the progress bar stays up until
                        // onError or onComplete.
                        disposable.add(d);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull final File file) {
                        final String path = getIntent().getStringExtra(EXTRA_PATH);
                        final EditConfig editConfig = getIntent().getParcelableExtra(EXTRA_EDIT_CONFIG);
                        // With an edit config, the editor owns the flow and request code 1 routes
                        // its result through onActivityResult. overridePendingTransition(0, 0)
                        // removes the switch animation. Build or launch failures are only logged.
                        if (editConfig != null) {
                            try {
                                Intent intent = new IMGEditIntent()
                                        .srcPath(file.getAbsolutePath())
                                        .destPath(path)
                                        .editConfig(editConfig)
                                        .build(TakePhotoActivity.this);
                                startActivityForResult(intent, 1);
                                overridePendingTransition(0, 0);
                            } catch (Exception e) {
                                Timber.e(e);
                            }
                        } else {
                            // Listeners are set again on each capture so they capture the newest
                            // file.
                            resultLayout.setVisibility(View.VISIBLE);
                            Glide.with(TakePhotoActivity.this).load(file).into(resultIv);
                            // Retake clears the old preview image and restarts the camera stopped
                            // in onPictureTaken.
                            reTake.setOnClickListener(v -> {
                                resultLayout.setVisibility(View.GONE);
                                resultIv.setImageBitmap(null);
                                cameraView.start();
                            });
                            submit.setOnClickListener(v -> saveImage(file.getAbsolutePath(), path));
                        }
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        Timber.e(e);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    final void saveImage(final String src, final String path) {
        Observable.create((ObservableOnSubscribe<String>) emitter -> {
            // transferTo copies the file in one channel call, and try-with-resources closes both
            // channels even when the copy throws.
            try (FileChannel in = new FileInputStream(src).getChannel();
                 FileChannel out = new FileOutputStream(path).getChannel()) {
                in.transferTo(0, in.size(), out);
            }
            emitter.onNext(path);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
                        // Retake and submit are disabled during the copy so it can't be started
                        // twice or the camera restarted mid-copy. Only onError re-enables them,
                        // since success finishes the activity.
                        disposable.add(d);
                        progressBar.setVisibility(View.VISIBLE);
                        reTake.setEnabled(false);
                        submit.setEnabled(false);
                    }

                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull String s) {
                        Intent intent = new Intent();
                        // The caller reads the saved path from the "result" extra.
                        intent.putExtra("result", s);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        Timber.e(e);
                        progressBar.setVisibility(View.GONE);
                        reTake.setEnabled(true);
                        submit.setEnabled(true);
                    }

                    // Left empty because onNext already finished the activity.
                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Does nothing unless flash is chosen and the front camera is active. The window brightness is
     * saved into faceMask's tag on the first call only and never cleared, so every restore uses
     * that first value; -1 there means the window default.
     */
    final void lightFaceFlash(boolean isOn) {
        if ("true".equals(flashToggle.getTag()) && cameraView.getFacing() == Facing.FRONT) {
            final WindowManager.LayoutParams attrs = getWindow().getAttributes();
            if (faceMask.getTag() == null) {
                faceMask.setTag(attrs.screenBrightness);
            }
            if (isOn) {
                // Over 100 ms, the mask fades from transparent to opaque while the brightness
                // rises. The same attrs object is mutated and set on each frame.
                ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                animator.setDuration(100);
                animator.addUpdateListener(animation -> {
                    float value = (float) animation.getAnimatedValue();
                    faceMask.setAlpha(value);
                    if (faceMask.getTag() != null) {
                        // Interpolates from the saved brightness to full (1.0). With a saved value
                        // of 0.4, a value of 0.5 gives 0.7. A saved value of -1 (window default)
                        // goes straight to 1, never through 0, the dimmest.
                        attrs.screenBrightness = (float) faceMask.getTag() < 0 ? 1 : (float) faceMask.getTag() + (1-(float) faceMask.getTag())*value;
                        getWindow().setAttributes(attrs);
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Shown at the start so the alpha ramp from 0 is visible rather than a
                        // jump.
                        faceMask.setVisibility(View.VISIBLE);
                    }
                });
                animator.start();
            } else {
                // After a 200 ms delay, the saved brightness is restored and the mask hidden. Its
                // alpha stays at 1 until the next animation resets it from 0.
                faceMask.postDelayed(() -> {
                    if (faceMask.getTag() != null) {
                        attrs.screenBrightness = (float) faceMask.getTag();
                        getWindow().setAttributes(attrs);
                    }
                    faceMask.setVisibility(View.GONE);
                }, 200);
            }
        }
    }
}
