/*
 * Shows one energy source as an icon, a title, a formatted production value and a percentage,
 * inflated from a layout. configure picks the EnergyType and enables the view, which loads the
 * type's icon, title and title color by resource name. setValues stores the megawatt value and
 * percent and refreshes the two text lines. The enabled or disabled state lives only in the child
 * views' alpha, which isViewDisabled reads and switchViewState flips.
 */
package com.selvelor.esoftlink.android.view.environmental_impact.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.ConversionUtils;

public class EnergyGraphItemView extends FrameLayout {

    public enum EnergyType {
        SOLAR("solar"),
        EOLIAN("wind"),
        HYDRAULIC("hydro"),
        THERMAL("fossil"),
        NUCLEAR("nuclear"); 

        /**
         * Exposed through getValue; the resource lookups use the constant name instead.
         */
        String jsValue;

        EnergyType(String jsValue) {
            this.jsValue = jsValue;
        }

        public String getValue() {
            return jsValue;
        }
    }

    private ImageView energyTypeIconView;
    private TextView energyTypeTitleView;
    private TextView energyTypeContentView;
    private TextView energyTypePercentView;

    private EnergyType currentEnergyType;
    private int valueInMW;
    private int percent;

    public EnergyGraphItemView(Context context) {
        this(context, null);
    }

    public EnergyGraphItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EnergyGraphItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_energy_graph_item, this);
        energyTypeIconView = view.findViewById(R.id.energy_item_img);
        energyTypeTitleView = view.findViewById(R.id.energy_item_title);
        energyTypeContentView = view.findViewById(R.id.energy_item_content);
        energyTypePercentView = view.findViewById(R.id.energy_item_percent);
    }

    public final void configure(EnergyType type) {
        this.currentEnergyType = type;
        // Must run before any enableView or switchViewState, since configureType dereferences the
        // type.
        enableView();
    }

    public final void setValues(int valueInMW, int percent) {
        this.valueInMW = valueInMW;
        // Percent is stored before configureContent because the percent text reads it back through
        // getValueAsPercent.
        this.percent = percent;
        configureContent(valueInMW);
    }

    public final void switchViewState() {
        if(isViewDisabled()) {
            enableView();
        }else {
            disableView();
        }
    }

    public EnergyType getCurrentEnergyType() {
        return currentEnergyType;
    }

    public final boolean isViewDisabled() {
        // Any of these three views below full opacity counts as disabled; the percent view is not
        // checked.
        return energyTypeTitleView.getAlpha() != 1F || energyTypeContentView.getAlpha() != 1F || energyTypeIconView.getAlpha() != 1F;
    }

    public int getValueInMW() {
        return valueInMW;
    }

    public int getValueAsPercent() {
        return percent;
    }

    private void configureContent(int val) {
        if(energyTypeContentView != null) {
            energyTypeContentView.setText(ConversionUtils.formatElecProductionToString(getContext(),val));
            energyTypePercentView.setText(getResources().getString(R.string.percent_value,String.valueOf(getValueAsPercent())));
        }
    }

    private void configureType(EnergyType energyType) {
        // Resources are resolved by name from the lowercased constant, so THERMAL gives
        // environmental_impact_energy_production_thermal, ic_env_impact_graph_thermal and
        // color_energy_thermal; getIdentifier returns 0 for a missing name.
        int descRes = getResources().getIdentifier("environmental_impact_energy_production_" + energyType.name().toLowerCase().toLowerCase(), "string", getContext().getPackageName());
        int imgRes = getResources().getIdentifier("ic_env_impact_graph_" + energyType.name().toLowerCase(), "drawable", getContext().getPackageName());
        int color = getResources().getIdentifier("color_energy_" + energyType.name().toLowerCase(), "color", getContext().getPackageName());

        if(energyTypeIconView != null && energyTypeTitleView != null) {
            // If any of the three resources is missing, the icon and title are left as they were.
            if (descRes != 0 && imgRes != 0 && color != 0) {
                energyTypeIconView.setImageResource(imgRes);
                energyTypeTitleView.setText(descRes);
                energyTypeTitleView.setTextColor(getResources().getColor(color));
            }
        }
    }

    private void disableView() {
        int color = getResources().getColor(R.color.color_energy_item_disable);
        // SRC_ATOP tints only the icon's drawn pixels with the disabled color, keeping its shape.
        PorterDuffColorFilter greyFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        energyTypeIconView.setColorFilter(greyFilter);
        // The 0.3 alpha is also the marker that isViewDisabled checks.
        energyTypeIconView.setAlpha(0.3f);
        energyTypeTitleView.setTextColor(color);
        energyTypeTitleView.setAlpha(0.3f);
        energyTypeContentView.setTextColor(color);
        energyTypeContentView.setAlpha(0.3f);
        energyTypePercentView.setTextColor(color);
        energyTypePercentView.setAlpha(0.3f);
    }

    public void enableView() {
        energyTypeIconView.clearColorFilter();
        // Reapplies the type's title color that disableView replaced with grey.
        configureType(currentEnergyType);
        energyTypeIconView.setAlpha(1F);
        energyTypeTitleView.setAlpha(1F);
        energyTypeContentView.setAlpha(1F);
        energyTypePercentView.setAlpha(1F);
    }
}
