/*
 * Pairs a container ViewGroup with its halfway listener for YoomAnimator, both held weakly;
 * YoomAnimator reads the fields directly and skips any whose reference is cleared.
 */
package com.selvelor.esoftlink.android.view.animation;

import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class YoomAnimatorItem {
    public interface YoomAnimatorListener{
        void onYoomAtMiddle();
    }

    WeakReference<ViewGroup> viewGroup;
    WeakReference<YoomAnimatorListener> onMiddleEventListener;

    public YoomAnimatorItem(WeakReference<ViewGroup> viewGroup, WeakReference<YoomAnimatorListener> onMiddleEventListener){
        this.viewGroup = viewGroup;
        this.onMiddleEventListener = onMiddleEventListener;
    }
}
