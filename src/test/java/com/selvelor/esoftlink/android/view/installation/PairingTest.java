/*
 * Walks the key installation from the step 3 overview through Bluetooth discovery, activation,
 * confirmation of the key and its ownership, and Wi-Fi setup. It also covers the side screens for
 * help, errors and a firmware update, with an AtomeKey exposed to the app's Bluetooth through
 * AtomeKeyHost. Each test starts from a fresh install. pairingStep signs in, prepares the phone,
 * puts the key in range and jumps to step 3, and activationFrom and connected then chain the
 * shared screens so that tests branch from a known point. Navigation goes through click and until,
 * which retry AppFlow.follow a bounded number of rounds and record the last screen in the static
 * shown; the @After hook pauses that screen so its polling stops before the next test.
 */
package com.selvelor.esoftlink.android.view.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.WifiAp;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.support.AtomeKeyHost;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.installation.pairing.WaitResetConnectionActivity;
import com.selvelor.esoftlink.android.view.installation.verification.NotEligibleContactActivity;
import com.selvelor.esoftlink.android.view.ota.OtaActivity;
import com.selvelor.esoftlink.android.view.DefaultActivity;
import com.selvelor.esoftlink.android.view.authenticate.LoginActivity;
import com.selvelor.esoftlink.android.view.authenticate.SignInTest;
import com.selvelor.esoftlink.android.view.download.DataDownloadActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleAtomeActivationActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleAtomeActivationIssueActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleAtomeActivationIssueReactivationActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleAtomeActivationIssueStep1Activity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleAtomeActivationIssueStep2Activity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleBtHelpActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleBtHowToIdentifyAtomeKeyActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleWifiErrorActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleBtSelectorAutoActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleBtSelectorManualActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleFindLinkyActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleWaitingActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.ErlMuteSupportActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.pairingError.BleInstallationErrorFailingMeterActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.pairingError.BleInstallationErrorPlugKeyActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.pairingError.BleInstallationErrorUnplugKeyActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.pairingError.BleInstallationErrorWrongPdlActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.pairingError.BleInstallationErrorWrongSettingMeterActivity;
import com.selvelor.esoftlink.android.view.installation.verification.AtomeConnectionActivity;
import com.selvelor.esoftlink.android.view.installation.verification.LinkyOpeningVideoActivity;
import com.selvelor.esoftlink.android.view.installation.wifi.AtomeV3WifiAnalyzerActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleBtConfirmPairingActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleBtConnectedActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleIntroActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleWifiSelectorActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.PairingStepsInfoActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.PutBackMeterHoodActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.WifiThankActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;
import com.selvelor.esoftlink.stubs.atome.AtomeKey;
import com.selvelor.esoftlink.stubs.rest.RestServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The installation from the steps overview to the Atome online, with the Atome key
 * stand-in (stubs.atome.AtomeKey) on the phone's Bluetooth (support.AtomeKeyHost). The seed's
 * install@example.com has the key ESSL-2418-0208 on the meter 20000000000208 to install.
 */
@RunWith(AppTestRunner.class)
public class PairingTest {

    /**
     * The identifier the account's key carries; the server's keyOnline and the ownership check
     * expect it.
     */
    private static final String CID = "ESSL-2418-0208";
    /**
     * The meter the account expects the key on; plugging the key into any other number leads to
     * the wrong-meter screens tested below.
     */
    private static final String PRM = "20000000000208";

    /**
     * Assigned anew before every test; the key's online callback reads this field only when the
     * key comes online, so it always sees the current test's server.
     */
    private RestServerStandIn server;
    /** The screen shown last, paused after the test so that its ERL polling does not reach the next test. */
    private static Activity shown;

    /** A fresh install for each test (AppFlow.freshInstall). */
    @Before
    public void freshInstall() throws Exception {
        // The returned handle is the only way tests reach server state: marking keys online and
        // reading installation reports.
        server = AppFlow.freshInstall();
    }

