/*
 * Robolectric tests of the seller mode, each on a new server from @Before and each starting by
 * signing in the seeded seller account. measureCustomerWifi sets up shadow Wi-Fi, walks from the
 * seller's menu through network choice, password and signal measure, and checks the verdict
 * dialog. The tests then tap the dialog and follow on to registration, or back to the networks.
 * fill types text one key at a time, and until and click follow started activities until the
 * expected screen appears. The longest test goes on through pairing an AtomeKey, meter detection,
 * the customer's home, and a dropped session that ends on the seller's menu.
 */
package com.selvelor.esoftlink.android.view.home_seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.support.AtomeKeyHost;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.preferences.VadAuthToken;
import com.selvelor.esoftlink.android.view.DefaultActivity;
import com.selvelor.esoftlink.android.view.authenticate.SignInTest;
import com.selvelor.esoftlink.android.view.home_seller.eligibility.HomeSellerUserEligibilityActivity;
import com.selvelor.esoftlink.android.view.home_seller.eligibility.HomeSellerWifiSelectionFragment;
import com.selvelor.esoftlink.android.view.home_seller.registration.HomeSellerUserAccountRegistrationActivity;
import com.selvelor.esoftlink.android.view.home.HomeActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleBtConfirmPairingActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleBtConnectedActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleIntroActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleWifiSelectorActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.PairingStepsInfoActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.PutBackMeterHoodActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.WifiThankActivity;
import com.selvelor.esoftlink.android.view.meter_detection.MeterDetectionActivity;
import com.selvelor.esoftlink.stubs.atome.AtomeKey;
import com.selvelor.esoftlink.stubs.ntp.NtpServerStandIn;
import com.selvelor.esoftlink.stubs.rest.RestServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.List;

/** Home-seller mode: the seller's menu, the demo video, the customer's Wi-Fi check and registration. */
@RunWith(AppTestRunner.class)
public class HomeSellerTest {

    /** The time server the customer's meter detection asks (ConfigApi reads the setting once). */
    private static final NtpServerStandIn NTP = AppFlow.ntp();

    /**
     * Replaced before each test; the pairing test tells it when the key is online and has it drop
     * the sessions.
     */
    private RestServerStandIn server;

    @Before
    public void server() throws Exception {
        // Each test gets its own server, so an account registered in one test is absent in the
        // next.
        server = AppFlow.freshServer();
    }

    @Test
    public void sellerLandsOnTheSellerMenuAndOpeningTheAppAgainKeepsHimThere() {
        Activity menu = SignInTest.signIn("seller@example.com", "Seller-2026");
        // signIn returns the screen the sign-in lands on, which for the seller is the seller's
        // menu.
        assertEquals(HomeSellerMenuActivity.class, menu.getClass());
        // no customer registered yet: nothing to continue
        assertEquals(View.GONE, menu.findViewById(R.id.hs_continue_demonstration).getVisibility());

        // Opening the app from the launcher while signed in as the seller routes to the seller's
        // menu again.
        Activity again = AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(HomeSellerMenuActivity.class, again.getClass());
    }

    @Test
    public void customersWifiPageFirstAsksForTheLocationPermission() {
        Activity menu = SignInTest.signIn("seller@example.com", "Seller-2026");
        menu.findViewById(R.id.hs_register_new_user).performClick();
        Activity eligibility = AppFlow.follow(menu);
        assertEquals(HomeSellerUserEligibilityActivity.class, eligibility.getClass());
        // Opening the page requests some permission. With no answer given yet, the refusal message
        // must not be shown.
        assertNotNull(Shadows.shadowOf(eligibility).getLastRequestedPermission());
        assertFalse(AppFlow.dialogTexts().contains(eligibility.getString(R.string.vad_eligibility_wifi_refuse_permission_message)));
    }

    @Test
    public void demoVideoPlaysInTheAppWithALinkToWatchItOutside() {
        Activity menu = SignInTest.signIn("seller@example.com", "Seller-2026");
        menu.findViewById(R.id.hs_register_video).performClick();
        Activity player = AppFlow.follow(menu);
        assertEquals(YoutubeVideoPlayerActivity.class, player.getClass());

        player.findViewById(R.id.youtube_bug_link).performClick();
        Intent outside = Shadows.shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // Only the end of the link is checked; the intent must be ACTION_VIEW for the system to
        // open it outside the app.
        assertTrue(outside.getDataString(), outside.getDataString().endsWith("e5-ZBBCIVuU"));
    }

