/*
 * Robolectric tests that walk the app from the settings screen into IssueResolutionToolActivity's
 * Wi-Fi diagnostic, and through installation, pairing-error and eligibility screens that embed
 * YouTube players. homeWifi fakes the phone's Wi-Fi state. wifiPage then opens the tool from the
 * FAQ and stops on page 3, and diagnose picks the home network and waits for the result; whether
 * something answers on UDP_PORT decides the result's last value. Screens are chained with tap,
 * which clicks and takes the activity AppFlow.follow returns. Each player's address is read from
 * the WebView inside its YoutubePlayerFragmentImpl.
 */
package com.selvelor.esoftlink.android.view.settings;

import static com.selvelor.esoftlink.android.view.settings.SettingsTest.answer;
import static com.selvelor.esoftlink.android.view.settings.SettingsTest.clickLink;
import static com.selvelor.esoftlink.android.view.settings.SettingsTest.currentPage;
import static com.selvelor.esoftlink.android.view.settings.SettingsTest.nextIntent;
import static com.selvelor.esoftlink.android.view.settings.SettingsTest.settings;
import static com.selvelor.esoftlink.android.view.settings.SettingsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.utils.viewUtils.custom.YoutubePlayerFragmentImpl;
import com.selvelor.esoftlink.android.view.eligibility.MeterTypeActivity;
import com.selvelor.esoftlink.android.view.eligibility.OpenLinkyActivity;
import com.selvelor.esoftlink.android.view.installation.InstallationStepsInfoActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleAtomeActivationIssueActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleAtomeActivationIssueReactivationActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.BleFindLinkyActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.PutBackMeterHoodActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.WifiThankActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.pairingError.BleInstallationErrorPlugKeyActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.pairingError.BleInstallationErrorUnplugKeyActivity;
import com.selvelor.esoftlink.android.view.installation.verification.LinkyOpeningVideoActivity;
import com.selvelor.esoftlink.android.view.setting.resolutionTools.IssueResolutionToolActivity;
import com.selvelor.esoftlink.stubs.ntp.NtpServerStandIn;
import com.selvelor.esoftlink.stubs.udp.UdpEchoStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * The issue-resolution tool's Wi-Fi diagnostic and video pages, and the other video screens, from the
 * app's start against the stand-ins: the REST server, its UDP port and the time server on this machine.
 */
@RunWith(AppTestRunner.class)
public class SettingsWifiToolTest {

    private static final String MAIL = "tde.home@example.com";
    private static final String PASSWORD = "Home-2026";
    /**
     * This name is used three ways that must agree: as the connected SSID, as the scan row
     * diagnose looks for, and, in double quotes, inside the expected result text.
     */
    private static final String HOME_WIFI = "Maison";
    /** The server's UDP port the diagnostic probes (a fixed port in the app, on the REST host). */
    private static final int UDP_PORT = 5685;

    /**
     * The value is obtained once, when the class is initialised, before the first test runs.
     */
    private static final NtpServerStandIn NTP = AppFlow.ntp();

    @Before
    public void server() throws Exception {
        // This runs before each test, so every test starts from the state freshServer leaves and
        // not from what an earlier test did.
        AppFlow.freshServer();
    }

    // ----- jobs -----

