/*
 * Moves the user between the app's screens through static helpers that build an Intent, attach
 * extras and start the target activity. Most helpers go through startActivity, which replaces the
 * intent's flags with NEW_TASK and CLEAR_TASK; the two-argument form also finishes a calling
 * Activity, so the new screen is left alone in its task. The helpers that call
 * activity.startActivity directly add no flags and keep the caller on the back stack. Routing
 * reads state from the PreferencesUtils singleton, and several helpers write flags there that
 * later routing reads. gotoHome hands off to GotoHomeTask, which refreshes update and
 * decomposition data in the background and then walks an ordered chain of checks to open exactly
 * one screen.
 */
package com.selvelor.esoftlink.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.HomeDebugActivity;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.api.ApiStatus;
import com.selvelor.esoftlink.android.data.app_resources.AppVersionUpdate;
import com.selvelor.esoftlink.android.data.app_resources.ResourceWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.decomposition.UsagesDecomposition;
import com.selvelor.esoftlink.android.data.repository.EslPeriodicCallRepository;
import com.selvelor.esoftlink.android.entity.base.Code;
import com.selvelor.esoftlink.android.utils.preferences.VadAuthToken;
import com.selvelor.esoftlink.android.view.account.non_tde.AccountEmailVerificationActivity;
import com.selvelor.esoftlink.android.view.account.non_tde.AccountRegistrationActivity;
import com.selvelor.esoftlink.android.view.account.non_tde.AccountUpdatePasswordActivity;
import com.selvelor.esoftlink.android.view.alert.preferences.ManageAlertActivity;
import com.selvelor.esoftlink.android.view.alert.preferences.ManageAlertFragment;
import com.selvelor.esoftlink.android.view.authenticate.LoginActivity;
import com.selvelor.esoftlink.android.view.authenticate.ResetPassActivity;
import com.selvelor.esoftlink.android.view.eligibility.CheckWifiLevelActivity;
import com.selvelor.esoftlink.android.view.eligibility.CongratulationsEligibilityActivity;
import com.selvelor.esoftlink.android.view.eligibility.EligibilityCguActivity;
import com.selvelor.esoftlink.android.view.eligibility.ThankYouOrderActivity;
import com.selvelor.esoftlink.android.view.eligibility.WaitEligibilityResponseActivity;
import com.selvelor.esoftlink.android.view.home.HomeActivity;
import com.selvelor.esoftlink.android.view.home_seller.HomeSellerMenuActivity;
import com.selvelor.esoftlink.android.view.home_seller.HomeSellerUtils;
import com.selvelor.esoftlink.android.view.installation.InstallationStepsInfoActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleBtConfirmPairingActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleBtConnectionActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleBtHelpActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.WaitResetConnectionActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.WifiThankActivity;
import com.selvelor.esoftlink.android.view.installation.wizard.WizardActivity;
import com.selvelor.esoftlink.android.view.meter_detection.MeterDetectionActivity;
import com.selvelor.esoftlink.android.view.ota.OtaLauncherActivity;
import com.selvelor.esoftlink.android.view.pricing_signal.survey.SignalPriceSurveyActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;
import com.selvelor.esoftlink.android.view.splashscreen.SplashScreenActivity;
import com.selvelor.esoftlink.android.view.trial.TrialDialogFragment;
import com.selvelor.esoftlink.android.view.tutorial.InstallAndTrackActivity;
import com.selvelor.esoftlink.android.view.tutorial.TutorialActivity;

import java.lang.ref.WeakReference;
import java.util.Arrays;

@SuppressWarnings("PMD.ExcessiveImports")
public class Router {

    /**
     * Private constructor, so the class serves only as a holder for static helpers.
     */
    private Router() {
    }

    public static void gotoDebug(Context context) {
        Intent intent = new Intent(context, HomeDebugActivity.class);
        // Passing false keeps the calling activity alive, while the three-argument overload still
        // clears the task through its flags.
        startActivity(context, intent, false);
    }


    public static void gotoSplashScreen(Context context) {

        Intent intent = new Intent(context, SplashScreenActivity.class);
        // The two-argument overload clears the task and finishes the caller, so the back button
        // cannot return to the previous screen.
        startActivity(context, intent);
    }

