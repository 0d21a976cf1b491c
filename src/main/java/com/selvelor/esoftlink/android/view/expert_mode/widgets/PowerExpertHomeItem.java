/*
 * Home card for live power, showing the subscribed power, a PowerExpertGaugeView, the measured
 * value and a charge-risk label, all taken from one Measure. setCurrentPower fills everything from
 * a Measure. A disconnected meter is sent to the gauge as power -1, and a FAQ link replaces the
 * value. setNoDataError hides the value, forces the gauge to NONE and shows a null-state charge
 * label. The subscription line group appears only on the FR market flavor, and after a no-data
 * error only if a subscription text had already been set.
 */
package com.selvelor.esoftlink.android.view.expert_mode.widgets;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.entity.Measure;
import com.selvelor.esoftlink.android.utils.FlavorUtil;
import com.selvelor.esoftlink.android.view.expert_mode.widgets.utils.PowerExpertGaugeUtils;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

public class PowerExpertHomeItem extends AExpertHomeItemView {

    /*
        WIDGETS
     */
    private PowerExpertGaugeView powerGaugeView;
    private TextView powerSubscriptionTextView;
    private Group powerLineGroup;
    private ImageView powerLineImageView;
    private TextView powerValueTextView;
    private TextView powerRiskTextView;
    private TextView powerFailureTextView;
    private ImageView powerWarnImageView;

    public PowerExpertHomeItem(Context context) {
        super(context);
    }

    public PowerExpertHomeItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PowerExpertHomeItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getExpertViewLayoutId() {
        // Layout resource whose view ids onViewInflated looks up.
        return R.layout.view_power_expert_home_item;
    }

    @Override
    protected void onViewInflated(View view) {
        this.powerGaugeView = view.findViewById(R.id.expert_home_power_gauge);
        this.powerSubscriptionTextView = view.findViewById(R.id.expert_home_power_subscription);
        this.powerValueTextView = view.findViewById(R.id.expert_home_power_value);
        this.powerRiskTextView = view.findViewById(R.id.expert_home_power_risk);
        this.powerFailureTextView = view.findViewById(R.id.expert_home_power_failure);
        this.powerWarnImageView = view.findViewById(R.id.expert_home_power_warn_img);
        this.powerLineImageView = view.findViewById(R.id.expert_home_max_power_line);
        this.powerLineGroup = view.findViewById(R.id.expert_home_power_subscription_group);

        // INVISIBLE rather than GONE, so the group keeps its space in the layout on other markets.
        this.powerLineGroup.setVisibility(FlavorUtil.isFrMarket() ? VISIBLE : INVISIBLE);
    }

    public void setCurrentPower(Measure measure) {

        double powerSubscriptionValue = measure.getSubscribed();

        // No decimals, in the default locale: 6000.4 shows as 6000.
        String subscribedPowerText = String.format("%.0f", powerSubscriptionValue);
        powerSubscriptionTextView.setText(getResources().getString(R.string.power_expert_subscription, subscribedPowerText));
        // A subscription text now exists, so the line shows whenever the flavor allows it.
        updatePowerSubscriptionVisibility(true);

        if (!measure.getConnected()) {
            // Disconnected meter: the gauge gets power -1 with the real subscription, and the
            // failure text takes the value text's place.
            powerGaugeView.setValue(-1, powerSubscriptionValue);

            powerValueTextView.setVisibility(INVISIBLE);
            powerFailureTextView.setVisibility(VISIBLE);

            // The listener is replaced on each disconnected update; it opens the FAQ screen with
            // category id 9 expanded and the disconnected-meter category flag set.
            powerFailureTextView.setOnClickListener(view -> {
                Intent intent = new Intent(getContext(), SettingsFaqActivity.class);
                intent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{9});
                intent.putExtra("DISPLAY_DISCONNECTED_ATOME_CATEGORY", true);
                getContext().startActivity(intent);
            });
        } else {
            double powerValue = measure.getLast();
            powerGaugeView.setValue(powerValue, powerSubscriptionValue);

            // Display power value
            String measuredPowerText = String.format("%.0f", powerValue);
            powerValueTextView.setText(
                    Html.fromHtml(
                            getResources().getString(R.string.power_expert_value, measuredPowerText)
                    )
            );
            // The text color comes from the same level the gauge computes, so the value and the
            // gauge agree.
            powerValueTextView.setTextColor(PowerExpertGaugeUtils.getColorFunctionOfGaugeLevel(getResources(), PowerExpertGaugeUtils.getGaugeLevel(powerValue, powerSubscriptionValue)));
            powerValueTextView.setVisibility(VISIBLE);
            // GONE here, against INVISIBLE in the disconnected branch and in setNoDataError.
            powerFailureTextView.setVisibility(GONE);
        }


