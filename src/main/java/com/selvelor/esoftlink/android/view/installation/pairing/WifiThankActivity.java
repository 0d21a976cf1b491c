/*
 * Closing screen of the Wi-Fi pairing: its one button opens PutBackMeterHoodActivity and then
 * finishes this activity.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;

/**
 * End of the pairing: the Atome is on the home Wi-Fi. Continue leads to the meter hood screen,
 * whose back comes here again.
 */
public class WifiThankActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_wifi_thank);

        findViewById(R.id.wifi_thank_button).setOnClickListener(v -> {
            startActivity(new Intent(this, PutBackMeterHoodActivity.class));
            // Called after startActivity, so the next screen has already been requested when this
            // one leaves the task.
            finish();
        });
    }
}
