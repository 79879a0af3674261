package com.zalrevio.core;

import android.content.Context;

/**
 * The application context, set once by the app's Application when it starts.
 */
public final class APPContext {
    private static Context sContext;

    private APPContext() {
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context get() {
        return sContext;
    }
}
