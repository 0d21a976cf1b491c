package com.selvelor.esoftlink.android.utils.wifi;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;
import com.selvelor.esoftlink.android.service.ble.BluetoothLeService;
import com.selvelor.esoftlink.android.utils.BleUtils;

/**
 * View model for Wifi diagnostic logic
 *
 */
public class WifiDiagnosticViewModel extends AndroidViewModel {

    /**
     * Holds the outcome of configureWifiDiagnosticViewModel, posted by the background task started
     * in configure.
     */
    private final MutableLiveData<Boolean> diagnosticServiceReadyLiveData = new MutableLiveData<>();

    public BluetoothGattCharacteristic diagnosticCharacteristic;
    private BluetoothLeService bluetoothLeService;

    /**
     * Default constructor
     *
     * @param application the main application parent
     */
    public WifiDiagnosticViewModel(Application application) {
        super(application);
    }

    /**
     * Fetch main services to configure the view model
     *
     * @param service the main ble service
     */
    public void configure(BluetoothLeService service) {
        // The GATT lookup runs through EslWebServiceTask and its boolean result lands in the ready
        // live data, so callers should wait on observeDiagnosticServiceReady before reading.
        EslWebServiceTask.executeTask(diagnosticServiceReadyLiveData, () -> configureWifiDiagnosticViewModel(service));
    }

    /**
     * Effectively configure the view model
     *
     * @param service the main ble service
     * @return true if the view model is well configured else false
     */
    protected boolean configureWifiDiagnosticViewModel(BluetoothLeService service) {
        boolean result = false;
        this.bluetoothLeService = service;
        // An absent or empty service list leaves the result false without touching
        // diagnosticCharacteristic.
        if (service.getSupportedGattServices() != null && !service.getSupportedGattServices().isEmpty()) {
            for (BluetoothGattService gattService : service.getSupportedGattServices()) {
                for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                    // The break only leaves the inner loop, so a later service holding the same
                    // UUID overwrites the earlier match.
                    if ("0000ff31-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())) {
                        diagnosticCharacteristic = characteristic;
                        break;
                    }
                }
            }
            // A characteristic found by an earlier call is kept, so this can still report true
            // when the current service list no longer holds it.
            if (null != diagnosticCharacteristic) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Ask the ble for the diagnostic value
     */
    public void readDiagnostic() {
        // Does nothing until configure has stored a service and found the characteristic, or after
        // clear.
        if (null != this.bluetoothLeService) {
            if (null != this.diagnosticCharacteristic) {
                this.bluetoothLeService.readCharacteristic(this.diagnosticCharacteristic);
            }
        }
    }

    /**
     * Process the received raw diagnostic value
     *
     * @param rawResult the read value
     */
    public void onDiagnosticReceived(byte[] rawResult) {
        // The raw bytes are sent as a hex string off the calling thread, with a new client built
        // from the application context each time.
        EslWebServiceTask.execute(() -> {

            SubscriptionWebServiceClientAdapter webServiceClient = new SubscriptionWebServiceClientAdapter(getApplication());
            webServiceClient.sendDiagnosticResult(BleUtils.byteArrayToHex(rawResult));
        });
    }

    /**
     * Observe the ready livedata from outside the view model
     *
     * @return the ready livedata
     */
    public LiveData<Boolean> observeDiagnosticServiceReady() {
        return diagnosticServiceReadyLiveData;
    }

    /**
     * Clear view model reference
     */
    public void clear() {
        // Only the service reference is dropped, and readDiagnostic then becomes a no-op.
        this.bluetoothLeService = null;
    }
}
