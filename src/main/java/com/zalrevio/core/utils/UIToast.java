/*
 * Shows a short toast with the given text in the given context.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.widget.Toast;

public final class UIToast {
    private UIToast() {
    }

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
