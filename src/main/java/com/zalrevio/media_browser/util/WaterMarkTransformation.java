/*
 * A Glide bitmap transformation that tiles semi-transparent grey watermark text over a copy of the
 * image, rotated 30 degrees about its centre. Empty or null text returns the input bitmap
 * unchanged.
 */
package com.zalrevio.media_browser.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Draws the watermark text (the config's shadow) across the image; no text leaves it as it is.
 */
public class WaterMarkTransformation extends BitmapTransformation {
    private final String text;

    public WaterMarkTransformation(Context context, String text) {
        super(context);
        this.text = text;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (TextUtils.isEmpty(text)) {
            return toTransform;
        }
        // Drawing happens on a mutable ARGB_8888 copy, so the incoming bitmap is left as it is.
        Bitmap result = toTransform.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(96, 128, 128, 128));
        // Text size is a twentieth of the width but at least 12 px. A 1080 px wide image gets 54
        // px text, with rows 216 px apart.
        paint.setTextSize(Math.max(12, result.getWidth() / 20f));
        paint.setTextAlign(Paint.Align.CENTER);
        float step = paint.getTextSize() * 4;
        canvas.rotate(-30, result.getWidth() / 2f, result.getHeight() / 2f);
        // Looping from minus one size to two sizes on each axis covers the corners that the
        // rotation would otherwise leave bare.
        for (float y = -result.getHeight(); y < result.getHeight() * 2; y += step) {
            for (float x = -result.getWidth(); x < result.getWidth() * 2; x += paint.measureText(text) + step) {
                canvas.drawText(text, x, y, paint);
            }
        }
        return result;
    }

    @Override
    public String getId() {
        // The text is part of the cache key, so images with different watermarks are cached
        // separately.
        return "WaterMarkTransformation" + text;
    }
}
