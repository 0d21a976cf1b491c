/*
 * Drives the eligibility screens end to end under Robolectric, from the terms through the Linky
 * question, the Wi-Fi choice, the serial-number scan or meter picture and the Wi-Fi level check,
 * to the meter-type and terminal questions and the order or refusal. Each test chains the helpers:
 * signIn, tap and follow click a view, then take the screen the app moved to and record it in the
 * static current field. The tests read the server's account record for results; reports() polls
 * it, because background workers send the reports. Before each test the server is replaced and a
 * fake connected Wi-Fi, a WorkManager instance and a back camera are set up; after it, all queued
 * work is cancelled. detect() and the QR test inject barcodes by calling the view models' private
 * detection method through reflection.
 */
package com.selvelor.esoftlink.android.view.eligibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.harmony.util.ImageUtils;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.PermissionHelperFragmentUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.ocr.SerialNumberScanActivity;
import com.selvelor.esoftlink.android.utils.viewUtils.ocr.SerialNumberScanViewModel;
import com.selvelor.esoftlink.android.utils.viewUtils.qrcode.QrCodeScanActivity;
import com.selvelor.esoftlink.android.utils.viewUtils.qrcode.QrCodeViewModel;
import com.selvelor.esoftlink.android.view.eligibility.picture.LinkyPictureActivity;
import com.selvelor.esoftlink.android.view.permission.PermissionsDeniedActivity;
import com.selvelor.esoftlink.android.view.authenticate.LoginActivity;
import com.selvelor.esoftlink.android.view.authenticate.SignInTest;
import com.selvelor.esoftlink.stubs.rest.EligibilityCalls;
import com.selvelor.esoftlink.stubs.rest.RestServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import java.util.function.Predicate;

/** The eligibility flow from the terms to the order, its scans, uploads and reports. */
@RunWith(AppTestRunner.class)
public class EligibilityTest {

    /**
     * The account most tests sign in with; lastResult() and reports() only ever read this
     * account's first subscription, so tests on other accounts query the server directly.
     */
    private static final String MAIL = "eligibility@example.com";
    /**
     * Replaced before every test, and read by the instance helpers lastResult() and reports().
     */
    private RestServerStandIn server;

    @Before
    public void server() throws Exception {
        // A new server per test keeps an earlier test's reports from satisfying a later poll.
        server = AppFlow.freshServer();
    }

    @Test
    public void termsAcceptedLeadToTheLinkyQuestionAndTheAnswersReachTheServer() {
        Activity terms = signIn(MAIL, PASSWORD);
        assertEquals(EligibilityCguActivity.class, terms.getClass());
        // The submit button stays disabled until the terms box is checked; acceptTerms() does
        // exactly that before tapping.
        assertFalse(terms.findViewById(R.id.eligibility_submit).isEnabled());

        Activity linky = acceptTerms(terms);
        assertEquals(LinkyActivity.class, linky.getClass());
        // The poll waits for the first report object with a results array, and the last entry of
        // that array is the answer sent for the terms.
        JsonObject result = last(reports(r -> r.has("results")).getAsJsonArray("results"));
        assertEquals("ATOME01", result.get("userCaseCode").getAsString());
        assertTrue(result.has("cguValidDate"));
        // Called only for its wait: reports() throws an AssertionError after 15 seconds if no
        // phase list contains EL_STEP01, so its return value is not needed.
        reports(r -> phases(r).contains("EL_STEP01"));
    }

    @Test
    public void aUserWhoIsNotTdeAcceptsTheTermsWithTheGdprBoxThroughGcuAcceptation() {
        // This account is asked for the GDPR box as well, so acceptTerms(), which checks only the
        // terms box, cannot be used here.
        Activity terms = signIn("belgian@example.com", "Belgian-2026");
        assertEquals(EligibilityCguActivity.class, terms.getClass());
        ((CheckBox) terms.findViewById(R.id.eligibility_cgu_check)).setChecked(true);
        // the GDPR box is asked too
        assertFalse(terms.findViewById(R.id.eligibility_submit).isEnabled());
        ((CheckBox) terms.findViewById(R.id.eligibility_gdpr_check)).setChecked(true);
        Activity next = tap(terms, R.id.eligibility_submit);
        // The name of the screen reached is the failure message, so a stay on the terms screen
        // shows up clearly.
        assertFalse(next.getClass().getName(), next instanceof EligibilityCguActivity);
        // The acceptance is checked on the server's account record instead of the reports, because
        // this account is not the one reports() reads.
        JsonObject account = EligibilityCalls.account(server, "belgian@example.com");
        assertTrue(account.get("is_gcu_validated").getAsBoolean());
        assertEquals("ATOME07", account.getAsJsonArray("subscriptions").get(0).getAsJsonObject()
                .get("lastEligibilityResult").getAsString());
    }

