/*
 * Hosts the alert preferences screen. onCreate inflates the layout holding the preferences
 * fragment, sets up the toolbar and sends an analytics event. onStart asks that fragment to
 * request the preferences, so they are fetched again each time the activity becomes visible.
 */
package com.selvelor.esoftlink.android.view.alert.preferences;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;

public class ManageAlertActivity extends ESoftLinkActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_manage_alert);
        ESoftLinkToolbar toolbar = findViewById(R.id.toolbar);
        configureToolbar(toolbar);

        AnalyticsUtil.sendEvent("Gerer_mes_alertes", "alertes");
    }

    @Override
    protected void onStart() {
        super.onStart();

        FragmentManager manager = getSupportFragmentManager();
        if (manager != null) {
            // The fragment is found by its layout id; if none is found, no request is made.
            ManageAlertFragment manageAlertFragment = (ManageAlertFragment) manager.findFragmentById(R.id.fragment_preferences);
            if (manageAlertFragment != null) {
                manageAlertFragment.getAlertPreferencesRequest();
            }
        }
    }
}
