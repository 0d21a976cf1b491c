/*
 * Second troubleshooting step, wired only to navigation. Next goes to the automatic Bluetooth
 * selector, the link returns to the reactivation screen and help opens the FAQ. Unlike step 1,
 * neither the next button nor the link finishes this activity, so it stays in the back stack.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.installation.InstallationViewModel;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

public class BleAtomeActivationIssueStep2Activity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_ble_atome_activation_issue_step2);
        initFields();
    }

    /**
     * Allows to declare different notice view and add click listeners for the different buttons
     */
    protected void initFields() {
        View nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);
        View back = findViewById(R.id.back);
        back.setOnClickListener(this);
        View help = findViewById(R.id.help);
        help.setOnClickListener(this);
        View link = findViewById(R.id.link);
        link.setOnClickListener(this);

        // Passes the progress_steps container to the shared InstallationViewModel, which handles
        // it according to its OTA state.
        InstallationViewModel
                .INSTANCE
                .handleStepViewIfOtaRequested(this, (LinearLayout) findViewById(R.id.progress_steps));
    }

    @Override
    public void onClick(View view) {
        Intent currentIntent = null;
        switch (view.getId()) {
            case R.id.back:
                // Calls the inherited back behaviour directly, because this class does not
                // override onBackPressed.
                super.onBackPressed();
                break;
            case R.id.next_button:
                currentIntent = new Intent(BleAtomeActivationIssueStep2Activity.this, BleBtSelectorAutoActivity.class);
                startActivity(currentIntent);
                break;
            case R.id.link:
                currentIntent = new Intent(BleAtomeActivationIssueStep2Activity.this, BleAtomeActivationIssueReactivationActivity.class);
                startActivity(currentIntent);
                break;
            case R.id.help:
                currentIntent = new Intent(this, SettingsFaqActivity.class);
                currentIntent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});
                startActivity(currentIntent);
                break;
        }
    }
}
