/*
 * Builds the data-collection settings screen from three HTML-formatted text blocks, each opening
 * another screen when tapped, and one switch that stores the user's data-collection choice. The
 * intro opens the URL returned by ConfigApi.getGdprUrl() in whatever app handles ACTION_VIEW. The
 * option text opens SettingsContactActivity and the final text opens SettingsFaqActivity. Each
 * launch catches SecurityException and ActivityNotFoundException and passes them to
 * Crashlytics.logException instead of crashing. The switch reads and writes through
 * PreferencesUtils and is locked on while isSignalPriceActive is true.
 */
package com.selvelor.esoftlink.android.view.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;

public class SettingsDataCollectionActivity extends ESoftLinkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_data_collection);
        configureToolbar((ESoftLinkToolbar) findViewById(R.id.topbar));
        // intro
        String introMessage = getString(R.string.data_collection_intro_message);
        TextView introTextView = (TextView) findViewById(R.id.setting_data_collection_intro_tv);
        // Html.fromHtml turns the markup in the string resource into styled text; the tap itself
        // is handled by the click listener set on the whole TextView below.
        introTextView.setText(Html.fromHtml(introMessage));
        introTextView.setOnClickListener(v -> {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(ConfigApi.getGdprUrl())));
			} catch (SecurityException | ActivityNotFoundException e) {
				Crashlytics.logException(e);
			}
        });

        // option 1
        String option1Message = getString(R.string.data_collection_option_one);
        TextView option1TextView = (TextView) findViewById(R.id.setting_data_collection_opt1_tv);
        option1TextView.setText(Html.fromHtml(option1Message));
        option1TextView.setOnClickListener(v -> {
			try {
				startActivity(new Intent(SettingsDataCollectionActivity.this, SettingsContactActivity.class));
			} catch (SecurityException | ActivityNotFoundException e) {
				Crashlytics.logException(e);
			}
        });

        // final
        String finalMessage = getString(R.string.data_collection_final_message);
        TextView finalTextView = (TextView) findViewById(R.id.setting_data_collection_final_tv);
        finalTextView.setText(Html.fromHtml(finalMessage));
        finalTextView.setOnClickListener(v -> {
			try {
				Intent aboutIntent = new Intent(SettingsDataCollectionActivity.this, SettingsFaqActivity.class);
				// The extra key and the value 14 must match what SettingsFaqActivity reads, so
				// changing either on only one side breaks the link.
				aboutIntent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{14});
				startActivity(aboutIntent);
			} catch (SecurityException | ActivityNotFoundException e) {
				Crashlytics.logException(e);
			}
        });
        // firebase activation toggle
        SwitchCompat firebaseSwitch = (SwitchCompat) findViewById(R.id.setting_data_collection_opt2_firebase_switch);
        // When isSignalPriceActive is true, the switch is forced on, disabled and dimmed to half
        // opacity, and no listener is attached, so this screen cannot change the stored
        // preference.
        if (PreferencesUtils.getInstance().isSignalPriceActive(this)) {
            firebaseSwitch.setChecked(true);
            firebaseSwitch.setEnabled(false);
            firebaseSwitch.setAlpha(0.5f);
        } else {
            firebaseSwitch.setChecked(PreferencesUtils.getInstance().isUserDataCollectionEnable(this));
            // The initial setChecked runs before the listener is attached, so restoring the stored
            // value does not trigger a write; every later toggle is saved at once.
            firebaseSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> PreferencesUtils.getInstance().setUserDataCollectionEnable(SettingsDataCollectionActivity.this, isChecked));
        }
    }
}
