/*
 * Shows the terms-of-use acceptance screen that starts the eligibility flow, then routes the user
 * on once the terms are accepted. onCreate reads two flags once: whether eligibility may be
 * bypassed, and whether the user is not a TDE user. Every later step branches on these flags: the
 * texts shown, whether the GDPR checkbox appears, the user case code cached and the screen opened
 * next. The submit button stays disabled until the required checkboxes are checked. Submitting
 * caches an EligibilityResult and sends the answers, either directly or after InitNotificationTask
 * fetches notification preferences. The AnswersSentListener callback onAnswersSent then reports a
 * phase and navigates, and for non-TDE users it first posts the CGU acceptance to a web service.
 */
package com.selvelor.esoftlink.android.view.eligibility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.NotificationPreferencesWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.UserWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.account.AccountApiStatus;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;
import com.selvelor.esoftlink.android.data.worker.eligibility.EligibilityPhaseWorker;
import com.selvelor.esoftlink.android.entity.EligibilityResult;
import com.selvelor.esoftlink.android.entity.NotificationPreferences;
import com.selvelor.esoftlink.android.entity.base.Code;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.CommunicationUtils;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.DialogUtils;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.contracts.ContractsActivity;

import java.lang.ref.WeakReference;

import org.joda.time.DateTime;

public class EligibilityCguActivity extends ESoftLinkActivity implements EligibilityUtils.AnswersSentListener {

	private static final String TAG = EligibilityCguActivity.class.getSimpleName();

