/*
 * Holds what a decomposition chart needs to draw one period: label, colour resource and icon
 * resource, all looked up once from the period's type in the constructor, plus a percentage that
 * starts at 0 and is set later through updatePercentage.
 */
package com.selvelor.esoftlink.android.view.decomposition.model;

import android.content.Context;

import com.selvelor.esoftlink.android.data.decomposition.UsageDecompositionPeriod;
import com.selvelor.esoftlink.android.view.decomposition.DecompositionFragment;
import com.selvelor.esoftlink.android.view.decomposition.widgets.PieSlice;

public class ExpertModeDecompositionData {

    /**
     * A colour resource id, not an ARGB value; both views that read it resolve it with
     * getResources().getColor.
     */
    private int color;

    private int iconResId;

    private int percent;

    private String label;

    public ExpertModeDecompositionData(Context context, UsageDecompositionPeriod usageDecompositionPeriod){
        this.label = DecompositionFragment.getDisplayableType(context, usageDecompositionPeriod.name);
        this.color = DecompositionFragment.getColorForType(context,usageDecompositionPeriod.name);
        this.iconResId = PieSlice.getDrawableFromPeriodType(usageDecompositionPeriod.name);
        this.percent = 0;
    }

    public void updatePercentage(int newPercentage){
        this.percent = newPercentage;
    }

    public int getColor() {
        return this.color;
    }

    public String getLabel() {
        return this.label;
    }

    public int getPercent() {
        return percent;
    }

    public int getIconResId() {
        return iconResId;
    }
}
