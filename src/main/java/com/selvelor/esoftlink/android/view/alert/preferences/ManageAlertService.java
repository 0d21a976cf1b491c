/*
 * View model that starts background tasks to read or update the user's notification preferences
 * through the web service client, keyed by the stored subscription and mobile ids. A successful
 * read is published as an Event on a static LiveData that callers observe, and the outcome of an
 * update is reported through AlertServiceListener. After a successful update, the task starts a
 * new read with a progress dialog, so observers receive the refreshed preferences. Each task holds
 * its activity weakly and stops at each stage if the activity is gone.
 */
package com.selvelor.esoftlink.android.view.alert.preferences;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.NotificationPreferencesWebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.NotificationPreferences;
import com.selvelor.esoftlink.android.utils.ErrorUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

import java.lang.ref.WeakReference;

public class ManageAlertService extends AndroidViewModel {
    /**
     * HTTP GET request
     */
    private static final int HTTP_GET = 0;

    /**
     * HTTP POST request
     */
    private static final int HTTP_POST = 1;

    /**
     * Static, so every instance of this view model and every task share one LiveData and its last
     * value.
     */
    private static final MutableLiveData<Event<NotificationPreferences>> notificationPreferenceLiveData = new MutableLiveData<>();

    public ManageAlertService(Application application) {
        super(application);
    }

    /**
     * Get notification preference from web service asynchronously using the subscription id and
     * mobile id stored in the preferences.
     *
     * @param activity   activity
     * @param preference notification preferences
     */
    public void getNotificationPreferences(Activity activity, NotificationPreferences preference, boolean fromDetails, AlertServiceListener alertServiceListener) {
        // A progress dialog is shown only when fromDetails is true, before the task starts;
        // onPostExecute dismisses it.
        AlertPreferencesHttpRequestTask requestTask = new AlertPreferencesHttpRequestTask(activity, preference,
                alertServiceListener, HTTP_GET,
                notificationPreferenceLiveData,
                fromDetails ? ProgressDialog.show(activity,
                        activity.getString(R.string.webservice_get_progress_message),
                        activity.getString(R.string.wait_message_light)) : null);
        // execute runs doInBackground off the main thread, then onPostExecute on it.
        requestTask.execute();
    }

    /**
     * Send notification preference to web service asynchronously using the subscription id and
     * mobile id stored in the preferences.
     *
     * @param activity              activity
     * @param notificationPreferenceSelection notification preferences selection
     */
    public void postNotificationPreferences(Activity activity, NotificationPreferences notificationPreferenceSelection, AlertServiceListener alertServiceListener) {
        // Updates always show a progress dialog, created on the calling thread before the task
        // runs.
        ProgressDialog progress = ProgressDialog.show(activity, activity.getString(R.string.webservice_send_progress_message), activity.getString(R.string.wait_message_light));
        AlertPreferencesHttpRequestTask requestTask = new AlertPreferencesHttpRequestTask(activity, notificationPreferenceSelection,
                alertServiceListener, HTTP_POST,
                notificationPreferenceLiveData,
                progress);
        requestTask.execute();
    }

    public LiveData<Event<NotificationPreferences>> observeNotificationPreference() {
        return notificationPreferenceLiveData;
    }

    public interface AlertServiceListener {
        void onGetNotificationPreferencesStarted();

        void onPostNotificationPreferencesFinished(boolean status);
    }


    /**
     * Asynchronous web service call to get or send customer's notifications preferences.
     */
    private class AlertPreferencesHttpRequestTask extends AsyncTask<Void, Void, NotificationPreferences> {

        private final AlertServiceListener alertServiceListener;

        /**
         * HTTP request to perform.
         */
        private final int requestType;
        /**
         * This same object is sent to the client and returned unchanged as the result on success.
         */
        private NotificationPreferences preferences;
        private final MutableLiveData<Event<NotificationPreferences>> notificationPreferenceLiveData;
        /**
         * A progress dialog for showing progress during data retrieval.
         */
        private final ProgressDialog progressDialog;

