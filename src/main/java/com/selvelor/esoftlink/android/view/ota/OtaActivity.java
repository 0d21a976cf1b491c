/*
 * Screen for an over-the-air update of a BLE device. It binds to the Bluetooth service inherited
 * from ConnectionActivity and passes GATT broadcasts (services discovered, MTU result,
 * characteristic data) into OtaViewModel. It then renders the view model's service state, status
 * and upload progress on three linked panels: intro, progress and result. The usual order is:
 * service bound, services discovered (configures the view model), MTU result (starts the update
 * through the intro panel or restarts it), service ready (enables notifications), then status and
 * progress updates. The reboot-wait flag and the low-RSSI counter are shared across these
 * callbacks. Most failures end in disableOta and a result panel whose only way out is
 * onBackPressed.
 */
package com.selvelor.esoftlink.android.view.ota;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;
import com.selvelor.esoftlink.android.harmony.view.ConnectionActivity;
import com.selvelor.esoftlink.android.utils.BleUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.view.installation.InstallationViewModel;
import com.selvelor.esoftlink.android.view.ota.data.OtaProgress;
import com.selvelor.esoftlink.android.view.ota.widget.OtaIntroView;
import com.selvelor.esoftlink.android.view.ota.widget.OtaProgressView;
import com.selvelor.esoftlink.android.view.ota.widget.OtaResultView;

public class OtaActivity extends ConnectionActivity {

    private static final String TAG = OtaActivity.class.getSimpleName();

    /**
     * Read once in onCreate into isWaitingForFirstReboot; a missing extra means false.
     */
    private static final String EXTRA_WAIT_FOR_REBOOT = "EXTRA_WAIT_FOR_REBOOT";

    /**
     * The update is stopped once countRssiLow goes above this, which is the sixth low-RSSI loss
     * counted since the last reset.
     */
    private static final int MAX_RSSI_LOW_BEFORE_STOP = 5;

    private OtaProgressView otaProgressView;
    private OtaResultView otaResultView;
    private OtaIntroView otaIntroView;
    private OtaViewModel otaViewModel;
    /**
     * Stays true from launch until the first MTU result. While it is true, connection losses and
     * BLE_ERROR are ignored.
     */
    private boolean isWaitingForFirstReboot;
    /**
     * Goes up by one for each low-RSSI loss and is reset to 0 only when a reconnection is started.
     */
    private int countRssiLow;

    /**
     * The address and name are stored under literal keys, so whatever reads them must use the same
     * strings.
     */
    public static Intent newIntent(Context context, final String uuid, final String name, boolean shouldWaitForReboot) {
        final Intent intent = new Intent(context, OtaActivity.class);
        intent.putExtra(EXTRA_WAIT_FOR_REBOOT, shouldWaitForReboot);
        intent.putExtra("device_address", uuid);
        intent.putExtra("device_name", name);
        return intent;
    }

    // Android Lifecycle.

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        // Keeps the screen awake for the whole transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Setup views.
        otaProgressView = findViewById(R.id.ota_progress_view);
        otaResultView = findViewById(R.id.ota_result_view);
        otaIntroView = findViewById(R.id.ota_intro_view);
        findViewById(R.id.back).setOnClickListener(v -> onBackPressed());

        // Setup view models.
        otaViewModel = new ViewModelProvider(this).get(OtaViewModel.class.getName(), OtaViewModel.class);
        otaViewModel.observeOtaServiceReady().observe(this, this::onOtaServiceReady);
        otaViewModel.observeOtaStatus().observe(this, this::onOtaStatusReceived);
        otaViewModel.observeOtaUploadProgress().observe(this, this::onOtaProgressReceived);

        // All three panels start hidden; later applyState and apply calls decide what shows.
        otaProgressView.setVisibility(View.GONE);
        otaResultView.setVisibility(View.GONE);
        otaIntroView.setVisibility(View.GONE);
        // Each panel is registered with the other two, and onDestroy clears these links again.
        otaResultView.registerLinkedView(otaProgressView);
        otaResultView.registerLinkedView(otaIntroView);
        otaIntroView.registerLinkedView(otaProgressView);
        otaIntroView.registerLinkedView(otaResultView);
        otaProgressView.registerLinkedView(otaResultView);
        otaProgressView.registerLinkedView(otaIntroView);

        isWaitingForFirstReboot = getIntent().getBooleanExtra(EXTRA_WAIT_FOR_REBOOT, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        stopErlStateAutoUpdateTask();
    }

    @Override
    public void onBackPressed() {
        // Abort, disconnect and the two sleeps run in this order inside the task, then the OTA
        // state ends and the app goes home. This also happens when no BLE service is bound.
        EslWebServiceTask.execute(() -> {
            if (mBluetoothLeService != null) {
                otaViewModel.abortOtaTransfer(false);
                BleUtils.sleep();
                mBluetoothLeService.disconnect();
                BleUtils.sleep();
            }
            InstallationViewModel.INSTANCE.endOta();
            Router.gotoHome(OtaActivity.this);
        });
    }

