/*
 * Debug menu screen that opens development pages and clears stored preferences. onCreate lets the
 * parent set up the activity, then wires buttons of the layout returned by getContentView to this
 * activity as their click listener. onClick maps the clicked view id either to an Intent, which is
 * started at the end, or to a preferences reset confirmed with a toast.
 */
package com.selvelor.esoftlink.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.selvelor.esoftlink.android.harmony.view.HarmonyFragmentActivity;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.authenticate.LoginActivity;
import com.selvelor.esoftlink.android.view.consumption.ConsumptionFragment;
import com.selvelor.esoftlink.android.view.download.DataDownloadActivity;
import com.selvelor.esoftlink.android.view.graph.fragment.ConsumptionGraphFragment;
import com.selvelor.esoftlink.android.view.graph.fragment.PowerGraphFragment;
import com.selvelor.esoftlink.android.view.installation.pairing.BleIntroActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleWifiSelectorActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.WifiThankActivity;
import com.selvelor.esoftlink.android.view.installation.wizard.WizardActivity;
import com.selvelor.esoftlink.android.view.price.PriceFragment;
import com.selvelor.esoftlink.android.view.setting.SettingsActivity;
import com.selvelor.esoftlink.android.view.splashscreen.SplashScreenActivity;

/**
 * Debug home page.
 */
public class HomeDebugActivity extends HarmonyFragmentActivity implements
        View.OnClickListener {

    /**
     * Custom action built from the application id, which gives
     * com.selvelor.esoftlink.android.GATTSERVER; an Intent carrying only this action is resolved
     * to whichever activity declares it, not to a named class.
     */
    public static final String INTENT_ACTION_GATT_SERVER = BuildConfig.APPLICATION_ID
            + ".GATTSERVER";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs after super.onCreate because findViewById only finds views once the activity's
        // content view is in place.
        initButtons();
    }

    private void initButtons() {
        /**
         * All development pages
         */
        findViewById(R.id.authenticate_selector_button).setOnClickListener(this);
        // Every button shares this activity as its listener, so onClick can tell them apart only
        // by view id.
        findViewById(R.id.budget_show_button).setOnClickListener(this);
        findViewById(R.id.graph_consumption_button).setOnClickListener(this);
        findViewById(R.id.graph_power_button).setOnClickListener(this);
        findViewById(R.id.price_log_button).setOnClickListener(this);
        findViewById(R.id.settings_button).setOnClickListener(this);
        findViewById(R.id.pairing_wpsintro_button).setOnClickListener(this);
        findViewById(R.id.pairing_wpsthanks_button).setOnClickListener(this);
        findViewById(R.id.pairing_wpserror_button).setOnClickListener(this);
        findViewById(R.id.pairing_support_button).setOnClickListener(this);
        findViewById(R.id.pairing_wifiselector_button).setOnClickListener(this);
        findViewById(R.id.pairing_ble_button).setOnClickListener(this);
        findViewById(R.id.pairing_cnx_button).setOnClickListener(this);
        findViewById(R.id.tutorial_step1_button).setOnClickListener(this);
        findViewById(R.id.wizard_intro_button).setOnClickListener(this);
        findViewById(R.id.wait_button).setOnClickListener(this);

        /**
         * Clear preferences/App data
         */
        findViewById(R.id.preferences_button).setOnClickListener(this);
        // These two buttons reset stored preferences in onClick instead of opening a screen.
        findViewById(R.id.logout_button).setOnClickListener(this);

        /**
         * splashscreen
         */
        findViewById(R.id.splashscreen_button).setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // Stays null unless a case builds an Intent; the check at the end depends on this default.
        Intent intent = null;
        // Switching on R.id values requires them to be compile-time constants, which holds for the
        // resources of an application module.
        switch (view.getId()) {
            /**
             * All development pages
             */
            case R.id.authenticate_selector_button:
                intent = new Intent(this, LoginActivity.class);
                break;
            case R.id.logout_button:
                // Calls clearPreferences, which the toast describes as logging the user out and
                // clearing server preferences; intent stays null, so no screen opens.
                PreferencesUtils.getInstance().clearPreferences(this);
                Toast.makeText(this, "User is logged out and server preferences are cleared", Toast.LENGTH_SHORT).show();
                break;
            case R.id.splashscreen_button:
                intent = new Intent(this, SplashScreenActivity.class);
                break;
            case R.id.pairing_wifiselector_button:
                intent = new Intent(this, BleWifiSelectorActivity.class);
                break;
            case R.id.budget_show_button:
                intent = new Intent(this, ConsumptionFragment.class);
                break;
            case R.id.pairing_ble_button:
                intent = new Intent(this, BleIntroActivity.class);
                break;
            case R.id.pairing_wpsthanks_button:
                intent = new Intent(this, WifiThankActivity.class);
                break;
            case R.id.preferences_button:
                // Calls clearAllPreferences, the wider reset according to its toast; like logout,
                // it opens nothing.
                PreferencesUtils.getInstance().clearAllPreferences(this);
                Toast.makeText(this, "All preferences are cleared", Toast.LENGTH_SHORT).show();
                break;
            case R.id.wizard_intro_button :
                intent = new Intent(this, WizardActivity.class);
                break;
            case R.id.gatt_button:
                // Implicit intent: no component is named, so the system resolves it to the
                // activity registered for INTENT_ACTION_GATT_SERVER.
                intent = new Intent(INTENT_ACTION_GATT_SERVER);
                break;
            case R.id.wait_button :
                intent = new Intent( this, DataDownloadActivity.class);
                break;
            case R.id.graph_consumption_button :
                intent = new Intent( this, ConsumptionGraphFragment.class);
                break;
            case R.id.graph_power_button :
                intent = new Intent( this, PowerGraphFragment.class);
                break;
            case R.id.price_log_button :
                intent = new Intent( this, PriceFragment.class);
                break;
            case R.id.settings_button :
                intent = new Intent( this, SettingsActivity.class);
                break;
        }
        // Ids without a case, and both preference-clearing cases, leave intent null, so tapping
        // them starts nothing.
        if (intent != null)
            startActivity(intent);
    }

    @Override
    protected int getContentView() {
        // Supplies the layout resource for this screen; the button ids looked up in initButtons
        // are expected to exist in it.
        return R.layout.main;
    }

}
