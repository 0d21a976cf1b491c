/*
 * Groups five impact rows into one view. Inflation finds them by id, and each row is bound once to
 * its ImpactType in order from IMPACT1 to IMPACT5. setValues later fills every row from the
 * matching numbered field of a parsed UserCo2Impact.
 */
package com.selvelor.esoftlink.android.view.consumption.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.graph.json.ConsumptionGraphJsonParsing;

public class CO2UserImpactView extends FrameLayout {

    private CO2UserImpactItemView co2UserImpact1ItemView;
    private CO2UserImpactItemView co2UserImpact2ItemView;
    private CO2UserImpactItemView co2UserImpact3ItemView;
    private CO2UserImpactItemView co2UserImpact4ItemView;
    private CO2UserImpactItemView co2UserImpact5ItemView;

    public CO2UserImpactView(@NonNull Context context) {
        this(context, null);
    }

    public CO2UserImpactView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CO2UserImpactView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * The layout must contain all five ids as CO2UserImpactItemView instances, or configure fails
     * on a null reference or the assignment fails on the cast.
     */
    private void initView(@NonNull Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_co2_user_impact, this);

        co2UserImpact1ItemView = view.findViewById(R.id.co2_impact_1);
        co2UserImpact2ItemView = view.findViewById(R.id.co2_impact_2);
        co2UserImpact3ItemView = view.findViewById(R.id.co2_impact_3);
        co2UserImpact4ItemView = view.findViewById(R.id.co2_impact_4);
        co2UserImpact5ItemView = view.findViewById(R.id.co2_impact_5);

        // Binding the types right after inflation means every row can show text as soon as
        // setValues runs; without it, each row's setValue would hide it.
        configure();

    }

    private void configure() {
        co2UserImpact1ItemView.configure(CO2UserImpactItemView.ImpactType.IMPACT1);
        co2UserImpact2ItemView.configure(CO2UserImpactItemView.ImpactType.IMPACT2);
        co2UserImpact3ItemView.configure(CO2UserImpactItemView.ImpactType.IMPACT3);
        co2UserImpact4ItemView.configure(CO2UserImpactItemView.ImpactType.IMPACT4);
        co2UserImpact5ItemView.configure(CO2UserImpactItemView.ImpactType.IMPACT5);
    }

    /**
     * userCo2Impact is dereferenced, so it must not be null; each field goes to the row with the
     * same number, so reordering either side puts values next to the wrong colour.
     */
    public void setValues(ConsumptionGraphJsonParsing.UserCo2Impact userCo2Impact) {
        co2UserImpact1ItemView.setValue(userCo2Impact.impact1Value);
        co2UserImpact2ItemView.setValue(userCo2Impact.impact2Value);
        co2UserImpact3ItemView.setValue(userCo2Impact.impact3Value);
        co2UserImpact4ItemView.setValue(userCo2Impact.impact4Value);
        co2UserImpact5ItemView.setValue(userCo2Impact.impact5Value);
    }

}
