package com.zalrevio.core.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import com.zalrevio.core.base.BaseCordovaPlugin;

import org.apache.cordova.CordovaActivity;

/**
 * The Cordova host: each touch is offered to the plug-ins first (a plug-in answering true consumes
 * it), and the saved state is handed on to them.
 */
public class DaemonActivity extends CordovaActivity {

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (appView != null && Boolean.TRUE.equals(appView.getPluginManager().postMessage("dispatchTouchEvent", ev))) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (appView != null) {
            appView.getPluginManager().postMessage(BaseCordovaPlugin.MESSAGE_SAVE_STATE, outState);
        }
    }
}