    @Test
    public void customerOnHisHomeWifiIsRegisteredAndHandedToPairingThenTheSellerCanContinue() {
        Activity menu = SignInTest.signIn("seller@example.com", "Seller-2026");
        // Taken before registration, so it can be compared with the token kept beside the
        // customer's.
        String sellerToken = PreferencesUtils.getInstance().getAuthToken(menu);
        // At -62 dBm the verdict must be the good-signal message; the other tests use -90 for the
        // low one and -105 for the bad one.
        Activity registration = measureCustomerWifi(menu, -62, R.string.vad_eligibility_wifi_rssi_good_message);
        // The positive button on the verdict dialog leads on to account registration.
        AppFlow.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        registration = AppFlow.follow(registration);
        assertEquals(HomeSellerUserAccountRegistrationActivity.class, registration.getClass());

        fill(registration, R.id.registration_form_email, "new.customer@example.com");
        fill(registration, R.id.registration_form_prm, "20000000009001");
        // The submit button must be enabled once both fields are filled.
        assertTrue(registration.findViewById(R.id.registration_submit).isEnabled());
        registration.findViewById(R.id.registration_submit).performClick();
        // Submitting starts a screen, then a dialog whose positive button hands the customer to
        // the pairing steps.
        AppFlow.follow(registration);
        AppFlow.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        Activity pairing = AppFlow.follow(registration);
        assertEquals(PairingStepsInfoActivity.class, pairing.getClass());

        // the customer's session is the one in use; the seller's is kept beside it
        VadAuthToken tokens = PreferencesUtils.getInstance().getVadAuthToken(pairing);
        assertEquals(sellerToken, tokens.vadAuthToken);
        assertEquals(tokens.userBypassAuthToken, PreferencesUtils.getInstance().getAuthToken(pairing));
        assertEquals("HomeWifi", tokens.userWifiSsid);
        assertEquals("new.customer@example.com", tokens.userEmail);

        // back on the seller's menu, the seller's own session returns and the demonstration can go on:
        // the customer's key is not online yet, so it goes on with the pairing, as the customer
        Activity back = AppFlow.launch(HomeSellerMenuActivity.class, new Intent());
        assertEquals(sellerToken, PreferencesUtils.getInstance().getAuthToken(back));
        assertEquals(View.VISIBLE, back.findViewById(R.id.hs_continue_demonstration).getVisibility());
        back.findViewById(R.id.hs_continue_demonstration).performClick();
        assertEquals(PairingStepsInfoActivity.class, AppFlow.follow(back).getClass());
        assertEquals(tokens.userBypassAuthToken, PreferencesUtils.getInstance().getAuthToken(back));
    }