    public static void showFaqPage(Activity activity, int[] questionIds) {
        Intent intent = new Intent(activity, SettingsFaqActivity.class);
        intent.putExtra("EXPANDED_CATEGORY_IDS", questionIds);
        // Started directly with no flags, so the caller stays on the back stack and back returns
        // to it; the id array reaches the FAQ screen as EXTRA "EXPANDED_CATEGORY_IDS".
        activity.startActivity(intent);
    }

    public static void gotoLogin(Context context) {
        // Delegates with logout false, so the calling activity is not finished.
        gotoLogin(context, false);
    }


    public static void gotoLogin(Context context, boolean logout) {
        // A null context would make the Intent constructor fail, so the call becomes a no-op.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("EXTRA_LOGOUT", logout);

        // Because LoginActivity is an Activity, this test is true only when the caller is not
        // already a LoginActivity, so login never relaunches itself; otherwise the status
        // preference is cleared first, and the caller is finished only when logout is true.
        if (!(context instanceof Activity) || !(context instanceof LoginActivity)) {
            PreferencesUtils.getInstance().clearStatusReference(context);
            startActivity(context, intent, logout);
        }

    }

    public static void gotoRegister(Context context) {
        Intent intent = new Intent(context, AccountRegistrationActivity.class);
        startActivity(context, intent);
    }

    public static void gotoUpdatePassword(Context context) {
        Intent intent = new Intent(context, AccountUpdatePasswordActivity.class);
        startActivity(context, intent);
    }

    public static void gotohelp(Context context) {
        Intent intent = new Intent(context, BleBtHelpActivity.class);
        startActivity(context, intent);
    }

    /**
     * The step number travels as EXTRA_STEP; other helpers in this class send 1, 3 or 4.
     */
    public static void gotoInstallationProcessSteps(int step, Context context) {

        Intent intent = new Intent(context, InstallationStepsInfoActivity.class);
        intent.putExtra("EXTRA_STEP", step);

        startActivity(context, intent);
    }

    public static void gotoLoginReset(Context context, String mail) {
        Intent intent = new Intent(context, ResetPassActivity.class);
        intent.putExtra("filled_mail", mail);

        startActivity(context, intent);

    }

    public static void gotoLoginResetSuccess(Context context, String mail) {
        // Unlike gotoLogin, this neither clears the status preference nor skips when the caller is
        // already the login screen; the two-argument start finishes the caller.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("filled_mail", mail);
        startActivity(context, intent);
    }

    public static void gotoEligibility(Context context) {
        String eligibilityResult = ApplicationUtils.getLastEligibilityResult(context, PreferencesUtils.getInstance().getSubscription(context));
        Intent intent = null;
        // The last eligibility code picks the screen: "ATOME04" leads to the congratulations
        // screen, "ATOME05" to the order thank-you screen, and any other value, null included, to
        // the terms screen.
        if (eligibilityResult != null && eligibilityResult.equals("ATOME04")) {
            intent = new Intent(context, CongratulationsEligibilityActivity.class);

            // Requires a stored subscription with a probe; EXTRA_METER_TYPE is true only when the
            // probe's meter type equals 1.
            if (PreferencesUtils.getInstance().getSubscription(context).getProbe().getMeterType() == 1) {
                intent.putExtra("EXTRA_METER_TYPE", true);
            } else {
                intent.putExtra("EXTRA_METER_TYPE", false);
            }

        } else if (eligibilityResult != null && eligibilityResult.equals("ATOME05")) {
            intent = new Intent(context, ThankYouOrderActivity.class);
        } else {
            intent = new Intent(context, EligibilityCguActivity.class);
        }

        startActivity(context, intent);
    }

    public static void gotoWaitForSN(Context context) {

        Intent intent = new Intent(context, WaitEligibilityResponseActivity.class);
        startActivity(context, intent);

    }

    public static void gotoInstallationStepFirstScreen(Context context) {
        // Used by GotoHomeTask for TDE users who have not seen the quiz or who may bypass
        // eligibility with "ATOME06".
        startActivity(context, new Intent(context, InstallAndTrackActivity.class));
    }

    public static void gotoQuestions(Context context, WizardActivity.WizardOrigin origin) {
        // The intent built by WizardActivity.newIntent has its flags replaced by startActivity
        // before launch.
        startActivity(context, WizardActivity.newIntent(context, origin));
    }

