/*
 * Runs the forced key update from start to finish. updateRequested signs in and launches the app
 * with the ota=ble extra, reaching the pairing steps in update mode, and updateScreen then pairs
 * with the key and opens OtaActivity. The until and click helpers move through screens and record
 * the last one in a static field, which the @After method pauses. The result helper lets the
 * update run until its result panel shows and returns the panel's texts, which the tests compare
 * with the success or MD5 error strings and with the version the key reports afterwards.
 */
package com.selvelor.esoftlink.android.view.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.support.AtomeKeyHost;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.DefaultActivity;
import com.selvelor.esoftlink.android.view.authenticate.SignInTest;
import com.selvelor.esoftlink.android.view.installation.InstallationViewModel;
import com.selvelor.esoftlink.android.view.installation.pairing.BleBtConfirmPairingActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleBtConnectedActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleIntroActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.PairingStepsInfoActivity;
import com.selvelor.esoftlink.stubs.atome.AtomeKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;


/**
 * The forced update of the Atome key (OtaLauncherActivity, then the pairing screens in update
 * mode) and the update itself over Bluetooth (OtaActivity), with the key stand-in (stubs.atome.AtomeKey)
 * on the phone's Bluetooth and the REST stand-in's firmware (OtaCalls). tde.home@example.com has the V3
 * key AT0000201 on the meter 20000000000201; the stand-in offers 1070002 with an app and an ext part.
 */
@RunWith(AppTestRunner.class)
public class OtaTest {

    private static Activity shown;

    /** A fresh install for each test (AppFlow.freshInstall). */
    @Before
    public void freshInstall() throws Exception {
        AppFlow.freshInstall();
    }

    @After
    public void pauseLastScreen() {
        // The screen is paused only if it is still resumed, and the field is cleared so that a
        // later test never acts on a screen left over from this one.
        if (shown != null && shown.isResumed()) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(shown);
        }
        shown = null;
    }

    /** Signed in at home, the user taps the "ota=ble" push: Firebase hands its data to the launcher. */
    private static Activity updateRequested() {
        Activity first = SignInTest.signIn("tde.home@example.com", "Home-2026");
        // The tutorial flag is set ahead of the launch, so the update launch is checked without
        // the tutorial state of a new install.
        PreferencesUtils.getInstance().setHasShowTuto(first, true);
        // Launches DefaultActivity with the same ota=ble extra the notification carries, which
        // puts the app on the update path.
        Activity screen = AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("ota", "ble"));
        return until(screen, PairingStepsInfoActivity.class);
    }

    /** From the update's pairing steps to the update screen, the key in reach and found. */
    private static OtaActivity updateScreen(AtomeKey key) {
        Activity screen = updateRequested();
        // The key must be reachable before the intro screen is left, since the scan there starts
        // at once.
        AtomeKeyHost.phoneReady();
        AtomeKeyHost.inRange(key);
        screen = click(screen, R.id.yes_button, BleIntroActivity.class);
        // the automatic scan finds the key
        screen = click(screen, R.id.bleintro_continue, BleBtConfirmPairingActivity.class);
        screen = click(screen, R.id.ok_button, BleBtConnectedActivity.class);
        OtaActivity ota = (OtaActivity) click(screen, R.id.next_button, OtaActivity.class);
        // Follows the screen at most 6 times until the intro button is enabled; the button can
        // still be disabled on return, and then the click in a test does nothing and the result
        // check fails.
        for (int round = 0; round < 6 && !ota.findViewById(R.id.ota_intro_button).isEnabled(); round++) {
            AppFlow.follow(ota);
        }
        return ota;
    }

    private static AtomeKey homeKey() {
        return new AtomeKey("Atome-0201", "C4:7C:8D:00:02:01", AtomeKey.Variant.V3, "AT0000201").plugInto("20000000000201");
    }

    private static Activity until(Activity screen, Class<? extends Activity> expected) {
        // Follows at most 6 screens; the failure message shows the last screen's intent extras,
        // which tells which branch of the flow was taken.
        for (int round = 0; round < 6 && screen.getClass() != expected; round++) {
            screen = AppFlow.follow(screen);
        }
        shown = screen;
        assertEquals(String.valueOf(screen.getIntent().getExtras()), expected, screen.getClass());
        return screen;
    }

    private static Activity click(Activity screen, int id, Class<? extends Activity> expected) {
        screen.findViewById(id).performClick();
        return until(screen, expected);
    }

    /** Lets the update run until its result panel shows; gives the panel's texts. */
    private static String result(OtaActivity ota) {
        // Allows up to 10 follows for the transfer; if the panel never shows, its texts are
        // returned anyway and the caller's assertion prints them.
        for (int round = 0; round < 10 && ota.findViewById(R.id.ota_result_view).getVisibility() != View.VISIBLE; round++) {
            AppFlow.follow(ota);
        }
        return AppFlow.textsOf(ota.findViewById(R.id.ota_result_view)).toString();
    }

    @Test
    public void updatePushOpensThePairingStepsInUpdateMode() {
        Activity steps = updateRequested();
        // The update mode is held in the InstallationViewModel singleton, which is why the tests
        // read it directly.
        assertTrue(InstallationViewModel.INSTANCE.isOtaRequested());
        assertTrue(AppFlow.visibleTexts(steps).contains(steps.getString(R.string.pairing_steps_ota_info_title)));
        // going back leaves the update mode
        steps.findViewById(R.id.back).performClick();
        assertFalse(InstallationViewModel.INSTANCE.isOtaRequested());
    }

    @Test
    public void keyTakesBothPartsAndRunsTheNewFirmware() {
        AtomeKey key = homeKey();
        OtaActivity ota = updateScreen(key);
        ota.findViewById(R.id.ota_intro_button).performClick();
        String result = result(ota);
        assertTrue(result, result.contains(ota.getString(R.string.ota_result_success_message)));
        // The key itself now reports the offered version, so the success message alone is not
        // taken as proof.
        assertEquals(1070002, key.softwareVersion());
    }

    @Test
    public void updateOfAnAccountWithoutAKeyIsRefusedAndTheScreenCloses() {
        SignInTest.signIn("tde.new@example.com", "New-2026");
        // the push's tap opens the launcher itself
        Activity launcher = Robolectric.buildActivity(OtaLauncherActivity.class).setup().get();
        AppFlow.follow(launcher);
        assertTrue(AppFlow.dialogTexts().toString(), AppFlow.dialogTexts().contains(launcher.getString(R.string.ota_ble_process_error_message)));
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Runs the main looper's pending work after the tap, so that the finish triggered by the
        // dialog button has taken effect before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(launcher.isFinishing());
        assertFalse(InstallationViewModel.INSTANCE.isOtaRequested());
    }

    @Test
    public void partGarbledOnTheWayFailsItsMd5AndARetryEndsInSuccess() {
        AtomeKey key = homeKey();
        OtaActivity ota = updateScreen(key);
        // Spoils only the next chunk sent, so the first transfer fails its MD5 check and the retry
        // goes through unchanged.
        key.garbleNextChunk();
        ota.findViewById(R.id.ota_intro_button).performClick();
        String result = result(ota);
        assertTrue(result, result.contains(ota.getString(R.string.ota_error_fetching_md5)));

        // The second action on the result panel starts the update again, and the extra follow lets
        // it begin before the panel is polled.
        ota.findViewById(R.id.ota_result_second_action).performClick();
        AppFlow.follow(ota);
        result = result(ota);
        assertTrue(result, result.contains(ota.getString(R.string.ota_result_success_message)));
        assertEquals(1070002, key.softwareVersion());
    }
}
