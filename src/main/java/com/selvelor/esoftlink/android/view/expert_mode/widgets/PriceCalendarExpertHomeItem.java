/*
 * Home card for today's price calendar, showing the current tariff period with its neighbors, how
 * far now is into it, and its price label and cost. refresh keeps the periods valid today through
 * PriceUtils, removes duplicate ids, sorts them by start and reverses them. It then applies each
 * signal price in turn and picks a window of at most three periods around the one containing now.
 * Missing input, or no period containing now, falls back to displayError, which shows one
 * whole-day period with an unknown title and price. Period times are placed on today's date by
 * hour and minute, and getPercentageInRange handles ranges that cross midnight.
 */
package com.selvelor.esoftlink.android.view.expert_mode.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.DaySpecial;
import com.selvelor.esoftlink.android.entity.Period;
import com.selvelor.esoftlink.android.entity.PricePeriod;
import com.selvelor.esoftlink.android.entity.Pricing;
import com.selvelor.esoftlink.android.entity.SignalPrice;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.PriceUtils;
import com.selvelor.esoftlink.android.view.pricing_signal.SignalPriceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class PriceCalendarExpertHomeItem extends AExpertHomeItemView {

    /*
        CONST
     */
    private static final int MAX_RANGE_TO_SHOW = 3;
    /*
        WIDGETS
     */
    private PriceCalendarExpertView priceCalendarExpertView;
    private TextView priceCalendarTitleTextView;
    private TextView priceCalendarPriceTextView;

    public PriceCalendarExpertHomeItem(Context context) {
        super(context);
    }

    public PriceCalendarExpertHomeItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PriceCalendarExpertHomeItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getExpertViewLayoutId() {
        return R.layout.view_price_calendar_expert_home_item;
    }

    @Override
    protected void onViewInflated(View view) {
        this.priceCalendarExpertView = view.findViewById(R.id.expert_home_price_calendar_widget);
        this.priceCalendarTitleTextView = view.findViewById(R.id.expert_home_price_calendar_title);
        this.priceCalendarPriceTextView = view.findViewById(R.id.expert_home_price_calendar_value);
    }

    private void refreshPriceCalendar(@Nullable Pair<List<Period>, List<DaySpecial>> data, @Nullable List<SignalPrice> signalPricingsList) {

        if (data == null
                || data.first == null) {
            // A null pair or a null period list shows the error state.
            displayError();
        } else {
            List<Period> periodList = data.first;
            // Get valid period for today
            List<PricePeriod> listPricePeriodsValidToDay = PriceUtils.getValidPricePeriodForTheDate(periodList, new DateTime(DateUtils.getNow()));

            if (listPricePeriodsValidToDay == null) {
                displayError();
            } else {

                List<PricePeriod> reversedPricePeriodForToday = getReversedPricePeriodForToday(listPricePeriodsValidToDay);

                if (reversedPricePeriodForToday == null) {
                    displayError();
                } else {
                    //-- Build and display currentPriceCalendarPeriodList
                    buildAndRenderPriceCalendarViews(reversedPricePeriodForToday, signalPricingsList);
                }
            }
        }
    }

    private void buildAndRenderPriceCalendarViews(@NonNull List<PricePeriod> reversedPricePeriodForToday, @Nullable List<SignalPrice> signalPricingsList) {
        Calendar now = DateUtils.getNow();

        // Each signal's result feeds the next, so later signals apply on top of earlier ones.
        List<PricePeriod> pricePeriods = reversedPricePeriodForToday;
        // Process Signal prices to override end price if any
        if (signalPricingsList != null
                && !signalPricingsList.isEmpty()) {

            for (SignalPrice signal : signalPricingsList) {
                pricePeriods = SignalPriceManager.getCurrentPricePeriodsWithSignalPrice(getContext(), signal, pricePeriods);
            }
        }

        // percentage and indexOfCurrentPeriod keep -1 when no period contains now, and the check
        // after the loop turns that into the error state.
        float percentage = -1;
        List<PricePeriod> currentPriceCalendarPeriodList = new ArrayList<>();

        int indexOfCurrentPeriod = -1;
        for (PricePeriod currentPeriod : pricePeriods) {
            // Input walks from the latest start backward, so inserting at the front keeps the
            // window in start order; once the current period sits at index 0, each earlier period
            // shifts it one place right.
            currentPriceCalendarPeriodList.add(0, currentPeriod);
            // Get percentage into current
            if (DateUtils.isInRange(now, currentPeriod.getStart(), currentPeriod.getEnd())) {
                percentage = getPercentageInRange(now, currentPeriod.getStart(), currentPeriod.getEnd());
                indexOfCurrentPeriod = 0;
            } else if (indexOfCurrentPeriod != -1) {
                // Found all requirement but keep loading current list
                indexOfCurrentPeriod++;
            }

            // Over three entries, the latest period is dropped. With P1..P5 and now in P1 the
            // window goes [P5], [P4,P5], [P3,P4,P5], [P2,P3,P4], then [P1,P2,P3] with index 0.
            // With now in P5 the loop stops at [P3,P4,P5] with index 2.
            if (currentPriceCalendarPeriodList.size() > MAX_RANGE_TO_SHOW) {
                // no usage of that one
                currentPriceCalendarPeriodList.remove(currentPriceCalendarPeriodList.size() - 1);
            }
            if (indexOfCurrentPeriod != -1
                    && currentPriceCalendarPeriodList.size() == MAX_RANGE_TO_SHOW) {
                // No need to remove last to keep desired size of list
                break;
            }
        }

        // No current period, or an index outside the window, shows the error state.
        if (indexOfCurrentPeriod < 0
                || indexOfCurrentPeriod >= currentPriceCalendarPeriodList.size()) {
            // Error
            displayError();
        } else {
            // Success
            this.priceCalendarExpertView.displayPeriod(currentPriceCalendarPeriodList, indexOfCurrentPeriod, percentage);

            PricePeriod currentPeriod = currentPriceCalendarPeriodList.get(indexOfCurrentPeriod);
            if (currentPeriod == null
                    || currentPeriod.getPricing() == null) {
                // Error
                displayError();
            } else {
                Pricing currentPeriodPricing = currentPeriod.getPricing();
                // Color strings that fail to parse fall back to light grey through getColor.
                displayTexts(currentPeriodPricing.getCode(), getColor(currentPeriodPricing.getColor()), currentPeriodPricing.getCost());
            }
        }
    }

    private void displayError() {
        PricePeriod error = new PricePeriod();
        // A synthetic period without pricing covers today from 00:00:00 to 23:59:59, so the
        // calendar still shows a single block and where now falls in it.
        error.setStart(new DateTime().withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0));
        error.setEnd(new DateTime().withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59));

        float percentage = getPercentageInRange(DateUtils.getNow(), error.getStart(), error.getEnd());

        priceCalendarExpertView.displayPeriod(Collections.singletonList(error), 0, percentage);

        displayTexts(getResources().getString(R.string.power_expert_price_calendar_unknown_title), Color.LTGRAY, 0);
        // Overrides the price text that displayTexts just set from the 0 passed in, so this line
        // must come after that call.
        priceCalendarPriceTextView.setText(getResources().getString(R.string.power_expert_price_calendar_unknown_price));
    }

    private void displayTexts(String label, @ColorInt int color, double price) {
        String labelForPriceCode = PriceUtils.getLabelForPriceCode(label, getContext());
        String priceCalendarHeader = getResources().getString(R.string.power_expert_price_calendar_title, labelForPriceCode);
        SpannableString spannableString = new SpannableString(priceCalendarHeader);

        // Colors the header from the label's first occurrence to its end, so the label and any
        // text after it take the period color.
        int indexOfPriceCalendarTitle = priceCalendarHeader.indexOf(labelForPriceCode);
        spannableString.setSpan(new ForegroundColorSpan(color), indexOfPriceCalendarTitle, priceCalendarHeader.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        this.priceCalendarTitleTextView.setText(spannableString);
        this.priceCalendarPriceTextView.setText(getResources().getString(R.string.price_kwh, price));
        this.priceCalendarPriceTextView.setTextColor(color);
    }

    private static int getColor(String string) {
        try {
            // Any exception, such as one from a null or malformed string, gives light grey instead
            // of stopping the render.
            return Color.parseColor(string);
        } catch (Exception e) {
            return Color.LTGRAY;
        }
    }

    private static List<PricePeriod> getReversedPricePeriodForToday(List<PricePeriod> listPricePeriodForToday) {
        List<PricePeriod> listPricePeriodForTodayOrderedAndReversed = new ArrayList<>();
        List<Integer> listPeriodIdAdded = new ArrayList<>();
        for (PricePeriod pricePeriod : listPricePeriodForToday) {

            // Skips null entries and keeps only the first period seen for each id.
            if (pricePeriod == null) {
                continue;
            }

            if (!listPeriodIdAdded.contains(pricePeriod.getId())) {
                listPeriodIdAdded.add(pricePeriod.getId());
                listPricePeriodForTodayOrderedAndReversed.add(pricePeriod);
            }
        }

        // Sorted by start through PriceUtils, then reversed, so buildAndRenderPriceCalendarViews
        // walks the periods from the end of that order.
        PriceUtils.orderPricePeriodListByStartDate(listPricePeriodForTodayOrderedAndReversed);
        Collections.reverse(listPricePeriodForTodayOrderedAndReversed);

        return listPricePeriodForTodayOrderedAndReversed;
    }

    private static float getPercentageInRange(Calendar now, DateTime start, DateTime end) {
        Calendar startCalendar = toCalendar(now, start);
        Calendar endInRange = toCalendar(now, end);
        // A range that crosses or ends at midnight, or lasts a whole day, spans two days.
        if (!endInRange.after(startCalendar)) {
            // For 22:00-06:00 at 02:00, now is before today's 22:00, so the start moves to
            // yesterday and the result is 4 h / 8 h = 0.5; at 23:00 the end moves to tomorrow
            // instead, giving 1/8.
            if (now.before(startCalendar)) {
                startCalendar.add(Calendar.DAY_OF_MONTH, -1);
            } else {
                endInRange.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        // Elapsed part of the range as a fraction; 10:30 in 10:00-12:00 gives 0.25.
        return (((now.getTimeInMillis() - startCalendar.getTimeInMillis()) * 1F) / ((endInRange.getTimeInMillis() - startCalendar.getTimeInMillis()) * 1F));
    }

    @NonNull
    private static Calendar toCalendar(Calendar originalCalendar, @NonNull DateTime jodaTime) {
        Calendar startCalendar = Calendar.getInstance();
        // Starts from now's instant and replaces only the hour and minute, so the date is now's
        // date and the seconds and milliseconds cancel out in the differences.
        startCalendar.setTimeInMillis(originalCalendar.getTimeInMillis());
        startCalendar.set(Calendar.HOUR_OF_DAY, jodaTime.getHourOfDay());
        startCalendar.set(Calendar.MINUTE, jodaTime.getMinuteOfHour());
        return startCalendar;
    }

    // -- PUBLIC --

    public void refresh(@Nullable Pair<List<Period>, List<DaySpecial>> periods, @Nullable List<SignalPrice> signalPricingsList) {
        // Delegates to refreshPriceCalendar, which chooses between the normal render and
        // displayError.
        refreshPriceCalendar(periods, signalPricingsList);
    }
}
