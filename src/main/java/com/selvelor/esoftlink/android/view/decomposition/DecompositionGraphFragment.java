/*
 * Shows the usage-decomposition graph in the web graph inherited from GraphFragment, with a row of
 * interval tabs and a euro/energy type spinner that together choose the graph URL. A view model
 * shared across the activity delivers the decomposition record. Each delivery decides which of two
 * spinners acts as the inherited typeSpinner, whether the period-validation button and the
 * recalculation notice show, and whether the validation dialog opens. Clicks in the web graph
 * arrive as JSON through the JavaScript bridge and are parsed on the UI thread according to the
 * selected tab. They fill a detail panel with either one period's text or up to seven legend rows.
 */
package com.selvelor.esoftlink.android.view.decomposition;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.data.decomposition.UsagesDecomposition;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.view.decomposition.model.DecompositionByTypeGraphItem;
import com.selvelor.esoftlink.android.view.decomposition.model.DecompositionDayGraphItem;
import com.selvelor.esoftlink.android.view.decomposition.utils.DecompositionViewModelFactory;
import com.selvelor.esoftlink.android.view.decomposition.widgets.PeriodGraphItem;
import com.selvelor.esoftlink.android.view.decomposition.widgets.PieSlice;
import com.selvelor.esoftlink.android.view.graph.fragment.GraphFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class DecompositionGraphFragment extends GraphFragment {

    private static final String EXTRA_GRAPH_TYPE = "DECOMPOSITION_GRAPH_TYPE";
    private static final String EXTRA_GRAPH_TAB_SELECTED = "DECOMPOSITION_GRAPH_TAB_SELECTED";
    private static final String EXTRA_SHOW_PERIOD_VALIDATION_AT_STARTUP = "EXTRA_SHOW_PERIOD_VALIDATION_AT_STARTUP";
    /**
     * Spinner positions: 0 is the euro graph and 1 the energy graph. getCurrentUrl, sendTag and
     * getDisplayableValueFunctionOfGraphType compare against these same numbers written as
     * literals.
     */
    public static final int EUROS_GRAPH_SPINNER_POS = 0;
    public static final int WATT_GRAPH_SPINNER_POS = 1;
    /**
     * Index of the first interval tab. While it is selected, clicks are parsed as single-day items
     * and shown in the simple panel rather than in the legend list.
     */
    private static final int POS_PAST_DAY_ITEM = 0;

    /**
     * Legend rows are found by id name, built from this prefix plus 0 to MAX_PERIOD_LEGEND - 1.
     * Ids missing from the layout are skipped, so the list can hold fewer than seven rows.
     */
    private static final String XML_ID_PREFIX_PERIOD_LEGEND = "legend_period_item";
    private static final int MAX_PERIOD_LEGEND = 7;

    /**
     * Filled by initFields in id order. Row i shows the i-th period of a clicked bar.
     */
    private final List<PeriodGraphItem> listLegendPeriods = new ArrayList<>();
    private UsagesDecompositionViewModel usagesDecompositionViewModel;

    // primary Spinner
    private Spinner spinnerFull;
    /**
     * Smaller spinner, used when the validation button shares the header. updateHeaderIfNeeded
     * makes one of the two spinners visible and assigns it to typeSpinner.
     */
    private Spinner spinnerSmall;
    private Button verificationPeriod;
    private TextView descriptionRecalculationTv;

    private Group periodDetailGroup;
    private Group periodSimpleGroup;
    private TextView descriptionTitleTv;
    private ImageView descriptionTitleIcon;
    private TextView descriptionDescriptionTv;
    private TextView descriptionSummedTv;
    /**
     * Set when the validation dialog is requested before suitable data exists. The next delivery
     * from the view model clears it and tries again.
     */
    private boolean shouldShowValidationPopupOnDataLoaded = false;
    /**
     * True when the latest decomposition needs recalculation. updateRecalculationViewBehaviour
     * reads it together with expert mode and the selected tab.
     */
    private boolean shouldShowRecalculationView;

    public enum DecompositionGraphType {
        EUROS,
        WATT
    }

    /**
     * This class reads the graph type and the startup-popup flag back from these arguments. The
     * graph type sets the initial spinner position through getInitialGraphTypeToDisplay.
     */
    public static DecompositionGraphFragment newInstance(String label, DecompositionGraphType typeToDisplay, int
            graphTabToDisplay, boolean shouldShowValidationPopupOnStart) {
        DecompositionGraphFragment decompositionGraphFragment = new DecompositionGraphFragment();
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putSerializable(EXTRA_GRAPH_TYPE, typeToDisplay);
        args.putSerializable(EXTRA_GRAPH_TAB_SELECTED, graphTabToDisplay);
        args.putSerializable(EXTRA_SHOW_PERIOD_VALIDATION_AT_STARTUP, shouldShowValidationPopupOnStart);
        decompositionGraphFragment.setArguments(args);
        return decompositionGraphFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_decomposition_graph, container, false);
        // Inflating with a non-null root attaches the details panel inside the detail_panel
        // container, where initFields later finds its views.
        inflater.inflate(R.layout.layout_decomposition_graph_details_panel, view != null ? view.findViewById(R.id.detail_panel) : null);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so fragments of the same activity share this view model instance
        // and it outlives this fragment's view.
        usagesDecompositionViewModel = new ViewModelProvider(requireActivity(),
                DecompositionViewModelFactory.getFactory())
                .get(UsagesDecompositionViewModel.class);
        usagesDecompositionViewModel.observeUsagesDecomposition()
                .observe(getViewLifecycleOwner(), usage -> {
                    updateHeaderIfNeeded(usage);
                    // A pending popup request is consumed once here. showPeriodValidatorDialog
                    // sets the flag again if the new data is missing or already validated by the
                    // user.
                    if (shouldShowValidationPopupOnDataLoaded) {
                        shouldShowValidationPopupOnDataLoaded = false;
                        showPeriodValidatorDialog();
                    }
                });
    }


    @Override
    public void onResume() {
        // Reloads the graph when the inherited paused flag is set, before the superclass resume
        // runs.
        if (isGraphPaused.get()) {
            updateGraphView(getCurrentUrl());
        }
        super.onResume();
    }

    /**
     * Sends one analytics event naming mode, unit and interval. For example, expert mode with
     * spinner position 1 on the week tab gives Mode_expert/Graphe_decomposition/kWh/7jours. It
     * returns without sending if there is no context, tab row or spinner, or if no tab is
     * selected. Tab names other than the four listed, and spinner positions other than 0 and 1,
     * send nothing.
     */
    public void sendTag() {
        Context context = getContext();
        if (context == null || intervalTab == null || typeSpinner == null)
            return;
        if (intervalTab.getSelectedTabPosition() < 0 || intervalTab.getSelectedTabPosition() >= Constants
                .CONSUMPTION_GRAPH_TAB.length)
            return;

        int spinnerValue = typeSpinner.getSelectedItemPosition();
        String tabName = Constants.DECOMPOSITION_GRAPH_TAB[intervalTab.getSelectedTabPosition()];
        boolean expertMode = PreferencesUtils.getInstance().isUserExpertModeOn(context);
        switch (tabName) {
            case "yesterday":
                if (spinnerValue == 0) {
                    AnalyticsUtil.sendEvent(expertMode ? "Mode_expert/Graphe_decomposition/euro/24h"
                                    : "Mode_standard/Graphe_decomposition/euro/24h",
                            "Decomposition_usages");
                } else if (spinnerValue == 1) {
                    AnalyticsUtil.sendEvent(expertMode ? "Mode_expert/Graphe_decomposition/kWh/24h"
                                    : "Mode_standard/Graphe_decomposition/kWh/24h",
                            "Decomposition_usages");
                }
                break;

            case "week":
                if (spinnerValue == 0) {
                    AnalyticsUtil.sendEvent(expertMode ? "Mode_expert/Graphe_decomposition/euro/7jours"
                                    : "Mode_standard/Graphe_decomposition/euro/7jours",
                            "Decomposition_usages");
                } else if (spinnerValue == 1) {
                    AnalyticsUtil.sendEvent(expertMode ? "Mode_expert/Graphe_decomposition/kWh/7jours"
                                    : "Mode_standard/Graphe_decomposition/kWh/7jours", "Decomposition_usages");
                }
                break;

            case "month":
                if (spinnerValue == 0) {
                    AnalyticsUtil.sendEvent(expertMode ? "Mode_expert/Graphe_decomposition/euro/30jours"
                                    : "Mode_standard/Graphe_decomposition/euro/30jours",
                            "Decomposition_usages");
                } else if (spinnerValue == 1) {
                    AnalyticsUtil.sendEvent(expertMode ? "Mode_expert/Graphe_decomposition/kWh/30jours"
                                    : "Mode_standard/Graphe_decomposition/kWh/30jours",
                            "Decomposition_usages");
                }
                break;

            case "year":
                if (spinnerValue == 0) {
                    AnalyticsUtil.sendEvent(expertMode ? "Mode_expert/Graphe_decomposition/euro/12mois"
                                    : "Mode_standard/Graphe_decomposition/euro/12mois",
                            "Decomposition_usages");
                } else if (spinnerValue == 1) {
                    AnalyticsUtil.sendEvent(expertMode ? "Mode_expert/Graphe_decomposition/kWh/12mois"
                                    : "Mode_standard/Graphe_decomposition/kWh/12mois",
                            "Decomposition_usages");
                }
                break;
        }
    }

    @Override
    protected void initFields(View view) {
        super.initFields(view);

        // Tabs are built and the first one is selected here. Later code, such as getCurrentUrl,
        // indexes DECOMPOSITION_GRAPH_TAB by the selected position and needs a valid index.
        initializeDurationTab();

        spinnerFull = view.findViewById(R.id.graph_type_spinner_full);
        spinnerSmall = view.findViewById(R.id.graph_type_spinner_small);
        verificationPeriod = view.findViewById(R.id.graph_type_validator);
        descriptionRecalculationTv = view.findViewById(R.id.decomposition_period_recalculation);
        configureSpinners();

        periodDetailGroup = view.findViewById(R.id.period_detail_panel_group);
        periodSimpleGroup = view.findViewById(R.id.period_simple_panel_group);
        descriptionTitleTv = view.findViewById(R.id.period_title);
        descriptionTitleIcon = view.findViewById(R.id.period_icon);
        descriptionDescriptionTv = view.findViewById(R.id.period_description);
        descriptionSummedTv = view.findViewById(R.id.period_description_summed);

        // Cleared first so that a repeated call does not append rows a second time.
        listLegendPeriods.clear();

        for (int i = 0; i < MAX_PERIOD_LEGEND; i++) {
            int widgetId = getPeriodLegendWidgetId(i);
            // getIdentifier returns 0 for a name with no id resource, so such slots are skipped.
            if (widgetId > 0)
                listLegendPeriods.add((PeriodGraphItem) view.findViewById(widgetId));
        }

        verificationPeriod.setOnClickListener(v -> showPeriodValidatorDialog());
        // With no data yet, the header shows the full spinner and hides the validation button.
        updateHeaderIfNeeded(null);

        if (getArguments() != null) {
            boolean shouldShowValidationPopup = getArguments().getBoolean(EXTRA_SHOW_PERIOD_VALIDATION_AT_STARTUP,
                    false);

            // The popup does not open here. The request waits for a data delivery in the observer
            // set up in onActivityCreated.
            if (shouldShowValidationPopup) {
                shouldShowValidationPopupOnDataLoaded = true;
            }
        }
    }

    /**
     * Called by the web graph's JavaScript with the clicked element as JSON. Bridge calls arrive
     * off the main thread, so the work is posted to the UI thread, and any parsing or view error
     * is logged instead of thrown.
     */
    @JavascriptInterface
    @Override
    public void setJSOnClickedEvent(String clickedEventValue) {
        if (getActivity() != null)
            runOnUiThread(() -> {
                try {
                    updateDetailPanelContent(clickedEventValue);
                } catch (Exception exception) {
                    Crashlytics.logException(exception);
                }
            });
    }

    private void configureSpinners() {

        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Hides the previous graph's details before loading the URL for the new unit. The
                // analytics event is sent only while the fragment is visible to the user.
                showGraphDetailPanel(false);
                updateGraphView(getCurrentUrl());
                if (isVisible() && getUserVisibleHint()) {
                    sendTag();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };

        // Both spinners share one listener, so whichever one is typeSpinner reloads the graph.
        spinnerFull.setOnItemSelectedListener(itemSelectedListener);
        spinnerSmall.setOnItemSelectedListener(itemSelectedListener);

        // Both spinners start on the unit from the arguments, so either can become typeSpinner
        // with a matching initial choice.
        spinnerFull.setSelection(getInitialGraphPositionToDisplay());
        spinnerSmall.setSelection(getInitialGraphPositionToDisplay());
    }

    // Legend widgets are looked up by their XML id name, e.g. "legend_period_item0"
    private int getPeriodLegendWidgetId(int posInListLegend) {
        String idName = XML_ID_PREFIX_PERIOD_LEGEND + posInListLegend;
        return getResources().getIdentifier(idName, "id", getContext().getPackageName());
    }

    /**
     * Chooses the header from the latest data. Expert mode with data not yet validated by the user
     * shows the small spinner plus the validation button; anything else, including null data,
     * shows only the full spinner. It returns early before initFields has found the views, and it
     * also refreshes the recalculation notice from the data's flag.
     */
    private void updateHeaderIfNeeded(@Nullable UsagesDecomposition usagesDecomposition) {
        if (spinnerSmall == null || spinnerFull == null || verificationPeriod == null) {
            return;
        }

        // Everything is hidden first so that only the chosen spinner, and the button when needed,
        // end up visible.
        spinnerFull.setVisibility(View.GONE);
        spinnerSmall.setVisibility(View.GONE);
        verificationPeriod.setVisibility(View.GONE);

        if (usagesDecomposition != null
                && PreferencesUtils.getInstance().isUserExpertModeOn(getContext())
                && !usagesDecomposition.updatedByUser) {
            // Changing typeSpinner changes which selection getCurrentUrl, sendTag and value
            // formatting read.
            typeSpinner = spinnerSmall;
            verificationPeriod.setVisibility(View.VISIBLE);
        } else {
            typeSpinner = spinnerFull;
        }

        shouldShowRecalculationView = usagesDecomposition != null && usagesDecomposition.needToBeRecalculate;
        updateRecalculationViewBehaviour();

        typeSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the dialog only when data exists and the user has not yet validated it. Otherwise it
     * sets the pending flag so the observer retries on the next delivery. It does nothing before
     * onActivityCreated has obtained the view model.
     */
    private void showPeriodValidatorDialog() {
        if (usagesDecompositionViewModel != null) {
            UsagesDecomposition usage = usagesDecompositionViewModel.observeUsagesDecomposition().getValue();
            if (usage != null && !usage.updatedByUser) {
                PeriodValidatorDialogFragment.showPeriodValidatorDialog(getChildFragmentManager());
            } else {
                shouldShowValidationPopupOnDataLoaded = true;
            }
        }
    }

    /**
     * An empty payload or a missing tab row hides the panel. The first tab sends a single-day JSON
     * shape and the other tabs a per-type shape, so the selected tab decides which class Gson
     * parses into.
     */
    private void updateDetailPanelContent(String clickedEventValue) {
        if (intervalTab == null || TextUtils.isNullOrEmpty(clickedEventValue)) {
            showGraphDetailPanel(false);
            return;
        }

        if (intervalTab.getSelectedTabPosition() == POS_PAST_DAY_ITEM) {
            periodDetailGroup.setVisibility(View.GONE);
            periodSimpleGroup.setVisibility(View.VISIBLE);
            DecompositionDayGraphItem item = new Gson().fromJson(clickedEventValue, DecompositionDayGraphItem.class);
            showPastDayClickedLegend(item);
        } else {
            periodDetailGroup.setVisibility(View.VISIBLE);
            periodSimpleGroup.setVisibility(View.GONE);
            DecompositionByTypeGraphItem decompositionGraphItem = new Gson().fromJson(clickedEventValue,
                    DecompositionByTypeGraphItem.class);
            showUsagesDecompositionForClickedPeriod(decompositionGraphItem);
        }
    }

    private void showPastDayClickedLegend(@Nullable DecompositionDayGraphItem decompositionGraphItem) {

        Context context = getContext();

        // The panel is hidden first, so every early return below leaves it hidden.
        showGraphDetailPanel(false);

        if (decompositionGraphItem == null
                || context == null
                || descriptionTitleIcon == null
                || descriptionTitleTv == null
                || descriptionDescriptionTv == null)
            return;

        DecompositionDayGraphItem.DecompositionPeriodObject item;

        // The clicked value takes priority; lastValue is used when the graph reports no specific
        // click.
        if (decompositionGraphItem.clickedValue != null) {
            item = decompositionGraphItem.clickedValue;
        } else {
            item = decompositionGraphItem.lastValue;
        }

        if (item == null)
            return;

        // One color, chosen from the period's type, tints the title text, the icon and the value
        // spans.
        final int drawableColor = getResources().getColor(DecompositionFragment.getColorForType(getContext(),
                item.name));

        descriptionTitleIcon.setImageResource(PieSlice.getDrawableFromPeriodType(item.name));

        descriptionTitleTv.setText(DecompositionFragment.getDisplayableType(context, item.name));
        descriptionTitleTv.setTextColor(drawableColor);

        // SRC_ATOP paints the color only over the icon's opaque pixels.
        descriptionTitleIcon.setColorFilter(drawableColor, PorterDuff.Mode.SRC_ATOP);

        // The message takes the start date and the start and end clock times in 24-hour format.
        SpannableString messageText = new SpannableString(
                getString(R.string.decomposition_period_message,
                        DateUtils.formatDateToString(item.start),
                        DateUtils.formatTimeToString(new DateTime(item.start),
                                DateUtils.TimeFormatType.H24),
                        DateUtils.formatTimeToString(new DateTime(item.end),
                                DateUtils.TimeFormatType.H24)));

        SpannableString priceSectionText = DecompositionFragment.buildSliceValueSpannable(
                ConversionUtils.formatPriceToString(getContext(), item.totalPrice), drawableColor);

        SpannableString energySectionTitle = new SpannableString(
                " " + getString(R.string.decomposition_period_consumption_detail) + " ");

        SpannableString energySectionText = DecompositionFragment.buildSliceValueSpannable(
                ConversionUtils.formatConsumptionToString(context, item.energyConsumedTotal), drawableColor);

        // Clears any transformation method on the view so the spanned text appears exactly as
        // built.
        descriptionDescriptionTv.setTransformationMethod(null);
        descriptionDescriptionTv.setText(android.text.TextUtils.concat(messageText,
                "\n",
                priceSectionText,
                energySectionTitle,
                energySectionText));

        showGraphDetailPanel(true);
    }

    /**
     * Puts the clicked bar's periods into the legend rows. Null input, a missing summary view, or
     * a payload with neither a clicked nor a last value leaves the panel hidden.
     */
    private void showUsagesDecompositionForClickedPeriod(DecompositionByTypeGraphItem graphItem) {
        showGraphDetailPanel(false);

        if (graphItem == null || descriptionSummedTv == null) {
            showGraphDetailPanel(false);
            return;
        }
        if (graphItem.clickedValue == null && graphItem.lastValue == null) {
            showGraphDetailPanel(false);
            return;
        }

        DecompositionByTypeGraphItem.DecompositionSelectedValue clickedElement = graphItem.clickedValue != null ?
                graphItem.clickedValue : graphItem.lastValue;
        List<DecompositionByTypeGraphItem.DecompositionByTypeObject> periods = clickedElement.periods;
        long clickedTime = clickedElement.time;

        // The tab name chooses the date format and the title string; the year tab has its own
        // title wording.
        String type = Constants.DECOMPOSITION_GRAPH_TAB[intervalTab.getSelectedTabPosition()];

        // time is given in seconds
        String date = DateUtils.parseHousingComparatorGraphDate(getContext(), type, new DateTime(clickedTime * 1000L));

        if (!"year".equalsIgnoreCase(type)) {
            descriptionSummedTv.setText(getString(R.string.decomposition_period_biggest_consumption_title, date));
        } else {
            descriptionSummedTv.setText(getString(R.string.decomposition_period_biggest_consumption_title_year, date));
        }

        // Periods fill rows in order, and periods beyond the row count are ignored. Unused rows
        // become INVISIBLE, so they keep their space. With 3 periods and 7 rows, rows 0 to 2 are
        // filled and rows 3 to 6 hidden. A null list leaves the panel hidden.
        if (periods != null) {
            int index = 0;
            for (DecompositionByTypeGraphItem.DecompositionByTypeObject period : periods) {
                if (index < listLegendPeriods.size()) {
                    PeriodGraphItem item = listLegendPeriods.get(index);
                    // Values are formatted through getDisplayableValueFunctionOfGraphType, so they
                    // follow the unit selected in typeSpinner.
                    item.configure(period, this::getDisplayableValueFunctionOfGraphType);
                    item.setVisibility(View.VISIBLE);
                    index++;
                }
            }

            if (index < listLegendPeriods.size()) {
                for (int i = index; i < listLegendPeriods.size(); i++) {
                    listLegendPeriods.get(i)
                            .setVisibility(View.INVISIBLE);
                }
            }
            showGraphDetailPanel(true);
        }
    }

    /**
     * Position 0 formats the number as a price. Any other position, or no spinner yet, formats it
     * as consumption.
     */
    private String getDisplayableValueFunctionOfGraphType(float rawNumber) {
        if (typeSpinner != null && typeSpinner.getSelectedItemPosition() == 0) {
            return ConversionUtils.formatPriceToString(getContext(), rawNumber);
        }
        return ConversionUtils.formatConsumptionToString(getContext(), rawNumber);
    }

    /**
     * Each tab's text comes from the string resource named after the tab plus "_time". Its tag
     * holds the id of the string named exactly after the tab, and getIdentifier gives 0 when a
     * name is missing.
     */
    private void initializeDurationTab() {
        if (getContext() != null) {
            intervalTab.removeAllTabs();
            for (String tabName : Constants.DECOMPOSITION_GRAPH_TAB) {
                TabLayout.Tab tab;
                tab = intervalTab.newTab();
                tab.setText(getResources().getIdentifier(tabName.concat("_time"), "string", getContext()
                        .getPackageName()));
                tab.setTag(getResources().getIdentifier(tabName, "string", getContext().getPackageName()));
                intervalTab.addTab(tab);
            }
            // Select the first tab.
            TabLayout.Tab startTab = intervalTab.getTabAt(0);
            // The first tab is selected before the listener is added, so this initial selection
            // neither reloads the graph nor sends analytics.
            if (startTab != null) {
                startTab.select();
            }
            intervalTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // A tab change shows the detail panel, updates the recalculation notice for
                    // the new tab, reloads the graph and sends analytics.
                    showGraphDetailPanel(true);

                    updateRecalculationViewBehaviour();
                    updateGraphView(getCurrentUrl());
                    sendTag();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
        // Runs even without a context. Selecting the tab that is already selected only reaches
        // onTabReselected, which does nothing.
        TabLayout.Tab startTab = intervalTab.getTabAt(0);
        if (startTab != null) {
            startTab.select();
        }
    }

    private String getCurrentUrl() {
        // Indexes the tab-name array by the selected position, so a tab must be selected.
        String tab = Constants.DECOMPOSITION_GRAPH_TAB[intervalTab.getSelectedTabPosition()];
        // Only position 1 requests the consumption graph; position 0, or no spinner, gives the
        // spending graph. User and subscription ids come from preferences.
        if (typeSpinner != null && typeSpinner.getSelectedItemPosition() == 1) {
            return ConfigApi.getUsagesDecompositionConsumptionGraphUrl(
                    PreferencesUtils.getInstance().getUserId(getContext()),
                    PreferencesUtils.getInstance().getSubscriptionId(getContext()),
                    tab);
        } else {
            return ConfigApi.getUsagesDecompositionSpendingGraphUrl(
                    PreferencesUtils.getInstance().getUserId(getContext()),
                    PreferencesUtils.getInstance().getSubscriptionId(getContext()),
                    tab);
        }
    }

    /**
     * The notice shows only in expert mode, on the yesterday tab, when the data asked for
     * recalculation. Both header updates and tab changes call this method, so the notice follows
     * either kind of change.
     */
    private void updateRecalculationViewBehaviour() {
        String selectedTab = Constants.DECOMPOSITION_GRAPH_TAB[intervalTab.getSelectedTabPosition()];
        if (PreferencesUtils.getInstance().isUserExpertModeOn(getContext()) &&
                "yesterday".equals(selectedTab) &&
                shouldShowRecalculationView) {
            descriptionRecalculationTv.setVisibility(View.VISIBLE);
        } else {
            descriptionRecalculationTv.setVisibility(View.GONE);
        }
    }

    /**
     * Falls back to EUROS when there are no arguments or no type is stored.
     */
    private DecompositionGraphType getInitialGraphTypeToDisplay() {
        DecompositionGraphType defaultValue = DecompositionGraphType.EUROS;
        if (getArguments() != null && getArguments().getSerializable(EXTRA_GRAPH_TYPE) != null) {
            DecompositionGraphType typeToDisplay = (DecompositionGraphType) getArguments().getSerializable
                    (EXTRA_GRAPH_TYPE);
            if (typeToDisplay != null) {
                defaultValue = typeToDisplay;
            }
        }
        return defaultValue;
    }

    /**
     * Maps the type to its spinner position: WATT gives 1, anything else gives 0.
     */
    private int getInitialGraphPositionToDisplay() {
        if (getInitialGraphTypeToDisplay() == DecompositionGraphType.WATT) {
            return WATT_GRAPH_SPINNER_POS;
        } else {
            return EUROS_GRAPH_SPINNER_POS;
        }
    }
}
