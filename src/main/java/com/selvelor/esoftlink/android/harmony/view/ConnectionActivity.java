/*
 * Base activity for screens that keep a BLE link to a device. On resume it finds the Bluetooth
 * adapter, binds BluetoothLeService and starts a background HandlerThread that polls the ERL state
 * about once per second; when the layout has a ble_state view it also registers two broadcast
 * receivers. On pause the same pieces are torn down. System ACL and adapter broadcasts and the
 * service's GATT broadcasts are routed to protected received* methods, and several of these are
 * empty hooks for subclasses, as are launch*ERL and onAtomeConnectionLost. A shared disconnect
 * flag and the service's last RSSI decide the ble_state icon. It can also trigger an OTA reboot by
 * resetting the ERL state on the server and then writing "1" to a reboot characteristic until
 * launchOtaActivity marks the reboot done.
 */
package com.selvelor.esoftlink.android.harmony.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.lifecycle.Observer;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.ProbeWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;
import com.selvelor.esoftlink.android.data.worker.AtomeNotificationReporterWorker;
import com.selvelor.esoftlink.android.entity.EligibilityResult;
import com.selvelor.esoftlink.android.service.ble.BluetoothLeService;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.BleUtils;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.DialogUtils;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.ErrorUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.installation.InstallationViewModel;
import com.selvelor.esoftlink.android.view.ota.OtaActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ConnectionActivity extends ESoftLinkActivity {

    private static final String TAG = ConnectionActivity.class.getSimpleName();
    /**
     * Upper bound on how many times triggerOtaReboot writes the reboot characteristic before it
     * gives up and shows the failure dialog.
     */
    private static final int MAX_TRIGGER_OTA_REBOOT = 5;
    public static final String FAKE_DEVICE_ADDRESS = "42:42:42:42:42:42";
    protected final static long SCAN_PERIOD = 20000L;
    /**
     * RSSI threshold used by updateBleDisconnectedState: a last live RSSI of -85 is below -80, so
     * the icon shows disconnected even while the link is up, while -70 does not count as low.
     */
    public static final int LIMIT_RSSI = -80;

    protected BluetoothAdapter mBluetoothAdapter;
    /**
     * Set when the adapter turns on or a matching device connects at ACL level. While set,
     * ACTION_FOUND for the intent's device address triggers a reconnect, and the next services
     * discovery writes "ANDROID" once and clears it.
     */
    private boolean isReconnectState = false;

    // BLE
    protected BluetoothLeService mBluetoothLeService;
    protected boolean mScanning;
    protected ImageView bleState;

    /**
     * Null until setBleDisconnected runs; onResume sets it whenever the ble_state view exists,
     * which is the only case in which updateBleDisconnectedState reads it.
     */
    protected Boolean isCurrentBleStateDisconnect = null;

    /**
     * When true, the bound-service callback disconnects instead of connecting to the device
     * address from the launching intent.
     */
    protected boolean bluetoothDeviceMustBeDisconnectedAtStart = false;
    /**
     * Gates the "ANDROID" write during services discovery; subclasses can clear it so a reconnect
     * skips that write.
     */
    protected boolean changeLedColor = true;

    /**
     * Result of the last icon update: true when the disconnect flag is set or the RSSI is below
     * LIMIT_RSSI.
     */
    protected boolean isBleNotReachable = true;

    //ERL Handler
    private HandlerThread getStateThread;

    /**
     * Poll interval in milliseconds, also used as the delay before the first tick after onResume.
     */
    private int getStateDelayValue = 1000;
    private Handler autoUpdate;
    /**
     * Latest ERL state read back from preferences; it starts unknown, so no launch hook fires
     * until a real state has been read.
     */
    private Integer erlState = Constants.ERL_STATE_UNKNOWN;
    /**
     * Held in a field so onPause removes the very instance that onResume passed to observeForever.
     */
    private Observer<String> reconnectionObserver = this::onTokenChanged;
    protected String deviceAddress = null;
    protected String deviceName = null;

    /**
     * Captured during services discovery; rebootInOta does nothing while it is null.
     */
    private BluetoothGattCharacteristic rebootOtaCharacteristics;

    /**
     * Poll body run on getStateThread's looper; it reposts itself, so it repeats every
     * getStateDelayValue ms while the thread field is non-null.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // Drops any queued copy of this runnable so at most one stays pending after the repost
            // at the end.
            ConnectionActivity.this.autoUpdate.removeCallbacksAndMessages(null);

            // Refreshes the icon on every tick, so a falling RSSI reported by the service shows up
            // without any broadcast.
            updateBleDisconnectedState();

            // While an OTA is requested the ERL state is neither fetched nor acted on, but polling
            // carries on.
            if (!InstallationViewModel.INSTANCE.isOtaRequested()) {
                // The stored state is read before updateERLStateValue refreshes it. This lets the
                // code detect a transition into the connected state and send "ATOME09" once per
                // transition instead of on every poll.
                Integer currentErlState = PreferencesUtils.getInstance().getErlState(ConnectionActivity.this);
                updateERLStateValue();
                // Only the three real states are handled; the initial unknown state or any other
                // value leaves the screen unchanged until the next poll.
                switch (erlState) {
                    // The launch hooks run on the background poll thread, not on the main thread.
                    case Constants.ERL_STATE_CONNECTED:
                        // Example: storage holds pending and the fetch returns connected, so
                        // ATOME09 is sent; on the next tick storage already holds connected and
                        // nothing is sent.
                        if (currentErlState != Constants.ERL_STATE_CONNECTED) {
                            sendEligibilityStatus("ATOME09");
                        }
                        launchConnectedERL();
                        break;
                    case Constants.ERL_STATE_PENDING:
                        launchPendingERL();
                        break;
                    case Constants.ERL_STATE_DISCONNECTED:
                        launchDisconnectedERL();
                        break;
                }
            }
            // stopErlStateAutoUpdateTask nulls getStateThread, so a tick that is already running
            // when the activity pauses does not repost.
            if (getStateThread != null) {
                autoUpdate.postDelayed(runnable, getStateDelayValue);
            }
        }

    };

    /**
     * Fetches the ERL state only when online, then reads erlState back from preferences rather
     * than from the call's result, so offline it keeps the last stored value.
     */
    private void updateERLStateValue() {
        // When the activity is finishing or destroyed, nothing is fetched and erlState keeps its
        // previous value.
        if (!isFinishing() && !isDestroyed()) {
            ProbeWebServiceClientAdapter probeWebServiceClientAdapter = new ProbeWebServiceClientAdapter(getApplicationContext());
            if (probeWebServiceClientAdapter.isOnline()) {
                probeWebServiceClientAdapter.getErlState();
            } else {
                ErrorUtils.showErrorToast(this, R.string.no_server_response, Toast.LENGTH_LONG);
            }
            erlState = PreferencesUtils.getInstance().getErlState(ConnectionActivity.this);
        } else {
            ErrorUtils.showErrorToast(this, R.string.webservice_get_error);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Either extra may be null; both are later passed to OtaActivity.
        deviceAddress = intent.getStringExtra("device_address");
        deviceName = intent.getStringExtra("device_name");
    }

    @Override
    protected void onStart() {
        super.onStart();
        InstallationViewModel.INSTANCE.handleStepViewIfOtaRequested(this,
                findViewById(R.id.progress_steps));
    }

    @Override
    public void onResume() {
        super.onResume();

        // initBle must run first because bindServiceBluetooth binds only when an adapter was
        // found.
        initBle();
        bindServiceBluetooth();

        bleState = findViewById(R.id.ble_state);
        if (bleState != null) {
            bleState.setOnClickListener(v -> displayBluetoothAtomeConnectionLostDialog());
        }

        // A new thread on each resume; onPause quits it, so two resumes never share a looper.
        getStateThread = new HandlerThread("ConnectionUpdateThread", Process.THREAD_PRIORITY_BACKGROUND);
        getStateThread.start();

        autoUpdate = new Handler(getStateThread.getLooper());
        autoUpdate.postDelayed(runnable, getStateDelayValue);

        // Receivers are registered only when the layout has ble_state, and onPause uses the same
        // test before unregistering.
        if (bleState != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(mReceiver, filter);

            final IntentFilter genericGattUpdateIntentFilter = new IntentFilter();
            genericGattUpdateIntentFilter.addAction("com.selvelor.esoftlink.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            genericGattUpdateIntentFilter.addAction("com.selvelor.esoftlink.bluetooth.le.ACTION_GATT_CONNECTED");
            genericGattUpdateIntentFilter.addAction("com.selvelor.esoftlink.bluetooth.le.ACTION_GATT_DISCONNECTED");
            genericGattUpdateIntentFilter.addAction("com.selvelor.esoftlink.bluetooth.le.ACTION_DATA_AVAILABLE");
            genericGattUpdateIntentFilter.addAction("com.selvelor.esoftlink.bluetooth.le.ACTION_GATT_SERVICES_MTU_OVERRIDED");
            registerReceiver(gattReceiver, genericGattUpdateIntentFilter);

            // Seeds the disconnect flag from the GATT devices that the system reports as
            // connected.
            if (isBluetoothAtomeConnected()) {
                setBleDisconnected(false);
            } else {
                setBleDisconnected(true);
            }
        }

        // Takes effect only if mBluetoothLeService is already set, which can remain from an
        // earlier binding; otherwise onBluetoothServiceBound starts the scan once binding
        // completes.
        startScanRssi();

        // Only home sellers observe the token; onPause checks the same preference before removing
        // the observer.
        if (PreferencesUtils.getInstance().isHomeSeller(this)) {
            PreferencesUtils.getInstance().observeAuthToken().observeForever(reconnectionObserver);
        }
    }

    /**
     * After a successful initialize it waits 200 ms, then either disconnects or connects to the
     * intent's device, and then calls onBluetoothServiceBound.
     */
    protected final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If the service cannot initialize, the failure is reported as a notification and the
            // activity finishes.
            if (!mBluetoothLeService.initialize()) {
                AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_INITIALIZE_SERVICE);
                finish();
            } else {
                // Created on the main-thread callback, so this handler runs the delayed block on
                // the main looper.
                new Handler().postDelayed(() -> {
                    if (bluetoothDeviceMustBeDisconnectedAtStart) {
                        mBluetoothLeService.disconnect();
                    } else {
                        // The address is read from the intent again rather than from the field; a
                        // missing or empty address skips connect, but onBluetoothServiceBound
                        // still runs.
                        String deviceAddress = getIntent().getStringExtra("device_address");
                        if (deviceAddress != null && !deviceAddress.isEmpty()) {
                            (ConnectionActivity.this).runOnUiThread(() -> mBluetoothLeService.connect(deviceAddress));
                        }
                    }
                    onBluetoothServiceBound();
                }, 200);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this only when the service's process is lost; a normal unbind leaves
            // the field set.
            mBluetoothLeService = null;
        }
    };

    /**
     * Handles various events fired by the Service.
     * ACTION_GATT_CONNECTED: connected to a GATT server.
     * ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
     * ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
     * ACTION_DATA_AVAILABLE: received data from the device.
     * ACTION_GATT_SERVICES_MTU_OVERRIDED: the MTU was overridden.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        // Dispatches on the action string to the received* hooks, on the main thread; any other
        // action is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selvelor.esoftlink.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                receivedGattActionServicesDiscovered(intent);
            } else if ("com.selvelor.esoftlink.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                receivedGattActionConnected(intent);
            } else if ("com.selvelor.esoftlink.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                receivedGattActionDisconnected(intent);
            } else if ("com.selvelor.esoftlink.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                receivedGattActionDataAvailable(intent);
            } else if ("com.selvelor.esoftlink.bluetooth.le.ACTION_GATT_SERVICES_MTU_OVERRIDED".equals(action)) {
                receivedGattActionMtuOverridden(intent);
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Dispatches system ACL, adapter and discovery broadcasts; the disconnect request is
            // filtered in but deliberately ignored.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                receivedActionACLConnected(intent);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                // Do nothing
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                receivedActionACLDisconnected(intent);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
               receivedAdapterActionStateChanged(intent);
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                receivedActionFound(intent);
            }
        }
    };

    @Override
    public void onPause() {
        dismissProgressDialog();
        if (PreferencesUtils.getInstance().isHomeSeller(this)) {
            PreferencesUtils.getInstance().observeAuthToken().removeObserver(reconnectionObserver);
        }

        // The RSSI scan is stopped while the service reference is still available, before
        // unbinding.
        stopScanRssi();

        if (bleState != null) {
            try {
                unregisterReceiver(mReceiver);
                unregisterReceiver(gattReceiver);
            } catch (IllegalArgumentException e) {
                // thrown when a receiver is not registered
                Crashlytics.logException(e);
            }
        }

        // Stops polling before the service is unbound, so later ticks do not run against an
        // unbound service.
        stopErlStateAutoUpdateTask();
        unbindServiceBluetooth();
        super.onPause();
    }

    /**
     * Clears queued ticks, quits the looper and nulls the thread field so any running tick will
     * not repost; it does nothing if polling never started.
     */
    protected void stopErlStateAutoUpdateTask() {
        if (autoUpdate != null) {
            autoUpdate.removeCallbacksAndMessages(null);
            if (getStateThread != null) {
                getStateThread.quit();
            }
            getStateThread = null;
        }
    }

    /**
     * Unbinds only when a service reference exists; any failure, such as unbinding a connection
     * that is not bound, is logged and ignored.
     */
    public void unbindServiceBluetooth() {
        if (mBluetoothLeService != null) {
            try {
                unbindService(mServiceConnection);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * The service is started as well as bound, so it keeps running after unbind; nothing happens
     * when there is no Bluetooth adapter.
     */
    public void bindServiceBluetooth() {
        if (mBluetoothAdapter != null) {
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            try {
                startService(gattServiceIntent);
                bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Stores the case code in the cached eligibility result and sends it.
     *
     * @param caseCode the user case code
     */
    protected void sendEligibilityStatus(String caseCode) {
        buildEligibilityStatusToSend(caseCode);
        EligibilityUtils.sendEligibilityResult();
    }

    /**
     * Update the cached {@link EligibilityResult} object with the case code and send it.
     *
     * @param caseCode the user case code
     */
    protected void buildEligibilityStatusToSend(String caseCode) {
        // Read-modify-write of the cached result in which only the user case code changes.
        EligibilityResult cacheEligibilityResult = PreferencesUtils.getInstance().getCacheEligibilityResult();
        cacheEligibilityResult.setUserCaseCode(caseCode);
        PreferencesUtils.getInstance().setCacheEligibilityResult(cacheEligibilityResult);

        EligibilityUtils.sendEligibilityResult();
    }

    /**
     * Records the link state and redraws the icon from it.
     */
    protected void setBleDisconnected(boolean bleDisconnected) {
        isCurrentBleStateDisconnect = bleDisconnected;
        updateBleDisconnectedState();
    }

    /**
     * Posted to the UI thread because callers include the background poll thread.
     */
    private void updateBleDisconnectedState() {
        runOnUiThread(() -> {
            if (bleState != null) {
                // Low RSSI can only be detected with a bound service; without one, only the
                // disconnect flag counts.
                boolean isLowRssi = mBluetoothLeService != null && mBluetoothLeService.getLastLiveRssi() < ConnectionActivity.LIMIT_RSSI;
                isBleNotReachable = isLowRssi || isCurrentBleStateDisconnect;

                bleState.setImageDrawable(AppCompatResources.getDrawable(this, isBleNotReachable ? R.drawable.ic_ble_disconnected : R.drawable.ic_ble_connected));
                // The icon is clickable only while the link is unreachable, and a tap then opens
                // the connection-lost dialog.
                bleState.setEnabled(isBleNotReachable);
                bleState.refreshDrawableState();

                // The hook fires on every update while the link is unreachable, including each
                // one-second poll tick.
                if (isBleNotReachable) {
                    onAtomeConnectionLost(isLowRssi, isCurrentBleStateDisconnect);
                }
            }
        });
    }

    protected void startScanRssi() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.startScanRssi();
        }
    }

    protected void stopScanRssi() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.stopScanRssi();
        }
    }

    /**
     * True when any GATT-connected LE or dual-mode device has a name matching the pattern; the
     * loop checks every device, but one match is enough.
     */
    public boolean isBluetoothAtomeConnected() {
        boolean atomeConnected = false;
        List<BluetoothDevice> devicesConnected = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice bluetoothDevice : devicesConnected) {
            if ((bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE ||
                    bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) &&
                    ApplicationUtils.bleDeviceMatchAtomePattern(bluetoothDevice.getName())) {
                atomeConnected = true;
            }
        }
        return atomeConnected;
    }

    /**
     * Empty hook that subclasses can override.
     */
    protected void printVcap(byte[] vcapsBytes) {

    }

    /**
     * Writes "ANDROID" through the service, which must already be bound; a null characteristic is
     * reported as a notification instead.
     */
    public void notifyAtomePrmCidOk(BluetoothGattCharacteristic gattCharacteristic) {
        if (gattCharacteristic != null) {
            gattCharacteristic.setValue("ANDROID");
            mBluetoothLeService.writeCharacteristic(gattCharacteristic);
        } else {
            AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_NOTIFY_ATOME_PRM_CID);
        }
    }

    /**
     * Both the close icon and the OK button only dismiss the dialog.
     */
    private void displayBluetoothAtomeConnectionLostDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_bluetooth_connection_lost);
        ImageView closeImg = dialog.findViewById(R.id.close_img);
        closeImg.setOnClickListener(v -> dialog.dismiss());
        Button okBtn = dialog.findViewById(R.id.ok_button);
        okBtn.setOnClickListener(v -> dialog.dismiss());
        dialog.show();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The dialog width is set after show to 90% of the screen width, for example 972 px on a
        // 1080 px screen.
        int width = (int) (displayMetrics.widthPixels * 0.9);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * With no adapter, the failure is reported and a non-cancelable dialog finishes the activity
     * when confirmed.
     */
    private void initBle() {
        initBtAdapter();

        if (mBluetoothAdapter == null) {
            AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_BLUETOOTH_NOT_SUPPORTED);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.error_bluetooth_not_supported);
            builder.setPositiveButton(getString(android.R.string.yes), (dialog, which) -> finish());
            builder.show();
        }
    }

    /**
     * mBluetoothAdapter stays null if the system returns no Bluetooth manager or the manager has
     * no adapter.
     */
    private void initBtAdapter() {

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * Subclasses that override this should call super to keep the RSSI scan running.
     */
    public void onBluetoothServiceBound() {
        startScanRssi();
    }

    /**
     * Empty GATT hooks for subclasses, called on the main thread by gattReceiver.
     */
    protected void receivedGattActionConnected(Intent intent) {

    }

    protected void receivedGattActionDisconnected(Intent intent) {

    }

    /**
     * Walks every characteristic of every supported service, which needs mBluetoothLeService to be
     * bound when the broadcast arrives.
     */
    protected void receivedGattActionServicesDiscovered(Intent intent) {
        List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                String characteristicUUid = gattCharacteristic.getUuid().toString();

                // The fixed-UUID characteristic gets "ANDROID" at most once per reconnect, because
                // the flag is cleared before the write.
                if ("0000ff14-0000-1000-8000-00805f9b34fb".equals(characteristicUUid)) {
                    if (isReconnectState && changeLedColor) {
                        isReconnectState = false;
                        notifyAtomePrmCidOk(gattCharacteristic);
                    }
                } else if (Constants.OtaCharacteristic.ERL_REBOOT_OTA.getCharacteristic().equals(characteristicUUid)) {
                    rebootOtaCharacteristics = gattCharacteristic;
                }
            }
        }
    }

    protected void receivedAdapterActionStateChanged(Intent intent) {
        // The -1 default for a missing extra matches neither branch.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

        // Turning off drops the GATT link and marks the device disconnected.
        if (state == BluetoothAdapter.STATE_TURNING_OFF) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.disconnect();
            }
            setBleDisconnected(true);
        } else if (state == BluetoothAdapter.STATE_ON) {
            isReconnectState = true;
            if (mBluetoothLeService != null) {
                mBluetoothLeService.startDiscovery();
            }
        }
    }

    /**
     * Only devices whose name matches the pattern change state; all others are ignored.
     */
    protected void receivedActionACLConnected(Intent intent) {
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (ApplicationUtils.bleDeviceMatchAtomePattern(device.getName())) {
            setBleDisconnected(false);
            isReconnectState = true;
        }
    }

    protected void receivedActionACLDisconnected(Intent intent) {
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (ApplicationUtils.bleDeviceMatchAtomePattern(device.getName())) {
            setBleDisconnected(true);
        }
    }

    /**
     * Reconnects only to the device from the launching intent, and marks it connected only when
     * connect returns true.
     */
    protected void receivedActionFound(Intent intent) {
        if (isReconnectState) {
            String deviceAddress = getIntent().getStringExtra("device_address");
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if ((device.getAddress().equals(deviceAddress)) && mBluetoothLeService.connect(deviceAddress)) {
                setBleDisconnected(false);
            }
        }
    }

    protected void receivedGattActionDataAvailable(Intent intent) {

    }

    protected void receivedGattActionMtuOverridden(Intent intent) {

    }

    /**
     * Called on the UI thread on each update while the link is unreachable; the flags tell which
     * cause applies.
     */
    protected void onAtomeConnectionLost(boolean isLowRssi, boolean isDisconnect) {

    }

    /**
     * ERL hooks called from the poll thread on each tick, chosen by erlState.
     */
    protected void launchConnectedERL() {

    }

    protected void launchDisconnectedERL() {

    }

    protected void launchPendingERL() {

    }

    /**
     * Needs a bound service and a discovered reboot characteristic, otherwise it returns silently;
     * the confirm button runs triggerOtaReboot and the decline button does nothing.
     */
    protected void rebootInOta() {
        if (mBluetoothLeService == null || rebootOtaCharacteristics == null) {
            return;
        }

        DialogUtils.showDialog(this, getString(R.string.ota_title), getString(R.string.ota_intro_reboot_message),
                getString(R.string.ota_intro_button), this::triggerOtaReboot, getString(R.string.reconfiguration_dialog_no), null);
    }


    /**
     * The flag is set first so the write loop in triggerOtaReboot stops at its next check; then
     * the device is disconnected and OtaActivity opens with the saved address and name.
     */
    protected void launchOtaActivity() {
        hasRebootInOta.set(true);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
        startActivity(OtaActivity.newIntent(this, deviceAddress, deviceName, true));
    }

    /**
     * Set on the main thread and read by the worker loop; once true it stays true for this
     * activity instance.
     */
    private AtomicBoolean hasRebootInOta = new AtomicBoolean(false);

    /**
     * On a background task, resets the ERL state on the server and continues only on a 0 result.
     * It then writes "1" up to five times with a sleep around each write, stopping early once
     * hasRebootInOta is set. Never set gives five writes then the failure dialog; set after the
     * second write gives two writes and no dialog.
     */
    private void triggerOtaReboot() {
        showProgressDialog();

        EslWebServiceTask.execute(() -> {
            ProbeWebServiceClientAdapter adapter = new ProbeWebServiceClientAdapter(this);
            // Any non-zero reset result only dismisses the progress dialog.
            if (adapter.resetErlState() == 0) {
                // The reset is recorded in preferences before any reboot write.
                PreferencesUtils.getInstance().setHasResettedConnection(this, true);
                int count = 0;
                while (!hasRebootInOta.get() && count < MAX_TRIGGER_OTA_REBOOT) {
                    BleUtils.sleep();
                    rebootOtaCharacteristics.setValue("1");
                    mBluetoothLeService.writeCharacteristic(rebootOtaCharacteristics);
                    BleUtils.sleep();
                    count++;
                }

                dismissProgressDialog();
                if (!hasRebootInOta.get()) {
                    // Posted to the UI thread because this code runs on the worker task.
                    runOnUiThread(() -> DialogUtils.showDialog(this, getString(R.string.ota_title), getString(R.string.ota_init_fail_message),
                                getString(R.string.button_ok), null));
                }
            } else {
                dismissProgressDialog();
            }
        });


    }

    /**
     * Non-null once the dialog has been shown, which prevents a second access-denied dialog.
     */
    private Dialog accessRefusedDialog;

    /**
     * Acts only on the LOGOUT_USER_TOKEN value for home sellers; the dialog's OK routes to the
     * home seller menu.
     */
    private void onTokenChanged(String logoutUserToken) {
        if (PreferencesUtils.getInstance().isHomeSeller(this)) {
            if ("LOGOUT_USER_TOKEN".equals(logoutUserToken) && accessRefusedDialog == null) {
                runOnUiThread(() -> accessRefusedDialog = DialogUtils.showDialog(this, getString(R.string.vad_user_access_denied_title),
                        getString(R.string.vad_user_access_denied_message), getString(R.string.button_ok),
                        () -> Router.gotoHomeSellerMenu(this)));

            }
        }
    }

}
