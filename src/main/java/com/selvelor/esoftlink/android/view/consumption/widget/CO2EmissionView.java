/*
 * Inflates a fixed layout into a frame layout, shows a CO2 amount as text with no decimals, and
 * can blur its inner container.
 */
package com.selvelor.esoftlink.android.view.consumption.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.utils.blur.Blur;

public class CO2EmissionView extends FrameLayout {

    private TextView userEmissionTextView;
    private ConstraintLayout container;

    public CO2EmissionView(@NonNull Context context) {
        this(context, null);
    }

    public CO2EmissionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CO2EmissionView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * All three constructors end here; inflating with this as the root attaches the layout
     * directly, and both lookups must find their views before the setters are used.
     */
    private void initView(@NonNull Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_co2_emission, this);
        container = view.findViewById(R.id.user_impact_cloud_container);
        userEmissionTextView = view.findViewById(R.id.user_impact_cloud_value);
    }

    /**
     * The context is passed so the formatter can use app resources when it builds the text.
     */
    public void setCO2Emission(double co2Emission) {
        userEmissionTextView.setText(ConversionUtils.formatCo2ToStringWithoutDecimals(getContext(), co2Emission));
    }

    /**
     * Applies the blur to the container found during inflation.
     */
    public void blur(){
        Blur.with(getContext()).onto(container);
    }

}
