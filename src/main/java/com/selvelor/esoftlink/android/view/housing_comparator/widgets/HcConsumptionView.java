/*
 * Custom tile that inflates its own layout and shows one period's consumption. configure sets the
 * icon, the title and the main value with its unit; configureSubValue then shows or hides the
 * per-surface line. Both turn a Wh figure into a number and a unit through ConversionUtils, then
 * print the number with at most one decimal.
 */
package com.selvelor.esoftlink.android.view.housing_comparator.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.ConversionUtils;

import java.text.DecimalFormat;

/**
 * Tile of the housing comparator: an icon, a title and a consumption of the period in Wh or kWh,
 * with the consumption per square metre below it when it is known.
 */
public class HcConsumptionView extends LinearLayout {

    private ImageView iconView;
    private TextView titleView;
    private TextView valueView;
    private TextView subValueView;

    public HcConsumptionView(@NonNull Context context) {
        this(context, null);
    }

    public HcConsumptionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Vertical orientation is set before inflating, so the inflated children stack in layout
        // order.
        super(context, attrs);
        setOrientation(VERTICAL);
        // Inflating with this as the root attaches the layout's views to the tile, which the
        // lookups below depend on.
        LayoutInflater.from(context).inflate(R.layout.view_hc_consumption, this);
        iconView = findViewById(R.id.hc_consumption_icon);
        titleView = findViewById(R.id.hc_consumption_title);
        valueView = findViewById(R.id.hc_consumption_value);
        subValueView = findViewById(R.id.hc_consumption_sub_value);
    }

    /**
     * @param consumption consumption of the period in Wh
     */
    public void configure(String title, float consumption, @DrawableRes int icon) {
        titleView.setText(title);
        iconView.setImageResource(icon);
        Pair<Float, String> valueAndUnit = ConversionUtils.formatConsumptionAsValueAndUnit(getContext(), consumption);
        // The number and its unit are joined with a single space, such as "3.5" and the unit text.
        valueView.setText(formatValue(valueAndUnit.first) + " " + valueAndUnit.second);
    }

    /**
     * @param consumptionBySurface consumption per square metre in Wh, or null to hide the line
     */
    public void configureSubValue(Float consumptionBySurface) {
        // A null surface consumption means the area is unknown, and the line is hidden rather than
        // left with old text.
        if (consumptionBySurface == null) {
            subValueView.setVisibility(View.GONE);
        } else {
            Pair<Float, String> valueAndUnit = ConversionUtils.formatConsumptionAsValueAndUnit(getContext(), consumptionBySurface);
            subValueView.setText(getContext().getString(R.string.hc_consumption_by_surface, formatValue(valueAndUnit.first), valueAndUnit.second));
            subValueView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * "#.#" keeps at most one decimal and drops a zero decimal: 12.0 gives "12" and 3.46 gives
     * "3.5", using the default locale's decimal separator.
     */
    private static String formatValue(float value) {
        return new DecimalFormat("#.#").format(value);
    }
}
