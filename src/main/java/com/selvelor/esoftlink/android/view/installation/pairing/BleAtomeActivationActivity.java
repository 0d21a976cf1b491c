/*
 * Shows the Atome activation instructions and makes sure no BLE link is open while they are on
 * screen, disconnecting both on resume and when the Bluetooth service binds. From here the next
 * button leads to the automatic selector, help opens the FAQ and the issue link opens the
 * activation troubleshooting screen.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.harmony.view.ConnectionActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

public class BleAtomeActivationActivity extends ConnectionActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_ble_atome_activation);
        // Clears the inherited changeLedColor flag before the fields are wired, so the base class
        // sees the value this screen uses from the start.
        changeLedColor = false;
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
        View issueLink = findViewById(R.id.link_issue);
        issueLink.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Stays null for the back button, which only closes this screen; every other branch builds
        // and starts its own intent.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.next_button:
                intent = new Intent(BleAtomeActivationActivity.this, BleBtSelectorAutoActivity.class);
                startActivity(intent);
                break;
            case R.id.help:
                intent = new Intent(this, SettingsFaqActivity.class);
                // Opens the FAQ with the category whose id is 5 listed in EXPANDED_CATEGORY_IDS;
                // the other pairing screens send the same extra.
                intent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});
                startActivity(intent);
                break;
            case R.id.link_issue:
                intent = new Intent(BleAtomeActivationActivity.this, BleAtomeActivationIssueActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Overrode to disconnect any current BLE connection when the screen is shown
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
    }

    /**
     * Covers the case where the service was not yet bound when onResume ran: mBluetoothLeService
     * was null then, so the disconnect happens here instead.
     */
    @Override
    public void onBluetoothServiceBound() {
        super.onBluetoothServiceBound();

        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }

    }

    @Override
    public void onBackPressed() {
        // Closes only this activity and returns to whatever screen is below it in the task.
        finish();
    }
}
