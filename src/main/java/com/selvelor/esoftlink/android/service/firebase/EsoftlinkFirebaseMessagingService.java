/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. onMessageReceived reads the data
 * payload to decide what a tapped notification opens: the signal price survey for a pricing id,
 * the OTA launcher, or a plain notification type. It then passes the notification body and title,
 * along with that choice, to NotificationUtils. onNewToken re-registers with the server only when
 * a user and a subscription are stored.
 */
package com.selvelor.esoftlink.android.service.firebase;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.NotificationUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.view.ota.OtaLauncherActivity;
import com.selvelor.esoftlink.android.view.pricing_signal.survey.SignalPriceSurveyActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.function.Supplier;

public class EsoftlinkFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "EslFbMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Both stay null unless a data key matches, and NotificationUtils then receives the nulls.
        // Wrapping the intent in a Supplier means the PendingIntent is built only when get() is
        // called.
        Supplier<PendingIntent> intentSupplier = null;
        Integer notificationType = null;
        try {
            if (message.getData().size()>0){
                String specialPricingId = message.getData().getOrDefault("specialPricingId", null);
                String ota = message.getData().getOrDefault("ota", null);
                String notif = message.getData().getOrDefault("notificationType", null);

                // The first matching data key decides what the notification opens
                if (!TextUtils.isNullOrEmpty(specialPricingId) && ConversionUtils.isInteger(specialPricingId)){
                    // For specialPricingId "42", the survey activity receives extra
                    // EXTRA_KEY_SIGNAL_PRICE_ID = 42. A value such as "abc" falls through to the
                    // ota check.
                    int signalPriceId = Integer.parseInt(specialPricingId);

                    intentSupplier = () -> {
                        Intent intent = new Intent(getApplicationContext(), SignalPriceSurveyActivity.class);
                        intent.putExtra("EXTRA_KEY_SIGNAL_PRICE_ID", signalPriceId);
                        // The request code is the low 32 bits of the time when the supplier runs.
                        // Successive notifications usually get different codes, so
                        // FLAG_UPDATE_CURRENT does not overwrite an earlier notification's extras.
                        return PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    };
                }else if (!TextUtils.isNullOrEmpty(ota) && "ble".equals(ota)){
                    intentSupplier = () -> {
                        Intent intent = new Intent(getApplicationContext(), OtaLauncherActivity.class);
                        return PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    };
                }else if (!TextUtils.isNullOrEmpty(notif) && ConversionUtils.isInteger(notif)){
                    // This is reached only when neither earlier key matched. For example, ota
                    // "ble" with notificationType "3" leaves notificationType null.
                    notificationType = Integer.parseInt(notif);
                }

            }
        }catch (Exception e){
            // A failure is logged and swallowed, so the notification is still shown with whatever
            // was set before the error.
            Crashlytics.logException(e);
        }

        // Data-only messages have no notification part, so they show nothing.
        if (message.getNotification() != null) {
            NotificationUtils.sendNotification(getApplicationContext(), message.getNotification().getBody(), message.getNotification().getTitle(), notificationType, intentSupplier);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        sendRegistrationToServer();
    }

    private void sendRegistrationToServer() {
        Context context = getApplicationContext();
        Integer userId = PreferencesUtils.getInstance().getUserId(context.getApplicationContext());
        // Without both a stored user id and a stored subscription id, nothing is sent for the new
        // token.
        if (userId != null && PreferencesUtils.getInstance().getSubscriptionId(context.getApplicationContext()) != null){
            NotificationUtils.sendFirebaseToken(context);
        }
    }


}
