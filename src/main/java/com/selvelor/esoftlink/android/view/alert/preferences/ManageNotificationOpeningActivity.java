/*
 * Invisible entry point used when a notification is opened. It records that a notification was
 * clicked and stores the notification type from the intent, or -1 when none is given. It then
 * starts the splash screen and finishes at once.
 */
package com.selvelor.esoftlink.android.view.alert.preferences;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.splashscreen.SplashScreenActivity;

public class ManageNotificationOpeningActivity extends AppCompatActivity {

    public static final String EXTRA_NOTIFICATION_TYPE = "EXTRA_NOTIFICATION_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferencesUtils.getInstance().setHasClickedOnNotification(getApplicationContext(), true);
        // The redirection is reset to -1 first, so an intent without data leaves no type from an
        // earlier notification.
        PreferencesUtils.getInstance().setNotificationTypeRedirection(this, -1);

        if(getIntent() != null){

            // Missing extra yields -1, the same value as the reset above.
            int notificationType = getIntent().getIntExtra(EXTRA_NOTIFICATION_TYPE,-1);
            PreferencesUtils.getInstance().setNotificationTypeRedirection(this, notificationType);
        }

        Intent startIntent = new Intent(getApplicationContext(), SplashScreenActivity.class);
        startActivity(startIntent);

        // Finishing right after startActivity leaves only the splash screen on the back stack from
        // this launch.
        finish();
    }

}
