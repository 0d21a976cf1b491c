/*
 * Common base of the meter detection step views. Each constructor calls the subclass's init to
 * inflate and bind its layout. A subclass reports "next step" to the single listener that
 * configure sets.
 */
package com.selvelor.esoftlink.android.view.meter_detection.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class AMeterDetectionTestView extends FrameLayout {

    private MeterDetectionTestListener meterDetectionTestListener;

    public AMeterDetectionTestView(@NonNull Context context) {
        super(context);

        // init runs inside the super constructor chain, before the subclass field initializers. A
        // subclass field set in init must therefore have no initializer, or that initializer would
        // overwrite it.
        init(context);
    }

    public AMeterDetectionTestView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public AMeterDetectionTestView(@NonNull Context context, @Nullable AttributeSet attrs,
                                   int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    abstract void init(Context context);

    public void configure(MeterDetectionTestListener meterDetectionTestListener) {
        this.meterDetectionTestListener = meterDetectionTestListener;
    }

    /**
     * Does nothing when configure was never called or was given null.
     */
    protected void triggerNextStep() {
        if (meterDetectionTestListener != null) {
            meterDetectionTestListener.onNextStepClicked();
        }
    }

    public interface MeterDetectionTestListener {
        void onNextStepClicked();
    }
}
