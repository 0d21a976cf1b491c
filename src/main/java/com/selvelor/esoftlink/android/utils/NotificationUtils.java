/*
 * Posts local notifications on one channel and creates that channel. It also uploads the Firebase
 * push token to the notification web service, and runs two background tasks that read or change
 * the server-side push state. On Android 8.0 and later, createNotificationChannel must have run
 * before sendNotification, because the builder posts to the same channel ID and a notification on
 * a missing channel is not shown. The switch tasks report progress and results to a
 * NotificationUtilsListener, and deliver results only while that listener is a live Activity.
 */
package com.selvelor.esoftlink.android.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.NotificationWebServiceFirebaseClientAdapter;
import com.selvelor.esoftlink.android.data.NotificationsWebServiceClientAdapter;
import com.selvelor.esoftlink.android.view.alert.preferences.ManageNotificationOpeningActivity;
import com.selvelor.esoftlink.android.view.splashscreen.SplashScreenActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.function.Supplier;

import java.lang.ref.WeakReference;
import java.util.Random;

public class NotificationUtils {

    /**
     * Builds a notification whose tap fires the caller's PendingIntent or, when
     * pendingIntentSupplier is null, a default one carrying notificationType as an extra; the
     * supplier is called once, on the calling thread.
     */
    public static void sendNotification(Context context, String message, String title, Integer notificationType, Supplier<PendingIntent> pendingIntentSupplier) {

        // Step 1. Create a TaskStackBuilder to manage the back stack
        PendingIntent displayIntent;
        if (pendingIntentSupplier == null) {
            Intent intent = new Intent(context.getApplicationContext(), ManageNotificationOpeningActivity.class);
            intent.putExtra("EXTRA_NOTIFICATION_TYPE", notificationType);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context.getApplicationContext());
            // addParentStack adds the parents declared for SplashScreenActivity in the manifest,
            // so Back from the opened activity walks that declared chain.
            stackBuilder.addParentStack(SplashScreenActivity.class);
            stackBuilder.addNextIntent(intent);
            // The notification type is used as the request code, so default notifications of
            // different types keep separate PendingIntents and their own extra.
            displayIntent = stackBuilder.getPendingIntent(notificationType != null ? notificationType : 0, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // The supplied PendingIntent is used as is; notificationType is not attached to it.
            displayIntent = pendingIntentSupplier.get();
        }

        // getSystemService can return null, and the check before notify then posts nothing.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Specify the ID of the channel
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "atome_notification_channel");
        mBuilder.setContentTitle(title)
                .setContentText(message)
                .setContentIntent(displayIntent)
                // automatically removes the notification when the user taps it.
                .setAutoCancel(true)
                // shows the whole message when the notification is expanded
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        mBuilder.setSmallIcon(R.drawable.ic_atome);

        mBuilder.setColor(context.getApplicationContext().getResources().getColor(R.color.dark));

        // Defaults and PRIORITY_MAX only take effect before Android 8.0; from 8.0 the channel's
        // IMPORTANCE_HIGH and vibration pattern apply instead.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);


