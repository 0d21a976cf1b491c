/*
 * Shows a web graph of how consumption changed over a period the user picks from tabs, plus a
 * detail panel for the point they click. Choosing a tab builds a URL from the stored user id, the
 * subscription id and the tab key, then reloads the graph through updateGraphView, which sets
 * loadedWithError back to true. The page sends each click back as JSON through
 * setJSOnClickedEvent. That JSON is parsed into graphJSONValues on the UI thread, and
 * updateGraphDetailPanel then builds the title and explanation from string resources chosen by the
 * tab key. onGraphLoaded shows the no-data view unless a click event arrived after the load began
 * and the parsed data has a value.
 */
package com.selvelor.esoftlink.android.view.graph.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.style.CustomTypefaceSpan;
import com.selvelor.esoftlink.android.view.graph.json.ConsumptionChangesGraphJsonParsing;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumptionChangesGraphFragment extends GraphFragment {
    /**
     * Holds the last parsed click payload, read by the detail panel and by onGraphLoaded. It is
     * never cleared, so values from an earlier load stay until the next successful parse.
     */
    private final ConsumptionChangesGraphJsonParsing graphJSONValues = new ConsumptionChangesGraphJsonParsing();
    /**
     * Together with intervalMax, this is the percentage band that counts as stable. It starts as
     * the day band and is overwritten for the selected tab by each getSituationComparisonCase
     * call.
     */
    int intervalMin = Constants.CONSUMPTION_DAY_CHANGES_INTERVAL[0];
    int intervalMax = Constants.CONSUMPTION_DAY_CHANGES_INTERVAL[1];
    private String name = "Atome-Widget conso voir plus";
    /**
     * Stays true from the start of each load until the page reports a click event; onGraphLoaded
     * treats true as no data.
     */
    private boolean loadedWithError = true;

    public ConsumptionChangesGraphFragment() {
    }

    /**
     * The title goes into the arguments bundle under "label", which the framework keeps when it
     * recreates the fragment.
     */
    public static ConsumptionChangesGraphFragment newInstance(String title) {
        ConsumptionChangesGraphFragment fragment = new ConsumptionChangesGraphFragment();
        Bundle bundle = new Bundle();
        bundle.putString("label", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the root view; the simple details layout is added into
        // detail_panel only when that container exists.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout ll = (LinearLayout) (rootView != null ? rootView.findViewById(R.id.detail_panel) : null);
        // Inflating with a null parent means the layout_ attributes on that layout's root are not
        // applied until addView gives it parameters.
        View infoView = getLayoutInflater().inflate(R.layout.layout_simple_graph_details_panel, null);
        if (ll != null) {
            ll.addView(infoView);
        }

        return rootView;
    }

    @Override
    protected void initFields(View fragmentView) {
        // Base setup runs first; initializeDurationTab then rebuilds the tabs and starts the first
        // graph load.
        super.initFields(fragmentView);
        initializeDurationTab();
        // This graph has no action button and no graph type choice, so both controls are hidden.
        fragmentView.findViewById(R.id.graph_button).setVisibility(View.GONE);

        typeSpinner = fragmentView.findViewById(R.id.graph_type_spinner);
        typeSpinner.setVisibility(View.GONE);
    }

    // set the view's duration tabs
    private void initializeDurationTab() {
        // Clearing first keeps tabs from piling up if initFields runs again on a new view.
        intervalTab.removeAllTabs();

        // Tab positions follow the order of CONSUMPTION_GRAPH_TAB, and getCurrentUrl indexes the
        // same array by the selected position, so the two must stay in step.
        for (String graphTabKey : Constants.CONSUMPTION_GRAPH_TAB) {
            TabLayout.Tab tab = intervalTab.newTab();
            // sub tab use string by adding _time
            tab.setText(getResources().getIdentifier(graphTabKey.concat("_time"),
                    "string", getContext().getPackageName()));
            // The tag is the resource id of the plain key string; getIdentifier returns 0 when no
            // such resource exists.
            tab.setTag(getResources().getIdentifier(graphTabKey,
                    "string", getContext().getPackageName()));
            intervalTab.addTab(tab);
        }

        // The first tab is selected before the listener is attached, so this selection triggers no
        // load; the explicit call at the end does the first load.
        TabLayout.Tab tab = intervalTab.getTabAt(0);
        if (tab != null) {
            tab.select();
        }

        intervalTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only a change of tab reloads; selecting the current tab again does nothing.
                showGraphDetailPanel(true);
                updateGraphView(getCurrentUrl());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        showGraphDetailPanel(true);
        updateGraphView(getCurrentUrl());
    }

    // get the graph's url
    private String getCurrentUrl() {
        // Needs a selected tab, because a position of -1 would be outside the array.
        String selectedTab = Constants.CONSUMPTION_GRAPH_TAB[intervalTab.getSelectedTabPosition()];
        // Every call also sends an analytics event for the tab, so loads from onResume are counted
        // as well as tab changes.
        String newGraphUrl = ConfigApi.getGraphConsumptionChangeUrl(PreferencesUtils.getInstance().getUserId(getContext()),
                PreferencesUtils.getInstance().getSubscriptionId(getContext()), selectedTab);

        // Analytics: send custom event
        if (selectedTab.equals("day")) {
            AnalyticsUtil.sendEvent("Graphe_evolution_conso/24h", "evolution_conso");
        } else if (selectedTab.equals("week")) {
            AnalyticsUtil.sendEvent("Graphe_evolution_conso/7jours", "evolution_conso");
        } else if (selectedTab.equals("month")) {
            AnalyticsUtil.sendEvent("Graphe_evolution_conso/30jours", "evolution_conso");
        } else if (selectedTab.equals("year")) {
            AnalyticsUtil.sendEvent("Graphe_evolution_conso/12mois", "evolution_conso");
        }

        return newGraphUrl;
    }

    @Override
    public void onResume() {
        // The graph is only reloaded when the fragment is both shown and marked visible to the
        // user.
        if (isVisible() && getUserVisibleHint()) {
            initializeGraphView(getView(), getCurrentUrl());
        }
        super.onResume();
    }

    @Override
    @JavascriptInterface
    public void setJSOnClickedEvent(final String result) {
        if (getActivity() != null) {
            loadedWithError = false;

            getActivity().runOnUiThread(() -> {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    graphJSONValues.parseJson(jsonObject);
                    updateGraphDetailPanel();
                } catch (JSONException e) {
                    // Malformed JSON leaves graphJSONValues and the panel as they were.
                    Log.e("ConsumptionChangesGraph", "Au error occurred while getting clicked item on graph", e);
                }
            });
        }
    }

    // update the display graph panel
    private void updateGraphDetailPanel() {
        // getView() is null once the view is gone; the panel update is then skipped.
        View fragmentView = getView();

        TextView detailTitle = (TextView)
                (fragmentView != null ? fragmentView.findViewById(R.id.graph_detail_title) : null);
        TextView detailExplained = (TextView)
                (fragmentView != null ? fragmentView.findViewById(R.id.graph_details) : null);

        if (detailExplained != null && detailTitle != null) {
            // The graph is shown before the branches below; only the no-value branch hides it
            // again.
            graphView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.INVISIBLE);
            showGraphDetailPanel(true);

            if (graphJSONValues.hasValue()) {
                // With a value but no consumption, the title is hidden and the explanation is
                // emptied but left visible.
                if (graphJSONValues.getData().getConsumption() != null) {
                    String panelTitleString = getPanelDetailTitleFormatted();
                    if (!TextUtils.isEmpty(panelTitleString)) {
                        detailTitle.setVisibility(View.VISIBLE);
                        detailTitle.setText(panelTitleString);
                    } else {
                        detailTitle.setVisibility(View.INVISIBLE);
                    }

                    detailExplained.setVisibility(View.VISIBLE);
                    String panelExplainedString = getPanelDetailExplainationFormatted();
                    if (panelExplainedString != null) {
                        Spannable spanPanelConsumption = new SpannableString(panelExplainedString);
                        // highlight formatted consumption in the text
                        int kWhCharacterSize = panelExplainedString.contains("kWh") ? 3 : 2;
                        int startFormattedConsumption = panelExplainedString.length() - kWhCharacterSize
                                - graphJSONValues.getData().getConsumption().toString().length() - 1;
                        int endFormattedConsumption = panelExplainedString.length();

                        spanPanelConsumption.setSpan(new RelativeSizeSpan(1.3f),
                                startFormattedConsumption, endFormattedConsumption, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        spanPanelConsumption.setSpan(new CustomTypefaceSpan("",
                                        FontUtils.getInstance().getMuseoSansRoundedSevenHundred()),
                                startFormattedConsumption, endFormattedConsumption, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The colour comes from the payload string; Color.parseColor throws
                        // IllegalArgumentException for a format it does not know.
                        spanPanelConsumption.setSpan(new ForegroundColorSpan(Color.parseColor(graphJSONValues.getData().getColor())),
                                startFormattedConsumption, endFormattedConsumption, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        detailExplained.setText(spanPanelConsumption, TextView.BufferType.SPANNABLE);
                    }

                } else {
                    detailTitle.setVisibility(View.INVISIBLE);
                    detailExplained.setText("");
                }
            } else {
                graphView.setVisibility(View.INVISIBLE);
                noDataView.setVisibility(View.VISIBLE);
                detailTitle.setVisibility(View.INVISIBLE);
                detailExplained.setVisibility(View.INVISIBLE);
            }
            fragmentView.refreshDrawableState();
        }
    }

    // get the panel detail's title
    private String getPanelDetailTitleFormatted() {
        String tabType = Constants.CONSUMPTION_GRAPH_TAB[intervalTab.getSelectedTabPosition()];
        // For a clicked point, the title comes from the per-tab title resource filled with the
        // point's date. Otherwise it is a fixed per-tab subtitle, and an unknown tab gives "",
        // which hides the title.
        if (graphJSONValues.getData().isSelectedValue()) {
            return getString(getContext().getResources().getIdentifier("consumption_graph_detail_energy_cons_title_".concat(tabType),
                    "string", getContext().getPackageName()), DateUtils.parseDate(getContext(), tabType, graphJSONValues.getData().getDateTime()));
        } else {
            switch (tabType) {
                case "day":
                    return getString(R.string.consumption_changes_day_subtitle);
                case "week":
                    return getString(R.string.consumption_changes_week_subtitle);
                case "month":
                    return getString(R.string.consumption_changes_month_subtitle);
                case "year":
                    return getString(R.string.consumption_changes_year_subtitle);
                default:
                    return "";
            }
        }
    }

    // get the situation comparison case
    private String getSituationComparisonCase(String tabType) {
        // An unknown tab key leaves the band from the previous call in place.
        switch (tabType) {
            case "day":
                intervalMin = Constants.CONSUMPTION_DAY_CHANGES_INTERVAL[0];
                intervalMax = Constants.CONSUMPTION_DAY_CHANGES_INTERVAL[1];
                break;
            case "week":
                intervalMin = Constants.CONSUMPTION_WEEK_CHANGES_INTERVAL[0];
                intervalMax = Constants.CONSUMPTION_WEEK_CHANGES_INTERVAL[1];
                break;
            case "month":
                intervalMin = Constants.CONSUMPTION_MONTH_CHANGES_INTERVAL[0];
                intervalMax = Constants.CONSUMPTION_MONTH_CHANGES_INTERVAL[1];
                break;
            case "year":
                intervalMin = Constants.CONSUMPTION_YEAR_CHANGES_INTERVAL[0];
                intervalMax = Constants.CONSUMPTION_YEAR_CHANGES_INTERVAL[1];
                break;

        }
        // Both bounds count as stable. Example: with a band of min −5 and max 5, −5 and 5 give the
        // stable phrase, −6 gives less and 6 gives more.
        String comparisonCase = "stable";
        String formatComparisonCase = "_comparison";
        String comparisonCaseValue = getString(getResources()
                .getIdentifier(comparisonCase.concat(formatComparisonCase), "string", getContext().getPackageName()));
        if (graphJSONValues.getData().getConsumptionPercentage() < intervalMin) {
            comparisonCase = "less";
            comparisonCaseValue = getString(getResources().getIdentifier(comparisonCase.concat(formatComparisonCase), "string",
                    getContext().getPackageName()));
        } else if (graphJSONValues.getData().getConsumptionPercentage() > intervalMax) {
            comparisonCase = "more";
            comparisonCaseValue = getString(getResources().getIdentifier(comparisonCase.concat(formatComparisonCase), "string",
                    getContext().getPackageName()));
        }
        return comparisonCaseValue;

    }

    // get the panel detail's explanation
    private String getPanelDetailExplainationFormatted() {
        // The text is the comparison phrase followed by one of three sentences, each with the
        // consumption, truncated to an int, as its last argument. The highlight in
        // updateGraphDetailPanel finds the value by its position at the end of the text.
        String selectedTab = Constants.CONSUMPTION_GRAPH_TAB[intervalTab.getSelectedTabPosition()];

        // A clicked point uses the per-tab selected sentence with the old date. With no clicked
        // point, the day tab uses its own sentence and other tabs use a period sentence built from
        // the "<tab>_period" string with the old and new dates.
        return getSituationComparisonCase(selectedTab).concat(graphJSONValues.getData().isSelectedValue() ?

                getString(getResources().getIdentifier("consumption_changes_".concat(selectedTab).concat("_selected_explained"),
                        "string", getContext().getPackageName()),
                        DateUtils.parseDate(getContext(), selectedTab, graphJSONValues.getData().getOldDateTime()),
                        ConversionUtils.formatConsumptionToString(getContext(), graphJSONValues.getData().getConsumption().intValue())) :

                selectedTab.equals("day") ?
                        getString(R.string.consumption_changes_day_explained,
                                ConversionUtils.formatConsumptionToString(getContext(), graphJSONValues.getData().getConsumption().intValue())) :
                        getString(R.string.consumption_changes_period_explained,
                                getString(getResources().getIdentifier(selectedTab.concat("_period"), "string",
                                        getContext().getPackageName()),
                                        DateUtils.parseDate(getContext(), selectedTab, graphJSONValues.getData().getOldDateTime()),
                                        DateUtils.parseDate(getContext(), selectedTab, graphJSONValues.getData().getDateTime())
                                ),
                                ConversionUtils.formatConsumptionToString(getContext(), graphJSONValues.getData().getConsumption().intValue())));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When the fragment is already shown, a change of visibility calls onResume, which reloads
        // the graph, or onPause directly.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisible()) {
            if (isVisibleToUser) {
                onResume();
            } else {
                onPause();
            }
        }
    }

    @Override
    protected void updateGraphView(String url) {
        // Resetting before every load makes onGraphLoaded show no data unless a click event
        // arrives after this point.
        loadedWithError = true;
        super.updateGraphView(url);
    }

    @Override
    public void onGraphLoaded() {
        super.onGraphLoaded();

        // hasValue reads whatever was parsed last, which may come from an earlier load.
        if (loadedWithError || !graphJSONValues.hasValue()) {
            graphView.setVisibility(View.INVISIBLE);
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.INVISIBLE);
            graphView.setVisibility(View.VISIBLE);
        }
    }

}
