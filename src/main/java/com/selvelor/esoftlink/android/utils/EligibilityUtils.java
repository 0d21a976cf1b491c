/*
 * Sends the user's eligibility data to the backend in two ways: direct sends run in AsyncTasks
 * that report back to the calling activity, and queued sends are handed to EslWorkManager. The
 * tasks hold the activity only through a WeakReference and check that it is alive before each
 * stage. They cast the activity to AnswersSentListener or PictureSentListener to deliver the
 * outcome, so the calling activity must implement the matching interface. State is shared through
 * PreferencesUtils: answer sends read the cached EligibilityResult, and the Wi-Fi check rewrites
 * it. A successful direct answer send cancels any pending ELIGIBILITY_RESULT work.
 */
package com.selvelor.esoftlink.android.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.EligibilityResultWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.worker.EslWorkManager;
import com.selvelor.esoftlink.android.data.worker.eligibility.EligibilityPhaseWorker;
import com.selvelor.esoftlink.android.data.worker.eligibility.EligibilityWorkerFactory;
import com.selvelor.esoftlink.android.entity.EligibilityResult;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Provide eligibility util methods
 */
public class EligibilityUtils {

    /**
     * Compared case-insensitively with the connected SSID to detect that there is no network.
     */
    public static final String WIFI_SSID_NONE = "<unknown ssid>";
    protected final static String TAG = "EligibilityUtils";

    /**
     * Outcome of the Wi-Fi check. verifyEligibilityWifiLevelAndSaveStatus itself returns only
     * DISABLED, NO_NETWORK, WRONG_NETWORK or NO_ERROR.
     */
    public enum WifiStatus {
        ERROR_WIFI_DISABLED,
        ERROR_WIFI_NO_NETWORK,
        ERROR_WIFI_WRONG_NETWORK,
        ERROR_WIFI_NETWORK_LOW_LEVEL,
        NO_ERROR,
        UNKNOWN;
    }

    /**
     * Holds static helpers only and cannot be instantiated.
     */
    private EligibilityUtils() {
    }

    /**
     * Implemented by the activity passed to sendEligibilityAnswers. It is called on the main
     * thread when the send returns 0.
     */
    public interface AnswersSentListener {
        void onAnswersSent();
    }

    /**
     * Send to server the collected values from eligibility questions
     */
    public static void sendEligibilityAnswers(final Activity activity, final boolean showProgress, boolean canGoWithOkNotPossibleNOK) {
        // Connectivity is checked before the task starts. When offline, no task runs and no
        // listener is called; a toast appears only if showProgress is set and the activity is
        // alive.
        EligibilityResultWebServiceClientAdapter adapter = new EligibilityResultWebServiceClientAdapter(activity);

        if (adapter.isOnline()) {
            new AnswersSender(activity, showProgress, canGoWithOkNotPossibleNOK).execute();
        } else {
            if (activity != null &&
                    activity.getApplicationContext() != null &&
                    !activity.isFinishing() &&
                    !activity.isDestroyed() && showProgress) {
                ErrorUtils.showErrorToast(activity, R.string.webservice_send_error);
            }
        }
    }

    /**
     * Reads the last eligibility result code for the current subscription. Returns true only when
     * it equals ATOME06 or ATOME07, ignoring case; a null code gives false.
     */
    public static boolean isUserAllowToInstallWithoutEligibility(Context context) {
        String usercaseCode = ApplicationUtils.getLastEligibilityResult(context, PreferencesUtils.getInstance().getSubscription(context));
        return "ATOME06".equalsIgnoreCase(usercaseCode) || "ATOME07".equalsIgnoreCase(usercaseCode);
    }

    /**
     * Same send, with canGoWithOkNotPossibleNOK set to false.
     */
    public static void sendEligibilityAnswers(final Activity activity, final boolean showProgress) {
        sendEligibilityAnswers(activity, showProgress, false);
    }

    /**
     * Sends the given result with the user and subscription ids from preferences and returns the
     * adapter's status; AnswersSender treats 0 as success. It does network work, which is why it
     * is called from doInBackground.
     */
    public static int sendAnswer(final EligibilityResultWebServiceClientAdapter eligibilityResultWebServiceClientAdapter, EligibilityResult eligibilityResult, final Context context, boolean canGoWithOkNotPossibleNOK) {
        return eligibilityResultWebServiceClientAdapter
                .sendEligibilityAnswer(eligibilityResult,
                        PreferencesUtils.getInstance().getUserId(context),
                        PreferencesUtils.getInstance().getSubscriptionId(context),
                        canGoWithOkNotPossibleNOK);
    }

