/*
 * Stand-in for the SpinKit library's SpinKitView (not served by any registry reached here):
 * a plain indeterminate ProgressBar that shows a style.Circle until the code sets its own drawable.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.style.Circle;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context) {
        this(context, null);
    }

    /**
     * This stub always shows a Circle and ignores the layout's style and colour attributes, unlike
     * SpinKit, which builds its drawable from them.
     */
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
        setIndeterminateDrawable(new Circle());
    }
}
