/*
 * Image view that shows a status icon for one of five states, drawn from one of two icon sets
 * chosen by IndicatorStatusType. Each setter makes its flag the only true one and calls
 * refreshState, which sets the image resource directly; setIndicatorType redraws the icon using
 * the current state.
 */
package com.selvelor.esoftlink.android.harmony.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.selvelor.esoftlink.android.R;

public class IndicatorStatusIcon extends AppCompatImageView {

    public enum IndicatorStatusType {
        ENV_IMPACT,
        CONSUMPTION
    }

    private boolean mIsLow = false;
    private boolean mIsHigh = false;
    private boolean mIsNormal = false;
    private boolean mIsNone = false;
    private boolean mIsNull = false;

    /**
     * This icon set applies until setIndicatorType is called; only the high, low and normal icons
     * depend on it.
     */
    private IndicatorStatusType type = IndicatorStatusType.CONSUMPTION;

    public IndicatorStatusIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts in the none state, so the icon is transparent at first.
        mIsNone = true;
        refreshState();
    }

    public void setStateLow() {
        mIsLow = true;
        mIsHigh = false;
        mIsNormal = false;
        mIsNone = false;
        mIsNull = false;
        refreshState();
    }

    public void setStateHigh() {
        mIsLow = false;
        mIsHigh = true;
        mIsNormal = false;
        mIsNone = false;
        mIsNull = false;
        refreshState();
    }

    public void setStateNormal() {
        mIsNormal = true;
        mIsLow = false;
        mIsHigh = false;
        mIsNone = false;
        mIsNull = false;
        refreshState();
    }

    public void setStateNone() {
        mIsNormal = false;
        mIsLow = false;
        mIsHigh = false;
        mIsNone = true;
        mIsNull = false;
        refreshState();
    }

    public void setStateNull() {
        mIsNormal = false;
        mIsLow = false;
        mIsHigh = false;
        mIsNone = false;
        mIsNull = true;
        refreshState();
    }

    public void setIndicatorType(final IndicatorStatusType type) {
        this.type = type;
        refreshState();
    }

    /**
     * Flags are checked in the order high, low, normal, none; the last branch shows the null icon
     * both for mIsNull and when no flag is true. Example: after setIndicatorType(ENV_IMPACT) and
     * then setStateNormal(), the mIsNormal branch picks ic_env_impact_medium.
     */
    public void refreshState() {
        if (mIsHigh) {
            setImageResource(type == IndicatorStatusType.ENV_IMPACT ? R.drawable.ic_env_impact_high : R.drawable.ic_status_high);
        } else if (mIsLow) {
            setImageResource(type == IndicatorStatusType.ENV_IMPACT ? R.drawable.ic_env_impact_low : R.drawable.ic_status_low);
        } else if (mIsNormal) {
            setImageResource(type == IndicatorStatusType.ENV_IMPACT ? R.drawable.ic_env_impact_medium : R.drawable.ic_status_normal);
        } else if (mIsNone) {
            setImageResource(android.R.color.transparent);
        } else {
            setImageResource(R.drawable.ic_status_null);
        }
    }
}
