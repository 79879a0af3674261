package com.zalrevio.core.base;

import android.app.Activity;
import android.os.Bundle;

import com.zalrevio.core.utils.PermissionRequester;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of the app's plug-ins: results go through a CallbackWrapper, permissions through a
 * PermissionRequester, and the host activity's saved state reaches onSaveInstanceState(Bundle).
 */
public abstract class BaseCordovaPlugin extends CordovaPlugin {
    /** The id under which DaemonActivity posts its saved state to the plug-ins. */
    public static final String MESSAGE_SAVE_STATE = "onSaveInstanceState";

    protected Activity activity;
    private PermissionRequester permissionRequester;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();
        permissionRequester = new PermissionRequester(this);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return onExecute(action, args, new CallbackWrapper(callbackContext));
    }

    protected abstract boolean onExecute(String action, JSONArray args, CallbackWrapper callbackWrapper) throws JSONException;

    protected void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    /**
     * Runs callback.granted() once every permission is granted; otherwise reports the error
     * through the wrapper and runs nothing.
     */
    protected void requestPermission(CallbackWrapper wrapper, PermissionRequester.Callback callback, String... permissions) {
        permissionRequester.request(permissions, callback, () -> wrapper.defError("权限被拒绝"));
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionRequester.onResult(requestCode, grantResults);
    }

    protected void onSaveInstanceState(Bundle state) {
    }

    @Override
    public Object onMessage(String id, Object data) {
        if (MESSAGE_SAVE_STATE.equals(id) && data instanceof Bundle) {
            onSaveInstanceState((Bundle) data);
        }
        return super.onMessage(id, data);
    }
}