    @Override
    public void onPause() {
        // Pausing aborts and disables the update, so a later bound-service or services-discovered
        // event sees isOtaDisabled() and does not continue the transfer.
        if (otaViewModel != null) {
            otaViewModel.abortOtaTransfer(false);
            otaViewModel.disableOta();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // endOta can already have run from onBackPressed.
        InstallationViewModel.INSTANCE.endOta();
        otaResultView.clearLinkedViews();
        otaProgressView.clearLinkedViews();
        otaIntroView.clearLinkedViews();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
        otaViewModel.clear();
        super.onDestroy();
    }

    // Generic activity events.

    @Override
    public void onBluetoothServiceBound() {
        super.onBluetoothServiceBound();

        // Below Lollipop nothing follows the binding, so the update never starts there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // After a reboot, the progress panel waits for reconnection and the view model's
            // handler reconnects. Otherwise, an unreachable device or a disabled update is final,
            // and any other case shows initialisation.
            if (isWaitingForFirstReboot) {
                otaProgressView.applyState(OtaProgressView.State.ATOME_RECONNECTION);
                otaViewModel.registerRebootConnectionAutoHandler(mBluetoothLeService, deviceAddress);
                setBleDisconnected(true);
            } else if (isBleNotReachable || otaViewModel.isOtaDisabled()) {
                showNonRecoverableError(R.string.ota_ble_connection_lost_error);
            } else {
                otaProgressView.applyState(OtaProgressView.State.INITIALISATION);
                bleState.setVisibility(View.VISIBLE);
                otaResultView.unLock();
            }
        }
    }

    @Override
    protected void receivedGattActionServicesDiscovered(Intent intent) {
        super.receivedGattActionServicesDiscovered(intent);
        // The first discovery configures the view model with true. A later discovery while not
        // connected to the device, with GATT already loaded, drops the reconnection handler and
        // configures again with false.
        if (otaViewModel != null && !otaViewModel.isOtaDisabled()) {
            if (!otaViewModel.isConfigured() || otaViewModel.isOtaDisabled()) {
                otaViewModel.configure(mBluetoothLeService, deviceAddress, true);
            } else if (!otaViewModel.isConnectedToAtome() && otaViewModel.isGattLoaded()) {
                otaViewModel.unRegisterConnectionAutoHandler();
                otaViewModel.configure(mBluetoothLeService, deviceAddress, false);
            }
        }
    }

    @Override
    protected void receivedGattActionMtuOverridden(Intent intent) {
        super.receivedGattActionMtuOverridden(intent);

        boolean mtuUpdated = intent.getBooleanExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA_MTU_OVERRIDE_RESULT", false);
        // The first MTU result after a reboot ends the reboot wait and removes its handler.
        if (isWaitingForFirstReboot) {
            isWaitingForFirstReboot = false;
            otaViewModel.unRegisterConnectionAutoHandler();
        }

        // A failed MTU override is final. On success, a connected and enabled session goes to the
        // intro panel with startOta as its callback; otherwise the session is marked connected and
        // restarted.
        if (mtuUpdated) {
            if (otaViewModel.isConnectedToAtome() && !otaViewModel.isOtaDisabled()) {
                otaIntroView.apply(this::startOta);
            } else {
                otaViewModel.setIsConnectedToAtome(true);
                otaViewModel.restartOta();
            }
        } else {
            showNonRecoverableError(R.string.ota_ble_error);
        }
    }

    @Override
    protected void receivedGattActionDataAvailable(Intent intent) {
        super.receivedGattActionDataAvailable(intent);

        final String characteristicUUID = intent.getStringExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA_CHARACTERISTIC_UUID");
        // Broadcasts without a characteristic UUID are ignored, as are UUIDs other than the three
        // below.
        if (TextUtils.isNullOrEmpty(characteristicUUID)) {
            return;
        }

        if (Constants.OtaCharacteristic.ERL_OTA_NOTIFY.getCharacteristic().equals(characteristicUUID)) {
            final byte[] erlNotification = intent.getByteArrayExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA_BYTE");
            otaViewModel.onOtaNotificationReceived(erlNotification);
        } else if (Constants.OtaCharacteristic.ERL_READ_VERSION.getCharacteristic().equals(characteristicUUID)) {
            final byte[] swVersion = intent.getByteArrayExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA_BYTE");
            otaViewModel.onSwVersionReceived(swVersion);
        } else if (Constants.OtaCharacteristic.ERL_OTA_READY_TO_RECEIVED.getCharacteristic().equals(characteristicUUID)) {
            final byte[] erlReceived = intent.getByteArrayExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA_BYTE");
            otaViewModel.onOtaReadyToReceive(erlReceived);
        }
    }

