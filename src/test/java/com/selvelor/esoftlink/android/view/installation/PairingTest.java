package com.selvelor.esoftlink.android.view.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.WifiAp;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.support.AtomeKeyHost;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.DefaultActivity;
import com.selvelor.esoftlink.android.view.authenticate.LoginActivity;
import com.selvelor.esoftlink.android.view.download.DataDownloadActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleAtomeActivationActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleBtConfirmPairingActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleBtConnectedActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleIntroActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleWifiSelectorActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.PairingStepsInfoActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.PutBackMeterHoodActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.WifiThankActivity;
import com.selvelor.esoftlink.stubs.atome.AtomeKey;
import com.selvelor.esoftlink.stubs.rest.RestServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 18: the installation from the steps overview to the Atome online, with the Atome key
 * stand-in (stubs.atome.AtomeKey) on the phone's Bluetooth (support.AtomeKeyHost). The seed's
 * install@example.com has the key ESSL-2418-0208 on the meter 20000000000208 to install.
 */
@RunWith(AppTestRunner.class)
public class PairingTest {

    private static final String CID = "ESSL-2418-0208";
    private static final String PRM = "20000000000208";

    private RestServerStandIn server;

    @Before
    public void server() throws Exception {
        server = AppFlow.freshServer();
    }

    /** The user's key, plugged on their meter, with their home Wi-Fi and a neighbour's in reach. */
    private AtomeKey key(AtomeKey.Variant variant, String cid, String meter) {
        AtomeKey key = new AtomeKey("Atome-5A7A", "C4:7C:8D:00:02:08", variant, cid).plugInto(meter)
                .near(new AtomeKey.Network("Maison", "secret-wifi", -50, 0x04, 6))
                .near(new AtomeKey.Network("Voisin", "other", -82, 0x04, 11));
        return key.onOnline(() -> server.keyOnline(key.cid()));
    }

    /** Signed in, the phone ready and the key in reach: the user is sent to the pairing step. */
    private Activity pairingStep(AtomeKey key) {
        Activity login = until(AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN)), LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_mail)).setText("install@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("Install-2026");
        login.findViewById(R.id.login_submit).performClick();
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Activity steps = until(login, InstallationStepsInfoActivity.class);
        AtomeKeyHost.phoneReady();
        AtomeKeyHost.phoneWifi("Maison", "[WPA2-PSK-CCMP][ESS]", -45, "Voisin", "[WPA2-PSK-CCMP][ESS]", -80);
        if (key != null) {
            AtomeKeyHost.inRange(key);
        }
        // as the questionnaire's end does
        Router.gotoInstallationProcessSteps(3, steps);
        return until(AppFlow.follow(steps), InstallationStepsInfoActivity.class);
    }

    /** Lets the app run until it shows that screen (a loaded machine may need more than one round). */
    private static Activity until(Activity screen, Class<? extends Activity> expected) {
        for (int round = 0; round < 4 && screen.getClass() != expected; round++) {
            screen = AppFlow.follow(screen);
        }
        assertEquals(expected, screen.getClass());
        return screen;
    }

    private static Activity click(Activity screen, int id, Class<? extends Activity> expected) {
        screen.findViewById(id).performClick();
        return until(screen, expected);
    }

    private static String text(Activity screen) {
        return AppFlow.visibleTexts(screen).toString();
    }

    /** From the steps overview to the key connected: the new process, its automatic scan and ownership check. */
    private Activity connected(AtomeKey key) {
        Activity screen = click(pairingStep(key), R.id.next_button, PairingStepsInfoActivity.class);
        screen = click(screen, R.id.yes_button, BleIntroActivity.class);
        screen = click(screen, R.id.bleintro_continue, BleAtomeActivationActivity.class);
        screen = click(screen, R.id.next_button, BleBtConfirmPairingActivity.class);
        assertTrue(text(screen), text(screen).contains(screen.getString(R.string.ble_bt_selector_auto_confirmation, "Atome-5A7A",
                screen.getString(R.string.blue_led))));
        return click(screen, R.id.ok_button, BleBtConnectedActivity.class);
    }

    @Test
    public void keyIsFoundCheckedGivenTheHomeWifiAndComesOnline() {
        Activity screen = connected(key(AtomeKey.Variant.NEW, CID, PRM));
        screen = click(screen, R.id.next_button, BleWifiSelectorActivity.class);

        ListView networks = screen.findViewById(R.id.blewifiselector_list);
        for (int i = 0; i < networks.getAdapter().getCount(); i++) {
            if ("Maison".equals(((WifiAp) networks.getAdapter().getItem(i)).getSSID())) {
                networks.performItemClick(networks.getAdapter().getView(i, null, networks), i, i);
            }
        }
        screen.findViewById(R.id.blewifi_submitgopassword).performClick();
        ((EditText) screen.findViewById(R.id.blewifiselector_password)).setText("secret-wifi");
        screen = click(screen, R.id.blewifi_submit, WifiThankActivity.class);
        screen = click(screen, R.id.wifi_thank_button, PutBackMeterHoodActivity.class);
    }
}