    /**
     * Starts the upload when online. Offline, it logs an error; if showProgress is set and the
     * activity is alive, it also shows a toast and calls onPictureSent(-1), the same code the task
     * returns on failure.
     */
    public static void sendEligibilityMeterPicture(final Activity activity, File pictureFile, int identifier, String subId, boolean showProgress) {
        EligibilityResultWebServiceClientAdapter adapter = new EligibilityResultWebServiceClientAdapter(activity);

        if (adapter.isOnline()) {
            new UploadPictureFileTask(activity, pictureFile, identifier, subId, showProgress).execute();
        } else {
            Log.e(TAG, "Network issue");
            if (activity != null &&
                    activity.getApplicationContext() != null &&
                    !activity.isFinishing() &&
                    !activity.isDestroyed() && showProgress) {
                ErrorUtils.showErrorToast(activity, R.string.webservice_send_error);
                ((PictureSentListener)activity).onPictureSent(-1);
            }
        }
    }

    /**
     * send eligibility phase to backend with persistent retry
     */
    public static void sendEligibilityPhase(EligibilityPhaseWorker.ELIGIBILITY_PHASE eligibilityPhase) {
        // Queued through EslWorkManager under the ELIGIBILITY_PHASE work type, with a worker built
        // for the given phase.
        EslWorkManager.getInstance().addUniqueWork(EslWorkManager.WORK_TYPE.ELIGIBILITY_PHASE,
                EligibilityWorkerFactory.createEligibilityPhaseWorker(eligibilityPhase));
    }

    /**
     * send eligibility result to backend with persistent retry
     */
    public static void sendEligibilityResult() {
        // This is the work that AnswersSender cancels after a successful direct send.
        EslWorkManager.getInstance().addUniqueWork(EslWorkManager.WORK_TYPE.ELIGIBILITY_RESULT,
                EligibilityWorkerFactory.createEligibilityResultWorker());
    }

    /**
     * send eligibility meter type to backend with persistent retry
     */
    public static void sendEligibilityMeterType(int meterType) {
        // Queued under its own ELIGIBILITY_METER_TYPE work type, separate from the phase and
        // result work.
        EslWorkManager.getInstance().addUniqueWork(EslWorkManager.WORK_TYPE.ELIGIBILITY_METER_TYPE,
                EligibilityWorkerFactory.createEligibilityMeterTypeWorker(meterType));
    }

    /**
     * Checks in order: a missing manager or disabled Wi-Fi, then missing connection info or an
     * SSID that is null or the none placeholder, then an SSID not containing the saved eligibility
     * SSID. Otherwise the check passes. Because contains is used, an SSID reported wrapped in
     * double quotes still matches.
     */
    public static WifiStatus verifyEligibilityWifiLevelAndSaveStatus(Context context) {
        int level = 0;
        WifiStatus wifiStatus;
        WifiManager w = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        String eligibilityWiFiSSID = PreferencesUtils.getInstance().getEligibilityWifiSSID(context.getApplicationContext());
        if (w == null || w.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            wifiStatus = WifiStatus.ERROR_WIFI_DISABLED;
        } else if (w.getConnectionInfo() == null
                || w.getConnectionInfo().getSSID() == null
                || WIFI_SSID_NONE.equalsIgnoreCase(w.getConnectionInfo().getSSID())) {
            wifiStatus = WifiStatus.ERROR_WIFI_NO_NETWORK;
        } else if (!w.getConnectionInfo().getSSID().contains(eligibilityWiFiSSID)) {
            wifiStatus = WifiStatus.ERROR_WIFI_WRONG_NETWORK;
        } else {
            wifiStatus = WifiStatus.NO_ERROR;
            // The RSSI is mapped to one of 10 buckets, giving a level from 0 to 9, only in the
            // connected case. Every error case leaves level at 0.
            level = WifiManager.calculateSignalLevel(w.getConnectionInfo().getRssi(), 10);
        }

        // The cached result is rewritten whatever the status, with user case code ATOME01 and the
        // level just computed, so a failed check saves signal 0.
        EligibilityResult eligibilityResult = PreferencesUtils.getInstance().getCacheEligibilityResult();
        eligibilityResult.setUserCaseCode("ATOME01");
        eligibilityResult.setWifiSignalForce(level);
        PreferencesUtils.getInstance().setCacheEligibilityResult(eligibilityResult);
        return wifiStatus;
    }

    /**
     * Sends the cached answers off the main thread and reports the status back to the activity.
     */
    private static class AnswersSender extends AsyncTask<Void, Void, Integer> {

        private WeakReference<Activity> activityWeakReference;
        private final EligibilityResultWebServiceClientAdapter eligibilityResultWebServiceClientAdapter;
        private boolean showDialog;
        private boolean canGoWithOkNotPossibleNOK;

        /**
         * Created in onPreExecute only when the activity is alive, and dismissed in onPostExecute.
         */
        private ProgressDialog progress;

