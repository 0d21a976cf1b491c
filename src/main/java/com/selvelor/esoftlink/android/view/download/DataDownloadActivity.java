/*
 * Shows a Bluetooth LE device's network setup as a column of step indicators that move from
 * waiting to success or failure. onCreate binds the Wi-Fi diagnostic view model, sets every step
 * to waiting and arms a five-minute overall timeout. Each status byte read from the connection
 * characteristic updates the steps. Failures go through onErrorDetected, which either opens the
 * error screen at once or first requests a diagnostic, whose reply on a second characteristic
 * opens it. The shared errorCode field decides which of the two characteristics is handled, and
 * the paired status cancels the timers and can start SubscriptionUpdater, which leads to the
 * thank-you screen.
 */
package com.selvelor.esoftlink.android.view.download;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.worker.AtomeNotificationReporterWorker;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.harmony.view.ConnectionActivity;
import com.selvelor.esoftlink.android.harmony.widget.DataDownloadStepStateImageView;
import com.selvelor.esoftlink.android.utils.ErrorUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.utils.wifi.WifiDiagnosticViewModel;
import com.selvelor.esoftlink.android.view.installation.InstallationViewModel;
import com.selvelor.esoftlink.android.view.installation.pairing.ErlMuteSupportActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;
import com.github.ybq.android.spinkit.style.Circle;

import java.lang.ref.WeakReference;

public class DataDownloadActivity extends ConnectionActivity {

    /**
     * Delays in milliseconds: 30 s before the help icon starts blinking, 5 min before the whole
     * setup is treated as stalled, and 6 s between that stall (or a diagnostic request) and the
     * error screen.
     */
    private static final int CROSS_TIMEOUT_ANIMATION_WAITING   = 30000;
    private static final int CROSS_TIMEOUT_CONFIGURATION       = 300000;
    private static final int ERROR_TIMEOUT_CONFIGURATION       = 6000;

