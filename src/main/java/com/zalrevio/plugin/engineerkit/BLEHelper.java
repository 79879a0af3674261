/*
 * Holds the app-wide Bluetooth state behind a lazily built singleton: a scan for named BLE
 * devices, one BLEGattCallback per connecting address, and a receiver for adapter power changes. A
 * scan fills the set of known addresses, and connectDevice accepts only addresses in that set. A
 * callback created there adds its address to the connected set once it connects. disconnectDevice
 * removes entries and lets each callback send its final result. When the adapter turns off, the
 * receiver clears everything and tells an optional observer.
 */
package com.zalrevio.plugin.engineerkit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;
import android.text.TextUtils;

import com.zalrevio.core.APPContext;
import com.zalrevio.core.base.CallbackWrapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BLEHelper {
    /**
     * Device kinds: BLEGattCallback picks fixed UUIDs and a decoder by these, while TYPE_COMMON
     * takes UUIDs from the caller and sends raw bytes.
     */
    public static final int TYPE_COMMON = -1;
    public static final int TYPE_RANGING = 0;
    public static final int TYPE_RULER = 1;
    public static final int TYPE_HAMMER = 2;
    public static final int TYPE_THICKNESS = 3;
    public static final int TYPE_HAMMER_LR = 4;

    private static BLEHelper instance;

    public static BLEHelper getInstance() {
        if (instance == null) {
            synchronized (BLEHelper.class) {
                if (instance == null) {
                    instance = new BLEHelper();
                }
            }
        }
        return instance;
    }

    private final BluetoothAdapter mBluetoothAdapter;
    private CallbackWrapper mScanCallback;
    /**
     * Addresses found by the current scan plus those already connected; connectDevice rejects any
     * address not in this set.
     */
    private final Set<String> mDevices = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> mConnectedDevices = Collections.synchronizedSet(new HashSet<>());
    /**
     * Holds at most one callback per address; a second connect to the same address is refused
     * until disconnectDevice removes the entry.
     */
    final HashMap<String, BLEGattCallback> mCallbacks = new HashMap<>();
    private final Handler mHandler = new Handler();
    private final Runnable mStopScanRunnable = this::stopScan;

    /**
     * Reports the first failing condition and returns false: no adapter or a failed enable gives
     * 10001, and GPS off gives 10002. enable() only asks for Bluetooth to turn on, so a true
     * result means the request was accepted and the adapter may still be starting.
     */
    public boolean checkoutBLE(CallbackWrapper callback) {
        if (mBluetoothAdapter == null) {
            callback.error(10001, "手机不支持BLE，无法使用设备");
            return false;
        }
        // 确保BT已打开
        if (!mBluetoothAdapter.isEnabled()) {
            if (!mBluetoothAdapter.enable()) {
                callback.error(10001, "手机蓝牙未开启，无法使用设备");
                return false;
            }
        }
        LocationManager locationManager = (LocationManager) APPContext.get().getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            callback.error(10002, "手机GPS未开启，无法使用设备");
            return false;
        }
        return true;
    }

    private BluetoothMonitorReceiver mBluetoothMonitorReceiver;

    /**
     * Registers the power-state receiver on the application context, where it stays until
     * destroyBlueToothStateReceiver unregisters it.
     */
    private BLEHelper() {
        BluetoothManager bluetoothManager =
                (BluetoothManager) APPContext.get().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // 注册Receiver来获取蓝牙设备相关的结果
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBluetoothMonitorReceiver = new BluetoothMonitorReceiver();
        APPContext.get().registerReceiver(mBluetoothMonitorReceiver, filter);
    }

    /**
     * Stopping first sends 3 finish to any earlier scan callback before it is replaced; the known
     * set is rebuilt from the connected set, so connected devices stay connectable but are not
     * reported again.
     */
    public void startScan(CallbackWrapper callback, int scanPeriod) {
        // 这里先走一次停止扫描
        stopScan();
        this.mScanCallback = callback;
        mDevices.clear();
        //已经链接上的也需要添加
        mDevices.addAll(mConnectedDevices);
        // 开启扫描
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        // 设定执行停止扫描的runnable
        mHandler.removeCallbacks(mStopScanRunnable);
        // Removing and then reposting keeps a single pending stop, timed from this call.
        mHandler.postDelayed(mStopScanRunnable, scanPeriod);
        mScanCallback.keep(true).success(1, "start");
    }


    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Devices without a name are skipped and so can never be connected; each address is
            // reported once per scan with what 2.
            final String deviceName = device.getName();
            final String address = device.getAddress();
            if (TextUtils.isEmpty(deviceName)) {
                return;
            }
            if (mDevices.contains(address)) {
                Timber.d("has address %s", address);
                return;
            }
            mDevices.add(address);
            JSONObject result = new JSONObject();
            try {
                result.put("name", deviceName);
                result.put("address", address);
                mScanCallback.keep(true).success(2, result);
                Timber.e("search ret = %s", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Does nothing without an active scan callback, so repeated calls, or the timer running after
     * a manual stop, send 3 finish only once.
     */
    public void stopScan() {
        if (mScanCallback != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanCallback.success(3, "finish");
            mScanCallback = null;
        }
    }

    /**
     * The address must come from a prior scan or an existing connection. connectGatt runs with
     * autoConnect true, and the returned gatt goes back to the callback so that it can close the
     * link later.
     */
    public void connectDevice(int type, int timeout, String address, CallbackWrapper callback, String serviceUuid, String characterUuid, String dataUuid) {
        if (!mDevices.contains(address)) {
            callback.error(20001, "设备address不存在！");
            return;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            callback.error(20001, "设备address不存在！");
            return;
        }
        BLEGattCallback gattCallback = mCallbacks.get(address);
        if (gattCallback == null) {
            gattCallback = new BLEGattCallback(callback, type, timeout, serviceUuid, characterUuid, dataUuid,
                    () -> {
                        //连接成功后加入
                        mConnectedDevices.add(address);
                    });
            gattCallback.setGatt(device.connectGatt(APPContext.get(), true, gattCallback));
            mCallbacks.put(address, gattCallback);
        } else {
            callback.error(20001, "请勿重复发起设备连接！");
        }
    }

    /**
     * An empty or null address closes every link and clears both collections; otherwise only that
     * address is closed. The connect timeout in BLEGattCallback calls this with isTimeout true,
     * which turns the final result into error 20001.
     */
    public void disconnectDevice(String address, boolean isTimeout) {
        if (TextUtils.isEmpty(address)) {
            //退出
            for (Map.Entry<String, BLEGattCallback> entry : mCallbacks.entrySet()) {
                entry.getValue().disconnectDevice(isTimeout);
            }
            mCallbacks.clear();
            mConnectedDevices.clear();
        } else {
            BLEGattCallback gattCallback = mCallbacks.remove(address);
            if (gattCallback != null) {
                gattCallback.disconnectDevice(isTimeout);
            }
            mConnectedDevices.remove(address);
        }
    }

    /**
     * Lists only callbacks whose last state is connected; a null name leaves the key out of the
     * item, because org.json removes a key put with null.
     */
    public void getConnectedDevices(CallbackWrapper callback) {
        JSONArray result = new JSONArray();
        for (Map.Entry<String, BLEGattCallback> entry : mCallbacks.entrySet()) {
            BLEGattCallback bleGattCallback = entry.getValue();
            if (bleGattCallback.mStatus == BluetoothProfile.STATE_CONNECTED) {
                try {
                    JSONObject item = new JSONObject();
                    item.put("name", bleGattCallback.getName());
                    item.put("address", entry.getKey());
                    result.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        callback.success(result);
    }


    /**
     * Stores the observer that gets 1 onPoweredOn and 2 onPoweredOff; a later call replaces it.
     */
    public void registerBlueToothStateReceiver(CallbackWrapper callback) {
        if (mBluetoothMonitorReceiver != null) {
            mBluetoothMonitorReceiver.setCallback(callback);
        }
    }

    /**
     * Success is sent only while the receiver still exists; after destroyBlueToothStateReceiver,
     * the callback gets no reply.
     */
    public void unregisterBlueToothStateReceiver(CallbackWrapper callback) {
        if (mBluetoothMonitorReceiver != null) {
            mBluetoothMonitorReceiver.setCallback(null);
            callback.success();
        }
    }

    public void destroyBlueToothStateReceiver() {
        if (mBluetoothMonitorReceiver != null) {
            APPContext.get().unregisterReceiver(mBluetoothMonitorReceiver);
            mBluetoothMonitorReceiver = null;
            // The next host's getInstance() builds the helper, and its receiver, anew.
            instance = null;
        }
    }

    private class BluetoothMonitorReceiver extends BroadcastReceiver {
        private CallbackWrapper callback;

        void setCallback(CallbackWrapper callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Any other state, including the default 0 when the extra is missing, matches no
                // case and is ignored.
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (bluetoothState) {
                    case BluetoothAdapter.STATE_OFF: {
                        // After power-off every link is closed (onClose) and a new scan is needed
                        // before connectDevice accepts an address again.
                        mDevices.clear();
                        disconnectDevice(null, false);
                        if (callback != null) {
                            callback.keep(true).success(2, "onPoweredOff");
                        }
                        break;
                    }
                    case BluetoothAdapter.STATE_ON: {
                        if (callback != null) {
                            callback.keep(true).success(1, "onPoweredOn");
                        }
                        break;
                    }
                }
            }
        }
    }
}