        AnswersSender(Activity activity, boolean showDialog, boolean canGoWithOkNotPossibleNOK) {
            activityWeakReference = new WeakReference<>(activity);
            eligibilityResultWebServiceClientAdapter = new EligibilityResultWebServiceClientAdapter(activityWeakReference.get());
            this.showDialog = showDialog;
            this.canGoWithOkNotPossibleNOK = canGoWithOkNotPossibleNOK;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Activity activity = activityWeakReference.get();
            // The progress dialog is shown whenever the activity is alive, regardless of
            // showDialog; showDialog only controls the error toast.
            if (activity != null &&
                    !activity.isFinishing() &&
                    !activity.isDestroyed()) {
                progress = ProgressDialog.show(activity, activity.getString(R.string.wizard_progress_title),
                        activity.getString(R.string.webservice_send_progress_message));
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            EligibilityResult eligibilityResult = PreferencesUtils.getInstance().getCacheEligibilityResult();
            Activity activity = activityWeakReference.get();
            // Returns -1 without sending when the activity is gone or closing.
            if (activity != null &&
                    !activity.isFinishing() &&
                    !activity.isDestroyed()) {
                // Pending retry work for the result is cancelled only once the direct send has
                // succeeded, so a failed send leaves it queued to deliver the result.
                int result = sendAnswer(eligibilityResultWebServiceClientAdapter, eligibilityResult, activity.getApplicationContext(), canGoWithOkNotPossibleNOK);
                if (result == 0) {
                    EslWorkManager.getInstance().cancelPendingWork(EslWorkManager.WORK_TYPE.ELIGIBILITY_RESULT);
                }
                return result;
            } else {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer integerValue) {
            super.onPostExecute(integerValue);
            Activity activity = activityWeakReference.get();
            // If the activity is gone or the result is null, nothing happens, and that includes
            // not dismissing the progress dialog.
            if (activity != null &&
                    !activity.isFinishing() &&
                    !activity.isDestroyed() &&
                    integerValue != null) {

                progress.dismiss();

                // 0 goes to the activity's onAnswersSent. Any other code, -1 included, shows the
                // send error toast only when showDialog is set.
                switch (integerValue) {
                    case 0:
                        ((AnswersSentListener) activityWeakReference.get()).onAnswersSent();
                        break;
                    default:
                        if (showDialog) {
                            ErrorUtils.showErrorToast(activity, R.string.webservice_send_error);
                        }
                        break;
                }

            }
        }

    }

    /**
     * Uploads the meter picture off the main thread and passes the upload status to the activity's
     * onPictureSent.
     */
    private static class UploadPictureFileTask extends AsyncTask<Void, Void, Integer> {

        private WeakReference<Activity> activityWeakReference;
        private File fileToUpload;
        /**
         * Holds the identifier argument of sendEligibilityMeterPicture.
         */
        private int userId;
        private String subId;
        private boolean showProgressDialog;

        private ProgressDialog progress;

        UploadPictureFileTask(Activity activity, File fileToUpload, int userId, String subId, boolean showProgress) {
            this.activityWeakReference = new WeakReference<>(activity);
            this.fileToUpload = fileToUpload;
            this.userId = userId;
            this.subId = subId;
            this.showProgressDialog = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Activity activity = activityWeakReference.get();
            if (activity != null &&
                    !activity.isFinishing() &&
                    !activity.isDestroyed() &&
                    showProgressDialog) {
                progress = ProgressDialog.show(activity, activity.getString(R.string.wizard_progress_title),
                        activity.getString(R.string.webservice_send_progress_message));
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Connectivity is checked again here, since it can change after the caller's check. -1
            // means the activity was gone or the device was offline.
            if (activityWeakReference.get() != null &&
                    !activityWeakReference.get().isFinishing() && !activityWeakReference.get().isDestroyed()) {
                EligibilityResultWebServiceClientAdapter eligibilityResultWebServiceClientAdapter = new EligibilityResultWebServiceClientAdapter(activityWeakReference.get().getApplicationContext());
                if (eligibilityResultWebServiceClientAdapter.isOnline()) {
                    // Otherwise the adapter's upload status is returned unchanged.
                    return eligibilityResultWebServiceClientAdapter.uploadMeterPicture(fileToUpload, userId, subId);
                }
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer integerResult) {
            // The listener receives every result, -1 included, but only while the activity is
            // alive. The progress dialog is dismissed only if it was created.
            if (activityWeakReference.get() != null &&
                    !activityWeakReference.get().isFinishing() && !activityWeakReference.get().isDestroyed()) {
                if (showProgressDialog && progress != null) {
                    progress.dismiss();
                }

                ((PictureSentListener) activityWeakReference.get()).onPictureSent(integerResult);
            }
        }

    }

    /**
     * -1 signals a local failure (offline or activity gone); other values come from the upload
     * adapter.
     */
    public interface PictureSentListener {
        void onPictureSent(Integer integerResult);
    }
}
