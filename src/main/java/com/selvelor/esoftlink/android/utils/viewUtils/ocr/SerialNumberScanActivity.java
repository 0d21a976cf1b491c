/*
 * Drives the serial-number scan among the eligibility steps. The activity and
 * SerialNumberScanFragment share one SerialNumberScanViewModel: the fragment builds its camera
 * source from it, and the activity observes its detections and post results. A detection stops the
 * timeout and the camera. It is then either the timeout marker, or a number checked against the
 * subscription's matricule before being saved and posted. startScan begins every scan, both on
 * first creation and on retry, and each way out of this finished screen starts another eligibility
 * screen.
 */
package com.selvelor.esoftlink.android.utils.viewUtils.ocr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.ESoftLinkApplication;
import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.account.SimpleApiStatus;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.entity.base.Code;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.RegistrationNumberUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.utils.viewUtils.camera.CameraSource;
import com.selvelor.esoftlink.android.utils.viewUtils.camera.EslCameraScanFragment;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;
import com.selvelor.esoftlink.android.view.eligibility.CheckMeterTipsActivity;
import com.selvelor.esoftlink.android.view.eligibility.picture.LinkyPictureActivity;

/**
 * Eligibility step after the meter tips: the camera reads the meter serial number (barcode or
 * printed text). A number whose matricule matches the subscription's is saved (meter type) and
 * sent to the server, then the Wi-Fi level is checked as after the meter picture. A timeout, a
 * matricule that does not match or a send error shows a message with two ways on: scan again, or
 * take a picture of the meter instead.
 */
public class SerialNumberScanActivity extends ESoftLinkActivity {

    /**
     * Scoped to this activity, so it outlives a configuration change, and the fragment reaches the
     * same instance through requireActivity.
     */
    private SerialNumberScanViewModel serialNumberScanViewModel;

    private View progressView;
    private View failLayout;
    private TextView failMessage;

    /** Set once a serial number is taken, so later detections of the same frames are ignored. */
    private boolean serialNumberHandled = false;

    /**
     * Starts the scan; the caller finishes, as every eligibility step, and back re-creates it.
     */
    public static void launchScan(Activity callerActivity) {
        callerActivity.startActivity(new Intent(callerActivity, SerialNumberScanActivity.class));
        callerActivity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_serial_number);
        ESoftLinkToolbar toolbar = findViewById(R.id.toolbar);
        configureToolbar(toolbar);

        progressView = findViewById(R.id.serial_number_scan_progress);
        failLayout = findViewById(R.id.serial_number_scan_fail_layout);
        failMessage = findViewById(R.id.serial_number_scan_fail_message);
        findViewById(R.id.serial_number_scan_retry).setOnClickListener(v -> startScan());
        findViewById(R.id.serial_number_scan_take_picture).setOnClickListener(v -> {
            // The picture replaces this step, and finishing keeps this screen out of the back
            // stack.
            startActivity(new Intent(this, LinkyPictureActivity.class));
            finish();
        });

        serialNumberScanViewModel = new ViewModelProvider(this).get(SerialNumberScanViewModel.class);
        serialNumberScanViewModel.observeSerialNumberDetection().observe(this, serialNumber -> {
            // The text recognizer posts null for every block without a serial number.
            if (serialNumber == null || serialNumberHandled) {
                return;
            }
            // Set before anything else, because the camera may post more detections until its
            // fragment is removed.
            serialNumberHandled = true;
            // Stops the checker so that no timeout arrives while this number is being handled.
            serialNumberScanViewModel.unRegisterTimeOutChecker();
            stopCamera();
            // The timeout comes on the same data as the numbers, as the marker SN_TIMEOUT_ERROR.
            if (SerialNumberScanViewModel.SN_TIMEOUT_ERROR.equals(serialNumber)) {
                showFail(getString(R.string.serial_number_scan_timeout_message));
            } else {
                onSerialNumberDetected(serialNumber);
            }
        });
        serialNumberScanViewModel.observeSerialNumberPostResult().observe(this, this::onSerialNumberPosted);

