/*
 * Drives the signed-in app under Robolectric against a freshly started server and checks the alert
 * features twice over: on the screens, and on the server through the app's own web service
 * adapters. Every test starts from signedInHome, which signs in through SignInTest and relaunches
 * past the tutorial; alertTab then switches to the alert tab. After each click or service call the
 * test calls AppFlow.follow, whose result is the screen the app leads to. Server-side checks read
 * the subscription and mobile ids that sign-in left in PreferencesUtils. The setup method resets
 * static state that would otherwise survive from one test to the next.
 */
package com.selvelor.esoftlink.android.view.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.selvelor.esoftlink.android.ESoftLinkApplicationBase;
import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.NotificationPreferencesWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.api.HttpClientBuilderFactory;
import com.selvelor.esoftlink.android.data.repository.EslPeriodicCallRepository;
import com.selvelor.esoftlink.android.data.utils.OkHttpClientAuthenticationInterceptor;
import com.selvelor.esoftlink.android.data.NotificationsWebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.Notification;
import com.selvelor.esoftlink.android.entity.NotificationPreferences;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.DefaultActivity;
import com.selvelor.esoftlink.android.view.alert.preferences.ManageAlertActivity;
import com.selvelor.esoftlink.android.view.alert.preferences.ManageAlertFragment;
import com.selvelor.esoftlink.android.view.alert.preferences.ManageNotificationOpeningActivity;
import com.selvelor.esoftlink.android.view.ota.OtaLauncherActivity;
import com.selvelor.esoftlink.android.view.pricing_signal.survey.SignalPriceSurveyActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsActivity;
import com.selvelor.esoftlink.android.service.firebase.EsoftlinkFirebaseMessagingService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.Metadata;
import com.google.firebase.messaging.RemoteMessage;
import com.selvelor.esoftlink.android.view.authenticate.SignInTest;
import com.selvelor.esoftlink.android.view.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The alert inbox, unread counter, alert preferences, push messages and the push switch. */
@RunWith(AppTestRunner.class)
public class AlertsTest {

    /**
     * Runs before every test. The server is reset first, then the static context fields and
     * cookies, so a test never sees another test's application or session.
     */
    @Before
    public void server() throws Exception {
        AppFlow.freshServer();
        // as in a new process: the app's static context, and the one its HTTP client's sign-in
        // interceptor keeps, are this test's application; the cookie store is empty
        Field singleton = ESoftLinkApplicationBase.class.getDeclaredField("singleton");
        // setAccessible lets reflection write the field whatever its declared access.
        singleton.setAccessible(true);
        // The field is static, so the receiver passed to set is null.
        singleton.set(null, RuntimeEnvironment.getApplication());
        // The client is one shared INSTANCE, so its interceptors outlive each test; only the
        // authentication interceptor is patched, and the other interceptors are left as they are.
        for (Interceptor interceptor : HttpClientBuilderFactory.INSTANCE.getClient().interceptors()) {
            if (interceptor instanceof OkHttpClientAuthenticationInterceptor) {
                Field context = OkHttpClientAuthenticationInterceptor.class.getDeclaredField("context");
                context.setAccessible(true);
                context.set(interceptor, RuntimeEnvironment.getApplication());
            }
        }
        // The null callback means nothing is told when the removal finishes.
        CookieManager.getInstance().removeAllCookies(null);
    }

    // ----- alert inbox -----

    @Test
    public void inboxListsAlertsTapMarksOneReadClearMarksAllAndAnAlertOpensItsPage() {
        // The inbox is opened on a fresh server, so the first check reads the server's full unread
        // count before any tap.
        HomeActivity home = alertTab(signedInHome("tde.home@example.com", "Home-2026"));
        ListView list = home.findViewById(R.id.listView);
        // the stand-in's three alerts and the four "new feature" entries the app adds
        assertEquals(7, list.getAdapter().getCount());
        // The server counts only its own three alerts; the four app-added entries never reach it.
        assertEquals(3, unreadOnServer(home));

        // an alert that only reports analytics stays on the inbox, marked read there and on the server
        int signalPrice = position(list, "Tarif haut exceptionnel demain");
        // The row is built through the adapter rather than taken from the laid-out list, so the
        // tap works whether or not the row is on screen.
        tap(list, signalPrice);
        assertTrue(item(list, signalPrice).isRead());
        // One tap lowers the server count from 3 to 2, so the read mark has been sent and not just
        // set locally.
        assertEquals(2, unreadOnServer(home));
        // An analytics-only alert must not switch tabs.
        assertEquals(HomeActivity.TAB_NOTIF_FRAGMENT, tabs(home).getCurrentTab());

        // The clear link marks every entry read at once.
        home.findViewById(R.id.clear_tv).performClick();
        AppFlow.follow(home);
        // After clearing, the server reports no unread alerts, and the clear link hides itself
        // because nothing is left to clear.
        assertEquals(0, unreadOnServer(home));
        assertEquals(View.GONE, home.findViewById(R.id.clear_tv).getVisibility());
        // The new-feature entries are checked as well; the title is the failure message, so a
        // failing row names itself.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(item(list, i).getTitle(), item(list, i).isRead());
        }

