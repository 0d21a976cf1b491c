/*
 * Drives Wi-Fi provisioning of a device over Bluetooth LE and keeps results in LiveData for the
 * UI. configure must run first: it finds the eight provisioning characteristics among the GATT
 * services and reports READY only when all eight are present. After that, the scan commands write
 * an opcode, and each incoming notification payload goes to addNewWifiPart, which puts the two
 * halves of each scan result together under that result's index.
 * getListOfValidWifiNetworkHarvested turns the collected results into a list sorted by signal
 * strength, and sendWifiInfo encrypts the chosen SSID and password through a web service and
 * writes them to the device. A main-thread Handler posts a timeout flag if the caller does not
 * cancel it in time.
 */
package com.selvelor.esoftlink.android.view.installation.wifi;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.ProbeWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;
import com.selvelor.esoftlink.android.data.worker.AtomeNotificationReporterWorker;
import com.selvelor.esoftlink.android.entity.WifiConnection;
import com.selvelor.esoftlink.android.service.ble.BluetoothLeService;
import com.selvelor.esoftlink.android.utils.BleUtils;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.utils.wifi.WifiDiagnosticViewModel;
import com.selvelor.esoftlink.android.view.installation.wifi.data.AtomeWifi;
import com.selvelor.esoftlink.android.view.installation.wifi.data.BleWifiCharacteristics;
import com.selvelor.esoftlink.android.view.installation.wifi.data.SecurityType;

