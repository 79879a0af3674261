package com.zalrevio.plugin.signpad;

import org.greenrobot.eventbus.EventBus;

/**
 * What the sign pad reports on EventBus: 1 opened, 2 saved (obj is the path), 3 error (obj is the
 * message), 4 closed.
 */
public class SignEvent {
    public final int code;
    public final Object obj;

    public SignEvent(int code, Object obj) {
        this.code = code;
        this.obj = obj;
    }

    public static void post(int code) {
        post(code, null);
    }

    public static void post(int code, Object obj) {
        EventBus.getDefault().post(new SignEvent(code, obj));
    }
}
