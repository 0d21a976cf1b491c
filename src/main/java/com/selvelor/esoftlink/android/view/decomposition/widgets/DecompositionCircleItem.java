/*
 * Shows one period as a filled coloured circle with a white icon, a title and a percentage line.
 * init inflates the layout into this view and keeps its three child views. configure then fills
 * those views from an ExpertModeDecompositionData, resolving its colour resource once and using it
 * for both texts and the circle background.
 */
package com.selvelor.esoftlink.android.view.decomposition.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.common.EslView;
import com.selvelor.esoftlink.android.view.decomposition.model.ExpertModeDecompositionData;

public class DecompositionCircleItem extends EslView {

    private ImageView iconCircle;
    private TextView titleTv;
    private TextView descriptionTv;

    public DecompositionCircleItem(Context context) {
        super(context);
    }

    public DecompositionCircleItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DecompositionCircleItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_decomposition_circle_item, this);
        titleTv = view.findViewById(R.id.decomposition_circle_title);
        descriptionTv = view.findViewById(R.id.decomposition_circle_description);
        iconCircle = view.findViewById(R.id.decomposition_circle_icon);
    }

    public void configure(ExpertModeDecompositionData decompositionData) {
        int color = getResources().getColor(decompositionData.getColor());
        titleTv.setText(decompositionData.getLabel());
        // The percent is passed as text into the percent_value format string, so a percent of 42
        // fills the placeholder with "42".
        descriptionTv.setText(getResources().getString(R.string.percent_value, String.valueOf(decompositionData.getPercent())));
        titleTv.setTextColor(color);
        descriptionTv.setTextColor(color);
        configureCircle(color);
        iconCircle.setImageResource(decompositionData.getIconResId());
        // SRC_ATOP with white paints every visible pixel of the icon white while keeping its
        // transparency.
        iconCircle.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    }

    private void configureCircle(int color){
        // A circle_color drawable that is not a GradientDrawable throws ClassCastException here.
        GradientDrawable gradientDrawable = (GradientDrawable) AppCompatResources.getDrawable(getContext(), R.drawable.circle_color);
        if (gradientDrawable != null) {
            // Drawables from one resource share state; without mutate, setColor would recolour
            // every other circle_color user too.
            gradientDrawable.mutate();
            gradientDrawable.setColor(color);
            iconCircle.setBackground(gradientDrawable);
            iconCircle.refreshDrawableState();
            iconCircle.invalidate();
        }
    }
}
