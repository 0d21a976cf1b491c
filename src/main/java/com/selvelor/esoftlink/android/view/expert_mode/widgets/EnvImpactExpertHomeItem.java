/*
 * Card showing an environmental impact value with a graded widget and matching text color.
 * setEnvironmentalImpact drives the display: a non-negative value lights the widget and colors the
 * value and unit by level, while a negative value is shown as unknown in grey.
 * getEnvironmentalImpactLevel maps a value to a row index of the shared impact table.
 */
package com.selvelor.esoftlink.android.view.expert_mode.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Pair;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.environmental_impact.widgets.EnvironmentalImpactView;

public class EnvImpactExpertHomeItem extends AExpertHomeItemView {

    public EnvImpactExpertHomeItem(Context context) {
        super(context);
    }

    public EnvImpactExpertHomeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnvImpactExpertHomeItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private ConstraintLayout envImpacContentContainer;
    private EnvImpactExpertView envImpactExpertView;
    private TextView envImpactValueTextView;
    private TextView envImpactUnitTextView;

    @Override
    protected void onViewInflated(View mainView) {
        envImpacContentContainer = mainView.findViewById(R.id.expert_home_env_impact_container);
        envImpactExpertView = mainView.findViewById(R.id.expert_home_env_impact_widget);
        envImpactValueTextView = mainView.findViewById(R.id.expert_home_env_impact_value);
        envImpactUnitTextView = mainView.findViewById(R.id.expert_home_env_impact_unit);
    }

    /**
     * Blurs only the card's content container.
     */
    public void blur() {
        super.blur(envImpacContentContainer);
    }

    @Override
    protected int getExpertViewLayoutId() {
        return R.layout.view_env_impact_expert_home_item;
    }

    /**
     * envImpactLevel is used as 1-based here: the widget receives level - 1, while the color
     * lookup receives the level unchanged.
     */
    public void setEnvironmentalImpact(int value, int envImpactLevel) {
        if (value >= 0) {
            envImpactExpertView.turnOnEnvImpact(envImpactLevel - 1);
            envImpactValueTextView.setText(getResources().getString(R.string.environmental_impact_widget_title_p2, value));
            final int environmentalImpactColor = EnvironmentalImpactView.getEnvironmentalImpactColor(envImpactLevel);
            envImpactValueTextView.setTextColor(environmentalImpactColor);
            envImpactUnitTextView.setTextColor(environmentalImpactColor);
        } else {
            // -1 is what the widget receives for the unknown state.
            envImpactExpertView.turnOnEnvImpact(-1);
            envImpactValueTextView.setText(getResources().getString(R.string.power_expert_env_impact_unknown_value));
            envImpactValueTextView.setTextColor(getResources().getColor(R.color.brownish_grey));
            envImpactUnitTextView.setTextColor(getResources().getColor(R.color.brownish_grey));
        }
    }

    /**
     * Returns the index of the first table row whose two bounds both hold and include the value,
     * bounds inclusive, skipping rows with null parts. A value matching no row falls back to the
     * last index, so the result is 0-based; an empty table gives -1.
     */
    private int getEnvironmentalImpactLevel(int value) {
        int envImpactLevel = -1;
        for (int i = 0; i < EnvironmentalImpactView.ENV_IMPACT_TABLE.size(); i++) {
            final Pair<Integer, Integer> envImpactLimit = EnvironmentalImpactView.ENV_IMPACT_TABLE.get(i);
            if (envImpactLimit != null && envImpactLimit.first != null && envImpactLimit.second != null && value >= envImpactLimit.first && value <= envImpactLimit.second) {
                envImpactLevel = i;
                break;
            }
        }
        // no level found, we keep the last level
        if (envImpactLevel == -1) {
            envImpactLevel = EnvironmentalImpactView.ENV_IMPACT_TABLE.size() - 1;
        }
        return envImpactLevel;
    }
}
