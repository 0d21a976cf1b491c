/*
 * Shows the settings list and handles each row by its item id: it opens another screen, a store
 * page, the push toggle or the device reconfiguration flow. Push state is read and written through
 * tasks that take the Firebase instance token, and the listener callbacks here enable, disable and
 * check the switch row. Reconfiguration runs in order: first a confirm dialog, then
 * ErlStateResetter in the background. After that a background HandlerThread polls
 * ErlStateResetterChecker until the state reads as reset, which opens the installation steps and
 * closes this screen.
 */
package com.selvelor.esoftlink.android.view.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.ProbeWebServiceClientAdapter;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.ErrorUtils;
import com.selvelor.esoftlink.android.utils.FlavorUtil;
import com.selvelor.esoftlink.android.utils.NotificationUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.account.non_tde.AccountDeletionActivity;
import com.selvelor.esoftlink.android.view.account.non_tde.AccountMigrationActivity;
import com.selvelor.esoftlink.android.view.account.non_tde.AccountUpdateLoginActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;
import com.selvelor.esoftlink.android.view.contracts.ContractsActivity;
import com.selvelor.esoftlink.android.view.installation.InstallationStepsInfoActivity;
import com.selvelor.esoftlink.android.view.installation.InstallationViewModel;
import com.selvelor.esoftlink.android.view.setting.SettingRowItem.SettingRowItemType;
import com.selvelor.esoftlink.android.view.tutorial.TutorialChoiceActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends ESoftLinkActivity implements AdapterView.OnItemClickListener, SettingListAdapter.SettingListHandler, View.OnClickListener, NotificationUtils.NotificationUtilsListener {

	ListView mListView;

	/**
	 * Thread and handler of the reset poller. killResetChecker sets thread to null, which stops
	 * runnableAfterReset from posting itself again.
	 */
	protected HandlerThread thread;
	protected Handler handler;
	protected ProgressDialog dialog;

	/**
	 * Number of checks the poller has started; it is reset to 0 on each startResetChecker and
	 * stops at 5.
	 */
	private int nbRetryChecker = 0;

	/**
	 * Row ids, returned by the adapter's getItemId. onItemClick switches on these values, not on
	 * positions, which shift when optional rows are left out.
	 */
	private static final int RECONNECT_ATOME_ID = 0;
	private static final int PUSH_NOTIF_ID = 1;
	private static final int LEGAL_ID = 2;
	private static final int FAQ_ID = 3;
	private static final int CONTACT_ID = 4;
	private static final int RATE_APP_ID = 5;
	private static final int TUTORIAL_ID = 6;
	private static final int PERSONAL_DATA = 7;
	private static final int ACCOUNT_MIGRATION = 8;
	private static final int ACCOUNT_UPDATE_LOGIN = 9;
	private static final int ACCOUNT_DELETION = 10;
	private static final int CHANGE_CONTRACT_ID = 11;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_settings);
		configureToolbar((ESoftLinkToolbar) findViewById(R.id.topbar));
		initFields();
	}

	@Override
	protected void onResume(){
		super.onResume();
		InstallationViewModel.INSTANCE.endOta();
		AnalyticsUtil.sendEvent("Parametres","parametres");
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Row order matters: the push switch must be the second row, because the push row's setters
	 * find it by position 1.
	 */
	protected void initFields() {
    	List<SettingRowItem> mSectionsList = new ArrayList<>();
    	mSectionsList.add(new SettingRowItem(RECONNECT_ATOME_ID, getString(R.string.reconnect_atome_wifi), SettingRowItemType.NEXT));
    	mSectionsList.add(new SettingRowItem(PUSH_NOTIF_ID, getString(R.string.push_notification), SettingRowItemType.SWITCH));
		mSectionsList.add(new SettingRowItem(LEGAL_ID, getString(R.string.legal), SettingRowItemType.NEXT));
		mSectionsList.add(new SettingRowItem(FAQ_ID, getString(R.string.faq), SettingRowItemType.NEXT));
		mSectionsList.add(new SettingRowItem(CONTACT_ID, getString(R.string.contact), SettingRowItemType.NEXT));
		mSectionsList.add(new SettingRowItem(RATE_APP_ID, getString(R.string.rate_app), SettingRowItemType.NEXT));
		// The tutorial row is added only for the FR market flavor.
		if (FlavorUtil.isFrMarket()) {
			mSectionsList.add(new SettingRowItem(TUTORIAL_ID, getString(R.string.tutoriel_intro_choice_title), SettingRowItemType.NEXT));
		}
		mSectionsList.add(new SettingRowItem(PERSONAL_DATA, getString(R.string.data_collection_title), SettingRowItemType.NEXT));
		// Account rows appear only for the FR market when isTdeUser is false.
		if (!PreferencesUtils.getInstance().isTdeUser(this) && FlavorUtil.isFrMarket()) {
			mSectionsList.add(new SettingRowItem(ACCOUNT_MIGRATION, getString(R.string.account_migration_title), SettingRowItemType.NEXT));
			mSectionsList.add(new SettingRowItem(ACCOUNT_UPDATE_LOGIN, getString(R.string.account_update_login_title), SettingRowItemType.NEXT));
			mSectionsList.add(new SettingRowItem(ACCOUNT_DELETION, getString(R.string.account_deletion_title), SettingRowItemType.NEXT));
		}
		if(PreferencesUtils.getInstance().getHasMultiSubscription(getApplicationContext())) {
			mSectionsList.add(new SettingRowItem(CHANGE_CONTRACT_ID, getString(R.string.change_contract), SettingRowItemType.NEXT));
		}

		mListView = findViewById(R.id.listView);
		// The activity is both the switch handler and the click listener. The layout id here only
		// goes to the base ArrayAdapter, because getView picks its own layout per row type.
		SettingListAdapter mAdapter = new SettingListAdapter(this, R.layout.settings_list_item_next, mSectionsList, this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		findViewById(R.id.disconnect_tv).setOnClickListener(this);

		// Loads the current push setting once the token is known; this activity implements the
		// listener callbacks below that update the switch row.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener(instanceIdResult -> new NotificationUtils.GetSwitchNotificationPushTask(this, instanceIdResult.getToken()).execute());

    	// Used by startResetChecker and killResetChecker, so both depend on initFields having run.
    	dialog = new ProgressDialog(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.disconnect_tv:
			// Disabled so repeated taps cannot start a second logout task.
			v.setEnabled(false);
			new ApplicationUtils.LogOutAsyncTask(this).execute();
			break;
		}
	}

	@Override
	public void onItemSwitch(int id, boolean state) {
		if(id == PUSH_NOTIF_ID) {
			FirebaseInstanceId.getInstance().getInstanceId()
					.addOnSuccessListener(instanceIdResult -> new NotificationUtils.SetSwitchNotificationPushTask(this, instanceIdResult.getToken(), state).execute());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition, long l) {
		switch ((int)l) {
			case RECONNECT_ATOME_ID:
				reconfigureAlterDialog(this);
				AnalyticsUtil.sendEvent("Parametres/Reconfigurer_Wifi_Atome","parametres");
				break;
			case LEGAL_ID:
				AnalyticsUtil.sendEvent("Parametres/Mentions_legales","parametres");
				startActivity(new Intent(this, SettingsLegalActivity.class));
				break;
			case FAQ_ID:
				AnalyticsUtil.sendEvent("Parametres/FAQ","parametres");
				Intent intent = new Intent(this, SettingsFaqActivity.class);
				intent.putExtra("DISPLAY_DISCONNECTED_ATOME_CATEGORY", true);
				startActivity(intent);
				break;
			case CONTACT_ID:
				AnalyticsUtil.sendEvent("Parametres/Nous_contacter","parametres");
				startActivity(new Intent(this, SettingsContactActivity.class));
				break;
			case RATE_APP_ID:
				AnalyticsUtil.sendEvent("Parametres/Noter_appli","parametres");
				Intent intent1 = new Intent(Intent.ACTION_VIEW);
				// The market URI opens the store app. MyStartActivity returns false when no app
				// can handle it, which triggers the web fallback.
				intent1.setData(Uri.parse("market://details?id=" + getPackageName()));
				if (!MyStartActivity(intent1)) {
					// no store app: fall back to the web page
					intent1.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
					MyStartActivity(intent1);
				}
				break;
			case TUTORIAL_ID:
				AnalyticsUtil.sendEvent("Parametres/tutoriels","parametres");
				startActivity(new Intent(this, TutorialChoiceActivity.class));
				break;
			case PERSONAL_DATA:
				AnalyticsUtil.sendEvent("Parametres/Donnees_Personnelles","parametres");
				startActivity(new Intent(this, SettingsDataCollectionActivity.class));
				break;
			case ACCOUNT_MIGRATION:
				startActivity(new Intent(this, AccountMigrationActivity.class));
				break;
			case ACCOUNT_UPDATE_LOGIN:
				startActivity(new Intent(this, AccountUpdateLoginActivity.class));
				break;
			case ACCOUNT_DELETION:
				startActivity(new Intent(this, AccountDeletionActivity.class));
				break;
			case CHANGE_CONTRACT_ID:
				Intent contractIntent = new Intent(this, ContractsActivity.class);
				contractIntent.putExtra("EXTRA_BACKPRESS",true);
				startActivity(contractIntent);
				break;
			default:
				break;
		}
	}

	/**
	 * Wraps startActivity so that an ActivityNotFoundException becomes a false result instead of a
	 * crash.
	 */
	private boolean MyStartActivity(Intent aIntent) {
	    try
	    {
	        startActivity(aIntent);
	        return true;
	    }
	    catch (ActivityNotFoundException e)
	    {
	        return false;
	    }
	}
	
	/**
	 * Only the positive button starts the reset; the negative one just closes the dialog.
	 */
	private void reconfigureAlterDialog(Context aContext) {
		AlertDialog.Builder AlertBuilder = new AlertDialog.Builder(aContext);
		AlertBuilder.setTitle(getString(R.string.reconfiguration_dialog_title));
		AlertBuilder.setMessage(R.string.reconfiguration_dialog_message);
		AlertBuilder.setIcon(R.mipmap.ic_launcher);
		AlertBuilder.setPositiveButton(getString(R.string.reconfiguration_dialog_yes), (dialogInterface, i) -> {
			reconfigureAtome();
			dialogInterface.dismiss();
		});
		AlertBuilder.setNegativeButton(getString(R.string.reconfiguration_dialog_no), (dialogInterface, i) -> dialogInterface.dismiss());
		AlertDialog alert = AlertBuilder.create();
		alert.show();
	}

	private void reconfigureAtome() {
		new ErlStateResetter(this).execute();
	}


	@Override
	public void onSwitchNotificationPushTaskFinished(boolean isEnable) {
		setPushSwitchSettingRowItem(isEnable);
		enablePushSwitchSettingRowItem(true);
	}

	@Override
	public void onNotificationPushTaskInProgress() {
		enablePushSwitchSettingRowItem(false);
	}

	/**
	 * getChildAt counts the list's current child views. When child 1 does not exist, nothing
	 * changes.
	 */
	public void enablePushSwitchSettingRowItem(boolean aEnable) {
		if (mListView.getChildAt(1) != null ) {
			SwitchCompat s = mListView.getChildAt(1).findViewById(R.id.setting_switch);
			if (s != null ) {
				s.setEnabled(aEnable);
			}
		}
	}

	public void setPushSwitchSettingRowItem(boolean aState) {
		((SettingRowItem) mListView.getItemAtPosition(1)).setSelected(aState);
		if (mListView.getChildAt(1) != null ) {
			SwitchCompat s = mListView.getChildAt(1).findViewById(R.id.setting_switch);
			if (s != null ) {
				s.setChecked(aState);
			}
		}
	}
	
	/**
	 * Marks the connection as reset and the reconfiguration as in progress. It then opens the
	 * installation steps at EXTRA_STEP 3 and finishes, so back does not return here.
	 */
	private void launchNextActivity() {
		PreferencesUtils.getInstance().setHasResettedConnection(this,true);
		Intent intent = new Intent(SettingsActivity.this, InstallationStepsInfoActivity.class);
			PreferencesUtils.getInstance().setIsReconfigurationProcess(this,true);
			intent.putExtra("EXTRA_STEP", 3);
		startActivity(intent);
		finish();
	}


	private void handleError() {
		ErrorUtils.showErrorToast(this, R.string.reconfigure_atome_error, Toast.LENGTH_LONG);
	}


	/**
	 * The first check runs 1000 ms after start on the background thread. The progress dialog stays
	 * up until killResetChecker.
	 */
	public void startResetChecker() {
		nbRetryChecker = 0;

		thread = new HandlerThread("ResetCheckerThread",Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		handler = new Handler(thread.getLooper());
		handler.postDelayed(runnableAfterReset, 1000);

		dialog.setMessage("Initialisation de la reconfiguration");
		dialog.show();
	}

	/**
	 * Clearing queued callbacks before quitting keeps a pending check from running. Setting thread
	 * to null tells runnableAfterReset not to post again.
	 */
	public void killResetChecker() {
		if(handler != null) {
			handler.removeCallbacksAndMessages(null);
			if(thread != null) {
				thread.quitSafely();
			}
			thread = null;
		}
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void killResetCheckerAndLaunchNextActivity() {
		killResetChecker();
		launchNextActivity();
	}

	/**
	 * Runs on the HandlerThread. Runs 1 to 5 each start an ErlStateResetterChecker, at 1, 3, 5, 7
	 * and 9 seconds. The sixth run, at about 11 s, calls killResetChecker, and the null thread
	 * that follows ends the loop.
	 */
	private Runnable runnableAfterReset = new Runnable() {
		@Override
		public void run() {
			// Clears anything queued, so only one pending run exists after the delayed post below.
			handler.removeCallbacksAndMessages(null);
			if(nbRetryChecker < 5) {
				nbRetryChecker = nbRetryChecker + 1;
				new ErlStateResetterChecker(SettingsActivity.this).execute();
			} else {
				killResetChecker();
			}

			if(thread != null) {
				handler.postDelayed(runnableAfterReset, 2000);
			}
		}
	};

	/**
	 * Asks the probe to reset its state, showing its own progress dialog meanwhile.
	 */
	private static class ErlStateResetter extends AsyncTask<Void,Void,Boolean> {

		private ProgressDialog dialog;

		private WeakReference<SettingsActivity> activityReference;
		private ProbeWebServiceClientAdapter probeWebServiceClientAdapter;

		// only retain a weak reference to the activity
		ErlStateResetter(SettingsActivity activity) {
			activityReference = new WeakReference<>(activity);
			probeWebServiceClientAdapter = new ProbeWebServiceClientAdapter(activityReference.get().getApplicationContext());
			dialog = new ProgressDialog(activityReference.get());
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Initialisation de la reconfiguration");
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
				// A return code of 0 counts as success; any other code leads to the error toast.
				return probeWebServiceClientAdapter.resetErlState() == 0;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			Activity activity = activityReference.get();
			// Skips the dialog and the follow-up when the activity is gone or closing.
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
				return;
			}

			if(success != null) {
				dialog.dismiss();
				dialog.cancel();

				// On success the poller takes over, and startResetChecker shows the activity's own
				// dialog.
				if (success) {
					activityReference.get().startResetChecker();
				} else {
					activityReference.get().handleError();
				}
			}
		}
	}
	/**
	 * One poll. It fetches the state from the probe in the background, then checks it on the main
	 * thread. The next screen opens only when the call returned 0 and the stored getErlState value
	 * is also 0; any other result leaves the poller to try again.
	 */
	private static class ErlStateResetterChecker extends AsyncTask<Void,Void,Integer> {

		private WeakReference<SettingsActivity> activityReference;
		private ProbeWebServiceClientAdapter probeWebServiceClientAdapter;

		// only retain a weak reference to the activity
		ErlStateResetterChecker(SettingsActivity activity) {
			activityReference = new WeakReference<>(activity);
			probeWebServiceClientAdapter = new ProbeWebServiceClientAdapter(activityReference.get().getApplicationContext());
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Activity activity = activityReference.get();
			// Returns null without calling the probe when the activity is already gone.
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
				return null;
			}
			return probeWebServiceClientAdapter.getErlState();
		}

		@Override
		protected void onPostExecute(final Integer code) {
			SettingsActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
				return;
			}
			if(code == 0) {
				int stateResult = PreferencesUtils.getInstance()
						.getErlState(activity.getApplicationContext());
				if(stateResult == 0) {
					activity.killResetCheckerAndLaunchNextActivity();
				}
			}
		}
	}

}
