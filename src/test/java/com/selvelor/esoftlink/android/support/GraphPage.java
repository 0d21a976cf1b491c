/*
 * Plays, in a JVM test, what a real WebView would do for the app's graph pages. load fetches the
 * URL the app loaded last over HTTP, sending the cookies the app stored in CookieManager. It
 * drives the WebViewClient callbacks in a browser's order (started, then an HTTP error or the
 * content, then finished) and feeds the bridge the JSON the page embeds. lastJson and points read
 * that JSON out of the markup, so a test can replay a tap by handing one points entry to the
 * bridge. The WebView must have loaded a URL and registered its interface under "Android" before
 * load runs.
 */
package com.selvelor.esoftlink.android.support;

import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvelor.esoftlink.android.view.graph.utils.JavaScriptInterface;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a WebView does with the graph pages the app loads (Robolectric's runs no script): the page
 * fetched with the cookies the app shares with the WebView, and the JSON its script hands the app's
 * bridge "Android".
 */
public final class GraphPage {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private GraphPage() {
    }

    /**
     * Fetches the page the app loaded last, reports it to the app's client and hands the bridge the
     * JSON of the last point, as the page's script does. Gives the page, or null when refused.
     */
    public static String load(WebView web) throws IOException {
        ShadowWebView shadow = Shadows.shadowOf(web);
        String url = shadow.getLastLoadedUrl();
        WebViewClient client = shadow.getWebViewClient();
        // The client hears the start before any network work, as on a device, so state it sets
        // there is in place when the error or finish arrives.
        client.onPageStarted(web, url, null);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String cookies = CookieManager.getInstance().getCookie(url);
        // Without this the page would be fetched with no session. When CookieManager has nothing
        // for the URL, no Cookie header is sent.
        if (cookies != null) connection.setRequestProperty("Cookie", cookies);
        String page = null;
        // Any status from 400 up is reported as a main-frame HTTP error and the body is never
        // read. The method then returns null and the bridge is not called.
        if (connection.getResponseCode() >= 400) {
            client.onReceivedHttpError(web, mainFrame(url), new WebResourceResponse("text/html", "utf-8",
                    connection.getResponseCode(), "Refused", Map.of(), null));
        } else {
            try (InputStream in = connection.getInputStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Only a page that loaded hands its last-point JSON to the bridge, as the script does
            // on load.
            bridge(web).setJSOnClickedEvent(lastJson(page));
        }
        // Runs on both branches, after the error report or the bridge call.
        client.onPageFinished(web, url);
        return page;
    }

    /** The JSON the page's script hands the bridge on load. */
    public static String lastJson(String page) {
        // The non-greedy group stops at the first closing script tag. The match needs this exact
        // attribute order, and the JSON must be on one line because '.' does not cross line
        // breaks.
        Matcher last = Pattern.compile("<script id=\"last\" type=\"application/json\">(.*?)</script>").matcher(page);
        // Fails the test, with the whole page as the message, when the page has no such block.
        assertTrue(page, last.find());
        // Undoes the "<\/" escaping that stops a "</" inside the JSON from closing the script
        // block; for example "<\/b>" becomes "</b>".
        return last.group(1).replace("<\\/", "</");
    }

    /** The JSON the page's script hands the bridge for each point tapped. */
    public static List<String> points(String page) {
        List<String> points = new ArrayList<>();
        // Collects every data-clicked attribute in document order; a page without any gives an
        // empty list.
        Matcher m = Pattern.compile("data-clicked=\"([^\"]*)\"").matcher(page);
        while (m.find()) {
            // &amp; is decoded last, so "&amp;quot;" becomes the text "&quot;" and not a quote
            // mark.
            points.add(m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        return points;
    }

    public static JavaScriptInterface.OnHomeGraphJSResultCallback bridge(WebView web) {
        return (JavaScriptInterface.OnHomeGraphJSResultCallback) Shadows.shadowOf(web).getJavascriptInterface("Android");
    }

    private static WebResourceRequest mainFrame(String url) {
        // A GET main-frame request with no headers and no redirect, so the client treats the error
        // as the whole page failing.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
