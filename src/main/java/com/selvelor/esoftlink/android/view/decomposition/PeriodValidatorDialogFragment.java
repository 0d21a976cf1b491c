/*
 * Shows a dialog where the user checks or corrects the end time of each daily period of a usage
 * decomposition, then submits them. After the view is built, eight period items are chained in a
 * fixed order and registered with a view model scoped to the host activity. The view model's
 * decomposition data fills the items and the date title. Submitting asks the view model to check
 * and post the enabled items, and the view model's result flag then either closes the dialog after
 * a refresh or shows an error.
 */
package com.selvelor.esoftlink.android.view.decomposition;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.decomposition.UsageDecompositionPeriod;
import com.selvelor.esoftlink.android.data.decomposition.UsagesDecomposition;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.DialogUtils;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.decomposition.utils.DecompositionViewModelFactory;
import com.selvelor.esoftlink.android.view.decomposition.widgets.PeriodValidatorItem;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.ArrayList;
import java.util.Collection;

import org.joda.time.DateTime;

/**
 * Dialog to let user validate the daily period times.
 */
public class PeriodValidatorDialogFragment extends DialogFragment {

    /**
     * Holds the start of the last period read in initPeriodWithTimes; 0 means no period has been
     * read, so the title is left unset and 0 is what gets sent on submit.
     */
    private long currentDayTimestamp = 0;
    private TextView titleTv;
    private PeriodValidatorItem earlyNight;
    private PeriodValidatorItem breakfast;
    private PeriodValidatorItem lunch;
    private PeriodValidatorItem diner;
    private PeriodValidatorItem morning;
    private PeriodValidatorItem afternoon;
    private PeriodValidatorItem evening;
    private PeriodValidatorItem lateNight;
    /**
     * Items are kept in display order, earlyNight first and lateNight last; the view model treats
     * the last enabled item in this order as the day's final period.
     */
    private final Collection<PeriodValidatorItem> validatorItems = new ArrayList<>();
    private UsagesDecompositionViewModel usagesDecompositionViewModel;

    public static PeriodValidatorDialogFragment newInstance() {
        return new PeriodValidatorDialogFragment();
    }

    public static void showPeriodValidatorDialog(@NonNull FragmentManager fragmentManager) {
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The canonical class name is used as the fragment tag.
        fragmentTransaction.add(newInstance(), PeriodValidatorDialogFragment.class.getCanonicalName());
        // Commits even after the host's state has been saved, so the dialog can be lost if that
        // state is later restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public PeriodValidatorDialogFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.PeriodValidatorDialogStyle);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_period_validator, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleTv = view.findViewById(R.id.period_validator_title);
        earlyNight = view.findViewById(R.id.validator_item_early_night);
        breakfast = view.findViewById(R.id.validator_item_breakfast);
        morning = view.findViewById(R.id.validator_item_morning);
        lunch = view.findViewById(R.id.validator_item_lunch);
        afternoon = view.findViewById(R.id.validator_item_afternoon);
        diner = view.findViewById(R.id.validator_item_diner);
        evening = view.findViewById(R.id.validator_item_evening);
        lateNight = view.findViewById(R.id.validator_item_lat_night);

        // The fragment view can be created more than once in a fragment's life, so the list is
        // emptied first to avoid holding duplicate or stale item views.
        validatorItems.clear();
        validatorItems.add(earlyNight);
        validatorItems.add(breakfast);
        validatorItems.add(morning);
        validatorItems.add(lunch);
        validatorItems.add(afternoon);
        validatorItems.add(diner);
        validatorItems.add(evening);
        validatorItems.add(lateNight);

        // Each item gets its type, the information callback, and the items just before and after
        // it in the chain, with null at the two ends (earlyNight has no previous, lateNight no
        // next).
        earlyNight.configure(PeriodValidatorItem.Type.EARLY_NIGHT,
                this::showInformationDialog, null, breakfast,
                getChildFragmentManager());
        breakfast.configure(PeriodValidatorItem.Type.BREAKFAST,
                this::showInformationDialog, earlyNight, morning,
                getChildFragmentManager());
        morning.configure(PeriodValidatorItem.Type.MORNING,
                this::showInformationDialog, breakfast, lunch,
                getChildFragmentManager());
        lunch.configure(PeriodValidatorItem.Type.LUNCH,
                this::showInformationDialog, morning, afternoon,
                getChildFragmentManager());
        afternoon.configure(PeriodValidatorItem.Type.AFTERNOON,
                this::showInformationDialog, lunch, diner,
                getChildFragmentManager());
        diner.configure(PeriodValidatorItem.Type.DINER,
                this::showInformationDialog, afternoon, evening,
                getChildFragmentManager());
        evening.configure(PeriodValidatorItem.Type.EVENING,
                this::showInformationDialog, diner, lateNight,
                getChildFragmentManager());
        lateNight.configure(PeriodValidatorItem.Type.LATE_NIGHT,
                this::showInformationDialog, evening, null,
                getChildFragmentManager());

        view.findViewById(R.id.period_validator_submit).setOnClickListener(v -> validatePeriods());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model is scoped to the activity, so this dialog shares its decomposition data
        // and validation flag with anything else in that activity that uses the same factory.
        usagesDecompositionViewModel = new ViewModelProvider(requireActivity(), DecompositionViewModelFactory.getFactory()).get(UsagesDecompositionViewModel.class);
        usagesDecompositionViewModel.observeUsagesDecomposition().observe(getViewLifecycleOwner(), this::initPeriodWithTimes);
        // The validation flag is cleared before the observer is attached, so a result left over
        // from an earlier submit is seen as null and ignored instead of closing the dialog or
        // showing an error at once.
        usagesDecompositionViewModel.restPeriodValidationResponse();
        usagesDecompositionViewModel.observePeriodValidationUpdated().observe(getViewLifecycleOwner(), isUpdated -> {
            if (isUpdated == null) {
                return;
            }
            // A result arriving means the request has finished, so the progress dialog shown by
            // validatePeriods is closed whether it succeeded or not.
            Activity a = getActivity();
            if (a instanceof ESoftLinkActivity) {
                ((ESoftLinkActivity) a).dismissProgressDialog();
            }
            if (isUpdated) {
                // On success the decomposition is fetched again, so observers get the periods as
                // updated on the server, and then the dialog closes.
                usagesDecompositionViewModel.refreshUsagesDecomposition(getContext());
                dismissAllowingStateLoss();
            } else {
                showInformationDialog(R.string.decomposition_dialog_information_ws_error);
            }
        });
    }