    @Test
    public void theLinkyQuestionLeadsToTheWifiTestOrToTheNoLinkyEnd() {
        Activity linky = acceptTerms(signIn(MAIL, PASSWORD));
        Activity info = tap(linky, R.id.linky_informationsubmit);
        assertEquals(InfoLinkyActivity.class, info.getClass());
        // Back from the information screen must bring the Linky question back, and follow() picks
        // up that screen as the current one.
        info.onBackPressed();
        linky = follow(info);
        assertEquals(LinkyActivity.class, linky.getClass());
        Activity noLinky = tap(linky, R.id.button_no);
        assertEquals(NoLinkyActivity.class, noLinky.getClass());
        // Each answer is reported with its own phase: EL_STEP02_2 for no Linky here, and
        // EL_STEP02_1 for yes further on.
        reports(r -> phases(r).contains("EL_STEP02_2"));
        linky = tap(noLinky, R.id.nolinkyarrow_left);
        assertEquals(TestWifiActivity.class, tap(linky, R.id.button_yes).getClass());
        reports(r -> phases(r).contains("EL_STEP02_1"));
    }

    @Test
    public void theChosenHomeNetworkIsKeptAndOpenNetworksAreRefused() {
        // Terms accepted, then the Linky answer yes, then the connection test leads to the network
        // choice.
        Activity activation = tap(tap(acceptTerms(signIn(MAIL, PASSWORD)), R.id.button_yes), R.id.testwifi_connection);
        assertEquals(ActivationWifiActivity.class, activation.getClass());
        // The network list fills only after the scan-results broadcast, from the two scan results
        // that wifi() gave the WifiManager.
        scanned(activation);
        // Hotspot was given open capabilities ("[ESS]" with no WPA), and choosing it leads away to
        // the community-Wi-Fi screen.
        Activity community = tapNetwork(activation, "Hotspot");
        assertEquals(WifiCommunityActivity.class, community.getClass());
        // The same activation screen is tapped again: the WPA2 home network is accepted and its
        // SSID saved.
        Activity steps = tapNetwork(activation, HOME_WIFI);
        assertEquals(CheckWifiStepsActivity.class, steps.getClass());
        assertEquals(HOME_WIFI, PreferencesUtils.getInstance().getEligibilityWifiSSID(steps));
        reports(r -> phases(r).contains("EL_STEP04"));
    }

    @Test
    public void theScannedSerialNumberIsSentAndTheWifiLevelCheckedUpToTheMeterType() {
        // toScan() has granted the camera, so the tips screen goes straight to the scanner.
        Activity scan = toScan();
        assertEquals(SerialNumberScanActivity.class, scan.getClass());
        // another meter's number is refused
        detect(scan, "04176120820970");
        assertEquals(View.VISIBLE, scan.findViewById(R.id.serial_number_scan_fail_layout).getVisibility());
        // The fail text is printed as the message; it must quote a part of the refused number.
        assertTrue(AppFlow.visibleTexts(scan).toString(), AppFlow.visibleTexts(scan).toString().contains("209"));
        // The second detect() first taps retry, because the failure layout is still shown.
        Activity next = detect(scan, SERIAL);
        // level 4 of 9 or more is enough: the answers go and the meter type is asked
        assertEquals(WifiLevelOkActivity.class, next.getClass());
        // The poll waits until the scanned number and the EL_STEP08 phase have both been reported,
        // since workers send them separately.
        JsonObject reports = reports(r -> r.has("scannedSerialNumber") && phases(r).contains("EL_STEP08"));
        assertEquals(SERIAL, reports.get("scannedSerialNumber").getAsString());
        // homeWifi() set the signal to full, so the reported level passes this check.
        assertTrue(last(reports.getAsJsonArray("results")).get("wifiSignalForce").getAsInt() >= 4);
        // the serial number names a single-phase meter, so the meter type is answered already
        assertEquals(OpenLinkyActivity.class, tap(next, R.id.wifilevelok_next).getClass());
        // This report came from the serial number alone, before any meter-type answer in the flow.
        assertEquals(1, reports(r -> r.has("meterType")).get("meterType").getAsInt());
    }

