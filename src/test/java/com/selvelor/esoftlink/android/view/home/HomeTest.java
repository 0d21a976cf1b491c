/*
 * Robolectric checks of the home screen, run in a fixed order from one test method because the
 * app's singletons and background work outlive the reset between tests. Each check calls home(),
 * which signs in only when the account changes or the stored session is logged out, and then
 * launches DefaultActivity and expects it to route to HomeActivity. The static fields shown and
 * user carry the signed-in state from one check to the next. Helpers find fragments one level
 * deep, read TextViews, and let the main looper and real threads advance for a wall-clock time so
 * that polling and WorkManager jobs can answer.
 */
package com.selvelor.esoftlink.android.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.repository.EslPeriodicCallRepository;
import com.selvelor.esoftlink.android.data.repository.PowerMeasure;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.DefaultActivity;
import com.selvelor.esoftlink.android.view.animation.YoomAnimationView;
import com.selvelor.esoftlink.android.view.animation.YoomAnimator;
import com.selvelor.esoftlink.android.view.authenticate.LoginActivity;
import com.selvelor.esoftlink.android.view.authenticate.SignInTest;
import com.selvelor.esoftlink.android.view.consumption.ConsumptionFragment;
import com.selvelor.esoftlink.android.view.expert_mode.ExpertModeHomeFragment;
import com.selvelor.esoftlink.android.view.menu.MenuFragment;
import com.selvelor.esoftlink.android.view.power.PowerFragment;
import com.selvelor.esoftlink.android.view.price.PriceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.TimeUnit;

/** The tabbed home screen and its pages, from the start signed in as a seeded account. */
@RunWith(AppTestRunner.class)
public class HomeTest {

    /**
     * The checks run in one test: in a second test of this JVM the app's start went elsewhere (its
     * singletons and background work outlive Robolectric's reset between tests).
     */
    @Test
    public void homeJobsFromTheStart() throws Exception {
        // Set before any screen opens, so the first sign-in and any worker that home starts
        // already see a Wi-Fi network with the internet capability.
        phoneOnline();
        // The first check accepts the data-collection dialog, and later checks expect that dialog
        // out of the way; its own last step shows that consent is not asked again.
        homeOpensOnItsHomeTabAsksDataConsentOnceAndShowsUnreadAlerts();
        dashboardTabsShowTheirPageTheirGraphAndTheirStatus();
        consumptionWidgetShowsTodayThenTheYearFromTheStandIn();
        powerPageShowsTheLivePowerAgainstTheSubscribedPowerInWatts();
        livePowerIsPolledEverySecondInTheForegroundOnlyAndUnreadCountEveryTen();
        priceWidgetShowsThePriceInForceNowFromTheSubscriptionsCalendar();
        yoomCrossesTheConsumptionWidgetAgainAfterAPause();
        expertSwitchSwapsTheHomeTabAndSavesTheSettingOnTheServer();
        // This check ends on LoginActivity, so the next home() call sees a logged-out session and
        // signs in again.
        menuTabShowsTheYearsMaxPowerAndReferenceAndItsProfileTileSignsOut();
        withoutPriceAccessEachTabShowsItsOwnPage();
        // Runs last because it ends signed out on the login screen.
        aLostSessionShowsTheReconnectWaitAndARefusedOneLogsOut();
    }