    @After
    public void pauseLastScreen() {
        // Only a screen still resumed needs pausing. shown is cleared either way, so a later test
        // that fails before navigating does not pause this test's screen.
        if (shown != null && shown.isResumed()) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(shown);
        }
        shown = null;
    }

    /** The user's key, plugged on their meter, with their home Wi-Fi and a neighbour's in reach. */
    private AtomeKey key(AtomeKey.Variant variant, String cid, String meter) {
        // The key is plugged into meter and sees two networks, the home one with the passphrase
        // the tests type as correct plus a neighbour's, so the pickers list more than one row.
        AtomeKey key = new AtomeKey("Atome-5A7A", "C4:7C:8D:00:02:08", variant, cid).plugInto(meter)
                .near(new AtomeKey.Network("Maison", "secret-wifi", -50, 0x04, 6))
                .near(new AtomeKey.Network("Voisin", "other", -82, 0x04, 11));
        // Going online tells the server through the field read at that moment, so the app's
        // polling can see the key reach the server.
        return key.onOnline(() -> server.keyOnline(key.cid()));
    }

    private Activity pairingStep(AtomeKey key) {
        return pairingStep(key, "install@example.com", "Install-2026");
    }

    /** Signed in with that account, the phone ready and the key in reach: the user is sent to the pairing step. */
    private Activity pairingStep(AtomeKey key, String mail, String password) {
        // until tolerates extra rounds, since sign-in may pass through other screens before the
        // overview.
        Activity steps = until(signedIn(mail, password), InstallationStepsInfoActivity.class);
        // The phone's Bluetooth and Wi-Fi are set up before any pairing screen reads them; the
        // phone's own scan sees the same two networks as the key.
        AtomeKeyHost.phoneReady();
        AtomeKeyHost.phoneWifi("Maison", "[WPA2-PSK-CCMP][ESS]", -45, "Voisin", "[WPA2-PSK-CCMP][ESS]", -80);
        // A null key leaves nothing in range, which the no-key test relies on to get the not-found
        // dialog.
        if (key != null) {
            AtomeKeyHost.inRange(key);
        }
        // as the questionnaire's end does
        Router.gotoInstallationProcessSteps(3, steps);
        // The follow opens the step 3 overview the router call asked for, and until asserts it.
        return until(AppFlow.follow(steps), InstallationStepsInfoActivity.class);
    }

    /** Opens the app from the launcher and signs in with that account: the screen the app leads to. */
    static Activity signedIn(String mail, String password) {
        // Launching through DefaultActivity takes the app's real start path, which may take
        // several hops, hence up to four follows until either the login or the installation
        // overview shows.
        Activity steps = AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN));
        for (int round = 0; round < 4 && !(steps instanceof LoginActivity || steps instanceof InstallationStepsInfoActivity); round++) {
            steps = AppFlow.follow(steps);
        }
        // the class's earlier tests may leave the app signed in without a session (their background
        // work signs in again): the user signs out and in
        if (!(steps instanceof LoginActivity)) {
            Router.gotoLogin(steps, true);
            // Up to six rounds to reach the login form after leaving the signed-in screen.
            steps = until(AppFlow.follow(steps), LoginActivity.class);
        }
        // Returns whatever screen sign-in leads to; callers assert the class they expect with
        // until.
        return SignInTest.submit(steps, mail, password);
    }

    /** Lets the app run until it shows that screen (a loaded machine may need more than one round). */
    static Activity until(Activity screen, Class<? extends Activity> expected) {
        // Up to six follow rounds; a screen already of the expected class is returned without
        // following, so until on the current screen is a plain check.
        for (int round = 0; round < 6 && screen.getClass() != expected; round++) {
            screen = AppFlow.follow(screen);
        }
        // Recorded before the assert, so even a failing test leaves its last screen for the @After
        // pause.
        shown = screen;
        // The intent extras go into the failure message, showing which step or origin the wrong
        // screen was opened with.
        assertEquals(String.valueOf(screen.getIntent().getExtras()), expected, screen.getClass());
        return screen;
    }

    /**
     * Clicks id and then waits with until for expected; when the click only opens a dialog or
     * changes the screen's content, the same activity comes back.
     */
    static Activity click(Activity screen, int id, Class<? extends Activity> expected) {
        screen.findViewById(id).performClick();
        return until(screen, expected);
    }

    static String text(Activity screen) {
        // All visible texts as one string, used both for contains checks and as the failure
        // message.
        return AppFlow.visibleTexts(screen).toString();
    }

    private Activity activation(AtomeKey key) {
        return activationFrom(pairingStep(key));
    }

    /** From the steps overview to the activation screen: Bluetooth and location on, the new process chosen. */
    private Activity activationFrom(Activity steps) {
        Activity screen = click(steps, R.id.next_button, PairingStepsInfoActivity.class);
        screen = click(screen, R.id.yes_button, BleIntroActivity.class);
        return click(screen, R.id.bleintro_continue, BleAtomeActivationActivity.class);
    }

    /** The automatic scan finds the key, the user confirms it and its ownership is checked. */
    private Activity connected(AtomeKey key) {
        // Next on the activation screen runs the automatic scan, which finds the one key in range
        // and asks the user to confirm it.
        Activity screen = click(activation(key), R.id.next_button, BleBtConfirmPairingActivity.class);
        // The expected text is built from the same format string with the key's Bluetooth name and
        // LED colour, so a wrong key name fails here.
        assertTrue(text(screen), text(screen).contains(screen.getString(R.string.ble_bt_selector_auto_confirmation, "Atome-5A7A",
                screen.getString(R.string.blue_led))));
        // help opens the FAQ
        click(screen, R.id.help, SettingsFaqActivity.class);
        // The FAQ screen is left open, but the confirmation activity still holds its views, so its
        // ok button is tapped directly.
        return click(screen, R.id.ok_button, BleBtConnectedActivity.class);
    }

    /** Taps the row of the key's Wi-Fi list that shows ssid. */
    private static void tapNetwork(Activity screen, String ssid) {
        // Only rows already laid out are children of the RecyclerView, so ssid must be on the
        // visible part of the list; otherwise the AssertionError lists the screen's texts.
        RecyclerView list = screen.findViewById(R.id.atomev3_wifi_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (ssid.equals(((TextView) row.findViewById(R.id.device_name)).getText().toString())) {
                // The row's item layout is the view clicked; the method returns after the first
                // match.
                row.findViewById(R.id.item_wifi_layout).performClick();
                return;
            }
        }
        throw new AssertionError(ssid + " not in " + text(screen));
    }

    private static void tapInLatestDialog(int id) {
        // Assumes a dialog is open and uses the latest one Robolectric recorded, even if an older
        // one is still showing.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void keyIsFoundCheckedGivenTheHomeWifiAndComesOnline() {
        Activity screen = connected(key(AtomeKey.Variant.NEW, CID, PRM));
        screen = click(screen, R.id.next_button, BleWifiSelectorActivity.class);

        // The older key's list is a ListView of WifiAp, so the home network is picked by SSID and
        // clicked through performItemClick with a freshly built row view.
        ListView networks = screen.findViewById(R.id.blewifiselector_list);
        for (int i = 0; i < networks.getAdapter().getCount(); i++) {
            if ("Maison".equals(((WifiAp) networks.getAdapter().getItem(i)).getSSID())) {
                networks.performItemClick(networks.getAdapter().getView(i, null, networks), i, i);
            }
        }
        // The password entry is opened before the passphrase is typed into its field.
        screen.findViewById(R.id.blewifi_submitgopassword).performClick();
        ((EditText) screen.findViewById(R.id.blewifiselector_password)).setText("secret-wifi");
        screen = click(screen, R.id.blewifi_submit, WifiThankActivity.class);
        // The thank-you button continues to the screen asking for the meter's hood to be put back.
        screen = click(screen, R.id.wifi_thank_button, PutBackMeterHoodActivity.class);
    }

    /** A V3 key scans the Wi-Fi itself; the user picks the home network and types a wrong passphrase. */
    private Activity v3WrongPassphrase(AtomeKey key) {
        Activity screen = click(connected(key), R.id.next_button, AtomeV3WifiAnalyzerActivity.class);
        // the scan's 10 s limit is shorter than the real sleeps of the app's writes in AppFlow's fast
        // clock: the scan is retried, with the clock at the pace of the real time
        if (screen.findViewById(R.id.atomev3_error_layout).getVisibility() == View.VISIBLE) {
            screen.findViewById(R.id.atomev3_error_button).performClick();
        }
        // 80 steps of 50 ms give about 4 seconds, advancing the looper and the real clock together
        // so the key's replies and the app's timeouts keep pace.
        for (int step = 0; step < 80; step++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            SystemClock.sleep(50);
        }
        tapNetwork(screen, "Maison");
        ((EditText) screen.findViewById(R.id.blewifiselector_password)).setText("wrong");
        screen.findViewById(R.id.blewifi_submit).performClick();
        // One follow lets the key refuse the passphrase and the screen show its error, which the
        // assert below looks for among the visible texts.
        screen = AppFlow.follow(screen);
        assertTrue(text(screen), text(screen).contains(screen.getString(R.string.blewifiselector_password_error)));
        return screen;
    }

    @Test
    public void v3KeyScansTheWifiItselfReportsAWrongPassphraseThenComesOnline() {
        Activity screen = v3WrongPassphrase(key(AtomeKey.Variant.V3, CID, PRM).near(new AtomeKey.Network("Ancien", "wep-key", -70, 0x01, 1)));
        // The key's installation reports are stored under this id; after the failed attempt both a
        // scan result and a diagnostic result must be there.
        String reports = server.installationReports("1100000208").toString();
        assertTrue(reports, reports.contains("scanResult") && reports.contains("diagnosticResult"));

        // retry goes back to the passphrase
        screen.findViewById(R.id.atomev3_error_button).performClick();
        // back on the list, a WEP network is refused as such
        screen.onBackPressed();
        // The WEP network added to the key for this test is the one tapped; the refusal must name
        // the WEP type.
        tapNetwork(screen, "Ancien");
        String refusal = ((TextView) screen.findViewById(R.id.atomev3_error_text)).getText().toString();
        assertTrue(refusal, refusal.contains(screen.getString(R.string.wep)));
        // Dismissing the refusal returns to the list so the home network can be picked.
        screen.findViewById(R.id.atomev3_error_button).performClick();
        tapNetwork(screen, "Maison");
        ((EditText) screen.findViewById(R.id.blewifiselector_password)).setText("secret-wifi");
        // With the right passphrase the V3 flow reaches the same thank-you screen as the older
        // key's flow.
        click(screen, R.id.blewifi_submit, WifiThankActivity.class);
    }

    @Test
    public void lostKeyIsShownAndTheNextStepRefused() {
        AtomeKey key = key(AtomeKey.Variant.NEW, CID, PRM);
        Activity screen = connected(key);
        // The state icon starts disabled while the key is connected.
        ImageView icon = screen.findViewById(R.id.ble_state);
        assertFalse(icon.isEnabled());

        // Unplugging cuts the link, and one follow lets the app notice the loss and enable the
        // icon.
        key.unplug();
        screen = AppFlow.follow(screen);
        assertTrue(icon.isEnabled());
        icon.performClick();
        // The icon's dialog must carry the lost-connection title; AppFlow.dialogTexts supplies
        // both the check and the failure message.
        assertTrue(AppFlow.dialogTexts().toString(), AppFlow.dialogTexts().contains(screen.getString(R.string.dialog_bluetooth_connection_lost_title)));
        tapInLatestDialog(R.id.ok_button);
        // Without the key, next must not move on, so one follow still shows the connected screen.
        screen.findViewById(R.id.next_button).performClick();
        assertEquals(BleBtConnectedActivity.class, AppFlow.follow(screen).getClass());
    }

    @Test
    public void helpScreensAndTheServerStateThatLeadsOn() {
        Activity connected = connected(key(AtomeKey.Variant.NEW, CID, PRM));
        // The link opens a dialog whose not-found button leads to the Bluetooth help.
        connected.findViewById(R.id.link).performClick();
        tapInLatestDialog(R.id.atome_not_found_button);
        // until checks the screen after following, and the connected activity stays usable for the
        // next click.
        until(connected, BleBtHelpActivity.class);

        Activity wifi = click(connected, R.id.next_button, BleWifiSelectorActivity.class);
        click(wifi, R.id.blewifi_missing, BleWifiErrorActivity.class);

        // back on the Wi-Fi list, the key reaches the server by itself (the ERL state polled turns 2):
        // the screen moves on to the data download, which ends on the thank-you screen
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(wifi);
        server.keyOnline(CID);
        // Up to six rounds for the polling to notice the key and for the data download to hand
        // over to the thank-you screen.
        until(wifi, WifiThankActivity.class);
    }

    @Test
    public void stepOneVideoStoresTheStartSoThePairingWaitsForTheKeyToSynchronise() {
        // The step 3 overview reached here is left for step 1, whose video screen stores when the
        // installation began.
        Activity steps = pairingStep(key(AtomeKey.Variant.NEW, CID, PRM));
        // step 1 of a first installation: open the meter, plug the key
        Router.gotoInstallationProcessSteps(1, steps);
        Activity screen = click(until(AppFlow.follow(steps), InstallationStepsInfoActivity.class), R.id.next_button, LinkyOpeningVideoActivity.class);
        screen = click(screen, R.id.yes_button, AtomeConnectionActivity.class);
        Router.gotoInstallationProcessSteps(3, screen);
        screen = click(until(AppFlow.follow(screen), InstallationStepsInfoActivity.class), R.id.next_button, PairingStepsInfoActivity.class);
        screen = click(screen, R.id.yes_button, BleIntroActivity.class);
        // Since the installation began moments ago with a new key, the intro leads to the waiting
        // screen instead of straight to activation as in activationFrom.
        screen = click(screen, R.id.bleintro_continue, BleWaitingActivity.class);
        assertTrue(text(screen), text(screen).contains(screen.getString(R.string.atome_synchronize_white_led)));
        // four minutes for a new key on a first installation, then the activation
        until(screen, BleAtomeActivationActivity.class);
    }

    @Test
    public void activationIssueHelpWaitsForTheKeyThenScansAgain() {
        // The issue link on the activation screen opens the reactivation help path.
        Activity screen = click(activation(key(AtomeKey.Variant.NEW, CID, PRM)), R.id.link_issue, BleAtomeActivationIssueActivity.class);
        screen = click(screen, R.id.next_button, BleAtomeActivationIssueReactivationActivity.class);
        screen = click(screen, R.id.next_button, BleAtomeActivationIssueStep1Activity.class);
        // the wait comes first
        assertFalse(screen.findViewById(R.id.next_button).isEnabled());
        // Up to ten follows for the wait to end and enable next; the assert after the loop fails
        // if it never does.
        for (int round = 0; round < 10 && !screen.findViewById(R.id.next_button).isEnabled(); round++) {
            AppFlow.follow(screen);
        }
        assertTrue(screen.findViewById(R.id.next_button).isEnabled());
        screen = click(screen, R.id.next_button, BleAtomeActivationIssueStep2Activity.class);
        // After the second help step the scan runs again, finds the key and asks for confirmation.
        click(screen, R.id.next_button, BleBtConfirmPairingActivity.class);
    }

    @Test
    public void noKeyFoundOffersHelpAndRetryThenTheUserPicksTheKeyByHand() {
        AtomeKey key = key(AtomeKey.Variant.NEW, CID, PRM);
        // Activation with no key in range; one follow lets the automatic scan give up and show the
        // not-found dialog.
        Activity screen = click(activation(null), R.id.next_button, BleBtSelectorAutoActivity.class);
        screen = AppFlow.follow(screen);
        assertTrue(AppFlow.dialogTexts().toString(), AppFlow.dialogTexts().contains(screen.getString(R.string.dialog_no_atome_found_title)));

        // the user plugs the key back and retries
        AtomeKeyHost.inRange(key);
        // Retry is tapped only after the key is back in range, so the new scan finds it.
        tapInLatestDialog(R.id.retry_button);
        screen = until(screen, BleBtConfirmPairingActivity.class);
        // The how-to screen closes itself from its continue button, leaving the confirmation
        // underneath.
        Activity howTo = click(screen, R.id.how_to_known_link, BleBtHowToIdentifyAtomeKeyActivity.class);
        howTo.findViewById(R.id.btnContinue).performClick();
        assertTrue(howTo.isFinishing());
        // back on the confirmation
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        // Declining the proposed key opens the manual list, which must hold only the one key in
        // range.
        screen = click(screen, R.id.ko_button, BleBtSelectorManualActivity.class);
        ListView devices = screen.findViewById(R.id.blebtselector_list);
        assertEquals(1, devices.getAdapter().getCount());
        // Picking row 0 and pressing next connects to that key, as the automatic path does.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        click(screen, R.id.blebtselector_manual_next_button, BleBtConnectedActivity.class);
    }

    @Test
    public void keyOnAnotherMeterLeadsToTheWrongPdlHelpAndAnotherAccountsKeyIsRefused() {
        // The right key identifier plugged into a meter the account does not have, so the check
        // after confirmation fails on the meter.
        AtomeKey misplaced = key(AtomeKey.Variant.NEW, CID, "20000000000999");
        Activity screen = click(activation(misplaced), R.id.next_button, BleBtConfirmPairingActivity.class);
        screen = click(screen, R.id.ok_button, BleInstallationErrorWrongPdlActivity.class);
        screen = click(screen, R.id.find_linky_button, BleFindLinkyActivity.class);
        screen = click(screen, R.id.find_linky_next_button, BleInstallationErrorUnplugKeyActivity.class);
        screen = click(screen, R.id.plug_button, BleInstallationErrorPlugKeyActivity.class);
        // The help path ends back at the step 3 overview for another try.
        screen = click(screen, R.id.next_button, InstallationStepsInfoActivity.class);
        assertEquals(3, screen.getIntent().getIntExtra(InstallationStepsInfoActivity.EXTRA_STEP, 0));

        // the key of another account (tde.home's), on the right meter
        misplaced.unplug();
        // A key carrying another account's identifier on the right meter; this time confirmation
        // fails on ownership and leads to support.
        AtomeKeyHost.inRange(new AtomeKey("Atome-0201", "C4:7C:8D:00:02:01", AtomeKey.Variant.NEW, "AT0000201").plugInto(PRM));
        screen = click(screen, R.id.next_button, PairingStepsInfoActivity.class);
        screen = click(screen, R.id.yes_button, BleIntroActivity.class);
        screen = click(screen, R.id.bleintro_continue, BleAtomeActivationActivity.class);
        screen = click(screen, R.id.next_button, BleBtConfirmPairingActivity.class);
        screen = click(screen, R.id.ok_button, ErlMuteSupportActivity.class);
        assertTrue(text(screen), text(screen).contains(screen.getString(R.string.erlmutesupport_cid_already_linked_message)));
    }

    @Test
    public void malformedMeterNumbersLeadToTheWrongMeterSettingAndTheFailingMeterScreens() {
        // the contract's own meter number is malformed (13 digits)
        AtomeKey key = key(AtomeKey.Variant.NEW, "ESSL-2418-0220", "20000000000220");
        // A different account whose contract meter number is malformed, brought to activation
        // through the same helpers.
        Activity screen = click(activationFrom(pairingStep(key, "prm.format@example.com", "Format-2026")), R.id.next_button, BleBtConfirmPairingActivity.class);
        click(screen, R.id.ok_button, BleInstallationErrorWrongSettingMeterActivity.class);

        // the meter gives the key a malformed number
        key.unplug();
        // The installation account again, with the key reporting a meter number of 13 digits where
        // PRM has 14.
        screen = click(activation(key(AtomeKey.Variant.NEW, CID, "2000000000020")), R.id.next_button, BleBtConfirmPairingActivity.class);
        click(screen, R.id.ok_button, BleInstallationErrorFailingMeterActivity.class);
    }

    @Test
    public void v3KeyWithAnOlderFirmwareRebootsIntoUpdateModeFromTheWifiError() {
        AtomeKey key = key(AtomeKey.Variant.V3, CID, PRM);
        Activity screen = v3WrongPassphrase(key);
        // the server has a newer firmware for the key: the error offers the update
        screen.findViewById(R.id.atomev3_error_update_button).performClick();
        assertTrue(AppFlow.dialogTexts().toString(), AppFlow.dialogTexts().contains(screen.getString(R.string.ota_intro_reboot_message)));
        // Accepting the reboot dialog makes the app restart the key into update mode and open the
        // update screen.
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        until(screen, OtaActivity.class);
        // The key object records that it was rebooted into update mode.
        assertTrue(key.isInOtaMode());
    }

    @Test
    public void endScreensOfAKeyWaitingForItsNewWifiAndOfAMeterAlreadyWired() {
        // a key whose Wi-Fi was reset: the user is asked to reconfigure it, at the pairing step
        Activity screen = until(signedIn("reset.wait@example.com", "Reset-2026"), WaitResetConnectionActivity.class);
        // This account lands on the reset-wait screen right after sign-in; reconfiguring leads to
        // step 3 with the phone's reconfiguration flag set.
        screen = click(screen, R.id.reset_connection_button, InstallationStepsInfoActivity.class);
        assertEquals(3, screen.getIntent().getIntExtra(InstallationStepsInfoActivity.EXTRA_STEP, 0));
        assertTrue(PreferencesUtils.getInstance().getIsReconfigurationProcess(screen));

        // a user allowed to install without eligibility whose meter is already wired: the contact screen
        Router.gotoLogin(screen, true);
        // signedIn relaunches from the launcher and, finding the login form, signs in the second
        // account directly.
        screen = until(signedIn("wire.present@example.com", "Wire-2026"), InstallationStepsInfoActivity.class);
        assertEquals(4, screen.getIntent().getIntExtra(InstallationStepsInfoActivity.EXTRA_STEP, 0));
        screen = click(screen, R.id.next_button, LinkyOpeningVideoActivity.class);
        // The already-inserted answer on the video screen leads to the contact screen instead of
        // the key connection, with the support phone number filled into its message.
        screen = click(screen, R.id.wire_already_inserted, NotEligibleContactActivity.class);
        assertTrue(text(screen), text(screen).contains(screen.getString(R.string.no_eligibility_contact_message,
                screen.getString(R.string.no_eligibility_contact_phone_number))));
    }
}