        /**
         * A WeakReference for holding the activity in which we dispatch messages from thread to UI.
         */
        private WeakReference<Activity> activityReference;

        /**
         * Constructor. Set the activity from which we launch the async task
         *
         * @param activity activity
         */
        AlertPreferencesHttpRequestTask(Activity activity, NotificationPreferences preferences, AlertServiceListener alertServiceListener, int requestType, MutableLiveData<Event<NotificationPreferences>> notificationPreferenceLiveData, ProgressDialog progressDialog) {
            this.preferences = preferences;
            this.activityReference = new WeakReference<>(activity);
            this.alertServiceListener = alertServiceListener;
            this.requestType = requestType;
            this.progressDialog = progressDialog;
            this.notificationPreferenceLiveData = notificationPreferenceLiveData;
        }

        @Override
        protected void onPreExecute() {
            // get a reference to the activity if it is still there
            Activity activity = activityReference.get();
            // The started callback is made only for reads and only while the activity is alive;
            // updates get only the finished callback.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {

                if (requestType == HTTP_GET && alertServiceListener != null) {
                    alertServiceListener.onGetNotificationPreferencesStarted();
                }
            }
        }

        @Override
        protected NotificationPreferences doInBackground(Void... voids) {

            // get a reference to the activity if it is still there
            Activity activity = activityReference.get();
            // Returning null here is treated by onPostExecute as a failed request.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return null;
            }

            if (requestType == HTTP_GET) {
                NotificationPreferencesWebServiceClientAdapter adapter = new NotificationPreferencesWebServiceClientAdapter(activity);
                if (adapter.isOnline()) {
                    // A client result of 0 means success; for a read, any other result returns
                    // null without an error toast, unlike an update.
                    if (adapter.get(preferences,
                            PreferencesUtils.getInstance().getSubscriptionId(activity),
                            PreferencesUtils.getInstance().getMobileId(activity)) == 0) {
                        return preferences;
                    }
                } else {
                    ErrorUtils.showErrorToast(activity, R.string.no_network_error);
                }
            } else if (requestType == HTTP_POST) {
                NotificationPreferencesWebServiceClientAdapter adapter = new NotificationPreferencesWebServiceClientAdapter(activity);
                if (adapter.isOnline()) {
                    if (adapter.update(preferences,
                            PreferencesUtils.getInstance().getSubscriptionId(activity),
                            PreferencesUtils.getInstance().getMobileId(activity)) == 0) {
                        return preferences;
                    } else {
                        ErrorUtils.showErrorToast(activity, R.string.webservice_send_error);
                    }
                } else {
                    ErrorUtils.showErrorToast(activity, R.string.no_network_error);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(NotificationPreferences notificationPreferenceSelection) {
            // get a reference to the activity if it is still there
            Activity activity = activityReference.get();

            // When the activity is gone, no LiveData value, listener callback or dialog dismissal
            // happens.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (requestType == HTTP_GET && notificationPreferenceSelection != null) {
                    // A failed read posts nothing, so observers keep the previous value.
                    notificationPreferenceLiveData.postValue(new Event<>(notificationPreferenceSelection));
                }

                if (requestType == HTTP_POST) {
                    if (notificationPreferenceSelection != null) {
                        if (alertServiceListener != null) {
                            alertServiceListener.onPostNotificationPreferencesFinished(true);
                        }
                        // Example: a successful update calls the listener with true, then starts a
                        // read with its own dialog. That read calls
                        // onGetNotificationPreferencesStarted again and later posts the fresh
                        // preferences to the LiveData.
                        getNotificationPreferences(activity, notificationPreferenceSelection, true, alertServiceListener);
                    } else if (alertServiceListener != null) {
                        alertServiceListener.onPostNotificationPreferencesFinished(false);
                    }
                }

                // The dialog is dismissed after the callbacks and after any follow-up read has
                // started.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
