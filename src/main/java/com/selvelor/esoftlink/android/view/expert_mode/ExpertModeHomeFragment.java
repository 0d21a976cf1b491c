/*
 * Builds the expert dashboard in onViewCreated. It reads the access flags once, hides the cards
 * the user cannot use, wires each card to a graph type, and subscribes to sources tied to the view
 * lifecycle. The expert data comes from the application-wide repository singleton and the live
 * power from the activity-scoped PowerService. Prices and decomposition come from activity-scoped
 * view models, which are created only when access allows. onResume asks each source to reload, and
 * the observers then push the new values into the cards.
 */
package com.selvelor.esoftlink.android.view.expert_mode;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.expert_mode.ExpertMode;
import com.selvelor.esoftlink.android.data.repository.EslPeriodicCallRepository;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.decomposition.UsagesDecompositionViewModel;
import com.selvelor.esoftlink.android.view.decomposition.utils.DecompositionViewModelFactory;
import com.selvelor.esoftlink.android.view.expert_mode.widgets.ConsumptionExpertHomeItem;
import com.selvelor.esoftlink.android.view.expert_mode.widgets.DecompositionExpertHomeItem;
import com.selvelor.esoftlink.android.view.expert_mode.widgets.EnvImpactExpertHomeItem;
import com.selvelor.esoftlink.android.view.expert_mode.widgets.PowerExpertHomeItem;
import com.selvelor.esoftlink.android.view.expert_mode.widgets.PriceCalendarExpertHomeItem;
import com.selvelor.esoftlink.android.view.power.PowerService;
import com.selvelor.esoftlink.android.view.pricing_signal.SignalPriceViewModel;
import com.selvelor.esoftlink.android.view.trial.TrialDialogFragment;

import java.util.Calendar;

/**
 * Expert-mode home page (index 1 of the home pager): a dashboard of cards. The environmental
 * impact and the day / yesterday / month consumption in kWh, euros and CO2 come from the expert
 * data the repository polls; the power card follows the live measure; the tariff calendar card
 * reads the stored calendar and the signal prices; the decomposition card the shared
 * decomposition view model. Each card opens the expert graphs screen on its graph. CO2 cards are
 * shown to users with CO2 access, and blurred once the trial has ended.
 */
public class ExpertModeHomeFragment extends Fragment {

    /** Request code of the expert graphs screen, whose result the home screen handles. */
    private static final int REQUEST_CODE_EXPERT_MODE_GRAPH = 783;

    /**
     * Kept so the host can ask for a scroll to the decomposition card.
     */
    private ScrollView scrollView;
    private EnvImpactExpertHomeItem envImpactItem;
    private ConsumptionExpertHomeItem consumptionKwhItem;
    private ConsumptionExpertHomeItem consumptionEuroItem;
    private ConsumptionExpertHomeItem consumptionCo2Item;
    private PowerExpertHomeItem powerItem;
    private PriceCalendarExpertHomeItem priceCalendarItem;
    private DecompositionExpertHomeItem decompositionItem;

    /**
     * Stays null without price access; onResume checks for null before refreshing.
     */
    private SignalPriceViewModel signalPriceViewModel;
    /**
     * Stays null without decomposition access, and is checked the same way in onResume.
     */
    private UsagesDecompositionViewModel usagesDecompositionViewModel;

    /**
     * Read once per view creation, so a change of access shows only after the view is re-created.
     */
    private boolean hasCo2Access;
    private boolean hasTrialEnded;
    /** The blur adds a view on the card, so it is done once. */
    private boolean co2CardsBlurred = false;