        // After a re-creation the fragment manager restores the scan fragment, so no new one is
        // added.
        if (savedInstanceState == null) {
            startScan();
        }
    }

    @Override
    protected void onDestroy() {
        // On a configuration change the view model is kept, so its checker is left registered.
        if (isFinishing()) {
            serialNumberScanViewModel.unRegisterTimeOutChecker();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Launching this screen finished the tips screen, so back starts it again instead of
        // returning to it.
        startActivity(new Intent(this, CheckMeterTipsActivity.class));
        finish();
    }

    /** The toolbar arrow goes back the same way, since the tips screen finished. */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void startScan() {
        // A new scan accepts detections again and hides the fail message and the progress.
        serialNumberHandled = false;
        failLayout.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        // A new fragment opens the camera again; the one it replaces releases it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.serial_number_scan_container, new SerialNumberScanFragment())
                .commit();
        // Unregistering first keeps at most one timeout checker, since retry calls this again.
        serialNumberScanViewModel.unRegisterTimeOutChecker();
        serialNumberScanViewModel.registerTimeOutChecker();
    }

    private void stopCamera() {
        androidx.fragment.app.Fragment scanFragment = getSupportFragmentManager().findFragmentById(R.id.serial_number_scan_container);
        if (scanFragment != null) {
            // Detections can arrive after the state is saved, when a plain commit would throw.
            getSupportFragmentManager().beginTransaction().remove(scanFragment).commitAllowingStateLoss();
        }
    }

    private void showFail(CharSequence message) {
        progressView.setVisibility(View.GONE);
        failMessage.setText(message);
        failLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The matricule of the scanned number must be the one of the subscription when it is known.
     */
    private void onSerialNumberDetected(String serialNumber) {
        String scannedMatricule = serialNumberScanViewModel.getMatricule(serialNumber);
        Subscription subscription = PreferencesUtils.getInstance().getSubscription(ESoftLinkApplication.getAppContext());
        // All whitespace is removed from the subscription's matricule. With no subscription or no
        // matricule it is empty, which accepts any number.
        String expected = subscription != null && subscription.getMatricule() != null
                ? subscription.getMatricule().replaceAll("\\s", "") : "";
        // When the expected matricule is not longer than the scanned one, the scanned one must end
        // with it: expected 1234 and scanned 001234 match. When it is longer, the whole serial
        // number is compared, and either containing the other counts: expected 12345678 and serial
        // number 345 match.
        boolean matches = expected.isEmpty()
                || (expected.length() <= scannedMatricule.length() ? scannedMatricule.endsWith(expected)
                : serialNumber.contains(expected) || expected.contains(serialNumber));
        if (matches) {
            // The meter type is saved before the number is sent; the progress stays until the post
            // result arrives.
            serialNumberScanViewModel.saveMeterType(getApplicationContext(), serialNumber);
            progressView.setVisibility(View.VISIBLE);
            serialNumberScanViewModel.postSerialNumber(serialNumber);
        } else {
            String subscriptionType = PreferencesUtils.getInstance().getSubscriptionType(getApplicationContext());
            // The fail message shows the scanned matricule, formatted for the subscription type.
            showFail(RegistrationNumberUtils.getDisplayableRegistrationNumberTextForScanFail(this, scannedMatricule, subscriptionType));
        }
    }

    private void onSerialNumberPosted(SimpleApiStatus status) {
        // A null status counts as a failure, as does any code that Code.isSuccess rejects.
        if (status != null && Code.isSuccess(status.apiStatusCode)) {
            // Same way on as after the meter picture: the Wi-Fi level check.
            EligibilityUtils.WifiStatus wifiStatus = EligibilityUtils.verifyEligibilityWifiLevelAndSaveStatus(this);
            Router.gotToEligibilityCheckWifi(this, wifiStatus);
        } else {
            showFail(getString(R.string.webservice_send_error));
        }
    }

    /**
     * The camera part of the screen: its detectors are those of the activity's view model.
     */
    public static class SerialNumberScanFragment extends EslCameraScanFragment {

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The texts are set after the base fragment has built its view.
            setTopText(getString(R.string.serial_number_scan_indication));
            setBottomTextViewText(getString(R.string.serial_number_scan_warning));
        }

        @Override
        protected CameraSource initCameraSource() {
            // Uses the activity's view model, not one of the fragment's own, so detections reach
            // the activity's observer.
            return new ViewModelProvider(requireActivity()).get(SerialNumberScanViewModel.class).initScanner(requireContext());
        }
    }
}