        // a power threshold alert opens the home tab's power page
        tap(list, position(list, "Seuil de puissance haut atteint"));
        // The same tap handler that left the tab unchanged above switches to the home tab for this
        // alert type.
        assertEquals(HomeActivity.TAB_HOME_FRAGMENT, tabs(home).getCurrentTab());
    }

    @Test
    public void trialEndedInboxIsDisabledAndItsLinksDoNothing() {
        HomeActivity home = alertTab(signedInHome("trial.over@example.com", "Trial-2026"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.alertList_place_holder).getVisibility());
        assertFalse(home.findViewById(R.id.listView).isEnabled());
        home.findViewById(R.id.manage_alert_tv).performClick();
        assertEquals(HomeActivity.class, AppFlow.follow(home).getClass());
    }

    // ----- unread counter -----

    @Test
    public void homeBadgeCountsUnreadAlertsAndNewFeaturesAndGoesWhenAllAreRead() {
        // The badge is read without opening the alert tab, so it depends only on the periodic
        // calls started below.
        HomeActivity home = signedInHome("tde.home@example.com", "Home-2026");
        // four new features not yet opened
        PreferencesUtils.getInstance().setHasReadNewNotifEnvImpact(home, false);
        PreferencesUtils.getInstance().setHasReadHomeComparatorNotif(home, false);
        PreferencesUtils.getInstance().setHasReadExpertModeNotif(home, false);
        PreferencesUtils.getInstance().setHasReadNewNotifDecomposition(home, false);
        // the periodic calls start when the app first comes to the foreground, once per process
        EslPeriodicCallRepository.getInstance(home.getApplication()).startFetching();
        // The tab view is picked by the alert tab's index, so the badge is the one shown on that
        // tab.
        TextView badge = tabs(home).getTabWidget().getChildTabViewAt(HomeActivity.TAB_NOTIF_FRAGMENT).findViewById(R.id.notif_count);
        // three unread alerts on the stand-in, four unread "new feature" entries
        assertEquals("7", await(home, badge, "7"));
        // alertTab returns the same activity, so the clear link is found on the tab it has just
        // opened.
        alertTab(home).findViewById(R.id.clear_tv).performClick();
        AppFlow.follow(home);
        // When nothing is unread the badge is hidden rather than showing "0".
        assertEquals(View.GONE, badge.getVisibility());
    }

    // ----- alert preferences -----

    @Test
    public void preferencesShowTheServersSwitchesAndSaveSwitchesAndBoundedThresholds() {
        // Opens the preference screen from the alert tab's manage link, as a user would.
        HomeActivity home = alertTab(signedInHome("tde.home@example.com", "Home-2026"));
        home.findViewById(R.id.manage_alert_tv).performClick();
        Activity manage = AppFlow.follow(home);
        assertEquals(ManageAlertActivity.class, manage.getClass());
        String daily = manage.getString(R.string.manage_alert_consumption_daily_report_title);
        // The switches reflect the server's stored preferences: weekly report on, daily report
        // off.
        assertTrue(alertSwitch(manage, manage.getString(R.string.manage_alert_consumption_weekly_report_title)).isChecked());
        assertFalse(alertSwitch(manage, daily).isChecked());

        // One click on the daily switch must reach the server without any save button.
        alertSwitch(manage, daily).performClick();
        AppFlow.follow(manage);
        // The getter's result is unboxed by the cast, so a missing value fails the test with an
        // exception.
        assertEquals(1, (int) preferencesOnServer(manage).getDailyConsumptionEnabled());

        // the daily energy threshold: its popup saves the value typed and turns the alert on
        alertRow(manage, manage.getString(R.string.manage_alert_consumption_energy_wh_day_title)).performClick();
        AppFlow.follow(manage);
        // The popup is a dialog, so its views are looked up from its window rather than from the
        // activity.
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) popup.findViewById(R.id.seekbar_value_max)).setText("5000");
        popup.findViewById(R.id.positive_button).performClick();
        AppFlow.follow(manage);
        NotificationPreferences saved = preferencesOnServer(manage);
        // Saving the popup stores the typed 5000 and turns the threshold alert on, and the row's
        // switch shows it.
        assertEquals(5000, (int) saved.getEnergyOverrunMaxWh());
        assertEquals(1, (int) saved.getEnergyOverrunWhEnabled());
        assertTrue(alertSwitch(manage, manage.getString(R.string.manage_alert_consumption_energy_wh_day_title)).isChecked());

        // the power popups are bounded by the live measure's subscribed power (6000 VA): the
        // maximum up to 1.3 times it; a minimum above the enabled maximum is refused
        String max = manage.getString(R.string.manage_alert_prevention_overheated_custom_max_title);
        String min = manage.getString(R.string.manage_alert_prevention_overheated_custom_min_title);

        // the maximum goes up to 1.3 times the subscribed 6000 VA of the live measure
        popup = openPopup(manage, max);
        // The field opens at the subscribed 6000. Typing 7900, which exceeds 1.3 × 6000 = 7800,
        // makes the field go back to 6000.
        EditText field = popup.findViewById(R.id.seekbar_value_max);
        assertEquals("6000", field.getText().toString());
        field.setText("7900");
        assertEquals("6000", field.getText().toString());
        // 7800 is exactly the bound, so it is accepted and the seek bar sits at its maximum.
        field.setText("7800");
        assertEquals(((SeekBar) popup.findViewById(R.id.seekBar_max)).getMax(), ((SeekBar) popup.findViewById(R.id.seekBar_max)).getProgress());
        // Saving 2000 sets an enabled maximum for the minimum check that follows.
        field.setText("2000");
        popup.findViewById(R.id.positive_button).performClick();
        AppFlow.follow(manage);
        assertEquals(2000, (int) preferencesOnServer(manage).getCustomPowerLimitMaxW());

        // a minimum above the enabled maximum is refused
        popup = openPopup(manage, min);
        ((EditText) popup.findViewById(R.id.seekbar_value_max)).setText("3000");
        // A minimum of 3000 is above the saved maximum of 2000, so saving is refused with the
        // error toast.
        popup.findViewById(R.id.positive_button).performClick();
        AppFlow.follow(manage);
        assertEquals(manage.getString(R.string.min_max_value_error), ShadowToast.getTextOfLatestToast());
        // After the refusal, both the minimum value and its enabled flag stay as the server had
        // them.
        assertEquals(300, (int) preferencesOnServer(manage).getCustomPowerLimitMinW());
        assertEquals(0, (int) preferencesOnServer(manage).getCustomMinPowerLimitEnabled());
    }

    @Test
    public void consumptionGraphsManageLinkOpensTheConsumptionGroup() {
        HomeActivity home = signedInHome("tde.home@example.com", "Home-2026");
        // Only the started intent is checked; the preference screen itself is not launched.
        Router.gotoManagerAlerts(home, home.getSupportFragmentManager(), ManageAlertFragment.EXTRA_EXPAND_CONSUMPTION);
        Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ManageAlertActivity.class.getName(), opened.getComponent().getClassName());
        // The default passed here is EXTRA_EXPAND_NONE, so a missing extra makes the test fail
        // instead of passing by chance.
        assertEquals(ManageAlertFragment.EXTRA_EXPAND_CONSUMPTION,
                opened.getIntExtra(ManageAlertFragment.EXTRA_EXPAND_CATEGORY, ManageAlertFragment.EXTRA_EXPAND_NONE));
    }

    // ----- push messages and their taps -----

    @Test
    public void pushMessageIsShownOnTheAppsChannelItsTapOpensTheAlertTabAndANewTokenIsUploaded() throws Exception {
        HomeActivity home = signedInHome("tde.home@example.com", "Home-2026");
        // setupService creates the service and runs its onCreate, as the system would before
        // delivering a message.
        EsoftlinkFirebaseMessagingService service = Robolectric.setupService(EsoftlinkFirebaseMessagingService.class);
        // No data key is given, so the push carries only a notification part.
        service.onMessageReceived(push("Seuil de puissance haut atteint", null, null));
        // The notification is looked up by its title.
        android.app.Notification shown = shown(home, "Seuil de puissance haut atteint");
        // The notification must be posted on the app's own channel.
        assertEquals("atome_notification_channel", shown.getChannelId());

        // The tap may carry several saved intents; the last one is the activity that ends up in
        // front, so it is the one launched.
        Intent[] tap = Shadows.shadowOf(shown.contentIntent).getSavedIntents();
        Activity opened = AppFlow.launch(ManageNotificationOpeningActivity.class, tap[tap.length - 1]);
        assertEquals(HomeActivity.class, opened.getClass());
        // The opening activity forwards to HomeActivity and selects the alert tab.
        assertEquals(HomeActivity.TAB_NOTIF_FRAGMENT, tabs((HomeActivity) opened).getCurrentTab());

        // a new token: Firebase hands it to the service, the app uploads it for this subscription
        deviceRegisteredPushToken(home, "fcm-token-1");
        service.onNewToken("fcm-token-1");
        // Following the opened screen lets the upload finish before the server is asked.
        AppFlow.follow(opened);
        assertTrue(pushOnServer(home, "fcm-token-1"));
    }

    @Test
    public void pushDataChoosesWhatItsTapOpensAndADataOnlyMessageShowsNothing() {
        HomeActivity home = signedInHome("tde.home@example.com", "Home-2026");
        EsoftlinkFirebaseMessagingService service = Robolectric.setupService(EsoftlinkFirebaseMessagingService.class);
        // The data value is the string "12", and the survey intent must carry it as the integer
        // 12; -1 marks a missing extra.
        service.onMessageReceived(push("Tarif haut exceptionnel demain", "specialPricingId", "12"));
        Intent survey = Shadows.shadowOf(shown(home, "Tarif haut exceptionnel demain").contentIntent).getSavedIntent();
        assertEquals(SignalPriceSurveyActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals(12, survey.getIntExtra("EXTRA_KEY_SIGNAL_PRICE_ID", -1));

        // An "ota" key makes the tap open OtaLauncherActivity instead of the alert flow.
        service.onMessageReceived(push("Mise a jour", "ota", "ble"));
        Intent ota = Shadows.shadowOf(shown(home, "Mise a jour").contentIntent).getSavedIntent();
        assertEquals(OtaLauncherActivity.class.getName(), ota.getComponent().getClassName());

        // The notification type is passed on as an integer extra on the last saved intent.
        service.onMessageReceived(push("Repartition", "notificationType", "110"));
        Intent[] typed = Shadows.shadowOf(shown(home, "Repartition").contentIntent).getSavedIntents();
        assertEquals(110, typed[typed.length - 1].getIntExtra(ManageNotificationOpeningActivity.EXTRA_NOTIFICATION_TYPE, -1));
        // a later push of another type leaves the earlier notification's type as it was
        service.onMessageReceived(push("Depassement", "notificationType", "3"));
        // The earlier notification is read again: if both notifications shared one pending intent
        // whose extras were overwritten, this would now read 3 instead of 110.
        typed = Shadows.shadowOf(shown(home, "Repartition").contentIntent).getSavedIntents();
        assertEquals(110, typed[typed.length - 1].getIntExtra(ManageNotificationOpeningActivity.EXTRA_NOTIFICATION_TYPE, -1));

        // The number posted so far is the baseline for the data-only message below.
        int count = Shadows.shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).size();
        Bundle dataOnly = new Bundle();
        dataOnly.putString("notificationType", "3");
        // The bundle has only a data key and no notification part.
        service.onMessageReceived(new RemoteMessage(dataOnly));
        // An unchanged count means the data-only message posted nothing.
        assertEquals(count, Shadows.shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void tappedPushInTheBackgroundOpensTheSurveyFromTheLauncher() throws Exception {
        // The returned screen is not needed; the sign-in leaves a session for the launcher to use.
        signedInHome("tde.home@example.com", "Home-2026");
        // Firebase hands a background push's data to the launcher activity
        Intent launcher = new Intent(Intent.ACTION_MAIN).putExtra("specialPricingId", "12");
        // setup drives the launcher activity through create, start and resume, as a launch from
        // the notification would.
        Activity current = Robolectric.buildActivity(DefaultActivity.class, launcher).setup().get();
        // The deadline is on the wall clock, because the app's network work runs on other threads.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            // Each pass advances the main looper by one second of Robolectric's clock.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // A start may be recorded on the application or on the activity, so both are checked.
            Intent next = Shadows.shadowOf(current.getApplication()).getNextStartedActivity();
            if (next == null) next = Shadows.shadowOf(current).getNextStartedActivity();
            // The survey must be started from HomeActivity, so the launcher has first passed
            // through the home screen.
            if (next != null && next.getComponent().getClassName().equals(SignalPriceSurveyActivity.class.getName())) {
                assertEquals(HomeActivity.class, current.getClass());
                assertEquals(12, next.getIntExtra("EXTRA_KEY_SIGNAL_PRICE_ID", -1));
                return;
            }
            // Any other started screen is built and becomes the current one, so the chain from the
            // launcher can go on.
            if (next != null) current = Robolectric.buildActivity(activityClass(next), next).setup().get();
            // The short sleep gives background threads time to answer before the looper is idled
            // again.
            Thread.sleep(50);
        }
        throw new AssertionError("the survey was not opened");
    }

    // ----- push on/off switch -----

    @Test
    public void settingsPushSwitchShowsAndChangesTheServersState() throws Exception {
        // The token is registered and uploaded first, so the server holds a push state for it
        // before the switch is read.
        HomeActivity home = signedInHome("tde.home@example.com", "Home-2026");
        deviceRegisteredPushToken(home, "fcm-token-2");
        Robolectric.setupService(EsoftlinkFirebaseMessagingService.class).onNewToken("fcm-token-2");
        AppFlow.follow(home);
        // Settings are reached from the menu tab, so the tab is switched first.
        tabs(home).setCurrentTab(HomeActivity.TAB_MENU_FRAGMENT);
        AppFlow.follow(home);
        // The "configuration" label is matched whatever its id, then the nearest ancestor with a
        // click listener is clicked.
        clickable(find(home.getWindow().getDecorView(), home.getString(R.string.configuration), -1)).performClick();
        Activity settings = AppFlow.follow(home);
        assertEquals(SettingsActivity.class, settings.getClass());
        // The push switch is looked for in the second child of the list; child positions count
        // only rows that are laid out.
        SwitchCompat push = ((ListView) settings.findViewById(R.id.listView)).getChildAt(1).findViewById(R.id.setting_switch);
        // The switch starts checked because the server has push on for this token.
        assertTrue(push.isChecked());

        // Turning it off is checked on the server and on the switch, and the switch stays enabled
        // afterwards.
        push.performClick();
        AppFlow.follow(settings);
        assertFalse(pushOnServer(settings, "fcm-token-2"));
        assertFalse(push.isChecked());
        assertTrue(push.isEnabled());
    }

    // ----- helpers -----

    /** Signs in and starts again past the tutorial, as a user who has seen it: the home screen. */
    private static HomeActivity signedInHome(String mail, String password) {
        // For a first sign-in, the screen returned is the tutorial; the flag is set on it before
        // the relaunch.
        Activity first = SignInTest.signIn(mail, password);
        PreferencesUtils.getInstance().setHasShowTuto(first, true);
        // The cast fails if the relaunch leads anywhere other than HomeActivity.
        return (HomeActivity) AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * The same activity is returned, so calls can be chained on it.
     */
    private static HomeActivity alertTab(HomeActivity home) {
        tabs(home).setCurrentTab(HomeActivity.TAB_NOTIF_FRAGMENT);
        AppFlow.follow(home);
        return home;
    }

    /** The unread count comes with the app's periodic calls: lets the app run until the text is shown. */
    private static String await(Activity activity, TextView view, String expected) {
        // The deadline is 25 seconds, long enough for the periodic calls to reach the server and
        // come back.
        long end = System.currentTimeMillis() + 25_000;
        // contentEquals compares the TextView's text whatever kind of CharSequence it holds.
        while (!expected.contentEquals(view.getText()) && System.currentTimeMillis() < end) {
            AppFlow.follow(activity);
        }
        // The last text is returned even after a timeout, so the caller's assertEquals shows the
        // value actually displayed.
        return view.getText().toString();
    }

    private static TabHost tabs(HomeActivity home) {
        return home.findViewById(R.id.homeActivityTabhost);
    }

    /**
     * The first row with that title wins; a missing title fails the test rather than returning -1.
     */
    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(item(list, i).getTitle())) return i;
        }
        throw new AssertionError("no alert " + title);
    }

    /**
     * The cast is to the app's Notification entity, not Android's.
     */
    private static Notification item(ListView list, int position) {
        return (Notification) list.getAdapter().getItem(position);
    }

    /**
     * The row comes from getView with no view to reuse, so a fresh one is built for the click.
     */
    private static void tap(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        // The list's context is the activity that holds it, so following it runs the click's work.
        AppFlow.follow((Activity) list.getContext());
    }

    /**
     * The ids come from the preferences that sign-in filled in; without them the server cannot be
     * asked.
     */
    private static int unreadOnServer(Context context) {
        return new NotificationsWebServiceClientAdapter(context).getUnread(
                PreferencesUtils.getInstance().getSubscriptionId(context), PreferencesUtils.getInstance().getMobileId(context));
    }

    /**
     * The adapter fills the object passed in; the test fails unless the call returns 0.
     */
    private static NotificationPreferences preferencesOnServer(Context context) {
        NotificationPreferences preferences = new NotificationPreferences();
        assertEquals(0, new NotificationPreferencesWebServiceClientAdapter(context).get(preferences,
                PreferencesUtils.getInstance().getSubscriptionId(context), PreferencesUtils.getInstance().getMobileId(context)));
        return preferences;
    }

    /** A message as Firebase delivers it: a notification part, and one data key if given. */
    private static RemoteMessage push(String title, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", "Ouvrez l'application pour en savoir plus.");
        // With a null key the message has only its notification part.
        if (key != null) bundle.putString(key, value);
        return new RemoteMessage(bundle);
    }

    /**
     * The first posted notification whose title matches is returned; a missing one fails the test.
     */
    private static android.app.Notification shown(Context context, String title) {
        for (android.app.Notification notification :
                Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (title.equals(notification.extras.getString(android.app.Notification.EXTRA_TITLE))) return notification;
        }
        throw new AssertionError("no notification " + title);
    }

    /**
     * What Play services does on a device: registers the app for push and keeps its token where
     * Firebase's instance id reads it.
     */
    private static void deviceRegisteredPushToken(Context context, String token) throws Exception {
        // This call makes sure the instance id class has set up its static store before the store
        // is read below.
        FirebaseInstanceId.getInstance();
        Field storeField = FirebaseInstanceId.class.getDeclaredField("store");
        storeField.setAccessible(true);
        // The field is static, so it is read with a null receiver.
        Object store = storeField.get(null);
        // The parameter types must match the declared saveToken method exactly, or the lookup
        // throws.
        Method save = store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        save.invoke(store, "", Metadata.getDefaultSenderId(FirebaseApp.getInstance()), "*", token,
                new Metadata(context).getAppVersionCode());
    }

    /**
     * The cast is unchecked; a class that is not an Activity fails later, when it is built.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /**
     * Asks the server whether push is on for that token under the signed-in subscription.
     */
    private static boolean pushOnServer(Context context, String token) {
        return new NotificationsWebServiceClientAdapter(context).getPushNotificationState(token,
                PreferencesUtils.getInstance().getSubscriptionId(context), PreferencesUtils.getInstance().getMobileId(context));
    }

    /**
     * Climbs from the view to the nearest ancestor that has a click listener, starting with the
     * view itself.
     */
    private static View clickable(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    /** The row of the preference screen titled so (its title sits in the row's inner layout). */
    private static View alertRow(Activity manage, String title) {
        // The id restricts the match to a row title, so the same text elsewhere on the screen does
        // not count.
        TextView rowTitle = find(manage.getWindow().getDecorView(), title, R.id.alert_pref_title);
        // A missing row fails the test with its title as the message.
        assertNotNull(title, rowTitle);
        // The title sits two levels below the row, so the grandparent is the clickable row.
        return (View) rowTitle.getParent().getParent();
    }

    /** The text view showing that text, of that id (or any, for -1). */
    private static TextView find(View view, String title, int id) {
        // Searches depth first, so the first match in child order wins; an id of -1 matches any
        // id.
        if (view instanceof TextView && (id == -1 || view.getId() == id) && title.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), title, id);
                if (found != null) return found;
            }
        }
        // Returns null when no view in the tree matches.
        return null;
    }

    /**
     * The switch is searched inside that row only, so switches with the same id in other rows are
     * never picked.
     */
    private static SwitchCompat alertSwitch(Activity manage, String title) {
        return alertRow(manage, title).findViewById(R.id.alert_pref_switch);
    }

    /**
     * Opening the row's popup and following the activity lets the dialog be shown before it is
     * looked up.
     */
    private static View openPopup(Activity manage, String title) {
        alertRow(manage, title).performClick();
        AppFlow.follow(manage);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
