package com.zalrevio.core.utils;

import android.text.TextUtils;

public final class StrUtils {
    private StrUtils() {
    }

    public static boolean isEmpty(CharSequence str) {
        return TextUtils.isEmpty(str);
    }

    /** A throwable as the text shown to the page: its message, or its class when it has none. */
    public static String transformThrowable(Throwable throwable) {
        String message = throwable.getMessage();
        return isEmpty(message) ? throwable.getClass().getName() : message;
    }
}
