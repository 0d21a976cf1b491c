/*
 * Screen in the eligibility flow where the user says whether the three-phase meter's C1/C2
 * contacts are connected by tapping one of two tiles. A tap highlights that tile, stores the
 * answer in isC1C2Connected and enables Next. Next reports the matching eligibility phase and
 * passes the answer to TriphaseMeterConnectionI1I2Activity, then finishes this screen. Back, from
 * the system button or the on-screen arrow, returns to OpenLinkyActivity.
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

public class TriphaseMeterConnectionC1C2Activity extends AppCompatActivity implements View.OnClickListener {

    private View layoutConnected;
    private View layoutDisconnected;
    private TextView txtConnected;
    private TextView txtDisconnected;
    private Button btnNext;
    /**
     * The default false is never read on its own, because Next stays disabled until a tile is
     * tapped and each tile sets this field.
     */
    private boolean isC1C2Connected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility_triphase_c1c2);

        initView();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, OpenLinkyActivity.class);
        // The false flag goes back to OpenLinkyActivity, and finishing here keeps this screen off
        // the back stack.
        intent.putExtra("EXTRA_METER_TYPE", false);

        startActivity(intent);
        finish();
    }

    private void initView() {
        layoutConnected = findViewById(R.id.connected_layout);
        layoutConnected.setOnClickListener(this);
        layoutDisconnected = findViewById(R.id.disconnected_layout);
        layoutDisconnected.setOnClickListener(this);
        txtConnected = (TextView) findViewById(R.id.connected);
        txtDisconnected = (TextView) findViewById(R.id.disconnected);
        findViewById(R.id.back).setOnClickListener(this);

        btnNext = (Button) findViewById(R.id.tri_c1c2_next_button);
        btnNext.setOnClickListener(this);
        // Next stays disabled until a tile is tapped, so the user cannot move on without an
        // answer.
        btnNext.setEnabled(false);

        // Both tiles start white with grey text, which shows that nothing is selected yet.
        layoutConnected.setBackgroundResource(R.drawable.bg_meter_connection_white);
        layoutDisconnected.setBackgroundResource(R.drawable.bg_meter_connection_white);
        txtConnected.setTextColor(getResources().getColor(R.color.brownish_grey));
        txtDisconnected.setTextColor(getResources().getColor(R.color.brownish_grey));
    }

    public void onClick(View v) {
        Intent intent = null;

        // Only the Next branch builds an intent; the tile and back branches leave it null, so the
        // shared start-and-finish step below is skipped for them.
        switch (v.getId()) {
            case R.id.connected_layout:
                layoutConnected.setBackgroundResource(R.drawable.bg_meter_connection_blue);
                layoutDisconnected.setBackgroundResource(R.drawable.bg_meter_connection_white);
                txtConnected.setTextColor(getResources().getColor(R.color.white));
                txtDisconnected.setTextColor(getResources().getColor(R.color.brownish_grey));
                btnNext.setEnabled(true);
                isC1C2Connected = true;
                break;
            case R.id.back:

                this.onBackPressed();

                break;
            case R.id.disconnected_layout:
                layoutConnected.setBackgroundResource(R.drawable.bg_meter_connection_white);
                layoutDisconnected.setBackgroundResource(R.drawable.bg_meter_connection_blue);
                txtConnected.setTextColor(getResources().getColor(R.color.brownish_grey));
                txtDisconnected.setTextColor(getResources().getColor(R.color.white));
                btnNext.setEnabled(true);
                isC1C2Connected = false;
                break;
            case R.id.tri_c1c2_next_button:
                // A connected answer reports EL_STEP11_2 and a disconnected one EL_STEP11_1,
                // before the screen moves on.
                EligibilityUtils.sendEligibilityPhase(isC1C2Connected ? EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP11_2 : EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP11_1);

                // The answer travels as an extra so the next screen can choose matching pictures.
                intent = TriphaseMeterConnectionI1I2Activity.newIntent(this, isC1C2Connected);

                break;
        }

        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }
}
