/*
 * Shows the wifi checking steps and reports eligibility phase EL_STEP04 when created. Next goes
 * forward to the meter tips screen and back returns to wifi activation; each path finishes this
 * activity.
 */
package com.selvelor.esoftlink.android.view.eligibility;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.worker.eligibility.EligibilityPhaseWorker;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;

public class CheckWifiStepsActivity extends AppCompatActivity implements View.OnClickListener {

    static final String TAG = "EligibilityCgrts";

    private Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elegibility_checkwifi_steps);

        // This is reported in onCreate, so it is sent again whenever the activity is recreated.
        EligibilityUtils.sendEligibilityPhase(EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP04);

        initView();
    }

    private void initView() {

        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_left, null);

        next = findViewById(R.id.congratulations_next);
        next.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Stays null for back, since onBackPressed already navigates and finishes. There is no
        // default case, so any other id does nothing.
        Intent intent = null;

        int id = v.getId();

        switch (id) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.congratulations_next:
                intent = new Intent(CheckWifiStepsActivity.this, CheckMeterTipsActivity.class);
                break;
        }

        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes explicitly to the wifi activation screen rather than to the previous activity
        // on the stack.
        Intent intent = new Intent(this, ActivationWifiActivity.class);
        startActivity(intent);
        finish();
    }
}
