/*
 * Keeps one BLE GATT client link open across the app's screens and turns its callbacks into
 * broadcasts. A screen binds, gets the service through LocalBinder, and calls initialize and then
 * connect. The GATT callback then moves connectionState, starts service discovery and subscribes
 * to ERL_READ, and only after that marks servicesReady and sends the discovery event. Reads,
 * writes, notification switches and MTU requests all go through the shared bluetoothGatt field and
 * answer later as broadcasts. Signal strength is polled on the main-thread handler into
 * lastLiveRssi. GATT callbacks run on a thread other than the callers', so the state fields are
 * volatile and connect, disconnect and close are synchronized.
 */
package com.selvelor.esoftlink.android.service.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Owner of the one GATT link to the Atome key. It is started and bound by every Bluetooth screen
 * (harmony.view.ConnectionActivity), so the link outlives the screens; it is closed when the
 * service is stopped. GATT events are sent as app broadcasts (Context.sendBroadcast) under the
 * "com.selvelor.esoftlink.bluetooth.le." prefix:
 * <ul>
 * <li>ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED, ACTION_GATT_SERVICES_DISCOVERED: no extra;</li>
 * <li>ACTION_DATA_AVAILABLE, for every read and every notification: EXTRA_DATA_CHARACTERISTIC_UUID
 * (String, lower-case UUID), EXTRA_DATA (String, the value bytes decoded as ISO-8859-1) and
 * EXTRA_DATA_BYTE (byte[], the raw value);</li>
 * <li>ACTION_GATT_SERVICES_MTU_OVERRIDED after requestMtu: EXTRA_DATA_MTU_OVERRIDE_RESULT (boolean,
 * true when the link now carries the requested MTU).</li>
 * </ul>
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {

    private static final String PREFIX = "com.selvelor.esoftlink.bluetooth.le.";
    public static final String ACTION_GATT_CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = PREFIX + "ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_SERVICES_MTU_OVERRIDED = PREFIX + "ACTION_GATT_SERVICES_MTU_OVERRIDED";
    public static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";
    public static final String EXTRA_DATA_BYTE = PREFIX + "EXTRA_DATA_BYTE";
    public static final String EXTRA_DATA_CHARACTERISTIC_UUID = PREFIX + "EXTRA_DATA_CHARACTERISTIC_UUID";
    public static final String EXTRA_DATA_MTU_OVERRIDE_RESULT = PREFIX + "EXTRA_DATA_MTU_OVERRIDE_RESULT";

    /** Client characteristic configuration descriptor, written to switch notifications on or off. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * ERL read characteristic. The screens wait for its notifications after a reconnection
     * (BleWifiSelectorActivity, AtomeV3WifiAnalyzerActivity) and none of them subscribes to it, so
     * the service does after each discovery.
     */
    private static final UUID ERL_READ = UUID.fromString("0000ff14-0000-1000-8000-00805f9b34fb");

    /**
     * STATE_CONNECTING covers the time from connectGatt to the first connected or disconnected
     * callback.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final long RSSI_PERIOD_MS = 1000L;

    private final IBinder binder = new LocalBinder();
    /**
     * rssiReader is posted to and run on the main looper, whatever thread starts the polling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private String bluetoothDeviceAddress;
    /**
     * Written on the GATT callback thread and read by callers on other threads, hence volatile.
     */
    private volatile int connectionState = STATE_DISCONNECTED;
    /**
     * Reset to 0 on every connect, disconnect and close, so a value from an earlier link never
     * shows.
     */
    private volatile int lastLiveRssi = 0;
    /** True once ACTION_GATT_SERVICES_DISCOVERED was sent for the current link. */
    private volatile boolean servicesReady = false;
    /**
     * Kept from the last requestMtu call; while it is 0 (no request made yet), any successful MTU
     * change counts as a success.
     */
    private int requestedMtu = 0;
    /**
     * The poll loop reposts itself only while this is true.
     */
    private boolean rssiScanning = false;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Polls once per RSSI_PERIOD_MS. The result arrives in onReadRemoteRssi. While there is no
     * link, the loop keeps running without reading, so polling resumes by itself after a
     * reconnection.
     */
    private final Runnable rssiReader = new Runnable() {
        @Override
        public void run() {
            // A local copy, because close may set the field to null on another thread between the
            // check and the call.
            BluetoothGatt gatt = bluetoothGatt;
            if (gatt != null && connectionState == STATE_CONNECTED) {
                gatt.readRemoteRssi();
            }
            if (rssiScanning) {
                handler.postDelayed(this, RSSI_PERIOD_MS);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Clears servicesReady and the RSSI before the event, so a screen reacting to it sees
            // no state from the previous link; discovery then runs and ends in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = STATE_CONNECTED;
                servicesReady = false;
                lastLiveRssi = 0;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = STATE_DISCONNECTED;
                servicesReady = false;
                lastLiveRssi = 0;
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery drops the link, so ACTION_GATT_DISCONNECTED follows instead of
            // the discovery event.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnect();
                return;
            }
            // The discovery event is sent once the ERL read subscription is written, so that the
            // screens' first GATT request does not collide with it.
            if (!enableErlReadNotification(gatt)) {
                // No subscription was started (no matching characteristic, or the write was
                // refused), so no descriptor write will arrive and the event is sent at once.
                broadcastServicesDiscovered();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // servicesReady limits the event to once per link: later writes to this descriptor by
            // the screens do not send it again. The write status is not checked, so a failed write
            // still releases the event.
            if (!servicesReady && ERL_READ.equals(descriptor.getCharacteristic().getUuid())) {
                broadcastServicesDiscovered();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads send nothing, so a screen waiting on ACTION_DATA_AVAILABLE gets no
            // answer for them.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications and indications both end here, sent the same way as reads.
            broadcastData(characteristic);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Intent intent = new Intent(ACTION_GATT_SERVICES_MTU_OVERRIDED);
            // Example: after requestMtu(185), a reply of 185 or more with GATT_SUCCESS gives true,
            // and a reply of 23 gives false.
            intent.putExtra(EXTRA_DATA_MTU_OVERRIDE_RESULT, status == BluetoothGatt.GATT_SUCCESS && mtu >= requestedMtu);
            sendBroadcast(intent);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // A failed read keeps the previous value.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                lastLiveRssi = rssi;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder and therefore the same service instance.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The link stays open between screens: the next screen binds again and finds it.
        return false;
    }

    @Override
    public void onDestroy() {
        // Polling stops first, so the loop never reads from a link that close has already
        // released.
        stopScanRssi();
        close();
        super.onDestroy();
    }

    /**
     * @return false when the phone has no Bluetooth.
     */
    public boolean initialize() {
        // The manager is looked up once; the adapter is fetched again on every call.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Connects to the device. On the device already linked, the connected and services-discovered
     * events are sent again, because each new screen waits for them.
     *
     * @return true if the connection is under way or already made
     */
    public synchronized boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }

        // The same address with a live client is reused. In any other state (disconnected, or
        // another address) the code falls through and opens a new link.
        if (bluetoothGatt != null && address.equals(bluetoothDeviceAddress)) {
            if (connectionState == STATE_CONNECTING) {
                return true;
            }
            if (connectionState == STATE_CONNECTED) {
                // Only ACTION_GATT_CONNECTED is repeated while discovery or the subscription is
                // still running; their own event will follow.
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // While the discovery runs, its own event is still to come.
                if (servicesReady) {
                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                }
                return true;
            }
        }

        final BluetoothDevice device;
        try {
            // getRemoteDevice rejects a malformed address with IllegalArgumentException, which is
            // turned into false.
            device = bluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // The previous link, whatever its address, is released without sending
        // ACTION_GATT_DISCONNECTED.
        close();
        // A running discovery (startDiscovery) slows the connection down.
        bluetoothAdapter.cancelDiscovery();
        // Set before connectGatt, whose callback may already run on another thread.
        bluetoothDeviceAddress = address;
        connectionState = STATE_CONNECTING;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M on, the LE transport is forced. autoConnect is false, so this is one
            // direct connection attempt.
            bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = device.connectGatt(this, false, gattCallback);
        }
        // connectGatt gave no client, so the state goes back to disconnected and no event will
        // come.
        if (bluetoothGatt == null) {
            connectionState = STATE_DISCONNECTED;
            return false;
        }
        return true;
    }

    /**
     * Drops the link; ACTION_GATT_DISCONNECTED follows unless connect is called first.
     */
    public synchronized void disconnect() {
        if (bluetoothGatt != null) {
            // A connect that follows at once opens a new link instead of reusing this one.
            connectionState = STATE_DISCONNECTED;
            servicesReady = false;
            // The callback later confirms with ACTION_GATT_DISCONNECTED; bluetoothGatt stays set
            // until close.
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Releases the link without any event.
     */
    public synchronized void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        connectionState = STATE_DISCONNECTED;
        servicesReady = false;
        lastLiveRssi = 0;
    }

    /**
     * @return the services of the linked device, empty before discovery, null without a link
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // A local copy, for the same reason as in rssiReader.
        BluetoothGatt gatt = bluetoothGatt;
        return gatt == null ? null : gatt.getServices();
    }

    /**
     * The value comes back as ACTION_DATA_AVAILABLE.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = bluetoothGatt;
        // False without a link or characteristic, or when the stack refuses to send the request.
        return gatt != null && characteristic != null && gatt.readCharacteristic(characteristic);
    }

    /**
     * Writes the value already set on the characteristic, with its write type.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = bluetoothGatt;
        return gatt != null && characteristic != null && gatt.writeCharacteristic(characteristic);
    }

    /**
     * Switches the characteristic's notifications (or indications) on or off, locally and on the
     * device through its configuration descriptor.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        BluetoothGatt gatt = bluetoothGatt;
        // The local switch is made first; if the stack refuses it, nothing is written to the
        // device.
        if (gatt == null || characteristic == null || !gatt.setCharacteristicNotification(characteristic, enabled)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            // Without a configuration descriptor, only the local switch is made, and it still
            // counts as success.
            return true;
        }
        if (!enabled) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        // The write's result arrives in onDescriptorWrite, which also ends the ERL_READ
        // subscription done after discovery.
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * The result comes back as ACTION_GATT_SERVICES_MTU_OVERRIDED.
     *
     * @return false when the request could not be sent
     */
    public boolean requestMtu(int mtu) {
        BluetoothGatt gatt = bluetoothGatt;
        // Needs a completed connection; BluetoothGatt.requestMtu exists only from Lollipop on.
        if (gatt == null || connectionState != STATE_CONNECTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        // Stored before sending, so onMtuChanged compares against this request.
        requestedMtu = mtu;
        return gatt.requestMtu(mtu);
    }

    /**
     * @return the last signal strength read on the link (dBm), 0 while none was read
     */
    public int getLastLiveRssi() {
        return lastLiveRssi;
    }

    /**
     * Reads the link's signal strength every second until stopScanRssi.
     */
    public void startScanRssi() {
        // Removing first keeps repeated calls from running two loops at once.
        handler.removeCallbacks(rssiReader);
        rssiScanning = true;
        // The first read happens at once, not after one period.
        handler.post(rssiReader);
    }

    public void stopScanRssi() {
        // Clearing the flag also stops a run that is in progress from posting itself again.
        rssiScanning = false;
        handler.removeCallbacks(rssiReader);
    }

    /**
     * Starts the adapter's device discovery; found devices come as BluetoothDevice.ACTION_FOUND.
     */
    public boolean startDiscovery() {
        // False without an adapter or when the adapter refuses; connect cancels the discovery
        // before linking.
        return bluetoothAdapter != null && bluetoothAdapter.startDiscovery();
    }

    private boolean enableErlReadNotification(BluetoothGatt gatt) {
        // Subscribes on the first service holding an ERL_READ that can notify or indicate and has
        // a configuration descriptor. It returns whether the descriptor write was started.
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(ERL_READ);
            if (characteristic != null
                    && (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0
                    && characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) != null) {
                return setCharacteristicNotification(characteristic, true);
            }
        }
        return false;
    }

    private void broadcastServicesDiscovered() {
        // Set before the broadcast, so a screen that calls connect in response already gets the
        // discovery event repeated.
        servicesReady = true;
        broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
    }

    private void broadcastUpdate(final String action) {
        // Sent without a target package, unlike broadcastData.
        sendBroadcast(new Intent(action));
    }

    private void broadcastData(final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        byte[] value = characteristic.getValue();
        // A characteristic with no value yet gives an empty array, so both data extras are always
        // present.
        if (value == null) {
            value = new byte[0];
        }
        intent.putExtra(EXTRA_DATA_CHARACTERISTIC_UUID, characteristic.getUuid().toString());
        intent.putExtra(EXTRA_DATA, new String(value, StandardCharsets.ISO_8859_1));
        // A copy, so receivers never share the array the characteristic holds.
        intent.putExtra(EXTRA_DATA_BYTE, value.clone());
        // Restricted to this app's package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
