/*
 * Shows an information screen opened from LinkyActivity. Both the back key and the arrow layout
 * start LinkyActivity again and finish this screen, so onClick simply reuses onBackPressed.
 */
package com.selvelor.esoftlink.android.view.eligibility;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.selvelor.esoftlink.android.R;

public class InfoLinkyActivity extends AppCompatActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_infolinky);
		initView();
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, LinkyActivity.class));
		finish();
	}
	
	private void initView() {
		// The arrow drawable is tinted with the dark primary colour, and only when getDrawable
		// returned a non-null drawable.
		Drawable continueButtonDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_left, null);
		TextView mInfoNoLinky = findViewById(R.id.infolinky_title);
		RelativeLayout mButtonContinu = findViewById(R.id.infolinkyarrow_layout);
		int color = ResourcesCompat.getColor(getResources(), R.color.primary_color_dark, null);
		PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		if(continueButtonDrawable != null) {
			continueButtonDrawable.setColorFilter(porterDuffColorFilter);
		}
		mButtonContinu.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.infolinkyarrow_layout:
				// The arrow layout is the only view given a listener here, and it behaves exactly
				// like the back key.
				onBackPressed();
				break;
			default:
				break;
		}
	}

}