    @Test
    public void aRefusedCameraLeadsToThePermissionScreen() {
        Activity tips = toMeterTips();
        // Without the camera grant that toScan() adds, this click starts the permission check
        // through a helper fragment.
        tips.findViewById(R.id.yes_button).performClick();
        // The helper is found by its fragment tag, so it is the same instance whose request is now
        // answered.
        PermissionHelperFragmentUtils helper = (PermissionHelperFragmentUtils)
                ((androidx.fragment.app.FragmentActivity) tips).getSupportFragmentManager().findFragmentByTag("CheckPermissionFragment");
        // the user answers no to the system's question
        helper.onRequestPermissionsResult(PermissionHelperFragmentUtils.MY_PERMISSIONS_REQUEST_CAMERA,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(PermissionsDeniedActivity.class, follow(tips).getClass());
    }

    @Test
    public void aMeterPictureIsTakenCroppedAndUploaded() throws Exception {
        // The timeout marker is posted as the scan result, and the screen then offers a picture in
        // place of the scan.
        Activity scan = detect(toScan(), SerialNumberScanViewModel.SN_TIMEOUT_ERROR);
        Activity picture = tap(scan, R.id.serial_number_scan_take_picture);
        assertEquals(LinkyPictureActivity.class, picture.getClass());
        // the host's part: the preview surface comes up and the camera hands a JPEG frame
        LinkyPictureActivity linkyPicture = (LinkyPictureActivity) picture;
        // Opens the camera preview on the back camera registered in homeWifi(); the holder
        // argument is null here.
        linkyPicture.surfaceCreated(null);
        // The private picture callback is read by reflection and fed a real JPEG, in the way the
        // camera hands a frame.
        Field jpeg = LinkyPictureActivity.class.getDeclaredField("jpegCallback");
        jpeg.setAccessible(true);
        ((Camera.PictureCallback) jpeg.get(linkyPicture)).onPictureTaken(jpegFrame(), null);
        // Lets the saving and cropping run before the button and the folder are checked.
        follow(picture);
        assertEquals(View.VISIBLE, picture.findViewById(R.id.btn_checkWifi).getVisibility());
        File[] files = ImageUtils.getApplicationPictureFolder(picture).listFiles();
        // Exactly one file is saved, under the full_linky_ prefix.
        assertTrue(files != null && files.length == 1 && files[0].getName().startsWith("full_linky_"));

        // The tap sends the picture, and the server then lists a file name with the linky_ prefix.
        Activity next = tap(picture, R.id.btn_checkWifi);
        assertEquals(WifiLevelOkActivity.class, next.getClass());
        JsonObject sent = last(reports(r -> r.has("pictures")).getAsJsonArray("pictures"));
        assertTrue(sent.get("fileName").getAsString().startsWith("linky_"));
        // the uploaded files are removed
        assertEquals(Arrays.toString(ImageUtils.getApplicationPictureFolder(picture).list()), 0,
                ImageUtils.getApplicationPictureFolder(picture).listFiles().length);
    }

    @Test
    public void aWeakOrWrongWifiLeadsToTheLowLevelScreenAndItsReasons() {
        // A fifth of the signal scale, set before the scan, so the level check that follows fails.
        wifi(HOME_WIFI, 0.2f);
        // A valid number, yet the weak level gives the low-level screen in place of
        // WifiLevelOkActivity.
        Activity low = detect(toScan(), SERIAL);
        assertEquals(NoWifiLevelActivity.class, low.getClass());
        String message = ((TextView) low.findViewById(R.id.nowifilevel_message)).getText().toString();
        assertTrue(message, message.contains("trop faible"));
        // the level found and the failure reach the server through the background workers
        reports(r -> phases(r).contains("EL_STEP08_1") && r.getAsJsonArray("results").toString().contains("ATOME02"));
        // With an always-true condition the poll returns its first read, and the last result then
        // carries level 1.
        assertEquals(1, last(reports(r -> true).getAsJsonArray("results")).get("wifiSignalForce").getAsInt());
        assertEquals(WhyNoWifiLevelActivity.class, tap(low, R.id.nowifilevel_why).getClass());
        // on another network than the chosen one, the screen says so
        wifi("Voisin", 1f);
        // The check is called directly: with an SSID other than the saved one it returns the
        // wrong-network status.
        assertEquals(EligibilityUtils.WifiStatus.ERROR_WIFI_WRONG_NETWORK, EligibilityUtils.verifyEligibilityWifiLevelAndSaveStatus(low));
    }

    @Test
    public void withoutInternetTheUserIsAskedToComeCloserThenTheCheckGoesOn() {
        Activity check;
        // The property names the host used for the internet check; a name under .invalid never
        // resolves, so the check fails.
        System.setProperty("esoftlink.internet.host", "no-internet.invalid");
        try {
            // The scan still goes on: the level screen stays open and shows a dialog asking the
            // user to come closer.
            check = detect(toScan(), SERIAL);
            assertEquals(CheckWifiLevelActivity.class, check.getClass());
            assertTrue(AppFlow.dialogTexts().toString(), AppFlow.dialogTexts().contains(check.getString(R.string.no_internet_get_closer)));
        } finally {
            // Restored in finally so that later steps, and any later test, find the internet again
            // even when an assertion fails.
            System.setProperty("esoftlink.internet.host", "localhost");
        }
        // The positive button runs the check again, now with the host restored, so it passes.
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(WifiLevelOkActivity.class, follow(check).getClass());
    }

    @Test
    public void aSinglePhaseMeterWithOpenTerminalsIsEligibleAndTheOrderIsConfirmed() {
        // toVideo() ends past the level screen, on the open-Linky screen.
        Activity video = toVideo();
        assertEquals(OpenLinkyActivity.class, video.getClass());
        Activity c1c2 = tap(video, R.id.openlinky_next);
        assertEquals(MonophaseMeterConnectionC1C2Activity.class, c1c2.getClass());
        // Disconnected C1/C2 terminals on a single-phase meter, and then disconnected I1/I2
        // terminals, make it eligible.
        c1c2.findViewById(R.id.disconnected_layout).performClick();
        Activity i1i2 = tap(c1c2, R.id.mono_c1c2_next_button);
        assertEquals(MonophaseMeterConnectionI1I2Activity.class, i1i2.getClass());
        i1i2.findViewById(R.id.disconnected_layout).performClick();
        Activity congratulations = tap(i1i2, R.id.mono_i1i2_next_button);
        assertEquals(CongratulationsEligibilityActivity.class, congratulations.getClass());
        assertEquals("ATOME04", lastResult());

        // consent first, then the paid offer is confirmed
        assertFalse(congratulations.findViewById(R.id.congratulationseligibility_button).isEnabled());
        ((CheckBox) congratulations.findViewById(R.id.eligibility_use_data_check)).setChecked(true);
        // The click is only possible once the data-use box has been checked, and it asks for
        // confirmation in a dialog.
        congratulations.findViewById(R.id.congratulationseligibility_button).performClick();
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Activity thanks = follow(congratulations);
        assertEquals(ThankYouOrderActivity.class, thanks.getClass());
        // The result turns from ATOME04 to ATOME05 once the order is confirmed.
        assertEquals("ATOME05", lastResult());

        Activity waiting = tap(thanks, R.id.thankyouorder_button);
        assertEquals(WaitEligibilityResponseActivity.class, waiting.getClass());
    }

    @Test
    public void connectedTerminalsMakeAThreePhaseMeterNotEligible() {
        Activity video = toVideo();
        // Switches the meter type to three-phase.
        video.findViewById(R.id.tri_mono_phase_link2).performClick();
        // The poll also requires type 2, because an earlier report already holds type 1 from the
        // serial number.
        assertEquals(2, reports(r -> r.has("meterType") && r.get("meterType").getAsInt() == 2).get("meterType").getAsInt());
        Activity c1c2 = tap(video, R.id.openlinky_next);
        assertEquals(TriphaseMeterConnectionC1C2Activity.class, c1c2.getClass());
        // Connected terminals on both screens make a three-phase meter not eligible.
        c1c2.findViewById(R.id.connected_layout).performClick();
        Activity i1i2 = tap(c1c2, R.id.tri_c1c2_next_button);
        i1i2.findViewById(R.id.connected_layout).performClick();
        Activity sorry = tap(i1i2, R.id.tri_i1i2_next_button);
        assertEquals(SorryActivity.class, sorry.getClass());
        assertEquals("ATOME03", lastResult());
        // the only way on is to sign out
        assertEquals(LoginActivity.class, tap(sorry, R.id.sorry_button).getClass());
    }

    @Test
    public void aWifiPasswordIsReadFromAQrCodeForTheWifiSetup() {
        // This account lands on a menu, not on the eligibility terms.
        Activity menu = signIn("seller@example.com", "Seller-2026");
        // Registering a new user shows a Wi-Fi list of its own, so tapNetwork() is given that
        // list's id.
        Activity eligibility = tap(menu, R.id.hs_register_new_user);
        scanned(eligibility);
        Activity password = tapNetwork(eligibility, R.id.wifi_list_view, HOME_WIFI);
        // The scan button starts the QR scanner for a result.
        password.findViewById(R.id.vad_pwd_password_scan).performClick();
        Intent request = shadowOf(password).peekNextStartedActivityForResult().intent;
        Activity scan = follow(password);
        assertEquals(QrCodeScanActivity.class, scan.getClass());

        // the host's part: the detector reads the box's Wi-Fi QR code in a frame
        QrCodeViewModel model = new ViewModelProvider((androidx.fragment.app.FragmentActivity) scan).get(QrCodeViewModel.class);
        // A Wi-Fi QR text whose password holds an escaped semicolon.
        Barcode code = barcode("WIFI:T:WPA;S:" + HOME_WIFI + ";P:s3cr\\;et;;");
        try {
            Method processor = QrCodeViewModel.class.getDeclaredMethod("performQrCodeDetection", Detector.Detections.class);
            processor.setAccessible(true);
            // The password comes back with the backslash escape kept as it was.
            assertEquals("s3cr\\;et", processor.invoke(model, detections(code)));
            // A second text form, a key after "WiFi key:", is read as well.
            code.displayValue = "WiFi key:abc123";
            assertEquals("abc123", processor.invoke(model, detections(code)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ((androidx.lifecycle.MutableLiveData<String>) model.observePasswordDecodedLiveData()).postValue("abc123");
        follow(scan);
        assertTrue(scan.isFinishing());
        assertEquals(QrCodeScanActivity.RESULT_CODE_SCANNED_PASSWORD, shadowOf(scan).getResultCode());
        // The result is delivered by hand, with the original request, so the password screen fills
        // its field.
        shadowOf(password).receiveResult(request, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("abc123", ((android.widget.EditText) password.findViewById(R.id.vad_pwd_password)).getText().toString());
    }

    // ----- helpers -----

    private static final String PASSWORD = "Eligibility-2026";
    /**
     * Used both as a scan result and as the SSID the flow must save.
     */
    private static final String HOME_WIFI = "Maison";
    /** A single-phase meter's number (type 61) whose matricule, 208, is the subscription's. */
    private static final String SERIAL = "04176120820860";

    /** The phone is on Wi-Fi: the given network with the given signal (0 to 1), and the internet behind it. */
    private static void wifi(String ssid, float signal) {
        // Sets up every source the app may read for Wi-Fi state: the connection info, the active
        // network info, the network capabilities and the scan results.
        android.content.Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // the host reads the signal level as this share of the scale
        ShadowWifiManager.setSignalLevelInPercent(signal);
        WifiManager wifi = (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);
        // The SSID the app sees as the connected network.
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // An active network of Wi-Fi type in the CONNECTED state, for code that reads NetworkInfo.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Wi-Fi transport with internet and validated capabilities, set on the active network, for
        // code that reads NetworkCapabilities.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The home network secured with WPA2, and Hotspot open; tapNetwork() finds both entries by
        // their SSID.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance(HOME_WIFI, "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2437),
                ShadowScanResult.newInstance("Hotspot", "00:11:22:33:44:66", "[ESS]", -60, 2412)));
    }

    /** The screen the test reached last. */
    private static Activity current;

    @Before
    public void homeWifi() {
        // the host's process record, as Android gives it: WorkManager runs work in the app's own process only
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = RuntimeEnvironment.getApplication().getPackageName();
        // Clears any WorkManager instance left by an earlier test, so getInstance() builds one for
        // this application.
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        // Full signal by default; some tests call wifi() again to change it.
        wifi(HOME_WIFI, 1f);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // A back-facing camera at id 0, turned 90 degrees, for the picture screen.
        ShadowCamera.addCameraInfo(0, back);
    }

    /** The phone is put away: its queued reports go no further, as they would with the app removed. */
    @After
    public void putAway() throws Exception {
        // Waits until the cancellation is done, so no report worker of this test can reach the
        // next test's server.
        androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAllWork().getResult().get();
        current = null;
    }

    /**
     * Checks the terms box alone, which is enough for MAIL's account but not for one that also
     * asks the GDPR box.
     */
    private static Activity acceptTerms(Activity terms) {
        ((CheckBox) terms.findViewById(R.id.eligibility_cgu_check)).setChecked(true);
        return tap(terms, R.id.eligibility_submit);
    }

    private static Activity follow(Activity screen) {
        // Every step goes through here, so current always holds the screen reached last.
        current = AppFlow.follow(screen);
        return current;
    }

    private static Activity signIn(String mail, String password) {
        current = SignInTest.signIn(mail, password);
        return current;
    }

    /**
     * The click may keep the same screen or open another; follow() returns whichever screen comes
     * up.
     */
    private static Activity tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        return follow(screen);
    }

    /** The phone's scan of the networks around ends. */
    private static void scanned(Activity activation) {
        // The updated flag is set in the broadcast so the receiver reads the new scan results, and
        // follow() lets the list redraw.
        activation.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        follow(activation);
    }

    private static Activity tapNetwork(Activity activation, String ssid) {
        return tapNetwork(activation, R.id.activationwifi_list, ssid);
    }

    /**
     * Searches by SSID the rows of the given list and taps the matching one; listId differs
     * between the activation and registration screens.
     */
    private static Activity tapNetwork(Activity activation, int listId, String ssid) {
        RecyclerView list = activation.findViewById(listId);
        // Without a measure and a layout pass the RecyclerView has no child views, and the loop
        // would find nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Only rows laid out inside the 1080 by 1920 area exist as children, so a network further
        // down the list would not be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (ssid.equals(((android.widget.TextView) item.findViewById(R.id.device_name)).getText().toString())) {
                item.findViewById(R.id.item_wifi_layout).performClick();
                return follow(activation);
            }
        }
        throw new AssertionError(ssid + " not listed");
    }