	/**
	 * Both flags are set once in onCreate and only read afterwards; wherever both matter, the
	 * non-TDE flag is tested before the bypass flag.
	 */
	private boolean isAllowedToBypassEligibility = false;
	private boolean isNonTdeUserRegistrationWithBypassEligibility = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eligibility_cgu);

		isAllowedToBypassEligibility = EligibilityUtils.isUserAllowToInstallWithoutEligibility(this);
		// True for any user that PreferencesUtils does not mark as a TDE user, whatever the bypass
		// flag says.
		isNonTdeUserRegistrationWithBypassEligibility = !PreferencesUtils.getInstance().isTdeUser(this);

		// initForm must run after both flags are set, because it picks texts and the GDPR view
		// from them; EL_STEP00 is reported only when neither flag is set (see
		// sendEligibilityStep).
		initForm();
		sendEligibilityStep(EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP00);
	}

	@Override
	public void onBackPressed() {
		// Back does not return to a previous screen; it starts the asynchronous logout instead.
		logout();
	}

	/**
	 * Initializes the whole view
	 */
	private void initForm()
	{
		ScrollView scrollView = findViewById(R.id.eligibility_cgu_scrollview);
		// Length in pixels of the fade drawn at the scroll view's edges while the terms text
		// scrolls.
		scrollView.setFadingEdgeLength(150);

		Button submitButton = findViewById(R.id.eligibility_submit);
		// The same button goes through all three initializers: texts first, then the disabled
		// state and click handler, then the checkbox listener that alone can enable it again.
		initUserMessageView(submitButton);
		initSubmitButton(submitButton);
		initCguView(submitButton);
		initLogoutView();
		initChangeContractView();
	}

	/**
	 * Selects the appropriate blocking message and submit button texts
	 * @param submitButton
	 */
	private void initUserMessageView(Button submitButton)
	{
		TextView infoView = findViewById(R.id.eligibility_cgu_information);
		TextView infoCplView = findViewById(R.id.eligibility_cgu_information_complement);

		// Branch order matters: a non-TDE user gets the non-TDE texts even when bypass is also
		// allowed. The free-offer and online-client texts apply only when neither flag is set, and
		// only the online-client case shows the complement text.
		if(isNonTdeUserRegistrationWithBypassEligibility)
		{
			infoView.setText(R.string.cgu_non_tde_vad_client_intro_message);
			submitButton.setText(R.string.cgu_non_tde_vad_client_validation_button);
			infoCplView.setVisibility(View.GONE);
		}
		else if(isAllowedToBypassEligibility)
		{
			infoView.setText(R.string.no_eligibility_cgu_intro_message);
			submitButton.setText(R.string.installation_steps_info_button);
			infoCplView.setVisibility(View.GONE);
		}
		else if (PreferencesUtils.getInstance().getIsFreeOffer(getApplicationContext()))
		{
			infoView.setText(R.string.eligibility_cgu_information_free_client);
			infoCplView.setVisibility(View.GONE);
		}
		else
		{
			infoView.setText(R.string.eligibility_cgu_information_online_client);
			infoCplView.setText(R.string.eligibility_cgu_price_online_client);
			infoCplView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Initializes the elements related to CGU and checkboxes (gdpr only for ATOME07)
	 * @param submitButton
	 */
	private void initCguView(View submitButton)
	{
		// String.format fills the resource's placeholder with the terms URL, and the result is
		// rendered as HTML so the link shows formatted.
		String formattedCGULink = String.format(getString(R.string.eligibility_cgu), ConfigApi.getTosUrl());
		TextView cguTextView = findViewById(R.id.eligibility_cgu);
		cguTextView.setText(Html.fromHtml(formattedCGULink));
		// A tap anywhere on the text opens the terms URL in an app that handles ACTION_VIEW. If no
		// such app exists or the launch is refused, the exception is only logged and the screen
		// stays as it is.
		cguTextView.setOnClickListener(v ->
		{
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(ConfigApi.getTosUrl())));
			}
			catch(SecurityException | ActivityNotFoundException e)
			{
				Crashlytics.logException(e);
			}
		});

		CheckBox gdprCheckBox = null;
		// The GDPR checkbox exists only when either flag is set; otherwise it stays null and the
		// listener requires only the CGU checkbox.
		if (isAllowedToBypassEligibility || isNonTdeUserRegistrationWithBypassEligibility)
		{
			gdprCheckBox = (CheckBox) initGdprView();
		}
		CheckBox cguCheckBox = findViewById(R.id.eligibility_cgu_check);
		// One listener is shared by both boxes, so toggling either one re-evaluates both.
		CompoundButton.OnCheckedChangeListener checkListener = initCheckboxListeners(submitButton, cguCheckBox, gdprCheckBox);
		cguCheckBox.setOnCheckedChangeListener(checkListener);
		if (gdprCheckBox != null)
		{
			gdprCheckBox.setOnCheckedChangeListener(checkListener);
		}
	}

	/**
	 * Initializes the GDPR view.
	 *
	 * @return The checkbox displayed in the gdpr view
	 */
	private CheckBox initGdprView() {
		// Made visible here only, and this method is called from initCguView only under a bypass
		// flag.
		findViewById(R.id.eligibility_gdpr_layout).setVisibility(View.VISIBLE);

		String formattedGDPRLink = String.format(getString(R.string.no_eligibility_gdpr_message), ConfigApi.getGdprUrl());
		TextView gdprCheckTextView = findViewById(R.id.eligibility_gdpr_check_text);
		gdprCheckTextView.setText(Html.fromHtml(formattedGDPRLink));
		gdprCheckTextView.setOnClickListener(v ->
		{
			try {
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(ConfigApi.getGdprUrl())));
			}
			catch(SecurityException | ActivityNotFoundException e)
			{
				Crashlytics.logException(e);
			}
		});

		TextView gdprCpltTextView = findViewById(R.id.eligibility_gdpr_cplt_text);
		gdprCpltTextView.setText(Html.fromHtml(getString(R.string.no_eligibility_gdpr_cplt_message)));
		// Tapping the complement text starts a mail to the support address held in a string
		// resource.
		gdprCpltTextView.setOnClickListener(v -> CommunicationUtils.sendMailTo(this, getString(R.string.support_message_mail_link)));

		return findViewById(R.id.eligibility_gdpr_check);
	}

	/**
	 * Enable interaction on the submit button when both checkboxes are checked
	 * @param submitButton
	 * @param cguCheckBox
	 * @param gdprCheckBox (may be null if user has a subscription to ATOME01)
	 * @return Listener to bind on both checkboxes
	 */
	private CompoundButton.OnCheckedChangeListener initCheckboxListeners(View submitButton, CheckBox cguCheckBox, CheckBox gdprCheckBox)
	{
		// The state is recomputed from both boxes rather than from isChecked. For example,
		// checking GDPR while CGU is unchecked leaves the button disabled; with a null GDPR box,
		// the CGU box alone decides.
		return (buttonView, isChecked) -> submitButton.setEnabled(cguCheckBox.isChecked() && (gdprCheckBox == null || gdprCheckBox.isChecked()));
	}

	/**
	 * Initializes the submit button (only enabled when the user checks both CGU and GDPR checkboxes)
	 * @param submitButton
	 */
	private void initSubmitButton(Button submitButton) {
		// Starts disabled; only the listener built by initCheckboxListeners enables it.
		submitButton.setEnabled(false);
		submitButton.setOnClickListener(v -> sendAnswers());
	}

	/**
	 * Initializes the change contract view
	 */
	private void initChangeContractView() {
		TextView changeText = findViewById(R.id.eligibility_changecontract);
		changeText.setPaintFlags(changeText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		// The change-contract link is shown and clickable only for users with several
		// subscriptions, and it opens ContractsActivity with EXTRA_BACKPRESS set to true.
		if(PreferencesUtils.getInstance().getHasMultiSubscription(getApplicationContext())) {
			changeText.setOnClickListener(view -> {
				Intent intent = new Intent(this, ContractsActivity.class);
				intent.putExtra("EXTRA_BACKPRESS", true);
				startActivity(intent);
			});
			changeText.setVisibility(View.VISIBLE);
		} else {
			changeText.setVisibility(View.GONE);
		}
	}

	/**
	 * Initializes the logout view
	 */
	private void initLogoutView() {
		TextView logoutText = findViewById(R.id.eligibility_logout);
		logoutText.setOnClickListener(view -> logout());
	}

	/**
	 * Performs a logout request
	 */
	private void logout(){
		new ApplicationUtils.LogOutAsyncTask(this).execute();
	}

	private void sendEligibilityStep(EligibilityPhaseWorker.ELIGIBILITY_PHASE s) {
		// Phase reporting is skipped in both bypass cases, so EL_STEP00 and EL_STEP01 are sent
		// only in the standard eligibility flow.
		if(!isAllowedToBypassEligibility && !isNonTdeUserRegistrationWithBypassEligibility) {
			EligibilityUtils.sendEligibilityPhase(s);
		}
	}

	/**
	 * Caches the CGU validation result and sends the eligibility answers
	 */
	protected void sendAnswers() {

		// The acceptance time is taken when submit is pressed and cached as the CGU validation
		// date.
		DateTime now = new DateTime();
		EligibilityResult eligibilityInfo = new EligibilityResult();
		eligibilityInfo.setCguValidDate(now);

		CheckBox consumerDataCollectionCheckBox = findViewById(R.id.eligibility_data_collection_check);
		// The data-collection checkbox does not gate the submit button; its state is simply saved.
		PreferencesUtils.getInstance().setUserDataCollectionEnable(this, consumerDataCollectionCheckBox.isChecked());

		// Either flag gives ATOME07 and the standard flow gives ATOME01.
		if(isAllowedToBypassEligibility || isNonTdeUserRegistrationWithBypassEligibility) {
			eligibilityInfo.setUserCaseCode("ATOME07");
		}
		else {
			eligibilityInfo.setUserCaseCode("ATOME01");
		}

		PreferencesUtils.getInstance().setCacheEligibilityResult(eligibilityInfo);

		// Non-TDE users send the answers at once; all others send them from InitNotificationTask's
		// onPostExecute, after the preferences fetch.
		if (isNonTdeUserRegistrationWithBypassEligibility) {
			EligibilityUtils.sendEligibilityAnswers(this, true);
		} else {
			new InitNotificationTask(this).execute();
		}
	}


	@Override
	public void onAnswersSent() {
		sendEligibilityStep(EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP01);
		// Same precedence as elsewhere: non-TDE first, then bypass, and otherwise the standard
		// flow opens LinkyActivity without finishing this activity.
		if(isNonTdeUserRegistrationWithBypassEligibility) {
			sendNonTdeCguValidation(new DateTime());
		} else if(isAllowedToBypassEligibility) {
			Router.gotToNextScreenForAtome07(this);
		} else {
			startActivity(new Intent(this, LinkyActivity.class));
		}
	}

	/**
	 * Sends for non-TDE user the validation last CGU through dedicated API
	 * @param date
	 */
	private void sendNonTdeCguValidation(DateTime date) {
		// The dialog stays up until acceptCGU returns and is dismissed before the result is
		// handled on the UI thread.
		showProgressDialog();
		EslWebServiceTask.execute(() -> {

			// Runs on the EslWebServiceTask thread; the date is sent as Joda's
			// DateTime.toString(), an ISO-8601 text.
			final AccountApiStatus acceptCGUstatus = new UserWebServiceClientAdapter(EligibilityCguActivity.this)
					.acceptCGU(false, date.toString());

			dismissProgressDialog();

			runOnUiThread(() -> {
				// On success the need-CGU-validation preference is cleared and the user goes home.
				// On any other status it is set to true and an information dialog keeps the user
				// on this screen.
				if(acceptCGUstatus.apiStatusCode == Code.SUCCESS) {
					PreferencesUtils.getInstance().setNeedCguValidation(this, false);
					Router.gotoHome(this);
				} else {
					PreferencesUtils.getInstance().setNeedCguValidation(this, true);
					DialogUtils.showDialog(this,
							getString(R.string.alert_information_title),
							getString(R.string.cgu_acceptation_fail),
							getString(R.string.button_ok),
							null);
				}
			});
		});
	}

	/******************************************************************************/
	/********************************--- Others ---********************************/
	/******************************************************************************/
	private static class InitNotificationTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Held weakly so the task does not keep a closed activity alive; both the background step
		 * and the result step re-check that the activity is still running.
		 */
		private WeakReference<Activity> activityWeakReference;
		private final NotificationPreferencesWebServiceClientAdapter adapter;

		InitNotificationTask(Activity activity) {
			activityWeakReference = new WeakReference<>(activity);
			// The adapter is built at construction, while the activity is still referenced.
			adapter = new NotificationPreferencesWebServiceClientAdapter(activityWeakReference.get());
		}

		@Override
		protected Integer doInBackground(Void... lists) {
			Activity activity = activityWeakReference.get();
			if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
				// When offline the fetch is skipped but the result is still 0, so onPostExecute
				// still sends the answers.
				if (adapter.isOnline()) {
					final String subscriptionId = PreferencesUtils.getInstance().getSubscriptionId(activity.getApplicationContext());
					final String mobileId = PreferencesUtils.getInstance().getMobileId(activity.getApplicationContext());

					adapter.get(new NotificationPreferences(), subscriptionId, mobileId);
				}
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer integer) {
			super.onPostExecute(integer);
			Activity activity = activityWeakReference.get();
			// The answers are sent only if the activity outlived the background step.
			if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && integer != null) {
				EligibilityUtils.sendEligibilityAnswers(activityWeakReference.get(), true);
			}
		}
	}
}
