/*
 * Hosts a YouTube embed page in a WebView created in code, and reports what happens to a callback
 * that comes from newInstance or is found on the host. The video id travels in the arguments and
 * the saved state, while the callback lives only in a field. loadNexVideo stores the id and loads
 * it once the WebView exists. Two client classes pass page errors to the callback and pass the
 * page's full-screen requests to showFullScreen. The full-screen fields are shared by
 * setFullScreen, the chrome client and onDestroyView, and only hideFullScreen clears them.
 */
package com.selvelor.esoftlink.android.utils.viewUtils.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Video player of the help screens: a WebView showing the YouTube embed page of a video. The
 * page's own full-screen button puts the video over the whole window; back leaves it through
 * getFullScreen/setFullScreen(false). When the WebView cannot be created, or the page cannot be
 * loaded, the caller is told so and offers to open the video outside the app.
 */
public class YoutubePlayerFragmentImpl extends Fragment {

    /**
     * Success or failure is reported right after the WebView is or is not created; play failure is
     * reported when the main page fails to load.
     */
    public interface YoutubeInitializationCallBack {
        void onInitializationSuccess();

        void onInitializationFailure();

        void onPlayVideoFailure();
    }

    /**
     * Key of the video id in both the arguments and the saved state.
     */
    private static final String ARG_VIDEO_ID = "ARG_VIDEO_ID";
    /**
     * The video id is appended to this as the last path segment.
     */
    private static final String EMBED_URL = "https://www.youtube.com/embed/";

    /**
     * Hides the status and navigation bars; with IMMERSIVE_STICKY, a swipe brings them back only
     * for a moment.
     */
    private static final int FULL_SCREEN_UI_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private YoutubeInitializationCallBack callBack;
    private String videoId;
    private WebView webView;
    /** Set by quit; a player quit before its screen has added it removes itself once started. */
    private boolean hasQuit = false;

    /** View shown over the window while in full screen: the page's video view, or the WebView. */
    private View fullScreenView;
    private WebChromeClient.CustomViewCallback fullScreenViewCallback;
    /**
     * The decor view's flags from before full screen, which hideFullScreen puts back.
     */
    private int previousSystemUiVisibility;

