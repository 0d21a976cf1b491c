/*
 * Shows a web graph of predicted consumption for tabs from CONSUMPTION_OBJECTIVE_GRAPH_TAB, plus a
 * detail panel for the clicked point. Choosing a tab builds the graph URL from the stored user and
 * subscription ids and reloads through updateGraphView, which sets loadedWithError back to true.
 * Click events from the page's JavaScript are parsed on the UI thread and fill the panel with a
 * date title and a sentence whose predicted value is highlighted. When the fragment's visibility
 * changes, it reloads through performOnResume or clears the web view's cache and history through
 * pauseGraph.
 */
package com.selvelor.esoftlink.android.view.graph.fragment;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.style.CustomTypefaceSpan;
import com.selvelor.esoftlink.android.view.graph.json.ConsumptionObjectiveGraphJsonParsing;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumptionObjectiveGraphFragment extends GraphFragment {
    /**
     * Keeps the last parsed click payload between loads; it is never reset.
     */
    private final ConsumptionObjectiveGraphJsonParsing graphJSONValues = new ConsumptionObjectiveGraphJsonParsing();
    private String name = "Atome-Widget conso voir plus";
    /**
     * True from the start of each load until a click event is received; onGraphLoaded then shows
     * the no-data view.
     */
    private boolean loadedWithError = true;

    public ConsumptionObjectiveGraphFragment() {
    }

    public static ConsumptionObjectiveGraphFragment newInstance(String title) {
        ConsumptionObjectiveGraphFragment fragment = new ConsumptionObjectiveGraphFragment();
        Bundle bundle = new Bundle();
        bundle.putString("label", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout ll = (LinearLayout) (rootView != null ? rootView.findViewById(R.id.detail_panel) : null);
        // The details layout is added only when the detail_panel container is found.
        View infoView = getLayoutInflater().inflate(R.layout.layout_simple_graph_details_panel, null);
        if (ll != null) {
            ll.addView(infoView);
        }
        return rootView;
    }

    @Override
    protected void initFields(View fragmentView) {
        super.initFields(fragmentView);
        initializeDurationTab();
        // The button gets its text but stays hidden.
        Button button = fragmentView.findViewById(R.id.graph_button);
        button.setText(R.string.objective_deactivation);
        button.setVisibility(View.GONE);

        typeSpinner = fragmentView.findViewById(R.id.graph_type_spinner);
        typeSpinner.setVisibility(View.GONE);
    }

    // set the view's duration tabs
    private void initializeDurationTab() {
        intervalTab.removeAllTabs();

        // Tab order must match CONSUMPTION_OBJECTIVE_GRAPH_TAB, because getCurrentUrl maps the
        // selected position back through that array.
        for (String graphTabKey : Constants.CONSUMPTION_OBJECTIVE_GRAPH_TAB) {
            TabLayout.Tab tab = intervalTab.newTab();
            // sub tab use string by adding _time
            tab.setText(getResources().getIdentifier(graphTabKey.concat("_time"),
                    "string", getContext().getPackageName()));
            tab.setTag(getResources().getIdentifier(graphTabKey, "string", getContext().getPackageName()));
            intervalTab.addTab(tab);
        }

        // Selecting before the listener is attached avoids a second load; the first load happens
        // explicitly below.
        TabLayout.Tab tab = intervalTab.getTabAt(0);
        if (tab != null) {
            tab.select();
        }

        intervalTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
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
        // Only week, month and year send analytics; any other key builds the URL without an event.
        String selectedTab = Constants.CONSUMPTION_OBJECTIVE_GRAPH_TAB[intervalTab.getSelectedTabPosition()];
        String newGraphUrl = ConfigApi.getGraphConsumptionObjectiveUrl(PreferencesUtils.getInstance().getUserId(getContext()),
                PreferencesUtils.getInstance().getSubscriptionId(getContext()), selectedTab);

        // Analytics: send custom event
        if (selectedTab.equals("week")) {
            AnalyticsUtil.sendEvent("Prevision_Conso/7jours", "prevision_conso");
        } else if (selectedTab.equals("month")) {
            AnalyticsUtil.sendEvent("Prevision_Conso/30jours", "prevision_conso");
        } else if (selectedTab.equals("year")) {
            AnalyticsUtil.sendEvent("Prevision_Conso/12mois", "prevision_conso");
        }
        return newGraphUrl;
    }

    @Override
    public void onResume() {
        // Kept apart from onResume so that setUserVisibleHint can reload without calling the
        // lifecycle method; the reload runs before super.onResume.
        performOnResume();
        super.onResume();
    }

    private void performOnResume() {
        if (isVisible() && getUserVisibleHint()) {
            initializeGraphView(getView(), getCurrentUrl());
        }
    }

    @Override
    @JavascriptInterface
    public void setJSOnClickedEvent(final String result) {
        // The flag is cleared even when no activity is attached, in which case the payload itself
        // is dropped.
        loadedWithError = false;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Log.d("eSoft-DEBUG", "resp " + jsonObject.toString());
                        graphJSONValues.parseJson(jsonObject);
                        updateGraphDetailPanel();
                    } catch (JSONException e) {
                        // Invalid JSON leaves the earlier parsed values and panel as they were.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected void updateGraphView(String url) {
        loadedWithError = true;
        super.updateGraphView(url);
    }

    @Override
    public void onGraphLoaded() {
        super.onGraphLoaded();

        if (loadedWithError || !graphJSONValues.hasValue()) {
            graphView.setVisibility(View.INVISIBLE);
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.INVISIBLE);
            graphView.setVisibility(View.VISIBLE);
        }
    }

    // update the display graph panel
    private void updateGraphDetailPanel() {
        View fragmentView = getView();

        TextView detailTitle = (TextView)
                (fragmentView != null ? fragmentView.findViewById(R.id.graph_detail_title) : null);
        TextView detailExplained = (TextView)
                (fragmentView != null ? fragmentView.findViewById(R.id.graph_details) : null);

        if (detailExplained != null && detailTitle != null) {
            // The graph is hidden while the panel is rebuilt. It is shown again at the end only
            // when data has a value; otherwise the panel is hidden and both views stay invisible.
            graphView.setVisibility(View.INVISIBLE);
            noDataView.setVisibility(View.INVISIBLE);
            showGraphDetailPanel(true);

            if (graphJSONValues.hasValue()) {
                String panelTitleString = getPanelDetailTitleFormatted();
                if (panelTitleString != null && !panelTitleString.isEmpty()) {
                    detailTitle.setVisibility(View.VISIBLE);
                    detailTitle.setText(panelTitleString);
                } else {
                    detailTitle.setVisibility(View.INVISIBLE);
                }

                String panelExplanationString = getPanelDetailExplanationFormatted();
                if (panelExplanationString != null) {
                    Spannable spanPanelConsumption = new SpannableString(panelExplanationString);
                    // highlight formatted consumption in the text
                    String strPrediction = ConversionUtils.formatConsumptionToString(getContext(),
                            graphJSONValues.getData().getPrediction().floatValue());
                    // The highlight is found by searching the text for the same formatted
                    // prediction used to build it; only the first occurrence is styled. Example:
                    // in "about 42 kWh" with strPrediction "42 kWh", the start is 6 and the end is
                    // 12.
                    int startFormattedConsumption = panelExplanationString.indexOf(strPrediction);
                    int endFormattedConsumption = startFormattedConsumption + strPrediction.length();

                    spanPanelConsumption.setSpan(new RelativeSizeSpan(1.3f),
                            startFormattedConsumption, endFormattedConsumption, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    spanPanelConsumption.setSpan(new CustomTypefaceSpan("",
                                    FontUtils.getInstance().getMuseoSansRoundedSevenHundred()),
                            startFormattedConsumption, endFormattedConsumption, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // The colour comes from the leaf resource, not from the payload.
                    spanPanelConsumption.setSpan(new ForegroundColorSpan(
                                    ResourcesCompat.getColor(getResources(), R.color.leaf, null)),
                            startFormattedConsumption, endFormattedConsumption, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    detailExplained.setText(spanPanelConsumption, TextView.BufferType.SPANNABLE);
                }

                graphView.setVisibility(View.VISIBLE);
            } else {
                showGraphDetailPanel(false);
            }

            fragmentView.refreshDrawableState();
        }
    }

    // get the panel detail's title
    private String getPanelDetailTitleFormatted() {
        String tabType = Constants.CONSUMPTION_OBJECTIVE_GRAPH_TAB[intervalTab.getSelectedTabPosition()];
        // A null or empty date text hides the title in updateGraphDetailPanel.
        return DateUtils.parseDateAsText(getContext(), tabType, graphJSONValues.getData().getDateTime());
    }

    // get the panel detail's explanation
    private String getPanelDetailExplanationFormatted() {
        // The prediction is formatted as a float, the same call that the highlight search repeats,
        // so both strings match.
        return getString(R.string.consumption_objective_explain,
                ConversionUtils.formatConsumptionToString(getContext(), graphJSONValues.getData().getPrediction().floatValue()));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisible()) {
            if (isVisibleToUser) {
                // Becoming visible reloads through performOnResume, and hiding calls pauseGraph;
                // the fragment's lifecycle methods are not called here.
                performOnResume();
            } else {
                pauseGraph();
            }
        }
    }

    @Override
    protected void pauseGraph() {
        // Runs only while the fragment is shown; clearCache(true) also removes the web view's disk
        // cache, and clearHistory drops its back history.
        if (isVisible()) {
            graphView.clearCache(true);
            graphView.clearHistory();
        }
    }
}