    @Test
    public void wifiDiagnosticPassesThenTheMeterTypeAndVideoPagesLeadToTheLedPickerAndTheKeyVideos() throws Exception {
        IssueResolutionToolActivity tool = wifiPage();
        // The echo is started only after the tool reaches page 3 and is stopped in finally
        // whatever the assertion gives, because the KO test expects nothing listening on that
        // port.
        UdpEchoStandIn udp = UdpEchoStandIn.start(UDP_PORT);
        try {
            TextView result = diagnose(tool);
            // Eight values fill the result string. Comparing with the KO test, only the last one
            // depends on the UDP port answering; the second is the home SSID in quotes.
            assertEquals(tool.getString(R.string.wifi_network_test_result_text, "OK", "\"" + HOME_WIFI + "\"",
                    "OK", "OK", "OK", "OK", "OK", "OK"), result.getText().toString());
        } finally {
            udp.stop();
        }
        ViewPager pager = tool.findViewById(R.id.pager);
        assertEquals(tool.getString(R.string.resolution_tool_step2_okresult_message),
                ((TextView) currentPage(pager).findViewById(R.id.result_explain_detail)).getText().toString());
        // After an OK result, res_button moves on to page 4. After a KO result, the same button
        // ends the tool instead (see the KO test).
        currentPage(pager).findViewById(R.id.res_button).performClick();
        assertEquals(IssueResolutionToolActivity.RESOLUTION_TOOL_PAGE_4, pager.getCurrentItem());

        // a three-phase meter: the cover video is the three-phase one
        currentPage(pager).findViewById(R.id.triphase_meter_tv).performClick();
        // The return of follow is not used here, because the tool stays the same activity and only
        // its pager moves.
        AppFlow.follow(tool);
        assertEquals(IssueResolutionToolActivity.RESOLUTION_TOOL_PAGE_5, pager.getCurrentItem());
        // video reads the last URL the player's WebView loaded, so this checks the embed address
        // that was actually loaded for the three-phase cover video.
        assertEquals(EMBED + "7HTKVcbsDEQ", video(tool, R.id.installlinky_youtubeview));
        assertTrue(AppFlow.textsOf(currentPage(pager)).contains(tool.getString(R.string.resolution_tool_step3_remove_cover_tri)));
        currentPage(pager).findViewById(R.id.next_button).performClick();
        AppFlow.follow(tool);
        assertEquals(IssueResolutionToolActivity.RESOLUTION_TOOL_PAGE_6, pager.getCurrentItem());

        // a fixed blue LED: unplug the key (its video), then plug it back (its video), then "solved?"
        currentPage(pager).findViewById(R.id.led_blue_fixed_txt).performClick();
        AppFlow.follow(tool);
        // A fixed blue LED leads to page 11, and Unplug then jumps straight to page 13, skipping
        // 12.
        assertEquals(IssueResolutionToolActivity.RESOLUTION_TOOL_PAGE_11, pager.getCurrentItem());
        currentPage(pager).findViewById(R.id.btnUnplug).performClick();
        AppFlow.follow(tool);
        assertEquals(IssueResolutionToolActivity.RESOLUTION_TOOL_PAGE_13, pager.getCurrentItem());
        assertEquals(EMBED + "e5-ZBBCIVuU", video(tool, R.id.youtubeview2));
        currentPage(pager).findViewById(R.id.next_button).performClick();
        AppFlow.follow(tool);
        assertEquals(IssueResolutionToolActivity.RESOLUTION_TOOL_PAGE_14, pager.getCurrentItem());
        // The expected plug video is the three-phase link, matching the meter picked on page 4.
        // The single-phase screens in the next test expect YOUTUBE_LINK_PLUG_ATOME instead.
        assertEquals(EMBED + Constants.YOUTUBE_LINK_PLUG_ATOME_TRIPHASE, video(tool, R.id.youtubeview));
        currentPage(pager).findViewById(R.id.next_button).performClick();
        AppFlow.follow(tool);
        assertEquals(IssueResolutionToolActivity.RESOLUTION_TOOL_PAGE_15, pager.getCurrentItem());
    }

