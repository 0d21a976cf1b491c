/*
 * Fragment that fills a home-screen status panel with a title, an explanation, a state icon and,
 * for prices, a row of coloured bullets and a coloured line of prices. Callers first pick a panel
 * with a switchTo method, which sets which price layouts and icon are visible and the background
 * colour. They then push data through one of the setters for consumption, subscribed power, price
 * option or environmental impact. Every setter dereferences the widget fields bound in initView,
 * so each may only run after onCreateView. Most setters end with refreshView, which leaves the
 * state icon visible.
 */
package com.selvelor.esoftlink.android.view.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.environmental_impact.EnvironmentalImpact;
import com.selvelor.esoftlink.android.entity.Pricing;
import com.selvelor.esoftlink.android.harmony.widget.IndicatorStatusIcon;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.PriceUtils;
import com.selvelor.esoftlink.android.utils.blur.Blur;
import com.selvelor.esoftlink.android.view.environmental_impact.widgets.EnvironmentalImpactView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This fragment provides information on the energy status
 * of the current period.
 * Informs of the state of charge and the status of the
 * consumption, etc ..
 */
public class StatusInfoFragment extends Fragment {

    /**
     * Environmental impact bands: a value above 0 and up to 3 is low, above 3 up to 6 is average,
     * above 6 is high; for example 5 gives the average title and the normal icon.
     */
    private static final int ENVIRONMENTAL_IMPACT_LOW = 3;
    private static final int ENVIRONMENTAL_IMPACT_HIGH = 6;

