/*
 * Runs the Wi-Fi provisioning screen for a device reached over Bluetooth LE. Once GATT services
 * are discovered, the view model is configured. A successful MTU override starts a scan, and its
 * results are read back one at a time through chained characteristic reads until the list is
 * complete. The user then picks a network and enters a password, which is sent to the device.
 * Status notifications from the device drive the screen to an error, an OTA update or the data
 * download screen. Exactly one of four layout blocks is visible at a time, chosen by
 * setBlockVisible, and currentBlockShown is the shared state that back navigation, the timeout
 * observer and the notification handlers all consult.
 */
package com.selvelor.esoftlink.android.view.installation.wifi;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.worker.AtomeNotificationReporterWorker;
import com.selvelor.esoftlink.android.entity.EligibilityResult;
import com.selvelor.esoftlink.android.harmony.view.ConnectionActivity;
import com.selvelor.esoftlink.android.service.ble.BleNotification;
import com.selvelor.esoftlink.android.utils.DisplayUtils;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.qrcode.QrCodeScanActivity;
import com.selvelor.esoftlink.android.utils.wifi.connection.EslWifiConnectionLiveData;
import com.selvelor.esoftlink.android.view.download.DataDownloadActivity;
import com.selvelor.esoftlink.android.view.home_seller.HomeSellerUtils;
import com.selvelor.esoftlink.android.view.installation.InstallationViewModel;
import com.selvelor.esoftlink.android.view.installation.pairing.BleWifiErrorActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleWifiSelectorActivity;
import com.selvelor.esoftlink.android.view.installation.wifi.data.AtomeWifi;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;
import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.style.Circle;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the adapter's click listener, so taps in the scanned network list arrive in
 * onAtomeWifiClicked.
 */
public class AtomeV3WifiAnalyzerActivity extends ConnectionActivity implements AtomeWifiRecyclerViewAdapter.OnAtomeWifiListener{

    private final static String TAG = AtomeV3WifiAnalyzerActivity.class.getSimpleName();

    /**
     * Compared against the first byte of the ff20 scan notification: started is ignored,
     * terminated triggers the index read, and failed shows the scan error.
     */
    private static final int SCAN_NOTIFICATION_STARTED = 60;
    private static final int SCAN_NOTIFICATION_TERMINATED = 61;
    private static final int SCAN_NOTIFICATION_FAILED = 62;

    /**
     * Timeout for fetching the scan results, passed to registerTimeoutChecker in the same unit as
     * the 90000 used for a connection attempt.
     */
    private static final long WIFI_FETCH_TIMEOUT = 10000;

    /**
     * Stays null until the first setBlockVisible call, and the timeout observer ignores timeouts
     * while it is null.
     */
    private BlockToShow currentBlockShown;

    private LinearLayout wifiListBlock;
    private LinearLayout passwordBlock;
    private LinearLayout errorBlock;
    private LinearLayout loadingBlock;

    private EditText passwordEdit;

    //ViewModel
    private AtomeWifiViewModel atomeWifiViewModel;

    /**
     * Set only when a network passes the security check and its password block opens. The submit
     * handler and the QR scan button both need it to be non-null.
     */
    private AtomeWifi selectedAtomeWifi;
    /**
     * A null value means no password has been submitted for the current attempt. It is reset
     * whenever the network list is shown.
     */
    private String lastUserPasswordWrote;

    //ERL NOTIF
    private boolean isAppInBackground = false;
    /**
     * Holds the latest connection state that arrived while paused; onResume replays it and clears
     * it.
     */
    private Integer erlNotificationStateReceived = null;

    /**
     * Recorded after every call to sendEligibilityStatus so that nothing more goes out once
     * ATOME09 has been seen.
     */
    private String lastStatusSent = null;

    /**
     * Set when the scan times out so that late index or result replies are dropped; cleared again
     * at each startWifiScan.
     */
    private AtomicBoolean stopBleInteraction =  new AtomicBoolean();