    public static YoutubePlayerFragmentImpl newInstance(YoutubeInitializationCallBack callBack, String videoId) {
        YoutubePlayerFragmentImpl fragment = new YoutubePlayerFragmentImpl();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_VIDEO_ID, videoId);
        fragment.setArguments(arguments);
        // The callback is kept only in a field, not in the arguments, so a re-created fragment
        // starts without one and onAttach looks for it.
        fragment.callBack = callBack;
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // After a re-creation the callback is the host, when the host is one.
        if (callBack == null) {
            // A parent fragment is tried before the activity. If neither implements the interface,
            // the callback stays null and every report is skipped.
            if (getParentFragment() instanceof YoutubeInitializationCallBack) {
                callBack = (YoutubeInitializationCallBack) getParentFragment();
            } else if (context instanceof YoutubeInitializationCallBack) {
                callBack = (YoutubeInitializationCallBack) context;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, because loadNexVideo may have changed the id after
        // newInstance. With neither, the id is null and nothing is loaded.
        videoId = savedInstanceState != null
                ? savedInstanceState.getString(ARG_VIDEO_ID)
                : (getArguments() != null ? getArguments().getString(ARG_VIDEO_ID) : null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.BLACK);

        // Creating a WebView can throw. On failure the fragment shows only the black root and
        // webView stays null, which every later method checks for.
        try {
            webView = new WebView(inflater.getContext());
        } catch (RuntimeException e) {
            // No WebView provider on the device (missing, disabled or being updated).
            webView = null;
            if (callBack != null) {
                callBack.onInitializationFailure();
            }
            return root;
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page start playback without a tap inside the WebView.
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new PlayerWebViewClient());
        webView.setWebChromeClient(new PlayerWebChromeClient());
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Success is reported before the first load, so a play failure from that load comes after
        // it.
        if (callBack != null) {
            callBack.onInitializationSuccess();
        }
        // Loads the id from onCreate, or one set by loadNexVideo before the view existed.
        loadNexVideo(videoId);
        return root;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_VIDEO_ID, videoId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A quit made before the fragment was added could not remove it, so the removal is made
        // now.
        if (hasQuit) {
            removeFromScreen();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Leaving full screen takes the WebView or the page's video view out of the decor view and
        // restores the bars, before the WebView is destroyed.
        setFullScreen(false);
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    /** Loads another video in the player; before the view exists it is kept for its creation. */
    public void loadNexVideo(String videoId) {
        this.videoId = videoId;
        // With no WebView yet, only the id is kept. A null id loads nothing but still replaces the
        // stored one.
        if (webView != null && videoId != null) {
            webView.loadUrl(EMBED_URL + videoId);
        }
    }

    public boolean getFullScreen() {
        return fullScreenView != null;
    }

    /**
     * Full screen shows the player over the whole window, system bars hidden; leaving it gives the
     * video back to the player's place.
     */
    public void setFullScreen(boolean fullScreen) {
        // The WebView itself is moved. It has to leave the fragment's root first, because a view
        // can have only one parent.
        if (fullScreen && !getFullScreen() && webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            showFullScreen(webView, null);
        } else if (!fullScreen && getFullScreen()) {
            // Both values are read before hideFullScreen clears them.
            View view = fullScreenView;
            WebChromeClient.CustomViewCallback viewCallback = fullScreenViewCallback;
            hideFullScreen();
            // The WebView goes back into the fragment's root, and a page video view is handed back
            // to the page through its callback. Once the fragment's view is gone, the WebView is
            // not re-added.
            if (view == webView && getView() instanceof ViewGroup) {
                ((ViewGroup) getView()).addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (viewCallback != null) {
                viewCallback.onCustomViewHidden();
            }
        }
    }

    /** Stops the video and removes the player from its screen. */
    public void quit() {
        // Set first, so that if the removal below cannot happen yet, onStart makes it later.
        hasQuit = true;
        setFullScreen(false);
        if (webView != null) {
            webView.stopLoading();
            // Replacing the embed page with a blank one stops the player.
            webView.loadUrl("about:blank");
        }
        removeFromScreen();
    }

    private void removeFromScreen() {
        // A fragment that is not added, or a manager already destroyed, cannot take a transaction.
        // commitAllowingStateLoss lets quit run after the state is saved.
        if (isAdded() && !getParentFragmentManager().isDestroyed()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private void showFullScreen(View view, WebChromeClient.CustomViewCallback viewCallback) {
        Activity activity = getActivity();
        // Without an activity there is no window. The page's video view is refused at once and
        // nothing is recorded, so getFullScreen stays false.
        if (activity == null) {
            if (viewCallback != null) {
                viewCallback.onCustomViewHidden();
            }
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        ((ViewGroup) decorView).addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(Color.BLACK);
        // Read before the new flags are set, so hideFullScreen can put the bars back as they were.
        previousSystemUiVisibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(FULL_SCREEN_UI_FLAGS);
        fullScreenView = view;
        fullScreenViewCallback = viewCallback;
    }

    private void hideFullScreen() {
        Activity activity = getActivity();
        if (activity != null) {
            View decorView = activity.getWindow().getDecorView();
            ((ViewGroup) decorView).removeView(fullScreenView);
            decorView.setSystemUiVisibility(previousSystemUiVisibility);
        }
        // Cleared even without an activity, so getFullScreen reports false after every hide.
        fullScreenView = null;
        fullScreenViewCallback = null;
    }

    private class PlayerWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            onPageError(request);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            onPageError(request);
        }

        private void onPageError(WebResourceRequest request) {
            // Only a failure of the page itself counts; errors of its sub-requests such as images
            // or scripts are ignored.
            if (request.isForMainFrame() && callBack != null) {
                callBack.onPlayVideoFailure();
            }
        }
    }

    /** Receives the video view that the page's full-screen button asks to show. */
    private class PlayerWebChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Already in full screen, with the WebView itself or an earlier video view, so the new
            // request is declined at once.
            if (getFullScreen()) {
                callback.onCustomViewHidden();
                return;
            }
            showFullScreen(view, callback);
        }

        @Override
        public void onHideCustomView() {
            // Only a page video view is taken down here, without calling its callback since the
            // page asked for the hide. A full-screen WebView leaves through setFullScreen(false).
            if (getFullScreen() && fullScreenView != webView) {
                hideFullScreen();
            }
        }
    }
}
