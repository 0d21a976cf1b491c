/*
 * Shows one consumption card (energy, cost or CO2) with today's value, the change from yesterday,
 * the month total and an optional forecast line. Once its views are bound in onViewInflated,
 * skeleton pulse animations run on the value fields until data arrives. configure(type) must run
 * before setValues, because it sets the unitFormatter, title and icon that setValues relies on.
 * setValues and onError both stop the pulses first and then either fill or blank the text fields.
 */
package com.selvelor.esoftlink.android.view.expert_mode.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.utils.interfaces.BiFunction;

import java.text.DecimalFormat;

import org.joda.time.DateTime;

public class ConsumptionExpertHomeItem extends AExpertHomeItemView {

    public ConsumptionExpertHomeItem(Context context) {
        super(context);
    }

    public ConsumptionExpertHomeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConsumptionExpertHomeItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Set only by configure; turns a raw value into display text with the unit of the chosen type.
     */
    private BiFunction<Context, Float, String> unitFormatter;
    private ConstraintLayout contentContainer;
    private TextView titleTextView;
    private TextView subTitleTextView;
    private TextView todayLabelTextView;
    private TextView todayValueTextView;
    private TextView yesterdayValueTextView;
    private TextView monthValueTextView;
    private ImageView iconImageView;

    @Override
    protected void onViewInflated(View mainView) {
        contentContainer = mainView.findViewById(R.id.expert_home_item_container);
        titleTextView = mainView.findViewById(R.id.expert_home_item_title);
        subTitleTextView = mainView.findViewById(R.id.expert_home_item_subtitle);
        todayValueTextView = mainView.findViewById(R.id.expert_home_item_content_value);
        todayLabelTextView = mainView.findViewById(R.id.expert_home_item_content_label);
        yesterdayValueTextView = mainView.findViewById(R.id.expert_home_item_content_yesterday);
        monthValueTextView = mainView.findViewById(R.id.expert_home_item_month_value);
        iconImageView = mainView.findViewById(R.id.expert_home_item_content_img);
        startLoadingAnimations();
    }

    public void blur() {
        super.blur(contentContainer);
    }

    @Override
    protected int getExpertViewLayoutId() {
        return R.layout.view_consumption_expert_home_item;
    }

    /**
     * Chooses the formatter, title and icon applied in configure.
     */
    public enum ConsumptionExpertItemType {
        ELECTRICITY,
        EURO,
        CO2
    }