    @Test
    public void customersKeyIsPairedItsMeterDetectionOpensTheirHomeUntilTheirSessionEnds() {
        Activity menu = SignInTest.signIn("seller@example.com", "Seller-2026");
        Activity screen = measureCustomerWifi(menu, -62, R.string.vad_eligibility_wifi_rssi_good_message);
        AppFlow.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        screen = AppFlow.follow(screen);
        fill(screen, R.id.registration_form_email, "new.customer@example.com");
        fill(screen, R.id.registration_form_prm, "20000000009001");
        screen.findViewById(R.id.registration_submit).performClick();
        AppFlow.follow(screen);
        AppFlow.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // until follows several starts, since more than one screen may open on the way to the
        // pairing steps.
        screen = until(screen, PairingStepsInfoActivity.class);

        // the seller's key for the customer, plugged on the customer's meter, the customer's Wi-Fi in reach
        AtomeKey key = new AtomeKey("Atome-9001", "C4:7C:8D:00:90:01", AtomeKey.Variant.NEW, "ESSL-2418-9001")
                .plugInto("20000000009001").near(new AtomeKey.Network("HomeWifi", "secret-home", -50, 0x04, 6));
        // The server learns the key's cid is online only when the key reports itself online.
        key.onOnline(() -> server.keyOnline(key.cid()));
        AtomeKeyHost.phoneReady();
        AtomeKeyHost.phoneWifi("HomeWifi", "[WPA2-PSK-CCMP][ESS]", -45);
        // The phone is set up and on HomeWifi, and the key is in range before the pairing screens
        // start scanning.
        AtomeKeyHost.inRange(key);
        screen = click(screen, R.id.yes_button, BleIntroActivity.class);
        // a new contract takes the installation process of its probe settings: the automatic scan
        screen = click(screen, R.id.bleintro_continue, BleBtConfirmPairingActivity.class);
        screen = click(screen, R.id.ok_button, BleBtConnectedActivity.class);
        screen = click(screen, R.id.next_button, BleWifiSelectorActivity.class);
        ListView networks = screen.findViewById(R.id.blewifiselector_list);
        // Taps the first row with a row view built from the adapter, since the list has no
        // laid-out children of its own to click.
        networks.performItemClick(networks.getAdapter().getView(0, null, networks), 0, 0);
        screen.findViewById(R.id.blewifi_submitgopassword).performClick();
        // the customer's own network: the password they gave the seller is filled in
        assertEquals("secret-home", ((EditText) screen.findViewById(R.id.blewifiselector_password)).getText().toString());
        screen = click(screen, R.id.blewifi_submit, WifiThankActivity.class);
        screen = click(screen, R.id.wifi_thank_button, PutBackMeterHoodActivity.class);
        screen = click(screen, R.id.putbackmeterhood_button, MeterDetectionActivity.class);

        // one on/off cycle is enough in a seller's demonstration
        AppFlow.follow(screen);
        RecyclerView devices = screen.findViewById(R.id.meter_detection_list);
        // Measured and laid out by hand at 1000×2000, so that the first device row exists as a
        // child to click.
        devices.measure(0, 0);
        devices.layout(0, 0, 1000, 2000);
        devices.getChildAt(0).performClick();
        // Up to 12 steps until any dialog appears. Each step follows the screen, then taps the
        // timer's continue if it is shown and enabled, else the action's continue if it is shown.
        for (int step = 0; step < 12 && AppFlow.dialogTexts().isEmpty(); step++) {
            AppFlow.follow(screen);
            View timer = screen.findViewById(R.id.timer_continue);
            View action = screen.findViewById(R.id.action_continue);
            if (timer.isShown() && timer.isEnabled()) timer.performClick();
            else if (action.isShown()) action.performClick();
        }
        // The detection is recorded as validated in the stored VadAuthToken before its dialog is
        // answered.
        assertTrue(PreferencesUtils.getInstance().getVadAuthToken(screen).meterDetectionValidated);
        AppFlow.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        Activity home = until(screen, HomeActivity.class);

        // the customer's session ends: the seller is told and taken back to the seller's menu
        server.dropSessions();
        for (int round = 0; round < 10 && !AppFlow.dialogTexts().contains(home.getString(R.string.vad_user_access_denied_message)); round++) {
            AppFlow.follow(home);
        }
        assertTrue(AppFlow.dialogTexts().toString(), AppFlow.dialogTexts().contains(home.getString(R.string.vad_user_access_denied_message)));
        AppFlow.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // Answering the dialog must lead back to the seller's menu.
        until(home, HomeSellerMenuActivity.class);
    }

    /**
     * Follows at most six started screens, stopping on the expected class; the assertion then
     * fails with the class actually reached.
     */
    private static Activity until(Activity screen, Class<? extends Activity> expected) {
        for (int round = 0; round < 6 && screen.getClass() != expected; round++) {
            screen = AppFlow.follow(screen);
        }
        assertEquals(expected, screen.getClass());
        return screen;
    }

    /**
     * Clicks the view and returns the expected screen, following as many started screens as until
     * allows.
     */
    private static Activity click(Activity screen, int id, Class<? extends Activity> expected) {
        screen.findViewById(id).performClick();
        return until(screen, expected);
    }

