/*
 * Asks whether the C1C2 connection is connected or disconnected through two selectable layouts,
 * then reports the phase and opens MonophaseMeterConnectionI1I2Activity with the answer. The next
 * button stays disabled until a layout is chosen. The layouts act as a two-way toggle: the chosen
 * one turns blue with white text and the other is reset to white with grey text. Back opens
 * OpenLinkyActivity with EXTRA_METER_TYPE true, the value MeterTypeActivity sends for any
 * non-triphase meter.
 */
package com.selvelor.esoftlink.android.view.eligibility;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.worker.eligibility.EligibilityPhaseWorker;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;

public class MonophaseMeterConnectionC1C2Activity extends AppCompatActivity implements View.OnClickListener {

    private View layoutConnected;
    private View layoutDisconnected;
    private TextView txtConnected;
    private TextView txtDisconnected;
    private Button btnNext;
    /**
     * Only meaningful after a layout click; the next button cannot be pressed before then, so the
     * default false is never sent unchosen.
     */
    private boolean isC1C2Connected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility_monophase_c1c2);
        initView();
    }

    @Override
    public void onBackPressed() {
        final Intent intent = new Intent(this, OpenLinkyActivity.class);
        intent.putExtra("EXTRA_METER_TYPE", true);
        startActivity(intent);
        finish();
    }

    private void initView() {
        layoutConnected = findViewById(R.id.connected_layout);
        layoutConnected.setOnClickListener(this);
        layoutDisconnected = findViewById(R.id.disconnected_layout);
        layoutDisconnected.setOnClickListener(this);
        txtConnected = findViewById(R.id.connected);
        txtDisconnected = findViewById(R.id.disconnected);
        findViewById(R.id.back).setOnClickListener(this);
        btnNext = findViewById(R.id.mono_c1c2_next_button);
        btnNext.setOnClickListener(this);
        // Disabled until one of the two layouts is tapped.
        btnNext.setEnabled(false);

        // Both options start unhighlighted, so no answer is preselected.
        layoutConnected.setBackgroundResource(R.drawable.bg_meter_connection_white);
        layoutDisconnected.setBackgroundResource(R.drawable.bg_meter_connection_white);
        txtConnected.setTextColor(getResources().getColor(R.color.brownish_grey));
        txtDisconnected.setTextColor(getResources().getColor(R.color.brownish_grey));
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {

            case R.id.back:
                onBackPressed();
                break;
            case R.id.connected_layout:
                layoutConnected.setBackgroundResource(R.drawable.bg_meter_connection_blue);
                layoutDisconnected.setBackgroundResource(R.drawable.bg_meter_connection_white);
                txtConnected.setTextColor(getResources().getColor(R.color.white));
                txtDisconnected.setTextColor(getResources().getColor(R.color.brownish_grey));
                // Picking either layout enables next; picking the same one again only reapplies
                // the same styling.
                btnNext.setEnabled(true);
                isC1C2Connected = true;
                break;
            case R.id.disconnected_layout:
                layoutConnected.setBackgroundResource(R.drawable.bg_meter_connection_white);
                layoutDisconnected.setBackgroundResource(R.drawable.bg_meter_connection_blue);
                txtConnected.setTextColor(getResources().getColor(R.color.brownish_grey));
                txtDisconnected.setTextColor(getResources().getColor(R.color.white));
                btnNext.setEnabled(true);
                isC1C2Connected = false;
                break;
            case R.id.mono_c1c2_next_button:
                // Connected reports EL_STEP11_2 and disconnected reports EL_STEP11_1, and the same
                // boolean is passed to the next screen's newIntent.
                EligibilityUtils.sendEligibilityPhase(isC1C2Connected ? EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP11_2 : EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP11_1);
                intent = MonophaseMeterConnectionI1I2Activity.newIntent(this, isC1C2Connected);
                break;
        }

        // Only the next button sets intent; back navigates and finishes inside onBackPressed, and
        // the layout clicks stay on this screen.
        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }

}
