/*
 * Cordova plugin entry that maps JavaScript actions onto the BLEHelper singleton. The observer
 * actions run without checks; every other action must first pass BLEHelper.checkoutBLE, and
 * scanning and connecting also wait for the location permissions. Arguments are read from the
 * first element of args, with defaults filled in here. onDestroy closes all links and then tears
 * down the helper.
 */
package com.zalrevio.plugin.engineerkit;

import android.Manifest;
import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.PermissionRequester;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class MEngineerKit extends BaseCordovaPlugin {
    @Override
    public boolean onExecute(String action, JSONArray args, CallbackWrapper callback) {
        if ("registerBlueToothObserver".equals(action)) {
            registerBlueToothObserver(callback);
            return true;
        }
        if ("resignBlueToothObserver".equals(action)) {
            resignBlueToothObserver(callback);
            return true;
        }
        // Runs for every remaining action, known or not; when it fails the error has already been
        // sent, so true is returned to mark the action as handled.
        if (!BLEHelper.getInstance().checkoutBLE(callback)) {
            return true;
        }
        switch (action) {
            case "searchDevice":
            case "connectDevice":
            case "connectBLE":
                request(action, args, callback);
                return true;
            case "stopSearchDevice":
                stopSearchDevice(callback);
                return true;
            case "disconnectDevice":
                disconnectDevice(args, callback);
                return true;
            case "getConnectedDevices":
                getConnectedDevices(callback);
                return true;
        }
        // Unknown actions that pass the check return false.
        return false;
    }

    private void request(String actionStr, JSONArray args, CallbackWrapper callback) {
        // Both location permissions must be granted; granted() then dispatches on the same action
        // name.
        requestPermission(callback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                switch (actionStr) {
                    case "searchDevice":
                        searchDevice(args, callback);
                        break;
                    case "connectDevice":
                    case "connectBLE":
                        connectDevice(args, callback);
                        break;
                    default:
                        break;
                }
            }
        }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * 搜索设备
     */
    private void searchDevice(JSONArray args, CallbackWrapper callback) {
        int scanPeriod = 10 * 1000;
        try {
            JSONObject object = args.optJSONObject(0);
            if (object != null) {
                // Defaults to 10000 ms when args has no object or the object lacks scanPeriod.
                scanPeriod = object.optInt("scanPeriod", 10 * 1000);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        BLEHelper.getInstance().startScan(callback, scanPeriod);
    }

    /**
     * 停止扫描蓝牙设备
     */
    private void stopSearchDevice(CallbackWrapper callback) {
        BLEHelper.getInstance().stopScan();
        callback.success();
    }

    /**
     * 与指定设备建立连接
     */
    private void connectDevice(JSONArray args, CallbackWrapper callback) {
        JSONObject object = args.optJSONObject(0);
        if (object == null) {
            object = new JSONObject();
        }
        // With a null fallback a missing key yields null, so the empty check covers both a missing
        // and a blank address.
        final String address = object.optString("address", null);
        if (TextUtils.isEmpty(address)) {
            callback.error(20001, "当前设备address为空");
            return;
        }
        final int timeout = object.optInt("timeout", 10 * 1000);
        final int type = object.optInt("type", BLEHelper.TYPE_COMMON);
        String serviceUuid = null;
        String characterUuid = null;
        String dataUuid = null;
        // Only TYPE_COMMON needs UUIDs; other types use fixed ones and get nulls. A missing
        // dataUuid comes back as an empty string, which BLEGattCallback treats as absent.
        if (type == BLEHelper.TYPE_COMMON) {
            serviceUuid = object.optString("serviceUuid");
            characterUuid = object.optString("characterUuid");
            dataUuid = object.optString("dataUuid");
            if (TextUtils.isEmpty(serviceUuid) || TextUtils.isEmpty(characterUuid)) {
                callback.error(20001, "serviceUuid和characterUuid不能为空");
                return;
            }
        }
        BLEHelper.getInstance().connectDevice(
                type,
                timeout,
                address,
                callback,
                serviceUuid,
                characterUuid,
                dataUuid
        );
    }


    /**
     * 断开与低功耗蓝牙设备的连接
     */
    private void disconnectDevice(JSONArray args, CallbackWrapper callback) {
        // optString gives an empty string when no address is passed, which makes BLEHelper close
        // every link; success is sent in either case.
        String address = args.optString(0);
        BLEHelper.getInstance().disconnectDevice(address, false);
        callback.success();
    }

    /**
     * 获取所有已连接的低功耗蓝牙设备
     */
    private void getConnectedDevices(CallbackWrapper callback) {
        BLEHelper.getInstance().getConnectedDevices(callback);
    }


    private void registerBlueToothObserver(CallbackWrapper callback) {
        BLEHelper.getInstance().registerBlueToothStateReceiver(callback);
    }

    private void resignBlueToothObserver(CallbackWrapper callback) {
        BLEHelper.getInstance().unregisterBlueToothStateReceiver(callback);
    }

    @Override
    public void onDestroy() {
        // Links are closed before the receiver is destroyed because destroying resets the
        // singleton; in the other order this call would reach a fresh helper with no links.
        BLEHelper.getInstance().disconnectDevice(null, false);
        BLEHelper.getInstance().destroyBlueToothStateReceiver();
    }
}
