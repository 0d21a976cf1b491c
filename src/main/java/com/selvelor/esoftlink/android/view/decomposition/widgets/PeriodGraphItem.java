/*
 * Shows one DecompositionByTypeObject as a row of icon, title and value, all tinted with the
 * object's colour. init inflates the layout into this view and keeps the child views. configure
 * fills them, taking the label from DecompositionFragment, the icon from PieSlice and the value
 * text from a formatter the caller supplies, so the caller controls number formatting.
 */
package com.selvelor.esoftlink.android.view.decomposition.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.arch.core.util.Function;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.common.EslView;
import com.selvelor.esoftlink.android.view.decomposition.DecompositionFragment;
import com.selvelor.esoftlink.android.view.decomposition.model.DecompositionByTypeGraphItem;

public class PeriodGraphItem extends EslView {

    private ImageView periodTypeIconView;
    private TextView periodTypeTitleView;
    private TextView periodTypeContentView;

    public PeriodGraphItem(Context context) {
        super(context);
    }

    public PeriodGraphItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PeriodGraphItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_decomposition_period_graph_item, this);
        periodTypeIconView = view.findViewById(R.id.period_item_img);
        periodTypeTitleView = view.findViewById(R.id.period_item_title);
        periodTypeContentView = view.findViewById(R.id.period_item_value);
    }

    public final void configure(DecompositionByTypeGraphItem.DecompositionByTypeObject period, Function<Float, String> formatter) {
        periodTypeTitleView.setText(DecompositionFragment.getDisplayableType(getContext(), period.name));
        periodTypeIconView.setImageResource(PieSlice.getDrawableFromPeriodType(period.name));
        // Color.parseColor throws IllegalArgumentException for a string it does not recognise;
        // "#FF8800" gives an opaque orange.
        int periodColor = Color.parseColor(period.periodColor);
        // SRC_ATOP paints the icon's visible pixels in the period colour while keeping its
        // transparency.
        periodTypeIconView.setColorFilter(periodColor, PorterDuff.Mode.SRC_ATOP);
        periodTypeTitleView.setTextColor(periodColor);
        periodTypeContentView.setTextColor(periodColor);
        // The float value is boxed to Float for the formatter; a null result leaves the value line
        // empty.
        periodTypeContentView.setText(formatter.apply(period.value));
    }
}
