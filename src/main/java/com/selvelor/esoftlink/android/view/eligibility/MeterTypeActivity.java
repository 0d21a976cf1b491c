/*
 * Lets the user pick a monophase or triphase meter and reports the matching phase. The choice is
 * then sent through EligibilityUtils before OpenLinkyActivity opens. A meter type already cached
 * is reselected on creation by a simulated click, which moves straight on. Back opens
 * WifiLevelOkActivity.
 */
package com.selvelor.esoftlink.android.view.eligibility;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.worker.eligibility.EligibilityPhaseWorker;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

public class MeterTypeActivity extends  AppCompatActivity implements View.OnClickListener {

    /**
     * Starts at 0 and is set by a meter click before launchNextActivity reads it.
     */
    private int meterType = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility_meter_type);
        initView();
        // If the cached type matches either constant, performClick runs onClick: the phase is
        // reported again and the screen advances to OpenLinkyActivity at once. Any other cached
        // value leaves the choice to the user.
        final int cacheMeterType = PreferencesUtils.getInstance().getMeterType(this);
        if(cacheMeterType == Constants.MONOPHASE_METER_TYPE) {
            findViewById(R.id.monophase_meter_iv).performClick();
        } else if(cacheMeterType == Constants.TRIPHASE_METER_TYPE) {
            findViewById(R.id.triphase_meter_iv).performClick();
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, WifiLevelOkActivity.class));
        finish();
    }

    private void initView() {
        findViewById(R.id.monophase_meter_iv).setOnClickListener(this);
        findViewById(R.id.triphase_meter_iv).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.monophase_meter_iv:
                meterType = Constants.MONOPHASE_METER_TYPE;
                // Monophase reports EL_STEP09_1 and triphase reports EL_STEP09_3, each before
                // navigating.
                EligibilityUtils.sendEligibilityPhase(EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP09_1);
                launchNextActivity();
                break;
            case R.id.triphase_meter_iv:
                meterType = Constants.TRIPHASE_METER_TYPE;
                EligibilityUtils.sendEligibilityPhase(EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP09_3);
                launchNextActivity();
                break;
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    public void launchNextActivity() {
        // The chosen type is sent before the next screen opens. This activity finishes, so back
        // from the next screen does not land here.
        EligibilityUtils.sendEligibilityMeterType(meterType);
        Intent intent = new Intent(this, OpenLinkyActivity.class);
        // True for every type but three-phase.
        intent.putExtra("EXTRA_METER_TYPE", (meterType != Constants.TRIPHASE_METER_TYPE));
        startActivity(intent);
        finish();
    }
}
