/*
 * Checks that when a signed-in account's second contract is installed with a key that sits on the
 * meter of the account's other contract, the app shows the wrong-account screen naming that other
 * contract, and that the background report of the error reaches the server. The test first readies
 * the phone and the key, then signs in and walks through the contract list and the pairing screens
 * with the PairingTest helpers. It then reads back from the server the report filed under the
 * installed contract.
 */
package com.selvelor.esoftlink.android.view.installation;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.support.AtomeKeyHost;
import com.selvelor.esoftlink.android.view.account.AccountTest;
import com.selvelor.esoftlink.android.view.contracts.ContractsActivity;
import com.selvelor.esoftlink.android.view.home.HomeTest;
import com.selvelor.esoftlink.android.view.installation.pairing.BleBtConfirmPairingActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleIntroActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.PairingStepsInfoActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.pairingError.BleInstallationErrorWrongAccountActivity;
import com.selvelor.esoftlink.stubs.atome.AtomeKey;
import com.selvelor.esoftlink.stubs.rest.RestServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;


/**
 * The wrong-account screen and the error code the app reports to the server.
 * A JVM of its own: WorkManager, one for the JVM, runs the app's reports with the first test's application.
 */
@RunWith(AppTestRunner.class)
public class WrongAccountTest {

    /**
     * Replaced before every test by the server that AppFlow.freshInstall returns; the test reads
     * the installation reports from it.
     */
    private RestServerStandIn server;

    @Before
    public void freshInstall() throws Exception {
        server = AppFlow.freshInstall();
    }

    @Test
    public void keyOnTheMeterOfTheAccountsOtherContractShowsThatContractAndTheErrorIsReported() {
        // The phone, its Bluetooth and the key are set up before sign-in, so the scan later in the
        // flow can find the key straight away.
        HomeTest.phoneOnline();
        AtomeKeyHost.phoneReady();
        // The key AT0000212 is plugged into meter 20000000000211, the meter whose contract the
        // assertion below expects the screen to name.
        AtomeKeyHost.inRange(new AtomeKey("Atome-5A7A", "C4:7C:8D:00:02:08", AtomeKey.Variant.NEW, "AT0000212").plugInto("20000000000211"));
        // the account's second contract, without a key yet, is the one being installed
        Activity screen = PairingTest.until(PairingTest.signedIn("two.homes@example.com", "Homes-2026"), ContractsActivity.class);
        ListView contracts = screen.findViewById(R.id.contract_list);
        // Clicks row 1, the second contract, passing the adapter's own view and id for that
        // position as a real tap would.
        contracts.performItemClick(contracts.getAdapter().getView(1, null, contracts), 1, contracts.getAdapter().getItemId(1));
        screen = PairingTest.until(AppFlow.follow(screen), InstallationStepsInfoActivity.class);
        screen = PairingTest.click(screen, R.id.next_button, PairingStepsInfoActivity.class);
        screen = PairingTest.click(screen, R.id.yes_button, BleIntroActivity.class);
        // an old firmware on the contract: the old process, which scans at once
        screen = PairingTest.click(screen, R.id.bleintro_continue, BleBtConfirmPairingActivity.class);
        // Confirming the pairing leads straight to the wrong-account error instead of the
        // connected screen.
        screen = PairingTest.click(screen, R.id.ok_button, BleInstallationErrorWrongAccountActivity.class);
        // the contract whose meter the key is on: its short meter number in the usual wording
        assertTrue(PairingTest.text(screen), PairingTest.text(screen).contains(screen.getString(R.string.installation_error_wrong_pdl_message2, "1100000211",
                "two.homes@example.com", "12 rue des Lilas Lyon 69003", "20000000000211", screen.getString(R.string.meter_verification_matricule_par, "042"))));
        // Changing account leads back to the contract list.
        PairingTest.click(screen, R.id.change_account_button, ContractsActivity.class);

        // the error code (11, wrong PRM) that the app's worker reports
        AccountTest.await(() -> server.installationReports("1100000212").toString().contains("sendNotifStatus"));
        assertTrue(server.installationReports("1100000212").toString(),
                server.installationReports("1100000212").toString().contains("\"notifDescription\":11"));
    }

}