    public static void gotoEmailVerification(Context context) {
        startActivity(context, new Intent(context, AccountEmailVerificationActivity.class));
    }

    public static void gotoHomeSellerMenu(Context context) {
        startActivity(context, new Intent(context, HomeSellerMenuActivity.class));
    }


    public static void gotoResetBleConnection(Context context) {
        startActivity(context, new Intent(context, WaitResetConnectionActivity.class));
    }

    static void gotoTutorial(Context context) {
        // Package-private and reached from GotoHomeTask when the tutorial has not been shown yet.
        startActivity(context,
                TutorialActivity.newIntent(context, TutorialActivity.TutorialType.GENERAL_WITH_EXPERT_MODE, 0));
    }

    public static void gotoConfirmAtomeBtPaired(Activity activity, String bleDeviceAddress, String bleDeviceName) {
        // Started without flags and without finishing the caller, so the pairing screen can be
        // backed out of.
        Intent intent = new Intent(activity, BleBtConfirmPairingActivity.class);
        intent.putExtra("device_address", bleDeviceAddress);
        intent.putExtra("device_name", bleDeviceName);
        activity.startActivity(intent);
    }

    public static void gotoAtomeBtConnection(Activity activity, String bleDeviceAddress, String bleDeviceName, boolean finishCaller) {
        Intent intent = new Intent(activity, BleBtConnectionActivity.class);
        intent.putExtra("device_address", bleDeviceAddress);
        intent.putExtra("device_name", bleDeviceName);
        activity.startActivity(intent);
        // The caller decides whether its own screen stays on the back stack under the connection
        // screen.
        if (finishCaller) {
            activity.finish();
        }
    }


    public static void gotoHome(Activity activity) {
        // Returns at once; the screen is chosen and started later, from the task's background
        // work.
        new GotoHomeTask(activity).execute();
    }


    public static void gotoWifiThank(Context context) {

        // Home sellers also get the pairing recorded through HomeSellerUtils.
        if (PreferencesUtils.getInstance().isHomeSeller(context)) {
            HomeSellerUtils.setErlPaired(context, true);
        }

        // Marking a connection as chosen and clearing the reset flag makes the next GotoHomeTask
        // run skip both the connection-selection and the reset-connection branches.
        PreferencesUtils.getInstance().setHasSelectConnection(context, true);
        PreferencesUtils.getInstance().setHasResettedConnection(context, false);
        startActivity(context, new Intent(context, WifiThankActivity.class));
    }


    public static void gotoAlertList(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        // Extra "Tab to start" set to 2 asks HomeActivity to open on its alert tab.
        intent.putExtra("Tab to start", 2);
        // Clearing the flag first stops GotoHomeTask from sending the user back to the alert list
        // on the next home routing.
        PreferencesUtils.getInstance().setHasClickedOnNotification(context, false);
        startActivity(context, intent);
    }

    public static void gotoMeterDetection(Context context) {
        startActivity(context, new Intent(context, MeterDetectionActivity.class));
    }


    public static void gotoManagerAlerts(Activity activity, FragmentManager fragmentManager, int expandedCategory) {

        // Either reference missing means neither the dialog nor the activity can be shown, so
        // nothing happens.
        if (activity == null || fragmentManager == null) {
            return;
        }

        // After the trial ends, the trial dialog of type ALERT appears in place of the alert
        // settings screen.
        if (PreferencesUtils.getInstance().hasTrialEnded(activity)) {
            TrialDialogFragment.showDialog(fragmentManager, TrialDialogFragment.TrialType.ALERT, true);
        } else {
            Intent intent = new Intent(activity, ManageAlertActivity.class);
            // EXTRA_EXPAND_NONE (-1) is not sent, so the alert screen opens with nothing
            // expanded; consumption (0) and power (1) are.
            if (expandedCategory >= 0) {
                // Values 0 and up are forwarded, for example 1 expands the power category; -1
                // leaves the extra absent.
                intent.putExtra(ManageAlertFragment.EXTRA_EXPAND_CATEGORY, expandedCategory);
            }
            activity.startActivity(intent);
        }
    }
    public static void gotToNextScreenForAtome07(Activity activity) {
        // A null or empty serial number means the device is not known yet, so the waiting screen
        // opens; otherwise installation resumes at step 4.
        if (PreferencesUtils.getInstance().getSerialNumber(activity) == null || PreferencesUtils.getInstance().getSerialNumber(activity).equals("")) {

            gotoWaitForSN(activity);

        } else {

            Intent intent = new Intent(activity, InstallationStepsInfoActivity.class);
            intent.putExtra("EXTRA_STEP", 4);

            startActivity(activity, intent);

        }
    }

