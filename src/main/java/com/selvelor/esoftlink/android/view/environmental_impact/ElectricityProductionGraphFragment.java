/*
 * Shows electricity production by energy source as a web graph, with tabs for the time interval
 * and five legend items for solar, hydraulic, nuclear, thermal and wind. Selecting a tab builds
 * the URL for that interval and reloads the graph; once it loads, all legend items are enabled and
 * the detail panel appears. Tapping a legend item calls the page's legendClickHandler with that
 * item's energy type value and switches the item's state. The page reports the clicked or latest
 * point as JSON through setJSOnClickedEvent. Those values are turned into per-source percentages
 * and written to the items, and the totals add up only the enabled items.
 */
package com.selvelor.esoftlink.android.view.environmental_impact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.PercentUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.environmental_impact.widgets.EnergyGraphItemView;
import com.selvelor.esoftlink.android.view.graph.fragment.GraphFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ElectricityProductionGraphFragment extends GraphFragment {

    private TextView sumProductionTextView;
    private TextView percentProductionTextView;
    private EnergyGraphItemView energyItemSolar;
    private EnergyGraphItemView energyItemHydraulic;
    private EnergyGraphItemView energyItemNuclear;
    private EnergyGraphItemView energyItemThermal;
    private EnergyGraphItemView energyItemEolian;

    /**
     * Stores the description in the arguments bundle under "label", which the system keeps when it
     * re-creates the fragment.
     */
    public static ElectricityProductionGraphFragment newInstance(String description) {
        ElectricityProductionGraphFragment fragmentFirst = new ElectricityProductionGraphFragment();
        Bundle args = new Bundle();
        args.putString("label", description);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_production_electricity_graph, container, false);
        // The details panel layout is inflated into the detail_panel container; a non-null root
        // attaches it there, while a null root would leave the inflated panel detached and unused.
        LinearLayout eslPlaceHolder = view != null ? view.findViewById(R.id.detail_panel) : null;
        inflater.inflate(R.layout.layout_electricity_production_graph_details_panel, eslPlaceHolder);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        // The total views are bound after super.onViewCreated; refreshTotalValues writes into
        // them.
        sumProductionTextView = view.findViewById(R.id.energy_item_total_sum);
        percentProductionTextView = view.findViewById(R.id.energy_item_total_percent);
    }

    @Override
    protected void initFields(@NonNull View view) {
        super.initFields(view);
        initializeDurationTab();
        // The info message is visible by default; switchToFullScreenView hides it.
        graphInfoMessage.setVisibility(View.VISIBLE);
        energyItemSolar = view.findViewById(R.id.energy_item_solar);
        energyItemHydraulic = view.findViewById(R.id.energy_item_hydraulic);
        energyItemNuclear = view.findViewById(R.id.energy_item_nuclear);
        energyItemThermal = view.findViewById(R.id.energy_item_thermal);
        energyItemEolian = view.findViewById(R.id.energy_item_eolian);

        // Each item gets its energy type, whose value later names the series passed to
        // legendClickHandler.
        energyItemSolar.configure(EnergyGraphItemView.EnergyType.SOLAR);
        energyItemHydraulic.configure(EnergyGraphItemView.EnergyType.HYDRAULIC);
        energyItemNuclear.configure(EnergyGraphItemView.EnergyType.NUCLEAR);
        energyItemThermal.configure(EnergyGraphItemView.EnergyType.THERMAL);
        energyItemEolian.configure(EnergyGraphItemView.EnergyType.EOLIAN);
        manageClickEventOnEnergyItem(energyItemSolar, energyItemHydraulic, energyItemNuclear, energyItemThermal, energyItemEolian);
    }

    public void switchToFullScreenView() {
        graphInfoMessage.setVisibility(View.GONE);
    }

    /**
     * Gives every item the same toggle rule: a disabled item can always be switched, while an
     * enabled item can be switched only if more than one item is enabled, so the last enabled item
     * stays enabled.
     */
    private void manageClickEventOnEnergyItem(EnergyGraphItemView... energyGraphItemViews) {
        if (energyGraphItemViews == null) {
            return;
        }

        for (EnergyGraphItemView energyGraphItemView : energyGraphItemViews) {
            energyGraphItemView.setOnClickListener(v -> {
                // Example: with solar alone enabled the count is 1, so tapping solar does nothing;
                // with solar and wind enabled, tapping solar calls the page, switches solar's
                // state and recomputes the totals.
                if (energyGraphItemView.isViewDisabled() || (countNumberOfEnabledGraphItemView(energyGraphItemViews) > 1 && !energyGraphItemView.isViewDisabled())) {
                    executeJavascriptMethod(energyGraphItemView.getCurrentEnergyType().getValue());
                    energyGraphItemView.switchViewState();
                    refreshTotalValues(energyGraphItemViews);
                }
            });
        }
    }

    /**
     * Counts the items that are not disabled; a null array gives 0.
     */
    private int countNumberOfEnabledGraphItemView(EnergyGraphItemView... energyGraphItemViews) {
        int counter = 0;
        if (energyGraphItemViews != null) {
            for (EnergyGraphItemView energyGraphItemView : energyGraphItemViews) {
                if (!energyGraphItemView.isViewDisabled()) {
                    ++counter;
                }
            }
        }
        return counter;
    }

    @SuppressLint("NewApi")
    private void executeJavascriptMethod(String legendValue) {
        // evaluateJavascript exists from API 19 on; older versions run the same javascript: string
        // through loadUrl, and the NewApi lint warning is suppressed because of this runtime
        // check.
        if (Build.VERSION.SDK_INT >= 19) {
            graphView.evaluateJavascript(getJavascriptMethod(legendValue), null);
        } else {
            graphView.loadUrl(getJavascriptMethod(legendValue));
        }
    }

    private void enableEnergyItems(EnergyGraphItemView... energyGraphItemViews) {
        if (energyGraphItemViews == null) {
            return;
        }

        for (EnergyGraphItemView energyGraphItemView : energyGraphItemViews) {
            energyGraphItemView.enableView();
        }
    }

    /**
     * The energy type value is placed inside single quotes as the argument of the page's
     * legendClickHandler.
     */
    private String getJavascriptMethod(String methodName) {
        return "javascript:legendClickHandler('" + methodName + "');";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the graph for whichever tab is selected.
        updateGraphView(getCurrentUrl());
    }

    @Override
    public void onGraphLoaded(){
        // After each load, all five items are enabled again and the detail panel is shown.
        enableEnergyItems(energyItemSolar, energyItemHydraulic, energyItemNuclear, energyItemThermal, energyItemEolian);
        detailPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Annotated for calls from the page's JavaScript, which WebView makes on a thread other than
     * the UI thread, so updateContent posts its work to the UI thread. The payload is parsed with
     * Gson, and clickedValue is used when present, otherwise lastValue. Any exception, from bad
     * JSON or a missing value, is logged to Crashlytics.
     */
    @Override
    @JavascriptInterface
    public void setJSOnClickedEvent(final String electProdGraphItemStr) {
        try {
            final ElectProdGraphItem electProdGraphItem = new Gson().fromJson(electProdGraphItemStr, ElectProdGraphItem.class);
            updateContent((electProdGraphItem.clickedValue == null) ? electProdGraphItem.lastValue : electProdGraphItem.clickedValue);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void updateContent(final ElectProdGraphClickedItem electProdGraphClickedItem) {
        // Skips the update when the activity is gone or finishing or the fragment is detached,
        // since the page can call back at any time.
        if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
            getActivity().runOnUiThread(() -> {
                // The sum covers all five sources, enabled or not, and each percentage below is a
                // share of it.
                int sum = electProdGraphClickedItem.windValue + electProdGraphClickedItem.solarValue +
                        electProdGraphClickedItem.nuclearValue + electProdGraphClickedItem.fossilValue + electProdGraphClickedItem.hydroValue;

                // The order solar, hydro, nuclear, fossil, wind fixes the indices 0 to 4 that are
                // read back below.
                final List<Float> listOfPercent = new ArrayList<>();

                listOfPercent.add(PercentUtils.percent(electProdGraphClickedItem.solarValue, sum));
                listOfPercent.add(PercentUtils.percent(electProdGraphClickedItem.hydroValue, sum));
                listOfPercent.add(PercentUtils.percent(electProdGraphClickedItem.nuclearValue, sum));
                listOfPercent.add(PercentUtils.percent(electProdGraphClickedItem.fossilValue, sum));
                listOfPercent.add(PercentUtils.percent(electProdGraphClickedItem.windValue, sum));

                // The float shares are turned into integer percentages by PercentUtils, and the
                // result is read through the same indices.
                final List<AtomicInteger> percentages = PercentUtils.computePercentagesWithSumEqualsTo100(listOfPercent);

                energyItemSolar.setValues(electProdGraphClickedItem.solarValue, percentages.get(0).get());
                energyItemHydraulic.setValues(electProdGraphClickedItem.hydroValue, percentages.get(1).get());
                energyItemNuclear.setValues(electProdGraphClickedItem.nuclearValue, percentages.get(2).get());
                energyItemThermal.setValues(electProdGraphClickedItem.fossilValue, percentages.get(3).get());
                energyItemEolian.setValues(electProdGraphClickedItem.windValue, percentages.get(4).get());

                // A failure while totalling is logged, and the per-item values already written
                // stay in place.
                try {
                    refreshTotalValues(energyItemSolar, energyItemHydraulic, energyItemNuclear, energyItemThermal, energyItemEolian);
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }

            });
        }
    }

    /**
     * Sums MW values and percentages over the enabled items only. Example: with solar at 100 MW
     * and 20%, nuclear at 400 MW and 80%, and nuclear disabled, the totals show 100 MW and 20%.
     */
    private void refreshTotalValues(EnergyGraphItemView... energyGraphItemViews) {
        // Needs an attached activity and a context, because getString and the production formatter
        // use them.
        if (getActivity() != null && getContext() != null) {
            int sumOfkW = 0;
            int sumOfPercent = 0;
            for (EnergyGraphItemView energyGraphItemView : energyGraphItemViews) {
                sumOfkW += energyGraphItemView.isViewDisabled() ? 0 : energyGraphItemView.getValueInMW();
                sumOfPercent += energyGraphItemView.isViewDisabled() ? 0 : energyGraphItemView.getValueAsPercent();
            }
            sumProductionTextView.setText(ConversionUtils.formatElecProductionToString(getContext(), sumOfkW));
            percentProductionTextView.setText(getString(R.string.percent_value, String.valueOf(sumOfPercent)));
        }
    }

    /**
     * Rebuilds the tabs from Constants.ELECTRICITY_PRODUCTION_GRAPH_TAB, looking resources up by
     * name through getIdentifier, which yields 0 when no resource matches. Each entry's "_time"
     * string is the tab label, and the entry's own string id is the tag.
     */
    private void initializeDurationTab() {

        if (getContext() != null) {

            intervalTab.removeAllTabs();

            // Tabs are added in array order, so a tab's position is the index that getCurrentUrl
            // and sendTag read.
            for (String shortDescription : Constants.ELECTRICITY_PRODUCTION_GRAPH_TAB) {
                TabLayout.Tab tab = intervalTab.newTab();
                tab.setText(getResources().getIdentifier(shortDescription.concat("_time"), "string", getContext().getPackageName()));
                tab.setTag(getResources().getIdentifier(shortDescription, "string", getContext().getPackageName()));
                intervalTab.addTab(tab);
            }

            intervalTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Selecting a tab shows the detail panel, loads the URL for the new interval
                    // and sends that interval's analytics event.
                    showGraphDetailPanel(true);
                    updateGraphView(getCurrentUrl());
                    ElectricityProductionGraphFragment.this.sendTag();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }

        // Initial tab must be 24h on creation of view !
        TabLayout.Tab firstTab = intervalTab.getTabAt(0);
        // Runs even when the context was null and the tabs were not rebuilt; getTabAt returns null
        // when no tab exists.
        if (firstTab != null) {
            firstTab.select();
        }
    }

    private String getCurrentUrl() {
        // Maps the selected position back to the array entry its tab was built from and sends that
        // entry as the duration, together with the stored user id.
        String shortDuration = Constants.ELECTRICITY_PRODUCTION_GRAPH_TAB[intervalTab.getSelectedTabPosition()];
        int userId = PreferencesUtils.getInstance().getUserId(getContext());
        return ConfigApi.getElectricityProductionUrl(userId, shortDuration);
    }

    /**
     * Gson fills these fields from JSON keys of the same names; clickedValue is null when the page
     * sends no such key.
     */
    private static class ElectProdGraphItem {
        @Override
        public String toString() {
            return "ElectProdGraphItem{" +
                    "lastValue=" + lastValue +
                    ", clickedValue=" + clickedValue +
                    '}';
        }

        ElectProdGraphClickedItem lastValue;
        ElectProdGraphClickedItem clickedValue;

    }

    /**
     * Keys missing from the JSON leave these ints at 0, so an absent source counts as zero
     * production.
     */
    private static class ElectProdGraphClickedItem {
        @Override
        public String toString() {
            return "ElectProdGraphClickedItem{" +
                    "windValue=" + windValue +
                    ", solarValue=" + solarValue +
                    ", nuclearValue=" + nuclearValue +
                    ", fossilValue=" + fossilValue +
                    ", hydroValue=" + hydroValue +
                    '}';
        }

        int windValue;
        int solarValue;
        int nuclearValue;
        int fossilValue;
        int hydroValue;
    }

    /**
     * Sends one event per interval, with the path chosen by the expert-mode preference. Positions
     * 0 to 3 match the four event names, and any other position sends nothing. Returns early when
     * there is no context or the tab layout is not bound yet.
     */
    public void sendTag() {
        Context ctx = this.getContext();
        if (ctx == null || intervalTab == null) {
            return;
        }

        boolean isExpert = PreferencesUtils.getInstance().isUserExpertModeOn(ctx);
        switch (intervalTab.getSelectedTabPosition()) {
            case 0:
                AnalyticsUtil.sendEvent(isExpert ? "Mode_expert/Graphe_production/24h" : "Mode_standard/Graphe_production/24h", "RTE_CO2");
                break;
            case 1:
                AnalyticsUtil.sendEvent(isExpert ? "Mode_expert/Graphe_production/7jours" : "Mode_standard/Graphe_production/7jours", "RTE_CO2");
                break;
            case 2:
                AnalyticsUtil.sendEvent(isExpert ? "Mode_expert/Graphe_production/30jours" : "Mode_standard/Graphe_production/30jours", "RTE_CO2");
                break;
            case 3:
                AnalyticsUtil.sendEvent(isExpert ? "Mode_expert/Graphe_production/12mois" : "Mode_standard/Graphe_production/12mois", "RTE_CO2");
                break;
            default:
        }

    }

}