    /**
     * Stores the label in the arguments bundle, so it survives re-creation of the fragment.
     */
    public static ExpertModeHomeFragment newInstance(String label) {
        ExpertModeHomeFragment fragment = new ExpertModeHomeFragment();
        Bundle args = new Bundle();
        args.putString("label", label);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expert_mode_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = requireContext();
        // The access flags are read before any view work, since they decide which cards show and
        // which sources are observed.
        hasCo2Access = PreferencesUtils.getInstance().hasUserAccessToCO2(context);
        hasTrialEnded = PreferencesUtils.getInstance().hasTrialEnded(context);
        boolean hasPriceAccess = PreferencesUtils.getInstance().hasUserAccessToPrice(context);
        boolean hasDecompositionAccess = PreferencesUtils.getInstance().hasUserAccessToDecomposition(context);

        scrollView = view.findViewById(R.id.expert_home_scrollview);
        envImpactItem = view.findViewById(R.id.expert_home_env_impact_item);
        consumptionKwhItem = view.findViewById(R.id.expert_home_consumption_kwh_item);
        consumptionEuroItem = view.findViewById(R.id.expert_home_consumption_euro_item);
        consumptionCo2Item = view.findViewById(R.id.expert_home_consumption_co2_item);
        powerItem = view.findViewById(R.id.expert_home_power_item);
        priceCalendarItem = view.findViewById(R.id.expert_home_price_calendar_item);
        decompositionItem = view.findViewById(R.id.expert_home_decomposition_item);

        // The three consumption cards share one widget class; configure picks the unit each one
        // displays.
        consumptionKwhItem.configure(ConsumptionExpertHomeItem.ConsumptionExpertItemType.ELECTRICITY);
        consumptionEuroItem.configure(ConsumptionExpertHomeItem.ConsumptionExpertItemType.EURO);
        consumptionCo2Item.configure(ConsumptionExpertHomeItem.ConsumptionExpertItemType.CO2);

        // Hidden cards still get their listeners below, but they cannot be tapped while GONE.
        envImpactItem.setVisibility(hasCo2Access ? View.VISIBLE : View.GONE);
        consumptionCo2Item.setVisibility(hasCo2Access ? View.VISIBLE : View.GONE);
        priceCalendarItem.setVisibility(hasPriceAccess ? View.VISIBLE : View.GONE);
        decompositionItem.setVisibility(hasDecompositionAccess ? View.VISIBLE : View.GONE);

        // CO2 cards go through openCo2Graph, which checks the trial state before opening the
        // graph.
        envImpactItem.setOnClickListener(v -> openCo2Graph(ExpertModeActivity.GraphType.ENVIRONMENTAL_IMPACT));
        consumptionCo2Item.setOnClickListener(v -> openCo2Graph(ExpertModeActivity.GraphType.CONSUMPTION_CO2));
        consumptionKwhItem.setOnClickListener(v -> openGraph(ExpertModeActivity.GraphType.CONSUMPTION_WH));
        consumptionEuroItem.setOnClickListener(v -> openGraph(ExpertModeActivity.GraphType.CONSUMPTION_EUROS));
        powerItem.setOnClickListener(v -> openGraph(ExpertModeActivity.GraphType.POWER_INSTANT));
        priceCalendarItem.setOnClickListener(v -> openGraph(ExpertModeActivity.GraphType.PRICE_CALENDAR));
        decompositionItem.setOnClickListener(v -> openGraph(ExpertModeActivity.GraphType.DECOMPOSITION));

        // Observed with the view lifecycle owner, so the subscription ends with the view. A
        // re-created view subscribes again without leaving a duplicate observer.
        EslPeriodicCallRepository.getInstance(requireActivity().getApplication()).getExpertModeLiveData()
                .observe(getViewLifecycleOwner(), this::updateExpertMode);

        // Taken from the activity's ViewModelProvider, so this fragment shares the instance and
        // its last measure with anything else scoped to the same activity.
        PowerService powerService = new ViewModelProvider(requireActivity()).get(PowerService.class);
        powerService.getMeasureLiveData().observe(getViewLifecycleOwner(), measure -> {
            // A null event is ignored; an event without a measure puts the power card in its
            // no-data state.
            if (measure != null) {
                if (measure.measure != null) {
                    powerItem.setCurrentPower(measure.measure);
                } else {
                    powerItem.setNoDataError();
                }
            }
        });

        if (hasPriceAccess) {
            signalPriceViewModel = new ViewModelProvider(requireActivity()).get(SignalPriceViewModel.class);
            // Each price update redraws the calendar card from the stored calendar plus the second
            // element of the pair, or null when no pair came.
            signalPriceViewModel.observeSpecialPriceForDayLiveData().observe(getViewLifecycleOwner(), dayPrices ->
                    priceCalendarItem.refresh(PreferencesUtils.getInstance().getCalendarInformation(getContext()),
                            dayPrices != null ? dayPrices.second : null));
        }

        if (hasDecompositionAccess) {
            // Built with the decomposition factory and scoped to the activity, so every user
            // scoped to the same activity gets this one instance.
            usagesDecompositionViewModel = new ViewModelProvider(requireActivity(), DecompositionViewModelFactory.getFactory()).get(UsagesDecompositionViewModel.class);
            usagesDecompositionViewModel.observeUsagesDecomposition().observe(getViewLifecycleOwner(), usagesDecomposition -> {
                // The card cannot show a decomposition without periods.
                if (usagesDecomposition != null && usagesDecomposition.periods != null && !usagesDecomposition.periods.isEmpty()) {
                    decompositionItem.configure(usagesDecomposition);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a reload of the expert data; the result arrives through the live data
        // observed in onViewCreated, not here.
        EslPeriodicCallRepository.getInstance(requireActivity().getApplication()).refreshExpertMode();
        if (signalPriceViewModel != null) {
            // Asks for the special prices of today, taken from the current time at each resume.
            signalPriceViewModel.checkSpecialPriceForDay(Calendar.getInstance());
        }
        if (usagesDecompositionViewModel != null) {
            usagesDecompositionViewModel.refreshUsagesDecomposition(getContext());
        }
    }

    /**
     * Scrolls the dashboard down to the decomposition card.
     */
    public void scrollToDecomposition() {
        // Both are null before onViewCreated, so a call that early is ignored.
        if (scrollView != null && decompositionItem != null) {
            scrollView.smoothScrollTo(0, decompositionItem.getTop());
        }
    }

    private void updateExpertMode(ExpertMode expertMode) {
        // With no data or no current day, every consumption card shows its error and the
        // environmental card is given -1 with level 0.
        if (expertMode == null || expertMode.currentDay == null) {
            consumptionKwhItem.onError();
            consumptionEuroItem.onError();
            consumptionCo2Item.onError();
            envImpactItem.setEnvironmentalImpact(-1, 0);
        } else {
            ExpertMode.PeriodDescription day = expertMode.currentDay;
            ExpertMode.PeriodDescription pastDay = expertMode.pastDay;
            ExpertMode.PeriodDescription month = expertMode.currentMonth;
            // A missing yesterday or month period shows as 0 rather than as an error. Only the kWh
            // card gets the predicted consumption; the euro and CO2 cards get 0.
            consumptionKwhItem.setValues(day.consumption, pastDay != null ? pastDay.consumption : 0,
                    month != null ? month.consumption : 0, expertMode.predictedConsumption);
            consumptionEuroItem.setValues(day.price, pastDay != null ? pastDay.price : 0,
                    month != null ? month.price : 0, 0);
            consumptionCo2Item.setValues(day.co2, pastDay != null ? pastDay.co2 : 0,
                    month != null ? month.co2 : 0, 0);
            envImpactItem.setEnvironmentalImpact(expertMode.envImpact, expertMode.envImpactLevel);
        }

        // Once the trial has ended, the CO2 data is still loaded but displayed blurred.
        if (hasCo2Access && hasTrialEnded && !co2CardsBlurred && getView() != null) {
            // The flag is set before posting, so later updates do not queue a second blur while
            // the first is still pending.
            co2CardsBlurred = true;
            // Posted on the fragment's view, so the blur runs after the current update pass, once
            // the cards hold their new values.
            getView().post(() -> {
                envImpactItem.blur();
                consumptionCo2Item.blur();
            });
        }
    }

    private void openCo2Graph(ExpertModeActivity.GraphType graphType) {
        // Once the trial is over, a tap on a CO2 card opens the CO2 trial dialog in the child
        // fragment manager instead of the graph.
        if (hasTrialEnded) {
            TrialDialogFragment.showDialog(getChildFragmentManager(), TrialDialogFragment.TrialType.CO2, true);
        } else {
            openGraph(graphType);
        }
    }

    /**
     * Started from the activity, so that the home screen gets the graphs screen's result (open the
     * housing comparator).
     */
    private void openGraph(ExpertModeActivity.GraphType graphType) {
        Activity activity = getActivity();
        // Skipped while detached or finishing, so a late tap does nothing.
        if (activity != null && !activity.isFinishing()) {
            activity.startActivityForResult(ExpertModeActivity.newIntent(activity, graphType), REQUEST_CODE_EXPERT_MODE_GRAPH);
        }
    }
}
