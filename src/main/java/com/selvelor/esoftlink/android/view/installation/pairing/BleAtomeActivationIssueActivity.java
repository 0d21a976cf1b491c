/*
 * Help screen shown during installation pairing when the Atome is not found. Its three buttons
 * share one click handler: back goes through the normal back handling, next opens
 * BleAtomeActivationIssueReactivationActivity on top of this screen, and help opens the FAQ screen
 * with a list of categories to expand. After the listeners are set, the progress step view is
 * handed to the shared installation view model.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.installation.InstallationViewModel;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

/**
 * Entry of the activation-issue help, opened when no Atome is found: the checks to make, then the
 * reactivation (unplug and plug again) that the next button opens.
 */
public class BleAtomeActivationIssueActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_ble_atome_activation_issue);

        findViewById(R.id.next_button).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);

        // Must run after setContentView, because progress_steps is looked up in the inflated
        // layout and passed to InstallationViewModel.INSTANCE as it is.
        InstallationViewModel.INSTANCE.handleStepViewIfOtaRequested(this, findViewById(R.id.progress_steps));
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.next_button:
                startActivity(new Intent(this, BleAtomeActivationIssueReactivationActivity.class));
                break;
            case R.id.help:
                intent = new Intent(this, SettingsFaqActivity.class);
                // This is the same int array extra that AtomeConnectionActivity's help button
                // sends, so both open the FAQ with the same categories expanded.
                intent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});
                startActivity(intent);
                break;
        }
    }
}
