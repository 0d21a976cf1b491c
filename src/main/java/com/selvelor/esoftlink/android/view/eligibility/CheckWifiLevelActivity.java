/*
 * Checks that the phone can finish the eligibility test over wifi. An error status passed in the
 * launching intent sends the user to the no-wifi screen; otherwise an internet check starts, and
 * its callbacks drive the rest of the flow. With internet, a stored meter picture is uploaded
 * first, and each upload result triggers a new check. The wifi threshold is then fetched in the
 * background and compared with the cached signal force; a good signal sends the eligibility
 * answers and moves on once they are sent. Failures open the no-wifi screen with a status, while
 * having no internet shows a blocking retry dialog.
 */
package com.selvelor.esoftlink.android.view.eligibility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.app_resources.ResourceWebServiceClientAdapter;
import com.selvelor.esoftlink.android.harmony.util.ImageUtils;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.ErrorUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.github.ybq.android.spinkit.style.Circle;

import java.io.File;
import java.lang.ref.WeakReference;

public class CheckWifiLevelActivity extends AppCompatActivity implements EligibilityUtils.PictureSentListener, ApplicationUtils.CheckPhoneInternetAccessibilityListener, EligibilityUtils.AnswersSentListener {

    static final String TAG = "EligibilityCgrts";

    /**
     * Because hasInternetAccess tests with <=, counter values 0 through 5 all still send, so up to
     * six uploads are tried before the threshold step takes over.
     */
    public static final int MAX_RETRY_FOR_PICTURE_SENDING = 5;
    /**
     * Intent extra keys read here and also written into intents for NoWifiLevelActivity. The error
     * case carries an EligibilityUtils.WifiStatus as a Serializable, and the active network
     * carries a String.
     */
    public static final String EXTRA_WIFI_LEVEL_ERROR_CASE = "EXTRA_WIFI_LEVEL_ERROR_CASE";
    public static final String EXTRA_WIFI_ACTIVE_NETWORK = "EXTRA_WIFI_ACTIVE_NETWORK";

    /**
     * Minimum signal force that launchNextActivity accepts. The threshold task overwrites the 4
     * with the fetched value just before it calls launchNextActivity.
     */
    public int wifiLevelThreshold = 4;

