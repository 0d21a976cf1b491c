/*
 * Subclasses WebView with the three standard constructors and adds no behaviour of its own. The
 * two-argument constructor is the one layout inflation calls.
 */
package com.selvelor.esoftlink.android.view.graph.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView declared in the graph layouts; GraphUtils configures it and loads the graph page.
 */
public class CustomWebView extends WebView {

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
