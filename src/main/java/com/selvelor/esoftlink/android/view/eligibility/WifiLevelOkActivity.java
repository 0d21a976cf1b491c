/*
 * Confirmation screen shown after the Wi-Fi level check. On creation it reports phase EL_STEP08.
 * Next opens MeterTypeActivity, and the left arrow or system back returns to
 * ActivationWifiActivity; each path finishes this screen.
 */
package com.selvelor.esoftlink.android.view.eligibility;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.worker.eligibility.EligibilityPhaseWorker;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;

public class WifiLevelOkActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility_wifilevelok);

        // Reported in onCreate, so the phase is sent again each time the activity is created.
        EligibilityUtils.sendEligibilityPhase(EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP08);

        initView();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, ActivationWifiActivity.class));
        finish();
    }

    private void initView() {
        findViewById(R.id.wifilevelok_next).setOnClickListener(this);
        findViewById(R.id.wifilevelokarrow_left)
                .setOnClickListener(this);
    }

    public void onClick(View v) {
        Intent intent = null;
        // Only Next sets an intent; the arrow goes through onBackPressed, which starts and
        // finishes by itself, so the null check below skips it.
        switch (v.getId()) {
            case R.id.wifilevelok_next:
                intent = new Intent(this, MeterTypeActivity.class);
                break;
            case R.id.wifilevelokarrow_left:
                onBackPressed();
                break;
        }
        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }
}