        //Sending notification
        if (mNotificationManager != null) {
            // A fresh random ID per call normally makes each notification appear alongside earlier
            // ones, since reusing an ID would update the existing notification.
            mNotificationManager.notify(getUniqueNotificationId(), mBuilder.build());
        }
    }

    /**
     * nextInt(bound) excludes the bound, so IDs range from 0 to Integer.MAX_VALUE - 2; two calls
     * can still return the same value.
     */
    public static int getUniqueNotificationId() {
        Random rand = new Random();
        return rand.nextInt(Integer.MAX_VALUE - 1);
    }

    /**
     * Registers the high-importance channel used by sendNotification, using the
     * NotificationChannel API from Android 8.0 (API 26). Re-creating an existing ID only updates
     * name and description, so changed lights, vibration or importance don't reach a channel
     * already on the device.
     */
    public static void createNotificationChannel(Context context) {

        CharSequence name = context.getString(R.string.notification_android_channel_name);
        String description = context.getString(R.string.notification_android_channel_description);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Create the channel
        NotificationChannel mChannel = new NotificationChannel("atome_notification_channel", name, NotificationManager.IMPORTANCE_HIGH);
        mChannel.setDescription(description);

        //Set channel options
        mChannel.setShowBadge(true);
        mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        //Light
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.YELLOW);

        //Vibration
        mChannel.enableVibration(true);
        // Android reads the array as alternating off/on durations starting with a delay: wait 300
        // ms, vibrate 200 ms, pause 500 ms.
        mChannel.setVibrationPattern(new long[]{300, 200, 500});

        //Save the channel
        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Returns at once; the token lookup completes later, and only a successful lookup starts the
     * upload. The success listener runs on the main thread, so the network call is moved into an
     * AsyncTask.
     */
    public static void sendFirebaseToken(Context context) {
        //sending token to the notification web-service
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(instanceIdResult -> {
                    String pushToken = instanceIdResult.getToken();
                    new SendFirebaseTokenTask(context, pushToken).execute();
                });
    }

    /**
     * Uploads the token off the main thread with the user, subscription and mobile IDs from
     * PreferencesUtils; the Context is held weakly so a pending task doesn't keep an activity
     * alive.
     */
    private static class SendFirebaseTokenTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<Context> contextWeakReference;
        private final String pushToken;

        public SendFirebaseTokenTask(Context context, String pushToken) {
            this.contextWeakReference = new WeakReference<Context>(context);
            this.pushToken = pushToken;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // An empty or null token skips the upload. The upload is also skipped when the
            // context has already been collected.
            Context context = this.contextWeakReference.get();
            if (context == null) {
                return null;
            }
            if (!TextUtils.isEmpty(pushToken)) {
                new NotificationWebServiceFirebaseClientAdapter(context.getApplicationContext()).update(pushToken,
                        PreferencesUtils.getInstance().getUserId(context.getApplicationContext()),
                        PreferencesUtils.getInstance().getSubscriptionId(context.getApplicationContext()),
                        PreferencesUtils.getInstance().getMobileId(context.getApplicationContext()));
            }
            return null;
        }
    }

    /**
     * Asks the server whether push is enabled for pushToken on this subscription and mobile. A
     * non-Activity or finishing listener, or being offline, yields false.
     */
    public static class GetSwitchNotificationPushTask extends AsyncTask<Void, Void, Boolean> {
        private String pushToken;
        private WeakReference<NotificationUtilsListener> listenerWeakReference;


        public GetSwitchNotificationPushTask(NotificationUtilsListener listener, String pushToken) {
            this.listenerWeakReference = new WeakReference<>(listener);
            this.pushToken = pushToken;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground, letting the listener
            // show a busy state.
            if (listenerWeakReference.get() != null) {
                listenerWeakReference.get().onNotificationPushTaskInProgress();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // instanceof is false for a collected (null) referent too. The Activity is needed as
            // the Context for the adapter and PreferencesUtils.
            if (listenerWeakReference == null || !(listenerWeakReference.get() instanceof Activity)) {
                return false;
            }
            Activity activity = (Activity) listenerWeakReference.get();
            if (activity == null || (activity.isFinishing() || activity.isDestroyed())) {
                return false;
            }
            NotificationsWebServiceClientAdapter notificationsWebServiceClientAdapter = new NotificationsWebServiceClientAdapter(activity);
            // Offline, no request is made and false is reported, the same as a disabled state.
            if (notificationsWebServiceClientAdapter.isOnline()) {
                return notificationsWebServiceClientAdapter.getPushNotificationState(pushToken,
                        PreferencesUtils.getInstance().getSubscriptionId(activity),
                        PreferencesUtils.getInstance().getMobileId(activity));
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The result is dropped once the activity is gone or finishing, so no callback reaches
            // a dead UI.
            if (listenerWeakReference == null || !(listenerWeakReference.get() instanceof Activity)) {
                return;
            }
            Activity activity = (Activity) listenerWeakReference.get();
            if (activity == null || (activity.isFinishing() || activity.isDestroyed())) {
                return;
            }
            listenerWeakReference.get().onSwitchNotificationPushTaskFinished(result);
        }
    }

    /**
     * Sends the requested on/off state and reports the state the switch should end in. It has the
     * same preconditions as GetSwitchNotificationPushTask, each returning false.
     */
    public static class SetSwitchNotificationPushTask extends AsyncTask<Void, Void, Boolean> {
        private String pushTokenToSend;
        private WeakReference<NotificationUtilsListener> listenerWeakReference;
        private boolean activate;


        public SetSwitchNotificationPushTask(NotificationUtilsListener listener, String pushTokenToSend, boolean activate) {
            this.listenerWeakReference = new WeakReference<>(listener);
            this.activate = activate;
            this.pushTokenToSend = pushTokenToSend;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listenerWeakReference.get() != null) {
                listenerWeakReference.get().onNotificationPushTaskInProgress();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (listenerWeakReference == null || !(listenerWeakReference.get() instanceof Activity)) {
                return false;
            }
            Activity activity = (Activity) listenerWeakReference.get();
            if (activity == null || (activity.isFinishing() || activity.isDestroyed())) {
                return false;
            }

            NotificationsWebServiceClientAdapter notificationsWebServiceClientAdapter = new NotificationsWebServiceClientAdapter(activity);
            if (notificationsWebServiceClientAdapter.isOnline()) {
                return notificationsWebServiceClientAdapter.setPushNotificationState(pushTokenToSend, activate,
                        PreferencesUtils.getInstance().getSubscriptionId(activity),
                        PreferencesUtils.getInstance().getMobileId(activity));
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean resultsWSCall) {
            if (listenerWeakReference == null || !(listenerWeakReference.get() instanceof Activity)) {
                return;
            }
            Activity activity = (Activity) listenerWeakReference.get();
            if (activity == null || (activity.isFinishing() || activity.isDestroyed())) {
                return;
            }
            // A failed or skipped call reports the opposite of the request so the switch can
            // revert. For example, activate true with result false gives
            // onSwitchNotificationPushTaskFinished(false), while success gives true.
            if (!resultsWSCall) {
                listenerWeakReference.get().onSwitchNotificationPushTaskFinished(!activate);
            } else {
                listenerWeakReference.get().onSwitchNotificationPushTaskFinished(activate);
            }

        }
    }


    /**
     * onNotificationPushTaskInProgress comes on the main thread before the background work; the
     * final state arrives only while the listener is an Activity neither finishing nor destroyed.
     */
    public interface NotificationUtilsListener {

        void onNotificationPushTaskInProgress();

        void onSwitchNotificationPushTaskFinished(boolean state);
    }
}