    @Test
    public void aSignalTooWeakSendsBackToTheNetworksAWeakOneMayGoOnAndATakenEmailIsRefused() {
        Activity menu = SignInTest.signIn("seller@example.com", "Seller-2026");
        // At -105 dBm the verdict is the bad-signal message, and confirming it returns to the
        // networks page.
        Activity eligibility = measureCustomerWifi(menu, -105, R.string.vad_eligibility_wifi_rssi_bad_message);
        AppFlow.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        AppFlow.follow(eligibility);
        // the networks' page again, in place of the others
        List<Fragment> pages = ((FragmentActivity) eligibility).getSupportFragmentManager().getFragments();
        // The networks page must be the activity's only fragment, in place of the password and
        // measure pages.
        assertEquals(1, pages.size());
        assertEquals(HomeSellerWifiSelectionFragment.class, pages.get(0).getClass());
        // Finished so the next run starts from a new menu and a new eligibility activity.
        eligibility.finish();

        // At -90 dBm the verdict is the low-signal message, and the customer may still go on to
        // registration.
        Activity weak = measureCustomerWifi(AppFlow.launch(HomeSellerMenuActivity.class, new Intent()), -90,
                R.string.vad_eligibility_wifi_rssi_low_message);
        AppFlow.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        Activity registration = AppFlow.follow(weak);
        assertEquals(HomeSellerUserAccountRegistrationActivity.class, registration.getClass());

        // This email already has an account on the server, so submitting must keep the
        // registration screen and show the conflict message.
        fill(registration, R.id.registration_form_email, "linky.fr@example.com");
        fill(registration, R.id.registration_form_prm, "20000000009002");
        registration.findViewById(R.id.registration_submit).performClick();
        // follow returning the same activity shows that no new screen was started.
        assertEquals(registration, AppFlow.follow(registration));
        assertTrue(AppFlow.dialogTexts().toString(), AppFlow.dialogTexts().toString()
                .contains(registration.getString(R.string.account_registration_send_conflict_email)));
    }

    /**
     * From the seller's menu through the customer's Wi-Fi pages, the phone on HomeWifi at the given
     * signal, to the measure's verdict.
     */
    private static Activity measureCustomerWifi(Activity menu, int rssi, int verdict) {
        Context app = RuntimeEnvironment.getApplication();
        // Location permissions are granted up front, so the Wi-Fi pages can read the scan.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The scan always shows HomeWifi at -62 and an open Cafe network. Only the connection's
        // RSSI takes the parameter, so the verdict follows the connection's signal and not the
        // scan's.
        Shadows.shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeWifi", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -62, 2437),
                ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:66", "[ESS]", -70, 2412)));
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setSSID("HomeWifi");
        Shadows.shadowOf(info).setRssi(rssi);
        // COMPLETED marks the phone as connected to HomeWifi.
        Shadows.shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        Shadows.shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Internet over Wi-Fi, without the VALIDATED capability that HomeTest.phoneOnline adds.
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        menu.findViewById(R.id.hs_register_new_user).performClick();
        Activity eligibility = AppFlow.follow(menu);
        assertEquals(HomeSellerUserEligibilityActivity.class, eligibility.getClass());
        // the scan's results arrive as the system broadcasts them
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        AppFlow.follow(eligibility);
        RecyclerView list = eligibility.findViewById(R.id.wifi_list_view);
        // Laid out by hand, so that both networks exist as child rows for clickRow.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        clickRow(list, "HomeWifi");
        AppFlow.follow(eligibility);

        // The password is typed and submitted, then the signal measure runs, and its verdict
        // dialog must carry the expected message.
        fill(eligibility, R.id.vad_pwd_password, "secret-home");
        eligibility.findViewById(R.id.vad_pwd_submit).performClick();
        AppFlow.follow(eligibility);
        eligibility.findViewById(R.id.vad_measure_signal_strength).performClick();
        AppFlow.follow(eligibility);
        assertTrue(AppFlow.dialogTexts().toString(), AppFlow.dialogTexts().contains(eligibility.getString(verdict)));
        return eligibility;
    }

    /**
     * Searches only rows currently laid out as children, matching any text inside a row, and
     * throws an AssertionError naming the text if none matches.
     */
    private static void clickRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppFlow.textsOf(row).contains(text)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Types the text key by key, as the fields' input filters see it. */
    private static void fill(Activity activity, int id, String text) {
        View field = activity.findViewById(id);
        // If the id points to a container, the first EditText inside it is used; if there is none,
        // setText throws and the test fails.
        EditText edit = field instanceof EditText ? (EditText) field : firstEditText(field);
        // Cleared first, then extended one character at a time, so each input filter and watcher
        // sees every key as typing would give it.
        edit.setText("");
        for (char key : text.toCharArray()) {
            edit.append(String.valueOf(key));
        }
    }

    /**
     * Depth-first: the view itself, then each child subtree; null if no EditText is found.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = firstEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