    /**
     * Counts upload attempts for this instance only, so a recreated activity starts again at zero.
     */
    private int nbRetryForPictureSending = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility_check_wifi_level);

        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // This runs on every start, so returning to the screen repeats the whole check.
        EligibilityUtils.WifiStatus wifiStatus = (EligibilityUtils.WifiStatus) getIntent().getSerializableExtra(EXTRA_WIFI_LEVEL_ERROR_CASE);

        // A missing extra becomes UNKNOWN, which is not NO_ERROR, so a launch without the extra
        // goes straight to the error screen.
        if (wifiStatus == null) {
            wifiStatus = EligibilityUtils.WifiStatus.UNKNOWN;
        }

        String activeNetwork = getIntent().getStringExtra(EXTRA_WIFI_ACTIVE_NETWORK);

        if (wifiStatus != EligibilityUtils.WifiStatus.NO_ERROR) {

            Intent errorIntent = new Intent(CheckWifiLevelActivity.this, NoWifiLevelActivity.class);
            errorIntent.putExtra(EXTRA_WIFI_LEVEL_ERROR_CASE, wifiStatus);
            if (activeNetwork != null) {
                errorIntent.putExtra(EXTRA_WIFI_ACTIVE_NETWORK, activeNetwork);
            }

            startActivity(errorIntent);
            finish();

        } else {
            // The result comes back through hasInternetAccess or hasNoInternetAccess on this
            // listener.
            ApplicationUtils.phoneHasInternetAccess(this);
        }
    }

    @Override
    public void hasInternetAccess() {
        String imagePath = PreferencesUtils.getInstance().getEligibilityPathOfPicture(getApplicationContext());
        // A pending meter picture is sent first; the threshold check resumes once it is sent or retries run out
        if (!TextUtils.isNullOrEmpty(imagePath) && this.nbRetryForPictureSending <= MAX_RETRY_FOR_PICTURE_SENDING) {
            // The counter is incremented before sending, so failed uploads still use up attempts
            // and the loop ends. For example, after six failures the counter is 6, the test fails
            // and the threshold is fetched instead.
            this.nbRetryForPictureSending++;
            File image = new File(imagePath);
            boolean isForLinkyView = false;
            EligibilityUtils.sendEligibilityMeterPicture(this, image, PreferencesUtils.getInstance().getUserId(getApplicationContext()),
                    PreferencesUtils.getInstance().getSubscriptionId(getApplicationContext()) ,isForLinkyView);
        } else {
            getWifiSignalThreshold();
        }
    }

    @Override
    public void hasNoInternetAccess() {
        displayWifiDisabledDialog();
    }

    private void displayWifiDisabledDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // OK restarts the internet check. Since the dialog cannot be cancelled and back is
        // disabled, this button is the way forward while offline.
        dialog.setPositiveButton(getString(R.string.button_ok), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            ApplicationUtils.phoneHasInternetAccess(this);
        });
        dialog.setMessage(R.string.no_internet_get_closer);

        dialog.setCancelable(false);
        dialog.create();
        dialog.show();
    }

    private void initView() {
        ProgressBar progressBar = findViewById(R.id.verificationwifi_progress);
        progressBar.setIndeterminateDrawable(new Circle());
    }

    /**
     * Offline, a toast is shown along with a dialog whose button restarts the internet check.
     */
    public void getWifiSignalThreshold() {

        ResourceWebServiceClientAdapter resourceWebServiceClientAdapter = new ResourceWebServiceClientAdapter(getApplicationContext());

        // The threshold request runs off the main thread in WifiSignalThresholdGetter, which then
        // calls back into this activity.
        if (resourceWebServiceClientAdapter.isOnline()) {
            WifiSignalThresholdGetter getter = new WifiSignalThresholdGetter(this);
            getter.execute();
        } else if (getApplicationContext() != null && !this.isFinishing() && !this.isDestroyed()) {
            ErrorUtils.showErrorToast(CheckWifiLevelActivity.this, R.string.webservice_get_error);
            displayWifiDisabledDialog();
        }
    }

    public void launchNextActivity() {

        Intent errorIntent = null;

        // Only an active wifi connection counts here; mobile data leads to the
        // ERROR_WIFI_NO_NETWORK case.
        if (getConnectivityStatusString()) {

            // For example, a cached signal force of 3 with a threshold of 4 fails and opens the
            // error screen with ERROR_WIFI_NETWORK_LOW_LEVEL; a force of 4 or more passes.
            boolean isWifiLevelOk = PreferencesUtils.getInstance().getCacheEligibilityResult().getWifiSignalForce() >= wifiLevelThreshold;
            if (!isWifiLevelOk) {
                errorIntent = new Intent(CheckWifiLevelActivity.this, NoWifiLevelActivity.class);
                errorIntent.putExtra(EXTRA_WIFI_LEVEL_ERROR_CASE, EligibilityUtils.WifiStatus.ERROR_WIFI_NETWORK_LOW_LEVEL);
            } else {
                // There is no navigation here; the flow moves on from onAnswersSent once the
                // answers have gone through.
                EligibilityUtils.sendEligibilityAnswers(this, true);
            }
        } else {
            errorIntent = new Intent(CheckWifiLevelActivity.this, NoWifiLevelActivity.class);
            errorIntent.putExtra(EXTRA_WIFI_LEVEL_ERROR_CASE, EligibilityUtils.WifiStatus.ERROR_WIFI_NO_NETWORK);
        }

        // Only the error branches set an intent, so the activity stays open while the answers are
        // being sent.
        if (errorIntent != null) {
            startActivity(errorIntent);
            finish();
        }
    }

    /**
     * The class is static and holds only a weak reference, so the background task does not keep
     * the activity alive. On success it stores the threshold on the activity and calls
     * launchNextActivity.
     */
    private static class WifiSignalThresholdGetter extends AsyncTask<Void, Void, Integer> {

        private final ResourceWebServiceClientAdapter resourceWebServiceClientAdapter;
        private WeakReference<Activity> activityWeakReference;

        WifiSignalThresholdGetter(Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
            resourceWebServiceClientAdapter = new ResourceWebServiceClientAdapter(activityWeakReference.get());
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            Activity activity = this.activityWeakReference.get();

            // -1 marks that the activity was gone before the request ran, and onPostExecute
            // handles it the same way as a value it cannot use.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                return this.resourceWebServiceClientAdapter.getEligibilityWifiThreshold();
            } else {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer value) {
            super.onPostExecute(value);

            Activity activity = this.activityWeakReference.get();

            // The activity is fetched again because it may have finished during the request; a
            // null result is ignored.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && value != null) {
                // Only a value other than -1 continues the flow; -1 is just logged and no
                // navigation follows.
                if (value != -1) {
                    ((CheckWifiLevelActivity) this.activityWeakReference.get()).wifiLevelThreshold = value;
                    ((CheckWifiLevelActivity) this.activityWeakReference.get()).launchNextActivity();
                } else {
                    Log.e(TAG, "Could not reach server...");
                }
            }
        }
    }

    @Override
    public void onPictureSent(Integer result) {
        // Result 0 clears the saved path and deletes the picture files, so the next
        // hasInternetAccess goes straight to the threshold. Any other non-null result keeps the
        // path for another attempt, and null does nothing.
        if (result != null) {
            if (result == 0) {
                PreferencesUtils.getInstance().setEligibilityPathOfPicture(getApplicationContext(), null);
                ImageUtils.deleteLinkyPictureFiles(this);
            }

            // Re-running the internet check leads back to hasInternetAccess, which either retries
            // the upload or continues to the threshold.
            ApplicationUtils.phoneHasInternetAccess(this);
        }
    }

    public boolean getConnectivityStatusString() {
        boolean isConnected = false;
        try {
            // Any exception while reading the network state is logged and reported as not
            // connected.
            ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                // Returns true only for a connected wifi network; mobile and other types are only
                // logged.
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    Log.d(TAG, "WIFI CONNECTION");
                    isConnected = true;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    Log.d(TAG, "MOBILE CONNECTION");
                } else {
                    Log.d(TAG, "NO CONNECTION");
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return isConnected;
    }

    @Override
    public void onAnswersSent() {
        // Called once the answers sent from launchNextActivity have gone through; it opens the
        // success screen and finishes this one.
        Intent intent = new Intent(CheckWifiLevelActivity.this, WifiLevelOkActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled while the wifi level is being checked
    }
}
