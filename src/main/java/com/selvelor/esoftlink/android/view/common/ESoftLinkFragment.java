/*
 * Gives subclasses two main-thread helpers. prepareViews defers work by one turn of the message
 * loop through a handler on the main looper. runOnUiThread forwards to the host activity, so a
 * subclass needs no activity reference of its own.
 */
package com.selvelor.esoftlink.android.view.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

/**
 * Base fragment of the app. Subclasses do their view look-ups in prepareViews, which runs once
 * onViewCreated has returned, and hop back to the main thread with runOnUiThread.
 */
public class ESoftLinkFragment extends Fragment {

    /**
     * Bound to the main looper when the fragment is built, so a post from any thread runs on the
     * UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted to the main thread, so the views can be changed in the runnable and the caller's
     * onViewCreated ends first.
     */
    protected void prepareViews(final Runnable onViewsReady) {
        mainHandler.post(onViewsReady);
    }

    /**
     * Runs on the host activity's main thread; does nothing once the fragment is detached.
     */
    public void runOnUiThread(final Runnable action) {
        Activity activity = getActivity();

        // getActivity returns null before attach and after detach; the action is then dropped, not
        // queued.
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }
}