    /**
     * Size of the harvested valid network list, sent along with the credentials in sendWifiInfo.
     */
    private int numberOfNetworkFound = 0;

    /**
     * Sets the loading text and installs a fresh Circle spinner drawable; it does not make the
     * loading block visible.
     */
    private void updateLoginBlock(String text) {
        ((TextView) loadingBlock.findViewById(R.id.atomev3_loading_text)).setText(text);
        ((SpinKitView) loadingBlock.findViewById(R.id.atomev3_loading_spinner)).setIndeterminateDrawable(new Circle());
    }

    /**
     * Fills the error block without showing it, so callers follow up with setBlockVisible. Each
     * optional part is hidden when absent: an empty message, empty button text or a resourceId of
     * zero or less. The update button appears only when requested and the installation view model
     * reports that OTA is needed. Click listeners are replaced on every call, so only the latest
     * action runs.
     */
    private void updateErrorBlock(String title, String message, String buttonText, int resourceId, boolean showUpdateButton, Runnable buttonAction) {
        TextView titleView = errorBlock.findViewById(R.id.atomev3_error_text);
        TextView messageView = errorBlock.findViewById(R.id.atomev3_error_message);
        Button button = errorBlock.findViewById(R.id.atomev3_error_button);
        Button btnUpdate = errorBlock.findViewById(R.id.atomev3_error_update_button);
        ImageView imageView = errorBlock.findViewById(R.id.atomev3_error_image);

        titleView.setText(title);

        if(!TextUtils.isNullOrEmpty(message)) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
        else messageView.setVisibility(View.GONE);

        if(showUpdateButton && InstallationViewModel.INSTANCE.isOtaNeeded()){
            btnUpdate.setVisibility(View.VISIBLE);
            btnUpdate.setOnClickListener(v -> rebootInOta());
        } else{
            btnUpdate.setVisibility(View.GONE);
        }

        if(!TextUtils.isNullOrEmpty(buttonText)) {
            button.setText(buttonText);
            button.setOnClickListener(v -> {
                if(buttonAction != null) {
                    buttonAction.run();
                }
            });
            button.setVisibility(View.VISIBLE);
        }
        else button.setVisibility(View.GONE);

        if(resourceId > 0){
            imageView.setImageResource(resourceId);
            imageView.setVisibility(View.VISIBLE);
        }
        else imageView.setVisibility(View.GONE);
    }
    /**
     * Falls back to the unknown_device string when the SSID is null or empty.
     */
    private void updatePasswordBlock(AtomeWifi atomeWifi) {
        TextView wifiSsidView = passwordBlock.findViewById(R.id.atomev3_password_wifi_ssid);
        if (TextUtils.isNullOrEmpty(atomeWifi.getSsid())) {
            wifiSsidView.setText(R.string.unknown_device);
        } else {
            wifiSsidView.setText(atomeWifi.getSsid());
        }

        // The submit listener is rebound each time the block is refreshed. It accepts the password
        // only with a selected network and a non-empty password no longer than the configured
        // maximum; otherwise it reports that notification code and shows a format toast.
        findViewById(R.id.blewifi_submit).setOnClickListener(v -> {

            DisplayUtils.hideKeyboard(AtomeV3WifiAnalyzerActivity.this);

            String pwd = passwordEdit.getText().toString();

            if (selectedAtomeWifi != null && !TextUtils.isNullOrEmpty(pwd) && pwd.length() <= Constants.BLE_WIFI_PASSWORD_MAX_LENGTH) {
                lastUserPasswordWrote = pwd;
                sendWifiInformationToAtome();
            } else{
                AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.NOTIFICATION_CODE_BLE_WIFI_SSID_TOO_LONG);
                Toast.makeText(this, R.string.password_validator_invalid_format, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Has three outcomes. With no stored password it reopens the password block, or the list if no
     * network is selected. If Bluetooth is disconnected, or the last live RSSI is below -80 (for
     * example, -85 fails but -80 passes), it shows a retry error that returns to the password
     * block. Otherwise it sends the credentials and waits in the loading block.
     */
    private void sendWifiInformationToAtome() {
        if (lastUserPasswordWrote == null) {
            if (selectedAtomeWifi != null) {
                updatePasswordBlock(selectedAtomeWifi);
                setBlockVisible(BlockToShow.PASSWORD);
            } else {
                setBlockVisible(BlockToShow.WIFI_LIST);
            }
        } else {
            int rssi = mBluetoothLeService.getLastLiveRssi();

            if (isCurrentBleStateDisconnect) {
                updateErrorBlock(getString(R.string.blebterror_title), getString(R.string.blewifiselector_bluetooth_error), getString(R.string.retry), R.drawable.ic_bluetooth_lost,false, () -> setBlockVisible(BlockToShow.PASSWORD));
                setBlockVisible(BlockToShow.ERROR_WITH_BACK);
            } else if (rssi < -80) {
                updateErrorBlock(getString(R.string.blebterror_title_generic), getString(R.string.blewifiselector_bad_signal_error), getString(R.string.retry), R.drawable.ic_bluetooth_lost,false, () -> setBlockVisible(BlockToShow.PASSWORD));
                setBlockVisible(BlockToShow.ERROR_WITH_BACK);
            } else {
                atomeWifiViewModel.sendWifiInfo(numberOfNetworkFound,selectedAtomeWifi, lastUserPasswordWrote);
                updateLoginBlock(getString(R.string.blewifiselector_messageconnection));
                setBlockVisible(BlockToShow.LOADING_CONNEXION);
                // Must come after setBlockVisible, because that call unregisters any pending
                // timeout and would cancel this 90000 one.
                atomeWifiViewModel.registerTimeoutChecker(90000L);
            }
        }
    }

    /**
     * Unregisters the pending timeout first, so any caller that needs a timeout registers it
     * afterward. All blocks are hidden, then one is shown. Both loading values share one layout,
     * as do both error values, and the difference only matters in onBackPressed. A null argument
     * leaves every block hidden.
     */
    private void setBlockVisible(BlockToShow block) {
        atomeWifiViewModel.unregisterTimeoutChecker();

        currentBlockShown = block;

        wifiListBlock.setVisibility(View.GONE);
        passwordBlock.setVisibility(View.GONE);
        errorBlock.setVisibility(View.GONE);
        loadingBlock.setVisibility(View.GONE);
        if (block != null) {
            switch (block) {
                case WIFI_LIST:
                    // Clearing the stored password means a later ff14 notification or resend
                    // reopens password entry instead of reusing the old password.
                    lastUserPasswordWrote = null;
                    wifiListBlock.setVisibility(View.VISIBLE);
                    break;
                case LOADING_WIFI:
                case LOADING_CONNEXION:
                    loadingBlock.setVisibility(View.VISIBLE);
                    break;
                case PASSWORD:
                    passwordBlock.setVisibility(View.VISIBLE);
                    break;
                case ERROR_WITHOUT_BACK:
                case ERROR_WITH_BACK:
                    errorBlock.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_atomev3_wifi_analyzer);

        wifiListBlock = findViewById(R.id.atomev3_wifi_list_block);
        passwordBlock = findViewById(R.id.atomev3_password_block);

        passwordEdit = passwordBlock.findViewById(R.id.blewifiselector_password);

        findViewById(R.id.blewifiselector_password_scan).setOnClickListener(v -> {
            if (selectedAtomeWifi != null)
                QrCodeScanActivity.launchScan(this, selectedAtomeWifi.getSsid());
        });

        errorBlock = findViewById(R.id.atomev3_error_layout);
        loadingBlock = findViewById(R.id.atomev3_loading_layout);

        // Keyed by the class name, so the view model is looked up under that key in this
        // activity's store.
        atomeWifiViewModel = new ViewModelProvider(this).get(AtomeWifiViewModel.class.getName(), AtomeWifiViewModel.class);

        // Below Lollipop, no observers are attached and the screen goes straight to an error block
        // that has no button and offers no return to the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            atomeWifiViewModel.observeAtomeWifiServiceReady().observe(this, this::onAtomeWifiServiceReady);
            atomeWifiViewModel.observewifiConnexionSendStatus().observe(this, this::onAtomeSendWifiInfoStatusReceived);
            // Acts only on a true value while a loading block is shown. A connection timeout
            // becomes a generic connection error. A scan timeout raises the stop flag so that
            // replies arriving later are ignored, then shows the scan error.
            atomeWifiViewModel.observeTimeout().observe(this, timedOut -> {
                if (currentBlockShown == null || timedOut ==null || !timedOut) {
                    return;
                } else if (currentBlockShown == BlockToShow.LOADING_CONNEXION) {
                    showConnexionError(false);
                } else if (currentBlockShown == BlockToShow.LOADING_WIFI) {
                    stopBleInteraction.set(true);
                    showWifiScanError(false);
                }
            });

            // The screen starts in the loading state until the scan results arrive or an error
            // replaces it.
            updateLoginBlock(getString(R.string.atome_wifi_selection_loading_message));
            setBlockVisible(BlockToShow.LOADING_WIFI);
            // Reports a lost-connection notification each time this observer emits false; null and
            // true are ignored.
            new EslWifiConnectionLiveData(this.getApplication()).observe(this,connected -> {
                if(connected!=null && !connected){
                    AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_WIFI_LOST_CONNEXION);
                }
            });
        } else {
            updateErrorBlock(getString(R.string.atome_wifi_selection_smartphone_version_incompatible_title), getString(R.string.atome_wifi_selection_smartphone_version_incompatible_message), null,0,false,null);
            setBlockVisible(BlockToShow.ERROR_WITHOUT_BACK);
        }

        findViewById(R.id.help).setOnClickListener(item -> {
            Intent intent = new Intent(this, SettingsFaqActivity.class);
            intent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});
            startActivity(intent);
        });


        // Routes the on-screen back button through onBackPressed so it follows the same block
        // rules as the system back key.
        findViewById(R.id.back).setOnClickListener(item -> onBackPressed());
    }

    /**
     * From the password block or a dismissible error, back returns to the network list within this
     * activity. From any other block, or before any block is set, it leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (currentBlockShown != null) {
            switch (currentBlockShown) {
                case ERROR_WITH_BACK:
                case PASSWORD:
                    setBlockVisible(BlockToShow.WIFI_LIST);
                    break;
                case WIFI_LIST:
                case ERROR_WITHOUT_BACK:
                case LOADING_WIFI:
                case LOADING_CONNEXION:
                    super.onBackPressed();
                    break;
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A state held while paused is replayed first. The scan restarts only if the view model
     * reports it is configured; this path calls the view model directly, so no fetch timeout is
     * registered and the stop flag is not reset.
     */
    @Override
    public void onResume() {
        super.onResume();
        isAppInBackground = false;
        if(erlNotificationStateReceived!=null) {
            onErlNotificationReceiveState(erlNotificationStateReceived);
        }

        if (atomeWifiViewModel.isConfigured()) {
            atomeWifiViewModel.startWifiScan();
        }
    }

    /**
     * Skips stopping the scan when the activity is finishing; onDestroy clears the view model in
     * that case.
     */
    @Override
    public void onPause() {
        isAppInBackground = true;
        if(!isFinishing())
            atomeWifiViewModel.stopWifiScan();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        atomeWifiViewModel.clear();
        super.onDestroy();
    }

    /**
     * Only the one request and result code pair with non-null data is treated as a QR scan result.
     * The field is cleared, refilled and its cursor moved to the end; every other result goes to
     * the parent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 7534 && resultCode == 745 && data != null){
            String scannedPassword = data.getStringExtra("EXTRA_SCANNED_PASSWORD");
            if (passwordEdit != null && scannedPassword != null) {
                passwordEdit.getText().clear();
                passwordEdit.setText(scannedPassword);
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the loading block again after the service binds, except when the user is on the
     * password block, so typed input is not hidden.
     */
    @Override
    public void onBluetoothServiceBound() {
        super.onBluetoothServiceBound();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            updateLoginBlock(getString(R.string.atome_wifi_selection_loading_message));
            if (currentBlockShown != BlockToShow.PASSWORD)
                setBlockVisible(BlockToShow.LOADING_WIFI);
        }
    }

