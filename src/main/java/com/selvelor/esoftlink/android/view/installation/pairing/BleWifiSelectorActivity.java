/*
 * Lets the user pick a Wi-Fi network from a scan, enter its password, and write the SSID and
 * password to GATT characteristics of the connected BLE device. It then follows the state bytes
 * the device notifies until an error panel or the data download screen is shown. Scan callbacks
 * from EslWifiManager fill the list, the show* methods switch which panel is visible, and
 * submitting starts tryWifiConnection, then configureErl, then launchErlConfigurator. Writing runs
 * in two AsyncTask classes, ErlConfigurer and ErlConfigurerCharacteristic, which read shared
 * activity state such as mtuOverrided, gattCharacteristics, ssid and password. The password
 * characteristic is written before the SSID characteristic, and an MTU increase is requested
 * before writing on API 21 and above.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.Manifest;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.ProbeWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.worker.AtomeNotificationReporterWorker;
import com.selvelor.esoftlink.android.entity.EligibilityResult;
import com.selvelor.esoftlink.android.entity.WifiAp;
import com.selvelor.esoftlink.android.entity.WifiConnection;
import com.selvelor.esoftlink.android.harmony.view.ConnectionActivity;
import com.selvelor.esoftlink.android.service.ble.BleNotification;
import com.selvelor.esoftlink.android.utils.BleUtils;
import com.selvelor.esoftlink.android.utils.DisplayUtils;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.PermissionHelperFragmentUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.utils.WifiUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.NestedListView;
import com.selvelor.esoftlink.android.utils.viewUtils.qrcode.QrCodeScanActivity;
import com.selvelor.esoftlink.android.utils.wifi.EslWifiCallback;
import com.selvelor.esoftlink.android.utils.wifi.EslWifiManager;
import com.selvelor.esoftlink.android.utils.wifi.connection.EslWifiConnectionLiveData;
import com.selvelor.esoftlink.android.view.download.DataDownloadActivity;
import com.selvelor.esoftlink.android.view.home_seller.HomeSellerUtils;
import com.selvelor.esoftlink.android.view.permission.PermissionsDeniedActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;
import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.style.Circle;
import com.google.android.material.textfield.TextInputLayout;
import com.tactfactory.esoftlink.android.view.pairing.CustomExceptionHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The BLE WifiSelector activity, to send the network SSID and password to the Atome thanks to BLE.
 */
public class BleWifiSelectorActivity extends ConnectionActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, PermissionHelperFragmentUtils.PermissionCallback, EslWifiCallback {

    /**
     * MTU requested in configureErl on API 21+; when the override result is true, mtuOverrided
     * lets each value go out in one characteristic write instead of split packets.
     */
    public static final int INCREASE_MTU_SIZE = 259;
    /**
     * Delay in milliseconds (90 s) after which showConnectionBlock's runnable shows the generic
     * failure panel, unless dismissConnectionHandler, onPause or an error state removes it first.
     */
    public static final long TRY_CONNECTION_TIMEOUT = 90000;
    private static final String TAG = BleWifiSelectorActivity.class.getSimpleName();
    /**
     * Appended to both SSID and password only in ErlConfigurer's single-write path, which is used
     * when mtuOverrided is true.
     */
    private static final String ENDING_CHARACTER = "?";
    /**
     * When the selected SSID equals this label, the submitGoPassword listener shows the security
     * info text instead of moving on to the password panel.
     */
    private static final String ADD_AP_SSID = "+ Me connecter à un autre réseau";
    private static final String FAKE_AP_SSID = "MA BOX";
    private EslWifiManager eslWifiManager;
    private PermissionHelperFragmentUtils mPermissionHelperFrag;
    private AlertDialog notNetworkDialog;
    private EditText passwordEdit;
    private TextView wifiEmpty;
    private NestedListView wifiList;
    private ProgressBar wifiProgress;
    private Button submit;
    private TextView missing;
    private Button resetWPA;
    private Button changeWifiWEP;
    private Button submitGoPassword;
    private Button changeWifiCommun;
    /**
     * Set from the tapped list item in onItemClick; read by the scan button, the submitGoPassword
     * listener and launchErlConfigurator.
     */
    private String ssid = null;
    /**
     * Null until the submit button validates the typed text; reset to null on every
     * submitGoPassword press so a password from an earlier network is not reused.
     */
    private String password = null;
    /**
     * Security value of the selected access point; the submitGoPassword listener sends 0 and 3 to
     * their own error panels and every other value to the password step.
     */
    private int security;
    private LinearLayout connectionBlock;
    private LinearLayout wpaErrorBlock;
    private LinearLayout communErrorBlock;
    private LinearLayout wepErrorBlock;
    private LinearLayout bluetoothErrorBlock;
    private LinearLayout badsignalErrorBlock;
    private LinearLayout wpaSelectBlock;
    private LinearLayout passwordBlock;
    /**
     * Recreated in showConnectionBlock; its pending timeout is removed by
     * dismissConnectionHandler, onPause and error states in receiveState.
     */
    private Handler tryConnectionHandler;
    private TextView wpaErrorLabel;
    private TextView pageTitle;
    /**
     * Signal level of the chosen network, written into the cached eligibility result by
     * buildEligibilityStatusToSend.
     */
    private int wifiLevel = 0;
    private int wifiRssi = 0;
    /**
     * Taken from the "device_address" extra; used to reconnect after a GATT disconnect and
     * forwarded to the next screens.
     */
    private String deviceAddress = null;
    private TextView textInfoSecurity = null;
    private View activationWifiLayout = null;
    /**
     * Set from the MTU override broadcast and read by both background tasks to choose between one
     * whole write and packet-split writes.
     */
    private boolean mtuOverrided = false;
    /**
     * One inner list per GATT service, rebuilt by ErlConfigurer.displayGattServices and then
     * searched for the SSID and password characteristics.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics = new ArrayList<>();
    /**
     * The ErlConfigurer that is running; it is cancelled when a new one starts and in onPause.
     */
    private AsyncTask<Void, Void, Integer> asyncTask;
    /**
     * A state byte that arrived while the activity was paused; proceedOnResume replays it through
     * receiveState.
     */
    private Integer receivedState = null;
    private boolean inBackground = false;
    /**
     * When true, a GATT disconnect does not trigger a reconnect; proceedOnResume sets it back to
     * false.
     */
    private boolean onBackPressed = false;
    /**
     * False only while the connection panel is shown, so the back key is ignored during an
     * attempt; the other show methods that set it make it true again.
     */
    private boolean onBackPressAuthorized = true;
    /**
     * Set by configureErl before the MTU request. Cleared by launchErlConfigurator and by a
     * notification on characteristic ff14, which reruns configureErl while it is set. It is an
     * AtomicBoolean because broadcast handlers and configuration steps both test and change it.
     */
    private AtomicBoolean isWaitingAtomeConnectionToRequestMtu = new AtomicBoolean(false);
    /**
     * Last status passed to sendEligibilityStatus, used there to hold back statuses that directly
     * follow "ATOME09".
     */
    private String lastStatusSent = null;

