/*
 * Handles the app's session flow: signing in, choosing and caching a subscription, signing out,
 * plus a few background checks and external launches. Sign-in runs in AuthenticateAsyncTask, whose
 * onPostExecute branches on user type and subscription count. For the chosen subscription it calls
 * getSubscriptionDetails, which copies the subscription's fields into the PreferencesUtils
 * singleton and then routes home. Sign-out runs LogOutAsyncTask, which ends the session in the
 * background and then calls logoutUser to clear preferences and return to login. Each task holds
 * its Activity, Context or listener through a weak reference and checks the activity is still
 * alive before touching the UI.
 */
package com.selvelor.esoftlink.android.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.ProbeWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.UserWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.data.api.HttpClientBuilderFactory;
import com.selvelor.esoftlink.android.data.repository.EslPeriodicCallRepository;
import com.selvelor.esoftlink.android.data.worker.EslWorkManager;
import com.selvelor.esoftlink.android.entity.MobileInformation;
import com.selvelor.esoftlink.android.entity.NtfUserPreferences;
import com.selvelor.esoftlink.android.entity.Probe;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.entity.User;
import com.selvelor.esoftlink.android.utils.roles.RoleManager;
import com.selvelor.esoftlink.android.utils.roles.Type;
import com.selvelor.esoftlink.android.view.contracts.ContractsActivity;
import com.selvelor.esoftlink.android.view.home_seller.HomeSellerUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationUtils {

    /**
     * Copies the expert-mode flag from the stored notification preferences into the user's
     * expert-mode setting. It uses the entry whose mobile id matches this device's id, ignoring
     * case, and whose subscription id equals the subscription's id. Nothing is written when the
     * subscription, context, list or mobile id is null, or when no entry matches. If several
     * entries match, each one is written in list order, so the last one wins.
     */
    private static void saveExpertModeStatus(Context context, Subscription subscription) {
        final ArrayList<NtfUserPreferences> ntfPreferenceList = PreferencesUtils.getInstance().getNtfUserPreferences(context);

        if (subscription != null && context != null && ntfPreferenceList != null) {
            String uid = PreferencesUtils.getInstance().getMobileId(context);
            if (uid != null) {
                for (NtfUserPreferences preferences : ntfPreferenceList) {
                    if (uid.equalsIgnoreCase(preferences.getMobile_id())) {
                        if (subscription.getId() == preferences.getSubscription_id()) {
                            PreferencesUtils.getInstance().setUserExpertModeOn(context, preferences.isExpert_mode());
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes the given subscription the active one. It assigns role actions, writes the
     * subscription's fields and its probe's fields into preferences, sends analytics properties
     * and the push token, and finally routes to the home screen. The subscription and its probe
     * must be non-null, because both are dereferenced at the start.
     */
    public static void getSubscriptionDetails(final Activity activity, final Subscription subscription, final String cid) {
        final Probe probe = subscription.getProbe();
        final int rate = probe.getRate();
        final Boolean wifiActivated = probe.isWifi();
        final Boolean showQuiz = subscription.isWizardPassed();

        // check roles
        RoleManager.assignActions(activity.getApplicationContext(), subscription);

        // A non-null cid overrides the subscription's own customer id. For example, a null cid
        // means subscription.getCustomerId() is stored as the CID.
        final String mCid = cid == null ? subscription.getCustomerId() : cid;

        PreferencesUtils.getInstance().setCID(activity.getApplicationContext(), mCid);
        PreferencesUtils.getInstance().setSubscription(activity.getApplicationContext(), subscription);
        PreferencesUtils.getInstance().setSerialNumber(activity.getApplicationContext(), subscription.getSerialNumber());
        PreferencesUtils.getInstance().setSubscriptionId(activity.getApplicationContext(), subscription.getReference());
        PreferencesUtils.getInstance().setSubscriptionType(activity.getApplicationContext(), subscription.getType());
        PreferencesUtils.getInstance().setFirmwareVersion(activity.getApplicationContext(), probe.getFirmwareVersion());
        // Stored as the inverse of isOnline, so an offline subscription is recorded as a free
        // offer.
        PreferencesUtils.getInstance().setIsFreeOffer(activity.getApplicationContext(), !subscription.isOnline());
        PreferencesUtils.getInstance().setMeterType(activity.getApplicationContext(), probe.getMeterType());
        PreferencesUtils.getInstance().setPairingDate(activity.getApplicationContext(), subscription.getPairingDate());
        PreferencesUtils.getInstance().setRssiForSubscription(activity.getApplicationContext(), probe.getRssi());
        // set as green offer
        PreferencesUtils.getInstance().setIsGreenOffer(activity.getApplicationContext(),subscription.isGreen());
        //send user properties
        AnalyticsUtil.sendUserProperties(PreferencesUtils.getInstance().isUserDataCollectionEnable(activity.getApplicationContext()) ? subscription.getReference() : null, subscription.isGreen());
        //send firebase push token
        NotificationUtils.sendFirebaseToken(activity.getApplicationContext());
        PreferencesUtils.getInstance().setPrm(activity.getApplicationContext(), probe.getPrm());
        // A non-zero probe rate is stored here. A zero rate stores the probe's wifi flag instead.
        if (rate != 0) {
            PreferencesUtils.getInstance().setRate(activity.getApplicationContext(), rate);
        } else {
            PreferencesUtils.getInstance().setActivatedWifi(activity.getApplicationContext(), wifiActivated);
        }
        // Runs after both branches, so a zero rate also replaces any rate stored earlier.
        PreferencesUtils.getInstance().setRate(activity.getApplicationContext(), rate);
        PreferencesUtils.getInstance().setHasShowQuiz(activity.getApplicationContext(), showQuiz);
        PreferencesUtils.getInstance().setErlState(activity.getApplicationContext(), subscription.getErlState());
        // Cleared first so that a value left over from an earlier subscription cannot survive. It
        // is set back to true just below only for a paired subscription whose ERL state is
        // disconnected.
        PreferencesUtils.getInstance().setHasResettedConnection(activity.getApplicationContext(), false);
        // Read before the eligibility branch. It is null for a non-TDE user, which sends that user
        // into the "not checked" branch.
        final String eligibilityResult = getLastEligibilityResult(activity.getApplicationContext(), subscription);
        PreferencesUtils.getInstance().setHasSelectConnection(activity.getApplicationContext(), subscription.isErlPaired());
        if (subscription.isErlPaired() && subscription.getErlState() == Constants.ERL_STATE_DISCONNECTED) {
            PreferencesUtils.getInstance().setHasResettedConnection(activity.getApplicationContext(), true);
        }

        // Eligibility counts as checked only when the last result is one of the five listed codes,
        // compared ignoring case. Any other value, including null, marks it as unchecked. The
        // checked branch passes the subscription's eligibility result to the cache even when it is
        // null. The unchecked branch replaces the cache only with a non-null result.
        if (!("ATOME07".equalsIgnoreCase(eligibilityResult)) && !("ATOME06".equalsIgnoreCase(eligibilityResult))
                && !("ATOME08".equalsIgnoreCase(eligibilityResult)) && !("ATOME09".equalsIgnoreCase(eligibilityResult))
                && !("ATOME05".equalsIgnoreCase(eligibilityResult))) {
            PreferencesUtils.getInstance().setHasCheckedEligibility(activity.getApplicationContext(), false);
            if (subscription.getEligibilityResult() != null) {
                PreferencesUtils.getInstance().setCacheEligibilityResult(subscription.getEligibilityResult());
            }
        } else {
            PreferencesUtils.getInstance().setHasCheckedEligibility(activity.getApplicationContext(), true);
            PreferencesUtils.getInstance().setCacheEligibilityResult(subscription.getEligibilityResult());
        }

        PreferencesUtils.getInstance().setSubscribedOrderTrackingURL(activity.getApplicationContext(), subscription.getOrderTrackingURL());
        PreferencesUtils.getInstance().saveHousingComparatorPreferences(activity.getApplicationContext(), subscription);
        PreferencesUtils.getInstance().setUserAddress(activity.getApplicationContext(), probe.getUserProfileAddress());

        // The flag is true only when no last name is stored, the user is not a TDE user, and the
        // user is not a home seller. For example, an empty last name for a non-TDE, non-seller
        // user gives true; any stored last name gives false.
        PreferencesUtils.getInstance().setNonTdeUserNeedRegistration(activity, !(!TextUtils.isEmpty(PreferencesUtils.getInstance().getUserLastName(activity))
                || PreferencesUtils.getInstance().isTdeUser(activity)) && !PreferencesUtils.getInstance().isHomeSeller(activity));

        PreferencesUtils.getInstance().setIsMeterDetectionValidated(activity.getApplicationContext(), probe.isValidated_meter());

        PreferencesUtils.getInstance().saveCalendarInformation(activity.getApplicationContext(), subscription.getPeriodsAsString());

        // save expert mode preferences
        saveExpertModeStatus(activity.getApplicationContext(), subscription);

        // we need a date time for dot notification
        if (PreferencesUtils.getNewHCAndRTENotifDateTime(activity.getApplicationContext()) == null) {
            // The timestamp is written only when none is stored. Later logins therefore keep the
            // first recorded time rather than moving it forward. The two blocks below follow the
            // same rule.
            PreferencesUtils.setNewHCAndRTENotifDateTime(activity.getApplicationContext(), new DateTime());
        }

        // we need a date time for dot notification
        if (PreferencesUtils.getNewExpertModeNotifDateTime(activity.getApplicationContext()) == null) {
            PreferencesUtils.setNewExpertModeNotifDateTime(activity.getApplicationContext(), new DateTime());
        }

        // we need a date time for dot notification
        if (PreferencesUtils.getNewDecompositionNotifDateTime(activity.getApplicationContext()) == null) {
            PreferencesUtils.setNewDecompositionNotifDateTime(activity.getApplicationContext(), new DateTime());
        }

        PreferencesUtils.getInstance().setSignalPricesPreferences(activity.getApplicationContext(),subscription.getSignalPricesAsString());
        // Navigation comes last so that every preference above is written before the home screen
        // reads it.
        Router.gotoHome(activity);
    }

    /**
     * Cancels all scheduled work first, so no worker runs while preferences are being wiped. When
     * keep-credential is on and both email and password are stored, it clears all preferences and
     * then writes back those two values and the flag itself. Otherwise it clears everything.
     * Either way it ends on the login screen.
     */
    public static void logoutUser(Context context) {
        EslWorkManager.getInstance().cancelAllWork();
        Boolean userCredentialKeeped = PreferencesUtils.getInstance().getKeepUserCredential(context.getApplicationContext());
        // A null flag is treated the same as false.
        if (userCredentialKeeped != null && userCredentialKeeped) {
            String userMail = PreferencesUtils.getInstance().getUserEmail(context.getApplicationContext());
            String userPassword = PreferencesUtils.getInstance().getUserPassword(context.getApplicationContext());
            if (userMail != null && userPassword != null) {
                // The email and password were read into locals before this clear, which is what
                // lets them be restored right after it.
                PreferencesUtils.getInstance().clearAllPreferences(context.getApplicationContext());
                PreferencesUtils.getInstance().setUserEmail(context.getApplicationContext(), userMail);
                PreferencesUtils.getInstance().setUserPassword(context.getApplicationContext(), userPassword);
                PreferencesUtils.getInstance().setKeepUserCredential(context.getApplicationContext(), userCredentialKeeped);
            }
        } else {
            PreferencesUtils.getInstance().clearAllPreferences(context.getApplicationContext());
        }
        Router.gotoLogin(context, false);
    }

    /**
     * Opens this app's page in the store app, built from the package name. New-task and clear-task
     * flags let it start from any Context, not only an Activity. If no app can handle the intent,
     * the exception is logged and nothing else happens.
     */
    static void launchMarket(Context context) {
        final Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * True when the name ends with "Atome-" followed by exactly four digits or upper-case letters.
     * Because find is used, a prefix is allowed: "My Atome-1A2B" matches. "Atome-1a2b" and
     * "Atome-1A2B3" do not. A null name returns false, and the pattern is compiled again on every
     * call.
     */
    public static boolean bleDeviceMatchAtomePattern(String deviceName) {
        Pattern pattern = Pattern.compile("Atome\\-[0-9A-Z]{4}$");
        return deviceName != null && pattern.matcher(deviceName).find();
    }


    /**
     * Tries the YouTube app first through its vnd.youtube URI. When no activity handles that URI,
     * it opens the video's web page instead. An exception from that second startActivity
     * propagates to the caller.
     */
    public static void watchYoutubeVideo(Activity activity, String id) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + id));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            activity.startActivity(intentBrowser);
        }
    }

    /**
     * Behaves exactly like watchYoutubeVideo: the YouTube app first, then the web page when no app
     * handles the URI.
     */
    public static void openVideoOutOfApplication(Activity activity, String id) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        Intent intentBrowser = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + id));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            activity.startActivity(intentBrowser);
        }
    }

    /**
     * Returns null for a non-TDE user and for a null subscription. Otherwise it prefers the
     * subscription's last eligibility result, falling back to the user case code of its
     * eligibility result. For example, a null last result with an eligibility result whose code is
     * "X" returns "X".
     */
    public static String getLastEligibilityResult(Context context, Subscription subscription) {

        if (PreferencesUtils.getInstance().isTdeUser(context)) {
            if (subscription != null) {

                if (subscription.getLastEligibilityResult() == null) {
                    if (subscription.getEligibilityResult() != null) {
                        if (subscription.getEligibilityResult().getUserCaseCode() != null) {
                            return subscription.getEligibilityResult().getUserCaseCode();
                        }
                    }
                    return null;
                } else {
                    return subscription.getLastEligibilityResult();
                }

            } else {
                return null;
            }
        }
        return null;

    }

    /**
     * Starts the check in the background. The result comes back through
     * CheckPhoneInternetAccessibilityListener, so the activity passed in must implement it, or the
     * cast in onPostExecute fails.
     */
    public static void phoneHasInternetAccess(Activity activity) {
        new CheckPhoneInternetAccessibilityAsyncTask(activity)
                .execute();
    }

    /**
     * Falls back to 1 when the package info lookup throws; the exception is logged.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 1;

        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }
        return versionCode;
    }

    /**
     * Stores a random UUID as the mobile id only when none is stored, whether null or empty. An
     * existing id is left as it is, so repeated calls keep the first id.
     */
    private static void getAdvertisingIdThread(Context context) {

        if (TextUtils.isEmpty(PreferencesUtils.getInstance().getMobileId(context))) {
            final String mobileId = UUID.randomUUID().toString();
            PreferencesUtils.getInstance().setMobileId(context, mobileId);
        }
    }

    /**
     * Ends the session on a background thread. It resets the periodic-call repository, closes HTTP
     * connections and marks the user as logged out. When online, it also resets the home-seller
     * token and calls the server logout. Back on the main thread it dismisses the progress dialog
     * and clears local state through logoutUser.
     */
    public static class LogOutAsyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Held weakly so that a long-running logout does not keep a closed activity alive.
         */
        private WeakReference<Activity> activityWeakReference;
        private UserWebServiceClientAdapter adapter;
        private ProgressDialog disconnectionDialog;

        public LogOutAsyncTask(Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
            adapter = UserWebServiceClientAdapter.getInstance(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Activity activity = activityWeakReference.get();
            if (activity != null) {
                // The dialog is created only while the activity is still reachable. It stays null
                // otherwise, and the dismiss code checks for that.
                disconnectionDialog = ProgressDialog.show(activity,
                        activity.getString(R.string.wait_message_disconnect_title),
                        activity.getString(R.string.wait_message_light));
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The repository is reset only for a live activity, because it needs that activity's
            // Application. The steps after this run whatever the activity's state.
            if (activityWeakReference.get() != null && !activityWeakReference.get().isFinishing() && !activityWeakReference.get().isDestroyed()) {
                EslPeriodicCallRepository.getInstance(activityWeakReference.get().getApplication()).reset();
            }
            HttpClientBuilderFactory.INSTANCE.closeConnections();
            PreferencesUtils.getInstance().setUserLogout(activityWeakReference.get(), true);
            // Server logout and the home-seller token reset happen only when online. Offline, the
            // session ends locally only. doInBackground always returns true.
            if (adapter.isOnline()) {
                HomeSellerUtils.resetHomeSellerAuthTokenIfPossible(activityWeakReference.get());
                adapter.logout();
            }

            return true;
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
            if (disconnectionDialog != null) {
                disconnectionDialog.dismiss();
                disconnectionDialog = null;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // If the activity has finished or been destroyed by now, local preferences are not
            // cleared and the dialog is not dismissed here.
            if (activityWeakReference.get() != null && !activityWeakReference.get().isFinishing() && !activityWeakReference.get().isDestroyed()) {
                if (disconnectionDialog != null) {
                    disconnectionDialog.dismiss();
                    disconnectionDialog = null;
                }
                if (activityWeakReference != null
                        && activityWeakReference.get() != null) {
                    // logoutUser wipes preferences, so the logout token set on the next line must
                    // come after it to survive.
                    logoutUser(activityWeakReference.get());
                }
                PreferencesUtils.getInstance().setAuthToken(activityWeakReference.get(), "LOGOUT_USER_TOKEN");
            }

        }
    }

    /**
     * Signs in with email and password on a background thread. On the main thread it then
     * dismisses the caller's progress dialog, stores the user profile and routes by user type and
     * number of subscriptions. Failures set the logged-out flag and show an error dialog.
     */
    public static class AuthenticateAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<Activity> activityWeakReference;
        private String mail;
        private String password;
        private User user;
        private UserWebServiceClientAdapter adapter;
        private ProgressDialog progressDialog;
        private MobileInformation mobileInformation;

        public AuthenticateAsyncTask(Activity activity, String mail, String password, ProgressDialog progressDialog) {
            activityWeakReference = new WeakReference<>(activity);
            this.mail = mail;
            this.password = password;
            adapter = UserWebServiceClientAdapter.getInstance(activity);
            this.progressDialog = progressDialog;
            mobileInformation = new MobileInformation();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the main thread before the request. onPostExecute reads the id, profile and
            // subscriptions from this same object after authenticate has run.
            user = new User();
            user.setEmail(mail);
            user.setPassword(password);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean authenticated = false;
            // When offline, no request is made and false is returned. onPostExecute then shows an
            // error based on adapter.getError.
            if (adapter.isOnline()) {
                String mobileId = PreferencesUtils.getInstance().getMobileId(activityWeakReference.get());
                // Makes sure a mobile id exists before it is sent with the request, generating one
                // if none is stored.
                if (mobileId == null) {
                    getAdvertisingIdThread(activityWeakReference.get());
                    mobileId = PreferencesUtils.getInstance().getMobileId(activityWeakReference.get());
                }
                mobileInformation.setMobileId(mobileId);

                // A return code of 0 means success; any other code leaves authenticated false.
                if (adapter.authenticate(user, mobileInformation, true, true) == 0) {
                    authenticated = true;
                }

                // Only generates an id when none is stored, so after the block above this call
                // changes nothing.
                ApplicationUtils.getAdvertisingIdThread(activityWeakReference.get());
            }
            return authenticated;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // All result handling, including dismissing the dialog, is skipped when the activity
            // has gone away.
            if (activityWeakReference.get() != null && !activityWeakReference.get().isFinishing() && !activityWeakReference.get().isDestroyed()) {

                if (progressDialog != null && activityWeakReference.get() != null && !activityWeakReference.get().isFinishing() && !activityWeakReference.get().isDestroyed()) {
                    progressDialog.dismiss();
                }
                // Success requires both a true result and a positive user id. Anything else takes
                // the failure branch.
                if (aBoolean && user != null && user.getId() > 0) {

                    PreferencesUtils.getInstance().setUserLogout(activityWeakReference.get(), false);

                    final String cid = user.getCustomerId();
                    PreferencesUtils.getInstance().setUserEmail(activityWeakReference.get().getApplicationContext(), user.getEmail());
                    PreferencesUtils.getInstance().setUserPassword(activityWeakReference.get().getApplicationContext(), user.getPassword());
                    PreferencesUtils.getInstance().setSubscribedMail(activityWeakReference.get().getApplicationContext(), user.getEmailNotification());
                    PreferencesUtils.getInstance().setUserId(activityWeakReference.get().getApplicationContext(), user.getId());
                    PreferencesUtils.getInstance().setCID(activityWeakReference.get().getApplicationContext(), cid);
                    PreferencesUtils.getInstance().setHasCheckedConnection(activityWeakReference.get().getApplicationContext());
                    PreferencesUtils.getInstance().setHasShowDisconnect(activityWeakReference.get().getApplicationContext());

                    PreferencesUtils.getInstance().setUserFirstName(activityWeakReference.get().getApplicationContext(), user.getFirstName());
                    PreferencesUtils.getInstance().setUserLastName(activityWeakReference.get().getApplicationContext(), user.getLastName());
                    PreferencesUtils.getInstance().setUserPhone(activityWeakReference.get().getApplicationContext(), user.getPhone());

                    final ArrayList<Subscription> subscriptions = user.getSubscriptions();

                    PreferencesUtils.getInstance().setNtfUserPreferences(activityWeakReference.get().getApplicationContext(), user.getNtfUserPreferences());
                    // Roles are prepared from the user before the type branches below, which rely
                    // on them.
                    RoleManager.prepareActions(activityWeakReference.get().getApplicationContext(), user);

                    if (user.getUserType() == Type.UNKNOWN) {
                        // Not let in: the session is marked logged out, as a sign-out does
                        PreferencesUtils.getInstance().clearAllPreferences(activityWeakReference.get().getApplicationContext());
                        PreferencesUtils.getInstance().setUserLogout(activityWeakReference.get(), true);
                        // Written after clearAllPreferences, so the logout token is not wiped with
                        // everything else.
                        PreferencesUtils.getInstance().setAuthToken(activityWeakReference.get(), "LOGOUT_USER_TOKEN");

                        DialogUtils.showDialog(activityWeakReference.get(),
                                activityWeakReference.get().getString(R.string.roles_unknown_error_title),
                                activityWeakReference.get().getString(R.string.roles_unknown_error_message),
                                activityWeakReference.get().getString(R.string.roles_unknown_error_download_app),
                                () -> {
                            // The dialog's button sends the user back to login and then opens the
                            // store page.
                            Router.gotoLogin(activityWeakReference.get(), true);
                            launchMarket(activityWeakReference.get());
                        });


                    } else if (user.getUserType() == Type.HOME_SELLER_FR) {

                        // For a home seller, assigns seller actions and refreshes the token from
                        // the stored auth token and user id. It then resets several flags and
                        // blanks the name and address that were stored above. Subscriptions are
                        // ignored, and the seller menu opens.
                        RoleManager.assignHomeSellerActions(activityWeakReference.get().getApplicationContext());
                        HomeSellerUtils.updateVadToken(activityWeakReference.get(),
                                PreferencesUtils.getInstance().getAuthToken(activityWeakReference.get()),
                                PreferencesUtils.getInstance().getUserId(activityWeakReference.get()));
                        PreferencesUtils.getInstance().setHasTrialEnded(activityWeakReference.get(), false);
                        PreferencesUtils.getInstance().setIsTdeUser(activityWeakReference.get(), false);
                        PreferencesUtils.getInstance().setQuizUpToDate(activityWeakReference.get(), false);
                        PreferencesUtils.getInstance().setHasSelectConnection(activityWeakReference.get(), true);
                        PreferencesUtils.getInstance().setUserFirstName(activityWeakReference.get(), "");
                        PreferencesUtils.getInstance().setUserLastName(activityWeakReference.get(), "");
                        PreferencesUtils.getInstance().setUserAddress(activityWeakReference.get(), "");
                        Router.gotoHomeSellerMenu(activityWeakReference.get());


                    } else if (subscriptions != null && subscriptions.size() > 1) {

                        // With several subscriptions, a subscription reference stored by an
                        // earlier getSubscriptionDetails call is resumed directly. For example, a
                        // stored "R2" with subscriptions R1 and R2 selects R2. If there is no
                        // match, the contracts screen opens instead.
                        PreferencesUtils.getInstance().setHasMultiSubscription(activityWeakReference.get(), true);

                        final String subscriptionId = PreferencesUtils.getInstance().getSubscriptionId(activityWeakReference.get());

                        if (subscriptionId != null) {
                            for (Subscription subscription : subscriptions) {
                                if (subscriptionId.equals(subscription.getReference())) {
                                    getSubscriptionDetails(activityWeakReference.get(), subscription, cid);
                                    // Leaves onPostExecute at once, so the contracts screen below
                                    // is not opened.
                                    return;
                                }
                            }
                        }

                        Intent intent = new Intent(activityWeakReference.get(), ContractsActivity.class);
                        activityWeakReference.get().startActivity(intent);

                    } else if (subscriptions != null && (subscriptions.size() == 1)) {
                        PreferencesUtils.getInstance().setHasMultiSubscription(activityWeakReference.get(), false);

                        // A single subscription is used directly, passing the customer id from the
                        // user.
                        final Subscription subscription = subscriptions.get(0);
                        getSubscriptionDetails(activityWeakReference.get(), subscription, cid);
                    } else {
                        // Reached when the subscription list is null or empty.
                        ErrorUtils.showErrorDialog(activityWeakReference.get(), R.string.login_no_valid_subscription);
                        Router.gotoLogin(activityWeakReference.get());
                    }


                } else {
                    // Failure path: clears stored cookies and marks the user as logged out before
                    // reporting the error.
                    HttpClientBuilderFactory.INSTANCE.clearCookies(activityWeakReference.get());
                    PreferencesUtils.getInstance().setUserLogout(activityWeakReference.get(), true);

                    if (adapter.getError() != null) {
                        // The error text is read from the "error" field of a JSON body. If the
                        // JSON is malformed or the key is missing, the exception is logged and
                        // errorString stays empty.
                        final String errorJsonMessage = adapter.getError();
                        String errorString = "";
                        try {
                            final JSONObject jObject = new JSONObject(errorJsonMessage);
                            errorString = jObject.getString("error");
                        } catch (JSONException e) {
                            Crashlytics.logException(e);
                        }

                        // display an error dialog
                        if (!adapter.isOnline()) {
                            // Connectivity is checked again here. When offline, the generic
                            // no-network message is shown instead of the server's error.
                            ErrorUtils.showErrorDialog(activityWeakReference.get(), R.string.no_network_error);
                        } else {
                            ErrorUtils.manageAndDisplayLoginErrorDialog(activityWeakReference.get(), errorString);
                        }
                    } else {
                        // With no error body, null is passed, so ErrorUtils picks the message on
                        // its own.
                        ErrorUtils.manageAndDisplayLoginErrorDialog(activityWeakReference.get(), null);
                    }
                }
            }
        }
    }

    /**
     * Sends the rating given as params[0] to the server when online, so execute must receive at
     * least one Integer. There is no result and no UI update.
     */
    public static class RateApplicationTask extends AsyncTask<Integer, Void, Void> {

        private WeakReference<Context> contextReference;

        RateApplicationTask(Context context) {
            contextReference = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            final int rate = params[0];
            final SubscriptionWebServiceClientAdapter adapter = new SubscriptionWebServiceClientAdapter(contextReference.get());
            if (adapter.isOnline()) {
                adapter.rateApplication(rate);
            }
            return null;
        }
    }

    /**
     * Asks the server to reset the ERL state. The listener is called back only when the reset
     * succeeds and its host activity is still alive.
     */
    public static void reconfigureAtome(Context context, ResetAndReconfigureAtomeListener listener) {
        new ErlStateResetter(context, listener).execute();
    }

    private static class ErlStateResetter extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds the listener weakly. The listener may be an Activity or a Fragment, and
         * onPostExecute resolves which one.
         */
        private WeakReference<ResetAndReconfigureAtomeListener> activityReference;

        private ProbeWebServiceClientAdapter probeWebServiceClientAdapter;

        ErlStateResetter(Context context, ResetAndReconfigureAtomeListener listener) {
            activityReference = new WeakReference<>(listener);
            probeWebServiceClientAdapter = new ProbeWebServiceClientAdapter(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A return code of 0 from the adapter is treated as a successful reset.
            boolean resetedErlState = probeWebServiceClientAdapter.resetErlState() == 0;
            return resetedErlState;
        }

        @Override
        protected void onPostExecute(Boolean resetedErlState) {
            Activity activity = null;

            // The host activity is the listener itself or the fragment's activity. A listener of
            // any other type, or a fragment with no activity, leaves it null, so the callback
            // never fires.
            if (activityReference.get() instanceof Activity) {
                activity = (Activity) activityReference.get();
            }

            if (activityReference.get() instanceof Fragment) {
                activity = ((Fragment) activityReference.get()).getActivity();
            }

            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (resetedErlState) {
                    activityReference.get().hasResetedConfiguration();
                }
            }
        }
    }

    /**
     * Implemented by an Activity or Fragment that wants to know when the ERL reset has succeeded;
     * it is never called on failure.
     */
    public interface ResetAndReconfigureAtomeListener {
        void hasResetedConfiguration();
    }

    /**
     * Decides whether the phone can reach the internet. It first requires an active network that
     * is connected or connecting, then resolves the check host and tries to reach it within 2000
     * ms. If that does not succeed, it falls back to WifiUtils.isReachable on the same host. It
     * returns false at once when the activity is gone.
     */
    public static class CheckPhoneInternetAccessibilityAsyncTask extends AsyncTask<Void, Void, Boolean> {

        WeakReference<Activity> activityWeakReference;


        CheckPhoneInternetAccessibilityAsyncTask(Activity activity) {
            activityWeakReference = new WeakReference<>(activity);

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (activityWeakReference.get() != null && !activityWeakReference.get().isFinishing() && !activityWeakReference.get().isDestroyed()) {
                boolean hasInternetAccessibility = false;
                // A null ConnectivityManager skips the direct probe and goes straight to the
                // fallback below.
                ConnectivityManager connManager = (ConnectivityManager) activityWeakReference.get().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connManager != null) {
                    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                        try {
                            // Errors from name lookup or the reachability probe are logged and
                            // treated as unreachable, which leads to the fallback.
                            InetAddress inetAddr = InetAddress.getByName(ConfigApi.getInternetCheckHost());
                            if (inetAddr.isReachable(2000)) {
                                hasInternetAccessibility = true;
                            }
                        } catch (IOException e) {
                            Crashlytics.logException(e);
                        }
                    }
                }

                if (!hasInternetAccessibility) {
                    // This fallback also runs when no active network was reported.
                    hasInternetAccessibility = WifiUtils.isReachable(ConfigApi.getInternetCheckHost());
                }
                return hasInternetAccessibility;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean hasInternetAccess) {
            super.onPostExecute(hasInternetAccess);

            // Exactly one of the two listener methods is called per check, and only while the
            // activity is still alive.
            if (activityWeakReference.get() != null && !activityWeakReference.get().isFinishing() && !activityWeakReference.get().isDestroyed()) {

                if (hasInternetAccess) {
                    ((CheckPhoneInternetAccessibilityListener) activityWeakReference.get()).hasInternetAccess();
                } else {
                    ((CheckPhoneInternetAccessibilityListener) activityWeakReference.get()).hasNoInternetAccess();
                }

            }
        }

    }

    /**
     * Implemented by the activity passed to phoneHasInternetAccess to receive the result of the
     * internet check.
     */
    public interface CheckPhoneInternetAccessibilityListener {
        void hasInternetAccess();

        void hasNoInternetAccess();
    }


}
