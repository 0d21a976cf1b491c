/*
 * Scans for nearby BLE devices whose name ends with "Atome-" followed by four uppercase letters or
 * digits, lists them and connects to the selected one. Each onResume calls performOnResume, which
 * clears earlier timers and any running scan, checks location settings and calls initDeviceList.
 * initDeviceList either asks the user to enable Bluetooth or starts a scan plus a one-second loop
 * that drops devices not seen for a minute; performOnResume also starts a 60-second "no Atome
 * found" dialog timer. bleConnection starts a 10-second retry timer before asking the inherited
 * BLE service to connect. A GATT connected event cancels that timer and routes to the connection
 * screen with the selected device.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.harmony.view.ConnectionActivity;
import com.selvelor.esoftlink.android.utils.Router;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

/**
 * This Activity is used to enable bluetooth of the phone
 * and find the correct Bluetooth Atome's.
 */
public class BleBtSelectorActivity extends ConnectionActivity {

    protected final static int WAITING_TIME_BEFORE_PRESELECT_BLE = 3000;
    /**
     * Delay before waitingToBleConnectionBeforeErrorRunnable fires: if no GATT connected event
     * arrives within 10 s of a bleConnection call, a retry starts.
     */
    protected final static int WAITING_TIME_BEFORE_BLE_CONNECTION_ERROR = 10000;
    /**
     * Trace: performOnResume sets the count to 0, and the first bleConnection connects. Each
     * timeout raises the count to 1 and then 2, and both of those retries connect. At the third
     * timeout the count is 3, so bleConnection calls performOnResume, which resets the count,
     * instead of connecting.
     */
    protected final static int MAX_RETRY_COUNT_BLE_CONNECTION_BEFORE_ERROR = 3;
    /**
     * The no-Atome dialog appears 60 s after each performOnResume unless clearHandlers removes the
     * timer first.
     */
    protected final static int TIMEOUT_WAITING_ATOME = 60000;
    /**
     * A device whose last-seen time is more than this many milliseconds old is removed by the
     * refresh loop in initDeviceList.
     */
    private static final int BLUETOOTH_SCAN_WINDOW = 60000; // 1min
    protected final static int CROSS_TIMEOUT_ANIMATION_WAITING = 12000;


    /***
     * Bluetooth name of a test Atome device.
     */
    public static final String testDeviceName = "Atome-5A7A";

    private static final String TAG = BleBtSelectorActivity.class.getSimpleName();

    /**
     * Posted on errorHandler by performOnResume; it opens the no-Atome dialog.
     */
    private Runnable errorRunnable;
    protected Runnable waitingRunnable;
    protected Runnable waitingToBleConnectionBeforeErrorRunnable;
    protected Handler handler;
    protected Handler errorHandler;
    protected Handler waitingToDefineDefaultAtomeHandler;
    protected Handler waitingToBleConnectionBeforeErrorHandler;
    // Helper to clear Ble List
    protected Handler refreshHandler;

    protected Runnable waitingToDefineDefaultAtomeRunnable;

    /***
     * Adapter who is connected to the list view content
     */
    protected LeDeviceListAdapter mLeDeviceListAdapter;
    /***
     * Selected BLE device
     */
    protected BluetoothDevice bleDevice;
    /**
     * Set only by scanLeDevice21, and mLeScanCallback only by scanLeDevice18. startScan and
     * stopScan choose between them with the same SDK check, so the field they use is the one that
     * was prepared.
     */
    BluetoothLeScanner mBluetoothLeScanner;
    BluetoothAdapter.LeScanCallback mLeScanCallback;
    ScanCallback mScanCallback;

    /**
     * Counts timed-out connection attempts since the last performOnResume; the retry runnable
     * increments it before reconnecting.
     */
    private int nbRetryBleConnection = 0;

