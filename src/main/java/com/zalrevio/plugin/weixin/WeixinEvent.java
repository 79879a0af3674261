package com.zalrevio.plugin.weixin;

import android.util.SparseArray;

import com.zalrevio.core.base.CallbackWrapper;

/**
 * Hands WeChat's results, which reach the wxapi activities, to the page's call that waits for
 * that kind of result: code 0 with the result, or the error code with its message.
 */
public final class WeixinEvent {
    public static final int AUTH = 1;
    public static final int SHARE = 2;
    public static final int PAY = 3;
    public static final int MINI_PROGRAM = 4;

    private static final SparseArray<CallbackWrapper> WAITING = new SparseArray<>();

    private WeixinEvent() {
    }

    /** The call that the next result of this kind answers; it replaces an earlier one. */
    public static synchronized void await(int kind, CallbackWrapper callback) {
        WAITING.put(kind, callback);
    }

    public static void postAuth(int code, Object obj) {
        post(AUTH, code, obj);
    }

    public static void postShare(int code, String message) {
        post(SHARE, code, message);
    }

    public static void postPay(int code, String message) {
        post(PAY, code, message);
    }

    public static void postMiniProgram(String extMsg) {
        post(MINI_PROGRAM, 0, extMsg);
    }

    private static void post(int kind, int code, Object obj) {
        CallbackWrapper callback;
        synchronized (WeixinEvent.class) {
            callback = WAITING.get(kind);
            WAITING.remove(kind);
        }
        if (callback == null) {
            return;
        }
        if (code == 0) {
            callback.success(code, obj);
        } else {
            callback.error(code, String.valueOf(obj));
        }
    }
}
