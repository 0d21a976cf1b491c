/*
 * Horizontal scroll view that ignores touch: it never intercepts or consumes touch events, so the
 * user cannot drag it. Events go to its children or back up to its parent, which leaves scrolling
 * to calls made from code.
 */
package com.selvelor.esoftlink.android.utils.viewUtils.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import androidx.annotation.Nullable;

@SuppressWarnings("all")
public class CustomHorizontalScrollbar extends HorizontalScrollView {

    public CustomHorizontalScrollbar(Context context) {
        this(context, null);
    }

    public CustomHorizontalScrollbar(Context context, @Nullable AttributeSet attrs) {
        // The two-argument form supplies the platform horizontal scroll view style as the default
        // attribute.
        super(context, attrs, android.R.attr.horizontalScrollViewStyle);
    }

    public CustomHorizontalScrollbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