        // Runs in both branches, because updateRiskLabel checks the connected flag itself.
        updateRiskLabel(measure);
    }

    public void setNoDataError() {

        // Non-empty text means setCurrentPower ran before, so the subscription line may stay; on a
        // first error it is hidden.
        boolean wasAlreadyDisplayed = !TextUtils.isEmpty(powerSubscriptionTextView.getText().toString());

        updatePowerSubscriptionVisibility(wasAlreadyDisplayed);
        powerValueTextView.setVisibility(INVISIBLE);
        // Forcing NONE also stops any ALERT blinking in the gauge.
        powerGaugeView.forceGaugeLevel(PowerExpertGaugeUtils.GaugeLevel.NONE);

        powerFailureTextView.setVisibility(INVISIBLE);

        powerRiskTextView.setVisibility(VISIBLE);
        powerRiskTextView.setText(String.format("%s : %s", getResources().getString(R.string.charge_label), getResources().getString(R.string.null_state_label)));
    }

    private void updateRiskLabel(Measure measure) {

        // Some state can/should hide risk label
        powerRiskTextView.setVisibility(VISIBLE);
        powerWarnImageView.setVisibility(GONE);

        // atome not connected is the first level of checks
        if (!measure.getConnected()) {
            // Disconnected: the label is hidden and the warning icon shown; the label's earlier
            // text and color remain, but are not visible.
            powerRiskTextView.setVisibility(INVISIBLE);
            powerWarnImageView.setVisibility(VISIBLE);

        }
        // No subscription => No state
        else if (measure.getSubscribed() <= 0) {
            // A subscription of zero or less gives no base for the ratios below, so no state is
            // shown.
            powerRiskTextView.setVisibility(INVISIBLE);
        }

        /*

        CHARGE STATES

        A. Low
        B. Average
        C. High
        D. CutOff 60s
        E. CutOff 30s
        F. CutOff

         */

        // A. Low
        else if (measure.getLast() < measure.getSubscribed() * 0.8) {
            // Branches are tested in the order A, B, D, E, F, then C: with a subscription of 6000,
            // a last value of 4000 is below 4800 and reads Low, while 5500 reads Average.
            powerRiskTextView.setText(String.format("%s : %s", getResources().getString(R.string.charge_label), getResources().getString(R.string.low_state_label)));
            powerRiskTextView.setTextColor(getResources().getColor(R.color.brownish_grey));
        }
        // B. Average
        else if (measure.getLast() < measure.getSubscribed() * 1.0) {
            powerRiskTextView.setText(String.format("%s : %s", getResources().getString(R.string.charge_label), getResources().getString(R.string.average_state_label)));
            powerRiskTextView.setTextColor(getResources().getColor(R.color.brownish_grey));
        }
        // D. CutOff 60s
        else if (measure.getTimeLimitBeforePowerFailure() == Constants.FILTERED_POWER_CUTOFF_RISK_60S && measure.getLast() >= measure.getSubscribed() * Constants.FILTERED_POWER_LIMIT_FACTOR) {
            // The 60 s and 30 s texts need both the matching time-limit value and power at or
            // above the subscription times the limit factor; the time limit alone selects neither.
            powerRiskTextView.setText(getResources().getString(R.string.charge_cutoff_60s_state_explaination));
            powerRiskTextView.setTextColor(getResources().getColor(R.color.cherry));
            powerWarnImageView.setVisibility(VISIBLE);
        }
        // E. CutOff 30s
        else if (measure.getTimeLimitBeforePowerFailure() == Constants.FILTERED_POWER_CUTOFF_RISK_30S && measure.getLast() >= measure.getSubscribed() * Constants.FILTERED_POWER_LIMIT_FACTOR) {
            powerRiskTextView.setText(getResources().getString(R.string.charge_cutoff_30s_state_explaination));
            powerRiskTextView.setTextColor(getResources().getColor(R.color.cherry));
            powerWarnImageView.setVisibility(VISIBLE);
        }
        // F. CutOff  Default
        else if (measure.getLast() >= measure.getSubscribed() * Constants.FILTERED_POWER_LIMIT_FACTOR) {
            // Power at or above the limit without either recognized time limit falls back to the
            // generic failure-risk text.
            powerRiskTextView.setText(getResources().getString(R.string.power_failure_risk_label));
            powerRiskTextView.setTextColor(getResources().getColor(R.color.cherry));
            powerWarnImageView.setVisibility(VISIBLE);
        }
        // C. High
        else {
            // High is what remains: power at or above the subscription but below the subscription
            // times the limit factor.
            powerRiskTextView.setText(String.format("%s : %s", getResources().getString(R.string.charge_label), getResources().getString(R.string.high_state_label)));
            powerRiskTextView.setTextColor(getResources().getColor(R.color.brownish_grey));
        }
    }

    private void updatePowerSubscriptionVisibility(boolean wasAlreadyDisplayed) {
        // Visible only when both the FR market flavor and the flag hold; otherwise INVISIBLE.
        powerLineGroup.setVisibility(FlavorUtil.isFrMarket() && wasAlreadyDisplayed ? VISIBLE : INVISIBLE);
    }
}