    @Test
    public void theInstallationScreensShowTheirVideosAndAFailedPlayerOffersTheYoutubeApp() {
        // settings is called only for the state it leaves behind; the screens below are opened
        // directly with AppFlow.launch.
        settings(MAIL, PASSWORD);
        // the seeded key is on a single-phase meter
        Activity steps = AppFlow.launch(InstallationStepsInfoActivity.class,
                new Intent().putExtra("EXTRA_STEP", 1));
        // tap clicks the button, then returns the activity follow reports in front, which here is
        // the opening-video screen.
        Activity opening = tap(steps, R.id.next_button);
        assertEquals(LinkyOpeningVideoActivity.class, opening.getClass());
        assertEquals(EMBED + Constants.YOUTUBE_LINK_PLUG_ATOME, video(opening, R.id.installlinky_youtubeview));
        // the page does not load: the player gives way to the link to the YouTube app
        failVideo(opening, R.id.installlinky_youtubeview);
        assertEquals(View.VISIBLE, opening.findViewById(R.id.youtube_bug_link).getVisibility());
        opening.findViewById(R.id.youtube_bug_link).performClick();
        // The fallback link's intent carries the video id behind the vnd.youtube: scheme, the form
        // the YouTube app opens, rather than the embed URL.
        assertEquals("vnd.youtube:" + Constants.YOUTUBE_LINK_PLUG_ATOME, nextIntent(opening).getDataString());

        Activity hood = tap(AppFlow.launch(WifiThankActivity.class, new Intent()), R.id.wifi_thank_button);
        assertEquals(PutBackMeterHoodActivity.class, hood.getClass());
        assertEquals(EMBED + "tHimf_DnQ2o", video(hood, R.id.putbackmeterhood_youtubeview));

        Activity unplug = tap(AppFlow.launch(BleFindLinkyActivity.class, new Intent()), R.id.find_linky_next_button);
        assertEquals(BleInstallationErrorUnplugKeyActivity.class, unplug.getClass());
        assertEquals(EMBED + "1fxqwaAHBjo", video(unplug, R.id.video_youtube_view));
        Activity plug = tap(unplug, R.id.plug_button);
        assertEquals(BleInstallationErrorPlugKeyActivity.class, plug.getClass());
        assertEquals(EMBED + Constants.YOUTUBE_LINK_PLUG_ATOME, video(plug, R.id.video_youtube_view));

        // the eligibility's meter type question, already answered: straight to the meter's opening video
        Activity openLinky = AppFlow.launch(MeterTypeActivity.class, new Intent());
        // The assertion expects MeterTypeActivity to hand over at once, so the activity launch
        // gives back is already OpenLinkyActivity.
        assertEquals(OpenLinkyActivity.class, openLinky.getClass());
        assertEquals(EMBED + "VPiNCnGLOFk", video(openLinky, R.id.openlinky_youtubeview));
    }

    // ----- rules and error paths -----

    @Test
    public void wifiDiagnosticReportsKoForTheServerPortThatIsDownAndTheToolEnds() {
        IssueResolutionToolActivity tool = wifiPage();
        // nothing listens on the server's UDP port
        TextView result = diagnose(tool);
        assertEquals(tool.getString(R.string.wifi_network_test_result_text, "OK", "\"" + HOME_WIFI + "\"",
                "OK", "OK", "OK", "OK", "OK", "KO"), result.getText().toString());
        ViewPager pager = tool.findViewById(R.id.pager);
        assertEquals(tool.getString(R.string.resolution_tool_step2_koresult_message),
                ((TextView) currentPage(pager).findViewById(R.id.result_explain_detail)).getText().toString());
        currentPage(pager).findViewById(R.id.res_button).performClick();
        // On a KO result the same res_button that led to page 4 finishes the tool instead.
        assertTrue(tool.isFinishing());
    }