    /**
     * The subtitle visibility set here is replaced by setValues, which shows the subtitle for any
     * type whenever futureValue is above zero.
     */
    public void configure(ConsumptionExpertItemType type) {
        switch (type) {
            case EURO:
                unitFormatter = (context, f) -> formatEuros(context, f);
                titleTextView.setText(getResources().getString(R.string.consumption_expert_euro_title));
                iconImageView.setImageResource(R.drawable.ic_expert_mode_wallet);
                subTitleTextView.setVisibility(View.GONE);
                break;
            case CO2:
                unitFormatter = (context, f) -> ConversionUtils.formatPollutionToStringWithLimit(context, f);
                titleTextView.setText(getResources().getString(R.string.consumption_expert_co2_title));
                iconImageView.setImageResource(R.drawable.ic_expert_mode_cloud);
                subTitleTextView.setVisibility(View.GONE);
                break;
            case ELECTRICITY:
                unitFormatter = (context, f) -> ConversionUtils.formatConsumptionToString(context, f);
                titleTextView.setText(getResources().getString(R.string.consumption_expert_kwh_title));
                iconImageView.setImageResource(R.drawable.ic_expert_mode_electrical_meter);
                subTitleTextView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The month line is always written, even for a zero month value; the yesterday comparison and
     * forecast subtitle depend on the values.
     */
    public void setValues(float todayValue, float yesterdayValue, float monthValue, float futureValue) {
        stopAllAnimations();

        todayValueTextView.setText(unitFormatter.apply(getContext(), todayValue));
        todayLabelTextView.setText(getResources().getString(R.string.consumption_expert_today));

        // Both values must be positive: a zero yesterday would divide by zero in getPercentage,
        // and a zero today shows no comparison.
        if (yesterdayValue > 0 && todayValue > 0) {
            final int percentage = getPercentage(todayValue, yesterdayValue);
            // Only positive changes get a plus sign, e.g. "+20%"; zero gives "0%" and a drop gives
            // "-20%".
            final String percentageString = (percentage > 0 ? "+" : "") + percentage + "%";

            yesterdayValueTextView.setText(getResources().getString(R.string.consumption_expert_yesterday, percentageString));
            yesterdayValueTextView.setVisibility(View.VISIBLE);

            // An increase is colored red and zero or a decrease green; formatString needs
            // percentageString to appear in the text just set.
            formatString(yesterdayValueTextView, percentageString, getResources().getColor(percentage > 0 ? R.color.expert_mode_widget_red : R.color.expert_mode_widget_green));
        } else {
            yesterdayValueTextView.setVisibility(View.GONE);
        }

        final String monthValueFormatted = unitFormatter.apply(getContext(), monthValue);
        monthValueTextView.setText(getResources().getString(R.string.consumption_expert_this_month, monthValueFormatted));
        // Highlights the first occurrence of the formatted month value in the month line.
        formatString(monthValueTextView, monthValueFormatted, getResources().getColor(R.color.expert_mode_widget_green));

        if (futureValue <= 0) {
            subTitleTextView.setVisibility(View.GONE);
        } else {
            formatConsumptionReference(subTitleTextView, futureValue);
            subTitleTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Placeholders only: "--" for today and the unknown-title string in the month line, with the
     * subtitle and yesterday comparison hidden.
     */
    public void onError() {
        stopAllAnimations();
        subTitleTextView.setVisibility(View.GONE);
        yesterdayValueTextView.setVisibility(View.GONE);
        todayValueTextView.setText("--");
        todayLabelTextView.setText(getResources().getString(R.string.consumption_expert_today));
        String errorMessage = getResources().getString(R.string.power_expert_price_calendar_unknown_title);
        monthValueTextView.setText(getResources().getString(R.string.consumption_expert_this_month, errorMessage));
    }

    /**
     * Relative change as a whole percent, truncated toward zero by the int cast. Example: today 12
     * and yesterday 10 give 2 / 10 * 100 = 20; today 10.05 and yesterday 10 give 0.5, which
     * becomes 0.
     */
    private static int getPercentage(float todayValue, float yesterdayValue) {
        float difference = todayValue - yesterdayValue;
        return (int) (difference / yesterdayValue * 100);
    }

    /**
     * Bolds and colors the first occurrence of stringToFormat in the view's current text, so the
     * text must already be set and contain it.
     */
    private static void formatString(TextView textView, String stringToFormat, int color) {
        final String currentText = textView.getText().toString();
        final SpannableStringBuilder strBuilder = new SpannableStringBuilder(currentText);
        final int percentIndex = currentText.indexOf(stringToFormat);
        strBuilder.setSpan(new ForegroundColorSpan(color), percentIndex, percentIndex + stringToFormat.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        strBuilder.setSpan(new StyleSpan(Typeface.BOLD), percentIndex, percentIndex + stringToFormat.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(strBuilder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Writes the forecast subtitle for the next hour and bolds everything from the formatted value
     * to the end of the text.
     */
    private void formatConsumptionReference(TextView textView, float value) {
        if (value <= 0) value = 0;
        final String valueFormatted = ConversionUtils.formatConsumptionToStringWithLimit(getContext(), value);
        // Joda hours run from 0 to 23, so during hour 23 this yields 24.
        final int currentHourPlusOne = new DateTime().getHourOfDay() + 1;
        final String textToDisplay = getResources().getString(R.string.consumption_expert_kwh_reference_sub_title, currentHourPlusOne, valueFormatted);
        Spannable spanText = new SpannableString(textToDisplay);
        final int valueIndex = textToDisplay.indexOf(valueFormatted);
        spanText.setSpan(new StyleSpan(Typeface.BOLD), valueIndex, textToDisplay.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(spanText, TextView.BufferType.SPANNABLE);
    }

    /**
     * At most two decimals with trailing zeros dropped: 3.456 gives "3.46", and 3.0 gives "3".
     */
    private static String formatFloat(float value) {
        DecimalFormat df = new DecimalFormat("0.##");
        return df.format(value);
    }

    private static String formatEuros(Context context, float euros) {
        // The unit string is appended directly, with no separator between number and unit.
        return String.format("%s%s", formatFloat(euros), context.getResources().getString(R.string.consumption_expert_euro_unit));
    }

    private void startLoadingAnimation(View v) {
        if (v != null) {
            // Posted so the view is attached when the animation starts. The pending start, and
            // then the animator, is stored in the view's tag so stopLoadingAnimation can find it.
            final Runnable start = () -> {
                v.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.skeleton));
                // Pulses alpha from its current value down to 0.5 and back, 1 second each way,
                // repeating until cancelled.
                ObjectAnimator fadeInOut = ObjectAnimator.ofFloat(v, View.ALPHA, 0.5F);
                fadeInOut.setRepeatCount(ObjectAnimator.INFINITE);
                fadeInOut.setInterpolator(new LinearInterpolator());
                fadeInOut.setRepeatMode(ObjectAnimator.REVERSE);
                fadeInOut.setDuration(1000);
                v.setTag(fadeInOut);
                fadeInOut.start();
            };
            v.setTag(start);
            v.post(start);
        }
    }

    private void stopLoadingAnimation(View v) {
        if (v != null) {
            // If stop runs before the posted start, the tag still holds the pending start, which
            // is removed so it cannot pulse later.
            final Object tag = v.getTag();
            // Both kinds of tag are checked because the posted start replaces its own Runnable tag
            // with the animator once it runs.
            if (tag instanceof Runnable) v.removeCallbacks((Runnable) tag);
            if (tag instanceof ObjectAnimator) ((ObjectAnimator) tag).cancel();
            // Undoes the skeleton look by clearing the background and restoring full opacity,
            // whether or not a pulse ever ran.
            v.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            v.setAlpha(1);
        }
    }

    /**
     * Covers the same four fields as startLoadingAnimations; a field added to one list needs
     * adding to the other.
     */
    private void stopAllAnimations() {
        stopLoadingAnimation(todayValueTextView);
        stopLoadingAnimation(yesterdayValueTextView);
        stopLoadingAnimation(monthValueTextView);
        stopLoadingAnimation(todayLabelTextView);
    }

    private void startLoadingAnimations() {
        startLoadingAnimation(todayValueTextView);
        startLoadingAnimation(yesterdayValueTextView);
        startLoadingAnimation(monthValueTextView);
        startLoadingAnimation(todayLabelTextView);
    }
}
