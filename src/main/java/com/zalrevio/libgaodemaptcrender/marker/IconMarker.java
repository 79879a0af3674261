/*
 * ImageView that measures to an exact 18 dp square regardless of the parent's spec and shows the
 * bitmap given to newIconMarker.
 */
package com.zalrevio.libgaodemaptcrender.marker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

@SuppressLint("AppCompatCustomView")
public class IconMarker extends ImageView {

    IconMarker(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height both get the same exact spec, so the bitmap is fitted into the square
        // by the view's scale type.
        int size = MeasureSpec.makeMeasureSpec(QMUIDisplayHelper.dp2px(getContext(), 18), MeasureSpec.EXACTLY);
        super.onMeasure(size, size);
    }

    public static IconMarker newIconMarker(Context context, Bitmap icon) {
        IconMarker marker = new IconMarker(context);
        marker.setImageBitmap(icon);
        return marker;
    }

}
