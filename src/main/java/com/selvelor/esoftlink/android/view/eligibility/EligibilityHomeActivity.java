/*
 * Shows the eligibility home screen, whose continue, restart, logout and change-contract views are
 * all handled by one onClick. The change-contract view appears only for users with several
 * subscriptions. Every navigation finishes this screen. Back opens ThankYouOrderActivity and
 * finishes.
 */
package com.selvelor.esoftlink.android.view.eligibility;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.contracts.ContractsActivity;

public class EligibilityHomeActivity extends AppCompatActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eligibility_home);
		initView();
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, ThankYouOrderActivity.class));
		finish();
	}
	
	private void initView() {
		// The arrow drawable is tinted with the dark primary colour; getDrawable can return null,
		// hence the check before the filter is set.
		Drawable continueButtonDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_left, null);
		TextView mButtonContinu = findViewById(R.id.eligibilityhome_continu);
		TextView mButtonRestart = findViewById(R.id.eligibilityhome_reset);
		TextView mButtonLogout = findViewById(R.id.eligibilityhome_logout);
		TextView mButtonChange = findViewById(R.id.eligibilityhome_changecontract);
		int color = ResourcesCompat.getColor(getResources(), R.color.primary_color_dark, null);
		PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		if(continueButtonDrawable != null) {
			continueButtonDrawable.setColorFilter(porterDuffColorFilter);
		}
		mButtonContinu.setOnClickListener(this);
		mButtonRestart.setOnClickListener(this);
		mButtonLogout.setOnClickListener(this);
		// The change-contract view gets a click listener and is shown only when the user has
		// several subscriptions.
		if (PreferencesUtils.getInstance().getHasMultiSubscription(getApplicationContext())) {
			mButtonChange.setOnClickListener(this);
			mButtonChange.setVisibility(View.VISIBLE);
		}
		else mButtonChange.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		// Continue and restart both open EligibilityCguActivity.
		case R.id.eligibilityhome_continu:
			intent = new Intent(this, EligibilityCguActivity.class);
			break;
		case R.id.eligibilityhome_reset:
			intent = new Intent(this, EligibilityCguActivity.class);
			break;
		case R.id.eligibilityhome_changecontract:
			intent = new Intent(EligibilityHomeActivity.this, ContractsActivity.class);
			intent.putExtra("EXTRA_BACKPRESS", true);
			break;
		// Logout leaves intent null, so this screen is not finished here; the logout task handles
		// what follows.
		case R.id.eligibilityhome_logout:
			new ApplicationUtils.LogOutAsyncTask(EligibilityHomeActivity.this).execute();
			break;
		}
		// Each navigating case finishes this screen, so it does not stay on the back stack.
		if (intent != null) {
			startActivity(intent);
			finish();
		}
	}

}