    /**
     * The MTU result starts configuration whether or not the override succeeded. A missing extra
     * counts as false, so values are then written in packets.
     */
    @Override
    protected void receivedGattActionMtuOverridden(Intent intent) {
        super.receivedGattActionMtuOverridden(intent);

        mtuOverrided = intent.getBooleanExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA_MTU_OVERRIDE_RESULT", false);
        launchErlConfigurator();
    }

    @Override
    protected void receivedGattActionDataAvailable(Intent intent) {
        super.receivedGattActionDataAvailable(intent);

        // Notifications are told apart only by characteristic UUID; a null or empty UUID is
        // ignored.
        final String characteristicUUid = intent.getStringExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA_CHARACTERISTIC_UUID");
        if (!TextUtils.isNullOrEmpty(characteristicUUid)) {
            if ("0000ff14-0000-1000-8000-00805f9b34fb".equals(characteristicUUid)) {
                // Clearing the flag before configureErl stops a second ff14 notification from
                // starting configuration again while the first run is pending; configureErl sets
                // it again itself.
                if (isWaitingAtomeConnectionToRequestMtu.get()) {
                    isWaitingAtomeConnectionToRequestMtu.set(false);
                    configureErl();
                }

            } else if ("0000ff11-0000-1000-8000-00805f9b34fb".equals(characteristicUUid)) {
                // The state is the first byte of the string's default-charset bytes. For example,
                // a leading byte of 40 reaches receiveState as 40 and reports that the SSID was
                // received.
                String data = intent.getStringExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA");
                if (data != null && data.getBytes().length != 0) {
                    final byte state = data.getBytes()[0];
                    printVcap(data.getBytes());
                    receiveState(state);
                } else {
                    // An empty or missing payload is reported as an invalid notification and does
                    // not change any panel.
                    AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_INVALID_NOTIF_SENT_BY_ATOME);
                }
            }
        }
    }

    @Override
    protected void receivedGattActionDisconnected(Intent intent) {
        super.receivedGattActionDisconnected(intent);

        // Reconnects to the same address, which may be null if the extra was absent, unless the
        // back flag is set.
        if (!onBackPressed) {
            mBluetoothLeService.connect(deviceAddress);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initFields, which looks up every view by id;
        // EslWifiManager gets this activity both as context and as its scan callback.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_blewifiselector);
        eslWifiManager = new EslWifiManager(this, this);

        // if other exceptions
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, BleWifiSelectorActivity.class));

        final Intent intent = getIntent();
        this.deviceAddress = intent.getStringExtra("device_address");

        // Defined var and id of layout
        initFields();

        // Check permission for ESL
        mPermissionHelperFrag = (PermissionHelperFragmentUtils) getSupportFragmentManager().findFragmentByTag("CheckPermissionFragment");
        // Reuses the permission fragment found by tag so that recreating the activity does not add
        // a second one.
        if (mPermissionHelperFrag == null) {
            mPermissionHelperFrag = PermissionHelperFragmentUtils.newInstance();
            getSupportFragmentManager().beginTransaction().add(mPermissionHelperFrag, "CheckPermissionFragment").commit();
        }

        // Check if wifi is disabled during the connexion
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            EslWifiConnectionLiveData connectionLiveData = new EslWifiConnectionLiveData(getApplication());
            // The observer follows the activity lifecycle; only an explicit false is reported as a
            // lost Wi-Fi connection, and null is ignored.
            connectionLiveData.observe(this, connected -> {
                if (connected != null && !connected) {
                    AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_WIFI_LOST_CONNEXION);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // While a connection attempt runs, back does nothing. From the password panel it returns
        // to the network list instead of leaving the screen.
        if (onBackPressAuthorized) {
            if (passwordBlock != null && passwordBlock.getVisibility() == View.VISIBLE) {
                showWpaWifiSelection();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Continues only when fine location permission is already held; otherwise
        // onPermissionGranted or onPermissionDenied below decide how the screen goes on.
        if (mPermissionHelperFrag.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, true)) {
            proceedOnResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code 7534 paired with result code 745 and non-null data is handled
        // here; any other result goes to the superclass.
        if (requestCode == 7534 && resultCode == 745 && data != null) {
            String scannedPassword = data.getStringExtra("EXTRA_SCANNED_PASSWORD");
            if (scannedPassword != null) {
                // Replaces any typed text with the scanned value and puts the cursor at its end.
                passwordEdit.getText().clear();
                passwordEdit.setText(scannedPassword);
                passwordEdit.setSelection(this.passwordEdit.getText().length());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs on each resume once permission is held: clears the paused flags, checks Wi-Fi, starts
     * scan updates, re-enables help and replays a held state.
     */
    public void proceedOnResume() {
        this.onBackPressed = false;
        this.inBackground = false;

        // Check wifi status
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager is handled like disabled Wi-Fi, with the same blocking dialog.
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            createNetErrorDialog();
        }

        // Display wifi list
        registerWifiReceiver();

        // The help button disables itself when tapped in onClick; it is enabled again here when
        // the user comes back.
        findViewById(R.id.help).setEnabled(true);

        // if suspended state is present : process
        if (receivedState != null) {
            // inBackground is now false, so receiveState handles the state at once and clears
            // receivedState.
            receiveState(receivedState);
        }
    }

    @Override
    public void onPause() {
        // Stops scan updates, the connection timeout, the configuration task and RSSI scanning.
        // Marks the activity as paused so later state bytes are held for proceedOnResume.
        super.onPause();

        // Unregister wifi receiver
        this.eslWifiManager.unRegisterReceiver();

        // stop tryConnectionHandler
        if (this.tryConnectionHandler != null) {
            this.tryConnectionHandler.removeCallbacksAndMessages(null);
        }

        if (this.asyncTask != null) {
            // cancel(true) may interrupt a write that is in progress.
            this.asyncTask.cancel(true);
        }

        this.inBackground = true;

        // Stop live rssi scanning
        if (mBluetoothLeService != null) {
            mBluetoothLeService.stopScanRssi();
        }
    }

    /**
     * Binds every view and listener, then shows the network list as the first panel; later show*
     * calls rely on all these fields being non-null.
     */
    protected void initFields() {
        this.passwordBlock = this.findViewById(R.id.password_block);
        this.passwordEdit = this.findViewById(R.id.blewifiselector_password);
        TextInputLayout textInputLayout = this.findViewById(R.id.layout_password);
        View scanBtn = this.findViewById(R.id.blewifiselector_password_scan);
        // Opens the QR scanner for the current SSID; the password it returns arrives in
        // onActivityResult.
        scanBtn.setOnClickListener((view) -> QrCodeScanActivity.launchScan(this, this.ssid));
        this.activationWifiLayout = findViewById(R.id.activationwifi_activationspinnerLayout);
        this.pageTitle = this.findViewById(R.id.bleselector_title);
        SpinKitView spinner = this.findViewById(R.id.activationwifi_spinner);
        spinner.setIndeterminateDrawable(new Circle());
        textInputLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        // A null transformation shows the password as plain text at first; the end icon set above
        // toggles masking.
        this.passwordEdit.setTransformationMethod(null);
        this.communErrorBlock = this.findViewById(R.id.communerror_block);
        this.wepErrorBlock = this.findViewById(R.id.weperror_block);
        this.wpaSelectBlock = this.findViewById(R.id.wpaselect_block);
        this.wifiList = this.findViewById(R.id.blewifiselector_list);
        this.wifiList.setEmptyView(this.wifiEmpty);
        // Picks the number passed to setMaximumListItemsViewable from the screen size class: small
        // 1, normal 3, large 4, xlarge 5, anything else 2. A normal-size phone, for example, gets
        // 3.
        switch (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                this.wifiList.setMaximumListItemsViewable(1);
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                this.wifiList.setMaximumListItemsViewable(3);
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                this.wifiList.setMaximumListItemsViewable(4);
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                this.wifiList.setMaximumListItemsViewable(5);
                break;
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
            default:
                this.wifiList.setMaximumListItemsViewable(2);
                break;
        }
        this.wifiProgress = this.findViewById(R.id.blewifi_progress);
        Circle circle = new Circle();
        this.wifiProgress.setIndeterminateDrawable(circle);
        this.bluetoothErrorBlock = this.findViewById(R.id.bluetootherror_block);
        this.wpaErrorBlock = this.findViewById(R.id.wpaerror_block);
        this.wpaErrorLabel = this.findViewById(R.id.blewifiselector_passworderrorWPA);
        this.badsignalErrorBlock = this.findViewById(R.id.badsignalerror_block);
        this.connectionBlock = this.findViewById(R.id.connection_block);
        ProgressBar p = this.findViewById(R.id.progressBar_connection);
        p.setIndeterminateDrawable(new Circle());
        this.submit = this.findViewById(R.id.blewifi_submit);
        this.missing = this.findViewById(R.id.blewifi_missing);
        this.resetWPA = this.findViewById(R.id.blewifi_errorWPA);
        Button changeBluetooth = this.findViewById(R.id.blewifi_errorBluetooth);
        Button changeBadSignal = this.findViewById(R.id.blewifi_errorBadSignal);
        this.wifiEmpty = this.findViewById(R.id.blewifi_empty);
        this.changeWifiCommun = this.findViewById(R.id.blewifi_changeWifiCommun);
        this.changeWifiWEP = this.findViewById(R.id.blewifi_changeWifiWEP);
        this.submitGoPassword = this.findViewById(R.id.blewifi_submitgopassword);

        // Underlines the whole existing label text, so it reads as a link that opens
        // BleWifiErrorActivity.
        SpannableString s = new SpannableString(missing.getText().toString());
        s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
        this.missing.setText(s);
        this.missing.setOnClickListener(this);

        // The next button stays disabled until a network is selected by onItemClick or restored by
        // refreshWifiList.
        this.submitGoPassword.setEnabled(false);
        this.changeWifiCommun.setOnClickListener(this);
        this.changeWifiWEP.setOnClickListener(this);
        this.resetWPA.setOnClickListener(this);
        changeBluetooth.setOnClickListener(this);
        changeBadSignal.setOnClickListener(this);
        // Chooses the next step for the selected network. The manual entry label shows security
        // info, security 0 shows the common error panel, 3 shows the WEP panel, and any other
        // value goes to HomeSellerUtils with showPasswordBlock as its continuation.
        submitGoPassword.setOnClickListener(v -> {
            if (ssid.equals(ADD_AP_SSID)) { // manual add wifi
                password = null;
                wifiList.setVisibility(View.INVISIBLE);
                wifiEmpty.setVisibility(View.INVISIBLE);
                wifiProgress.setVisibility(View.INVISIBLE);
                textInfoSecurity.setVisibility(View.VISIBLE);
            } else {
                switch (security) {
                    case 0:
                        password = null;
                        showCommunErrorBlock();
                        break;
                    case 3:
                        password = null;
                        showWepErrorBlock();
                        break;
                    default: // WPA
                        password = null;
                        HomeSellerUtils.onAtomeWifiSelected(this, ssid, wifiRssi, passwordEdit, this::showPasswordBlock);
                        break;
                }
            }
        });
        // Validates the typed password. Empty text, or text longer than
        // Constants.BLE_WIFI_PASSWORD_MAX_LENGTH, is reported and shown as a toast without any BLE
        // work.
        submit.setOnClickListener(v -> {
            DisplayUtils.hideKeyboard(this);
            String pwd = passwordEdit.getText().toString();
            if (TextUtils.isNullOrEmpty(pwd) || pwd.length() > Constants.BLE_WIFI_PASSWORD_MAX_LENGTH) {
                AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.NOTIFICATION_CODE_BLE_WIFI_SSID_TOO_LONG);
                Toast.makeText(BleWifiSelectorActivity.this, R.string.password_validator_invalid_format, Toast.LENGTH_SHORT).show();
            } else {
                this.password = pwd;

                // tryWifiConnection has already shown its own panel; the generic failure panel is
                // added only when the BLE link is not flagged as disconnected.
                if (!tryWifiConnection()) {
                    if (!isCurrentBleStateDisconnect) {
                        this.showWpaFailedBlock(false);
                    }
                }
            }
        });
        this.wifiList.setOnItemClickListener(this);
        // Starts empty; refreshWifiList fills it from each scan result.
        this.wifiList.setAdapter(new WifiListAdapter(new ArrayList<>(), this));
        this.wifiList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        this.showWpaWifiSelection();

        findViewById(R.id.help).setOnClickListener(this);
    }

    /**
     * Returns to the network list with no network selected and the next button disabled.
     */
    private void showWpaWifiSelection() {
        this.pageTitle.setText(R.string.wifi_label);
        this.updateWpaWifiSelectionViews();
        this.unSelectWifi();
        this.submitGoPassword.setEnabled(false);
    }

    /**
     * Cancels any pending connection timeout and re-allows back. Every panel's visibility is set
     * explicitly here, as in the other show methods, so only the list panel is visible whatever
     * was shown before.
     */
    private void updateWpaWifiSelectionViews() {
        this.dismissConnectionHandler();
        this.onBackPressAuthorized = true;
        this.activationWifiLayout.setVisibility(View.GONE);
        this.passwordBlock.setVisibility(View.GONE);
        this.communErrorBlock.setVisibility(View.GONE);
        this.wepErrorBlock.setVisibility(View.GONE);
        this.wpaSelectBlock.setVisibility(View.VISIBLE);
        this.connectionBlock.setVisibility(View.GONE);
        this.wpaErrorBlock.setVisibility(View.GONE);
        this.bluetoothErrorBlock.setVisibility(View.GONE);
        this.badsignalErrorBlock.setVisibility(View.GONE);
        this.missing.setVisibility(View.VISIBLE);
        this.submitGoPassword.setVisibility(View.VISIBLE);
        this.submit.setVisibility(View.INVISIBLE);
        this.resetWPA.setVisibility(View.INVISIBLE);
        this.wifiEmpty.setVisibility(View.INVISIBLE);
        this.changeWifiWEP.setVisibility(View.INVISIBLE);
        this.changeWifiCommun.setVisibility(View.INVISIBLE);
        this.findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
        this.findViewById(R.id.message).setVisibility(View.VISIBLE);
    }

    private void unSelectWifi() {
        // Checking position -1 clears the single-choice check, and clearing the adapter's selected
        // item removes its highlight on redraw.
        wifiList.setItemChecked(-1, true);
        ((WifiListAdapter) this.wifiList.getAdapter()).setSelectedItem(null);
        ((WifiListAdapter) this.wifiList.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Shown for security value 0; its only button, changeWifiCommun, leads back to the list
     * through onClick.
     */
    private void showCommunErrorBlock() {
        this.pageTitle.setText(R.string.wifi_label);
        this.dismissConnectionHandler();
        this.findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.message).setVisibility(View.INVISIBLE);
        this.activationWifiLayout.setVisibility(View.GONE);
        this.passwordBlock.setVisibility(View.GONE);
        this.communErrorBlock.setVisibility(View.VISIBLE);
        this.wepErrorBlock.setVisibility(View.GONE);
        this.wpaSelectBlock.setVisibility(View.GONE);
        this.connectionBlock.setVisibility(View.GONE);
        this.wpaErrorBlock.setVisibility(View.GONE);
        this.bluetoothErrorBlock.setVisibility(View.GONE);
        this.badsignalErrorBlock.setVisibility(View.GONE);
        this.missing.setVisibility(View.INVISIBLE);
        this.submitGoPassword.setVisibility(View.INVISIBLE);
        this.submit.setVisibility(View.INVISIBLE);
        this.resetWPA.setVisibility(View.INVISIBLE);
        this.wifiEmpty.setVisibility(View.INVISIBLE);
        this.changeWifiWEP.setVisibility(View.INVISIBLE);
        this.changeWifiCommun.setVisibility(View.VISIBLE);
    }

    /**
     * Shown for security value 3; its only button, changeWifiWEP, leads back to the list through
     * onClick.
     */
    private void showWepErrorBlock() {
        this.pageTitle.setText(R.string.wifi_label);
        this.dismissConnectionHandler();
        this.findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.message).setVisibility(View.INVISIBLE);
        this.activationWifiLayout.setVisibility(View.GONE);
        this.passwordBlock.setVisibility(View.GONE);
        this.communErrorBlock.setVisibility(View.GONE);
        this.wepErrorBlock.setVisibility(View.VISIBLE);
        this.wpaSelectBlock.setVisibility(View.GONE);
        this.connectionBlock.setVisibility(View.GONE);
        this.wpaErrorBlock.setVisibility(View.GONE);
        this.bluetoothErrorBlock.setVisibility(View.GONE);
        this.badsignalErrorBlock.setVisibility(View.GONE);
        this.missing.setVisibility(View.INVISIBLE);
        this.submitGoPassword.setVisibility(View.INVISIBLE);
        this.submit.setVisibility(View.INVISIBLE);
        this.resetWPA.setVisibility(View.INVISIBLE);
        this.wifiEmpty.setVisibility(View.INVISIBLE);
        this.changeWifiWEP.setVisibility(View.VISIBLE);
        this.changeWifiCommun.setVisibility(View.INVISIBLE);
    }

    /**
     * Unlike the other panels, this one neither cancels the timeout nor changes
     * onBackPressAuthorized. It is reached from the HomeSellerUtils callback or from the Bluetooth
     * and bad-signal retry buttons.
     */
    private void showPasswordBlock() {
        this.pageTitle.setText(R.string.wifi_label);
        this.findViewById(R.id.message).setVisibility(View.GONE);
        this.activationWifiLayout.setVisibility(View.GONE);
        this.passwordBlock.setVisibility(View.VISIBLE);
        this.communErrorBlock.setVisibility(View.GONE);
        this.wepErrorBlock.setVisibility(View.GONE);
        this.wpaSelectBlock.setVisibility(View.GONE);
        this.connectionBlock.setVisibility(View.GONE);
        this.wpaErrorBlock.setVisibility(View.GONE);
        this.bluetoothErrorBlock.setVisibility(View.GONE);
        this.badsignalErrorBlock.setVisibility(View.GONE);
        this.missing.setVisibility(View.INVISIBLE);
        this.submitGoPassword.setVisibility(View.INVISIBLE);
        this.submit.setVisibility(View.VISIBLE);
        this.resetWPA.setVisibility(View.INVISIBLE);
        this.wifiEmpty.setVisibility(View.INVISIBLE);
        this.changeWifiWEP.setVisibility(View.INVISIBLE);
        this.changeWifiCommun.setVisibility(View.INVISIBLE);
    }

    /**
     * Reports either a wrong-password error or an unknown error, chooses the matching label, and
     * offers resetWPA to go back to the list. It also sends status "ATOME08" through the
     * sendEligibilityStatus override.
     */
    private void showWpaFailedBlock(boolean showBadPassphrase) {
        this.pageTitle.setText(R.string.ble_connexion_wifi_wpa_error_title);
        this.dismissConnectionHandler();
        this.onBackPressAuthorized = true;
        if (showBadPassphrase) {
            AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_WIFI_WRONG_PWD);
        } else {
            AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_WIFI_UNKNOWN_ERROR);
        }
        this.activationWifiLayout.setVisibility(View.GONE);
        this.passwordBlock.setVisibility(View.GONE);
        this.communErrorBlock.setVisibility(View.GONE);
        this.wepErrorBlock.setVisibility(View.GONE);
        this.wpaSelectBlock.setVisibility(View.GONE);
        this.connectionBlock.setVisibility(View.GONE);
        this.wpaErrorBlock.setVisibility(View.VISIBLE);
        this.bluetoothErrorBlock.setVisibility(View.GONE);
        this.badsignalErrorBlock.setVisibility(View.GONE);
        this.missing.setVisibility(View.INVISIBLE);
        this.submitGoPassword.setVisibility(View.INVISIBLE);
        this.submit.setVisibility(View.INVISIBLE);
        this.wifiEmpty.setVisibility(View.INVISIBLE);
        this.changeWifiWEP.setVisibility(View.INVISIBLE);
        this.changeWifiCommun.setVisibility(View.INVISIBLE);
        this.wpaErrorLabel.setText(showBadPassphrase ? R.string.blewifiselector_password_error : R.string.blewifiselector_wifi_generic_error);
        this.wpaErrorLabel.setVisibility(View.VISIBLE);
        this.resetWPA.setVisibility(View.VISIBLE);
        this.findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.message).setVisibility(View.INVISIBLE);
        sendEligibilityStatus("ATOME08");
    }

    /**
     * Shown when tryWifiConnection finds the BLE link flagged as disconnected; its button returns
     * to the password panel for a retry.
     */
    private void showWpaFailedBluetoothCauseBlock() {
        this.pageTitle.setText(R.string.wifi_label);
        this.dismissConnectionHandler();
        this.onBackPressAuthorized = true;
        this.activationWifiLayout.setVisibility(View.GONE);
        this.passwordBlock.setVisibility(View.GONE);
        this.communErrorBlock.setVisibility(View.GONE);
        this.wepErrorBlock.setVisibility(View.GONE);
        this.wpaSelectBlock.setVisibility(View.GONE);
        this.connectionBlock.setVisibility(View.GONE);
        this.wpaErrorBlock.setVisibility(View.GONE);
        this.bluetoothErrorBlock.setVisibility(View.VISIBLE);
        this.badsignalErrorBlock.setVisibility(View.GONE);
        this.missing.setVisibility(View.INVISIBLE);
        this.submitGoPassword.setVisibility(View.INVISIBLE);
        this.submit.setVisibility(View.INVISIBLE);
        this.wifiEmpty.setVisibility(View.INVISIBLE);
        this.changeWifiWEP.setVisibility(View.INVISIBLE);
        this.changeWifiCommun.setVisibility(View.INVISIBLE);
        this.wpaErrorLabel.setVisibility(View.INVISIBLE);
        this.resetWPA.setVisibility(View.INVISIBLE);
        this.findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.message).setVisibility(View.INVISIBLE);
    }

    /**
     * Shown for a weak live RSSI and whenever either write task reports a failed write; its button
     * returns to the password panel.
     */
    private void showBadSignalBluetoothCauseBlock() {
        this.pageTitle.setText(R.string.wifi_label);
        this.dismissConnectionHandler();
        this.onBackPressAuthorized = true;
        this.activationWifiLayout.setVisibility(View.GONE);
        this.passwordBlock.setVisibility(View.GONE);
        this.communErrorBlock.setVisibility(View.GONE);
        this.wepErrorBlock.setVisibility(View.GONE);
        this.wpaSelectBlock.setVisibility(View.GONE);
        this.connectionBlock.setVisibility(View.GONE);
        this.wpaErrorBlock.setVisibility(View.GONE);
        this.bluetoothErrorBlock.setVisibility(View.GONE);
        this.badsignalErrorBlock.setVisibility(View.VISIBLE);
        this.missing.setVisibility(View.INVISIBLE);
        this.submitGoPassword.setVisibility(View.INVISIBLE);
        this.submit.setVisibility(View.INVISIBLE);
        this.wifiEmpty.setVisibility(View.INVISIBLE);
        this.changeWifiWEP.setVisibility(View.INVISIBLE);
        this.changeWifiCommun.setVisibility(View.INVISIBLE);
        this.wpaErrorLabel.setVisibility(View.INVISIBLE);
        this.resetWPA.setVisibility(View.INVISIBLE);
        this.findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.message).setVisibility(View.INVISIBLE);
    }

    /**
     * Disables back for the duration of the attempt and arms the 90 s timeout. The Handler is
     * bound to the calling thread's looper, which is the main thread here.
     */
    private void showConnectionBlock() {
        this.pageTitle.setText(R.string.wifi_label);
        this.onBackPressAuthorized = false;
        this.activationWifiLayout.setVisibility(View.GONE);
        this.passwordBlock.setVisibility(View.GONE);
        this.communErrorBlock.setVisibility(View.GONE);
        this.wepErrorBlock.setVisibility(View.GONE);
        this.wpaSelectBlock.setVisibility(View.GONE);
        this.connectionBlock.setVisibility(View.VISIBLE);
        this.wpaErrorBlock.setVisibility(View.GONE);
        this.bluetoothErrorBlock.setVisibility(View.GONE);
        this.badsignalErrorBlock.setVisibility(View.GONE);
        this.missing.setVisibility(View.INVISIBLE);
        this.submitGoPassword.setVisibility(View.INVISIBLE);
        this.submit.setVisibility(View.INVISIBLE);
        this.resetWPA.setVisibility(View.INVISIBLE);
        this.wifiEmpty.setVisibility(View.INVISIBLE);
        this.changeWifiWEP.setVisibility(View.INVISIBLE);
        this.changeWifiCommun.setVisibility(View.INVISIBLE);
        this.findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.message).setVisibility(View.INVISIBLE);
        this.tryConnectionHandler = new Handler();
        // If no success or error state arrives in time, the attempt ends as an unknown error.
        Runnable myRunnable = () -> showWpaFailedBlock(false);
        // Timeout 1min30 to try to connect
        this.tryConnectionHandler.postDelayed(myRunnable, TRY_CONNECTION_TIMEOUT);
    }

    /**
     * Shown after the user agrees to turn Wi-Fi on. onWifiApScanned accepts results while it is
     * visible and then swaps it back to the list.
     */
    private void showActivationWifiLayout() {
        this.pageTitle.setText(R.string.wifi_label);
        this.dismissConnectionHandler();
        this.onBackPressAuthorized = true;
        this.activationWifiLayout.setVisibility(View.VISIBLE);
        this.passwordBlock.setVisibility(View.GONE);
        this.communErrorBlock.setVisibility(View.GONE);
        this.wepErrorBlock.setVisibility(View.GONE);
        this.wpaSelectBlock.setVisibility(View.GONE);
        this.connectionBlock.setVisibility(View.GONE);
        this.wpaErrorBlock.setVisibility(View.GONE);
        this.bluetoothErrorBlock.setVisibility(View.GONE);
        this.badsignalErrorBlock.setVisibility(View.GONE);
        this.missing.setVisibility(View.GONE);
        this.submitGoPassword.setVisibility(View.GONE);
        this.submit.setVisibility(View.INVISIBLE);
        this.resetWPA.setVisibility(View.INVISIBLE);
        this.wifiEmpty.setVisibility(View.INVISIBLE);
        this.changeWifiWEP.setVisibility(View.INVISIBLE);
        this.changeWifiCommun.setVisibility(View.INVISIBLE);
        this.findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.message).setVisibility(View.INVISIBLE);
        this.submitGoPassword.setEnabled(false);
        this.unSelectWifi();
    }

    /**
     * Hides every panel and clears the selection so nothing is usable behind the Wi-Fi dialog.
     */
    private void hideFullContentView() {
        this.onBackPressAuthorized = true;
        this.activationWifiLayout.setVisibility(View.GONE);
        this.passwordBlock.setVisibility(View.GONE);
        this.communErrorBlock.setVisibility(View.GONE);
        this.wepErrorBlock.setVisibility(View.GONE);
        this.wpaSelectBlock.setVisibility(View.GONE);
        this.connectionBlock.setVisibility(View.GONE);
        this.wpaErrorBlock.setVisibility(View.GONE);
        this.bluetoothErrorBlock.setVisibility(View.GONE);
        this.badsignalErrorBlock.setVisibility(View.GONE);
        this.missing.setVisibility(View.GONE);
        this.submitGoPassword.setVisibility(View.GONE);
        this.submit.setVisibility(View.INVISIBLE);
        this.resetWPA.setVisibility(View.INVISIBLE);
        this.wifiEmpty.setVisibility(View.INVISIBLE);
        this.changeWifiWEP.setVisibility(View.INVISIBLE);
        this.changeWifiCommun.setVisibility(View.INVISIBLE);
        this.findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.message).setVisibility(View.INVISIBLE);
        this.submitGoPassword.setEnabled(false);
        this.unSelectWifi();
    }

    /**
     * Swaps the list for the spinner; refreshWifiList swaps them back.
     */
    private void showWifiLoadingView() {
        this.wifiProgress.setVisibility(View.VISIBLE);
        this.wifiList.setVisibility(View.GONE);
    }

    /**
     * Removes only the pending timeout; the Handler itself is kept.
     */
    private void dismissConnectionHandler() {
        if (this.tryConnectionHandler != null) {
            this.tryConnectionHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View v) {
        // The missing link opens BleWifiErrorActivity and clears the selection. The three
        // change/reset buttons return to the list, the two BLE error buttons return to the
        // password panel, and help opens the FAQ.
        int i = v.getId();
        Intent intent = null;
        if (i == R.id.blewifi_missing) { // network not in the list
            intent = new Intent(this, BleWifiErrorActivity.class);
            if (!TextUtils.isNullOrEmpty(this.deviceAddress)) {
                intent.putExtra("device_address", this.deviceAddress);
            }
            ((WifiListAdapter) this.wifiList.getAdapter()).setSelectedItem(null);
            ((WifiListAdapter) this.wifiList.getAdapter()).notifyDataSetChanged();
            this.submitGoPassword.setEnabled(false);
        } else {
            if (i == R.id.blewifi_changeWifiCommun || i == R.id.blewifi_changeWifiWEP || i == R.id.blewifi_errorWPA) {
                showWpaWifiSelection();
            } else if (i == R.id.blewifi_errorBluetooth || i == R.id.blewifi_errorBadSignal) {
                showPasswordBlock();
            } else if (i == R.id.help) { // Faq
                // Disabled so repeated taps cannot open the FAQ several times; proceedOnResume
                // enables it again.
                v.setEnabled(false);
                intent = new Intent(this, SettingsFaqActivity.class);
                int[] ids = new int[1]; ids[0] = 5;
                intent.putExtra("EXPANDED_CATEGORY_IDS", ids);
            }
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Hides the content, then shows a dialog that cannot be cancelled. The positive button turns
     * Wi-Fi on and shows the activation spinner; the negative button closes the screen. The
     * notNetworkDialog check keeps a second dialog from stacking while one is open.
     */
    protected void createNetErrorDialog() {
        this.hideFullContentView();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.blewifiselector_unvailablewifi)
                .setTitle(R.string.blewifiselector_unvailablewifi_title)
                .setCancelable(false)
                .setPositiveButton(R.string.blewifiselector_unvailablewifi_ok, (dialog, id) -> {
                    WifiUtils.turnOnWifi(BleWifiSelectorActivity.this);
                    showActivationWifiLayout();
                    // Clearing the reference lets a later Wi-Fi loss open the dialog again.
                    notNetworkDialog = null;
                }).setNegativeButton(R.string.blewifiselector_unvailablewifi_cancel, (dialog, id) -> finish());
        if (notNetworkDialog == null) {
            notNetworkDialog = builder.create();
            notNetworkDialog.show();
        }
    }

    private void refreshWifiList(List<WifiAp> wifiList) {
        // Scan results can arrive after the activity starts finishing, so they are dropped then.
        if (!isFinishing() && !isDestroyed()) {
            this.wifiProgress.setVisibility(View.GONE);
            this.wifiList.setVisibility(View.VISIBLE);
            // An empty or null result is reported and a new scan is started, with the spinner
            // shown again.
            if (wifiList == null || wifiList.size() <= 0) {
                AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_NO_WIFI_NETWORK_FOUND);
                this.showWifiLoadingView();
                this.eslWifiManager.refresh();
            }

            // The adapter returns the position of the previously selected network if it is still
            // in the new list; that row is checked and scrolled to, and the next button is enabled
            // only in that case.
            Integer selectedWifiIndex = ((WifiListAdapter) this.wifiList.getAdapter()).refresh(wifiList);
            if (selectedWifiIndex != null) {
                this.wifiList.setItemChecked(selectedWifiIndex, true);
                this.wifiList.smoothScrollToPosition(selectedWifiIndex);
            } else {
                unSelectWifi();
            }
            this.submitGoPassword.setEnabled(selectedWifiIndex != null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((WifiListAdapter) this.wifiList.getAdapter()).setSelectedItem(position);
        ((WifiListAdapter) this.wifiList.getAdapter()).notifyDataSetChanged();
        // Items with an empty SSID are highlighted but not stored, and they do not enable the next
        // button.
        String item = ((WifiAp) parent.getItemAtPosition(position)).getSSID();
        if (!TextUtils.isNullOrEmpty(item)) {
            this.security = ((WifiAp) parent.getItemAtPosition(position)).getSecurity();
            this.ssid = ((WifiAp) parent.getItemAtPosition(position)).getSSID();
            this.wifiLevel = ((WifiAp) parent.getItemAtPosition(position)).getLevel();
            this.wifiRssi = ((WifiAp) parent.getItemAtPosition(position)).getRssi();

            ((WifiListAdapter) this.wifiList.getAdapter()).setSelectedItem(position);
            ((WifiListAdapter) this.wifiList.getAdapter()).notifyDataSetChanged();
            this.submitGoPassword.setEnabled(true);
        }
    }

    /*
     * ==========================================================
     * RECEIVE NOTIFIED STATE
     */
    private void receiveState(int state) {
        // While paused, only the latest state is kept, each one overwriting the last, and
        // proceedOnResume replays it.
        if (!this.inBackground) {
            this.receivedState = null;

            // States 40, 41, 30 and 31 are only reported as progress notifications and do not
            // change the panel.
            if (state == 40) {
                AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.NOTIFICATION_CODE_BLE_SSID_RECEIVED);
            }

            if (state == 41) {
                AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.NOTIFICATION_CODE_BLE_PASSWORD_RECEIVED);
            }

            if (state == 30) {
                AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.NOTIFICATION_CODE_BLE_WIFI_CONNECTION_ATTEMPT1);
            }

            if (state == 31) {
                AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.NOTIFICATION_CODE_BLE_WIFI_CONNECTION_ATTEMPT2);
            }


            // An error state cancels the timeout and shows the failure panel, with the
            // wrong-password wording when BleNotification classes the code as a bad passphrase.
            if (BleNotification.isErrorCode(state)) {
                if (this.tryConnectionHandler != null) {
                    this.tryConnectionHandler.removeCallbacksAndMessages(null);
                }
                this.showWpaFailedBlock(BleNotification.isBadPassphraseCode(state));
            } else if (BleNotification.isSuccessCode(state)) {
                // On success the status "ATOME09" is sent, and DataDownloadActivity starts in a
                // cleared task with the device address.
                this.sendEligibilityStatus("ATOME09");
                Intent i = new Intent(this, DataDownloadActivity.class);
                i.putExtra("device_address", this.deviceAddress);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
        } else {
            this.receivedState = state;
        }
    }

    // Try a new connection
    private boolean tryWifiConnection() {
        // The connection panel and its timeout go up before the checks, so the error panels chosen
        // below replace it and cancel the timeout.
        this.showConnectionBlock();
        int liveRssi = mBluetoothLeService.getLastLiveRssi();

        if (isCurrentBleStateDisconnect) {
            this.showWpaFailedBluetoothCauseBlock();
            return false;
        } else if (liveRssi < -80) {
            this.showBadSignalBluetoothCauseBlock();
            return true;
        }

        this.configureErl();
        return true;
    }

    private void configureErl() {
        // Without a BLE service the screen just closes.
        if (this.mBluetoothLeService != null) {
            mBluetoothLeService.startScanRssi();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The flag is set before checking the link. If the device is not yet connected, no
                // MTU request is sent and configuration waits for the ff14 notification to call
                // this method again.
                this.isWaitingAtomeConnectionToRequestMtu.set(true);
                // When requestMtu returns false, configuration starts at once with packet writes;
                // when it returns true, receivedGattActionMtuOverridden starts it.
                if (isBluetoothAtomeConnected() && !this.mBluetoothLeService.requestMtu(INCREASE_MTU_SIZE)) {
                    this.launchErlConfigurator();
                }
            } else {
                this.launchErlConfigurator();
            }
        } else {
            this.finish();
        }
    }

    /**
     * Does nothing unless both the SSID and the password are non-empty. It resends a cached
     * "ATOME07" status and replaces any running ErlConfigurer with a new one.
     */
    private void launchErlConfigurator() {
        this.isWaitingAtomeConnectionToRequestMtu.set(false);
        if (!TextUtils.isNullOrEmpty(this.ssid) && !TextUtils.isNullOrEmpty(this.password)) {
            EligibilityResult cachedEligibility = PreferencesUtils.getInstance().getCacheEligibilityResult();
            if (cachedEligibility != null && "ATOME07".equalsIgnoreCase(cachedEligibility.getUserCaseCode())) {
                sendEligibilityStatus("ATOME07");
            }
            // The withDecrypt choice comes from preferences; the constructor treats null as false.
            AsyncTask<Void, Void, Integer> configurationTask = new ErlConfigurer(this, PreferencesUtils.getInstance().getIsNewInstallationProcessPairedAtomeInfo(this.getApplicationContext()), this.ssid, this.password);
            if (this.asyncTask != null) {
                this.asyncTask.cancel(true);
            }
            this.asyncTask = configurationTask;
            configurationTask.execute();
        }
    }

    @Override
    protected void sendEligibilityStatus(String statut) {
        // Holds back only the status that directly follows "ATOME09". lastStatusSent is still
        // updated, so after "ATOME09" then "ATOME08", the "ATOME08" is held back but a third
        // status is sent.
        if (!"ATOME09".equalsIgnoreCase(this.lastStatusSent)) {
            super.sendEligibilityStatus(statut);
        }
        this.lastStatusSent = statut;
    }

    @Override
    protected void buildEligibilityStatusToSend(String status) {
        // Expects a cached eligibility result to exist; it is updated with the status and the
        // Wi-Fi level, stored back, then sent.
        EligibilityResult eligibility = PreferencesUtils.getInstance().getCacheEligibilityResult();
        eligibility.setUserCaseCode(status);
        eligibility.setWifiSignalForce(this.wifiLevel);
        PreferencesUtils.getInstance().setCacheEligibilityResult(eligibility);
        EligibilityUtils.sendEligibilityResult();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked sets only the password variation flag; unchecked combines the text class with
        // the password variation.
        if (isChecked) {
            this.passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            this.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    @Override
    protected void launchConnectedERL() {
        // Unlike the success path in receiveState, this passes no device address and keeps the
        // task stack.
        startActivity(new Intent(this, DataDownloadActivity.class));
        finish();
    }

    public void registerWifiReceiver() {
        // Paired with unRegisterReceiver in onPause.
        eslWifiManager.registerReceiver();
    }

    /**
     * Called from ErlConfigurer's background thread once encryption succeeds. The chain starts
     * with the password write (flag true), and the SSID write follows in onPostExecute.
     */
    public void startSendingEncryptedWifiConnection(WifiConnection wifiConf,
                                                    BluetoothGattCharacteristic ssid, BluetoothGattCharacteristic password) {
        new ErlConfigurerCharacteristic(this, wifiConf, password, ssid, true).execute();
    }

    /*
     * ==========================================================
     * BLE WIFI INDIVIDUAL CHARACTERISTIC TASKS
     */
    private static class ErlConfigurerCharacteristic extends AsyncTask<Void, Void, Boolean> {
        /**
         * Each instance writes one value. A successful password write starts an SSID instance, and
         * a failure at either step shows the bad-signal panel. The weak reference lets the
         * activity be released while a write is pending.
         */
        private final WeakReference<BleWifiSelectorActivity> activityReference;
        private final BluetoothGattCharacteristic passwordCharacteristic;
        private final BluetoothGattCharacteristic ssidCharacteristic;
        private final WifiConnection wifiConf;
        private final boolean isPasswordCharacteristic;

        /**
         * Arguments take the password characteristic before the SSID one; the flag chooses which
         * of the two this instance writes.
         */
        ErlConfigurerCharacteristic(BleWifiSelectorActivity activity, WifiConnection wifiConfiguration,
                                    BluetoothGattCharacteristic passwordCharacteristic,
                                    BluetoothGattCharacteristic ssidCharacteristic,
                                    boolean isPasswordCharacteristic) {
            this.activityReference = new WeakReference<>(activity);
            this.passwordCharacteristic = passwordCharacteristic;
            this.ssidCharacteristic = ssidCharacteristic;
            this.wifiConf = wifiConfiguration;
            this.isPasswordCharacteristic = isPasswordCharacteristic;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The value and characteristic are chosen before the liveness check, so a gone
            // activity simply yields false.
            BleWifiSelectorActivity activity = this.activityReference.get();
            String value;
            BluetoothGattCharacteristic characteristic;
            if (this.isPasswordCharacteristic) {
                value = this.wifiConf.getPassword();
                characteristic = this.passwordCharacteristic;
            } else {
                value = this.wifiConf.getSsid();
                characteristic = this.ssidCharacteristic;
            }

            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                // Pauses before writing, and again after a single write, to space out GATT
                // operations.
                BleUtils.sleep();
                if (value != null && characteristic != null) {
                    boolean success;
                    if (activity.mtuOverrided) {
                        // The value is treated as a hex string and decoded to bytes; with the
                        // larger MTU it is written whole, otherwise BleUtils splits it into
                        // packets.
                        characteristic.setValue(BleUtils.hexStringToByteArray(value));
                        success = activityReference.get().mBluetoothLeService.writeCharacteristic(characteristic);
                        BleUtils.sleep();
                    } else {
                        success = BleUtils.splitByteInPacketsWrite(BleUtils.hexStringToByteArray(value), characteristic, activity.mBluetoothLeService);
                    }
                    return success;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread, where starting the next task and changing panels is
            // allowed.
            BleWifiSelectorActivity activity = this.activityReference.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (success != null && success) {
                    if (this.isPasswordCharacteristic) {
                        // write ssid
                        new ErlConfigurerCharacteristic(activity, this.wifiConf,
                                this.passwordCharacteristic, this.ssidCharacteristic, false).execute();
                    }
                } else {
                    // A null or false result, including one caused by missing data, is shown as a
                    // bad signal.
                    activity.showBadSignalBluetoothCauseBlock();
                }
            }
        }
    }

    /**
     * The permission fragment's positive result continues the same way a resume with permission
     * already held would.
     */
    @Override
    public void onPermissionGranted() {
        this.proceedOnResume();
    }

    @Override
    public void onPermissionDenied() {
        // Without location permission the screen is replaced by PermissionsDeniedActivity.
        startActivity(new Intent(this, PermissionsDeniedActivity.class));
        finish();
    }

    @Override
    public void onWifiDisabled() {
        this.createNetErrorDialog();
    }

    @Override
    public void onWifiApScanned(List<WifiAp> list) {
        // Results are applied only while the list or the activation spinner is visible, so scans
        // do not replace the password, connection or error panels; the view update then swaps the
        // activation spinner back to the list.
        if (activationWifiLayout.getVisibility() == View.VISIBLE || submitGoPassword.getVisibility() == View.VISIBLE) {
            refreshWifiList(list);
            updateWpaWifiSelectionViews();
        }
    }

    @Override
    public void onWifiApScanStarted() {
        // Unless the password panel is open, the list panel is shown with the loading spinner
        // until results arrive.
        if (passwordBlock.getVisibility() != View.VISIBLE) {
            updateWpaWifiSelectionViews();
            showWifiLoadingView();
        }
    }

    /*
     * ==========================================================
     * BLE WIFI CHARACTERISTIC TASKS
     */
    private static class ErlConfigurer extends AsyncTask<Void, Void, Integer> {
        /**
         * Holds the values to send and the withDecrypt choice. doInBackground returns -1 when a
         * write fails, 0 when plain writes succeed, and -2 when nothing is sent or the encrypted
         * chain takes over.
         */
        private WeakReference<BleWifiSelectorActivity> activityReference;
        private ProbeWebServiceClientAdapter probeAdapter;
        private boolean withDecrypt;
        private String ssid;
        private String pwd;

        ErlConfigurer(BleWifiSelectorActivity activity, Boolean withDecrypt, String ssid, String pwd) {
            this.activityReference = new WeakReference<>(activity);
            // The adapter is built from the activity at construction time; setErlState is called
            // on it after each successful send.
            this.probeAdapter = new ProbeWebServiceClientAdapter(this.activityReference.get());
            this.withDecrypt = withDecrypt == null ? false : withDecrypt;
            this.ssid = ssid;
            this.pwd = pwd;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            BleWifiSelectorActivity a = this.activityReference.get();
            if (a != null && !a.isFinishing() && !a.isDestroyed()) {
                // Rebuilds the activity's characteristic list and turns on ff11 notifications,
                // which deliver the state bytes to receivedGattActionDataAvailable.
                this.displayGattServices(a.mBluetoothLeService.getSupportedGattServices());
                BleUtils.sleep();
                BluetoothGattCharacteristic ssid = null;
                BluetoothGattCharacteristic pwd = null;

                // The labelled loops just walk every characteristic of every service; when a UUID
                // repeats, the last match wins.
                Iterator characteristics = a.gattCharacteristics.iterator();

                label41:
                while (true) {
                    while (true) {
                        if (!characteristics.hasNext()) {
                            break label41;
                        }

                        ArrayList<BluetoothGattCharacteristic> characteristic = (ArrayList) characteristics.next();
                        Iterator iterator = characteristic.iterator();

                        while (iterator.hasNext()) {
                            BluetoothGattCharacteristic gattCharacteristic = (BluetoothGattCharacteristic) iterator.next();

                            // ff12 receives the SSID and ff13 the password.
                            switch (gattCharacteristic.getUuid().toString()) {
                                case "0000ff12-0000-1000-8000-00805f9b34fb":
                                    ssid = gattCharacteristic;
                                    break;
                                case "0000ff13-0000-1000-8000-00805f9b34fb":
                                    pwd = gattCharacteristic;
                                    break;
                            }
                        }
                    }
                }

                // Both characteristics and both values must exist; otherwise nothing is written
                // and -2 is returned, so onPostExecute shows nothing.
                if (ssid != null && pwd != null && this.pwd != null && this.ssid != null) {
                    if (this.withDecrypt) {
                        SubscriptionWebServiceClientAdapter wscwa = new SubscriptionWebServiceClientAdapter(a.getApplicationContext());
                        WifiConnection wifiConf = new WifiConnection();
                        wifiConf.setSsid(this.ssid);
                        wifiConf.setPassword(this.pwd);
                        // Encryption is a blocking web-service call made on this background
                        // thread. On success the characteristic chain runs separately and reports
                        // its own failures; on failure only a notification is sent. Both cases
                        // return -2.
                        if (wscwa.encryptConnection(wifiConf)) {
                            a.startSendingEncryptedWifiConnection(wifiConf, ssid, pwd);
                            this.probeAdapter.setErlState();
                        } else {
                            AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_SSID_PWD_NOT_WELL_ENCRYPTED);
                        }

                        return -2;
                    } else {
                        int state = 0;
                        // With the larger MTU, both values get ENDING_CHARACTER, and the password
                        // is written, then a pause, then the SSID. A failure at either write gives
                        // -1.
                        if (a.mtuOverrided) {
                            ssid.setValue(a.ssid.concat(BleWifiSelectorActivity.ENDING_CHARACTER));
                            pwd.setValue(a.password.concat(BleWifiSelectorActivity.ENDING_CHARACTER));

                            if (a.mBluetoothLeService.writeCharacteristic(pwd)) {
                                BleUtils.sleep();
                                if (a.mBluetoothLeService.writeCharacteristic(ssid)) {
                                    this.probeAdapter.setErlState();
                                } else {
                                    state = -1;
                                }
                            } else {
                                state = -1;
                            }

                        } else {
                            // no errors while sending
                            if (BleUtils.splitStringInPacketsWrite(a.password, pwd, a.mBluetoothLeService)
                                    && BleUtils.splitStringInPacketsWrite(a.ssid, ssid, a.mBluetoothLeService)) {
                                this.probeAdapter.setErlState();
                            } else {
                                state = -1;
                            }
                        }
                        return state; // -1 = error during send
                    }
                } else {
                    return -2;
                }
            } else {
                return -2;
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            BleWifiSelectorActivity a = this.activityReference.get();
            // Only a failed write (-1) changes the screen. Success waits for the state
            // notification, and -2 needs no action here.
            if (integer != null && integer == -1 && a != null && !a.isFinishing() && !a.isDestroyed()) {
                a.showBadSignalBluetoothCauseBlock();
            }
        }

        private void displayGattServices(List<BluetoothGattService> gattServices) {
            // A null service list leaves the previous characteristic list in place.
            if (gattServices == null) {
                return;
            }

            // Replacing the list, rather than appending to it, keeps characteristics from earlier
            // runs out of the search.
            this.activityReference.get().gattCharacteristics = new ArrayList<>();

            for (BluetoothGattService gattService : gattServices) { // Loops through available GATT Services.
                // We get the characteristics of the service
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();
                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) { // Loops through available Characteristics
                    // We get all Characteristics
                    charas.add(characteristic);
                    String uuid = characteristic.getUuid().toString();
                    if ("0000ff11-0000-1000-8000-00805f9b34fb".equals(uuid)) {
                        // Enables notifications for each ff11 characteristic found while walking
                        // the list.
                        activityReference.get().mBluetoothLeService.setCharacteristicNotification(characteristic, true);
                    }
                }
                this.activityReference.get().gattCharacteristics.add(charas);
            }
        }
    }
}