    public static void gotToSignalPriceSurvey(Activity activity, String signalPriceId) {
        try {
            Intent intent = new Intent(activity, SignalPriceSurveyActivity.class);
            // Integer.parseInt throws for a null or non-numeric id, as in "12a"; the catch logs it
            // to Crashlytics and no screen opens.
            intent.putExtra("EXTRA_KEY_SIGNAL_PRICE_ID", Integer.parseInt(signalPriceId));
            activity.startActivity(intent);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static void gotToEligibilityCheckWifi(Activity activity, EligibilityUtils.WifiStatus errorWifi) {
        String wifiSsid = null;
        Intent intent = new Intent(activity, CheckWifiLevelActivity.class);
        intent.putExtra("EXTRA_WIFI_LEVEL_ERROR_CASE", errorWifi);

        // The current SSID is read only for the wrong-network error, so the check screen can show
        // which network the phone is on.
        if (errorWifi == EligibilityUtils.WifiStatus.ERROR_WIFI_WRONG_NETWORK) {
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                wifiSsid = wifiManager.getConnectionInfo().getSSID();
            }
        }
        // When the SSID could not be read, the extra is left out rather than sent as null.
        if (wifiSsid != null) {
            intent.putExtra("EXTRA_WIFI_ACTIVE_NETWORK", wifiSsid);
        }
        activity.startActivity(intent);
        // The caller is finished so back does not return to the screen that found the Wi-Fi
        // problem.
        activity.finish();
    }

    public static void gotToCoreHome(Activity activity) {

        // Resets the periodic call repository before the main home screen starts.
        EslPeriodicCallRepository.getInstance(activity.getApplication()).reset();

        Intent intent = new Intent(activity, HomeActivity.class);
        int currentCount = PreferencesUtils.getInstance().getLaunchCount(activity);


        boolean hasRatedNewAppVersion = PreferencesUtils.getInstance().getHasRatedNewVersionOfApp(activity);
        // The last entry of RATING_LAUNCH_STEP doubles as the repeat interval for the rating
        // prompt.
        int stepSize = Constants.RATING_LAUNCH_STEP[Constants.RATING_LAUNCH_STEP.length - 1];


        // The prompt shows only before the new version is rated and never on count 0, which would
        // otherwise pass the modulo test; with a step of 20, counts 20, 40 and 60 pass, while
        // count 30 does not.
        if (!hasRatedNewAppVersion &&
                currentCount > 0 &&
                (Arrays.asList(Constants.RATING_LAUNCH_STEP).contains(currentCount)
                        || (currentCount % stepSize) == 0)) {
            intent.putExtra("SHOW_RATING", true);
        } else {
            intent.putExtra("SHOW_RATING", false);
        }
        // The count is stored after the check, so this launch is judged on the value it found; a
        // count of 19 is tested as 19 and saved as 20.
        PreferencesUtils.getInstance().setLaunchCount(activity, ++currentCount);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(activity, intent);
    }

    public static void gotToBleOta(Activity activity) {

        activity.startActivity(new Intent(activity, OtaLauncherActivity.class));

    }

    public static void startActivity(Context context, Intent intent) {

        // Null input makes the call a no-op rather than a crash.
        if (context == null || intent == null) {
            return;
        }
        // Delegating with finish true means the calling Activity is always finished by this
        // overload.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(context, intent, true);
    }

    public static void startActivity(Context context, Intent intent, boolean finish) {

        if (context == null || intent == null) {
            return;
        }

        // setFlags replaces any flags the caller set, so every intent routed here clears the task;
        // NEW_TASK is also what Android requires when starting from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Only an Activity can be finished; an application context, as passed from GotoHomeTask,
        // is left as is.
        context.startActivity(intent);

        if (finish && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    private static boolean isUserAllowedToByPassEligibilityAndValidCGU(Context context) {
        String lastEligibilityResult = ApplicationUtils
                .getLastEligibilityResult(context, PreferencesUtils.getInstance().getSubscription(context));

        // True only for the code "ATOME06", in any letter case, when the device has never been
        // configured; TDE users then skip eligibility and go to the first installation screen.
        return "ATOME06".equalsIgnoreCase(lastEligibilityResult)
                && hasAtomeNeverBeenConfigured(context);
    }

    private static boolean isUserAllowedToByPassEligibilityAndInstallAtome(Context context) {
        String lastEligibilityResult = ApplicationUtils
                .getLastEligibilityResult(context, PreferencesUtils.getInstance().getSubscription(context));

        // Same test as the "ATOME06" check but for "ATOME07", which sends TDE users to the
        // serial-number wait or step 4.
        return "ATOME07".equalsIgnoreCase(lastEligibilityResult)
                && hasAtomeNeverBeenConfigured(context);
    }

    private static boolean hasAtomeNeverBeenConfigured(Context context) {
        // A missing ERL state counts as -1, so a never-set state passes the below-2 test.
        int erlState = PreferencesUtils.getInstance().getErlState(context) == null ?
                -1 : PreferencesUtils.getInstance().getErlState(context);
        // Both conditions must hold: a state of 0 or 1 with an empty or null pairing date; a state
        // of 2 or any stored pairing date means configured.
        return erlState < 2
                && TextUtils.isEmpty(PreferencesUtils.getInstance().getPairingDate(context));
    }

    private static class GotoHomeTask extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the activity weakly so the background task does not keep a closed screen in
         * memory.
         */
        private WeakReference<Activity> contextReference;

        GotoHomeTask(Activity context) {
            contextReference = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // If the activity has been collected, the task ends without navigating.
            if (contextReference.get() != null) {

                Activity activity = contextReference.get();
                Context context = contextReference.get().getApplicationContext();

                ResourceWebServiceClientAdapter resourceAdapter = new ResourceWebServiceClientAdapter(contextReference.get());

                // While offline none of the checks run and no screen opens.
                if (resourceAdapter.isOnline()) {

                    //
                    // *** Check for an application update at the very beginning of the process ***
                    //

                    AppVersionUpdate update = resourceAdapter.checkUpdateApplicationVersion();
                    // The update check result is stored for other screens to read.
                    PreferencesUtils.getInstance().saveLastAppVersionUpdate(contextReference.get(), update);


                    SubscriptionWebServiceClientAdapter subscriptionAdapter = new SubscriptionWebServiceClientAdapter(contextReference.get());
                    // Check usage decomposition
                    ApiStatus result = subscriptionAdapter.getUsagesDecomposition();
                    // Access starts false so a failed or empty response leaves decomposition off;
                    // it turns on only for a success status with a non-empty list of periods.
                    PreferencesUtils.getInstance().setUserAccessToDecomposition(contextReference.get(), false);

                    if (result != null && Code.isSuccess(result.apiStatusCode) && result.successBody != null &&
                            ((UsagesDecomposition) result.successBody).periods != null &&
                            !((UsagesDecomposition) result.successBody).periods.isEmpty()) {

                        PreferencesUtils.getInstance().setUserAccessToDecomposition(contextReference.get(), true);
                    }

                    //Is Home Seller
                    if (PreferencesUtils.getInstance().isHomeSeller(context)) {
                        // A home seller whose ERL is paired and whose stored auth token
                        // HomeSellerUtils reports as the bypass token goes to meter detection
                        // until that is validated, then to core home; any other home seller gets
                        // the seller menu.
                        VadAuthToken vadAuthToken = PreferencesUtils.getInstance().getVadAuthToken(contextReference.get());

                        if (vadAuthToken.erlPaired && HomeSellerUtils.isUserBypassTokenUsed(contextReference.get(), PreferencesUtils.getInstance().getAuthToken(contextReference.get()))) {
                            if (!vadAuthToken.meterDetectionValidated) {
                                gotoMeterDetection(activity);
                            } else {
                                gotToCoreHome(activity);
                            }
                        } else {
                            gotoHomeSellerMenu(context);
                        }

                    } else if (PreferencesUtils.getInstance().isCguValidationNeeded(context)) {
                        // The remaining branches run in order and the first match wins, so a
                        // pending terms check outranks password update, registration, email
                        // verification and all later steps.
                        gotoEligibility(context);

                    } else if (PreferencesUtils.getInstance().isPasswordUpdateNeeded(context)) {
                        gotoUpdatePassword(context);

                    } else if (PreferencesUtils.getInstance().isNonTdeUserNeedRegistration(context)) {
                        gotoRegister(context);

                    } else if (PreferencesUtils.getInstance().isEmailValidationNeeded(context)) {
                        gotoEmailVerification(context);

                    } else if (isUserAllowedToByPassEligibilityAndValidCGU(context) && PreferencesUtils.getInstance().isTdeUser(context)) {
                        // Tested before the auth-token check, so a TDE user with "ATOME06" and an
                        // unconfigured device goes straight to installation.
                        gotoInstallationStepFirstScreen(activity);

                    } else if (isUserAllowedToByPassEligibilityAndInstallAtome(context) && PreferencesUtils.getInstance().isTdeUser(context)) {

                        gotToNextScreenForAtome07(activity);

                    } else if (PreferencesUtils.getInstance().getAuthToken(context) == null) {
                        // Without an auth token the user must sign in; logout true finishes the
                        // calling activity.
                        gotoLogin(activity, true);

                    } else if (!PreferencesUtils.getInstance().hasCheckedEligibility(context)
                            && PreferencesUtils.getInstance().isTdeUser(context)) {

                        // A TDE user who has not yet checked eligibility is sent to the screen
                        // matching the last eligibility code.
                        gotoEligibility(activity);

                    } else if ((PreferencesUtils.getInstance().getSerialNumber(context) == null
                            || PreferencesUtils.getInstance().getSerialNumber(context).equals(""))
                            && PreferencesUtils.getInstance().isTdeUser(context)) {

                        // For TDE users only, a missing or empty serial number sends them to wait
                        // for it.
                        gotoWaitForSN(activity);
                    } else if (!PreferencesUtils.getInstance().hasShowQuiz(context)) {

                        // Non-TDE users in the French market with a validated meter detection
                        // start the wizard; other non-TDE users start at installation step 1, and
                        // TDE users see the first installation screen.
                        if (!PreferencesUtils.getInstance().isTdeUser(context))
                            if (FlavorUtil.isFrMarket() && PreferencesUtils.getInstance().isMeterDetectionValidated(context)) {
                                gotoQuestions(context, WizardActivity.WizardOrigin.NON_TDE_INSTALLATION);
                            } else {
                                gotoInstallationProcessSteps(1, context);
                            }
                        else {
                            gotoInstallationStepFirstScreen(activity);
                        }

                    } else if (!PreferencesUtils.getInstance().hasSelectConnection(context)) {

                        // Connection not chosen yet: non-TDE users resume at installation step 3
                        // and TDE users at step 1.
                        Intent intent = new Intent(activity, InstallationStepsInfoActivity.class);

                        if (!PreferencesUtils.getInstance().isTdeUser(context)) {
                            intent.putExtra("EXTRA_STEP", 3);
                        } else {
                            intent.putExtra("EXTRA_STEP", 1);
                        }

                        startActivity(activity, intent);

                    } else if (PreferencesUtils.getInstance().hasResettedConnection(context)) {
                        // A pending connection reset sends the user to the reset-wait screen;
                        // gotoWifiThank clears that flag.
                        gotoResetBleConnection(activity);

                    } else if (!PreferencesUtils.getInstance().isTdeUser(context) && !PreferencesUtils.getInstance().isMeterDetectionValidated(context)) {
                        // Non-TDE users without validated meter detection must complete it before
                        // the tutorial or home.
                        gotoMeterDetection(activity);

                    } else if (!PreferencesUtils.getInstance().hasShowTuto(context)) {
                        gotoTutorial(activity);

                    } else if (PreferencesUtils.getInstance().hasClickedOnNotification(context)) {
                        // A notification tap recorded earlier opens the alert list, which clears
                        // the flag.
                        gotoAlertList(activity);

                    } else {
                        // With every setup step done, the main home screen opens with the rating
                        // check applied.
                        gotToCoreHome(activity);
                    }
                }
            }
            // AsyncTask requires a return value; the result is unused because all work happens as
            // navigation side effects.
            return null;
        }
    }
}
