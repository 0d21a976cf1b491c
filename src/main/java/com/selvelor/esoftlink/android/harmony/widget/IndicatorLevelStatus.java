/*
 * Image view whose look follows one of five level states (low, high, normal, none, full), exposed
 * as custom drawable state attributes so that a state-aware drawable on the view can choose its
 * image. Each setter sets one flag, clears the others and calls refreshDrawableState, which makes
 * Android call onCreateDrawableState to add the matching attribute. The full state also stretches
 * the view to fill its parent.
 */
package com.selvelor.esoftlink.android.harmony.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.selvelor.esoftlink.android.R;

public class IndicatorLevelStatus extends AppCompatImageView {

    private static final int[] STATE_LOW = { R.attr.state_low };
    private static final int[] STATE_HIGH = { R.attr.state_high };
    private static final int[] STATE_NORMAL = { R.attr.state_normal };
    private static final int[] STATE_NONE = { R.attr.state_none };
    private static final int[] STATE_FULL = { R.attr.state_full };

    /**
     * Each setter leaves exactly one of these flags true, and the constructor starts the view in
     * the none state.
     */
    private boolean mIsLow = false;
    private boolean mIsHigh = false;
    private boolean mIsNormal = false;
    private boolean mIsNone = false;
    private boolean mIsFull = false;

    public IndicatorLevelStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsNone = true;
    }

    /**
     * These setters change flags and call refreshDrawableState, so the drawable shows the new
     * state.
     */
    public void setStateLow() {
        mIsLow = true;
        mIsHigh = false;
        mIsNormal = false;
        mIsNone = false;
        mIsFull = false;
        refreshDrawableState();
    }

    public void setStateHigh() {
        mIsLow = false;
        mIsHigh = true;
        mIsNormal = false;
        mIsNone = false;
        mIsFull = false;
        refreshDrawableState();
    }

    public void setStateNormal() {
        mIsNormal = true;
        mIsLow = false;
        mIsHigh = false;
        mIsNone = false;
        mIsFull = false;
        refreshDrawableState();
    }

    public void setStateNone() {
        mIsNormal = false;
        mIsLow = false;
        mIsHigh = false;
        mIsNone = true;
        mIsFull = false;
        refreshDrawableState();
    }

    public void setStateFull() {
        mIsNormal = false;
        mIsLow = false;
        mIsHigh = false;
        mIsNone = false;
        mIsFull = true;
        // getLayoutParams is null until the view has layout params, for example from a parent
        // layout, so this setter needs them to exist; no other setter restores the old width and
        // height, so the view stays stretched after it leaves the full state.
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        requestLayout();
        refreshDrawableState();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Two slots beyond the base states are reserved; because the setters keep a single flag
        // true, only one custom attribute is merged, which leaves one slot spare.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

        if (mIsHigh) {
            mergeDrawableStates(drawableState, STATE_HIGH);
        }

        if (mIsLow) {
            mergeDrawableStates(drawableState, STATE_LOW);
        }

        if (mIsNormal) {
            mergeDrawableStates(drawableState, STATE_NORMAL);
        }

        if (mIsNone) {
            mergeDrawableStates(drawableState, STATE_NONE);
        }

        if (mIsFull) {
            mergeDrawableStates(drawableState, STATE_FULL);
        }

        return drawableState;
    }
}