    /**
     * Configures the view model only once; rediscovery after a reconnect reuses the existing setup
     * unless clear has reset it.
     */
    @Override
    protected void receivedGattActionServicesDiscovered(Intent intent) {
        super.receivedGattActionServicesDiscovered(intent);

        if (!atomeWifiViewModel.isConfigured()) {
            atomeWifiViewModel.configure(mBluetoothLeService);
        }
    }

    /**
     * The scan starts only after a successful MTU override, with its fetch timeout. A failed
     * override shows the retryable scan error.
     */
    @Override
    protected void receivedGattActionMtuOverridden(Intent intent) {
        super.receivedGattActionMtuOverridden(intent);

        boolean success = intent.getBooleanExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA_MTU_OVERRIDE_RESULT", false);

        if (success)
            startWifiScan();
        else
            showWifiScanError(false);

    }
    /**
     * Dispatches on the characteristic UUID. String payloads are turned into bytes with the
     * platform default charset, and only their first byte is used as a code or count.
     */
    @Override
    protected void receivedGattActionDataAvailable(Intent intent) {
        super.receivedGattActionDataAvailable(intent);

        String charUuid = intent.getStringExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA_CHARACTERISTIC_UUID");
        if (!TextUtils.isNullOrEmpty(charUuid)) {
            switch (charUuid) {
                //wifiConnectionStatus Notification
                case "0000ff11-0000-1000-8000-00805f9b34fb":
                    String erlNotification = intent.getStringExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA");
                    // A null or empty status payload is reported as an invalid notification and
                    // changes nothing on screen.
                    if(erlNotification!=null && (erlNotification.getBytes()).length!=0) {
                        byte[] vcap = erlNotification.getBytes();
                        printVcap(vcap);
                        // Wifi connection status State value
                        onErlNotificationReceiveState(erlNotification.getBytes()[0]);
                    }else{
                        AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_INVALID_NOTIF_SENT_BY_ATOME);
                    }

                    break;
                case "0000ff14-0000-1000-8000-00805f9b34fb":
                    // Wifi SSID Notification

                    if (currentBlockShown == BlockToShow.PASSWORD)
                        sendWifiInformationToAtome();

                    break;

                case "0000ff20-0000-1000-8000-00805f9b34fb":
                    onProvScanNotificationReceived(intent.getStringExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA"));
                    break;
                case "0000ff21-0000-1000-8000-00805f9b34fb":
                    onProvScanResultsIndexReceived(intent.getStringExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA"));
                    break;
                case "0000ff19-0000-1000-8000-00805f9b34fb":
                    onProvScanResultsReceived(intent.getByteArrayExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA_BYTE"));
                    break;
                case "0000ff31-0000-1000-8000-00805f9b34fb":
                    atomeWifiViewModel.onDiagnosticReceived(intent.getByteArrayExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA_BYTE"));
                    break;
            }
        }
    }

    /**
     * Null, empty or unrecognised first bytes are ignored.
     */
    private void onProvScanNotificationReceived(String notification) {
        if (notification != null && notification.getBytes().length > 0) {
            switch (notification.getBytes()[0]) {
                case SCAN_NOTIFICATION_STARTED:
                    break;
                case SCAN_NOTIFICATION_TERMINATED:
                    atomeWifiViewModel.readScanResultsIndex();
                    break;
                case SCAN_NOTIFICATION_FAILED:
                    showWifiScanError(false);
                    break;
            }
        }
    }

    /**
     * The first byte is the number of results to read. Java bytes are signed, so zero and any byte
     * above 127 take the no-network error path; for example, 5 starts a harvest of five results
     * and the first read.
     */
    private void onProvScanResultsIndexReceived(String index) {
        if (stopBleInteraction.get()) return;

        if (index == null || index.getBytes().length <= 0 || index.getBytes()[0] <= 0)
            showWifiScanError(true);
        else {
            atomeWifiViewModel.startWifiNetworkHarvest(index.getBytes()[0]);
            atomeWifiViewModel.readScanResults();
        }
    }

    /**
     * Reads are chained one at a time: each non-empty reply is appended and triggers the next
     * read, until the harvested count equals the count from the index. Then the fetch timeout is
     * cancelled and the list is displayed. An empty or null reply ends the scan with the
     * no-network error.
     */
    private void onProvScanResultsReceived(byte[] results) {
        if (stopBleInteraction.get()) return;

        if (results == null || results.length <= 0)
            showWifiScanError(true);
        else {
            atomeWifiViewModel.addNewWifiPart(results);

            if (atomeWifiViewModel.getNumberOfHarvesteWifiScan() != atomeWifiViewModel.getNumberOfScanResultsToRead()) {
                atomeWifiViewModel.readScanResults();
            }
            else {
                atomeWifiViewModel.unregisterTimeoutChecker();
                displayScanResultList();
            }
        }
    }

    /**
     * Clears the view model and reconnects to the same address, so the next services-discovered
     * event configures it again.
     */
    @Override
    protected void receivedGattActionDisconnected(Intent intent) {
        super.receivedGattActionDisconnected(intent);

        atomeWifiViewModel.clear();
        mBluetoothLeService.connect(deviceAddress);
    }

    /**
     * Any status following ATOME09 is swallowed, but ATOME09 itself still goes out. For example,
     * ATOME08 followed by ATOME09 sends both, and a later ATOME08 is dropped.
     */
    @Override
    protected void sendEligibilityStatus(String status){
        //Nothing more is sent once ATOME09 has been sent.
        if(!"ATOME09".equalsIgnoreCase(lastStatusSent)){
            super.sendEligibilityStatus(status);
        }
        lastStatusSent = status;
    }


    /**
     * Updates the cached eligibility result in place before sending it. The signal force uses
     * calculateSignalLevel with 10 levels, giving 0 to 9 from the selected network's RSSI, or 0
     * when no network is selected.
     */
    @Override
    protected void buildEligibilityStatusToSend(String statusToSend) {
        EligibilityResult eligibilityResult = PreferencesUtils.getInstance().getCacheEligibilityResult();
        eligibilityResult.setUserCaseCode(statusToSend);
        eligibilityResult.setWifiSignalForce(selectedAtomeWifi==null? 0 : WifiManager.calculateSignalLevel(selectedAtomeWifi.getRssi(), 10));
        PreferencesUtils.getInstance().setCacheEligibilityResult(eligibilityResult);
        EligibilityUtils.sendEligibilityResult();
    }

    /**
     * The three WPA variants continue to password entry. WEP and any other security type show an
     * error whose button returns to the list. A null network is ignored.
     */
    @Override
    public void onAtomeWifiClicked(AtomeWifi atomeWifi) {
        if (atomeWifi != null) {
            switch (atomeWifi.getSecurityType()) {
                case WPA_SECURITY:
                case WPA2_SECURITY:
                case WPA3_SECURITY:
                    onAtomeWifiClickedValid(atomeWifi);
                    break;
                case WEP_SECURITY:
                    updateErrorBlock(getString(R.string.blewifiselector_wpemessage), getString(R.string.blewifiselector_commumessage2), getString(R.string.changeWifi),0,false, () -> setBlockVisible(BlockToShow.WIFI_LIST));
                    setBlockVisible(BlockToShow.ERROR_WITH_BACK);
                    break;
                default:
                    updateErrorBlock(getString(R.string.blewifiselector_commumessage), getString(R.string.blewifiselector_commumessage2), getString(R.string.retry),0,false, () -> setBlockVisible(BlockToShow.WIFI_LIST));
                    setBlockVisible(BlockToShow.ERROR_WITH_BACK);
                    break;
            }
        }
    }

    /**
     * The password block opens only if HomeSellerUtils runs the callback, so selection does not
     * happen here directly.
     */
    private void onAtomeWifiClickedValid(AtomeWifi atomeWifi){
        HomeSellerUtils.onAtomeWifiSelected(this, atomeWifi.getSsid(), atomeWifi.getRssi(), passwordEdit,()-> performAtomeWifiClickedAction(atomeWifi));
    }

    private void performAtomeWifiClickedAction(AtomeWifi atomeWifi) {
        // Assigned before the block is refreshed because the submit and QR handlers read this
        // field rather than the argument.
        selectedAtomeWifi = atomeWifi;
        updatePasswordBlock(atomeWifi);
        setBlockVisible(BlockToShow.PASSWORD);
    }

    /**
     * Resets the stop flag before registering the 10000 timeout, so replies to this new scan are
     * not dropped.
     */
    private void startWifiScan() {
        stopBleInteraction.set(false);
        atomeWifiViewModel.registerTimeoutChecker(WIFI_FETCH_TIMEOUT);
        atomeWifiViewModel.startWifiScan();
    }

    /**
     * READY enables scan notifications, and the MTU callback then starts the scan. Missing
     * characteristics hand the same device address and name to BleWifiSelectorActivity and finish
     * this one. A BLE error shows the scan error; null is ignored.
     */
    private void onAtomeWifiServiceReady(AtomeWifiViewModel.ServiceState state) {
        if (state != null) {
            switch (state) {
                case READY:
                    atomeWifiViewModel.enableScanNotification();
                    break;
                case MISSING_CHARACTERISTICS:
                    Intent intent = new Intent(this, BleWifiSelectorActivity.class);
                    intent.putExtra("device_address", deviceAddress);
                    intent.putExtra("device_name", deviceName);
                    startActivity(intent);
                    finish();
                    break;
                case BLE_ERROR:
                    showWifiScanError(false);
                    break;
            }
        }
    }

    /**
     * Only a false status is acted on; success is left to the ff11 status notifications.
     */
    private void onAtomeSendWifiInfoStatusReceived(Boolean success) {
        if (!success)
            showConnexionError(false);
    }

    /**
     * The list view, the underline on the missing-network text and its click handler are rebuilt
     * on every completed scan.
     */
    private void displayScanResultList() {
        // Set the adapter
        RecyclerView recyclerView = (RecyclerView) wifiListBlock.findViewById(R.id.atomev3_wifi_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        TextView missingTextView = wifiListBlock.findViewById(R.id.atomev3_wifi_missing);

        SpannableString myString = new SpannableString(missingTextView.getText().toString());
        myString.setSpan(new UnderlineSpan(), 0, myString.length(), 0);
        missingTextView.setText(myString);

        missingTextView.setOnClickListener(v -> {
            Intent intent = new Intent(this, BleWifiErrorActivity.class);
            if(!TextUtils.isNullOrEmpty(deviceAddress)){
                intent.putExtra("device_address", deviceAddress);
            }
            startActivity(intent);
        });

        List<AtomeWifi> listOfValidWifiNetworkHarvested = atomeWifiViewModel.getListOfValidWifiNetworkHarvested();
        // An empty or null list counts as zero networks and shows the no-network error instead of
        // an empty list.
        if (listOfValidWifiNetworkHarvested == null || listOfValidWifiNetworkHarvested.isEmpty()) {
            numberOfNetworkFound = 0;
            showWifiScanError(true);
        }
        else {
            numberOfNetworkFound = listOfValidWifiNetworkHarvested.size();
            recyclerView.setAdapter(new AtomeWifiRecyclerViewAdapter(listOfValidWifiNetworkHarvested, this));
            // A scan that completes while the user is typing a password refreshes the list but
            // leaves the password block in view.
            if (currentBlockShown != BlockToShow.PASSWORD)
                setBlockVisible(BlockToShow.WIFI_LIST);
        }

    }

    /**
     * While paused, only the most recent state is kept and nothing else runs, so an earlier state
     * can be overwritten before onResume replays it. States 40, 41, 30 and 31 each forward their
     * matching progress notification. Then exactly one of the following runs: the error path reads
     * diagnostics and shows a connection error (flagged as a bad password when the code says so),
     * state 50 starts the OTA activity, or success sends ATOME09 and opens the download screen in
     * a cleared task.
     */
    private void onErlNotificationReceiveState(int erlState) {

        if(isAppInBackground){
            this.erlNotificationStateReceived=erlState;
            return;
        }else{
            this.erlNotificationStateReceived=null;
        }

        if (erlState == 40) {
            AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.NOTIFICATION_CODE_BLE_SSID_RECEIVED);
        }
        if (erlState == 41) {
            AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.NOTIFICATION_CODE_BLE_PASSWORD_RECEIVED);
        }
        if (erlState == 30) {
            AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.NOTIFICATION_CODE_BLE_WIFI_CONNECTION_ATTEMPT1);
        }
        if (erlState == 31) {
            AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.NOTIFICATION_CODE_BLE_WIFI_CONNECTION_ATTEMPT2);
        }

        if (BleNotification.isErrorCode(erlState)) {
            atomeWifiViewModel.readDiagnostic();
            showConnexionError(BleNotification.isBadPassphraseCode(erlState));
        } else if (erlState == 50) {
            launchOtaActivity();
        } else if (BleNotification.isSuccessCode(erlState)) {
            sendEligibilityStatus("ATOME09");

            Intent intent = new Intent(this, DataDownloadActivity.class);
            intent.putExtra("device_address", deviceAddress);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Reports either a wrong-password or an unknown-error code, then shows a dismissible error
     * whose retry returns to the password block. The stored password is kept there, so an SSID
     * notification can resend it. ATOME08 is sent last and is dropped if ATOME09 has already gone
     * out.
     */
    private void showConnexionError(boolean bad_password) {
        String desc = getString(bad_password ? R.string.blewifiselector_password_error : R.string.blewifiselector_wifi_generic_error);
        if(bad_password){
            AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_WIFI_WRONG_PWD);
        }else{
            AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_WIFI_UNKNOWN_ERROR);
        }
        updateErrorBlock(getString(R.string.ble_connexion_wifi_wpa_error_title), desc, getString(R.string.retry), R.drawable.wifi_box,true,() -> setBlockVisible(BlockToShow.PASSWORD));
        setBlockVisible(BlockToShow.ERROR_WITH_BACK);
        sendEligibilityStatus("ATOME08");
    }

    /**
     * Uses the no-back error variant, so back leaves the activity. Retry shows the loading block
     * before startWifiScan, because setBlockVisible would otherwise cancel the new fetch timeout.
     */
    private void showWifiScanError(boolean noNetworkError) {
        String title = getString(noNetworkError ? R.string.atome_wifi_selection_errortitle : R.string.atome_wifi_selection_fetching_error_title);
        String message = getString(noNetworkError? R.string.atome_wifi_selection_fetching_no_wifi_error_message : R.string.atome_wifi_selection_fetching_error_message);
        String btnText = getString(R.string.atome_wifi_selection_fetching_try_again);
        updateErrorBlock(title, message, btnText, R.drawable.ic_no_wifi,true,() -> {
            setBlockVisible(BlockToShow.LOADING_WIFI);
            startWifiScan();
        });
        setBlockVisible(BlockToShow.ERROR_WITHOUT_BACK);
    }

    /**
     * Two loading values share one layout and two error values share another. They differ only in
     * timeout handling and in how onBackPressed treats them.
     */
    public enum BlockToShow {
        WIFI_LIST, LOADING_WIFI, LOADING_CONNEXION, ERROR_WITH_BACK, ERROR_WITHOUT_BACK, PASSWORD
    }
}
