package com.zalrevio.media_browser.event;

import com.zalrevio.core.base.CallbackWrapper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * What the media browser reports, and what it is told, on EventBus: 1 opened, 2 save failed,
 * 4 closed, 5 saved (obj is the path), 8 page changed (obj is the position), 9 replace an image
 * (obj is [path, index]), 10 replaced, 11 replace failed (obj is errorJSON), 12 and 13 the bottom
 * buttons.
 */
public class MediaEvent {
    public final int code;
    public final Object obj;

    public MediaEvent(int code, Object obj) {
        this.code = code;
        this.obj = obj;
    }

    public static void post(int code) {
        post(code, null);
    }

    public static void post(int code, Object obj) {
        EventBus.getDefault().post(new MediaEvent(code, obj));
    }

    public static JSONObject errorJSON(int code, String message) {
        return CallbackWrapper.errorJSON(code, message);
    }
}
