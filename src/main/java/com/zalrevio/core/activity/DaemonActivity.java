package com.zalrevio.core.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import com.zalrevio.core.base.BaseCordovaPlugin;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The Cordova host: each touch is offered to the plug-ins first (a plug-in answering true consumes
 * it), and the saved state is handed on to them.
 */
public class DaemonActivity extends CordovaActivity {
    /** PluginManager's live plug-ins, looked up once rather than on every touch. */
    private static final Field PLUGIN_MAP = pluginMapField();

    private static Field pluginMapField() {
        try {
            Field field = PluginManager.class.getDeclaredField("pluginMap");
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (appView != null && offerTouch(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * What postMessage("dispatchTouchEvent", ev) does, keeping the plug-ins' answers: Cordova's
     * postMessage drops them from Android 7 on.
     */
    @SuppressWarnings("unchecked")
    private boolean offerTouch(MotionEvent ev) {
        Map<String, CordovaPlugin> plugins;
        try {
            plugins = (Map<String, CordovaPlugin>) PLUGIN_MAP.get(appView.getPluginManager());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        synchronized (plugins) {
            for (CordovaPlugin plugin : plugins.values()) {
                if (plugin != null && Boolean.TRUE.equals(plugin.onMessage("dispatchTouchEvent", ev))) {
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (appView != null) {
            appView.getPluginManager().postMessage(BaseCordovaPlugin.MESSAGE_SAVE_STATE, outState);
        }
    }
}
