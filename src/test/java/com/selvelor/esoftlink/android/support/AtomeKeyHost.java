/*
 * Connects AtomeKey to Robolectric's Bluetooth, Wi-Fi and location shadows so that the app's
 * pairing code can run against it. phoneReady prepares the phone and registers BluetoothLeService
 * for binding, phoneWifi fills the Wi-Fi scan results, and inRange wires one key in. Everything
 * the key does toward the phone is posted on the main looper, so it happens only while a test
 * idles that looper, for example inside AppFlow.follow.
 */
package com.selvelor.esoftlink.android.support;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.selvelor.esoftlink.android.service.ble.BluetoothLeService;
import com.selvelor.esoftlink.stubs.atome.AtomeKey;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's side of the Atome key stand-in (stubs.atome.AtomeKey), on Robolectric's Bluetooth
 * shadows: the phone's Bluetooth, location and permissions switched on as a user does before pairing,
 * BluetoothLeService bound with its own binder (Robolectric hands a null one), the key's advertising
 * delivered to the running LE scans every second, and a GATT connection to its address put through
 * to the key, with the system's connected-device list and ACL broadcasts.
 */
public final class AtomeKeyHost {

    /**
     * Time between two advertisements handed to the running scans, counted in main-looper time.
     */
    private static final long ADVERTISING_MS = 1000;
    /**
     * Delay between the app's GATT connect request and the connection being reported.
     */
    private static final long CONNECTION_MS = 300;

    private AtomeKeyHost() {
    }

    /** Bluetooth LE on, location on and allowed, the Bluetooth service bound with its own binder. */
    public static void phoneReady() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // setupService creates the service once, and its onBind result is registered, so every
        // later bindService to this component receives this instance's binder.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent(app, BluetoothLeService.class)));
    }

    /** The Wi-Fi networks the phone's scan finds, each as SSID, capabilities ("[WPA2-PSK-CCMP]") and level. */
    public static void phoneWifi(Object... networks) {
        List<android.net.wifi.ScanResult> results = new ArrayList<>();
        // Arguments come in triples of SSID, capabilities and level; a count that is not a
        // multiple of three throws ArrayIndexOutOfBoundsException, and wrong types throw
        // ClassCastException.
        for (int i = 0; i < networks.length; i += 3) {
            android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
            result.SSID = (String) networks[i];
            // BSSIDs differ by argument index: the first network ends in 00, the second in 03 and
            // the third in 06.
            result.BSSID = String.format("f4:ca:e5:00:00:%02x", i);
            result.capabilities = (String) networks[i + 1];
            result.level = (Integer) networks[i + 2];
            // All networks share the one frequency, 2437 MHz.
            result.frequency = 2437;
            results.add(result);
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(results);
    }

    /** Brings the key within the phone's reach: it advertises, and connections to it reach it. */
    public static AtomeKey inRange(AtomeKey key) {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The device for the key's address gets the key's name and the LE type on its shadow, so
        // scans and connections present it as the key.
        BluetoothDevice device = adapter.getRemoteDevice(key.address());
        shadowOf(device).setName(key.name());
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // All timed work below goes through the main looper and only advances when a test idles
        // it.
        Handler handler = new Handler(Looper.getMainLooper());
        // The key calls back through Radio when it drops a link: drop disconnects that GATT on the
        // phone's side, and dropped then resets the manager shadow's connected devices and
        // broadcasts ACL_DISCONNECTED.
        key.setRadio(new AtomeKey.Radio() {
            @Override
            public void drop(AtomeKey k, BluetoothGatt gatt) {
                shadowOf(gatt).notifyDisconnection(k.address());
            }

            @Override
            public void dropped(AtomeKey k) {
                ShadowBluetoothManager.reset();
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
        });
        // Runs when the app connects GATT to this device: key.link receives the app's callback and
        // returns the callback installed in its place, and the key's service and all its
        // characteristics are offered for discovery and notification.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt link = shadowOf(gatt);
            link.setGattCallback(key.link(gatt, link.getGattCallback()));
            link.addDiscoverableService(key.service());
            for (BluetoothGattCharacteristic characteristic : key.service().getCharacteristics()) {
                link.allowCharacteristicNotification(characteristic);
            }
            // The connection completes CONNECTION_MS later and only if the key is powered at that
            // moment; an unpowered key leaves the request unanswered. On success the device joins
            // the GATT connected list and ACL_CONNECTED is broadcast.
            handler.postDelayed(() -> {
                if (key.isPowered()) {
                    link.notifyConnection(key.address());
                    shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                            .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                }
            }, CONNECTION_MS);
        });
        // A task that reposts itself and never stops: every ADVERTISING_MS it hands one
        // advertisement to each running LE scan, but only while the key advertises and the adapter
        // is on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (key.isAdvertising() && adapter.isEnabled()) {
                    // The scan record is null, so the advertisement carries only the device and
                    // its signal strength, timestamped on the elapsed-realtime clock in
                    // nanoseconds.
                    ScanResult advertisement = new ScanResult(device, null, key.rssi(), SystemClock.elapsedRealtimeNanos());
                    // The callback list is copied, because a scan callback may stop its scan, and
                    // so change the list, while it is being iterated.
                    for (ScanCallback scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                    }
                }
                handler.postDelayed(this, ADVERTISING_MS);
            }
        });
        return key;
    }
}
