package com.zalrevio.libgaodemaptcrender;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Map Compatible
 *
 */
public interface MapCompat {

    /**
     * 转换URL为Bitmap
     *
     * @param context 上下文
     * @param imageUrl 图像地址
     *
     * @return bitmap
     * @throws Exception e
     */
    Bitmap urlToBitmap(Context context, String imageUrl) throws Exception;
}
