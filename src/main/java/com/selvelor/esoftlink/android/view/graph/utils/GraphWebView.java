/*
 * Tracks whether the current page failed and applies that state when the page finishes.
 * onPageStarted clears the flag. The error callbacks set it only for main-frame requests or SSL
 * errors. onPageFinished hides the progress and loading views, shows or hides the error view, and
 * passes the URL and the flag to the callback. Each view and the callback may be null.
 */
package com.selvelor.esoftlink.android.view.graph.utils;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Client of a graph WebView: it hides the progress and loading views when the page ends, shows
 * the error view when the page failed, and reports the end of each load to the callback. A page
 * refused with 401 or 403 is reported as an auth error, so the screen can sign in again.
 */
public class GraphWebView extends WebViewClient {

    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_FORBIDDEN = 403;

    public interface OnGraphWebViewLoadFinishedCallback {
        void onGraphLoadFinished(String urlFinished, boolean hasError);

        void onAuthError(WebView view, String url);
    }

    private final ProgressBar progressBar;
    private final TextView errorView;
    private final TextView loadingView;
    private final OnGraphWebViewLoadFinishedCallback callback;

    /** Set by an error of the main page, cleared when the next page starts. */
    private boolean hasError = false;

    public GraphWebView(ProgressBar progressBar, TextView errorView, TextView loadingView, OnGraphWebViewLoadFinishedCallback callback) {
        this.progressBar = progressBar;
        this.errorView = errorView;
        this.loadingView = loadingView;
        this.callback = callback;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Cleared here, so an error from the previous load does not mark the new page as failed.
        hasError = false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // A failed sub-resource, such as an image or a script, leaves the page counted as loaded.
        if (request.isForMainFrame()) {
            hasError = true;
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // A 401 or 403 sets the error flag and also calls onAuthError at once, before
        // onPageFinished reports the failure.
        if (request.isForMainFrame()) {
            hasError = true;
            int statusCode = errorResponse.getStatusCode();

            if ((statusCode == HTTP_UNAUTHORIZED || statusCode == HTTP_FORBIDDEN) && callback != null) {
                callback.onAuthError(view, request.getUrl().toString());
            }
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The page is not shown over an untrusted connection.
        hasError = true;
        // cancel refuses the connection for this request; proceed is never called here.
        handler.cancel();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (errorView != null) {
            // The error view follows the flag of this load, so a successful reload hides an
            // earlier error.
            errorView.setVisibility(hasError ? View.VISIBLE : View.GONE);
        }
        if (callback != null) {
            // Called for every finished page, failed or not; the flag tells the callback which.
            callback.onGraphLoadFinished(url, hasError);
        }
    }
}