    // widgets
    private ConstraintLayout statusInfoContainer;
    /**
     * Scrolling container whose background the panel-switch methods toggle between white and the
     * status background colour.
     */
    private ScrollView statusContainerLayout;
    private TextView tv_panelTitle;
    private TextView tv_panelExplaination;
    /**
     * Image shown only by the environmental variant of setConsumptionLevelInfo; the plain
     * consumption setter hides it again.
     */
    private ImageView tv_panelImgExplaination;
    private IndicatorStatusIcon icon_indicatorStatus;
    /**
     * Holds one coloured bullet per distinct hour code; setPriceOption empties it before adding
     * new ones.
     */
    private LinearLayout layout_priceIndicatorStatus;
    /**
     * Wraps the coloured price line; blur and the panel switches hide it.
     */
    private LinearLayout layout_pricePeriodDetails;
    private TextView tv_pricePeriodDetails;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching (false), since the fragment framework attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_home_status_info, container, false);
        initView(view);
        return view;
    }

    /**
     * Binds every widget field the setters rely on; the icon starts as a consumption-type
     * indicator.
     */
    public void initView(View view) {
        statusContainerLayout = view.findViewById(R.id.status_container_layout);
        statusInfoContainer = view.findViewById(R.id.status_panel_info_container);
        tv_panelTitle = view.findViewById(R.id.status_panel_info_title);
        tv_panelExplaination = view.findViewById(R.id.status_panel_info_expl);
        tv_panelImgExplaination = view.findViewById(R.id.status_panel_info_img_expl);
        icon_indicatorStatus = view.findViewById(R.id.indicator_status_icon);
        icon_indicatorStatus.setIndicatorType(IndicatorStatusIcon.IndicatorStatusType.CONSUMPTION);
        tv_panelTitle.setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        tv_panelExplaination.setTypeface(FontUtils.getInstance().getGothamRoundedBook());
        layout_priceIndicatorStatus = view.findViewById(R.id.lay_price_oval_indic);
        layout_pricePeriodDetails = view.findViewById(R.id.status_panel_info_compl_layout);
        tv_pricePeriodDetails = view.findViewById(R.id.status_panel_info_compl_hp);
        // The panel starts hidden and stays so until a setter calls hidePanel(false).
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Apply a blur effect for realtime information update
     */
    public void blur() {
        // Resets the explanation to the normal consumption text and hides slots and prices before
        // blurring, so stale details are not shown under the blur. Either field is null when
        // initView has not run yet.
        if (tv_panelExplaination != null)
            tv_panelExplaination.setText(R.string.consumption_normal_state_explaination);
        if (layout_pricePeriodDetails != null) //hide solts & prices
            layout_pricePeriodDetails.setVisibility(View.GONE);
        // The blur is drawn over the inner info container, not the whole scroll view.
        Blur.with(getContext()).onto(statusInfoContainer);
    }

    /**
     * Show / Hide panel informations details
     *
     * @param hide true to hide the panel, false to show it
     */
    private void hidePanel(boolean hide) {
        // getView() is null before onCreateView and after the view is destroyed; the visibility
        // change is then skipped.
        if (hide) {
            if (getView() != null)
                getView().setVisibility(View.INVISIBLE);
        } else {
            if (getView() != null)
                getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forces redraw with new background color.
     */
    private void refreshView(boolean isEnvironmentalState) {
        // Hiding and re-showing the icon around the drawable refreshes forces a redraw. The method
        // always ends with the icon VISIBLE, overriding a GONE set by a switchTo method. It then
        // sets the indicator type from the flag.
        icon_indicatorStatus.refreshDrawableState();
        icon_indicatorStatus.setVisibility(View.GONE);
        if (getView() != null)
            getView().refreshDrawableState();
        icon_indicatorStatus.setVisibility(View.VISIBLE);
        icon_indicatorStatus.setIndicatorType(isEnvironmentalState
                ? IndicatorStatusIcon.IndicatorStatusType.ENV_IMPACT
                : IndicatorStatusIcon.IndicatorStatusType.CONSUMPTION);
    }

    /**
     * Define and set the information on consumption
     *
     * @param powerState Consumption Status
     */
    public void setConsumptionLevelInfo(PowerState powerState) {
        // Skips all updates while the host activity is missing, finishing or destroyed, because
        // getString and the views need a live context.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        String consoLabel_tag = getString(R.string.consumption_label);

        // Hides the equivalence image that the environmental overload may have shown.
        tv_panelImgExplaination.setVisibility(View.GONE);
        switch (powerState) {
            case LOW:
                hidePanel(false);
                // Titles are built as label, then separator, then state, for example consumption
                // label, colon separator, low label.
                tv_panelTitle.setText(consoLabel_tag.concat(getString(R.string.colon_separator))
                        .concat(getString(R.string.low_state_label)));
                tv_panelExplaination.setText(R.string.consumption_low_state_explaination);
                icon_indicatorStatus.setStateLow();
                break;
            case NORMAL:
                hidePanel(false);
                icon_indicatorStatus.setStateNormal();
                tv_panelTitle.setText(consoLabel_tag.concat(getString(R.string.colon_separator))
                        .concat(getString(R.string.normal_state_label)));
                tv_panelExplaination.setText(R.string.consumption_normal_state_explaination);
                break;
            case HIGH:
                hidePanel(false);
                tv_panelTitle.setText(consoLabel_tag.concat(getString(R.string.colon_separator))
                        .concat(getString(R.string.high_state_label)));
                tv_panelExplaination.setText(R.string.consumption_high_state_explaination);
                icon_indicatorStatus.setStateHigh();
                break;
            // NULL, NONE and every other value, including the CUTOFF states, hide the panel but
            // still fill the title, text and icon.
            case NULL:
            case NONE:
            default:
                hidePanel(true);
                tv_panelTitle.setText(consoLabel_tag.concat(getString(R.string.colon_separator))
                        .concat(getString(R.string.null_state_label)));
                tv_panelExplaination.setText(R.string.charge_null_state_explaination);
                icon_indicatorStatus.setStateNone();
                break;
        }
        refreshView(false);
    }

    /**
     * Define and set the information on consumption with
     * environmental message
     *
     * @param consumptionState Consumption Status
     */
    public void setConsumptionLevelInfo(String consumption,
                                        int impactEquivalenceLabel,
                                        int impactEquivalenceImage,
                                        int impactNumEquivalence,
                                        PowerState consumptionState) {
        // Same activity guard as the other setters. Here consumption is preformatted text, while
        // impactEquivalenceLabel and impactEquivalenceImage are string and drawable resource ids.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        String consoLabel_tag = getString(R.string.consumption_label);

        // The icon is cleared to none and stays so for every state; this overload only changes the
        // title per state.
        icon_indicatorStatus.setStateNone();

        // The message resource is formatted with the consumption text, the resolved equivalence
        // label and the count, and then parsed as HTML so markup inside it is rendered.
        tv_panelExplaination.setText(Html.fromHtml(getString(
                R.string.environmental_impact_consumption_status_message,
                consumption,
                getString(impactEquivalenceLabel),
                impactNumEquivalence)));
        tv_panelImgExplaination.setVisibility(View.VISIBLE);
        tv_panelImgExplaination.setImageResource(impactEquivalenceImage);

        switch (consumptionState) {
            case LOW:
                hidePanel(false);
                tv_panelTitle.setText(consoLabel_tag.concat(getString(R.string.colon_separator))
                        .concat(getString(R.string.low_state_label)));
                break;
            case NORMAL:
                hidePanel(false);
                tv_panelTitle.setText(consoLabel_tag.concat(getString(R.string.colon_separator))
                        .concat(getString(R.string.normal_state_label)));
                break;
            case HIGH:
                hidePanel(false);
                tv_panelTitle.setText(consoLabel_tag.concat(getString(R.string.colon_separator))
                        .concat(getString(R.string.high_state_label)));
                break;
            case NULL:
            case NONE:
            default:
                // Unlike the plain overload, the panel stays visible here, and the title is the
                // label and separator with no state word.
                hidePanel(false);
                tv_panelTitle.setText(consoLabel_tag.concat(getString(R.string.colon_separator)));
                break;
        }
        // forces redraw with new background color
        refreshView(false);
    }

    /**
     * Define and set the information on subscribed power
     *
     * @param powerState Subscribed power
     */
    public void setPowerLevelInfo(PowerState powerState) {
        // Same activity guard as the other setters.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        String charge_label_tag = getString(R.string.charge_label);
        // Colour and typeface are reset on every call because the cutoff cases switch them to
        // cherry bold. Without the reset, a later LOW or NORMAL would keep the red bold text.
        tv_panelExplaination.setTextColor(getResources().getColor(R.color.brownish_grey));
        tv_panelExplaination.setTypeface(FontUtils.getInstance().getGothamRoundedBook(), Typeface.NORMAL);
        switch (powerState) {
            case LOW:
                hidePanel(false);
                tv_panelTitle.setText(charge_label_tag.concat(getString(R.string.colon_separator))
                        .concat(getString(R.string.low_state_label)));
                tv_panelExplaination.setText(R.string.charge_low_state_explaination);
                icon_indicatorStatus.setStateLow();
                break;
            // NORMAL shows the average title but reuses the low explanation and the low icon.
            case NORMAL:
                hidePanel(false);
                tv_panelTitle.setText(charge_label_tag.concat(getString(R.string.colon_separator))
                        .concat(getString(R.string.average_state_label)));
                tv_panelExplaination.setText(R.string.charge_low_state_explaination);
                icon_indicatorStatus.setStateLow();
                break;
            case HIGH:
                hidePanel(false);
                tv_panelTitle.setText(charge_label_tag.concat(getString(R.string.colon_separator))
                        .concat(getString(R.string.high_state_label)));
                tv_panelExplaination.setText(getString(R.string.charge_high_state_explaination));
                icon_indicatorStatus.setStateHigh();
                break;
            // The three cutoff cases share the high title and icon and differ only in the message,
            // all shown in cherry bold.
            case CUTOFF_RISK:
                hidePanel(false);
                tv_panelTitle.setText(charge_label_tag.concat(getString(R.string.colon_separator))
                        .concat(getString(R.string.high_state_label)));
                tv_panelExplaination.setText(getString(R.string.power_failure_risk_label));
                tv_panelExplaination.setTextColor(getResources().getColor(R.color.cherry));
                tv_panelExplaination.setTypeface(FontUtils.getInstance().getGothamRoundedBook(), Typeface.BOLD);
                icon_indicatorStatus.setStateHigh();
                break;
            case CUTOFF_30S_RISK:
                hidePanel(false);
                tv_panelTitle.setText(charge_label_tag.concat(getString(R.string.colon_separator))
                        .concat(getString(R.string.high_state_label)));
                tv_panelExplaination.setText(getString(R.string.charge_cutoff_30s_state_explaination));
                tv_panelExplaination.setTextColor(getResources().getColor(R.color.cherry));
                tv_panelExplaination.setTypeface(FontUtils.getInstance().getGothamRoundedBook(), Typeface.BOLD);
                icon_indicatorStatus.setStateHigh();
                break;
            case CUTOFF_60S_RISK:
                hidePanel(false);
                tv_panelTitle.setText(charge_label_tag.concat(getString(R.string.colon_separator))
                        .concat(getString(R.string.high_state_label)));
                tv_panelExplaination.setText(getString(R.string.charge_cutoff_60s_state_explaination));
                tv_panelExplaination.setTextColor(getResources().getColor(R.color.cherry));
                tv_panelExplaination.setTypeface(FontUtils.getInstance().getGothamRoundedBook(), Typeface.BOLD);
                icon_indicatorStatus.setStateHigh();
                break;
            // For power, NULL keeps the panel visible with a null-state icon, whereas the
            // consumption setter hides it.
            case NULL:
                hidePanel(false);
                tv_panelTitle.setText(charge_label_tag.concat(getString(R.string.colon_separator))
                        .concat(getString(R.string.null_state_label)));
                tv_panelExplaination.setText(R.string.charge_null_state_explaination);
                icon_indicatorStatus.setStateNull();
                break;
            // NONE only hides the panel; the texts from the previous call stay in the views.
            case NONE:
                hidePanel(true);
                break;
            default:
                break;
        }
        //forces redraw with new background color
        refreshView(false);
    }

    /**
     * Displays information for the price option
     *
     * @param priceOption Price Option
     */
    @SuppressLint("StringFormatMatches")
    public void setPriceOption(PriceUtils.DayPriceProfil priceOption) {
        // Same activity guard as the other setters.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        hidePanel(false);
        // Bullets are removed first so repeated calls do not pile up old indicators.
        layout_priceIndicatorStatus.removeAllViews();
        // Seed for the title; hour codes are appended to it in the loop below.
        String priceLabelDesc = getResources().getString(R.string.price_status_option_label, " ");
        if (priceOption.isHBaseoption()) {
            tv_panelTitle.setText(R.string.price_status_option_base_label);
            tv_panelExplaination.setText(R.string.price_status_option_base_expl);
        } else {
            tv_panelTitle.setText(R.string.price_status_option_hp_hc_label);
            // The count is the number of pricing entries, not of distinct hour codes.
            tv_panelExplaination.setText(String.format(getString(
                    R.string.price_status_option_multi_expl), priceOption.getAllPricing().size()));
        }

        // define colors
        List<SpannableForegroundColor> colorIndicatorList = new ArrayList<>();
        // Orders entries by key string so bullets and prices appear in a stable order. The
        // comparison is lexicographic, so "10" sorts before "9".
        SortedSet<Map.Entry<String, Pricing>> sortedEntries = new TreeSet<>(
                (e1, e2) -> (e1.getKey().compareTo(e2.getKey())));
        sortedEntries.addAll(priceOption.getAllPricing().entrySet());
        int start = 0;
        int end = 0;

        // define prices color
        List<String> lists = new ArrayList<>();
        String priceStr = "";
        // Several entries can map to the same hour code after the suffix is stripped. Each
        // distinct code adds one bullet and one title segment, but every entry adds its own price.
        for (Map.Entry<String, Pricing> entry : sortedEntries) {
            String hourValue = PriceUtils.getHourCodeWithoutSuffix(getResources(),
                    entry.getValue().getCode());
            if (!lists.contains(hourValue)) {
                // add round to status panel
                definePriceIndicatorColor(entry.getValue().getColor());
                // add hour value to label price
                priceLabelDesc = priceLabelDesc.concat(hourValue.concat(" / "));
                lists.add(hourValue);
            }
            // add prices to status panel
            String price = String.format(getString(R.string.price_option),
                    hourValue,
                    entry.getValue().getCost()).concat("  ");
            priceStr = priceStr.concat(price);
            end = end + price.length();
            int color;
            // A colour string that cannot be parsed falls back to the dark colour for the text,
            // while the bullet falls back to brownish grey.
            try {
                color = Color.parseColor(entry.getValue().getColor());
            } catch (IllegalArgumentException e) {
                color = getResources().getColor(R.color.dark);
            }
            colorIndicatorList.add(new SpannableForegroundColor(
                    new ForegroundColorSpan(color), start, end));
            start = end;
        }

        //define the label
        tv_panelTitle.setText(priceLabelDesc.substring(0, priceLabelDesc.length() - 2));

        // Spans are applied only after the loop, because the SpannableString needs the complete
        // text.
        Spannable sb = new SpannableString(priceStr);
        //set color indicator prices
        for (SpannableForegroundColor color : colorIndicatorList) {
            // With INCLUSIVE_EXCLUSIVE, text inserted at a span's start takes its colour, while
            // text inserted at its end does not.
            sb.setSpan(color.foregroundColorSpan, color.start, color.end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        tv_pricePeriodDetails.setText(sb, TextView.BufferType.SPANNABLE);
    }

    /**
     * Displays information of environmental impact
     *
     * @param environmentalImpact Environmental Impact information
     */
    public void setEnvironmentalImpactInfo(EnvironmentalImpact environmentalImpact) {
        // The views are only updated when the activity is alive, but refreshView below runs either
        // way.
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // An impact of 0 or below is treated as unknown, with a grey title and no icon state.
            if (environmentalImpact.impact > 0) {
                if (environmentalImpact.impact <= ENVIRONMENTAL_IMPACT_LOW) {
                    tv_panelTitle.setText(getString(R.string.environmental_impact_status_low_title));
                    icon_indicatorStatus.setStateLow();
                } else if (environmentalImpact.impact <= ENVIRONMENTAL_IMPACT_HIGH) {
                    tv_panelTitle.setText(getString(R.string.environmental_impact_status_average_title));
                    icon_indicatorStatus.setStateNormal();
                } else {
                    tv_panelTitle.setText(getString(R.string.environmental_impact_status_high_title));
                    icon_indicatorStatus.setStateHigh();
                }
                // The title colour comes from the same impact value that chose the band.
                tv_panelTitle.setTextColor(EnvironmentalImpactView.getEnvironmentalImpactColor(environmentalImpact.impact));
            } else {
                tv_panelTitle.setText(getString(R.string.environmental_impact_status_unknown_title));
                tv_panelTitle.setTextColor(getResources().getColor(R.color.brownish_grey));
                icon_indicatorStatus.setStateNone();
            }

            // A null status is mapped to UNKNOWN because a switch on a null enum throws a
            // NullPointerException.
            EnvironmentalImpact.Status status = environmentalImpact.status == null
                    ? EnvironmentalImpact.Status.UNKNOWN : environmentalImpact.status;
            switch (status) {
                case LOW:
                    hidePanel(false);
                    // When there is a period, its hour is inserted into the HTML message;
                    // otherwise the fixed no-period text is used.
                    if (environmentalImpact.period != null) {
                        tv_panelExplaination.setText(Html.fromHtml(
                                getString(R.string.environmental_impact_status_low_message, getHour(environmentalImpact.period))));
                    } else {
                        tv_panelExplaination.setText(R.string.environmental_impact_status_low_message_no_period);
                    }
                    break;
                case HIGH:
                    hidePanel(false);
                    // Uses the high message with the hour. Without a period, it shows the same
                    // no-period string as LOW.
                    if (environmentalImpact.period != null) {
                        tv_panelExplaination.setText(Html.fromHtml(
                                getString(R.string.environmental_impact_status_high_message, getHour(environmentalImpact.period))));
                    } else {
                        tv_panelExplaination.setText(R.string.environmental_impact_status_low_message_no_period);
                    }
                    break;
                case LIMIT:
                    hidePanel(false);
                    tv_panelExplaination.setText(R.string.environmental_impact_status_limit_message);
                    break;
                case UNKNOWN:
                default:
                    hidePanel(false);
                    tv_panelExplaination.setText(R.string.environmental_impact_status_no_prevision);
                    break;
            }
        }
        //forces redraw with new background color
        refreshView(true);
    }

    /**
     * Formats the hour of the given date, or of the current time if null
     */
    private String getHour(Date hour) {
        // Uses the default time zone; a null date formats the current hour.
        Calendar calendar = Calendar.getInstance();
        if (hour != null) {
            calendar.setTime(hour);
        }
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        // HOUR_OF_DAY is 0 to 23. Midnight gets its own string, and any other hour becomes, for
        // example, 14:30 → "14h".
        if (hours == 0) {
            return getString(R.string.environmental_impact_status_prevision_time_midnight);
        }
        return hours + "h";
    }

    /**
     * Price details become INVISIBLE here and keep their space, while the other switches use GONE.
     * The background is left as the last switch set it.
     */
    public void switchToConsumptionPanel() {
        layout_pricePeriodDetails.setVisibility(View.INVISIBLE);
        layout_priceIndicatorStatus.setVisibility(View.GONE);
        icon_indicatorStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Hides both price layouts and the icon. isActive picks the white background, otherwise the
     * status background colour.
     */
    public void switchToEnvironmentalImpactPanel(boolean isActive) {
        layout_pricePeriodDetails.setVisibility(View.GONE);
        layout_priceIndicatorStatus.setVisibility(View.GONE);
        icon_indicatorStatus.setVisibility(View.GONE);
        if (isActive) {
            statusContainerLayout.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            statusContainerLayout.setBackgroundColor(getResources().getColor(R.color.core_app_status_background));
        }
    }

    /**
     * The power panel uses the same layout as the consumption panel.
     */
    public void switchToPowerPanel() {
        switchToConsumptionPanel();
    }

    /**
     * Shows the bullets and hides the icon, leaving the price details' visibility as it was. The
     * background follows isActive, as in the environmental switch.
     */
    public void switchToPricePanel(boolean isActive) {
        layout_priceIndicatorStatus.setVisibility(View.VISIBLE);
        icon_indicatorStatus.setVisibility(View.GONE);
        if (isActive) {
            statusContainerLayout.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            statusContainerLayout.setBackgroundColor(getResources().getColor(R.color.core_app_status_background));
        }
    }

    /**
     * Define and set color for price bullet indicator
     *
     * @param colorStr color to parse, grey is used if invalid
     */
    private void definePriceIndicatorColor(String colorStr) {
        // Adds one bullet to the price indicator row. An unparsable colour falls back to brownish
        // grey.
        int color;
        try {
            color = Color.parseColor(colorStr);
        } catch (IllegalArgumentException e) {
            color = getResources().getColor(R.color.brownish_grey);
        }
        // Inflated with the row as parent only for its layout parameters (false), then added
        // explicitly below. The cast requires the layout's background to be a GradientDrawable.
        ImageView img = (ImageView) getLayoutInflater().inflate(R.layout.price_oval_indic, layout_priceIndicatorStatus, false);
        Drawable drawable = img.getBackground();
        ((GradientDrawable) drawable).setColor(color);
        img.setBackground(drawable);
        img.refreshDrawableState();
        layout_priceIndicatorStatus.addView(img);
        layout_priceIndicatorStatus.refreshDrawableState();
    }

    /**
     * States shared by the consumption and power setters. Only setPowerLevelInfo handles the
     * CUTOFF values; the consumption setter sends them to its default branch, which hides the
     * panel.
     */
    public enum PowerState {
        NONE, LOW, HIGH, NORMAL, NULL, CUTOFF_RISK, CUTOFF_60S_RISK, CUTOFF_30S_RISK
    }

    /**
     * Holds a colour span with its [start, end) range in the price text, collected in the loop and
     * applied once the full string exists.
     */
    private class SpannableForegroundColor {
        private ForegroundColorSpan foregroundColorSpan;
        private int start;
        private int end;

        SpannableForegroundColor(ForegroundColorSpan foregroundColorSpan, int start, int end) {
            this.foregroundColorSpan = foregroundColorSpan;
            this.start = start;
            this.end = end;
        }
    }
}