    /**
     * The phone as Android gives it: the app runs in its own default process (WorkManager runs work
     * there only), on a network with the internet behind it (the workers' constraint).
     */
    public static void phoneOnline() {
        Application app = RuntimeEnvironment.getApplication();
        // The Javadoc gives the reason: WorkManager runs its work only in the default process,
        // whose name is the package name.
        app.getApplicationInfo().processName = app.getPackageName();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attached to the network that getActiveNetwork returns, so app code that reads the active
        // network's capabilities gets these.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * The activity last opened by home() or a check, null before the first call; it serves as the
     * context for preference reads and as the screen to log out from.
     */
    private static Activity shown;
    /**
     * Mail of the account signed in through home(), null before the first sign-in; a call with the
     * same mail and a live session skips signing in.
     */
    private static String user;

    /**
     * Opens the app from the launcher, signed in with that account: home. Another account, or none,
     * signs in first from the start with the tutorial seen; a user still signed in signs out.
     */
    private static HomeActivity home(String mail, String password) throws Exception {
        // On the first call user is null, so mail.equals(user) is false and the short-circuit
        // skips isUserLogout, which would otherwise be read with a null shown.
        if (!mail.equals(user) || PreferencesUtils.getInstance().isUserLogout(shown)) {
            // Logs out only if a screen exists and its session is still live, then follows
            // whatever screen the logout starts, before signing in the other account.
            if (shown != null && !PreferencesUtils.getInstance().isUserLogout(shown)) {
                new ApplicationUtils.LogOutAsyncTask(shown).execute();
                AppFlow.follow(shown);
            }
            // Each sign-in starts on a new server from AppFlow, so the account is back to its
            // seeded data.
            AppFlow.freshServer();
            Activity signedIn = SignInTest.signIn(mail, password);
            // Stored on the signed-in screen's preferences before the launch below reads them.
            PreferencesUtils.getInstance().setHasShowTuto(signedIn, true);
            user = mail;
        }
        // Every call launches from the launcher intent, even when already signed in, so every
        // check starts on a new HomeActivity; the assertion fails the check if the start routes
        // anywhere else.
        shown = AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(HomeActivity.class, shown.getClass());
        return (HomeActivity) shown;
    }

    /** The fragment of the given type in the activity's fragments or in theirs. */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Searches only the top-level fragments and the direct children of each one. The first
        // match wins, and a fragment nested deeper is not found, so the method returns null.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(child)) return type.cast(child);
            }
        }
        return null;
    }

    private static String text(Fragment fragment, int id) {
        // requireView throws if the fragment has no view yet, and the cast fails if the id is not
        // a TextView, so either case fails the calling check.
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    /** Lets the app run for a while (main looper, polling threads, stand-in). */
    private static void run(long millis) {
        // Runs in wall-clock rounds. Each round runs the main-looper tasks due within 100 ms of
        // shadow time and then sleeps 100 ms of real time so that other threads can run. For
        // example, run(1500) gives about 15 rounds. An interrupt restores the flag and returns
        // early.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // ----- the tabbed home, its start-up prompts and its session watch -----

    private void homeOpensOnItsHomeTabAsksDataConsentOnceAndShowsUnreadAlerts() throws Exception {
        HomeActivity home = home("tde.home@example.com", "Home-2026");
        TabHost tabs = home.findViewById(R.id.homeActivityTabhost);
        // Three tabs in the activity's tab host, and both the tab host and the pager must open on
        // the home tab.
        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertEquals(HomeActivity.TAB_HOME_FRAGMENT, tabs.getCurrentTab());
        assertEquals(HomeActivity.TAB_HOME_FRAGMENT, ((ViewPager) home.findViewById(R.id.homeActivityViewPager)).getCurrentItem());
        // the stand-in's unread alerts counted on the alerts tab
        View count = tabs.getTabWidget().getChildTabViewAt(HomeActivity.TAB_NOTIF_FRAGMENT).findViewById(R.id.notif_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        // parseInt throws if the badge shows no number, so a non-numeric badge fails the check as
        // well.
        assertTrue(Integer.parseInt(((TextView) count).getText().toString()) > 0);

        assertTrue(AppFlow.dialogTexts().contains(home.getString(R.string.data_collection_title)));
        // The positive button stores consent; idling the looper lets the click's posted work run
        // before the preference is read.
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        assertTrue(PreferencesUtils.getInstance().isUserDataCollectionEnable(home));

        // the alerts' link opens home on its alerts tab; consent is not asked again
        Router.gotoAlertList(home);
        // follow returns the activity that the route started.
        Activity alerts = AppFlow.follow(home);
        assertEquals(HomeActivity.class, alerts.getClass());
        // Updated so that the next home() call reads preferences from, and logs out from, the
        // screen now on top.
        shown = alerts;
        assertEquals(HomeActivity.TAB_NOTIF_FRAGMENT, ((TabHost) alerts.findViewById(R.id.homeActivityTabhost)).getCurrentTab());
        assertFalse(AppFlow.dialogTexts().contains(home.getString(R.string.data_collection_title)));
    }

    private void aLostSessionShowsTheReconnectWaitAndARefusedOneLogsOut() throws Exception {
        HomeActivity home = home("linky.fr@example.com", "Linky-2026");
        String token = PreferencesUtils.getInstance().getAuthToken(home);
        // With the token empty, home must show the reconnect wait dialog; restoring the same token
        // must make it go away.
        PreferencesUtils.getInstance().setAuthToken(home, "");
        ShadowLooper.idleMainLooper();
        assertTrue(AppFlow.dialogTexts().contains(home.getString(R.string.wait_message_reconnect_title)));
        PreferencesUtils.getInstance().setAuthToken(home, token);
        ShadowLooper.idleMainLooper();
        assertFalse(AppFlow.dialogTexts().contains(home.getString(R.string.wait_message_reconnect_title)));

        // refused as the session check refuses it: the kept password was changed elsewhere
        PreferencesUtils.getInstance().setUserPassword(home, "Changed-elsewhere");
        PreferencesUtils.getInstance().setAuthToken(home, "LOGOUT_USER_TOKEN");
        // follow returns the screen the refusal leads to, which must be the login screen.
        assertEquals(LoginActivity.class, AppFlow.follow(home).getClass());
    }

    // ----- the dashboard's tabs, graph panel and status panel -----

    private void dashboardTabsShowTheirPageTheirGraphAndTheirStatus() throws Exception {
        HomeActivity home = home("tde.home@example.com", "Home-2026");
        HomeFragment dashboard = fragment(home, HomeFragment.class);
        TabHost tabs = dashboard.requireView().findViewById(android.R.id.tabhost);
        ViewPager pages = dashboard.requireView().findViewById(R.id.viewPager);
        // CO2 (not a green offer), consumption, power, price (TDE), decomposition (usage periods)
        assertEquals(5, tabs.getTabWidget().getTabCount());
        assertEquals(5, pages.getAdapter().getCount());
        // The page the tab host opens on is the adapter's item at the current tab index, and it
        // must be the consumption page.
        assertEquals(ConsumptionFragment.class, ((com.selvelor.esoftlink.android.utils.viewUtils.custom.ActivityFragmentsPagerAdapter) pages.getAdapter()).getItem(tabs.getCurrentTab()).getClass());

        com.sothree.slidinguppanel.SlidingUpPanelLayout panel = dashboard.requireView().findViewById(R.id.sliding_layout);
        // The sliding panel starts collapsed and must still be collapsed after the tab switch
        // below.
        assertEquals(com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        ConsumptionFragment consumption = fragment(home, ConsumptionFragment.class);
        // The status title comes from the StatusInfoFragment child of the page; the seeded account
        // gives French text.
        String status = text(statusPanel(consumption), R.id.status_panel_info_title);
        assertTrue(status, status.startsWith("Consommation"));

        // Index 2 is the power page in the order listed above; run(2000) gives the pager and the
        // power page time to settle before the checks.
        tabs.setCurrentTab(2);
        run(2000);
        assertEquals(2, pages.getCurrentItem());
        assertEquals(com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        status = text(statusPanel(fragment(home, PowerFragment.class)), R.id.status_panel_info_title);
        assertTrue(status, status.startsWith("Puissance"));
    }

    /**
     * Returns the first StatusInfoFragment among the page's child fragments, or null, in which
     * case text() throws and the check fails.
     */
    private static Fragment statusPanel(Fragment page) {
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (f instanceof StatusInfoFragment) return f;
        }
        return null;
    }

    private void withoutPriceAccessEachTabShowsItsOwnPage() throws Exception {
        // a non-TDE user has CO2 but no price access
        HomeActivity home = home("linky.fr@example.com", "Linky-2026");
        HomeFragment dashboard = fragment(home, HomeFragment.class);
        TabHost tabs = dashboard.requireView().findViewById(android.R.id.tabhost);
        ViewPager pages = dashboard.requireView().findViewById(R.id.viewPager);
        // One tab per page, so every index below is valid for both the tab host and the adapter.
        assertEquals(pages.getAdapter().getCount(), tabs.getTabWidget().getTabCount());
        // Walks from the last tab down to the first, moving the pager on each step; the pager must
        // follow every tab, and no page may be a PriceFragment.
        for (int i = tabs.getTabWidget().getTabCount() - 1; i >= 0; i--) {
            tabs.setCurrentTab(i);
            ShadowLooper.idleMainLooper();
            assertEquals(i, pages.getCurrentItem());
            assertFalse(((com.selvelor.esoftlink.android.utils.viewUtils.custom.ActivityFragmentsPagerAdapter) pages.getAdapter()).getItem(i) instanceof PriceFragment);
        }
    }

    // ----- consumption widget -----

    private void consumptionWidgetShowsTodayThenTheYearFromTheStandIn() throws Exception {
        HomeActivity home = home("tde.home@example.com", "Home-2026");
        ConsumptionFragment consumption = fragment(home, ConsumptionFragment.class);
        String today = text(consumption, R.id.consumption);
        // Today's total may be shown in Wh or kWh, depending on its size.
        assertTrue(today, today.endsWith("kWh") || today.endsWith("Wh"));
        assertTrue(text(consumption, R.id.price).endsWith("€"));
        // the price switch is labelled, not a format string
        assertFalse(AppFlow.visibleTexts(home).toString(), AppFlow.visibleTexts(home).toString().contains("%1$s"));

        // the last period on the right: the year so far, which the stand-in counts from the pairing
        for (int i = 0; i < 4; i++) {
            consumption.requireView().findViewById(R.id.shape_right).performClick();
        }
        run(1500);
        assertEquals(home.getString(R.string.year), text(consumption, R.id.dayprofile));
        String year = text(consumption, R.id.consumption);
        // more than today's, but on the first of January
        if (LocalDate.now(ZoneId.of("Europe/Paris")).getDayOfYear() > 1) {
            assertNotEquals(today, year);
        }
    }

    // ----- power gauge -----

    private void powerPageShowsTheLivePowerAgainstTheSubscribedPowerInWatts() throws Exception {
        HomeActivity home = home("tde.home@example.com", "Home-2026");
        PowerFragment power = fragment(home, PowerFragment.class);
        run(2500);
        // parseInt fails the check on any non-numeric value; the live power must be above zero
        // once the first polls have answered.
        assertTrue(Integer.parseInt(text(power, R.id.power_value)) > 0);
        assertEquals(home.getString(R.string.watts_label), text(power, R.id.power_value_unit));
        // Literal French label with the seeded account's 6000 W subscription.
        assertEquals("Puissance souscrite : 6000 W", text(power, R.id.subs_power_label));
    }

    // ----- foreground polling -----

    private void livePowerIsPolledEverySecondInTheForegroundOnlyAndUnreadCountEveryTen() throws Exception {
        HomeActivity home = home("tde.home@example.com", "Home-2026");
        // One repository per application; its LiveData hold the latest polled values that the
        // checks below read.
        EslPeriodicCallRepository repository = EslPeriodicCallRepository.getInstance(home.getApplication());
        run(1500);
        PowerMeasure first = repository.getMeasureLiveData().getValue();
        run(2000);
        PowerMeasure next = repository.getMeasureLiveData().getValue();
        // Two reads 2 s apart; a different measure id shows at least one new poll in between.
        assertNotEquals(first.measure.getId(), next.measure.getId());
        // the other calls every 10 s (home's opening cleared their last values)
        for (int i = 0; i < 24 && repository.getUserConsumptionFullDayLiveData().getValue() == null; i++) {
            run(500);
        }
        // answered (-1 is offline); the first check opened the alerts, which may have read them
        assertTrue(repository.getUnreadNotificationLiveData().getValue() >= 0);
        assertTrue(repository.getUserConsumptionFullDayLiveData().getValue().hasQuerySucceeded);

        // the app goes to the background: no more calls
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // The 1.5 s wait lets any call already in flight land before the id is taken; after that,
        // 2 s without a change shows that polling has stopped.
        run(1500);
        int stopped = repository.getMeasureLiveData().getValue().measure.getId();
        run(2000);
        assertEquals(stopped, repository.getMeasureLiveData().getValue().measure.getId());
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        run(2000);
        // After ON_START the measure id must change within 2 s, so polling has resumed.
        assertNotEquals(stopped, repository.getMeasureLiveData().getValue().measure.getId());
    }

    // ----- price widget -----

    private void priceWidgetShowsThePriceInForceNowFromTheSubscriptionsCalendar() throws Exception {
        HomeActivity home = home("tde.home@example.com", "Home-2026");
        PriceFragment price = fragment(home, PriceFragment.class);
        // the calendar arrives from the stand-in (a loaded machine may take a few seconds)
        for (int i = 0; i < 50 && text(price, R.id.price_period).isEmpty(); i++) {
            run(100);
        }
        // the seeded calendar (HP 06:00-22:00, HC otherwise) with today's signal price merged in: the
        // seed gives tde.home a low signal price all day today
        String now = text(price, R.id.price_period);
        // Accepts either a comma or a dot as the decimal separator, with the € sign anywhere after
        // the price.
        assertTrue(now, now.matches(".*0[,.]1034.*€.*"));
    }

    // ----- the yoom animation -----

    private void yoomCrossesTheConsumptionWidgetAgainAfterAPause() throws Exception {
        // Called for its sign-in and launch; the activity checked is a second HomeActivity built
        // here, whose controller can pause and resume it.
        home("tde.home@example.com", "Home-2026");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        HomeActivity home = controller.get();
        run(1500);
        // Taken from the activity's ViewModelProvider, so the same animator outlives the pause and
        // resume below and is checked both times.
        YoomAnimator animator = new ViewModelProvider(home).get(YoomAnimator.class);
        assertTrue(yoomCrossesTheConsumptionWidget(home, animator));

        // Paused and stopped for 500 ms, then started and resumed, with 1.5 s for the widgets to
        // come back before the second yoom.
        controller.pause().stop();
        run(500);
        controller.start().resume();
        run(1500);
        assertTrue(yoomCrossesTheConsumptionWidget(home, animator));
    }

    /**
     * Starts one yoom and draws the screen until it has run through all widgets; whether it crossed
     * the consumption widget.
     */
    private static boolean yoomCrossesTheConsumptionWidget(HomeActivity home, YoomAnimator animator) {
        // Counts as crossing when a YoomAnimationView becomes the first child of the consumption
        // widget's yoom container.
        ViewGroup widget = fragment(home, ConsumptionFragment.class).requireView().findViewById(R.id.yoom_container);
        animator.startYoomAnimation(1);
        boolean crossed = false;
        // Up to 30 rounds of about 100 ms each, stopping as soon as the crossing is seen.
        for (int i = 0; i < 30 && !crossed; i++) {
            run(100);
            crossed = widget.getChildCount() > 0 && widget.getChildAt(0) instanceof YoomAnimationView;
        }
        // Off-screen 1000×2000 bitmap. Each frame walks the whole window and draws only its
        // YoomAnimationViews, 3000 frames with no looper idling between them.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 3000; frame++) {
            drawYooms(home.getWindow().getDecorView(), canvas);
        }
        // One second of main-looper tasks afterwards, so work posted during the frames runs before
        // the caller's next step.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return crossed;
    }

    /**
     * Depth-first. A YoomAnimationView is drawn whole, and its own children are not walked.
     */
    private static void drawYooms(View view, Canvas canvas) {
        if (view instanceof YoomAnimationView) {
            view.draw(canvas);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawYooms(((ViewGroup) view).getChildAt(i), canvas);
            }
        }
    }

    // ----- the menu tab and its expert-mode switch -----

    private void menuTabShowsTheYearsMaxPowerAndReferenceAndItsProfileTileSignsOut() throws Exception {
        HomeActivity home = home("tde.home@example.com", "Home-2026");
        ((TabHost) home.findViewById(R.id.homeActivityTabhost)).setCurrentTab(HomeActivity.TAB_MENU_FRAGMENT);
        run(1500);
        // the tab opens, and the home screen pauses, without a crash
        Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup().pause().stop();
        String menu = AppFlow.visibleTexts(home).toString();
        // Up to 12 rounds of 1 s each, until the reference consumption line appears in the visible
        // texts.
        for (int i = 0; i < 12 && !menu.contains(" kWh, Votre consommation"); i++) {
            run(1000);
            menu = AppFlow.visibleTexts(home).toString();
        }
        // in W below 1 kW (the first hour of a year)
        assertTrue(menu, menu.matches("(?s).*Puissance max. de l'année\\s+(\\d+[.,]\\d+ kW|\\d{1,3} W)\\b.*"));
        assertTrue(menu, menu.matches("(?s).*Ma consommation de référence, \\d+[.,]\\d+ kWh.*"));

        MenuFragment fragment = fragment(home, MenuFragment.class);
        // The profile tile is found by its view type, the first in depth-first order.
        View profile = findByType(fragment.requireView(), com.selvelor.esoftlink.android.view.menu.widgets.MenuInfoProfile.class);
        profile.performClick();
        // Tapping the tile signs out and must lead to the login screen.
        assertEquals(LoginActivity.class, AppFlow.follow(home).getClass());
    }

    private void expertSwitchSwapsTheHomeTabAndSavesTheSettingOnTheServer() throws Exception {
        HomeActivity home = home("tde.home@example.com", "Home-2026");
        MenuFragment menu = fragment(home, MenuFragment.class);
        CompoundButton expert = menu.requireView().findViewById(R.id.menu_info_expert_mode_switch);
        // The seeded account starts with expert mode off; the menu fragment is found even though
        // its tab is not the one shown.
        assertFalse(expert.isChecked());
        expert.setChecked(true);
        run(1000);
        assertTrue(PreferencesUtils.getInstance().isUserExpertModeOn(home));
        // Turning the switch on stores the preference and puts ExpertModeHomeFragment in place of
        // the dashboard.
        assertTrue(fragment(home, ExpertModeHomeFragment.class) != null);
        WorkManager work = WorkManager.getInstance(home);
        WorkInfo.State state = null;
        // Up to 100 rounds of about 100 ms. get() waits on WorkManager's future, and get(0) throws
        // if no work was ever enqueued under that unique name.
        for (int i = 0; i < 100 && state != WorkInfo.State.SUCCEEDED; i++) {
            run(100);
            state = work.getWorkInfosForUniqueWork("EXPERT_MODE_STATUS").get().get(0).getState();
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state);

        // the expert dashboard's data comes every 10 s while expert mode is on
        EslPeriodicCallRepository.getInstance(home.getApplication()).refreshExpertMode();
        run(1500);
        assertTrue(EslPeriodicCallRepository.getInstance(home.getApplication()).getExpertModeLiveData().getValue().currentDay.consumption > 0);

        expert.setChecked(false);
        run(1000);
        // Switching off brings HomeFragment back.
        assertTrue(fragment(home, HomeFragment.class) != null);
    }

    /**
     * Depth-first: the view itself first, then each child subtree in order; null if nothing
     * matches.
     */
    private static View findByType(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
