/*
 * Wraps a Cordova callback so a plug-in answers the page with one call per outcome. Every result
 * passes through send, which stamps the current keep flag before sending. Errors go out as an
 * error status carrying a code and message object, with 999 as the default code and 1001 for bad
 * parameters. toResult maps a Java value to the closest PluginResult type.
 */
package com.zalrevio.core.base;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends results to the page's callback. keep(true) keeps the callback open for every result sent
 * after it, until keep(false).
 */
public class CallbackWrapper {
    public static final int DEF_ERROR_CODE = 999;
    public static final int PARAMS_ERROR_CODE = 1001;

    private final CallbackContext callbackContext;
    /**
     * False by default, so each result is sent as the callback's last unless keep(true) was called
     * first.
     */
    private boolean keep;

    public CallbackWrapper(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public static JSONObject errorJSON(int code, String message) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code).put("message", message);
        } catch (JSONException ignored) {
            // The keys are constant strings, so put cannot fail.
        }
        return obj;
    }

    public CallbackWrapper keep(boolean keep) {
        this.keep = keep;
        return this;
    }

    public void success() {
        send(new PluginResult(PluginResult.Status.OK));
    }

    public void success(Object data) {
        send(toResult(PluginResult.Status.OK, data));
    }

    /**
     * The page's callback receives (code, args...).
     */
    public void success(int code, Object... args) {
        // Sent as one multipart result: the first part is the int code, then one part per arg, and
        // the page sees them as separate callback arguments, so success(0, "a", true) reaches it
        // as (0, "a", true).
        List<PluginResult> parts = new ArrayList<>();
        parts.add(new PluginResult(PluginResult.Status.OK, code));
        for (Object arg : args) {
            parts.add(toResult(PluginResult.Status.OK, arg));
        }
        send(new PluginResult(PluginResult.Status.OK, parts));
    }

    public void error(int code, String message) {
        send(new PluginResult(PluginResult.Status.ERROR, errorJSON(code, message)));
    }

    public void error(String message) {
        defError(message);
    }

    public void defError(String message) {
        error(DEF_ERROR_CODE, message);
    }

    public void paramsError(String message) {
        error(PARAMS_ERROR_CODE, message);
    }

    private void send(PluginResult result) {
        result.setKeepCallback(keep);
        callbackContext.sendPluginResult(result);
    }

    private static PluginResult toResult(PluginResult.Status status, Object data) {
        if (data instanceof JSONObject) {
            return new PluginResult(status, (JSONObject) data);
        } else if (data instanceof JSONArray) {
            return new PluginResult(status, (JSONArray) data);
        } else if (data instanceof Boolean) {
            return new PluginResult(status, (Boolean) data);
        } else if (data instanceof Integer || data instanceof Short || data instanceof Byte) {
            return new PluginResult(status, ((Number) data).intValue());
        } else if (data instanceof Number) {
            return new PluginResult(status, ((Number) data).floatValue());
        }
        // Anything else is sent as its toString text, and null as a null string message.
        return new PluginResult(status, data == null ? null : data.toString());
    }
}
