/*
 * Shows the wrong meter setting error during pairing and offers three actions, each routed by view
 * id in onClick. The user can go back, open the FAQ with one category expanded, or go to the
 * support contact screen. Going to the contact screen also closes this error screen.
 */
package com.selvelor.esoftlink.android.view.installation.pairing.pairingError;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.setting.SettingsContactActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

public class BleInstallationErrorWrongSettingMeterActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = BleInstallationErrorWrongSettingMeterActivity.class.getSimpleName();
    private Button btnNext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_ble_error_wrong_setting_meter);
        initFields();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    protected void initFields() {
        findViewById(R.id.help).setOnClickListener(this);

        findViewById(R.id.back).setOnClickListener(this);
        btnNext = findViewById(R.id.contact_support_button);
        btnNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Goes through the overridden onBackPressed, so the on-screen back button and
                // system back behave the same.
                onBackPressed();
                break;

            case R.id.help:
                // Disabled to stop repeated taps from stacking FAQ screens; it is enabled again
                // in onResume.
                v.setEnabled(false);
                Intent intent = new Intent(BleInstallationErrorWrongSettingMeterActivity.this, SettingsFaqActivity.class);
                // The extra is an int array, so several categories could be expanded; here only
                // category 5 is.
                intent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});
                startActivity(intent);

                break;

            case R.id.contact_support_button:
                Intent intent2 = new Intent(BleInstallationErrorWrongSettingMeterActivity.this, SettingsContactActivity.class);
                startActivity(intent2);
                // Finishing removes this error screen from the back stack, so leaving the contact
                // screen does not return here.
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and on return from the FAQ, undoing the disable done in onClick.
        findViewById(R.id.help).setEnabled(true);
    }
}
