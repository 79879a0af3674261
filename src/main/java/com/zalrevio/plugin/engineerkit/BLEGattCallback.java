/*
 * Handles the GATT events for one BLE device connection and turns its characteristic values into
 * results on a CallbackWrapper. BLEHelper builds one instance per address, passes it to
 * connectGatt and then hands the returned BluetoothGatt back through setGatt. A connect event
 * starts service discovery and cancels the connect timeout. Discovery then reads, writes or
 * subscribes to the configured characteristic, and the values that come back pass through
 * updateData, which decodes the bytes by device type. disconnectDevice closes the link, sends the
 * final result and detaches the callback, so later events send nothing.
 */
package com.zalrevio.plugin.engineerkit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.text.TextUtils;

import com.zalrevio.core.base.CallbackWrapper;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BLEGattCallback extends BluetoothGattCallback {

    private BluetoothGatt mGatt;
    private final int mType;
    /**
     * Bound to the looper of the thread that builds this object; it runs both the connect timeout
     * and the hammer buffer reset, and disconnectDevice clears both.
     */
    private final Handler mHandler = new Handler();
    /**
     * Connect timeout: it is posted in the constructor and removed on connection, so if it runs
     * the link never reached STATE_CONNECTED, and BLEHelper closes it as a timeout (error 20001)
     * and drops this callback from its map.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mStatus != BluetoothProfile.STATE_CONNECTED) {
                BLEHelper.getInstance().disconnectDevice(mGatt.getDevice().getAddress(), true);
            }
        }
    };

    /**
     * The descriptor written to switch notifications on or off; it stays null when a common-type
     * connection gives no dataUuid, and then only the local notification flag is set.
     */
    private UUID mDataUuid;
    /**
     * Kept as a string because discovery compares it with UUID.toString(), which yields lowercase
     * hex.
     */
    private String mServiceUuid;
    private UUID mCharacterUuid;
    /**
     * The last state seen by onConnectionStateChange; BLEHelper.getConnectedDevices reads it so
     * that only connected links are listed.
     */
    public int mStatus;
    /**
     * Set to null by disconnectDevice; after that no results are sent, and a late connection event
     * only drops the link.
     */
    private CallbackWrapper mCallback;
    /**
     * The characteristic now subscribed for notifications, kept so that a later readable or
     * writable match can switch it off first.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private final Runnable connectRunnable;
    public BLEGattCallback(CallbackWrapper callback, int type, int timeout, String serviceUuid, String characterUuid, String dataUuid, Runnable connectRunnable) {
        mCallback = callback;
        mType = type;
        switch (type) {
            case BLEHelper.TYPE_RANGING: {
                //测距仪
                //1.开启Notify
                mDataUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                //2.选中这个Service的UUID
                mServiceUuid = "0000ffb0-0000-1000-8000-00805f9b34fb";
                //3.选中这个Characteristic的UUID
                mCharacterUuid = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
                break;
            }
            case BLEHelper.TYPE_HAMMER:
            case BLEHelper.TYPE_HAMMER_LR:
            case BLEHelper.TYPE_RULER:
            case BLEHelper.TYPE_THICKNESS:
                //开启Notify
                mDataUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                //选中这个Service的UUID
                mServiceUuid = "0000ffe0-0000-1000-8000-00805f9b34fb";
                //选中这个Characteristic的UUID
                mCharacterUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
                break;
            case BLEHelper.TYPE_COMMON: {
                // Short ids from the caller are placed into the Bluetooth base UUID, so "FFE0"
                // becomes "0000ffe0-0000-1000-8000-00805f9b34fb"; lowercasing lets the string
                // match UUID.toString() during discovery.
                mServiceUuid = "0000" + serviceUuid.toLowerCase() + "-0000-1000-8000-00805f9b34fb";
                mCharacterUuid = UUID.fromString("0000" + characterUuid.toLowerCase() + "-0000-1000-8000-00805f9b34fb");
                // dataUuid is optional; without it mDataUuid stays null and no descriptor is
                // written.
                if (!TextUtils.isEmpty(dataUuid)) {
                    mDataUuid = UUID.fromString("0000" + dataUuid.toLowerCase() + "-0000-1000-8000-00805f9b34fb");
                }
                break;
            }
        }
        // A timeout of zero or less posts no timer, so the connection attempt has no time limit.
        if (timeout > 0) {
            mHandler.postDelayed(mRunnable, timeout);
        }
        this.connectRunnable = connectRunnable;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.mGatt = gatt;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        mStatus = newState;
        // A null callback means disconnectDevice has already run, so any late event just
        // disconnects the link again.
        if (mCallback == null) {
            gatt.disconnect();
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // 连接成功后就去找出该设备中的服务
            boolean discoverServices = gatt.discoverServices();
            Timber.d("Connected to GATT server." + "%s", discoverServices);
            callback(1, "onConnect");
            // Cancelling the timer here keeps a connected link from being closed as a timeout.
            mHandler.removeCallbacks(mRunnable);
            if (connectRunnable != null) {
                connectRunnable.run();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Timber.d("Disconnected to GATT server.");
            // This only reports the loss; the gatt, the map entry in BLEHelper and the callback
            // stay in place until disconnectDevice runs.
            callback(3, "onDisconnect");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Timber.e("onServicesDiscovered sucess");
            List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService service : services) {
                // Services whose lowercase string differs, or that lack the configured
                // characteristic, are skipped.
                if (mServiceUuid.equals(service.getUuid().toString())) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(mCharacterUuid);
                    if (characteristic == null) {
                        continue;
                    }
                    int charaProp = characteristic.getProperties();
                    // Each property is handled in turn, so a characteristic with read, write and
                    // notify is read, written and then subscribed; a read or a write first
                    // switches off any earlier subscription.
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                        if (mNotifyCharacteristic != null) {
                            setCharacteristicNotification(mNotifyCharacteristic, gatt, false);
                            mNotifyCharacteristic = null;
                        }
                        gatt.readCharacteristic(characteristic);
                    }
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                        if (mNotifyCharacteristic != null) {
                            setCharacteristicNotification(mNotifyCharacteristic, gatt, false);
                            mNotifyCharacteristic = null;
                        }
                        gatt.writeCharacteristic(characteristic);
                    }
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        mNotifyCharacteristic = characteristic;
                        setCharacteristicNotification(characteristic, gatt, true);
                    }
                }
            }
        } else {
            Timber.e("onServicesDiscovered %d", status);
        }
    }

    /**
     * Turns on delivery locally first, then, for the configured characteristic only, writes the
     * enable or disable value into descriptor mDataUuid so that the device itself starts or stops
     * sending.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt, boolean enabled) {
        // 首先设置characteristic的通知开关
        gatt.setCharacteristicNotification(characteristic, enabled);
        // 然后设置Descriptor
        if (mDataUuid != null && mCharacterUuid.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(mDataUuid);
            if (descriptor != null) {
                descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            updateData(characteristic);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        updateData(characteristic);
    }

    /**
     * Decodes one value by device type and sends it with what 2, ignoring null or empty values; it
     * is synchronized on the same object the hammer reset locks, so the buffer and its count
     * change together.
     */
    private synchronized void updateData(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            // Hex dump used for logging only; for example, bytes 0x31 0x0A give "31 0A ".
            StringBuilder stringBuilder = new StringBuilder(
                    data.length);
            for (byte byteChar : data) {
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            // Text form in the platform default charset, used by the ranging, ruler and hammer
            // cases.
            String str = new String(data);
            boolean isDataUuid = mCharacterUuid.equals(characteristic.getUuid());
            if (isDataUuid) {
                Timber.e("is dataUuid " + str + "\n" + stringBuilder.toString());
            } else {
                Timber.e("not dataUuid " + str + "\n" + stringBuilder.toString());
            }
            JSONObject result = new JSONObject();
            switch (mType) {
                case BLEHelper.TYPE_COMMON: {
                    JSONArray ret = new JSONArray();
                    for (int i = 0; i < data.length; ++i) {
                        // Masks each byte to an unsigned value, so byte -1 becomes 255.
                        ret.put(data[i] & 0xff);
                    }
                    callback(2, ret);
                    break;
                }
                case BLEHelper.TYPE_RANGING: {
                    try {
                        result.put("distance", str);
                        callback(2, result);
                    } catch (JSONException e) {
                        callError(20002, e.getMessage());
                    }
                    break;
                }
                case BLEHelper.TYPE_RULER: {
                    //墨尺
                    if (isDataUuid) {
                        try {
                            // Takes the second ';' field and splits it on ':'; for example,
                            // "A;1:23.4" gives mode "1" and value "23.4". A value with too few
                            // parts throws and is reported as error 20002.
                            str = str.split(";")[1];
                            String[] datas = str.split(":");
                            result.put("mode", datas[0]);
                            result.put("value", datas[1]);
                            callback(2, result);
                        } catch (JSONException | ArrayIndexOutOfBoundsException e) {
                            callError(20002, e.getMessage());
                        }
                    }
                    break;
                }
                case BLEHelper.TYPE_HAMMER_LR: {
                    // Sends the first byte as an unsigned number from 0 to 255.
                    callback(2, data[0] & 0xFF);
                    break;
                }
                case BLEHelper.TYPE_THICKNESS: {
                    // Needs at least four bytes and reads bytes 1 and 2 as a little-endian value;
                    // for example, 0x10 and 0x02 give 2*256+16 = 528.
                    if (data.length > 3) {
                        callback(2, (data[2] & 0xFF) * 256 + (data[1] & 0xFF));
                    }
                    break;
                }
                case BLEHelper.TYPE_HAMMER: {
                    // Hammer readings arrive in pieces. Each piece's ';' count is added to a
                    // running total, pieces before the first ';' are dropped, and each kept piece
                    // restarts a one-second timer that clears the buffer if nothing more arrives.
                    Matcher matcher = Pattern.compile(";").matcher(str);
                    int count = 0;
                    while (matcher.find()) {
                        count++;
                    }
                    if (count > 0) {
                        mHammerDataBuffer.append(str);
                        mHammerDataFlagCount += count;
                        mHandler.removeCallbacks(mResetHammerDataRunnable);
                        mHandler.postDelayed(mResetHammerDataRunnable, 1000);
                    } else if (mHammerDataFlagCount > 0) {
                        mHammerDataBuffer.append(str);
                        mHandler.removeCallbacks(mResetHammerDataRunnable);
                        mHandler.postDelayed(mResetHammerDataRunnable, 1000);
                    }
                    // Only when the total is exactly 14 and this piece ends with a non-dot
                    // character, a dot and one digit (as "...;12.5" does) is the buffer sent; in
                    // either case it is then cleared at once and the timer is cancelled.
                    if (mHammerDataFlagCount == 14) {
                        Pattern p = Pattern.compile("[^.]\\.\\d$");
                        matcher = p.matcher(str);
                        if (matcher.find()) {
                            callback(2, mHammerDataBuffer);
                        }
                        mHandler.removeCallbacks(mResetHammerDataRunnable);
                        mResetHammerDataRunnable.run();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private final StringBuffer mHammerDataBuffer = new StringBuffer();
    private int mHammerDataFlagCount = 0;
    /**
     * Locks this callback object, the same monitor as updateData, so a clear driven by the timer
     * cannot interleave with an append.
     */
    private final Runnable mResetHammerDataRunnable = () -> {
        synchronized (this) {
            mHammerDataBuffer.delete(0, mHammerDataBuffer.length());
            mHammerDataFlagCount = 0;
        }
    };

    /**
     * Sends results with what 1 for connect, 2 for data and 3 for disconnect, each with
     * keep(true), unlike the final result in disconnectDevice.
     */
    private void callback(int what, Object result) {
        if (mCallback != null) {
            mCallback.keep(true).success(what, result);
        }
    }

    private void callError(int code, String result) {
        if (mCallback != null) {
            mCallback.keep(true).error(code, result);
        }
    }

    /**
     * Closes the gatt, then sends one final result (error 20001 on timeout, otherwise 5 onClose)
     * and nulls the callback, so a second call sends nothing; removing all handler posts stops
     * both the timeout and the hammer reset.
     */
    public void disconnectDevice(boolean isTimeout) {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        if (mCallback != null) {
            if (isTimeout) {
                mCallback.error(20001, "连接超时");
            } else {
                mCallback.success(5, "onClose");
            }
            mCallback = null;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    public String getName() {
        if (mGatt != null) {
            return mGatt.getDevice().getName();
        }
        return null;
    }
}
