/*
 * Only the permissions that the plug-in lacks are requested; if none are lacking, the callback
 * runs at once. Otherwise the granted and denied actions are parked under a fresh request code
 * until Cordova reports the outcome through onResult.
 */
package com.zalrevio.core.utils;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import org.apache.cordova.CordovaPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the host for the permissions that a plug-in lacks and runs the plug-in's callback once all
 * are granted.
 */
public class PermissionRequester {
    public interface Callback {
        void granted();
    }

    private final CordovaPlugin plugin;
    private final SparseArray<Runnable[]> pending = new SparseArray<>();
    /**
     * Increments with each request, so every pending request has its own key in pending.
     */
    private int nextRequestCode;

    public PermissionRequester(CordovaPlugin plugin) {
        this.plugin = plugin;
    }

    public void request(String[] permissions, Callback callback, Runnable denied) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!plugin.cordova.hasPermission(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.granted();
            return;
        }
        int requestCode = nextRequestCode++;
        pending.put(requestCode, new Runnable[]{callback::granted, denied});
        plugin.cordova.requestPermissions(plugin, requestCode, missing.toArray(new String[0]));
    }

    public void onResult(int requestCode, int[] grantResults) {
        Runnable[] actions = pending.get(requestCode);
        if (actions == null) {
            return;
        }
        pending.remove(requestCode);
        // Any single refusal runs the denied action, so results of [GRANTED, DENIED] run denied
        // once.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                actions[1].run();
                return;
            }
        }
        // An empty result array, as when the request was interrupted, counts as denied.
        actions[grantResults.length > 0 ? 0 : 1].run();
    }
}