    /**
     * Activity life cycle.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changeLedColor = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // initFields runs before performOnResume on every resume, so a subclass's setup happens
        // before the device list is built.
        this.initFields();
        this.performOnResume();
    }

    protected void performOnResume() {
        // clean handlers
        this.clearHandlers();

        // Scan Atome's
        bluetoothDeviceMustBeDisconnectedAtStart = true;

        // Warns the user when either the GPS or the network location provider is off;
        // showDialogLocation repeats the same test before building its alert.
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null
                && (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            // Alert user
            showDialogLocation();
        }

        // Drops the previous selection so that a later retry or GATT event does not reuse a device
        // from before the restart.
        this.bleDevice = null;

        // Replaces refreshHandler and the adapter and starts the scan. If Bluetooth is off, it
        // only requests enabling, and scanning starts on the resume that follows the prompt.
        this.initDeviceList();

        this.waitingToDefineDefaultAtomeHandler = new Handler();
        this.waitingToBleConnectionBeforeErrorHandler = new Handler();

        // New handlers are created each time because clearHandlers nulls them. bleConnection
        // checks the retry handler for null, which tells it the screen was paused.
        this.errorHandler = new Handler();
        BleBtSelectorActivity self = this;
        this.errorRunnable = () -> {
            self.displayAtomeNotFoundDialog();
        };
        this.errorHandler.postDelayed(
                this.errorRunnable,
                BleBtSelectorActivity.TIMEOUT_WAITING_ATOME
        );

        // When the timer fires, it reconnects to the same selected device; if the refresh loop
        // dropped the selection, it restarts the whole resume sequence instead.
        this.waitingToBleConnectionBeforeErrorRunnable = () -> {
            nbRetryBleConnection++;

            // retry the connection to the selected atome
            if (bleDevice != null) {
                bleConnection(bleDevice.getName(), bleDevice.getAddress());
            } else {
                // restart the scan
                performOnResume();
            }
        };
        // Reset after the runnables are set up; a restart triggered from the retry path also
        // reaches this line, so each restart begins with a count of 0.
        this.nbRetryBleConnection = 0;
    }

    /**
     * Activity life cycle.
     *
     */
    @Override
    public void onPause() {
        // Stops the timers, the scan and the list whenever the screen leaves the foreground;
        // onResume rebuilds all of them.
        this.clearHandlers();
        super.onPause();
    }

    private void clearHandlers() {
        // Each handler is nulled after its callbacks are removed; callers test for null, and
        // performOnResume or initDeviceList creates new ones.
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler = null;
        }

        if (errorHandler != null) {
            errorHandler.removeCallbacksAndMessages(null);
            errorHandler = null;
        }

        if (waitingToBleConnectionBeforeErrorHandler != null) {
            waitingToBleConnectionBeforeErrorHandler.removeCallbacksAndMessages(null);
            waitingToBleConnectionBeforeErrorHandler = null;
        }