    /**
     * Step indicators in display order; each holds a waiting, success or failed state that the
     * status handler reads back through isFailed and isWaiting.
     */
    private DataDownloadStepStateImageView stateBoxConnexionAttempt, stateIP, stateNTP, stateServerSync;
    private DataDownloadStepStateImageView stateSSID, statePwd;
    private DataDownloadStepStateImageView stateTic, stateConnection, stateValidConnection;
    private Animation animation;
    private ScrollView scrollStates;
    /**
     * handler is created later in initFields on the thread running onCreate and only drives the
     * help blink; timerHandler is bound to the main looper and carries both timeout runnables and
     * the diagnostic fallback.
     */
    private Handler handler, timerHandler = new Handler(Looper.getMainLooper());
    private Runnable waitingRunnable;
    /**
     * Second stage of the timeout: runs 6 s after timerCrossRunnable, reports a no-response
     * notification and goes through the normal error path with code -1.
     */
    private final Runnable timerErrorRunnable = () -> {
        AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_ATOME_NO_RESPONSE);
        onErrorDetected(-1);
    };
    /**
     * First stage of the timeout, posted in onCreate for 5 min: replaces the spinner with the
     * failure icon and the "next" button, marks the last two steps failed, then schedules
     * timerErrorRunnable.
     */
    private final Runnable timerCrossRunnable =  new Runnable() {
        @Override
        public void run() {
            progressBar.setVisibility(View.INVISIBLE);
            failConnection.setVisibility(View.VISIBLE);
            failNextButton.setVisibility(View.VISIBLE);
            stateConnection.setStateFailed();
            stateValidConnection.setStateFailed();
            timerHandler.postDelayed(timerErrorRunnable, ERROR_TIMEOUT_CONFIGURATION);
        }
    };
    private WifiDiagnosticViewModel wifiDiagnosticViewModel;
    private AsyncTask<Void, Void, Boolean> asyncTask = null;
    private TextView messageBoxConnexionAttemptTv;
    private TextView messageNTPAttemptTv;
    private TextView messageServerAttemptTv;
    private ImageView helpIV;
    private ProgressBar progressBar;
    private ImageView failConnection;
    private Button failNextButton;
    /**
     * Stays -1 until onErrorDetected stores a failure code; while it is -1 only the connection
     * characteristic is handled, and afterwards only the diagnostic characteristic.
     */
    private int errorCode = -1;
    /**
     * Set from the view model's readiness LiveData; a null value counts as not ready.
     */
    private boolean isDiagServiceReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_datadownload);
        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        // The view model is requested under its class name as key, so the same instance is kept
        // across configuration changes of this activity.
        wifiDiagnosticViewModel = viewModelProvider.get(WifiDiagnosticViewModel.class.getName(), WifiDiagnosticViewModel.class);
        wifiDiagnosticViewModel.observeDiagnosticServiceReady().observe(this, this::onDiagnosticServiceReady);
        initFields();
        // Armed once per creation and cancelled only by the paired status or onDestroy.
        timerHandler.postDelayed(timerCrossRunnable, CROSS_TIMEOUT_CONFIGURATION);
    }

    private void initFields() {
        progressBar = findViewById(R.id.endless_spinner);
        Circle circleDrawable = new Circle();
        progressBar.setIndeterminateDrawable(circleDrawable);
        messageBoxConnexionAttemptTv = findViewById(R.id.wait_connection_attempt);
        messageNTPAttemptTv = findViewById(R.id.wait_messageSyncNTP);
        messageServerAttemptTv = findViewById(R.id.wait_messageServer);
        failConnection = findViewById(R.id.datadownload_failConnection);
        failNextButton = findViewById(R.id.datadownload_failNextButton);
        stateSSID = findViewById(R.id.data_step_state_wifiSsid);
        statePwd = findViewById(R.id.data_step_state_wifiPwd);
        stateBoxConnexionAttempt = findViewById(R.id.data_step_state_connectionAttempt);
        stateIP = findViewById(R.id.data_step_state_ip);
        stateNTP = findViewById(R.id.data_step_state_ntp);
        stateServerSync = findViewById(R.id.data_step_state_syncserver);
        stateTic = findViewById(R.id.data_step_state_tic);
        stateConnection = findViewById(R.id.data_step_state_server);
        stateValidConnection = findViewById(R.id.data_step_state_valid_connection);

        // The manual "next" button shown after the timeout opens the error screen with code -1.
        failNextButton.setOnClickListener(v -> launchErrorActivity(-1));
        failConnection.setVisibility(View.GONE);
        failNextButton.setVisibility(View.GONE);

        helpIV = findViewById(R.id.help);
        helpIV.setOnClickListener(v -> {
            // Disabling the icon stops repeated taps from stacking FAQ screens; onResume enables
            // it again when the user comes back.
            v.setEnabled(false);
            Intent intent = new Intent(this, SettingsFaqActivity.class);
            // Asks the FAQ screen to open with the category whose id is 5 already expanded.
            intent.putExtra(
                    "EXPANDED_CATEGORY_IDS",
                    new int[] { 5 });
            startActivity(intent);

        });

        // Fades the help icon from opaque to transparent over 1 s and back again, repeating until
        // the activity goes away.
        animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        handler = new Handler();
        waitingRunnable = () -> helpIV.startAnimation(animation);
        handler.postDelayed(waitingRunnable, CROSS_TIMEOUT_ANIMATION_WAITING);

        stateSSID.setStateWaiting();
        statePwd.setStateWaiting();
        stateBoxConnexionAttempt.setStateWaiting();
        stateIP.setStateWaiting();
        stateConnection.setStateWaiting();
        stateNTP.setStateWaiting();
        stateServerSync.setStateWaiting();
        stateTic.setStateWaiting();
        stateValidConnection.setStateWaiting();

        // Both attempt counters start on attempt 1 until the device reports otherwise.
        messageBoxConnexionAttemptTv.setText(String.format(getString(R.string.wifi_box_connection_attempt), 1));
        messageNTPAttemptTv.setText(String.format(getString(R.string.wait_messageSync), 1));
        if (InstallationViewModel.INSTANCE.isAtomeV3()) {
            messageServerAttemptTv.setText(R.string.wait_messageServer_atomev3);
        } else {
            // nbDtlsRetry starts at 1, so the first server attempt shown is 1; AtomeV3 shows a
            // fixed message with no counter.
            messageServerAttemptTv.setText(String.format(getString(R.string.wait_messageServer), this.nbDtlsRetry));
        }

        scrollStates = findViewById(R.id.scrollStates);

        //hide the scrollview until the end of the initialization of the wifi diagnostic view service
        scrollStates.setVisibility(View.INVISIBLE);

    }

    @Override
    protected void receivedGattActionServicesDiscovered(Intent intent) {
        super.receivedGattActionServicesDiscovered(intent);
        // Once GATT services are known, the diagnostic view model gets the BLE service; it then
        // signals readiness through the LiveData observed in onCreate.
        wifiDiagnosticViewModel.configure(mBluetoothLeService);
    }

    private void onDiagnosticServiceReady(Boolean ready) {
        // The steps are revealed whatever the readiness value, so a failed setup of the diagnostic
        // service still shows progress; only the diagnostic read in onErrorDetected depends on the
        // flag.
        isDiagServiceReady = (null != ready && ready);
        scrollStates.setVisibility(View.VISIBLE);
    }

    @Override
    protected void receivedGattActionDataAvailable(Intent intent) {
        super.receivedGattActionDataAvailable(intent);
        // Read this characteristic
        String characteristicRead = intent.getStringExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA_CHARACTERISTIC_UUID");
        // CONNECTION
        if (errorCode == -1 && !TextUtils.isNullOrEmpty(characteristicRead) && "0000ff11-0000-1000-8000-00805f9b34fb".equals(characteristicRead)) {
            // Update the state box
            String status = intent.getStringExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA");
            // An empty status carries no step code, so it is ignored without touching any
            // indicator.
            if (status.getBytes().length == 0) {
                return;
            }

            // Only the first byte selects the step update; the full byte array is still passed to
            // printVcap.
            byte statusByte = status.getBytes()[0];
            printVcap(status.getBytes());
            // This code both reports a ping notification here and is counted again by the DNS
            // failure case in the switch below.
            if (statusByte == (byte) 0x25) {
                AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_IP_PING_GOOGLE_ERROR);
            }
            switch ((byte)statusByte) {
                case 0x28:
                    stateSSID.setStateSuccess();
                    focusOnView(stateSSID);
                    AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.NOTIFICATION_CODE_BLE_SSID_RECEIVED);
                    break;
                case 0x29:
                    stateSSID.setStateSuccess();
                    statePwd.setStateSuccess();
                    focusOnView(statePwd);
                    AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.NOTIFICATION_CODE_BLE_PASSWORD_RECEIVED);
                    break;
                // Earlier steps are marked successful unless already failed, so a failure shown
                // before is kept. The error code passed on equals the status byte in decimal (0x0B
                // is 11), as with 0x0D, 0x0E, 0x12 and 0x14 below.
                case 0x0B://server synchronization failure
                    if (!stateSSID.isFailed()) {
                        stateSSID.setStateSuccess();
                    }
                    if (!statePwd.isFailed()) {
                        statePwd.setStateSuccess();
                    }
                    if (!stateBoxConnexionAttempt.isFailed()) {
                        stateBoxConnexionAttempt.setStateSuccess();
                    }
                    if (!stateIP.isFailed()) {
                        stateIP.setStateSuccess();
                    }
                    stateServerSync.setStateFailed();
                    onErrorDetected(11);
                    break;
                // A success code marks every earlier step successful unconditionally, overriding
                // any failure shown before.
                case 0x0C://box connection success
                    stateSSID.setStateSuccess();
                    statePwd.setStateSuccess();
                    stateBoxConnexionAttempt.setStateSuccess();
                    stateIP.setStateSuccess();
                    focusOnView(stateIP);
                    break;
                // Here the connection attempt and IP steps themselves fail, while the steps before
                // them keep any earlier failure.
                case 0x0D://failure to obtain an ip
                    if (!stateSSID.isFailed()) {
                        stateSSID.setStateSuccess();
                    }
                    if (!statePwd.isFailed()) {
                        statePwd.setStateSuccess();
                    }
                    stateBoxConnexionAttempt.setStateFailed();
                    stateIP.setStateFailed();
                    focusOnView(stateIP);
                    onErrorDetected(13);
                    break;
                case 0x0E://failure of NTP time synchronization
                    if (!stateSSID.isFailed()) {
                        stateSSID.setStateSuccess();
                    }
                    if (!statePwd.isFailed()) {
                        statePwd.setStateSuccess();
                    }
                    if (!stateBoxConnexionAttempt.isFailed()) {
                        stateBoxConnexionAttempt.setStateSuccess();
                    }
                    if (!stateIP.isFailed()) {
                        stateIP.setStateSuccess();
                    }
                    stateNTP.setStateFailed();
                    focusOnView(stateNTP);
                    onErrorDetected(14);
                    break;
                case 0x0F://Success of the NTP time synchronization
                    // NTP success records that the check passed and clears the DNS failure count,
                    // so DNS failures are counted afresh afterwards.
                    this.isNtpCheckValidated = true;
                    this.nbDnsFail = 0;
                    stateSSID.setStateSuccess();
                    statePwd.setStateSuccess();
                    stateBoxConnexionAttempt.setStateSuccess();
                    stateIP.setStateSuccess();
                    stateNTP.setStateSuccess();
                    focusOnView(stateNTP);
                    break;
                case 0x12:
                case 0x16:
                    // The counter is bumped before the message is refreshed, so the label shows
                    // the attempt now running: starting at 1, the first retry code shows 2 and the
                    // second shows 3 and fails the step.
                    nbDtlsRetry++;
                    if (InstallationViewModel.INSTANCE.isAtomeV3()) {
                        messageServerAttemptTv.setText(R.string.wait_messageServer_atomev3);
                    } else {
                        messageServerAttemptTv.setText(String.format(getString(R.string.wait_messageServer), this.nbDtlsRetry));
                    }
                    // AtomeV3 fails on the first retry code; other devices fail once the counter
                    // reaches 3, which with the start value 1 is the second retry code. The error
                    // code 18 is sent for both 0x12 and 0x16.
                    if (nbDtlsRetry >= 3 || InstallationViewModel.INSTANCE.isAtomeV3()) {//connection server failure, after three tries.
                        if (!stateSSID.isFailed()) {
                            stateSSID.setStateSuccess();
                        }
                        if (!statePwd.isFailed()) {
                            statePwd.setStateSuccess();
                        }
                        if (!stateBoxConnexionAttempt.isFailed()) {
                            stateBoxConnexionAttempt.setStateSuccess();
                        }
                        if (!stateIP.isFailed()) {
                            stateIP.setStateSuccess();
                        }
                        if (!stateNTP.isFailed()) {
                            stateNTP.setStateSuccess();
                        }
                        stateConnection.setStateFailed();
                        focusOnView(stateConnection);
                        onErrorDetected(18);
                    }
                    break;
                case 0x11://server synchronization success
                    stateSSID.setStateSuccess();
                    statePwd.setStateSuccess();
                    stateBoxConnexionAttempt.setStateSuccess();
                    stateIP.setStateSuccess();
                    // Server sync is only promoted when it has already left the waiting state; a
                    // sync still waiting stays as it is.
                    if (!stateServerSync.isWaiting()) {
                        stateServerSync.setStateSuccess();
                        focusOnView(stateServerSync);
                    }
                    break;
                case 0x10:
                case 0x25:
                case 0x26:
                    //if you had a ping issue then the dns is wrong
                    if (++this.nbDnsFail >= 2 && (!InstallationViewModel.INSTANCE.isAtomeV3() || isNtpCheckValidated) || nbDnsFail >= 3) {
                        if (!stateSSID.isFailed()) {
                            stateSSID.setStateSuccess();
                        }
                        if (!statePwd.isFailed()) {
                            statePwd.setStateSuccess();
                        }
                        if (!stateBoxConnexionAttempt.isFailed()) {
                            stateBoxConnexionAttempt.setStateSuccess();
                        }
                        if (!stateIP.isFailed()) {
                            stateIP.setStateSuccess();
                        }
                        // The server sync step is only marked failed if it has left the waiting
                        // state, but the error is raised either way.
                        if (!stateServerSync.isWaiting()) {
                            stateServerSync.setStateFailed();
                            focusOnView(stateServerSync);
                        }
                        onErrorDetected(16);
                    }
                    break;
                // Attempt codes only relabel the counter and report progress; they leave the
                // attempt step in its current state.
                case 0x1E:
                    AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.NOTIFICATION_CODE_BLE_WIFI_CONNECTION_ATTEMPT1);
                    stateSSID.setStateSuccess();
                    statePwd.setStateSuccess();
                    messageBoxConnexionAttemptTv.setText(String.format(getString(R.string.wifi_box_connection_attempt), 1));
                    focusOnView(stateBoxConnexionAttempt);
                    break;
                case 0x1F:
                    AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.NOTIFICATION_CODE_BLE_WIFI_CONNECTION_ATTEMPT2);
                    stateSSID.setStateSuccess();
                    statePwd.setStateSuccess();
                    messageBoxConnexionAttemptTv.setText(String.format(getString(R.string.wifi_box_connection_attempt), 2));
                    focusOnView(stateBoxConnexionAttempt);
                    break;
                case 0x20:
                    AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.NOTIFICATION_CODE_BLE_NTP_CONNECTION_ATTEMPT1);
                    messageNTPAttemptTv.setText(String.format(getString(R.string.wait_messageSync), 1));
                    focusOnView(stateNTP);
                    break;
                case 0x21:
                    AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.NOTIFICATION_CODE_BLE_NTP_CONNECTION_ATTEMPT2);
                    messageNTPAttemptTv.setText(String.format(getString(R.string.wait_messageSync), 2));
                    focusOnView(stateNTP);
                    break;
                // The paired status stops both timeout stages. It opens the next stage only for a
                // user who is not a home seller and whose meter detection is validated; otherwise
                // the screen stays on the completed steps.
                case 0x15://TIC received, ERL paired.
                    stateServerSync.setStateSuccess();
                    stateConnection.setStateSuccess();
                    stateTic.setStateSuccess();
                    focusOnView(stateTic);
                    timerHandler.removeCallbacks(timerCrossRunnable);
                    timerHandler.removeCallbacks(timerErrorRunnable);
                    if (!PreferencesUtils.getInstance().isHomeSeller(this)) {
                        if (PreferencesUtils.getInstance().isMeterDetectionValidated(this)) {
                            launchConnectedERL();
                        }
                    }
                    break;
                // Every network step up to server sync is forced to success, and only the TIC step
                // fails, raising code 20.
                case 0x14://TIC missing or failure in the ERL.
                    stateSSID.setStateSuccess();
                    statePwd.setStateSuccess();
                    stateBoxConnexionAttempt.setStateSuccess();
                    stateIP.setStateSuccess();
                    stateNTP.setStateSuccess();
                    stateServerSync.setStateSuccess();
                    stateTic.setStateFailed();
                    focusOnView(stateTic);
                    onErrorDetected(20);
                    break;
                case 0x13://server connection success
                    stateSSID.setStateSuccess();
                    statePwd.setStateSuccess();
                    stateBoxConnexionAttempt.setStateSuccess();
                    stateIP.setStateSuccess();
                    stateNTP.setStateSuccess();
                    stateServerSync.setStateSuccess();
                    stateConnection.setStateSuccess();
                    focusOnView(stateConnection);
                    break;
                // Unrecognised codes are only reported; the step states are left unchanged.
                default:
                    AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_ATOME_UNKNOWN_ERROR);
                    break;
            }
            // All nine indicators are redrawn after every status, whichever ones the switch
            // changed.
            stateBoxConnexionAttempt.refreshDrawableState();
            stateSSID.refreshDrawableState();
            statePwd.refreshDrawableState();
            stateIP.refreshDrawableState();
            stateNTP.refreshDrawableState();
            stateServerSync.refreshDrawableState();
            stateTic.refreshDrawableState();
            stateConnection.refreshDrawableState();
            stateValidConnection.refreshDrawableState();
            // DIAGNOSTIC 0000ff31
        } else if (errorCode != -1 && !TextUtils.isNullOrEmpty(characteristicRead) && "0000ff31-0000-1000-8000-00805f9b34fb".equals(characteristicRead)) {

            // This branch runs only after an error code is stored: the raw diagnostic bytes go to
            // the view model, then the error screen opens with that stored code.
            final byte[] data = intent.getByteArrayExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA_BYTE");

            wifiDiagnosticViewModel.onDiagnosticReceived(data);
            launchErrorActivity(errorCode);
        }
    }

    /**
     * Set only by the NTP success code and read by the DNS failure rule for AtomeV3 devices.
     */
    private boolean isNtpCheckValidated = false;

    private final void focusOnView(View view) {
        // Posted to the scroll view's queue so the scroll runs after the current callback
        // finishes; it brings the bottom edge of the given step into view.
        scrollStates.post(() -> scrollStates.scrollTo(0, view.getBottom()));
    }

    /**
     * DTLS attempts are counted from 1 because the value is also shown as the current attempt
     * number; DNS failures are counted from 0 and reset on NTP success.
     */
    private int nbDtlsRetry = 1, nbDnsFail = 0;

    @Override
    protected void launchConnectedERL() {
        // Marks the final step successful before the background work starts; the task result then
        // decides the next screen.
        stateValidConnection.setStateSuccess();
        asyncTask = new SubscriptionUpdater(this);
        asyncTask.execute();
    }

    /**
     * Static, and holds the activity only through a weak reference, so the running task does not
     * keep a destroyed activity in memory.
     */
    private static class SubscriptionUpdater extends AsyncTask<Void, Void, Boolean> {
        WeakReference<DataDownloadActivity> activityReference;

        public SubscriptionUpdater(final DataDownloadActivity activity) {
            activityReference = new WeakReference<>(activity);

        }

        @Override
        protected void onPreExecute() {
            // Update the state box
            activityReference.get().stateConnection.setStateSuccess();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Activity activity = activityReference.get();
            final boolean isUpdated;
            // Work is skipped and false returned when the activity is gone, finishing or
            // destroyed.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                SubscriptionWebServiceClientAdapter webServiceBridge = new SubscriptionWebServiceClientAdapter(activity.getApplicationContext());
                Subscription subscription = new Subscription();
                // Saves that a connection has been selected and copies the quiz flag and
                // subscription id into the subscription, with a connected device state.
                PreferencesUtils.getInstance().setHasSelectConnection(activity.getApplicationContext(), true);
                final boolean hasShowQuiz = PreferencesUtils.getInstance().hasShowQuiz(activity.getApplicationContext());
                subscription.setWizardPassed(hasShowQuiz); //here if wizard passed we should send true if not false
                subscription.setReference(PreferencesUtils.getInstance().getSubscriptionId(activity.getApplicationContext()));
                // The connected state means the meter was detected.
                subscription.setErlState(Constants.ERL_STATE_CONNECTED);
                isUpdated = true;
            } else {
                isUpdated = false;
            }
            return isUpdated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            final DataDownloadActivity activity = activityReference.get();
            // Nothing happens if the activity went away while the task ran or the result is
            // missing; true continues to the thank-you screen and false shows a send-error toast.
            if (activity == null || activity.isFinishing() || activity.isDestroyed() || null == result) {
                return;
            }
            if (result) {
                activity.launchNextActivity();
            } else {
                ErrorUtils.showErrorToast(activity, R.string.webservice_send_error);
                activity.handleError();
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        this.findViewById(R.id.help).setEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the pending help blink; removeCallbacksAndMessages(null) then clears every
        // runnable on timerHandler, including both timeout stages and the diagnostic fallback, so
        // none of them fires after destruction.
        handler.removeCallbacks(waitingRunnable);
        if (null != timerHandler) {
            timerHandler.removeCallbacks(timerCrossRunnable);
            timerHandler.removeCallbacksAndMessages(null);
        }
        if (null != asyncTask) {
            // Passes true so the background thread may be interrupted if it is running.
            asyncTask.cancel(true);
        }
    }

    private void handleError() {}

    private void launchNextActivity() {
        Router.gotoWifiThank(this);
    }

    /**
     * Stores the code, which switches the status handler to the diagnostic characteristic. AtomeV3
     * with a ready diagnostic service asks for a diagnostic and opens the error screen with -1
     * after 6 s if no reply has opened it first; all other cases open the error screen at once.
     */
    public void onErrorDetected(final int errorCode) {
        this.errorCode = errorCode;
        if (InstallationViewModel.INSTANCE.isAtomeV3() && isDiagServiceReady) {
            wifiDiagnosticViewModel.readDiagnostic();
            timerHandler.postDelayed(() -> launchErrorActivity(-1), ERROR_TIMEOUT_CONFIGURATION);
        } else {
            launchErrorActivity(errorCode);
        }
    }

    /**
     * The code travels as EXTRA_ERROR_CASE, and finish removes this screen, so its onDestroy
     * clears the pending timers.
     */
    public void launchErrorActivity(int errorCode) {
        Intent intent = new Intent(this, ErlMuteSupportActivity.class);
        intent.putExtra("EXTRA_ERROR_CASE", errorCode);
        startActivity(intent);
        finish();
    }

    /**
     * Back presses are swallowed, so the screen is left by opening the thank-you or error screen.
     */
    @Override
    public void onBackPressed() { }

    /**
     * Eligibility status is neither built nor sent from this screen.
     */
    @Override
    protected void buildEligibilityStatusToSend(String status) { }

    @Override
    protected void sendEligibilityStatus(String status) { }
}
