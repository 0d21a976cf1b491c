/*
 * Help view whose main button opens the phone dialer on the support number, with back and FAQ
 * buttons beside it. Clicks are ignored once the host activity is finishing or destroyed, and help
 * stays disabled from its click until onResume.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.harmony.view.HarmonyFragment;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

public class BleBtHelpFragment extends HarmonyFragment implements View.OnClickListener {

	private PorterDuffColorFilter darkFilter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_blebthelp, container, false);

		this.initFields(v);

		return v;
	}

	protected void initFields(View v) {

		Button _button = v.findViewById(R.id.blebthelp_button_next); // Main button
		_button.setOnClickListener(this);

		v.findViewById(R.id.back).setOnClickListener(this);
		v.findViewById(R.id.help).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		Intent _intent;
		Activity _activity = getActivity();

		// Guards every branch below, since each one uses the host activity or starts a screen from
		// it.
		if (_activity == null || _activity.isFinishing() || _activity.isDestroyed())
			return;

		switch (v.getId()) {
			case R.id.blebthelp_button_next:
				// Open the dialer with the support number; failures are ignored
				try {
					// Only opens the dialer with the number filled in; if no app handles the
					// action or permission is refused, the exception is swallowed and nothing
					// happens.
					_intent = new Intent(Intent.ACTION_DIAL);
					_intent.setData(Uri.parse(getResources().getString(R.string.support_number)));
					startActivity(_intent);
				} catch (SecurityException securityExceptionThrownByStartActivity) {
				} catch (ActivityNotFoundException activityNotFoundExceptionThrownByStartActivity) {
				}
			break;

			case R.id.back:
				_activity.onBackPressed();
				break;

			case R.id.help:
				// Disabled so repeated taps cannot open the FAQ twice; onResume enables it again.
				v.setEnabled(false);
				_intent = new Intent(_activity, SettingsFaqActivity.class);
				_intent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});
				_activity.startActivity(_intent);
				break;

		}

	}

	@Override
	public void onResume() {
		// Enables help again after the FAQ closes and this view comes back.
		super.onResume();

		// Reactivating the help button
		this.getView().findViewById(R.id.help).setEnabled(true);
	}
}
