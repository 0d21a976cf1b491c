/*
 * Fills a menu header with the signed-in user's details read from PreferencesUtils, and turns the
 * whole view into one action button. The constructor runs configure right after super, so it needs
 * init to have already filled the three TextView fields. configure picks the name format by seller
 * type and the action by whether the user has several subscriptions: one action opens
 * ContractsActivity, the other starts a logout task bound to the given Activity.
 */
package com.selvelor.esoftlink.android.view.menu.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.view.common.EslView;
import com.selvelor.esoftlink.android.view.contracts.ContractsActivity;

/**
 * View for displaying information related to user connected inside menu.
 *
 * @see R.layout#view_menu_information_profile
 */
public class MenuInfoProfile extends EslView {

	private TextView detailTextView;
	private TextView addressTextView;
	private TextView profileActionTextView;

	public MenuInfoProfile(Activity activity) {
		super(activity);

		configure(activity);
	}

	@Override
	protected void init(Context context, @Nullable AttributeSet attrs) {
		View view = LayoutInflater.from(context).inflate(R.layout.view_menu_information_profile, this);

		detailTextView = view.findViewById(R.id.menu_info_profile_detail);
		addressTextView = view.findViewById(R.id.menu_info_profile_address);
		profileActionTextView = view.findViewById(R.id.menu_info_change_account);
	}

	private void configure(final Activity activity) {

		// Home sellers see only the raw first name. Other users get capitalized first and last
		// names plus their subscription id, merged into one formatted string.
		if (PreferencesUtils.getInstance().isHomeSeller(getContext())) {
			detailTextView.setText(PreferencesUtils.getInstance().getUserFirstName(activity));
		}
		else {
			String firstName = TextUtils.capitalizeWordsOfSentence(PreferencesUtils.getInstance().getUserFirstName(activity));
			String lastName = TextUtils.capitalizeWordsOfSentence(PreferencesUtils.getInstance().getUserLastName(activity));
			detailTextView.setText(getResources().getString(
				R.string.menu_profile_user_names_and_subscription,
				firstName,
				lastName,
				PreferencesUtils.getInstance().getSubscriptionId(activity))
			);
		}

		// The address is capitalized word by word in the same way as the names.
		addressTextView.setText(TextUtils.capitalizeWordsOfSentence(PreferencesUtils.getInstance().getUserAddress(activity)));
		if (PreferencesUtils.getInstance().getHasMultiSubscription(getContext())) {
			activateChangeAccountView();
		}
		else {
			activateLogoutView(activity);
		}

	}

	private void activateChangeAccountView() {
		profileActionTextView.setText(R.string.change_account);
		findViewById(R.id.menu_info_change_account_group).setVisibility(VISIBLE);
		// The listener is set on this whole view, not on the action text, so a tap anywhere on the
		// header triggers it.
		setOnClickListener(view -> {
			Intent intent = new Intent(getContext(), ContractsActivity.class);
			// These extras are matched by plain string keys, so they must agree exactly with the
			// keys the receiving activity reads.
			intent.putExtra("EXTRA_BACKPRESS", true);
			intent.putExtra("EXTRA_SHOW_LOGOUT", true);
			getContext().startActivity(intent);
		});
	}

	private void activateLogoutView(final Activity activity) {
		profileActionTextView.setText(R.string.logout2);
		// Both actions show the same group; only the label and the click action differ.
		findViewById(R.id.menu_info_change_account_group).setVisibility(VISIBLE);
		// The Activity given to the constructor is captured here and handed to the logout task on
		// each tap.
		setOnClickListener(view -> new ApplicationUtils.LogOutAsyncTask(activity).execute());
	}
}
