/*
 * Displays the stored price periods that apply to a user-chosen day, combined with signal prices
 * fetched through a view model. onViewCreated sets the selected day and its date picker,
 * onActivityCreated starts observing the view model, and onResume loads stored periods and asks
 * about the selected day. Each LiveData result is matched against the selected day before the
 * valid periods are sorted with the signal prices and shown; picking a date repeats the request.
 */
package com.selvelor.esoftlink.android.view.price.calendar;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.entity.DaySpecial;
import com.selvelor.esoftlink.android.entity.Period;
import com.selvelor.esoftlink.android.entity.PricePeriod;
import com.selvelor.esoftlink.android.entity.SignalPrice;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.PriceUtils;
import com.selvelor.esoftlink.android.view.pricing_signal.SignalPriceManager;
import com.selvelor.esoftlink.android.view.pricing_signal.SignalPriceViewModel;
import com.github.ybq.android.spinkit.style.Circle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class PriceCalendarFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Array of {@link Period} which hold the stored calendar information
     */
    private List<Period> mAllPeriods = new ArrayList<>();

    /**
     * Array of {@link DaySpecial} which hold the stored calendar information
     */
    private List<DaySpecial> daySpecials = new ArrayList<>();


    /**
     * {@link DateTime} of the day which is selected
     */
    private DateTime selectedPriceDate;

    private DatePickerDialog mDatePickerDialog;

    private TextView mWhenTextView;

    private PriceCalendarView priceCalendarView;

    /* Services */
    private SignalPriceViewModel signalPriceViewService;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_price_calendar, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initDateSelector(view);

        priceCalendarView = view.findViewById(R.id.price_index_calendar_view);

        Circle doubleBounceDrawable = new Circle();
        ((ProgressBar) view.findViewById(R.id.loader)).setIndeterminateDrawable(doubleBounceDrawable);

        view.findViewById(R.id.loader).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.list_layout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to this fragment, so its results are not shared with PriceCalendarGraphFragment,
        // which scopes the same view model to the activity.
        signalPriceViewService = new ViewModelProvider(this).get(SignalPriceViewModel.class);
        signalPriceViewService.observeSpecialPriceForDayLiveData().observe(this,
                searchResultUIModel -> {
                    // Signal prices are used only when both parts are present and the result's
                    // millis equal selectedPriceDate exactly; otherwise, including a late answer
                    // for a date the user has since left, the selected day's periods are shown
                    // without signal prices.
                    if (priceCalendarView != null && searchResultUIModel != null
                            && searchResultUIModel.first != null
                            && searchResultUIModel.second != null
                            && selectedPriceDate.isEqual(searchResultUIModel.first.getTimeInMillis())) {
                        refreshPricePeriodsWithSignalPrice(searchResultUIModel.second);
                    } else {
                        // to update with null
                        refreshPricePeriodsWithSignalPrice(null);
                    }
                });
    }

    private void initDateSelector(View v) {
        mWhenTextView = v.findViewById(R.id.selected_date_tv);
        mWhenTextView.setEnabled(true);

        selectedPriceDate = DateUtils.getDayDateTime();

        // DatePicker months count from 0 while Joda months count from 1, so January (1) is passed
        // as 0.
        mDatePickerDialog = new DatePickerDialog(requireActivity(),
                this,
                selectedPriceDate.getYear(),
                selectedPriceDate.getMonthOfYear() - 1,
                selectedPriceDate.getDayOfMonth());

        // The pickable range runs from now in the Europe/Paris zone minus
        // PRICE_PERIOD_MONTHS_BEFORE months to now plus PRICE_PERIOD_MONTHS_AFTER months.
        mDatePickerDialog.getDatePicker().setMaxDate(new DateTime(DateTimeZone.forID("Europe/Paris")).plusMonths(Constants.PRICE_PERIOD_MONTHS_AFTER).getMillis());
        mDatePickerDialog.getDatePicker().setMinDate(new DateTime(DateTimeZone.forID("Europe/Paris")).minusMonths(Constants.PRICE_PERIOD_MONTHS_BEFORE).getMillis());

        mWhenTextView.setText(DateUtils.formatDateToString(selectedPriceDate));
        mWhenTextView.setOnClickListener(view -> {
            int year = selectedPriceDate.getYear();
            int month = selectedPriceDate.getMonthOfYear() - 1;
            int day = selectedPriceDate.getDayOfMonth();

            // Re-syncs the picker with the current selection, so a scroll left in a cancelled
            // dialog is discarded.
            mDatePickerDialog.getDatePicker().updateDate(year, month, day);
            mDatePickerDialog.show();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause always empties the periods, so each return to the screen rereads the stored
        // calendar and re-requests the selected day.
        if (mAllPeriods.size() == 0) {
            loadData();
        }
    }

    @Override
    public void onPause() {
        mAllPeriods.clear();
        super.onPause();
    }

    private void loadData() {
        // Reads the periods and special days stored in preferences; no request is made here.
        Pair<List<Period>, List<DaySpecial>> data = PreferencesUtils.getInstance().getCalendarInformation(getContext());
        updatePeriods(data.first, data.second);
        updatePriceIndex();
    }

    @Override
    public void onDateSet(DatePicker picker, int year, int month, int day) {
        // Keeps the current time of day in Paris and replaces only the date; the picker's 0-based
        // month is shifted, so month 2 becomes March (3).
        selectedPriceDate = new DateTime(DateTimeZone.forID("Europe/Paris")).withDate(year, month + 1, day);
        mWhenTextView.setText(DateUtils.formatDateToString(selectedPriceDate));

        updatePriceIndex();
    }

    /**
     * Update the periods and the special days
     */
    private void updatePeriods(List<Period> myPeriods, List<DaySpecial> mySpecial) {
        // Clears and refills the same list instances instead of assigning new ones, so the fields
        // never point at the caller's lists.
        mAllPeriods.clear();
        mAllPeriods.addAll(myPeriods);

        daySpecials.clear();
        daySpecials.addAll(mySpecial);
    }

    /**
     * Update the information display depending on the date and prices per period
     */
    private void updatePriceIndex() {
        if (signalPriceViewService != null) {
            // The Calendar carries the same instant as selectedPriceDate; the answer comes back
            // through the LiveData observed in onActivityCreated, not as a return value.
            final Calendar day = Calendar.getInstance();
            day.setTimeInMillis(selectedPriceDate.getMillis());

            signalPriceViewService.checkSpecialPriceForDay(day);
        }
    }

    private void refreshPricePeriodsWithSignalPrice(List<SignalPrice> myPrices) {
        // Keeps only the stored periods valid on selectedPriceDate, then lets SignalPriceManager
        // sort them together with the signal prices, which are null when the observer found no
        // matching result.
        final List<PricePeriod> loadedPeriodForCurrentDay = PriceUtils.getValidPricePeriodForTheDate(mAllPeriods, selectedPriceDate);
        refreshPricePeriods(SignalPriceManager.getSortedPricePeriodWithSignalPrices(
                getContext(), loadedPeriodForCurrentDay, myPrices));
    }

    private void refreshPricePeriods(List<PricePeriod> loadedPeriodForCurrentDay) {
        // A null list leaves the calendar view showing what it displayed before, with its
        // visibility unchanged.
        if (loadedPeriodForCurrentDay != null) {
            priceCalendarView.displayPeriod(loadedPeriodForCurrentDay);
            priceCalendarView.setVisibility(View.VISIBLE);
        }
    }

}