    @Override
    protected void onAtomeConnectionLost(boolean rssiTooLow, boolean maxConnectionsSkipped) {
        if (otaViewModel.isOtaDisabled() || isWaitingForFirstReboot) {
            return;
        }
        // Reconnects only when the loss was not low RSSI, the connection limit was skipped, at
        // least one ack is missing and the device was connected.
        if (!rssiTooLow && maxConnectionsSkipped && otaViewModel.numberOfMissingAck() >= 1 && otaViewModel.isConnectedToAtome()) {
            otaProgressView.applyState(OtaProgressView.State.ATOME_RECONNECTION);
            otaViewModel.registerTimeOutChecker(true);
            otaViewModel.registerConnectionAutoHandler();
            countRssiLow = 0;
        } else {
            if (rssiTooLow) {
                countRssiLow++;
            }

            // For example, after six low-RSSI losses the count is 6 > 5 and the update stops. A
            // skipped limit also stops it when reconnections are exhausted, or when no ack is
            // missing while connected. Any other combination leaves the update running.
            if ((rssiTooLow && countRssiLow > MAX_RSSI_LOW_BEFORE_STOP) ||
                    (maxConnectionsSkipped &&
                            (otaViewModel.isMaxNumberOfReconnectionReached() ||
                                    (otaViewModel.numberOfMissingAck() == 0 && otaViewModel.isConnectedToAtome())))) {
                otaViewModel.disableOta();
                showNonRecoverableError(R.string.ota_ble_connection_lost_error);
            }
        }
    }

    // OTA events.
    private void startOta() {
        // The version comes back as ERL_READ_VERSION data and is handed to onSwVersionReceived.
        otaResultView.unLock();
        otaViewModel.readSoftwareVersion();
    }

    private void onOtaServiceReady(OtaViewModel.ServiceState serviceState) {
        if (serviceState == null) {
            return;
        }
        switch (serviceState) {
            case READY:
                otaViewModel.enableOtaNotification();
                break;
            case MISSING_CHARACTERISTICS:
                otaViewModel.disableOta();
                showNonRecoverableError(R.string.ota_ble_missing_characteristics);
                break;
            case BLE_ERROR:
                // During the reboot wait a BLE error is expected and is not reported.
                if (!isWaitingForFirstReboot) {
                    otaViewModel.disableOta();
                    showNonRecoverableError(R.string.ota_ble_error);
                }
                break;
        }
    }

    private void onOtaStatusReceived(OtaViewModel.OtaStatus otaStatus) {
        if (otaStatus == null) {
            return;
        }
        switch (otaStatus) {
            case FETCHING_VERSIONS:
                otaProgressView.applyState(OtaProgressView.State.FETCHING_VERSIONS);
                break;
            case FETCHING_VERSION_ERROR:
            case DOWNLOADING_PARTS_ERROR:
            case UPLOADING_PARTS_ERROR:
                // These errors can be retried: retry calls resetUpload and the second action
                // leaves through onBackPressed.
                otaResultView.applyOtaError(otaStatus, () -> otaViewModel.resetUpload(), this::onBackPressed);
                break;

            case DOWNLOADING_PARTS:
                otaProgressView.applyState(OtaProgressView.State.DOWNLOADING_PARTS);
                break;
            case PART_DOWNLOADED:
                // Each downloaded part starts the upload of the next binaries, which chains
                // download and upload.
                otaViewModel.uploadNextBinaries();
                break;

            case UPLOADING_PARTS:
                bleState.setVisibility(View.VISIBLE);
                otaProgressView.applyState(OtaProgressView.State.UPLOADING_PARTS);
                break;
            case FINISH_SUCCESS:
            case ABORT_UP_TO_DATE:
                bleState.setVisibility(View.INVISIBLE);
                otaResultView.apply(OtaResultView.State.SUCCESS, this::onBackPressed);
                break;

            case MD5_ERROR:
                // A checksum error retries with resetBinaryUpload instead of resetUpload.
                otaResultView.applyOtaError(OtaViewModel.OtaStatus.MD5_ERROR, () -> otaViewModel.resetBinaryUpload(), this::onBackPressed);
                break;
            case FLASH_OR_BAD_VERSION_ERROR:
            case ABORT_FAILED:
            case GENERIC_ERROR:
                otaViewModel.disableOta();
                showNonRecoverableError(R.string.ota_result_fail_message);
                break;
            case RETRY_CONNECTION:
                // The reconnect runs on the UI thread, then control falls through to default,
                // which only breaks.
                runOnUiThread(() -> mBluetoothLeService.connect(deviceAddress));
            default:
                break;
        }
    }

    private void onOtaProgressReceived(OtaProgress otaProgress) {
        if (otaProgress != null && otaProgressView != null) {
            otaProgressView.updateProgress(otaProgress);
        }
    }

    // Helper methods.
    private void showNonRecoverableError(int errorMessageResId) {
        // The only action offered is onBackPressed, which aborts, disconnects and returns home.
        bleState.setVisibility(View.INVISIBLE);
        otaResultView.apply(OtaResultView.State.FAIL, getString(errorMessageResId), this::onBackPressed);
    }
}
