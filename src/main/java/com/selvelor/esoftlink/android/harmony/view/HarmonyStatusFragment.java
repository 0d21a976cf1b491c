/*
 * Gives the status pages their shared animator and the sizing of the level gauge.
 * updateGradientLevel turns a ratio into a height through getHeightForValue, based on the gauge's
 * parent, and pins the gauge to the bottom. onStatusUpdated is an empty hook here.
 */
package com.selvelor.esoftlink.android.harmony.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.harmony.widget.IndicatorLevelStatus;
import com.selvelor.esoftlink.android.utils.PriceUtils;
import com.selvelor.esoftlink.android.view.animation.YoomAnimator;

/**
 * Base of the home "bulb" status pages (consumption, power, price, CO2). It holds the
 * activity-scoped Yoom animator and sizes the level gauge as a fraction of the bulb's height.
 */
public class HarmonyStatusFragment extends HarmonyFragment {

    /** Shared with the host activity, which starts and stops the animations. */
    protected YoomAnimator yoomAnimator;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, ViewModelProvider returns the same YoomAnimator to every
        // fragment of that activity and keeps it across configuration changes.
        yoomAnimator = new ViewModelProvider(requireActivity()).get(YoomAnimator.class);
    }

    /**
     * Height in pixels of ratio (capped to 0..1) of the bulb, the gauge's parent; 0 before layout.
     */
    protected int getHeightForValue(IndicatorLevelStatus levelView, double ratio) {
        View bulb = (View) levelView.getParent();
        // Clamps the ratio, e.g. 1.3 becomes 1 and -0.2 becomes 0.
        double cappedRatio = Math.max(0d, Math.min(ratio, 1d));

        // A bulb 400 px tall with ratio 0.25 gives 100 px; before the first layout getHeight is 0,
        // so the gauge collapses.
        return bulb == null ? 0 : (int) Math.round(bulb.getHeight() * cappedRatio);
    }

    protected void updateGradientLevel(IndicatorLevelStatus levelView, double ratio) {
        updateGradientLevel(levelView, ratio, false);
    }

    /**
     * Fills the gauge from the bottom of the bulb up to ratio; a cut-off risk fills the whole bulb.
     */
    protected void updateGradientLevel(IndicatorLevelStatus levelView, double ratio, boolean isCutoffRisk) {
        ViewGroup.LayoutParams layoutParams = levelView.getLayoutParams();

        // A gauge not yet attached to a layout has no params and is left unchanged.
        if (layoutParams == null) {
            return;
        }

        layoutParams.height = getHeightForValue(levelView, isCutoffRisk ? 1d : ratio);

        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            // Top and bottom are both constrained to the bulb, so the bias keeps the fill at the bottom.
            ((ConstraintLayout.LayoutParams) layoutParams).verticalBias = 1f;
        }

        // Setting the height field alone does not relayout; setLayoutParams requests it.
        levelView.setLayoutParams(layoutParams);
        levelView.refreshDrawableState();
    }

    /** Called when the displayed status changes; the price page shows the tariff of the time. */
    public void onStatusUpdated(View view, long timeInMillis, PriceUtils.DayPriceProfil dayPriceProfil) {
    }
}
