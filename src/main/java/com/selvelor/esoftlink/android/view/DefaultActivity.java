/*
 * Entry activity that turns the extras of its launching intent into at most one stored preference
 * and then opens the splash screen. It sets no layout of its own, and only the first extra that
 * passes its check is recorded.
 */
package com.selvelor.esoftlink.android.view;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;

public class DefaultActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras no preference is written, but the splash screen is still opened below.
        if (getIntent().getExtras() != null) {
            String signalPricingId = getIntent().getExtras().getString("specialPricingId", null);
            String isOTAString = getIntent().getExtras().getString("ota", null);
            String notificationType = getIntent().getExtras().getString("notificationType", null);
            // The checks run in order and stop at the first match. For example, extras with
            // specialPricingId "12" and ota "ble" record only the survey id 12, while a
            // non-numeric specialPricingId falls through to the later checks.
            if (!TextUtils.isEmpty(signalPricingId) && ConversionUtils.isInteger(signalPricingId)) {
                PreferencesUtils.getInstance().setSignalPriceSurveyId(getApplicationContext(), signalPricingId);
            } else if(!com.selvelor.esoftlink.android.utils.TextUtils.isNullOrEmpty(isOTAString) && "ble".equals(isOTAString)) {
                PreferencesUtils.getInstance().setShouldStartOtaAtStart(this, true);
            } else if(!com.selvelor.esoftlink.android.utils.TextUtils.isNullOrEmpty(notificationType) && ConversionUtils.isInteger(notificationType)) {
                PreferencesUtils.getInstance().setNotificationTypeRedirection(this, Integer.parseInt(notificationType));
            } else {
                PreferencesUtils.getInstance().setHasClickedOnNotification(getApplicationContext(), true);
            }
        }
        // Runs on every launch, whichever branch above was taken.
        Router.gotoSplashScreen(this);
    }


}
