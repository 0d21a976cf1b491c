/*
 * Shows a web-rendered price graph for one day above a status panel describing that day's price
 * profile, with a link to the price calendar screen. onViewCreated switches the embedded status
 * fragment to its price panel, onActivityCreated observes the activity-scoped signal price view
 * model and asks it about today, and each result rebuilds the panel from stored periods. onResume
 * reloads the graph from a URL built from the stored user, subscription and day, and onGraphLoaded
 * reveals the panel and link once the graph is ready.
 */
package com.selvelor.esoftlink.android.view.price.calendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.entity.DaySpecial;
import com.selvelor.esoftlink.android.entity.Period;
import com.selvelor.esoftlink.android.entity.PricePeriod;
import com.selvelor.esoftlink.android.entity.SignalPrice;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.PriceUtils;
import com.selvelor.esoftlink.android.view.graph.fragment.GraphFragment;
import com.selvelor.esoftlink.android.view.home.StatusInfoFragment;
import com.selvelor.esoftlink.android.view.pricing_signal.SignalPriceManager;
import com.selvelor.esoftlink.android.view.pricing_signal.SignalPriceViewModel;

import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;

public class PriceCalendarGraphFragment extends GraphFragment {
    private static final String DATE_TIME_STRING_PATTERN = "yyyy-MM-dd";

    private TextView seeCalendarTv;

    private StatusInfoFragment statusInfoFragment;

    /**
     * Set when the instance is built and not reassigned in this class, so graph and panel always
     * use that day.
     */
    private DateTime currentDateToDisplay = DateUtils.getDayDateTime();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_price_calendar_graph, container, false);
        LinearLayout detailPanel = rootView != null ? rootView.findViewById(R.id.detail_panel) : null;
        // With a non-null root, inflate attaches the detail layout under detail_panel; this local
        // is separate from the inherited detailPanel field used in onGraphLoaded.
        inflater.inflate(R.layout.layout_price_calendar_graph_detail_panel, detailPanel);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Null when the layout holds no child fragment with this id; every later use checks for
        // that.
        statusInfoFragment = (StatusInfoFragment) getChildFragmentManager().findFragmentById(R.id.price_calendar_graph_detail_panel);

        if (statusInfoFragment != null) {
            statusInfoFragment.switchToPricePanel(true);
        }

        seeCalendarTv = view.findViewById(R.id.calendar_link_label);
        seeCalendarTv.setTypeface(FontUtils.getInstance().getGothamRoundedMedium());
        seeCalendarTv.setPaintFlags(seeCalendarTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        seeCalendarTv.setOnClickListener(view1 -> {
            openPriceCalendar();

            if (getContext() != null) {
                // Records that the calendar badge has been seen, after the calendar has been
                // opened.
                PreferencesUtils.getInstance().setHasShownSignalPriceCalendarBadge(getContext(), true);
            }
        });

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to the activity, so requests made by other users of the same activity's view
        // model also update this panel.
        SignalPriceViewModel signalPriceViewService = new ViewModelProvider(requireActivity()).get(SignalPriceViewModel.class);
        signalPriceViewService.observeSpecialPriceForDayLiveData().observe(getViewLifecycleOwner(), searchResultUIModel -> {
            // A missing result or price list still refreshes the panel, only without signal
            // prices; the result's own date is not checked and the panel always uses
            // currentDateToDisplay.
            if (searchResultUIModel != null && searchResultUIModel.second != null) {
                updateStatusInformationPanelForDate(currentDateToDisplay, searchResultUIModel.second);
            } else {
                updateStatusInformationPanelForDate(currentDateToDisplay, null);
            }
        });

        // Asks about the current moment rather than currentDateToDisplay; the answer arrives
        // through the observer above.
        signalPriceViewService.checkSpecialPriceForDay(Calendar.getInstance());
    }

    @Override
    public void onResume() {
        super.onResume();

        updateGraphView(getUrlForDate(currentDateToDisplay));
    }

    @Override
    public void onGraphLoaded() {
        if (detailPanel != null) {
            detailPanel.setVisibility(View.VISIBLE);
        }

        if (seeCalendarTv != null) {
            seeCalendarTv.setVisibility(View.VISIBLE);
        }
    }

    private void updateStatusInformationPanelForDate(DateTime currentDate, List<SignalPrice> myPrices) {
        Context context = getContext();
        if (context != null) {
            // Rereads stored periods on each result; a null period list leaves the panel
            // unchanged.
            Pair<List<Period>, List<DaySpecial>> data = PreferencesUtils.getInstance().getCalendarInformation(context);
            List<Period> allPeriods = data.first;
            if (allPeriods != null) {
                final List<PricePeriod> loadedPeriodForCurrentDay = PriceUtils.getValidPricePeriodForTheDate(allPeriods, currentDate);
                // Periods valid on the date are sorted with the signal prices and then reduced by
                // PriceUtils to a single day profile for the status panel.
                PriceUtils.DayPriceProfil myLoadedPeriodForCurrentDay = PriceUtils.getPriceProfilOfDate(
                        SignalPriceManager.getSortedPricePeriodWithSignalPrices(getContext(), loadedPeriodForCurrentDay, myPrices));

                if (statusInfoFragment != null) {
                    statusInfoFragment.setPriceOption(myLoadedPeriodForCurrentDay);
                }
            }
        }
    }

    private String getUrlForDate(DateTime currentDate) {
        // Fallback used when the fragment is detached, so the graph loads an empty page.
        String currentDateString = "about:blank";

        Context context = getContext();
        if (context != null) {
            int userID = PreferencesUtils.getInstance().getUserId(context);
            String subscriptionID = PreferencesUtils.getInstance().getSubscriptionId(context);

            // The date is sent as a four-digit year, two-digit month and two-digit day joined by
            // hyphens.
            currentDateString = ConfigApi.getPriceCalendarGraphnUrl(
                    userID,
                    subscriptionID,
                    currentDate.toString(DATE_TIME_STRING_PATTERN));
        }

        return currentDateString;
    }

    private void openPriceCalendar() {
        // Starting an activity needs an attached fragment, hence the context check.
        if (getContext() != null) {
            Intent intent = new Intent(getContext(), PriceCalendarActivity.class);
            startActivity(intent);
        }
    }
}
