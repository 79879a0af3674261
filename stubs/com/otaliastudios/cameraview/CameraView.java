/*
 * Stand-in for CameraView 1.x (only 2.x, another API, is served; the camera is a device): a plain
 * stand-in with only the members that the app calls.
 */
package com.otaliastudios.cameraview;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A camera view with no camera behind it: it opens and closes with its lifecycle owner, chooses
 * the picture size once the view has its size, keeps facing, flash and zoom, and a capture hands
 * back a plain JPEG of the chosen picture size.
 */
public class CameraView extends FrameLayout implements LifecycleObserver {
    /** The picture sizes that the stand-in camera offers, in the view's portrait orientation. */
    private static final List<Size> SIZES = Arrays.asList(new Size(480, 640), new Size(720, 1280),
            new Size(1080, 1920), new Size(1200, 1600), new Size(3000, 4000));

    private final List<CameraListener> listeners = new ArrayList<>();
    private SizeSelector pictureSizeSelector = source -> source.subList(source.size() - 1, source.size());
    private Size pictureSize;
    private Facing facing = Facing.BACK;
    private Flash flash = Flash.OFF;
    private float zoom;
    private boolean open;
    private boolean bound;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLifecycleOwner(LifecycleOwner owner) {
        owner.getLifecycle().addObserver(this);
    }

    /** Opens the camera; it binds to the preview at once, or once the view is laid out. */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void start() {
        if (open) {
            return;
        }
        open = true;
        if (getWidth() > 0 && getHeight() > 0) {
            bind();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (open && !bound && w > 0 && h > 0) {
            bind();
        }
    }

    /** Chooses the picture size against the laid-out view, then reports the camera open. */
    private void bind() {
        bound = true;
        pictureSize = pictureSizeSelector.select(new ArrayList<>(SIZES)).get(0);
        for (CameraListener listener : new ArrayList<>(listeners)) {
            listener.onCameraOpened(new CameraOptions());
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void stop() {
        if (!open) {
            return;
        }
        open = false;
        if (!bound) {
            return;
        }
        bound = false;
        for (CameraListener listener : new ArrayList<>(listeners)) {
            listener.onCameraClosed();
        }
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public void setPictureSize(SizeSelector selector) {
        pictureSizeSelector = selector;
    }

    public Size getPictureSize() {
        return pictureSize;
    }

    public Size getPreviewSize() {
        return new Size(getWidth(), getHeight());
    }

    public Facing getFacing() {
        return facing;
    }

    public Facing toggleFacing() {
        facing = facing == Facing.BACK ? Facing.FRONT : Facing.BACK;
        if (open) {
            stop();
            start();
        }
        return facing;
    }

    public Flash getFlash() {
        return flash;
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /** Hands the listeners a plain grey JPEG of the picture size, on the main thread. */
    public void capturePicture() {
        if (!bound) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(pictureSize.getWidth(), pictureSize.getHeight(), Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        byte[] jpeg = out.toByteArray();
        post(() -> {
            for (CameraListener listener : new ArrayList<>(listeners)) {
                listener.onPictureTaken(jpeg);
            }
        });
    }
}
