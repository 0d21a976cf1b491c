/*
 * Fills a Bluetooth error view: it styles four text views, shows the message from the host
 * activity's "BLEError" extra, and routes clicks to retry, FAQ help, contact or back. Help is
 * disabled while the FAQ opens and is enabled again in onResume.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.harmony.view.HarmonyFragment;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.view.installation.verification.LinkyOpeningVideoActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsContactActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

public class BleBtErrorFragment extends HarmonyFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_blebterror, container, false);

		this.initFields(v);

		return v;
	}

	protected void initFields(View v) {

		TextView _tv[] = new TextView[4];
		FontUtils _utils = FontUtils.getInstance();

		_tv[0] = v.findViewById(R.id.blebterror_title);
		_tv[1] = v.findViewById(R.id.blebterror_content);
		_tv[2] = v.findViewById(R.id.blebterror_errorname);
		_tv[3] = v.findViewById(R.id.blebterror_retry);

		// Book weight is the default for all four; the title, retry label and error name are
		// overridden right after.
		for (TextView tv : _tv)
			tv.setTypeface(_utils.getGothamRoundedBook());

		_tv[0].setTypeface(_utils.getGothamRoundedBold()); // Title
		_tv[2].setTypeface(_utils.getGothamRoundedLight()); // Error name
		_tv[3].setTypeface(_utils.getGothamRoundedBold());

		// Reads the host activity's intent, so the host must be started with a "BLEError" extra;
		// without it the error name is blank.
		_tv[2].setText(getActivity().getIntent().getStringExtra("BLEError"));

		v.findViewById(R.id.blebterror_retry).setOnClickListener(this);

		v.findViewById(R.id.help).setOnClickListener(this);
		v.findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		// Help is disabled on click to stop repeated FAQ launches; resuming enables it again.
		super.onResume();
		// Reactivating the help button
		this.getView().findViewById(R.id.help).setEnabled(true);
	}

	@Override
	public void onClick(View v) {
		Intent _intent = null;
		Activity _activity = getActivity();

		switch (v.getId()) {
			// Opens LinkyOpeningVideoActivity without finishing the current screen.
			case R.id.blebterror_retry:
				_intent = new Intent(getActivity(), LinkyOpeningVideoActivity.class);
				getActivity().startActivity(_intent);
				break;

			case R.id.help:
				// Stays disabled until onResume, so a second tap cannot open the FAQ again.
				v.setEnabled(false);
				_intent = new Intent(_activity, SettingsFaqActivity.class);
				_intent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});
				_activity.startActivity(_intent);
				break;
			case R.id.bleerror_contact:
				_intent = new Intent(getActivity(), SettingsContactActivity.class);
				getActivity().startActivity(_intent);
				break;
			case R.id.back:
				// Hands back to the host activity's own back handling.
				_activity.onBackPressed();
				break;
		}
	}
}