    private void showInformationDialog(int messageStringRes) {
        Activity a = getActivity();
        // If the fragment is no longer attached there is no activity, and the message is dropped.
        if (a != null) {
            a.runOnUiThread(() -> DialogUtils.showDialog(a, getString(R.string.decomposition_dialog_information_title), getString(messageStringRes), getString(R.string.button_ok), null));
        }
    }

    /**
     * Runs each time the decomposition live data changes; a null decomposition or null period list
     * skips the fill but still runs every item's verify.
     */
    private void initPeriodWithTimes(UsagesDecomposition usagesDecomposition) {
        if (usagesDecomposition != null && usagesDecomposition.periods != null) {
            for (UsageDecompositionPeriod period : usagesDecomposition.periods) {
                // Every period overwrites the timestamp, so the title shows the date of the last
                // period in the list.
                currentDayTimestamp = period.start;
                switch (period.name) {
                    case breakfast:
                        initValidatorItem(breakfast, period);
                        break;
                    case morning:
                        initValidatorItem(morning, period);
                        break;
                    case lunch:
                        initValidatorItem(lunch, period);
                        break;
                    case afternoon:
                        initValidatorItem(afternoon, period);
                        break;
                    case diner:
                        initValidatorItem(diner, period);
                        break;
                    case evening:
                        initValidatorItem(evening, period);
                        break;
                    case lateNight:
                        initValidatorItem(lateNight, period);
                        break;
                    case earlyNight:
                        initValidatorItem(earlyNight, period);
                        break;
                    // Period names with no matching item are ignored.
                    default:
                        break;
                }
            }
        }
        if (titleTv != null && currentDayTimestamp > 0) {
            titleTv.setText(DateUtils.formatTimestampToFullDateLetter(currentDayTimestamp));
        }
        for (PeriodValidatorItem item : validatorItems) {
            item.verify();
        }
    }

    private void initValidatorItem(PeriodValidatorItem item, UsageDecompositionPeriod period) {
        if (item != null && period != null) {
            final DateTime endTime = new DateTime(period.end);
            // lateNight always gets END_OF_DAY whatever its end value; any other period takes the
            // hour and minute of its end in the default time zone, so an end at 12:30 local time
            // becomes Timepoint(12, 30).
            item.init((period.name == UsageDecompositionPeriod.PeriodType.lateNight ? PeriodValidatorItem.END_OF_DAY : new Timepoint(endTime.getHourOfDay(), endTime.getMinuteOfHour())), true);
        }
    }

    /**
     * Submit handler: a null result means there was no context and nothing is sent;
     * WRONG_END_OF_DAY shows a warning and nothing is sent; VALID shows a progress dialog, which
     * the validation observer closes when the result comes back.
     */
    private void validatePeriods() {
        Activity a = getActivity();
        if (a != null && usagesDecompositionViewModel != null) {
            UsagesDecompositionViewModel.PeriodValidationCheck checkResult = usagesDecompositionViewModel.postPeriodValidation(getContext(), currentDayTimestamp, validatorItems);
            if (checkResult != null) {
                if (checkResult == UsagesDecompositionViewModel.PeriodValidationCheck.WRONG_END_OF_DAY) {
                    DialogUtils.showDialog(a, getString(R.string.decomposition_dialog_information_title), getString(R.string.decomposition_dialog_missing_end_of_day), getString(R.string.decomposition_dialog_missing_end_of_day_valid), null);
                } else if (a instanceof ESoftLinkActivity) {
                    ((ESoftLinkActivity) a).showProgressDialog();
                }
            }
        }
    }

}
