/*
 * Home-screen fragment that shows the price in force right now, with any signal-price override,
 * and a link to the price calendar. Once its views are prepared it registers its container with
 * `yoomAnimator` and observes the activity-scoped `SignalPriceViewModel`. Each emission reloads
 * the stored calendar periods into `periods` and then rebuilds the widget, which ends by
 * refreshing the status panel and the calendar link. Resuming, or becoming visible, asks for a
 * fresh special-price check; pausing, or becoming hidden, empties `periods` until the next
 * emission refills it.
 */
package com.selvelor.esoftlink.android.view.price;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.entity.DaySpecial;
import com.selvelor.esoftlink.android.entity.Period;
import com.selvelor.esoftlink.android.entity.PricePeriod;
import com.selvelor.esoftlink.android.entity.SignalPrice;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.harmony.view.HarmonyStatusFragment;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.PriceUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.BadgeView;
import com.selvelor.esoftlink.android.view.animation.YoomAnimator;
import com.selvelor.esoftlink.android.view.animation.YoomAnimatorItem;
import com.selvelor.esoftlink.android.view.home.HomeActivity;
import com.selvelor.esoftlink.android.view.home.StatusInfoFragment;
import com.selvelor.esoftlink.android.view.price.calendar.PriceCalendarActivity;
import com.selvelor.esoftlink.android.view.pricing_signal.SignalPriceManager;
import com.selvelor.esoftlink.android.view.pricing_signal.SignalPriceViewModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class PriceFragment extends HarmonyStatusFragment {

    public static PriceFragment newInstance() {
        return new PriceFragment();
    }

    private TextView priceTV;

    private TextView periodTimeRange;
    private TextView periodTimeType;
    private TextView priceDifference;

    private TextView tv_seeCalendar;

    /**
     * Looked up from the child fragment manager in onViewCreated; `performOnResume` checks it for
     * null before use.
     */
    private StatusInfoFragment statusInfoFragment;
    /**
     * Taken from the activity's ViewModelProvider, so this fragment shares one instance with
     * anything else scoped to the same activity.
     */
    private SignalPriceViewModel signalPriceViewModel;
    private BadgeView timerModuleBadgeView;
    private BadgeView calendarLinkBadgeView;

    /**
     * The only period source `updatePriceWidget` reads. Each observer emission refills it from
     * preferences, and `performOnPause` empties it.
     */
    private List<Period> periods = new ArrayList<>();
    /**
     * Refreshed together with `periods` from the same stored pair.
     */
    private List<DaySpecial> daySpecials = new ArrayList<>();

    public PriceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_price, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statusInfoFragment = (StatusInfoFragment) getChildFragmentManager().findFragmentById(R.id.status_panel_fragment);
        RelativeLayout containerLayout = ((RelativeLayout) view.findViewById(R.id.yoom_container));

        // This must be set before `performOnResume` can request a check; until then the null guard
        // there skips the request.
        signalPriceViewModel = new ViewModelProvider(requireActivity()).get(SignalPriceViewModel.class);
        // The view work is posted with `runOnUiThread`. The `isAdded`/`getView` check skips it if
        // the fragment was detached or its view was destroyed in the meantime.
        prepareViews(() -> {
            initFields(view);

            runOnUiThread(() -> {
                if (isAdded() && getView() != null) {
                    yoomAnimator.addContainer(new YoomAnimatorItem(new WeakReference<>(containerLayout),
                                    null),
                            YoomAnimator.ContainerId.PRICE);

                    // The observer is tied to the view lifecycle, so it stops with onDestroyView.
                    // Reloading the calendar before rendering means the widget always works from
                    // the latest stored periods; a null pair or a null list of signal prices
                    // renders with no signal prices.
                    signalPriceViewModel.observeSpecialPriceForDayLiveData().observe(getViewLifecycleOwner(), timeTariffPair -> {
                        Pair<List<Period>, List<DaySpecial>> calendarInformation = PreferencesUtils.getInstance().getCalendarInformation(getContext());
                        updatePeriods(calendarInformation.first, calendarInformation.second);
                        if (timeTariffPair != null && timeTariffPair.second != null) {
                            updatePriceWidget(timeTariffPair.second);
                        } else {
                            updatePriceWidget(null);
                        }
                    });
                    // Sets the timer badge's first state without waiting for a pause or resume.
                    updateTimeBadgeView();
                }
            });
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // Shared with `setUserVisibleHint`, so a tab becoming visible takes the same path as a
        // real resume.
        performOnResume();
    }

    private void performOnResume() {
        if (statusInfoFragment != null) {
            statusInfoFragment.switchToPricePanel(false);
        }
        if (tv_seeCalendar != null) {
            // Re-enables the link that a click disables, so the calendar opens once per visit.
            tv_seeCalendar.setEnabled(true);
        }
        if (signalPriceViewModel != null) {
            // Uses the current date and time each time the fragment resumes or becomes visible.
            signalPriceViewModel.checkSpecialPriceForDay(Calendar.getInstance());
        }
    }

    @Override
    public void onPause() {
        performOnPause();
        super.onPause();
    }

    private void updateTimeBadgeView() {
        if (timerModuleBadgeView != null) {
            // The badge shows only when a context and the view model are present and the view
            // model says to show it; in every other case it is hidden.
            if (getContext() != null && signalPriceViewModel != null && signalPriceViewModel.shouldShowSignalPriceNewBadge(getContext())) {
                timerModuleBadgeView.show();
            } else {
                timerModuleBadgeView.hide();
            }
        }
    }

    private void performOnPause() {
        // Dropping the periods means no stale list is rendered; the next observer emission fills
        // it again.
        periods.clear();
        updateTimeBadgeView();
    }

    @Override
    public void onDestroyView() {
        // Unregisters the container added in onViewCreated before the view goes away, so the
        // animator stops holding work for that layout.
        yoomAnimator.unRegisterContainer(YoomAnimator.ContainerId.PRICE);
        super.onDestroyView();
    }

    /**
     * Must run before `updatePriceWidget` or `onStatusUpdated`, because both use these views
     * without null checks.
     */
    protected void initFields(View view) {
        priceTV = (TextView) view.findViewById(R.id.price_period);
        periodTimeRange = (TextView) view.findViewById(R.id.period_time_tv);
        periodTimeType = (TextView) view.findViewById(R.id.price_period_type);
        priceDifference = (TextView) view.findViewById(R.id.price_difference);
        timerModuleBadgeView = view.findViewById(R.id.timer_module_badge);
        calendarLinkBadgeView = view.findViewById(R.id.signal_price_calendar_badgeview);

        tv_seeCalendar = (TextView) view.findViewById(R.id.calendar_link_label);
        tv_seeCalendar.setTypeface(FontUtils.getInstance().getGothamRoundedMedium());
        // The flag is OR-ed into the current paint flags, so existing flags are kept while
        // underlining is added.
        tv_seeCalendar.setPaintFlags(tv_seeCalendar.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        runOnUiThread(() -> {
            // A click opens the calendar, records that the calendar badge has been seen so
            // `onStatusUpdated` no longer shows it, hides the badge and disables the link until
            // the next resume.
            tv_seeCalendar.setOnClickListener(v -> {
                openPriceCalendar();
                if (getContext() != null) {
                    PreferencesUtils.getInstance().setHasShownSignalPriceCalendarBadge(getContext(), true);
                }
                calendarLinkBadgeView.hide();
                tv_seeCalendar.setEnabled(false);
            });
        });
    }

    private String getFormatTimeRangeDate(DateTime date) {
        // 24-hour format with a literal "h", e.g. 14:05 prints as "14h05".
        return DateTimeFormat.forPattern("HH'h'mm").print(date);
    }

    /**
     * Picks the periods valid for the day, the period in force now without signals, the same list
     * merged and sorted with signal prices, the day profile of that merged list, and the merged
     * period in force now. Nothing is drawn, and `onStatusUpdated` is not called, unless both
     * current periods exist.
     */
    private void updatePriceWidget(List<SignalPrice> signalPrices) {
        DateTime dateTime = DateUtils.getDayDateTime();
        List<PricePeriod> pricePeriods = PriceUtils.getValidPricePeriodForTheDate(periods, dateTime);
        PricePeriod dynamicPricePeriodTime = PriceUtils.getPriceForTime(pricePeriods, dateTime);
        List<PricePeriod> periodsWithSignalPrice = SignalPriceManager.getSortedPricePeriodWithSignalPrices(getContext(), pricePeriods, signalPrices);
        PriceUtils.DayPriceProfil dayPriceProfil = PriceUtils.getPriceProfilOfDate(periodsWithSignalPrice);
        PricePeriod signalPricePeriodTime = PriceUtils.getPriceForTime(periodsWithSignalPrice, dateTime);

        if (signalPricePeriodTime != null && dynamicPricePeriodTime != null) {
            priceTV.setText(getString(R.string.logpricing_price_format, signalPricePeriodTime.getPricing().getCost()));
            priceDifference.setVisibility(View.GONE);

            // Signal periods get a fixed low or high colour and label plus a difference against
            // the period without signals; any other code is coloured from its own pricing.
            if ("SIGNAL_PRICE_LOW".equalsIgnoreCase(signalPricePeriodTime.getPricing().getCode())
                    || "SIGNAL_PRICE_HIGH".equalsIgnoreCase(signalPricePeriodTime.getPricing().getCode())) {

                int tarifDesignColorId = R.color.signal_price_tariff_low;
                String tarifLabel = getString(R.string.signal_price_tariff_low);
                if ("SIGNAL_PRICE_HIGH".equalsIgnoreCase(signalPricePeriodTime.getPricing().getCode())) {
                    tarifDesignColorId = R.color.signal_price_tariff_high;
                    tarifLabel = getString(R.string.signal_price_tariff_high);
                }
                // Example: a signal cost of 0.20 against 0.15 gives 0.05, shown with a "+". A
                // negative result takes its minus sign from formatting, and zero gets no sign.
                double difference = signalPricePeriodTime.getPricing().getCost() - dynamicPricePeriodTime.getPricing().getCost();
                String differenceValue = getString(R.string.logpricing_price_format, difference);
                if (difference > 0) {
                    differenceValue = "+" + differenceValue;
                }
                priceDifference.setText(getString(R.string.signal_price_tariff_difference, differenceValue));
                priceDifference.setVisibility(View.VISIBLE);

                defineTimerColorBackground(getResources().getColor(tarifDesignColorId));

                periodTimeRange.setVisibility(View.VISIBLE);
                periodTimeType.setVisibility(View.VISIBLE);
                String startTime = getFormatTimeRangeDate(signalPricePeriodTime.getStart());
                String endTime = getFormatTimeRangeDate(signalPricePeriodTime.getEnd());
                periodTimeRange.setText(getString(R.string.price_option_hp_hc_period_time_range, startTime,
                        endTime));
                periodTimeType.setText(getString(R.string.signal_price_tariff_label, tarifLabel));
            } else {
                // Base-code periods hide the time range and type. INVISIBLE keeps their layout
                // space, unlike the GONE used for the difference.
                if (Arrays.asList(Constants.PRICE_HBASE_CODES).contains(signalPricePeriodTime.getPricing().getCode())) {
                    defineTimerColorBackground(signalPricePeriodTime.getPricing().getColor());
                    periodTimeRange.setVisibility(View.INVISIBLE);
                    periodTimeType.setVisibility(View.INVISIBLE);
                } else {
                    defineTimerColorBackground(signalPricePeriodTime.getPricing().getColor());
                    periodTimeRange.setVisibility(View.VISIBLE);
                    periodTimeType.setVisibility(View.VISIBLE);
                    String startTime = getFormatTimeRangeDate(signalPricePeriodTime.getStart());
                    String endTime = getFormatTimeRangeDate(signalPricePeriodTime.getEnd());
                    periodTimeRange.setText(getString(R.string.price_option_hp_hc_period_time_range, startTime,
                            endTime));
                    periodTimeType.setText(PriceUtils.getLabelForPriceCode(signalPricePeriodTime.getPricing().getCode(), getContext()));
                }
            }
            // Refreshes the status panel and calendar link from the day profile computed from the
            // merged periods.
            onStatusUpdated(getView(), getId(), dayPriceProfil);
        }
    }

    @Override
    public void onStatusUpdated(View view, long timeInMillis, PriceUtils.DayPriceProfil dayPriceProfil) {
        // Only the profile is used. A base option hides the link and its badge; otherwise the link
        // shows, and its badge shows only until the link has been clicked once.
        statusInfoFragment.setPriceOption(dayPriceProfil);
        if (dayPriceProfil.isHBaseoption()) {
            tv_seeCalendar.setVisibility(View.INVISIBLE);
            if (calendarLinkBadgeView != null) {
                calendarLinkBadgeView.hide();
            }
        } else {
            tv_seeCalendar.setVisibility(View.VISIBLE);
            if (getContext() != null && calendarLinkBadgeView != null &&
                    !PreferencesUtils.getInstance().hasShownSignalPriceCalendarBadge(getContext())) {
                calendarLinkBadgeView.show();
            }
        }
    }

    private void defineTimerColorBackground(String color) {
        // `Color.parseColor` throws IllegalArgumentException for strings it cannot parse.
        defineTimerColorBackground(Color.parseColor(color));
    }

    private void defineTimerColorBackground(int color) {
        if (getView() != null) {
            AppCompatImageView timerBlock = (AppCompatImageView) getView().findViewById(R.id.timer_module_color);
            if (timerBlock != null) {
                // Tints the timer image; this does nothing if the view or the image is missing.
                timerBlock.setColorFilter(color);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only while the fragment is visible, mapping visible to the resume path and hidden
        // to the pause path.
        if (isVisible()) {
            if (isVisibleToUser) {
                performOnResume();
            } else {
                performOnPause();
            }
        }
    }

    private void updatePeriods(List<Period> periods, List<DaySpecial> daySpecials) {
        // Refills the existing lists instead of replacing them; clearing first keeps repeated
        // emissions from piling up duplicates.
        this.periods.clear();
        this.periods.addAll(periods);

        this.daySpecials.clear();
        this.daySpecials.addAll(daySpecials);
    }

    private void openPriceCalendar() {
        Intent intent = new Intent(getContext(), PriceCalendarActivity.class);
        // The result returns to onActivityResult, which expects this request code.
        startActivityForResult(intent, Constants.PRICE_CALENDAR_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On an OK result the host is cast to HomeActivity, so the host must be that activity. Any
        // other result or request code is ignored.
        if (requestCode == Constants.PRICE_CALENDAR_REQUEST_CODE &&
                resultCode == Activity.RESULT_OK &&
                getActivity() != null) {
            ((HomeActivity) getActivity()).displayPriceFragment();
        }
    }
}
