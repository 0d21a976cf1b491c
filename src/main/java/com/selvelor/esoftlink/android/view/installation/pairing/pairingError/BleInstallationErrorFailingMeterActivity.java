/*
 * Error screen for a failing meter. It reads the stored subscription from preferences and shows
 * the probe's PRM in the subtitle. The contact-support button stays disabled, and the subtitle
 * hidden, unless a subscription with a probe is found. Help opens the FAQ screen with category 5
 * expanded.
 */
package com.selvelor.esoftlink.android.view.installation.pairing.pairingError;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.setting.SettingsContactActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

public class BleInstallationErrorFailingMeterActivity extends AppCompatActivity implements View.OnClickListener{

    private TextView tvSubtitle;
    private Button btnNext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_ble_error_failing_meter);

        initFields();

        displayAccountDetails();
    }


    /**
     * The button starts disabled and the subtitle hidden. displayAccountDetails enables and shows
     * them only when subscription data exists.
     */
    protected void initFields(){
        findViewById(R.id.help).setOnClickListener(this);
        tvSubtitle = findViewById(R.id.subtitle);

        findViewById(R.id.back).setOnClickListener(this);
        btnNext = (Button) findViewById(R.id.contact_support_button);
        btnNext.setOnClickListener(this);
        btnNext.setEnabled(false);
        tvSubtitle.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.contact_support_button:
                startActivity(new Intent(this, SettingsContactActivity.class));
                // This screen is finished after starting the contact screen, so going back from
                // there does not return here.
                finish();
                break;
            case R.id.help:
                // Disabled so repeated taps do not open several FAQ screens. It is enabled again
                // in onResume.
                v.setEnabled(false);
                Intent intent = new Intent(this, SettingsFaqActivity.class);
                intent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});  // id  of category
                startActivity(intent);
                break;

        }

    }

    /**
     * With no subscription or no probe, nothing changes and the screen keeps its disabled, hidden
     * state. A null PRM is replaced by the fixed placeholder string as the single format argument.
     */
    public void displayAccountDetails(){
        Subscription subscription = PreferencesUtils.getInstance().getSubscription(getApplicationContext());
        if (subscription != null && subscription.getProbe()!= null ){
            tvSubtitle.setText( String.format( getString(R.string.installation_error_failing_meter_message), subscription.getProbe().getPrm() != null ? subscription.getProbe().getPrm() : "??????????????"));
            btnNext.setEnabled(true);
            tvSubtitle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables help on each resume, after the click handler disabled it.
        findViewById(R.id.help).setEnabled(true);
    }
}
