/*
 * Shows one CO2 impact level as a coloured dot and a formatted sentence. configure must run before
 * setValue: it stores the ImpactType and tints a circle drawable with that type's colour. setValue
 * then fills the text with the type's level number and the formatted CO2 amount, or hides both
 * views if no type was set.
 */
package com.selvelor.esoftlink.android.view.consumption.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.ConversionUtils;

public class CO2UserImpactItemView extends FrameLayout {

    private ImpactType currentImpactType;

    private ImageView impactImageView;
    private TextView impactValueTextView;

    public CO2UserImpactItemView(@NonNull Context context) {
        this(context, null);
    }

    public CO2UserImpactItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CO2UserImpactItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(@NonNull Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_co2_user_impact_item, this);
        impactImageView = view.findViewById(R.id.co2_impact_hyphen);
        impactValueTextView = view.findViewById(R.id.co2_impact_text);
    }

    public void configure(ImpactType type) {
        currentImpactType = type;

        final GradientDrawable shapeDrawable = (GradientDrawable) AppCompatResources.getDrawable(getContext(), R.drawable.circle_color);
        // If the drawable cannot be loaded, the dot keeps its previous background.
        if (shapeDrawable != null) {
            // mutate gives this view its own drawable state, so tinting it does not recolour other
            // users of the shared drawable resource.
            shapeDrawable.mutate();
            shapeDrawable.setColor(type.getImpactColor());
            impactImageView.setBackground(shapeDrawable);

            impactImageView.refreshDrawableState();
            impactImageView.invalidate();
        }


    }

    public void setValue(float co2Value) {
        if (currentImpactType != null) {
            // The string resource is read as HTML, so markup in it is rendered; its two arguments
            // are the level number, for example 3 for IMPACT3, and the formatted CO2 text.
            impactValueTextView.setText(Html.fromHtml(getResources().getString(R.string.environmental_impact_graph_detail_message, currentImpactType.getImpactValue(), ConversionUtils.formatCo2ToString(getContext(), co2Value))));

            impactValueTextView.setVisibility(VISIBLE);
            impactImageView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row's space in the layout.
            impactValueTextView.setVisibility(INVISIBLE);
            impactImageView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Five levels, each pairing a number from 1 to 5 with a fixed colour that is parsed once when
     * the enum loads.
     */
    public enum ImpactType {
        IMPACT1(1, Color.parseColor("#299143")),
        IMPACT2(2, Color.parseColor("#4b96d1")),
        IMPACT3(3, Color.parseColor("#ffa916")),
        IMPACT4(4, Color.parseColor("#750000")),
        IMPACT5(5, Color.parseColor("#736761"));

        private int impactValue;
        private int impactColor;

        ImpactType(int value, int color) {
            this.impactValue = value;
            this.impactColor = color;
        }

        public int getImpactColor() {
            return impactColor;
        }

        public int getImpactValue() {
            return impactValue;
        }
    }
}
