/*
 * Describes the pairing steps before Bluetooth pairing starts. When the installation view model
 * reports an OTA request, it swaps in a different title and step texts. The yes button opens the
 * BLE intro screen. Back either ends the OTA and closes this screen, or asks the router for the
 * installation steps.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.installation.InstallationViewModel;

public class PairingStepsInfoActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_pairing_steps_info);

        initFields();
        InstallationViewModel.INSTANCE.handleStepViewIfOtaRequested(this, (LinearLayout) findViewById(R.id.progress_steps));
    }

    private void initFields(){
        findViewById(R.id.yes_button).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        // Only the texts change under OTA. The layout and the listeners are the same in both
        // modes.
        if(InstallationViewModel.INSTANCE.isOtaRequested()) {
            TextView stepsInfoTitleTextView = (TextView) findViewById(R.id.pairing_steps_info_title);
            TextView stepsInfoBluetoothIntroTextView = (TextView) findViewById(R.id.pairing_steps_info_bluetooth_intro);
            TextView stepsInfoBluetoothStepTextView = (TextView) findViewById(R.id.pairing_steps_info_bluetooth_step);
            TextView stepsInfoWifiStepTextView = (TextView) findViewById(R.id.pairing_steps_info_wifi_step);
            TextView stepsInfoConnectionStepTextView = (TextView) findViewById(R.id.pairing_steps_info_connection_step);

            stepsInfoTitleTextView.setText(R.string.pairing_steps_ota_info_title);
            stepsInfoBluetoothIntroTextView.setText(R.string.pairing_steps_ota_intro);
            stepsInfoBluetoothStepTextView.setText(R.string.pairing_steps_ota_step1);
            stepsInfoWifiStepTextView.setText(R.string.pairing_steps_ota_step2);
            stepsInfoConnectionStepTextView.setText(R.string.pairing_steps_ota_step3);

            InstallationViewModel.INSTANCE.handleStepViewIfOtaRequested(this, (LinearLayout) findViewById(R.id.progress_steps));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.yes_button:
                // The intro is started without finishing this screen, so going back from the intro
                // returns here.
                startActivity(new Intent(this, BleIntroActivity.class));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // When an OTA is running or the process is not the standard one, the OTA state is cleared
        // before the default back handling closes this screen. Otherwise the previous activity is
        // skipped, and the router is called with 3 and this activity.
        if(InstallationViewModel.INSTANCE.isOtaRequested() || InstallationViewModel.INSTANCE.isNotStandardProcess(this)){
            InstallationViewModel.INSTANCE.endOta();
            super.onBackPressed();
            return;
        }

        Router.gotoInstallationProcessSteps(3, this);
    }
}
