/*
 * An image view that shows a module indicator light by swapping its drawable: low, high, normal
 * and none each set one drawable. No state is stored, so the view shows whichever setter ran last,
 * and before any call it keeps whatever image it started with.
 */
package com.selvelor.esoftlink.android.view.power;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.selvelor.esoftlink.android.R;

public class IndicatorLightStatus extends AppCompatImageView {
    public IndicatorLightStatus(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public IndicatorLightStatus(Context context) {
        super(context, null);
    }

    public IndicatorLightStatus(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public void setStateLow() {
        setImageResource(R.drawable.ic_module_transparent_ok);
    }

    public void setStateHigh() {
        setImageResource(R.drawable.ic_module_transparent_hot);
    }

    public void setStateNormal() {
        setImageResource(R.drawable.ic_module_transparent_plus);
    }

    public void setStateNone() {
        setImageResource(R.drawable.ic_module_transparent_ko);
    }
}