        // The scan is stopped only while the adapter is on; initDeviceList starts a scan only in
        // its Bluetooth-enabled branch.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            this.stopScan();
        }

        if (this.mLeDeviceListAdapter != null) {
            // Posted to the UI thread because the adapter's clear calls notifyDataSetChanged.
            this.runOnUiThread(() -> mLeDeviceListAdapter.clear());
        }

    }

    /**
     * Activity life cycle.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (handler != null && waitingRunnable != null) {
            handler.removeCallbacks(waitingRunnable);
        }
    }

    @Override
    public void onBluetoothServiceBound() {
        super.onBluetoothServiceBound();
        this.setBleDisconnected(true);
    }


    /**
     * Empty here; it is called on every resume, just before performOnResume.
     */
    protected void initFields() {
        // to be overriden by subclasses
    }

    /**
     * * Start a direct bluetooth connection to an Atome
     * according to it's BLE address and it's BLE name
     *
     * @param bleName    name to future connect
     * @param bleAddress address to future connect
     */
    protected void bleConnection(final String bleName, final String bleAddress) {

        // Connects only while the screen is active (handler not null) and the retry limit is not
        // reached. Otherwise it restarts the scan through performOnResume.
        if (waitingToBleConnectionBeforeErrorHandler != null && this.nbRetryBleConnection < BleBtSelectorActivity.MAX_RETRY_COUNT_BLE_CONNECTION_BEFORE_ERROR) {
            // The timer is posted before connecting, so it still fires and retries even when
            // connect is refused on the next line.
            waitingToBleConnectionBeforeErrorHandler.postDelayed(waitingToBleConnectionBeforeErrorRunnable, WAITING_TIME_BEFORE_BLE_CONNECTION_ERROR);

            // Start direct bluetooth connection to the device
            if (mBluetoothLeService == null || !mBluetoothLeService.connect(bleAddress)) {
                // If the service is missing or refuses the address, the method returns and the
                // scan keeps running.
                return;
            }

            // The scan stops only once connect has accepted the address.
            if (this.mScanning) {
                this.stopScan();
            }
        } else {
            // restart the scan
            performOnResume();
        }
    }

    /**
     * Non-null while the dialog is showing; the close button, retry button, help button and cancel
     * all reset it, so the next timeout can show it again.
     */
    private Dialog atomeNotFoundDialog = null;
    private void displayAtomeNotFoundDialog() {
        // The timer can fire while the activity is finishing; showing a dialog then would attach
        // to a window that is going away.
        if (isDestroyed() || isFinishing()) {
            return;
        }

        // A call made while the dialog is already showing does nothing.
        if (atomeNotFoundDialog == null) {
            atomeNotFoundDialog = new Dialog(this);
            atomeNotFoundDialog.setContentView(R.layout.dialog_no_atome_found);
            ImageView close = atomeNotFoundDialog.findViewById(R.id.close_img);

            close.setOnClickListener(v -> {
                if (atomeNotFoundDialog != null) {
                    atomeNotFoundDialog.dismiss();
                }
                atomeNotFoundDialog = null;
            });

            Button retryButton = atomeNotFoundDialog.findViewById(R.id.retry_button);
            Button helpButton = atomeNotFoundDialog.findViewById(R.id.error_button);

            retryButton.setOnClickListener(v -> {
                if (atomeNotFoundDialog != null) {
                    atomeNotFoundDialog.dismiss();
                }
                atomeNotFoundDialog = null;

                // Retry restarts the scan, resets the retry count and starts a new 60-second
                // timer.
                performOnResume();
            });

            helpButton.setOnClickListener(v -> {
                if (atomeNotFoundDialog != null) {
                    atomeNotFoundDialog.dismiss();
                }
                atomeNotFoundDialog = null;

                // Help does not restart the scan here; returning to this screen triggers onResume,
                // which does.
                Intent currentIntent = new Intent(this, BleAtomeActivationIssueActivity.class);
                startActivity(currentIntent);
            });

            atomeNotFoundDialog.setOnCancelListener(dialog -> atomeNotFoundDialog = null);

            atomeNotFoundDialog.show();

            DisplayMetrics displaymetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // Width is set after show to 90% of the screen; for example, 1080 px wide gives 972
            // px, and the height wraps the content.
            atomeNotFoundDialog.getWindow().setLayout((int) (displaymetrics.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Empty overrides turn off the parent's RSSI scanning on this screen.
     */
    @Override
    protected void startScanRssi() {
    }

    @Override
    protected void stopScanRssi() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Bluetooth enable prompt comes from initDeviceList; declining it closes the
        // screen because scanning cannot start.
        if (requestCode == Constants.REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /***
     * Check bluetooth state.
     * If disabled, prompts the user a dialog telling
     * that bluetooth is not enabled
     *
     * @return Bluetooth enabled or disabled
     */
    public boolean isBluetoothEnabled() {

        // Clean pending refresh
        this.refreshHandler.removeCallbacksAndMessages(false);

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        // The alert cannot be cancelled, and its only button finishes the activity; the return
        // value re-reads the adapter state.
        if (!btAdapter.isEnabled()) {
            // Alert user
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.error_bluetooth_not_connected);
            builder.setPositiveButton(getString(android.R.string.yes),
                    (dialog, which) -> {
                        finish();
                    });
            builder.show();
        }

        return btAdapter.isEnabled();
    }

    /**
     * Is localization feature of the smartphone enabled ?
     */
    private void showDialogLocation() {
        LocationManager locationManager = (LocationManager)
                this.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null
                && (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            // Alert user
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.localization_title);
            builder.setMessage(R.string.error_localisation_not_connected)
                    .setCancelable(false)
                    .setPositiveButton(
                            getString(android.R.string.yes),
                            (dialog, which) -> {
                                // Opens the system location settings; the dialog has no other
                                // button.
                                Intent enableLocalizationIntent =
                                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(enableLocalizationIntent);
                            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /***
     * Init the list of Atome's found by BLE scan, remove devices
     * discovered too long ago and start the scan
     */
    protected void initDeviceList() {
        // periodically remove old devices from the list
        refreshHandler = new Handler();

        // Checks if Bluetooth is enabled on the device.
        if (!mBluetoothAdapter.isEnabled()) {
            // No scan is started in this branch. Declining closes the screen in onActivityResult,
            // and accepting leads to a new resume.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, Constants.REQUEST_ENABLE_BT);

        } else {
            // Init list view for devices
            final ListView blebtselector = (ListView) this.findViewById(R.id.blebtselector_list);

            // Clearing, to avoid duplicate content after resume()
            if (mLeDeviceListAdapter != null) {
                // Empties the old adapter before it is replaced.
                this.runOnUiThread(() -> mLeDeviceListAdapter.clear());
            }

            mLeDeviceListAdapter = new LeDeviceListAdapter();
            blebtselector.setAdapter(mLeDeviceListAdapter);

            // Expiry loop: every second, drops devices whose last-seen time is older than
            // BLUETOOTH_SCAN_WINDOW.
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Devices are collected first and removed after the for-each, because removing
                    // from the ArrayList during iteration would throw
                    // ConcurrentModificationException.
                    List<BluetoothDevice> devicesToRemove = new ArrayList<>();
                    for (BluetoothDevice device : mLeDeviceListAdapter.getmLeDevices()) {
                        DateTime deviceDiscovered = mLeDeviceListAdapter.getDevicesMap().get(device);
                        // Example: a device last seen at 10:00:00 is dropped after 10:01:00,
                        // since later scan results refresh its time.
                        if (deviceDiscovered.plusMillis(BLUETOOTH_SCAN_WINDOW).isBefore(DateTime.now())) {
                            devicesToRemove.add(device);
                        }
                    }

                    if (devicesToRemove.size() > 0) {
                        for (BluetoothDevice toRemove : devicesToRemove) {
                            mLeDeviceListAdapter.getmLeDevices().remove(toRemove);
                            mLeDeviceListAdapter.getDevicesMap().remove(toRemove);

                            // reset ble selection
                            if (bleDevice != null && bleDevice.getAddress().equals(toRemove.getAddress())) {
                                bleDevice = null;
                                mLeDeviceListAdapter.setSelectedPositionItem(-1);
                            }
                        }

                        mLeDeviceListAdapter.notifyDataSetChanged();
                    }

                    // Reschedules only while Bluetooth is on; when it is off, isBluetoothEnabled
                    // shows its alert and the loop stops.
                    if (isBluetoothEnabled()) {
                        // Removes any pending post first, so only one copy of the loop stays
                        // queued.
                        refreshHandler.removeCallbacksAndMessages(null);
                        refreshHandler.postDelayed(this, 1000);
                    }
                }
            }, 1000);

            // Scan only Bluetooth Low Energy devices
            if (Build.VERSION.SDK_INT < 21) {
                // Prepares the callback that startScan will use; the SDK test here matches the one
                // in startScan and stopScan.
                this.scanLeDevice18();
            } else {
                this.scanLeDevice21();
            }

            this.startScan();
        }
    }

    @Override
    protected void launchConnectedERL() {
        // Routes only while the activity is alive; the application context is used for the
        // navigation.
        if (!isFinishing() && !isDestroyed()) {
            Router.gotoWifiThank(getApplicationContext());
        }
    }

    /***
     * Prepare the scan callback for API level below 21, adding found devices to the list
     */
    protected void scanLeDevice18() {
        // Scan results may arrive off the main thread, so adapter changes and notifyDataSetChanged
        // are posted to the UI thread.
        mLeScanCallback = (BluetoothDevice device, int rssi, byte[] scanRecord) -> {
            if (!isFinishing() && !isDestroyed()) {
                runOnUiThread(() -> {
                    // The list is redrawn only when a new device is added; for a known device only
                    // its last-seen time changes.
                    if (mLeDeviceListAdapter.addDevice(device, rssi)) {
                        mLeDeviceListAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
    }

    /***
     * Prepare the scan callback and the scanner for API level 21 or upper
     */
    protected void scanLeDevice21() {
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                final BluetoothDevice device = result.getDevice();

                runOnUiThread(() -> {
                    if (mLeDeviceListAdapter.addDevice(device, result.getRssi())) {
                        mLeDeviceListAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batch results and scan failures are not handled here; a failed scan leaves the
                // list empty until the 60-second dialog appears.
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        };

        // The scanner is fetched again on each initDeviceList call.
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
    }

    /***
     * Begin to search BLE device in API level below 21 and API level 21 or upper
     */
    protected void startScan() {
        // Set before starting so bleConnection knows a scan is running and must be stopped.
        mScanning = true;
        if (Build.VERSION.SDK_INT < 21) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            // Low-latency mode asks for the fastest results at a higher power cost.
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // null to scan all BT devices
            mBluetoothLeScanner.startScan(null, scanSettings, mScanCallback);
        }
    }

    /***
     * Stop the BLE device's search in API level below 21 and API level 21 or upper
     */
    protected void stopScan() {
        mScanning = false;
        if (Build.VERSION.SDK_INT < 21) {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        } else {
            if (mBluetoothLeScanner != null) {
                try {
                    // Exceptions from stopScan are ignored so that clearHandlers continues to the
                    // list clearing.
                    mBluetoothLeScanner.stopScan(mScanCallback);
                } catch (Exception e) {
                    // Nothing to do
                }
            }
        }
    }

    /***
     * Go to the Atome connection screen once the GATT connection is established
     *
     * @param intent intent
     */
    @Override
    protected void receivedGattActionConnected(final Intent intent) {
        // Cancels the retry timer so that a successful connection is not followed by a retry 10 s
        // later.
        super.receivedGattActionConnected(intent);

        if (this.waitingToBleConnectionBeforeErrorHandler != null) {
            this.waitingToBleConnectionBeforeErrorHandler.removeCallbacksAndMessages(null);
        }

        // If the selection was dropped before the connection was reported, the scan restarts
        // instead of navigating.
        if (this.bleDevice != null) {
            Router.gotoAtomeBtConnection(this, this.bleDevice.getAddress(), this.bleDevice.getName(), true);
        } else {
            this.performOnResume();
        }
    }

    /**
     * List model for found Atomes: mLeDevices keeps display order, devicesMap holds last-seen
     * time for expiry, devicesRssi holds signal strength at discovery; all three are added and
     * removed together.
     */
    protected class LeDeviceListAdapter extends BaseAdapter {
        /**
         * Position of the checked row, or -1 when no row is selected; getView reads it and clear
         * resets it.
         */
        private int selectedPositionItem = -1;

        private ArrayList<BluetoothDevice> mLeDevices = new ArrayList<>();
        private Map<BluetoothDevice, DateTime> devicesMap = new HashMap<>();
        private Map<BluetoothDevice, Integer> devicesRssi = new HashMap<>();
        private LayoutInflater mInflator = LayoutInflater.from(BleBtSelectorActivity.this);

        public LeDeviceListAdapter() {
        }

        /***
         * Add BLE device in the Arraylist if its name looks like "Atome-XXXX"
         *
         * @param device
         * @param rssi
         */
        public boolean addDevice(BluetoothDevice device, int rssi) {
            // find() with a trailing $ matches names that end in the pattern, so "Atome-5A7A" and
            // "My Atome-5A7A" match, while "Atome-5a7a" does not.
            Pattern UUIDRegex = Pattern.compile("Atome\\-[0-9A-Z]{4}$");
            String name = device.getName();
            boolean isAtome = false;
            if (name != null) {
                Matcher res = UUIDRegex.matcher(name);
                if (res.find()) {
                    isAtome = true;
                }
            }
            if (isAtome) {
                // Returns false for a device already listed; its last-seen time is refreshed
                // but its RSSI is not updated on later results.
                if (!mLeDevices.contains(device)) {
                    mLeDevices.add(device);
                    devicesMap.put(device, DateTime.now());
                    devicesRssi.put(device, rssi);

                    return true;
                }
                devicesMap.put(device, DateTime.now());
            }

            return false;
        }

        public void setSelectedPositionItem(int selectedPositionItem) {
            this.selectedPositionItem = selectedPositionItem;
        }

        /**
         * indexOf gives -1 for a device not in the list, which hides every check mark; a null
         * device leaves the selection unchanged.
         */
        public void setSelectedPositionByDevice(BluetoothDevice device) {
            if (device != null) {
                this.selectedPositionItem = mLeDevices.indexOf(device);
            }
        }

        public BluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        /**
         * Returns the live list; the refresh loop edits it directly and then calls
         * notifyDataSetChanged itself.
         */
        public ArrayList<BluetoothDevice> getmLeDevices() {
            return mLeDevices;
        }

        public Map<BluetoothDevice, Integer> getDevicesRssi() {
            return devicesRssi;
        }

        public Map<BluetoothDevice, DateTime> getDevicesMap() {
            return devicesMap;
        }

        /***
         * Clear the list view adapter
         */
        public void clear() {
            // All three collections and the selection are reset together, and the list is redrawn.
            mLeDevices.clear();
            devicesMap.clear();
            devicesRssi.clear();
            this.selectedPositionItem = -1;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the row position, so it changes when earlier devices expire.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // General ListView optimization code.
            if (view == null) {
                // Inflates a new row only when none is recycled; recycled rows are refilled below.
                view = mInflator.inflate(R.layout.item_ble_device, viewGroup, false);
            }

            // Display Ble device name and Ble device ID
            final TextView blebtselector_deviceName =
                    (TextView) view.findViewById(R.id.device_address);
            final TextView blebtselector_model =
                    (TextView) view.findViewById(R.id.device_name);
            blebtselector_deviceName.setText(mLeDevices.get(i).getAddress());
            blebtselector_model.setText(mLeDevices.get(i).getName());

            View v = view.findViewById(R.id.device_background);
            v.setVisibility(View.VISIBLE);

            View check = view.findViewById(R.id.device_check);
            if (check != null) {
                // A recycled row may still show a check mark, so every non-selected row is
                // explicitly set to INVISIBLE.
                if (this.selectedPositionItem != -1 && i == this.selectedPositionItem)
                    check.setVisibility(View.VISIBLE);
                else
                    check.setVisibility(View.INVISIBLE);
            }

            return view;
        }
    }
}