import java.util.function.Supplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AtomeWifiViewModel extends WifiDiagnosticViewModel {

    public enum ServiceState {
        READY,
        BLE_ERROR,
        MISSING_CHARACTERISTICS
    }

    /**
     * Maximum number of attempts callBleQueryWithRetry makes for one BLE write.
     */
    private static final int BLE_RETRY_QUERY = 5;
    /**
     * Opcodes written as a single unsigned byte to the scan characteristic by runScanCommand.
     */
    private static final int START_SCAN_WIFI = 1;
    private static final int STOP_SCAN_WIFI = 2;

    private BluetoothLeService bluetoothLeService;
    private BleWifiCharacteristics bleWifiCharacteristics;
    private MutableLiveData<ServiceState> atomeWifiServiceReadyLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> wifiScanStartedLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> wifiScanStoppedLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> timeOutLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> wifiConnexionSendLiveData = new MutableLiveData<>();
    /**
     * Keyed by the 7-bit scan result index taken from the first payload byte; each value collects
     * part 1 and part 2 of that result.
     */
    private Map<Integer, AtomeWifi> indexScanAtomeWifiMap = new HashMap<>();
    /**
     * Set by startWifiNetworkHarvest and only read back through getNumberOfScanResultsToRead;
     * nothing here compares it with the harvest count.
     */
    private int numberOfScanResultsToRead = 0;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the view model, so the
     * timeout runnable runs there.
     */
    private Handler timeoutHandler = new Handler();
    /**
     * Uses postValue, so the flag can be set from any thread.
     */
    private Runnable timeOutRunnable = () -> timeOutLiveData.postValue(true);

    public AtomeWifiViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    public void configure(BluetoothLeService bluetoothLeService) {
        this.bluetoothLeService = bluetoothLeService;

        // The lookup runs inside EslWebServiceTask.executeTask, and the returned ServiceState is
        // the outcome delivered through atomeWifiServiceReadyLiveData.
        EslWebServiceTask.executeTask(atomeWifiServiceReadyLiveData, () -> {
            this.bleWifiCharacteristics = loadGattServices(bluetoothLeService.getSupportedGattServices());
            // Null only when the service returned no GATT services, which counts as a BLE error
            // and not as missing characteristics.
            if (this.bleWifiCharacteristics == null) {
                return ServiceState.BLE_ERROR;
            } else if (this.bleWifiCharacteristics.provScanWifiCharacteristic != null &&
                    this.bleWifiCharacteristics.provScanResultsIndexCharacteristic != null &&
                    this.bleWifiCharacteristics.provScanResultsCharacteristic != null &&
                    this.bleWifiCharacteristics.provScanNotificationCharacteristic != null &&
                    this.bleWifiCharacteristics.provErlSsidCharacteristic != null &&
                    this.bleWifiCharacteristics.provErlPasswordCharacteristic != null &&
                    this.bleWifiCharacteristics.provErlReadCharacteristic != null &&
                    this.bleWifiCharacteristics.provErlNotificationCharacteristic != null &&
                    configureWifiDiagnosticViewModel(bluetoothLeService)) {
                // Because && short-circuits, configureWifiDiagnosticViewModel is called only once
                // all eight characteristics are found, and it must also return true for READY.
                return ServiceState.READY;
            } else {
                return ServiceState.MISSING_CHARACTERISTICS;
            }
        });
    }

    @Override
    public void clear() {
        super.clear();
        // After clear, every scan, read and notification method skips its work, because each one
        // checks bluetoothLeService first.
        this.bluetoothLeService = null;
        this.bleWifiCharacteristics = null;
    }

    void startWifiScan() {
        if (this.bluetoothLeService != null) {
            // The write and its retries run inside the task, and the boolean result feeds
            // wifiScanStartedLiveData.
            EslWebServiceTask.executeTask(wifiScanStartedLiveData, () -> runScanCommand(this.bluetoothLeService, this.bleWifiCharacteristics, START_SCAN_WIFI));
        }
    }

    void stopWifiScan() {
        if (this.bluetoothLeService != null) {
            EslWebServiceTask.executeTask(wifiScanStoppedLiveData, () -> runScanCommand(this.bluetoothLeService, this.bleWifiCharacteristics, STOP_SCAN_WIFI));
        }
    }

    void readScanResultsIndex() {
        if (this.bluetoothLeService != null) {
            // Only starts the read; the value comes back through BluetoothLeService's own
            // callbacks, not as a return value.
            this.bluetoothLeService.readCharacteristic(this.bleWifiCharacteristics.provScanResultsIndexCharacteristic);
        }
    }

    void readScanResults() {
        if (this.bluetoothLeService != null) {
            this.bluetoothLeService.readCharacteristic(this.bleWifiCharacteristics.provScanResultsCharacteristic);
        }
    }

    void enableScanNotification() {
        // Both notification characteristics must be present before either one is enabled, and the
        // sleeps space out the two consecutive GATT requests.
        if (this.bluetoothLeService != null &&
                this.bleWifiCharacteristics.provScanNotificationCharacteristic != null &&
                this.bleWifiCharacteristics.provErlNotificationCharacteristic != null) {
            this.bluetoothLeService.setCharacteristicNotification(this.bleWifiCharacteristics.provScanNotificationCharacteristic, true);
            BleUtils.sleep();
            this.bluetoothLeService.setCharacteristicNotification(this.bleWifiCharacteristics.provErlNotificationCharacteristic, true);
            BleUtils.sleep();
        }
        if (this.bluetoothLeService != null) {
            // The MTU request needs API 21 or later, and it is made whenever the service is set,
            // even if notifications were skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.bluetoothLeService.requestMtu(259);
            }
        }
    }

    boolean isConfigured() {
        return this.bleWifiCharacteristics != null;
    }

    void sendWifiInfo(int scan_result_index, AtomeWifi atomeWifi, String password) {
        SubscriptionWebServiceClientAdapter subscriptionWebServiceClientAdapter = new SubscriptionWebServiceClientAdapter(this.getApplication());
        // Reports the chosen scan index and list position to the subscription service as a
        // separate task, without waiting for the credential write.
        EslWebServiceTask.execute(() -> subscriptionWebServiceClientAdapter.sendScanResult(scan_result_index, atomeWifi.getIndexInList(), atomeWifi));

        EslWebServiceTask.executeTask(wifiConnexionSendLiveData, () -> {
            WifiConnection wifiConnection = new WifiConnection();
            wifiConnection.setSsid(atomeWifi.getSsid());
            wifiConnection.setPassword(password);

            boolean isSsidWriteSuccess = false;
            boolean isPasswordWriteSuccess = false;
            // encryptConnection works on wifiConnection in place, and the SSID and password read
            // back afterwards are parsed as hex strings into the bytes that are written.
            if (subscriptionWebServiceClientAdapter.encryptConnection(wifiConnection)) {
                this.bleWifiCharacteristics.provErlSsidCharacteristic.setValue(BleUtils.hexStringToByteArray(wifiConnection.getSsid()));
                // The password write is tried even if the SSID write failed, and each write gets
                // up to five attempts.
                isSsidWriteSuccess = callBleQueryWithRetry(() -> bluetoothLeService.writeCharacteristic(this.bleWifiCharacteristics.provErlSsidCharacteristic));
                this.bleWifiCharacteristics.provErlPasswordCharacteristic.setValue(BleUtils.hexStringToByteArray(wifiConnection.getPassword()));
                isPasswordWriteSuccess = callBleQueryWithRetry(() -> bluetoothLeService.writeCharacteristic(this.bleWifiCharacteristics.provErlPasswordCharacteristic));
                // Called once encryption succeeds, whatever the two write results are.
                new ProbeWebServiceClientAdapter(this.getApplication()).setErlState();
            } else {
                AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_SSID_PWD_NOT_WELL_ENCRYPTED);
            }
            // True only when both writes succeed; a failed encryption returns false after sending
            // the error notification.
            return isPasswordWriteSuccess && isSsidWriteSuccess;
        });
    }

    /**
     * Clears parts left over from an earlier scan, so the next payloads start a fresh harvest.
     */
    void startWifiNetworkHarvest(int numberOfScanResultsToRead) {
        this.numberOfScanResultsToRead = numberOfScanResultsToRead;
        this.indexScanAtomeWifiMap.clear();
    }

    List<AtomeWifi> getListOfValidWifiNetworkHarvested() {
        List<AtomeWifi> wifiList = new ArrayList<>();

        for (Map.Entry<Integer, AtomeWifi> entry : this.indexScanAtomeWifiMap.entrySet()) {
            AtomeWifi atomeWifi = entry.getValue();
            if (atomeWifi != null) {
                boolean isAtomeWifiValid = atomeWifi.build();
                // Only entries whose build() returns true are kept; duplicates are judged by
                // AtomeWifi.equals, and entries with an UNKNOWN security type or an empty SSID are
                // dropped.
                if (isAtomeWifiValid && !wifiList.contains(atomeWifi)) {
                    if(atomeWifi.getSecurityType() != SecurityType.UNKNOWN && !TextUtils.isNullOrEmpty(atomeWifi.getSsid())) {
                        wifiList.add(atomeWifi);
                    }
                }
            }
        }

        // Arguments are reversed to sort from strongest to weakest, e.g. -40, -60, -85, which
        // replaces the unspecified HashMap iteration order.
        Collections.sort(wifiList, (atomeWifi, t1) ->  Double.compare(t1.getRssi(), atomeWifi.getRssi()));

        // indexInList is the position after sorting, 0 to n-1, and sendWifiInfo later sends it to
        // the subscription service.
        int position = 0;
        for (AtomeWifi atomeWifi : wifiList) {
            atomeWifi.setIndexInList(position);
            position++;
        }
        return wifiList;
    }

    void addNewWifiPart(byte[] wifiPart) {
        // The first byte packs the index in bits 1 to 7 and the part number in bit 0; e.g. 0x07
        // gives index 3, part 1, and 0x85 gives index 66, part 1. The array must not be empty.
        int scan_result_index = (wifiPart[0] & 0x000000FE) >> 1;
        scan_result_index = scan_result_index & 0xFF;
        int part_number = wifiPart[0] & 0x00000001;

        // An entry is created by whichever part arrives first, so the two parts may come in either
        // order.
        if (part_number == 0) {
            AtomeWifi wifi = this.indexScanAtomeWifiMap.get(scan_result_index);
            if (wifi == null) {
                wifi = new AtomeWifi();
            }
            wifi.setPart1(wifiPart);
            this.indexScanAtomeWifiMap.put(scan_result_index, wifi);
        } else if (part_number == 1) {
            AtomeWifi wifi = this.indexScanAtomeWifiMap.get(scan_result_index);
            if (wifi == null) {
                wifi = new AtomeWifi();
            }
            wifi.setPart2(wifiPart);
            this.indexScanAtomeWifiMap.put(scan_result_index, wifi);
        }
    }

    /**
     * Counts only results whose two parts have both arrived; a result with one part so far is not
     * counted.
     */
    int getNumberOfHarvesteWifiScan() {
        int totalHarveste = 0;
        for (Map.Entry<Integer, AtomeWifi> entry : this.indexScanAtomeWifiMap.entrySet()) {
            AtomeWifi atomeWifi = entry.getValue();
            if (atomeWifi != null) {
                boolean isAtomeWifiValid = atomeWifi.isAllPartSet();
                if (isAtomeWifiValid) {
                    totalHarveste++;
                }
            }
        }
        return totalHarveste;
    }

    int getNumberOfScanResultsToRead() {
        return this.numberOfScanResultsToRead;
    }

    private boolean runScanCommand(BluetoothLeService bluetoothLeService, BleWifiCharacteristics bleWifiCharacteristics, int scanWifiOperationCode) {
        if (bleWifiCharacteristics != null && bleWifiCharacteristics.provScanWifiCharacteristic != null) {
            // Writes the opcode as one unsigned byte at offset 0; the sleep lets the device settle
            // before the first write attempt.
            bleWifiCharacteristics.provScanWifiCharacteristic.setValue(scanWifiOperationCode, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            BleUtils.sleep();

            return callBleQueryWithRetry(() -> bluetoothLeService.writeCharacteristic(bleWifiCharacteristics.provScanWifiCharacteristic));
        } else {
            return false;
        }
    }

    /**
     * Each characteristic is found by an exact match of its lowercase UUID string across all
     * services; if a UUID appears more than once, the last match wins, and a missing one stays
     * null.
     */
    private BleWifiCharacteristics loadGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return null;
        }
        BleWifiCharacteristics characteristics = new BleWifiCharacteristics();
        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if ("0000ff20-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                    characteristics.provScanNotificationCharacteristic = gattCharacteristic;
                } else if ("0000ff19-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                    characteristics.provScanResultsCharacteristic = gattCharacteristic;
                } else if ("0000ff21-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                    characteristics.provScanResultsIndexCharacteristic = gattCharacteristic;
                } else if ("0000ff18-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                    characteristics.provScanWifiCharacteristic = gattCharacteristic;
                } else if ("0000ff11-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                    characteristics.provErlNotificationCharacteristic = gattCharacteristic;
                } else if ("0000ff13-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                    characteristics.provErlPasswordCharacteristic = gattCharacteristic;
                } else if ("0000ff12-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                    characteristics.provErlSsidCharacteristic = gattCharacteristic;
                } else if ("0000ff14-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                    characteristics.provErlReadCharacteristic = gattCharacteristic;
                }
            }
        }
        return characteristics;
    }

    void registerTimeoutChecker(long delayMs) {
        // Cancelling first means at most one timeout is ever pending.
        this.unregisterTimeoutChecker();
        this.timeoutHandler.postDelayed(this.timeOutRunnable, delayMs);
    }

    void unregisterTimeoutChecker() {
        // A null token removes every callback and message on this Handler, not only the timeout
        // runnable.
        this.timeoutHandler.removeCallbacksAndMessages(null);
        // setValue must be called on the main thread; it resets the flag so observers can tell a
        // new timeout from an old one.
        this.timeOutLiveData.setValue(null);
    }

    private boolean callBleQueryWithRetry(Supplier<Boolean> retry) {
        boolean isQuerySuccess = false;
        boolean localCharacteristicWriteSuccess = false;
        int numberOfRetries = 0;
        // Stops at the first true result or after five attempts; e.g. false, false, true makes
        // three calls and returns true.
        while (numberOfRetries < BLE_RETRY_QUERY && !isQuerySuccess) {
            localCharacteristicWriteSuccess = retry.get();
            isQuerySuccess = localCharacteristicWriteSuccess;
            numberOfRetries++;
            // The sleep also runs after the successful attempt, so every call waits at least one
            // sleep before returning.
            BleUtils.sleep();
        }
        return isQuerySuccess;
    }

    MutableLiveData<ServiceState> observeAtomeWifiServiceReady() {
        return this.atomeWifiServiceReadyLiveData;
    }

    MutableLiveData<Boolean> observewifiConnexionSendStatus() {
        return this.wifiConnexionSendLiveData;
    }

    MutableLiveData<Boolean> observeTimeout() {
        return this.timeOutLiveData;
    }
}