    private static Activity toMeterTips() {
        // The same chain as the network test, up to the activation screen.
        Activity activation = tap(tap(acceptTerms(signIn(MAIL, PASSWORD)), R.id.button_yes), R.id.testwifi_connection);
        scanned(activation);
        // The home network leads to the Wi-Fi steps screen, and its next button leads to the meter
        // tips.
        Activity tips = tap(tapNetwork(activation, HOME_WIFI), R.id.congratulations_next);
        assertEquals(CheckMeterTipsActivity.class, tips.getClass());
        return tips;
    }

    private static Activity toScan() {
        Activity tips = toMeterTips();
        // Granted before the yes tap, so no permission request interrupts the way to the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return tap(tips, R.id.yes_button);
    }

    private static Activity toVideo() {
        // A valid scan at full signal gives the level-OK screen, and its next button the video
        // screen.
        return tap(detect(toScan(), SERIAL), R.id.wifilevelok_next);
    }

    /**
     * The host's part of the scan: the detector reads the meter's barcode in a frame and hands it to
     * the view model's processor (the served detectors don't decode here); a marker is posted as is.
     */
    private static Activity detect(Activity scan, String text) {
        // the test's clock runs fast: a scan that timed out, or read another number, is started again
        if (scan.findViewById(R.id.serial_number_scan_fail_layout).getVisibility() == View.VISIBLE) {
            // Without the retry the view model would not take a new detection while the failure is
            // shown.
            scan.findViewById(R.id.serial_number_scan_retry).performClick();
        }
        // The activity is the owner, so this is the same view model instance the screen observes.
        SerialNumberScanViewModel model = new ViewModelProvider((androidx.fragment.app.FragmentActivity) scan).get(SerialNumberScanViewModel.class);
        try {
            // Texts starting with "serialNumber" are markers, posted straight to the private
            // LiveData; any other text goes through the private detection method as a barcode.
            if (text.startsWith("serialNumber")) {
                Field live = SerialNumberScanViewModel.class.getDeclaredField("serialNumberDetectedLiveData");
                live.setAccessible(true);
                ((androidx.lifecycle.MutableLiveData<String>) live.get(model)).postValue(text);
            } else {
                Method processor = SerialNumberScanViewModel.class.getDeclaredMethod("performQrCodeDetection", Detector.Detections.class);
                processor.setAccessible(true);
                processor.invoke(model, detections(barcode(text)));
            }
        } catch (ReflectiveOperationException e) {
            // A renamed field or method becomes a test failure that carries the reflection error.
            throw new IllegalStateException(e);
        }
        return follow(scan);
    }

