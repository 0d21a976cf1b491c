/*
 * Configures WebViews that render graph pages and loads their URLs. setGraphOptions applies
 * JavaScript, DOM storage, no-cache, scroll and layer settings and attaches a GraphWebView client
 * tied to the progress, error and loading views. initializeGraphView fills the URL template with
 * the user id, prm and point id from PreferencesUtils, enables cookies, blocks long presses and
 * loads the page. The JavaScriptInterface overload adds the script bridge first.
 * initializeGraphViewWithAuth checks the stored auth token in the background, re-authenticates
 * with the saved email and password if the server reports the token invalid, and then calls that
 * overload on the main thread.
 */
package com.selvelor.esoftlink.android.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.UserWebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.User;
import com.selvelor.esoftlink.android.view.graph.utils.GraphWebView;
import com.selvelor.esoftlink.android.view.graph.utils.JavaScriptInterface;

import java.lang.ref.WeakReference;

public abstract class GraphUtils {

    public static final void setGraphOptions(WebView div, final ProgressBar progressBar, final TextView errorView, final TextView loadingView, GraphWebView.OnGraphWebViewLoadFinishedCallback callback) {

        WebSettings settings = div.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Every load goes to the network instead of the WebView cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        div.setVerticalScrollBarEnabled(false);
        div.setHorizontalScrollBarEnabled(false);
        // A hardware layer is used from KitKat (API 19) on, and a software layer below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            div.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            div.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Returning true consumes only move events, so the WebView does not scroll or drag, while
        // taps still reach the page.
        div.setOnTouchListener((view, motionEvent) -> motionEvent.getAction() == MotionEvent.ACTION_MOVE);

        div.setWebViewClient(new GraphWebView(progressBar, errorView, loadingView, callback));
    }

    public static final void initializeGraphView(Context context, String urlString, final WebView div, final ProgressBar progressBar, final TextView errorView, final TextView loadingView, int idPointOfCount, GraphWebView.OnGraphWebViewLoadFinishedCallback callback) {
        String prm = PreferencesUtils.getInstance().getPrm(context);
        int idUser = PreferencesUtils.getInstance().getUserId(context);

        setGraphOptions(div, progressBar, errorView, loadingView, callback);

        // The template's format specifiers must take, in order, the int user id, the String prm
        // and the int point id. For example, "g?u=%d&p=%s&c=%d" with 12, "ab" and 3 gives
        // "g?u=12&p=ab&c=3". An int placed where the template expects a String works, but a String
        // placed where it expects an int throws IllegalFormatConversionException.
        urlString = String.format(urlString, idUser, prm, idPointOfCount);

        // Passing true also clears the disk cache, not only the memory cache.
        div.clearCache(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies can only be set per WebView from Lollipop on, and older versions
        // skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(div, true);
        }

        // Consuming long clicks keeps the page from starting text selection or a context menu.
        div.setOnLongClickListener(view -> true);
        div.setLongClickable(false);
        div.setHapticFeedbackEnabled(false);

        div.loadUrl(urlString);
    }

    /**
     * The interface is exposed to page scripts as "Android" before loading starts, so the loaded
     * page sees it; the layer type is then forced to hardware whatever the SDK level.
     */
    public static final void initializeGraphView(Context context, String urlString, final WebView div, final ProgressBar progressBar, final TextView errorView, final TextView loadingView, int idPointOfCount, final JavaScriptInterface javaScriptInterface, GraphWebView.OnGraphWebViewLoadFinishedCallback callback) {
        div.addJavascriptInterface(javaScriptInterface, "Android");
        initializeGraphView(context, urlString, div, progressBar, errorView, loadingView, idPointOfCount, callback);
        div.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public static final void initializeGraphViewWithAuth(Context context, String urlString, final WebView div, final ProgressBar progressBar, final TextView errorView, final TextView loadingView, int idPointOfCount, final JavaScriptInterface javaScriptInterface, GraphWebView.OnGraphWebViewLoadFinishedCallback callback) {

        CheckCookieAndInitWebViewAsyncTask checkCookieAndInitWebViewAsyncTask = new CheckCookieAndInitWebViewAsyncTask(context, Uri.parse(urlString), urlString, div, progressBar, errorView, loadingView, idPointOfCount, javaScriptInterface, callback);
        // Runs asynchronously, so this method returns before the page starts loading.
        checkCookieAndInitWebViewAsyncTask.execute();

    }

    /**
     * Keeps only a weak reference to the Context, so a pending task does not keep the activity
     * alive. The views and callback are still held strongly until the task ends.
     */
    private static class CheckCookieAndInitWebViewAsyncTask extends AsyncTask<Void, Void, Void> {
        private User user;
        private UserWebServiceClientAdapter adapter;
        private WeakReference<Context> contextWeakReference;
        private Uri uriWebView;
        final String url;
        final WebView graph;
        final ProgressBar progressBar;
        final TextView errorView;
        final TextView loadingView;
        final int idPointOfCount;
        final JavaScriptInterface javaScriptInterface;
        final GraphWebView.OnGraphWebViewLoadFinishedCallback callback;

        CheckCookieAndInitWebViewAsyncTask(Context context, Uri uriWebView, final String url,
                                           final WebView graph, final ProgressBar progressBar,
                                           final TextView errorView, final TextView loadingView, int idPointOfCount,
                                           final JavaScriptInterface javaScriptInterface,
                                           GraphWebView.OnGraphWebViewLoadFinishedCallback callback) {
            this.contextWeakReference = new WeakReference<>(context);
            this.uriWebView = uriWebView;
            this.url = url;
            this.graph = graph;
            this.progressBar = progressBar;
            this.errorView = errorView;
            this.loadingView = loadingView;
            this.idPointOfCount = idPointOfCount;
            this.javaScriptInterface = javaScriptInterface;
            this.callback = callback;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (contextWeakReference.get() != null) {
                // Runs on the main thread; the adapter is created only if the context is still
                // alive, and doInBackground relies on that same check before using it.
                adapter = new UserWebServiceClientAdapter(contextWeakReference.get());
            }
        }

        protected Void doInBackground(Void... params) {
            String authToken = PreferencesUtils.getInstance().getAuthToken(contextWeakReference.get());

            // Skips all network work once the stored token equals the logout marker, or once the
            // context has been collected.
            if (contextWeakReference.get() != null && !"LOGOUT_USER_TOKEN".equalsIgnoreCase(authToken)) {
                // A network call on the background thread. A null result skips re-authentication,
                // and so does a valid token.
                Boolean isAuthorise = RestClient.isAuthTokenValid(authToken);
                if (isAuthorise != null) {
                    if (!isAuthorise) {
                        user = new User();
                        user.setEmail(PreferencesUtils.getInstance().getUserEmail(contextWeakReference.get()));
                        user.setPassword(PreferencesUtils.getInstance().getUserPassword(contextWeakReference.get()));
                        // Re-authentication is started from the background thread with the
                        // credentials saved in preferences, before onPostExecute runs.
                        adapter.authenticate(user);
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(final Void v) {
            super.onPostExecute(v);
            if (contextWeakReference.get() != null) {
                // Runs on the main thread and loads the graph whatever the authentication outcome;
                // it is skipped only if the context has been collected.
                initializeGraphView(contextWeakReference.get(), url, graph, progressBar, errorView, loadingView, idPointOfCount, javaScriptInterface, callback);
            }
        }
    }
}
