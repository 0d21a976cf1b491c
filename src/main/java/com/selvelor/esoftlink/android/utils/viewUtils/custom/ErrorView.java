/*
 * Frame layout that inflates the generic error layout into itself when it is constructed, so each
 * instance carries the same error content as its child.
 */
package com.selvelor.esoftlink.android.utils.viewUtils.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.R;

/**
 * Generic view to display an error
 *
 */
public class ErrorView extends FrameLayout {

    public ErrorView(@NonNull Context context) {
        this(context, null);
    }

    public ErrorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors chain here, so inflation happens once per instance whether the view is
     * built in code or from XML.
     */
    public ErrorView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_generic_error, this);
    }
}
