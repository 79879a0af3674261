/*
 * Loads an image URL into a Bitmap at its original size through Glide, serving as the map
 * rendering library's MapCompat hook.
 */
package com.zalrevio.plugin.gaodemap;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.zalrevio.libgaodemaptcrender.MapCompat;

public class MapCompatImpl implements MapCompat {
    @Override
    public Bitmap urlToBitmap(Context context,String url) throws Exception {
        // get() blocks the calling thread until loading finishes, and load failures come out as
        // the thrown exception.
        return Glide.with(context)
                .load(url)
                .asBitmap()
                .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .get();
    }
}
