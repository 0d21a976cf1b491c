/*
 * Shows the advice screen with seven tappable rows and opens AdviceActivity at the page of the row
 * that was tapped. onCreate makes this activity the click listener of each row. onClick maps
 * rl_advice through rl_advice7 to PAGE_INDEX 0 through 6.
 */
package com.selvelor.esoftlink.android.view.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.view.advice.AdviceActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;

public class SettingsAdviceActivity extends ESoftLinkActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_settings_advice);
		// The analytics event is sent once per creation, not per row tap.
		AnalyticsUtil.sendEvent("Nos_conseils", "conseils");
		configureToolbar((ESoftLinkToolbar) findViewById(R.id.topbar));
		findViewById(R.id.rl_advice).setOnClickListener(this);
		findViewById(R.id.rl_advice2).setOnClickListener(this);
		findViewById(R.id.rl_advice3).setOnClickListener(this);
		findViewById(R.id.rl_advice4).setOnClickListener(this);
		findViewById(R.id.rl_advice5).setOnClickListener(this);
		findViewById(R.id.rl_advice6).setOnClickListener(this);
		findViewById(R.id.rl_advice7).setOnClickListener(this);

	}

	@Override
	public void	onClick(View aView) {
		// A new intent is built for every click, and each case adds its own page index, so no
		// extra carries over between taps.
		Intent intent = new Intent(this, AdviceActivity.class);
		switch (aView.getId()) {
			case R.id.rl_advice:
				intent.putExtra("PAGE_INDEX", 0);
				startActivity(intent);
				break;
			case R.id.rl_advice2:
				intent.putExtra("PAGE_INDEX", 1);
				startActivity(intent);
				break;
			case R.id.rl_advice3:
				intent.putExtra("PAGE_INDEX", 2);
				startActivity(intent);
				break;
			case R.id.rl_advice4:
				intent.putExtra("PAGE_INDEX", 3);
				startActivity(intent);
				break;
			case R.id.rl_advice5:
				intent.putExtra("PAGE_INDEX", 4);
				startActivity(intent);
				break;
			case R.id.rl_advice6:
				intent.putExtra("PAGE_INDEX", 5);
				startActivity(intent);
				break;
			case R.id.rl_advice7:
				intent.putExtra("PAGE_INDEX", 6);
				startActivity(intent);
				break;
			case R.id.back:
				onBackPressed();
				break;
		}
	}
}
