/*
 * Supplies Matisse's ImageEngine with Glide-backed loaders for thumbnails, full images and GIFs.
 * Each loader first builds a cache signature on a serial background executor, from the file's path
 * and last-modified time when the URI resolves to an existing file, or else from the URI string.
 * It then posts the actual Glide request to the main looper's handler. Keying Glide's disk and
 * memory cache this way makes an edited file at the same URI load afresh instead of reusing a
 * stale cached image.
 */
package com.zalrevio.library_photo.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.zhihu.matisse.engine.ImageEngine;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Executor;

public class GlideEngine implements ImageEngine {

    /**
     * Resolving a URI to a path and checking the file can block, so it runs on this pool, never on
     * the UI thread. One lookup at a time, so requests reach the main thread in the order made and
     * a view shows the last image asked for it.
     */
    private final Executor executor = AsyncTask.SERIAL_EXECUTOR;

    /**
     * Bound to the main looper, so the posted Glide calls and their into(imageView) run on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Builds the signature string. For example, a file /sdcard/a.jpg last modified at
     * 1500000000000 yields "/sdcard/a.jpg_1500000000000". An empty path or a missing file falls
     * back to uri.toString(), which then stays the same across edits.
     */
    private String getSignature(Context context, Uri uri) {
        String signature = uri.toString();

        String path = FileHelper.getPath(context, uri);
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                // Formatting uses a fixed locale rather than the device default when building the
                // key.
                signature = String.format(Locale.CHINA, "%s_%d", file.getAbsolutePath(), file.lastModified());
            }
        }

        return signature;
    }

    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // Signature work is queued on the serial executor, so lookups run one after another in
        // submission order.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final StringSignature signature = new StringSignature(getSignature(context, uri));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Square thumbnail: resized to resize by resize, center-cropped, with the
                        // placeholder shown until it loads, and every result kept in the disk
                        // cache.
                        Glide.with(context)
                                .load(uri)
                                .signature(signature)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(placeholder)
                                .override(resize, resize)
                                .centerCrop()
                                .into(imageView);
                    }
                });
            }
        });
    }

    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final StringSignature signature = new StringSignature(getSignature(context, uri));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Builds the same request as loadThumbnail. Nothing here asks Glide for
                        // GIF decoding.
                        Glide.with(context)
                                .load(uri)
                                .signature(signature)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(placeholder)
                                .override(resize, resize)
                                .centerCrop()
                                .into(imageView);
                    }
                });
            }
        });
    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final StringSignature signature = new StringSignature(getSignature(context, uri));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Full image: fit inside resizeX by resizeY without cropping, at high
                        // priority, with no placeholder.
                        Glide.with(context)
                                .load(uri)
                                .signature(signature)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .override(resizeX, resizeY)
                                .priority(Priority.HIGH)
                                .fitCenter()
                                .into(imageView);
                    }
                });
            }
        });
    }

    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final StringSignature signature = new StringSignature(getSignature(context, uri));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // asGif() asks Glide for GIF decoding so the image can animate. No crop or
                        // fit transform is applied.
                        Glide.with(context)
                                .load(uri)
                                .asGif()
                                .signature(signature)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .override(resizeX, resizeY)
                                .priority(Priority.HIGH)
                                .into(imageView);
                    }
                });
            }
        });
    }

    @Override
    public boolean supportAnimatedGif() {
        // Tells Matisse animated GIFs are supported, so it routes GIFs to the GIF loaders above.
        return true;
    }
}
