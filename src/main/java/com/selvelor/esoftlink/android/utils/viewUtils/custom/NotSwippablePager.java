/*
 * Lets a ViewPager ignore touch while a flag is set: both touch entry points return false before
 * the pager's own handling runs, so no swipe starts.
 */
package com.selvelor.esoftlink.android.utils.viewUtils.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swipe can be turned off, so pages only change through setCurrentItem.
 */
public class NotSwippablePager extends ViewPager {

    /**
     * False by default, so the pager swipes normally until disableScroll(true) is called.
     */
    private boolean isScrollDisabled = false;

    public NotSwippablePager(Context context) {
        super(context);
    }

    public NotSwippablePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void disableScroll(boolean disable) {
        this.isScrollDisabled = disable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting leaves the touches to the child views.
        return !isScrollDisabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Not consuming the event lets it go on to the parent.
        return !isScrollDisabled && super.onTouchEvent(event);
    }
}
