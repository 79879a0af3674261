package com.zalrevio.core.utils;

import android.content.Context;

/** Looks resources up by name in the app's package, for library code that has no R of the app. */
public final class ResFinder {
    private ResFinder() {
    }

    public static int viewId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