    private static Barcode barcode(String text) {
        Barcode barcode = new Barcode();
        barcode.displayValue = text;
        // A 20 by 20 box of corner points, for a barcode located in the frame.
        barcode.cornerPoints = new Point[] {new Point(40, 40), new Point(60, 40), new Point(60, 60), new Point(40, 60)};
        return barcode;
    }

    private static Detector.Detections<Barcode> detections(Barcode barcode) {
        SparseArray<Barcode> items = new SparseArray<>();
        // One barcode under key 1; the true flag marks the detector as operational.
        items.put(1, barcode);
        return new Detector.Detections<>(items, new Frame.Metadata(), true);
    }

    /** A small real JPEG, as the camera gives. */
    private static byte[] jpegFrame() throws java.io.IOException {
        // A 320 by 240 all-black RGB image, encoded as JPEG with the JDK's ImageIO.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * The last result of MAIL's first subscription, as the server holds it now, without waiting.
     */
    private String lastResult() {
        return EligibilityCalls.account(server, MAIL).getAsJsonArray("subscriptions").get(0).getAsJsonObject()
                .get("lastEligibilityResult").getAsString();
    }

    private static String phases(JsonObject reports) {
        // An empty string when there are no phases, so the contains() checks made by callers are
        // false.
        return reports.has("phases") ? reports.getAsJsonArray("phases").toString() : "";
    }


    /** The account's subscription reports once they satisfy the condition (workers report in the background). */
    private JsonObject reports(Predicate<JsonObject> condition) {
        // The deadline is in wall-clock time: 15 seconds, polled every 100 ms or so.
        long end = System.currentTimeMillis() + 15_000;
        JsonObject reports = new JsonObject();
        while (System.currentTimeMillis() < end) {
            JsonObject subscription = EligibilityCalls.account(server, MAIL).getAsJsonArray("subscriptions").get(0).getAsJsonObject();
            // Before any report arrives, an empty object is tested, so a condition such as
            // r.has("results") is false.
            reports = subscription.has("eligibilityReports") ? subscription.getAsJsonObject("eligibilityReports") : new JsonObject();
            if (condition.test(reports)) return reports;
            // Runs the main-thread work due now, such as observers and worker callbacks, between
            // polls.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            try {
                // Gives the background workers real time to send their reports.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The last reports read are printed to show how far they got.
        throw new AssertionError("reports never matched: " + reports);
    }

    private static JsonObject last(JsonArray array) {
        // The last element; an empty array makes get(-1) throw.
        return array.get(array.size() - 1).getAsJsonObject();
    }
}
