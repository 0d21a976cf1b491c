/*
 * Presents the Linky question screen with yes, no and information actions. Yes reports EL_STEP02_1
 * and opens TestWifiActivity, and no reports EL_STEP02_2 and opens NoLinkyActivity. The
 * information link opens InfoLinkyActivity. Back, from the key or the back view, returns to
 * EligibilityCguActivity.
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

public class LinkyActivity extends 	AppCompatActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eligibility_linky);
		initView();
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, EligibilityCguActivity.class));
		finish();
	}
	
	private void initView() {
		TextView mButtonInfo = findViewById(R.id.linky_informationsubmit);
		Button mButtonYes = findViewById(R.id.button_yes);
		Button mButtonNo = findViewById(R.id.button_no);
		mButtonInfo.setOnClickListener(this);
		mButtonYes.setOnClickListener(this);
		mButtonNo.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		Intent intent = null;
		switch (v.getId()) {
		case R.id.linky_informationsubmit:
			intent = new Intent(this, InfoLinkyActivity.class);
			break;
		case R.id.button_yes:
			// Each answer reports its phase before this screen is left.
			EligibilityUtils.sendEligibilityPhase(EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP02_1);
			intent = new Intent(this, TestWifiActivity.class);
			break;
		case R.id.button_no:
			EligibilityUtils.sendEligibilityPhase(EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP02_2);
			intent = new Intent(this, NoLinkyActivity.class);
			break;
		case R.id.back:
			// Leaves intent null, because onBackPressed already starts the activity and finishes
			// this one.
			onBackPressed();
			break;
		}
		// Only the navigating cases set intent, and each of them finishes this screen.
		if (intent != null) {
			startActivity(intent);
			finish();
		}
	}

}
