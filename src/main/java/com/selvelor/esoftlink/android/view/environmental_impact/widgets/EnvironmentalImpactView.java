/*
 * Wraps the CO2 gauge with a value label, a unit label and three images, and maps a 1-based impact
 * level to a gauge segment and its color. setEnvironmentalImpact is the single entry point. A
 * non-negative CO2 value enables everything, writes the label and passes the segment and value to
 * CO2ImpactView; a negative one greys the view out. CO2ImpactView also reads the static filter,
 * range table and color array here, so their ten-entry shape is shared.
 */
package com.selvelor.esoftlink.android.view.environmental_impact.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.selvelor.esoftlink.android.R;

public class EnvironmentalImpactView extends FrameLayout {

    private static final int GREY_COLOR_DISABLE = Color.parseColor("#80ededed");
    /**
     * Shared with CO2ImpactView; SRC_ATOP lays the half-transparent light grey only over pixels
     * already drawn.
     */
    public static final PorterDuffColorFilter GREY_FILTER = new PorterDuffColorFilter(GREY_COLOR_DISABLE, PorterDuff.Mode.SRC_ATOP);

    /**
     * Ten contiguous CO2 ranges keyed by segment index 0 to 9; CO2ImpactView reads the target
     * segment's range to place the needle inside it.
     */
    public static final SparseArray<Pair<Integer, Integer>> ENV_IMPACT_TABLE = new SparseArray<Pair<Integer, Integer>>() {
        {
            put(0, Pair.create(0, 139));
            put(1, Pair.create(140, 219));
            put(2, Pair.create(220, 299));
            put(3, Pair.create(300, 379));
            put(4, Pair.create(380, 459));
            put(5, Pair.create(460, 539));
            put(6, Pair.create(540, 619));
            put(7, Pair.create(620, 699));
            put(8, Pair.create(700, 779));
            put(9, Pair.create(780, 860));
        }
    };

    /**
     * One color per gauge segment; its length sets the segment count in CO2ImpactView and the
     * upper clamp in getDrawableImpactValue.
     */
    public static final int[] ENV_IMPACT_COLORS = {
            Color.parseColor("#54A769"),
            Color.parseColor("#299143"),
            Color.parseColor("#69AADB"),
            Color.parseColor("#4395D0"),
            Color.parseColor("#F9AC54"),
            Color.parseColor("#F99726"),
            Color.parseColor("#AD4E64"),
            Color.parseColor("#750000"),
            Color.parseColor("#8F8681"),
            Color.parseColor("#736761")
    };

    private CO2ImpactView co2ImpactView;
    private ImageView generatorImageView;
    private ImageView impactLowImageView;
    private ImageView impactHighImageView;
    private TextView co2ValueTextView;
    private TextView co2UnitTextView;

    public EnvironmentalImpactView(Context context) {
        super(context);
        init(context);
    }

    public EnvironmentalImpactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EnvironmentalImpactView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        View view = LayoutInflater.from(context).inflate(R.layout.view_environmental_impact,this);

        co2ImpactView = view.findViewById(R.id.env_impact_co2_widget);
        co2ValueTextView = view.findViewById(R.id.env_impact_txt_p2);
        co2UnitTextView = view.findViewById(R.id.env_impact_txt_p3);
        generatorImageView = view.findViewById(R.id.env_impact_img_generator);
        impactLowImageView = view.findViewById(R.id.env_impact_img_low);
        impactHighImageView = view.findViewById(R.id.env_impact_img_high);

        // Starts disabled, so labels stay hidden and the gauge grey until a non-negative CO2 value
        // arrives.
        disableView();
    }

    public void setEnvironmentalImpact(int envImpact, float co2Value) {
        if(co2Value >= 0) {
            enableView();
            // The label shows the value truncated to an int, so 259.8 is shown as 259.
            co2ValueTextView.setText(getResources().getString(R.string.environmental_impact_widget_title_p2, (int) co2Value));
            co2ValueTextView.setTextColor(getEnvironmentalImpactColor(envImpact));
            co2ImpactView.setEnvironmentalImpactValue(getDrawableImpactValue(envImpact));
            co2ImpactView.setCo2Value(co2Value);
        }else {
            disableView();
        }
        // Redraws in both branches so the gauge picks up the new state; with a new segment this
        // starts its animation.
        co2ImpactView.redraw();
    }

    public static int getEnvironmentalImpactColor(int envImpact) {
        return ENV_IMPACT_COLORS[getDrawableImpactValue(envImpact)];
    }

    private static int getDrawableImpactValue(int envImpact) {
        // Converts the 1-based level to a segment index and clamps it: 3 gives 2, 0 or a negative
        // gives 0, and 15 gives 9.
        int impact = envImpact - 1;
        if(impact < 0) {
            impact = 0;
        }
        if(impact >= ENV_IMPACT_COLORS.length) {
            impact = ENV_IMPACT_COLORS.length - 1;
        }
        return impact;
    }

    private void disableView() {
        co2ValueTextView.setVisibility(View.INVISIBLE);
        co2UnitTextView.setVisibility(View.INVISIBLE);
        co2ImpactView.disable();
        // Half opacity applied on top of the gauge's own grey filter.
        co2ImpactView.setAlpha(0.5f);
        generatorImageView.setColorFilter(GREY_FILTER);
        impactLowImageView.setColorFilter(GREY_FILTER);
        impactHighImageView.setColorFilter(GREY_FILTER);
    }

    private void enableView() {
        co2ValueTextView.setVisibility(View.VISIBLE);
        co2UnitTextView.setVisibility(View.VISIBLE);
        co2ImpactView.enable();
        co2ImpactView.setAlpha(1f);
        generatorImageView.clearColorFilter();
        impactLowImageView.clearColorFilter();
        impactHighImageView.clearColorFilter();
    }
}
