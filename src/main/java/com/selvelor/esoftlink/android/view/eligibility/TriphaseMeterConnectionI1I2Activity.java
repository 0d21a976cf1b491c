/*
 * Next screen of the three-phase flow, asking whether the I1/I2 contacts are connected once the
 * C1/C2 answer is known. It reads the C1/C2 answer from its launch intent only to choose the two
 * tile pictures. A tile tap highlights it, records connected and enables Next. Next reports the
 * phase, writes a user case code into the cached EligibilityResult, saves it and sends the
 * answers. When onAnswersSent is called back, the same connected value picks the result screen.
 * Back returns to a fresh C1/C2 screen.
 */
package com.selvelor.esoftlink.android.view.eligibility;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.worker.eligibility.EligibilityPhaseWorker;
import com.selvelor.esoftlink.android.entity.EligibilityResult;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

public class TriphaseMeterConnectionI1I2Activity extends AppCompatActivity implements View.OnClickListener, EligibilityUtils.AnswersSentListener {

    /**
     * newIntent and initView both use this key, so the picture choice depends on them staying in
     * step.
     */
    private static final String EXTRA_C1C2_CONNECTED = "extra_c1c2_connected";

    private View layoutConnected;
    private View layoutDisconnected;
    private TextView txtConnected;
    private TextView txtDisconnected;
    private Button btnNext;
    /**
     * Starts true, but Next is disabled until a tile sets it, so onClick and onAnswersSent only
     * ever see a value the user chose.
     */
    private boolean connected = true;

    /**
     * Builds the launch intent carrying the C1/C2 answer, so callers get the extra that initView
     * reads without building it themselves.
     */
    public static Intent newIntent(Context context, boolean isC1C2Connected) {
        Intent intent = new Intent(context, TriphaseMeterConnectionI1I2Activity.class);
        intent.putExtra(EXTRA_C1C2_CONNECTED, isC1C2Connected);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eligibility_triphase_i1i2);

        initView();
    }

    @Override
    public void onBackPressed() {

        // The C1/C2 screen starts fresh without its earlier answer, so its tiles are unselected
        // and its Next button is disabled again.
        startActivity(new Intent(this, TriphaseMeterConnectionC1C2Activity.class));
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

        btnNext = (Button) findViewById(R.id.tri_i1i2_next_button);
        btnNext.setOnClickListener(this);
        btnNext.setEnabled(false);

        layoutConnected.setBackgroundResource(R.drawable.bg_meter_connection_white);
        layoutDisconnected.setBackgroundResource(R.drawable.bg_meter_connection_white);
        txtConnected.setTextColor(getResources().getColor(R.color.brownish_grey));
        txtDisconnected.setTextColor(getResources().getColor(R.color.brownish_grey));

        Bundle args = null;

        // With no extras, the pictures set in the layout stay in place.
        if (getIntent() != null) {
            args = getIntent().getExtras();
        }

        if (args != null) {
            // A missing key reads as false and gives the C1/C2-disconnected pictures; for example,
            // a true extra selects the two tri_i1i2_*_c1c2_connected images.
            if (args.getBoolean(EXTRA_C1C2_CONNECTED, false)) {
                ((AppCompatImageView) findViewById(R.id.disconnected_iv)).setImageResource(R.drawable.tri_i1i2_disconnected_c1c2_connected);
                ((AppCompatImageView) findViewById(R.id.connected_iv)).setImageResource(R.drawable.tri_i1i2_connected_c1c2_connected);
            } else {
                ((AppCompatImageView) findViewById(R.id.disconnected_iv)).setImageResource(R.drawable.tri_i1i2_disconnected_c1c2_disconnected);
                ((AppCompatImageView) findViewById(R.id.connected_iv)).setImageResource(R.drawable.tri_i1i2_connected_c1c2_disconnected);
            }
        }
    }

    public void onClick(View v) {

        // The cached result is read on every click, although only the Next branch uses it.
        EligibilityResult eligibilityResult = PreferencesUtils.getInstance().getCacheEligibilityResult();

        switch (v.getId()) {
            case R.id.connected_layout:
                connected = true;
                layoutConnected.setBackgroundResource(R.drawable.bg_meter_connection_blue);
                layoutDisconnected.setBackgroundResource(R.drawable.bg_meter_connection_white);
                txtConnected.setTextColor(getResources().getColor(R.color.white));
                txtDisconnected.setTextColor(getResources().getColor(R.color.brownish_grey));
                btnNext.setEnabled(true);
                break;
            case R.id.disconnected_layout:
                connected = false;
                layoutConnected.setBackgroundResource(R.drawable.bg_meter_connection_white);
                layoutDisconnected.setBackgroundResource(R.drawable.bg_meter_connection_blue);
                txtConnected.setTextColor(getResources().getColor(R.color.brownish_grey));
                txtDisconnected.setTextColor(getResources().getColor(R.color.white));
                btnNext.setEnabled(true);
                break;
            case R.id.back:
                this.onBackPressed();

                break;
            case R.id.tri_i1i2_next_button:
                // A connected answer reports EL_STEP12_2 and a disconnected one EL_STEP12_1.
                EligibilityUtils.sendEligibilityPhase(connected ? EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP12_2 : EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP12_1);

                if (connected) {
                    eligibilityResult.setUserCaseCode("ATOME03");
                } else {
                    eligibilityResult.setUserCaseCode("ATOME04");
                }

                // The updated case code is saved to the cache before sendEligibilityAnswers is
                // called.
                PreferencesUtils.getInstance().setCacheEligibilityResult(eligibilityResult);

                // This activity implements AnswersSentListener and is passed in here; navigation
                // waits for onAnswersSent rather than happening on this click.
                EligibilityUtils.sendEligibilityAnswers(this, true);
                break;
        }
    }

    @Override
    public void onAnswersSent() {

        Intent intent;

        if (connected) {
            intent = new Intent(this, SorryActivity.class);
        } else {
            intent = new Intent(this, CongratulationsEligibilityActivity.class);
        }

        intent.putExtra("EXTRA_METER_TYPE", false);

        startActivity(intent);
        finish();
    }
}