    @Test
    public void withoutTheYoutubeAppTheVideoOpensInTheBrowser() {
        settings(MAIL, PASSWORD);
        Activity reactivation = tap(AppFlow.launch(BleAtomeActivationIssueActivity.class, new Intent()), R.id.next_button);
        assertEquals(BleAtomeActivationIssueReactivationActivity.class, reactivation.getClass());
        // the phone has a browser and no YouTube app
        String watch = "http://www.youtube.com/watch?v=" + Constants.YOUTUBE_LINK_PLUG_ATOME;
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // The browser resolves only this exact ACTION_VIEW intent for the http watch URL; no
        // activity is registered for the vnd.youtube: form.
        shadowOf(reactivation.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(watch)), browser);
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves. That forces the screen off the YouTube-app intent and onto the browser
        // one.
        shadowOf(reactivation.getApplication()).checkActivities(true);
        reactivation.findViewById(R.id.connect_link).performClick();
        // The intent expected is the http watch URL that the browser resolves.
        assertEquals(watch, nextIntent(reactivation).getDataString());
    }

    // ----- helpers -----

    /** The phone is on the home's Wi-Fi, given by the box's DHCP, and sees it and a neighbour's. */
    private static void homeWifi() {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(HOME_WIFI);
        shadowOf(wifi).setConnectionInfo(info);
        // The manager reports Wi-Fi as on, connected to HOME_WIFI through the WifiInfo set just
        // above.
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0101a8c0;
        // Only the DHCP server address is set; the other DhcpInfo fields stay zero.
        shadowOf(wifi).setDhcpInfo(dhcp);
        // There are two scan results, the neighbour's first at -70 dBm and the home network at -50
        // dBm. diagnose expects exactly two rows and finds the home one by its text, so the order
        // here does not matter.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Voisin", "00:11:22:33:44:66", "[WPA2-PSK-CCMP][ESS]", -70, 2412),
                ShadowScanResult.newInstance(HOME_WIFI, "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
    }

    /** From the settings' FAQ, "Atome disconnected", then the Wi-Fi check: its page with the networks scanned. */
    private static IssueResolutionToolActivity wifiPage() {
        // The fake Wi-Fi state must be in place before settings opens the tool, which reads it.
        homeWifi();
        Activity faq = tapRow(settings(MAIL, PASSWORD), R.string.faq);
        // The permission is granted before the tool starts, so the tool can read the scan results
        // without a permission prompt stopping the flow.
        shadowOf(faq.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        clickLink(answer(faq, R.string.faq_question5_bis));
        // Following the FAQ link gives the activity it started, cast to the tool; any other screen
        // would throw ClassCastException here.
        IssueResolutionToolActivity tool = (IssueResolutionToolActivity) AppFlow.follow(faq);
        ViewPager pager = tool.findViewById(R.id.pager);
        currentPage(pager).findViewById(R.id.btnStart).performClick();
        AppFlow.follow(tool);
        // After btnStart the pager must be on page 3, the network list that diagnose works on.
        assertEquals(IssueResolutionToolActivity.RESOLUTION_TOOL_PAGE_3, pager.getCurrentItem());
        return tool;
    }

    /** Picks the home's network in the scanned list and waits for the diagnostic's result. */
    private static TextView diagnose(IssueResolutionToolActivity tool) {
        View page = currentPage(tool.findViewById(R.id.pager));
        ListView networks = page.findViewById(R.id.wifi_list);
        assertEquals(View.VISIBLE, networks.getVisibility());
        assertEquals(2, networks.getAdapter().getCount());
        int home = -1;
        for (int i = 0; i < networks.getAdapter().getCount(); i++) {
            // A row matches when any of its texts equals the home SSID; if several rows matched,
            // the last one would win.
            if (AppFlow.textsOf(networks.getAdapter().getView(i, null, networks)).contains(HOME_WIFI)) home = i;
        }
        // The click passes the row's view and uses its position as both position and id, as a
        // user's tap on that row would.
        networks.performItemClick(networks.getAdapter().getView(home, null, networks), home, home);
        page.findViewById(R.id.wifi_choose).performClick();
        long end = System.currentTimeMillis() + 60_000;
        // The loop polls for up to 60 seconds of wall-clock time. Each pass idles the main looper
        // so posted results reach the page, then sleeps 100 ms so the checks against real sockets
        // can progress. On timeout the loop just ends, and the caller's text assertion then fails.
        while (page.findViewById(R.id.result_layout).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with an unchecked exception that carries the cause.
                throw new IllegalStateException(e);
            }
        }
        return page.findViewById(R.id.result_detail);
    }

    /**
     * This is the prefix of every player address that video returns; the tests append a video id
     * or a Constants link to it.
     */
    private static final String EMBED = "https://www.youtube.com/embed/";

    private static Activity tap(Activity screen, int button) {
        screen.findViewById(button).performClick();
        return AppFlow.follow(screen);
    }

    /** The player's page does not load (an HTTP error on the main frame). */
    private static void failVideo(Activity screen, int container) {
        WebView web = webView(screen, container);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(web.getUrl()); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The 404 goes straight to the WebViewClient the player installed on its WebView, the same
        // as a real failed load would reach it.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, request,
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Collections.emptyMap(), null));
        // Idling the main looper lets UI changes posted by the client take effect before the test
        // checks the link's visibility.
        ShadowLooper.idleMainLooper();
    }

    /** The address the video player in this container shows. */
    private static String video(Activity screen, int container) {
        // This is the URL Robolectric recorded for the WebView's last load call.
        return shadowOf(webView(screen, container)).getLastLoadedUrl();
    }

    private static WebView webView(Activity screen, int container) {
        YoutubePlayerFragmentImpl player = (YoutubePlayerFragmentImpl)
                ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentById(container);
        // The fragment's root view must be a ViewGroup whose first child is the WebView; any other
        // layout makes this cast throw.
        return (WebView) ((ViewGroup) player.requireView()).getChildAt(0);
    }
}
