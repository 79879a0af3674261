/*
 * Drives the engineering kit's Bluetooth LE plug-in through the page's call path, playing the
 * phone and the device through Robolectric's shadow adapter, devices and GATT objects. Each test
 * starts from startKit, which clears the BLEHelper singleton, launches the app, turns the adapter
 * on and enables GPS. scanned runs one LE scan that finds a device. connected builds on it: it
 * connects, attaches a GATT service to the newest GATT, brings the link up and feeds notified
 * values. Results are checked as the strings that each callback id collected.
 */
package com.zalrevio.plugin.engineerkit;

import static com.mivania.mingyuanwisdomspace.AppStart.call;
import static com.mivania.mingyuanwisdomspace.AppStart.results;
import static com.mivania.mingyuanwisdomspace.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import com.mivania.mingyuanwisdomspace.AppStart;
import com.zalrevio.core.activity.DaemonActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MEngineerKitTest {
    private static final String KIT = "MEngineerKit";
    /**
     * Fixed device address that scanned, connected and the error tests use.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private DaemonActivity app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        startKit();
    }

    /** BLEHelper keeps what it took from the first application, so each test starts it anew. */
    private void startKit() throws Exception {
        // The private field is cleared by reflection so that the next call creates the helper
        // against the newly launched app.
        Field instance = BLEHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = AppStart.launch();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // getAdapter gives null when Bluetooth is unsupported, as bluetoothAndGpsMustBeOn
        // arranges, so the adapter is only enabled when it exists.
        if (adapter != null) {
            shadowOf(adapter).setEnabled(true);
        }
        gps(true);
    }

    private void gps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private void power(int state) throws Exception {
        // Sends the state-change broadcast with only the new state, and settle runs the receivers.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        settle();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private BluetoothDevice scanned(String address, String name) throws Exception {
        // The scan period is 1000 ms: the named device is reported, then idling 1000 ms ends the
        // scan, which gives three results: start, the device and finish.
        String scan = call(app, KIT, "searchDevice", "[{\"scanPeriod\":1000}]");
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The one LE scan callback that the kit registered receives the device with an RSSI of -40
        // and an empty record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        idle(1000);
        assertEquals(3, results(scan).size());
        return device;
    }

    private static UUID uuid(String shortUuid) {
        // Expands a 16-bit id with the Bluetooth base UUID; for example 2902 gives
        // 00002902-0000-1000-8000-00805f9b34fb, the client characteristic configuration
        // descriptor.
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattCharacteristic characteristic(String shortUuid, int properties, boolean descriptor) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(shortUuid),
                properties, BluetoothGattCharacteristic.PERMISSION_READ);
        if (descriptor) {
            // Passing false leaves out the configuration descriptor, so a test can check a
            // characteristic that lacks it.
            characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    private String connected(int type, String service, String character, byte[]... values) throws Exception {
        // Default shape: a notifying characteristic with its descriptor, under the same short id
        // that the connect names.
        return connected(type, service, character, characteristic(character, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true), values);
    }

    /** The device's part: its service, the link coming up, then each value it notifies. */
    private String connected(int type, String service, String character, BluetoothGattCharacteristic characteristic,
                             byte[]... values) throws Exception {
        BluetoothDevice device = scanned(ADDRESS, "Meter");
        // Only type -1 sends the ids, in upper case with dataUuid 2902; the other types send no
        // ids.
        String uuids = type == -1 ? ",\"serviceUuid\":\"" + service.toUpperCase() + "\",\"characterUuid\":\""
                + character.toUpperCase() + "\",\"dataUuid\":\"2902\"" : "";
        String connect = call(app, KIT, "connectDevice", "[{\"address\":\"" + ADDRESS + "\",\"type\":" + type + uuids + "}]");
        BluetoothGattService gattService = new BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(characteristic);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last GATT in the list is the one this connect opened.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).addDiscoverableService(gattService);
        // The service is added before the link comes up, so discovery after connecting finds it.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        settle();
        for (byte[] value : values) {
            // A null value means one second of silence, used to test how the kit handles a gap
            // between chunks.
            if (value == null) {
                idle(1000);
                continue;
            }
            characteristic.setValue(value);
            // Each value reaches the kit through its own GATT callback, as a notification would.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        }
        settle();
        return connect;
    }

    @Test
    public void observerReportsPowerUntilResigned() throws Exception {
        // The app used, backed out of and opened again in the same process: a new host and plug-in.
        call(app, KIT, "registerBlueToothObserver", "[]");
        // The first host is destroyed and a second one is launched without clearing BLEHelper, and
        // the observer on the new host must still get power events.
        AppStart.webView(app).handleDestroy();
        app = AppStart.launch();
        // Bluetooth and GPS are both off when the observer registers, and registering still
        // succeeds.
        shadowOf(adapter).setEnabled(false);
        gps(false);
        String observer = call(app, KIT, "registerBlueToothObserver", "[]");
        // Off gives onPoweredOff with tag 2 and on gives onPoweredOn with tag 1; after the resign,
        // the last off adds nothing.
        power(BluetoothAdapter.STATE_OFF);
        power(BluetoothAdapter.STATE_ON);
        String resign = call(app, KIT, "resignBlueToothObserver", "[]");
        power(BluetoothAdapter.STATE_OFF);
        assertEquals(Arrays.asList("1 true [2, \"onPoweredOff\"]", "1 true [1, \"onPoweredOn\"]"), results(observer));
        assertEquals(Collections.singletonList("1 false \"OK\""), results(resign));
    }

    @Test
    public void scanReportsEachNamedDeviceOnceUntilStopped() throws Exception {
        String scan = call(app, KIT, "searchDevice", "[{\"scanPeriod\":5000}]");
        BluetoothDevice named = adapter.getRemoteDevice(ADDRESS);
        shadowOf(named).setName("Ruler");
        BluetoothAdapter.LeScanCallback le = shadowOf(adapter).getSingleLeScanCallback();
        // The same device is reported twice and a nameless one once, yet only the first named
        // report is kept.
        le.onLeScan(named, -40, new byte[0]);
        le.onLeScan(named, -40, new byte[0]);
        le.onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), -40, new byte[0]);
        // After the stop and 5000 ms the scan has one finish entry, and no LE callback is left
        // registered.
        String stop = call(app, KIT, "stopSearchDevice", "[]");
        idle(5000);
        assertEquals(Arrays.asList("1 true [1, \"start\"]",
                "1 true [2, {\"name\":\"Ruler\",\"address\":\"" + ADDRESS + "\"}]",
                "1 true [3, \"finish\"]"), results(scan));
        assertEquals(Collections.singletonList("1 false \"OK\""), results(stop));
        assertEquals(0, shadowOf(adapter).getLeScanCallbacks().size());

        // With no device seen, a 1000 ms scan gives only start and finish.
        String timed = call(app, KIT, "searchDevice", "[{\"scanPeriod\":1000}]");
        idle(1000);
        assertEquals(Arrays.asList("1 true [1, \"start\"]", "1 true [3, \"finish\"]"), results(timed));
    }

    @Test
    public void scanAndConnectNeedOnlyTheLocationPermissionsThatThePluginAsksFor() throws Exception {
        // Below target 31 Android asks for no Bluetooth permission at run time.
        assertTrue(app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.S);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Every permission in the manifest is denied, so the scan has to ask, and the request
        // holds only the two location permissions.
        shadowOf(app.getApplication()).denyPermissions(info.requestedPermissions);
        String scan = call(app, KIT, "searchDevice", "[]");
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(request.requestedPermissions));
        shadowOf(app.getApplication()).grantPermissions(request.requestedPermissions);
        // Granting both and reporting the result resumes the scan, and a later connect of type 0
        // needs no further request.
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals("1 true [1, \"start\"]", results(scan).get(0));
        assertEquals("1 true [1, \"onConnect\"]", results(connected(0, "ffb0", "ffb2")).get(0));
    }

    @Test
    public void bluetoothAndGpsMustBeOn() throws Exception {
        // With GPS off, the scan fails at once with 10002.
        gps(false);
        assertEquals(Collections.singletonList("9 false {\"code\":10002,\"message\":\"手机GPS未开启，无法使用设备\"}"),
                results(call(app, KIT, "searchDevice", "[]")));
        // Unsupported Bluetooth only takes effect on a fresh start, so startKit runs again, and
        // then even the device list fails with 10001.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        startKit();
        assertEquals(Collections.singletonList("9 false {\"code\":10001,\"message\":\"手机不支持BLE，无法使用设备\"}"),
                results(call(app, KIT, "getConnectedDevices", "[]")));
    }

    @Test
    public void connectReadListAndDisconnect() throws Exception {
        // Type 4 reports the notified byte as unsigned, so 200 stays 200 instead of -56.
        String device = connected(4, "ffe0", "ffe1", new byte[]{(byte) 200});
        String list = call(app, KIT, "getConnectedDevices", "[]");
        // Disconnect takes a bare address string, not an object; the connect callback then gets
        // onClose with tag 5, and the list becomes empty.
        String disconnect = call(app, KIT, "disconnectDevice", "[\"" + ADDRESS + "\"]");
        assertEquals(Arrays.asList("1 true [1, \"onConnect\"]", "1 true [2, 200]", "1 true [5, \"onClose\"]"), results(device));
        assertEquals(Collections.singletonList("1 false [{\"name\":\"Meter\",\"address\":\"" + ADDRESS + "\"}]"), results(list));
        assertEquals(Collections.singletonList("1 false \"OK\""), results(disconnect));
        assertEquals(Collections.singletonList("1 false []"), results(call(app, KIT, "getConnectedDevices", "[]")));
    }

    private List<String> readings(String callbackId) {
        // Drops the first result, the onConnect entry, and leaves only what was read.
        List<String> all = results(callbackId);
        return all.subList(1, all.size());
    }

    @Test
    public void decodesEachDeviceType() throws Exception {
        // Type -1 reports raw bytes as unsigned numbers, so 0xFF gives 255.
        assertEquals(Collections.singletonList("1 true [2, [1,255]]"),
                readings(connected(-1, "fff0", "fff1", new byte[]{1, (byte) 0xFF})));
        startKit();
        assertEquals(Collections.singletonList("1 true [2, {\"distance\":\"12.34\"}]"),
                readings(connected(0, "ffb0", "ffb2", "12.34".getBytes())));
        // Type 1 splits a chunk at ';' and the second part at ':', so x;A:5.2 gives mode A and
        // value 5.2; x5 has no ';' and fails on index 1 with code 20002.
        startKit();
        // A chunk without its separators is an error, and the readings go on.
        assertEquals(Arrays.asList("1 true [2, {\"mode\":\"A\",\"value\":\"5.2\"}]",
                "9 true {\"code\":20002,\"message\":\"Index 1 out of bounds for length 1\"}",
                "1 true [2, {\"mode\":\"B\",\"value\":\"1\"}]"),
                readings(connected(1, "ffe0", "ffe1", "x;A:5.2".getBytes(), "x5".getBytes(), "x;B:1".getBytes())));
        // Under type 2, the two later chunks, fields 1 to 7 and 8 to 15.5, are joined into a
        // single reading.
        startKit();
        // The first record is dropped after a second of silence; the second one is whole.
        assertEquals(Collections.singletonList("1 true [2, \"1;2;3;4;5;6;7;8;9;10;11;12;13;14;15.5\"]"),
                readings(connected(2, "ffe0", "ffe1", "1;2;3;4;5;6;7;".getBytes(), null,
                        "1;2;3;4;5;6;7;".getBytes(), "8;9;10;11;12;13;14;15.5".getBytes())));
        startKit();
        // Type 3 reads bytes 1 and 2 as a little-endian number: 0x34 and then 0x12 give 0x1234,
        // which is 4660.
        assertEquals(Collections.singletonList("1 true [2, 4660]"),
                readings(connected(3, "ffe0", "ffe1", new byte[]{0, 0x34, 0x12, 0})));
    }

    /** Only what the characteristic offers is asked of it, and what it lacks is skipped. */
    @Test
    public void characteristicPropertiesAndMissingParts() throws Exception {
        BluetoothGattCharacteristic readable = characteristic("fff1", BluetoothGattCharacteristic.PROPERTY_READ, true);
        readable.setValue(new byte[]{7});
        // Read as the services are found, before onConnect.
        assertEquals("1 true [2, [7]]", results(connected(-1, "fff0", "fff1", readable)).get(0));
        assertEquals(null, readable.getDescriptor(uuid("2902")).getValue());
        startKit();
        // Without the configuration descriptor, notified values still arrive.
        assertEquals(Collections.singletonList("1 true [2, [1]]"), readings(connected(-1, "fff0", "fff1",
                characteristic("fff1", BluetoothGattCharacteristic.PROPERTY_NOTIFY, false), new byte[]{1})));
        startKit();
        // The service holds fff9 while fff1 is asked for, so nothing is read and only onConnect
        // arrives.
        assertEquals(Collections.singletonList("1 true [1, \"onConnect\"]"), results(connected(-1, "fff0", "fff1",
                characteristic("fff9", BluetoothGattCharacteristic.PROPERTY_NOTIFY, true))));
    }

    /** Power off closes each link; after power on a new scan finds the device again. */
    @Test
    public void powerCycleClosesLinksAndRescans() throws Exception {
        String device = connected(4, "ffe0", "ffe1");
        power(BluetoothAdapter.STATE_OFF);
        assertEquals(Arrays.asList("1 true [1, \"onConnect\"]", "1 true [5, \"onClose\"]"), results(device));
        // The GATT that the connect opened is actually closed, not only reported as closed.
        assertTrue(shadowOf(shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0)).isClosed());
        power(BluetoothAdapter.STATE_ON);
        scanned(ADDRESS, "Meter");
    }

    @Test
    public void connectErrors() throws Exception {
        // An empty array and an object without an address give the same 20001 message.
        assertEquals("9 false {\"code\":20001,\"message\":\"当前设备address为空\"}",
                results(call(app, KIT, "connectDevice", "[]")).get(0));
        assertEquals("9 false {\"code\":20001,\"message\":\"当前设备address为空\"}",
                results(call(app, KIT, "connectDevice", "[{\"type\":0}]")).get(0));
        // An address that no scan has seen is refused with a different 20001 message.
        assertEquals("9 false {\"code\":20001,\"message\":\"设备address不存在！\"}",
                results(call(app, KIT, "connectDevice", "[{\"address\":\"" + ADDRESS + "\",\"type\":0}]")).get(0));
        scanned(ADDRESS, "Meter");
        // connectBLE with type -1 needs both ids and refuses a call that sends neither.
        assertEquals("9 false {\"code\":20001,\"message\":\"serviceUuid和characterUuid不能为空\"}",
                results(call(app, KIT, "connectBLE", "[{\"address\":\"" + ADDRESS + "\",\"type\":-1}]")).get(0));
        // With a 500 ms timeout pending, a second connect to the same address is refused, and
        // after 500 ms the first connect fails.
        String first = call(app, KIT, "connectBLE", "[{\"address\":\"" + ADDRESS + "\",\"type\":0,\"timeout\":500}]");
        assertEquals("9 false {\"code\":20001,\"message\":\"请勿重复发起设备连接！\"}",
                results(call(app, KIT, "connectDevice", "[{\"address\":\"" + ADDRESS + "\",\"type\":0}]")).get(0));
        idle(500);
        assertEquals(Collections.singletonList("9 false {\"code\":20001,\"message\":\"连接超时\"}"), results(first));
    }
}
