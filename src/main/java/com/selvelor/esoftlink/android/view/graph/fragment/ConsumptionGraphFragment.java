/*
 * Shows the user's electricity consumption graph for a chosen interval tab and graph type: energy
 * in kWh, spending in euros, or CO2 emissions. The type spinner and interval tab feed
 * getCurrentUrl, which builds the URL that updateGraphView loads, and each change also sends an
 * analytics event. When the user clicks the graph, its JavaScript calls setJSOnClickedEvent with a
 * JSON string, which is parsed and used to fill the detail panel, the extra detail rows, the
 * period navigation and the tools button. The centeredDate field links the period navigation
 * callback to the next URL build, and onResume clears it. initFields must find buttonTools before
 * building the popup menu, because the popup anchors to that button.
 */
package com.selvelor.esoftlink.android.view.graph.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.utils.style.CustomTypefaceSpan;
import com.selvelor.esoftlink.android.utils.viewUtils.custom.CustomSpinnerAdapter;
import com.selvelor.esoftlink.android.view.alert.preferences.ManageAlertFragment;
import com.selvelor.esoftlink.android.view.consumption.widget.CO2UserImpactView;
import com.selvelor.esoftlink.android.view.expert_mode.ExpertModeActivity;
import com.selvelor.esoftlink.android.view.graph.activity.ConsumptionChangesGraphActivity;
import com.selvelor.esoftlink.android.view.graph.json.ConsumptionGraphJsonParsing;
import com.selvelor.esoftlink.android.view.home.HomeActivity;
import com.selvelor.esoftlink.android.view.housing_comparator.util.HousingComparatorUtils;
import com.selvelor.esoftlink.android.view.trial.TrialDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class ConsumptionGraphFragment extends GraphFragment implements AdapterView.OnItemClickListener {

    /**
     * Spinner positions, in the order the adapter lists the graph types: 0 energy, 1 spending, 2
     * CO2; getCurrentUrl, sendTracker and the detail-panel methods use the same numbering.
     */
    public static final int CONSUMPTION_GRAPH_SPINNER_POS = 0;
    public static final int SPENT_GRAPH_SPINNER_POS = 1;
    public static final int CO2_GRAPH_SPINNER_POS = 2;

    /**
     * Indexes into Constants.CONSUMPTION_GRAPH_TAB; period navigation is offered only when one of
     * these two tabs is selected.
     */
    private static final int GRAPH_PERIOD_WEEK_POSITION = 1;
    private static final int GRAPH_PERIOD_MONTH_POSITION = 2;

    /**
     * Looked up again from the root view each time a detail panel is filled, not cached at
     * creation.
     */
    private TextView titleTV;
    private TextView detailTV;
    /**
     * Rebuilt in initFields from the graph type array; the list it holds depends on trial state
     * and on CO2 access.
     */
    private CustomSpinnerAdapter adapter;
    /**
     * A single parser reused for every click; each parseJson call refills it, and the title,
     * explanation, extra rows and period action all read from it afterwards.
     */
    private final ConsumptionGraphJsonParsing graphJSONValues = new ConsumptionGraphJsonParsing();


    /**
     * Hidden while a graph reloads and shown again once a click fills the panel; its label and
     * click action depend on which graph type was clicked.
     */
    private Button buttonTools;

    /**
     * Date the kWh and euros graphs are centred on; null means the server default. The period
     * navigation callback sets it, and onResume clears it.
     */
    private String centeredDate;

    /**
     * Requested graph type passed in the arguments; getInitialGraphPositionToDisplay maps it to a
     * spinner position, with CONSUMPTION_EUROS going to the spending position.
     */
    public enum ConsumptionGraphType {
        CONSUMPTION_EUROS,
        CONSUMPTION_WH,
        CONSUMPTION_CO2
    }

    /**
     * Simple factory method
     *
     * @return the fragment instance
     */
    public static ConsumptionGraphFragment newInstance(String title) {
        // Requests the euros graph on the first tab; getInitialGraphTypeToDisplay may still
        // downgrade that to kWh when access is limited.
        return newInstance(title, ConsumptionGraphType.CONSUMPTION_EUROS, 0);
    }

    /**
     * The period is stored as a boxed Integer, so initializeDurationTab can read it back with
     * getInt as the tab index.
     */
    public static ConsumptionGraphFragment newInstance(String title, ConsumptionGraphType consumptionGraphType, int graphPeriod) {
        final ConsumptionGraphFragment instance = new ConsumptionGraphFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("label", title);
        bundle.putSerializable(EXTRA_GRAPH_TYPE, consumptionGraphType);
        bundle.putSerializable(EXTRA_GRAPH_TAB_SELECTED, graphPeriod);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base fragment builds the root view; this override only adds the simple details
        // layout to its detail panel.
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);


        // rootView may be null and the panel may be absent, and both cases leave the view without
        // the extra layout.
        final LinearLayout panel = rootView != null ? (LinearLayout) rootView.findViewById(R.id.detail_panel) : null;

        // Inflated with no parent, so addView gives it the panel's default layout params; when the
        // panel is missing, the inflated view is simply dropped.
        final View view = getLayoutInflater().inflate(R.layout.layout_simple_graph_details_panel, null);

        if (panel != null) {
            panel.addView(view);
        }

        return rootView;
    }

    @Override
    protected void initFields(View rootView) {
        // Base initialisation runs first because intervalTab and typeSpinner, which are inherited,
        // are used just below.
        super.initFields(rootView);

        // Init the intervalTab
        initializeDurationTab();

        // Must be found before initActionMenuButton, because the popup uses this button as its
        // anchor and would otherwise get null.
        buttonTools = rootView.findViewById(R.id.graph_button);

        initActionMenuButton();


        // Init the spinner
        final String[] graphType = getResources().getStringArray(R.array.array_graph_consumption);

        // After the trial the spinner offers only the first (kWh) entry;
        // getInitialGraphTypeToDisplay forces kWh in the same case, so position 0 always exists.
        if (PreferencesUtils.getInstance().hasTrialEnded(getContext())) {
            adapter = new CustomSpinnerAdapter(getContext(), Collections
                    .singletonList(graphType[0]), 1);
        }else {
            String[] graphValues;
            // Without CO2 access only the first two entries are kept, so position 2 cannot be
            // chosen; the initial type falls back to kWh for the same reason.
            if (!PreferencesUtils.getInstance().hasUserAccessToCO2(getContext())) {
                graphValues = new String[2];
                graphValues[0] = graphType[0];
                graphValues[1] = graphType[1];
            } else {
                graphValues = graphType;
            }
            if (!PreferencesUtils.getInstance().hasUserAccessToPrice(getContext())) {
                // No access to price => disable the euros option from the dropdown spinner
                adapter = new CustomSpinnerAdapter
                        (getContext(), Arrays.asList(graphValues), 1);
            } else {
                // Full price access: the entries are passed with no extra flag.
                adapter = new CustomSpinnerAdapter
                        (getContext(), Arrays.asList(graphValues));
            }
        }

        typeSpinner.setAdapter(adapter);
        // Each selection marks the matching badge as seen, redraws the spinner rows, reloads the
        // graph and may log an event.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the CO2 and energy positions have badge flags; choosing spending changes no
                // flag.
                if(position == ConsumptionGraphFragment.CO2_GRAPH_SPINNER_POS){
                    PreferencesUtils.getInstance().setHasShownLinkyCo2GraphBadge(getContext(), true);
                } else if(position == ConsumptionGraphFragment.CONSUMPTION_GRAPH_SPINNER_POS){
                    PreferencesUtils.getInstance().setHasShownEnergyGraphBadge(getContext(), true);
                }
                // Redraws the spinner rows after the badge flags above change.
                adapter.notifyDataSetChanged();
                // getCurrentUrl also hides the badge once every relevant flag is set, so the badge
                // goes away as soon as the graph reloads.
                updateGraphView(getCurrentUrl());

                // Logs only while the fragment is on screen, so a selection made while the page is
                // off screen sends no event.
                if(isVisible() && getUserVisibleHint())
                    sendTracker();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Picks the start position from the arguments after the access rules are applied, so it
        // always points to an entry the adapter contains.
        typeSpinner.setSelection(getInitialGraphPositionToDisplay());

        // do we need to show the quiz (CO2 graph) # badge
        if (typeSpinnerBadgeView != null &&
                (((PreferencesUtils.getInstance().hasUserAccessToCO2(getContext())
                        && !PreferencesUtils.getInstance().hasShownLinkyCo2GraphBadge(getContext())) ||
                    !PreferencesUtils.getInstance().hasShownEnergyGraphBadge(getContext())))) {
            // The badge shows while the CO2 badge is unseen (for users with CO2 access) or the
            // energy badge is unseen; this test is the exact opposite of the hide test in
            // getCurrentUrl.
            typeSpinnerBadgeView.show();
        }
    }

    /**
     * Initialize the tabLayout of the fragment for selecting some durations
     */
    private void initializeDurationTab() {
        // Clears old tabs first, so running this again does not add the tabs twice.
        intervalTab.removeAllTabs();

        // Adds one tab per interval name; each name needs a string resource named after it and one
        // named with the "_time" suffix, both looked up by name at runtime.
        for (String tab : Constants.CONSUMPTION_GRAPH_TAB) {
            final TabLayout.Tab newTab = intervalTab.newTab();
            newTab.setText(getResources().getIdentifier(tab.concat("_time"), "string", getContext().getPackageName()));
            // The tag holds the resource id of the interval's own string, not the text.
            newTab.setTag(getResources().getIdentifier(tab, "string", getContext().getPackageName()));
            intervalTab.addTab(newTab);
        }

        // Tab to open from the arguments, defaulting to the first one; an index with no tab gives
        // null from getTabAt, and nothing is selected here.
        int menuPosition = 0;
        if(getArguments() != null) {
            menuPosition = getArguments().getInt(EXTRA_GRAPH_TAB_SELECTED, 0);
        }

        final TabLayout.Tab tab = intervalTab.getTabAt(menuPosition);
        if(tab != null) {
            // Selected before the listener is attached, so this first selection does not reload
            // the graph or send an event.
            tab.select();
        }
        // A user tab change shows the detail panel again, reloads the graph for the new interval
        // and logs the view.
        intervalTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // show the detail panel
                showGraphDetailPanel(true);

                updateGraphView(getCurrentUrl());

                // tracker
                sendTracker();
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    protected void updateGraphView(String url) {
        // Hides the tools button while the new graph loads; it comes back only after the next
        // click event fills the panel. It is null until initFields has run.
        if (buttonTools != null) {
            buttonTools.setVisibility(View.INVISIBLE);
        }

        super.updateGraphView(url);
    }

    /**
     * Get the current consumption fragment displayed url
     * Based on the interval position in the intervalTab and spinner position
     *
     * @return the URl displayed
     */
    private String getCurrentUrl() {
        // Period arrows are cleared on every URL build; updateGraphActionView shows them again
        // only after a later click event on a week or month graph.
        hidePeriodAction();
        // Returns a blank page when the views are not set up yet, so a call before initFields
        // loads nothing.
        if (intervalTab == null || typeSpinner == null) {
            return "about:blank";
        }
        // Hides the badge when the energy badge has been seen and the CO2 badge is either seen or
        // not offered to this user.
        if (typeSpinnerBadgeView != null &&
                (((!PreferencesUtils.getInstance().hasUserAccessToCO2(getContext())
                        || PreferencesUtils.getInstance().hasShownLinkyCo2GraphBadge(getContext())) &&
                        PreferencesUtils.getInstance().hasShownEnergyGraphBadge(getContext())))) {
            typeSpinnerBadgeView.hide();
        }
        // The interval name sent to the server is the array entry at the selected tab position.
        final String interval = Constants.CONSUMPTION_GRAPH_TAB[intervalTab.getSelectedTabPosition()];

        // Electricity Consumption in kWh
        if (typeSpinner.getSelectedItemPosition() == 0) {
            // Alert info mode is requested only when the quiz is up to date and the trial is still
            // running.
            boolean isAlertInfoMode = PreferencesUtils.getInstance().hasQuizUpToDate(getContext()) && !PreferencesUtils.getInstance().hasTrialEnded(getContext());

            // centeredDate may be null here, which leaves the centring to the URL builder.
            return ConfigApi.getGraphConsumptionEnergyUrl(
                    PreferencesUtils.getInstance().getUserId(getContext()),
                    PreferencesUtils.getInstance().getSubscriptionId(getContext()),
                    interval,
                    isAlertInfoMode, centeredDate);
        } else if (typeSpinner.getSelectedItemPosition() == 1) {
            // Electricity bill in Euros
            return ConfigApi.getGraphConsumptionSpentUrl(
                    PreferencesUtils.getInstance().getUserId(getContext()),
                    PreferencesUtils.getInstance().getSubscriptionId(getContext()),
                    interval, centeredDate);
        } else if (typeSpinner.getSelectedItemPosition() == 2) {
            // CO2 emission in g
            return ConfigApi.getGraphCO2UserEmissionUrl(
                    PreferencesUtils.getInstance().getUserId(getContext()),
                    PreferencesUtils.getInstance().getSubscriptionId(getContext()), interval);
        }

        // Any other spinner position loads a blank page.
        return "about:blank";
    }

    /**
     * Builds the event name from the mode, the graph type and the interval label. For example,
     * standard mode, spinner position 1 and the "week" tab send
     * "Mode_standard/Graphe_conso/euro/7jours" under the category "conso".
     */
    public void sendTracker() {
        final Context context = getContext();

        // Does nothing before the views exist or once the fragment is detached from its context.
        if(context == null||intervalTab == null || typeSpinner == null)
            return;

        final int consoType = typeSpinner.getSelectedItemPosition();
        // The bounds check covers a selected position of -1 or an index outside the interval
        // array.
        if (intervalTab.getSelectedTabPosition() >= 0 &&
                intervalTab.getSelectedTabPosition() < Constants.CONSUMPTION_GRAPH_TAB.length) {
            final String graphTab = Constants.CONSUMPTION_GRAPH_TAB[intervalTab.getSelectedTabPosition()];

            final boolean userExpertMode = PreferencesUtils.getInstance()
                    .isUserExpertModeOn(context);

            // Only the four listed interval names send events; any other name, or a spinner
            // position other than 0 to 2, sends nothing.
            switch (graphTab) {
                case "day":
                    if (consoType == 0) {
                        AnalyticsUtil.sendEvent(userExpertMode ?
                                        "Mode_expert/Graphe_conso/kWh/24h" :
                                        "Mode_standard/Graphe_conso/kWh/24h",
                                "conso"
                        );
                    } else if (consoType == 1) {
                        AnalyticsUtil.sendEvent(userExpertMode ?
                                        "Mode_expert/Graphe_conso/euro/24h" :
                                        "Mode_standard/Graphe_conso/euro/24h",
                                "conso"
                        );
                    } else if (consoType == 2) {
                        AnalyticsUtil.sendEvent(userExpertMode ?
                                        "Mode_expert/Graphe_conso/CO2/24h" :
                                        "Mode_standard/Graphe_conso/CO2/24h",
                                "conso"
                        );
                    }
                    break;
                case "week":
                    if (consoType == 0) {
                        AnalyticsUtil.sendEvent(userExpertMode ?
                                        "Mode_expert/Graphe_conso/kWh/7jours" :
                                        "Mode_standard/Graphe_conso/kWh/7jours",
                                "conso"
                        );
                    } else if (consoType == 1) {
                        AnalyticsUtil.sendEvent(userExpertMode ?
                                        "Mode_expert/Graphe_conso/euro/7jours" :
                                        "Mode_standard/Graphe_conso/euro/7jours",
                                "conso"
                        );
                    } else if (consoType == 2) {
                        AnalyticsUtil.sendEvent(userExpertMode ?
                                        "Mode_expert/Graphe_conso/CO2/7jours" :
                                        "Mode_standard/Graphe_conso/CO2/7jours",
                                "conso"
                        );
                    }
                    break;
                case "month":
                    if (consoType == 0) {
                        AnalyticsUtil.sendEvent(userExpertMode ?
                                        "Mode_expert/Graphe_conso/kWh/30jours" :
                                        "Mode_standard/Graphe_conso/kWh/30jours",
                                "conso"
                        );
                    } else if (consoType == 1) {
                        AnalyticsUtil.sendEvent(userExpertMode ?
                                        "Mode_expert/Graphe_conso/euro/30jours" :
                                        "Mode_standard/Graphe_conso/euro/30jours",
                                "conso"
                        );
                    } else if (consoType == 2) {
                        AnalyticsUtil.sendEvent(userExpertMode ?
                                        "Mode_expert/Graphe_conso/CO2/30jours" :
                                        "Mode_standard/Graphe_conso/CO2/30jours",
                                "conso"
                        );
                    }
                    break;
                case "year":
                    if (consoType == 0) {
                        AnalyticsUtil.sendEvent(userExpertMode ?
                                        "Mode_expert/Graphe_conso/kWh/12mois" :
                                        "Mode_standard/Graphe_conso/kWh/12mois",
                                "conso"
                        );
                    } else if (consoType == 1) {
                        AnalyticsUtil.sendEvent(userExpertMode ?
                                        "Mode_expert/Graphe_conso/euro/12mois" :
                                        "Mode_standard/Graphe_conso/euro/12mois",
                                "conso"
                        );
                    } else if (consoType == 2) {
                        AnalyticsUtil.sendEvent(userExpertMode ?
                                        "Mode_expert/Graphe_conso/CO2/12mois" :
                                        "Mode_standard/Graphe_conso/CO2/12mois",
                                "conso"
                        );
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        // Each return to the fragment starts again from the default period, dropping any date the
        // user moved to.
        centeredDate = null;

        // Rebuilds the graph only if it was paused before; otherwise the current page is kept.
        if (isGraphPaused.get()) {
            performResume();
        }
        super.onResume();
    }

    private void performResume() {
        // Reinitialises the graph with a freshly computed URL, so a changed type, tab or cleared
        // date takes effect.
        initializeGraphView(getView(), getCurrentUrl());
    }

    /**
     * Called by the page's JavaScript on a WebView thread, not the UI thread, so all view work is
     * posted to the UI thread below.
     */
    @Override
    @JavascriptInterface
    public void setJSOnClickedEvent(String jsonString) {
        // A detached fragment ignores the event.
        if (getActivity() != null) {

            // Update the detail panel on the UI thread
            getActivity().runOnUiThread(() -> {
                try {
                    // The CO2 graph sends a different JSON shape, so it is parsed with Gson into
                    // its own type instead of the shared parser.
                    if(typeSpinner.getSelectedItemPosition() == CO2_GRAPH_SPINNER_POS) {
                        final ConsumptionGraphJsonParsing.UserCo2EmissionItem emissionItem =
                                new Gson().fromJson(jsonString,
                                        ConsumptionGraphJsonParsing.UserCo2EmissionItem.class);

                        // When no point was clicked, the latest value is shown instead; if both
                        // are null, the panel is hidden.
                        updateCo2EmissionDetailPanel(emissionItem.clickedValue == null ?
                                emissionItem.lastValue : emissionItem.clickedValue);
                        // CO2 graphs never offer period navigation.
                        hidePeriodAction();
                    } else {
                        final JSONObject json = new JSONObject(jsonString);

                        // Replaces the parser's previous content with this click's values before
                        // the panel reads them.
                        graphJSONValues.parseJson(json);

                        updateGraphDetailPanel();
                    }
                } catch (Exception e) {
                    // Fail silently, only log the error
                    Crashlytics.logException(e);
                }
            });
        }
    }

    /**
     * Update the detail panel with the CO2 user impact
     *
     * @param clickedValue the CO2 user impact clicked by the user
     */
    private void updateCo2EmissionDetailPanel(final ConsumptionGraphJsonParsing.UserCo2Impact clickedValue) {
        // The views are looked up again because the panel may be filled after the view was
        // rebuilt; without them the method does nothing.
        titleTV = getView() != null ? getView().findViewById(R.id.graph_detail_title) : null;
        detailTV = getView() != null ? getView().findViewById(R.id.graph_details) : null;

        if (detailTV == null || titleTV == null) {
            return;
        }

        if (clickedValue != null) {
            // A non-null value makes the panel visible before its content is set.
            showGraphDetailPanel(true);

            // Title panel
            final String selectTab = Constants.CONSUMPTION_GRAPH_TAB[intervalTab.getSelectedTabPosition()];

            // display the formatted date into the title
            final String formattedTime = DateUtils.parseHousingComparatorGraphDate(getContext(), selectTab, DateTime.parse(clickedValue.date));

            // The total is the sum of the five impact parts; for example 100, 50, 0, 20 and 30
            // give 200, which is then formatted for display.
            final int co2EmissionValue = clickedValue.impact1Value + clickedValue.impact2Value + clickedValue.impact3Value + clickedValue.impact4Value + clickedValue.impact5Value;
            final String substitutionFormatted = ConversionUtils.formatCo2ToString(getContext(),co2EmissionValue);

            // The title resource is chosen by name from the interval, for example with the "day"
            // suffix, and gets the camel-cased date as its argument.
            String panelTitle = getString(getResources()
                    .getIdentifier("consumption_graph_detail_emission_co2_title_".concat(selectTab), "string", getContext()
                            .getPackageName()), TextUtils.toCamelCase(formattedTime));

            // display the formatted impact
            panelTitle = panelTitle + " : " + substitutionFormatted;

            titleTV.setText(panelTitle, TextView.BufferType.SPANNABLE);
            titleTV.setVisibility(View.VISIBLE);

            // Detail panel
            // There is no color here
            detailTV.setText(Html.fromHtml(getString(R.string.consumption_graph_detail_emission_co2_subtitle)));

            // Set the font
            detailTV.setTypeface(FontUtils.getInstance().getMuseoSansRoundedThreeHundred());
            detailTV.setVisibility(View.VISIBLE);

            // Additional panel (CO2 user impact diagram)
            LinearLayout moreDetailTVContainer = (LinearLayout) (getView() != null ? getView().findViewById(R.id.more_graph_detail_panel) : null);
            if (moreDetailTVContainer != null) {
                // Removes the previous rows or diagram first, so only one diagram is shown for the
                // current click.
                moreDetailTVContainer.removeAllViews();

                // add the co2 view impact
                final CO2UserImpactView impactView = new CO2UserImpactView(getActivity());
                impactView.setValues(clickedValue);
                moreDetailTVContainer.addView(impactView);
            }

            // On the CO2 graph the tools button leads to the environmental impact screen,
            // replacing the popup handler set for other graphs.
            buttonTools.setText(R.string.environmental_impact_graph_see_impact);
            buttonTools.setOnClickListener(v -> {
                final FragmentActivity fragmentActivity = getActivity();

                // Only these two host activities are handled; in any other host the button does
                // nothing.
                if (fragmentActivity instanceof HomeActivity) {
                    HomeActivity homeActivity = (HomeActivity) fragmentActivity;
                    homeActivity.displayEnvironmentalImpactFragmentWithAction(true);
                } else if (fragmentActivity instanceof ExpertModeActivity) {
                    ExpertModeActivity expertModeActivity = (ExpertModeActivity) fragmentActivity;
                    expertModeActivity.gotTo(ExpertModeActivity.GraphType.ENVIRONMENTAL_IMPACT);
                }
            });
            buttonTools.setVisibility(View.VISIBLE);

        } else {
            // Without a value to show, the whole panel is hidden.
            showGraphDetailPanel(false);
        }
    }

    /**
     * update the Graph panel detail based on the clicked position (click hc set)
     * or the current tab (no click hc set)
     */
    private void updateGraphDetailPanel() {
        titleTV = getView() != null ? getView().findViewById(R.id.graph_detail_title) : null;
        detailTV = getView() != null ? getView().findViewById(R.id.graph_details) : null;

        if (detailTV == null || titleTV == null) {
            return;
        }

        // An empty parse hides the whole panel, but the tools button below is still shown.
        if (graphJSONValues.hasValue()) {

            showGraphDetailPanel(true);

            // Fills the title from the parsed total; the steps below add the explanation, the
            // extra rows and the period arrows.
            getPanelDetailTitleFormatted();

            // panel details
            getPanelDetailExplanationFormatted();

            // more detail
            setMoreDetailOnGraphDetailPanel();

            // period action
            updateGraphActionView();
        } else {
            // No value, hide all panel
            showGraphDetailPanel(false);
        }

        // getView() cannot be null here, because the early return above covers that case.
        getView().refreshDrawableState();

        // display button
        buttonTools.setText(R.string.consumption_see_tools);
        // For the kWh and spending graphs the tools button opens the action popup built in
        // initActionMenuButton.
        buttonTools.setOnClickListener(v -> popup.show());
        buttonTools.setVisibility(View.VISIBLE);
    }

    /**
     * Period navigation is offered only on the kWh and spending graphs, only on the week or month
     * tab, and only when the centred date parses; every other case hides it.
     */
    private void updateGraphActionView() {
        if (
                (typeSpinner.getSelectedItemPosition() == 0 || typeSpinner.getSelectedItemPosition() == 1)) {

            final DateUtils.CenteredDate centeredDate = DateUtils.parseDashSeparatedDate(graphJSONValues.getCenteredGraphTime());

            if((intervalTab.getSelectedTabPosition() == GRAPH_PERIOD_WEEK_POSITION
                    || intervalTab.getSelectedTabPosition() == GRAPH_PERIOD_MONTH_POSITION)
                    && centeredDate != null) {
                final String selectTab = Constants.CONSUMPTION_GRAPH_TAB[intervalTab.getSelectedTabPosition()];

                // formatted tab
                final String formattedDrawableTitle = getString(getResources()
                        .getIdentifier(selectTab.concat("_time"), "string", getContext()
                                .getPackageName())).toLowerCase();

                showPeriodAction(centeredDate,
                        formattedDrawableTitle,
                        selectTab,
                        newGraphPeriodDate -> {
                            // The chosen date is stored before the reload because getCurrentUrl
                            // reads it into the kWh and spending URLs.
                            this.centeredDate = newGraphPeriodDate;
                            updateGraphView(getCurrentUrl());
                        }
                );
            } else {
                hidePeriodAction();
            }
        } else {
            hidePeriodAction();
        }
    }

    /**
     * Set the message title in the panel graph title
     */
    private void getPanelDetailTitleFormatted() {
        // The title is "<dated title> : <formatted total>". The part before the total gets the
        // light font and the total gets the heavy font, both in the same grey, split at the first
        // occurrence of the total text.
        if (typeSpinner.getSelectedItemPosition() == 0) {
            // CONSUMPTION
            final String selectTab = Constants.CONSUMPTION_GRAPH_TAB[intervalTab.getSelectedTabPosition()];
            // display the formatted date into the title
            final String formattedTime = DateUtils.parseHousingComparatorGraphDate(getContext(), selectTab, graphJSONValues.getTime());

            // display the total consumption value
            final String substitutionFormatted = ConversionUtils.formatConsumptionToString(getContext(), (float) graphJSONValues.getTotalConsumption());

            // The resource is chosen by the interval name, for example the "month" suffix, and the
            // camel-cased date fills its placeholder.
            String panelTitle = getString(getContext().getResources()
                    .getIdentifier("consumption_graph_detail_energy_cons_title_".concat(selectTab), "string", getContext()
                            .getPackageName()), TextUtils.toCamelCase(formattedTime));

            panelTitle = panelTitle + " : " + substitutionFormatted;


            final Spannable wordToSpan = new SpannableString(panelTitle);

            // set font
            wordToSpan.setSpan(
                    new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedThreeHundred()),
                    0,
                    panelTitle.indexOf(substitutionFormatted),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // set color
            wordToSpan.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.brownish_grey)),
                    0,
                    panelTitle.indexOf(substitutionFormatted),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // set font
            wordToSpan.setSpan(
                    new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedNineHundred()),
                    panelTitle.indexOf(substitutionFormatted),
                    panelTitle.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // set color
            wordToSpan.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.brownish_grey)),
                    panelTitle.indexOf(substitutionFormatted),
                    panelTitle.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            );
            titleTV.setText(wordToSpan, TextView.BufferType.SPANNABLE);
            titleTV.setVisibility(View.VISIBLE);
        }else if (typeSpinner.getSelectedItemPosition() == 1){
            // SPENT
            final String selectTab = Constants.CONSUMPTION_GRAPH_TAB[intervalTab.getSelectedTabPosition()];
            // display the formatted date into the title
            final String formattedTime = DateUtils.parseDate(getContext(), selectTab, graphJSONValues.getTime());

            // display the total bill value
            String panelTitle =getString(getResources()
                    .getIdentifier("consumption_graph_detail_spending_value_".concat(selectTab), "string", getContext()
                            .getPackageName()), formattedTime, (float) graphJSONValues.getTotalBill());

            // The split point is the bill formatted with two decimals, for example 12.5 becomes
            // "12.50". The resource must print the bill the same way, or indexOf returns -1 and
            // the spans fail.
            final Spannable wordToSpan = new SpannableString(panelTitle);

            // set font
            wordToSpan.setSpan(
                    new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedThreeHundred()),
                    0,
                    panelTitle.indexOf(String.format("%.2f",(float) graphJSONValues.getTotalBill())),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // set color
            wordToSpan.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.brownish_grey)),
                    0,
                    panelTitle.indexOf(String.format("%.2f",(float) graphJSONValues.getTotalBill())),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // set font
            wordToSpan.setSpan(
                    new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedNineHundred()),
                    panelTitle.indexOf(String.format("%.2f",(float) graphJSONValues.getTotalBill())),
                    panelTitle.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // set color
            wordToSpan.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.brownish_grey)),
                    panelTitle.indexOf(String.format("%.2f",(float) graphJSONValues.getTotalBill())),
                    panelTitle.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            );

            titleTV.setText(wordToSpan, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Set the message further details in the panel description
     */
    private void getPanelDetailExplanationFormatted() {
        // Clears any click handler left by an earlier click, so only a comparison text can be
        // tapped.
        detailTV.setOnClickListener(null);
        if (typeSpinner.getSelectedItemPosition() == 0) {
            final ConsumptionGraphJsonParsing.ClusterDetail cluster = graphJSONValues.getClusterDetail();
            // The comparison is shown only on the kWh graph, and only when the cluster has a
            // non-empty id and a consumption above zero; otherwise the explanation is hidden.
            if (cluster != null && !android.text.TextUtils.isEmpty(cluster.getClusterId()) && !(cluster.getClusterConsumption() <= 0)) {
                detailTV.setText(getGraphClickedTitleConsumptionComparisonText(cluster), TextView.BufferType.SPANNABLE);
                detailTV.setOnClickListener(v -> {
                    if (getActivity() != null) {
                        // In standard mode the host is cast to HomeActivity. In expert mode the
                        // request is returned to the calling activity, which reads these extras
                        // and the result code. The result code and extra keys must match what the
                        // caller expects.
                        if (!PreferencesUtils.getInstance().isUserExpertModeOn(getActivity())) {
                            ((HomeActivity)getActivity()).launchHousingComparator(true,
                                    HousingComparatorUtils.getGraphIndexAssociatedWithHousingComparatorPeriod(Constants.CONSUMPTION_GRAPH_TAB[intervalTab.getSelectedTabPosition()]),
                                    cluster.getClusterId());
                        } else {
                            // return the housing comparator request to the calling activity
                            final Intent resultIntent = new Intent();
                            // These keys are the extras the calling expert mode activity reads to
                            // open the housing comparator at the matching graph index and cluster.
                            resultIntent.putExtra("RESULT_EXPERT_DISPLAY_HC_GRAPH_INDEX", HousingComparatorUtils.getGraphIndexAssociatedWithHousingComparatorPeriod(Constants.CONSUMPTION_GRAPH_TAB[intervalTab.getSelectedTabPosition()]));
                            resultIntent.putExtra("RESULT_EXPERT_DISPLAY_HC_CLUSTER_ID", cluster.getClusterId());
                            getActivity().setResult(
                                    ExpertModeActivity.RESULT_CODE_EXPERT_MODE_SHOW_HC,
                                    resultIntent);
                            getActivity().finish();
                            // The slide-out transition is applied after finish so it animates this
                            // activity's exit.
                            getActivity().overridePendingTransition(R.anim.anim_hold, R.anim.anim_slide_out_down);
                        }
                    }
                });
                detailTV.setVisibility(View.VISIBLE);
            } else {
                detailTV.setVisibility(View.GONE);
            }

        } else {
            // retrieve format
            detailTV.setText("");
            // Every graph type other than kWh shows no explanation.
            detailTV.setVisibility(View.GONE);
        }
    }

    /**
     * format the consumption text with the comparison compared to the other houses of the cluster
     *
     * @param cluster the cluster from jsonObject
     */
    private Spannable getGraphClickedTitleConsumptionComparisonText(ConsumptionGraphJsonParsing.ClusterDetail cluster) {
        // The defaults describe a lower consumption in green; the branches below change the
        // wording and colour for no user value, an equal value, or a higher value.
        String shortTermDescription = getString(R.string.housing_comparator_consumption_minus_p2);
        String percentageDescription = getString(R.string.housing_comparator_graph_comparison_other_houses_p1);
        String kwhDescription =
                getString(R.string.housing_comparator_graph_comparison_other_houses_p3,
                        ConversionUtils.formatConsumptionToString(getContext(), (float) cluster.getClusterConsumption()));
        String percentage = "";
        int percentageColor = getResources().getColor(R.color.dark_grass_green);

        // A user consumption of zero or less means there is nothing to compare, so no percentage
        // is shown and the text is neutral grey.
        if (cluster.getUserConsumption() <= 0) {
            shortTermDescription = getString(R.string.consumption_label);
            // special case if there is no usr comparison
            percentageDescription = getString(R.string.housing_comparator_graph_comparison_other_houses_p1_ter);
            percentageColor = getResources().getColor(R.color.brownish_grey);
        } else {
            // Compute the percentage
            final int percent = HousingComparatorUtils.getPercentage((float) cluster.getUserConsumption(), (float) cluster.getClusterConsumption());
            // The sign is dropped from the number and carried by the wording instead; for example
            // a percent of -15 gives "15% " with the "minus" wording in green.
            final String percentageText = Math.abs(percent) + "% ";
            // A percent of 0 shows the "same as" wording in grey with no number.
            if (percent == 0) {
                // special case: same consumption as the cluster, no percentage displayed
                shortTermDescription = getString(R.string.housing_comparator_graph_comparison_other_houses_p0);
                percentageDescription = getString(R.string.housing_comparator_graph_comparison_other_houses_p1_bis);
                percentageColor = getResources().getColor(R.color.brownish_grey);
            } else {
                // A positive percent switches to the accent colour and the "plus" wording; a
                // negative one keeps the defaults.
                if (percent > 0) {
                    // If user consumption greater than clusters
                    percentageColor = getResources().getColor(R.color.accent_color);
                    shortTermDescription = getString(R.string.housing_comparator_consumption_plus_p2);
                }
                percentage = percentageText;
            }
        }

        final String shortTermPrefix = getString(R.string.housing_comparator_graph_comparison_other_houses_p2);

        // The text is percentage, short term, comparison phrase, prefix and kWh value, joined by
        // spaces, with four trailing spaces; the last space is later replaced by a bullet image.
        final String fullText = percentage + shortTermDescription + " " + percentageDescription + " " + shortTermPrefix + " " + kwhDescription + "    ";
        final Spannable wordToSpan = new SpannableString(fullText);

        // The colour covers the percentage and short term, ending where the comparison phrase
        // starts.
        wordToSpan.setSpan(
                new ForegroundColorSpan(percentageColor),
                0,
                fullText.indexOf(percentageDescription),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The underline runs from the prefix to just before the kWh value, so it ends before the
        // joining space; the dark yellow then covers everything from the prefix to the end, and an
        // image replaces the final space.
        wordToSpan.setSpan(new UnderlineSpan(), fullText.indexOf(shortTermPrefix), fullText.indexOf(kwhDescription) - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // cluster consumption reference
        wordToSpan.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.dark_yellow)),
                fullText.indexOf(shortTermPrefix),
                fullText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Append a bullet point
        wordToSpan.setSpan(new ImageSpan(getContext(), R.drawable.ic_circle_cons_ref), fullText.length() - 1, fullText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return wordToSpan;
    }

    /**
     * set the period title if needed under the color
     */
    private void setMoreDetailOnGraphDetailPanel() {
        // On the kWh graph, when the click is not on the goal, each detailed consumption gets one
        // coloured row and the first row clears the container; with no details, the container is
        // only cleared.
        if (typeSpinner.getSelectedItemPosition() == 0 && !graphJSONValues.isSelectedGoal()) {
            if (graphJSONValues.getConsumption().size() > 0) {
                int i = 0;
                for (ConsumptionGraphJsonParsing.DetailedConsumption consumption : graphJSONValues.getConsumption()) {
                    final String detailText = getString(R.string.consumption_graph_detail_energy_cons_more_value
                            , consumption.getFormattedCode(getContext())
                            , ConversionUtils.formatConsumptionToString(getContext(), (float) consumption.getIndex()));

                    final String detailColor = consumption.getColor();

                    // Only the first row clears the container; later rows are added after it.
                    if (i == 0) {
                        inflateDetailPanel(true, detailText, detailColor);
                    } else {
                        inflateDetailPanel(false, detailText, detailColor);
                    }
                    i++;
                }
            } else {
                // A null text and colour make inflateDetailPanel only clear the container.
                inflateDetailPanel(true, null, null);
            }

        } else if (typeSpinner.getSelectedItemPosition() == 1) {
            // Spent graph details
            // ## Base
            if (graphJSONValues.getConsumption().size() == 1) {
                // single consumption detail
                final ConsumptionGraphJsonParsing.DetailedConsumption consumption = graphJSONValues.getConsumption().get(0);

                final String detailText = getString(R.string.consumption_graph_detail_spending_more_value_hbase
                        , ConversionUtils.formatConsumptionToString(getContext(), (float) consumption.getIndex())
                        , consumption.getPrice(), consumption.getFormattedCode(getActivity()));

                final String detailColor = consumption.getColor();

                inflateDetailPanel(true, detailText, detailColor);
            } else if (graphJSONValues.getConsumption().size() > 1) {
                // ## HPHC
                int i = 0;
                //we get here detailed bill information
                for (ConsumptionGraphJsonParsing.DetailedConsumption consumption : graphJSONValues.getConsumption()) {
                    final String detailText = getString(R.string.consumption_graph_detail_spending_more_value_hphc
                            , ConversionUtils.formatConsumptionToString(getContext(), (float) consumption.getIndex())
                            , consumption.getPrice(), consumption.getFormattedCode(getActivity()), consumption.getBill());

                    final String detailColor = consumption.getColor();

                    if (i == 0) {
                        inflateDetailPanel(true, detailText, detailColor);
                    } else {
                        inflateDetailPanel(false, detailText, detailColor);
                    }
                    i++;
                }
            } else {
                inflateDetailPanel(true, null, null);
            }
        } else {
            // The CO2 graph, and a goal click on the kWh graph, only clear the extra rows.
            inflateDetailPanel(true, null, null);
        }
    }

    /**
     * Clears the container when asked, then adds one row with a text and a dot in the given
     * colour; a null text or colour stops after the clearing, so that call only empties the panel.
     */
    private void inflateDetailPanel(boolean eraseExistentPanel, String detailText, String detailColor) {
        final LinearLayout moreDetailTVContainer = (LinearLayout) (getView() != null ? getView().findViewById(R.id.more_graph_detail_panel) : null);
        // A new row view is inflated on every call, even when an early return then drops it.
        final View additionnalRowHolder = getLayoutInflater().inflate(R.layout.layout_simple_graph_details_panel_more, null);

        if (moreDetailTVContainer == null || additionnalRowHolder == null || getContext() == null) {
            return;
        }

        if (eraseExistentPanel) {
            // clear the container
            moreDetailTVContainer.removeAllViews();
        }

        if (detailText == null || detailColor == null) {
            return;
        }

        int color;
        try {
            // Any string Color.parseColor rejects, such as an empty or malformed value, falls back
            // to the grey used elsewhere in the panel.
            color = Color.parseColor(detailColor);
        } catch (IllegalArgumentException e) {
            // parse fail
            color = ContextCompat.getColor(getContext(), R.color.brownish_grey);
        }
        final TextView time = additionnalRowHolder.findViewById(R.id.tv_detail_index);
        time.setText(detailText);
        time.setTextColor(color);

        final ImageView imageView = additionnalRowHolder.findViewById(R.id.hyphen_detail_index);

        final GradientDrawable gradientDrawable = (GradientDrawable) AppCompatResources.getDrawable(getContext(), R.drawable.circle_color);
        if (gradientDrawable != null) {
            // mutate gives this row its own drawable state, so changing the colour does not
            // recolour the other rows loaded from the same resource.
            gradientDrawable.mutate();

            // set new color to drawable
            gradientDrawable.setColor(color);

            //set drawable background
            imageView.setBackground(gradientDrawable);
            imageView.refreshDrawableState();
            imageView.invalidate();
        }

        // add it
        moreDetailTVContainer.addView(additionnalRowHolder);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only standard mode ties the graph to page visibility; in expert mode this hint neither
        // resumes nor pauses the graph.
        if (!PreferencesUtils.getInstance().isUserExpertModeOn(getContext())) {
            if (isVisibleToUser) {
                // Becoming visible reloads the graph with the current URL; becoming hidden pauses
                // it.
                performResume();
            } else {
                pauseGraph();
            }
        }
    }


    /**
     * Built once in initActionMenuButton and shown by the tools button after a kWh or spending
     * click.
     */
    private ListPopupWindow popup;


    private void initActionMenuButton() {
        popup = new ListPopupWindow(getActivity());

        // The order of these items is the order onItemClick relies on: 0 manage alerts, 1
        // consumption changes.
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.manage_alert));
        items.add(getString(R.string.consumption_changes_act_title));

        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(getContext(), R.layout.item_action_menu_default, items);
        popup.setAdapter(mAdapter);
        popup.setAnchorView(buttonTools);

        popup.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.action_menu_bg, null));
        popup.setOnItemClickListener(this);

        // Modal, so a touch outside the popup dismisses it.
        popup.setModal(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismissed before navigating, so the popup does not stay open over the next screen.
        popup.dismiss();

        if (position == 0) {
            // Opens alert management with the consumption section expanded.
            Router.gotoManagerAlerts(getActivity(), getChildFragmentManager(), ManageAlertFragment.EXTRA_EXPAND_CONSUMPTION);
        }

        if (position == 1) {
            // when the trial has ended we show the trial dialog instead
            if (PreferencesUtils.getInstance().hasTrialEnded(getContext())) {
                TrialDialogFragment.showDialog(getChildFragmentManager(), TrialDialogFragment.TrialType.DEFAULT, true);
            } else {
                startActivity(new Intent(getActivity(), ConsumptionChangesGraphActivity.class));
            }
        }
    }

    /**
     * Despite its name, the first argument picks the spinner position: 0 and 1 are kept and any
     * other value becomes 0, so the CO2 graph is never chosen here. The period name picks the tab,
     * and an unknown name gives the first tab.
     */
    public void displayGraphWithPeriod(int graphPeriodPosition, String graphPeriod) {
        final int selectedGraphTypePosition;
        switch (graphPeriodPosition) {
            case 0:
            case 1:
                selectedGraphTypePosition = graphPeriodPosition;
                break;
            default:
                selectedGraphTypePosition = 0;
        }

        // For example "month" gives its index in the interval array, while a name not in the array
        // gives 0.
        final int selectedTabPosition = Arrays.asList(Constants.CONSUMPTION_GRAPH_TAB).contains(graphPeriod) ?
                Arrays.asList(Constants.CONSUMPTION_GRAPH_TAB).indexOf(graphPeriod) : 0;

        // Changing the spinner and tab here reaches their listeners, which reload the graph.
        typeSpinner.setSelection(selectedGraphTypePosition);

        final TabLayout.Tab tab = intervalTab.getTabAt(selectedTabPosition);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Argument keys written by newInstance and read when the fragment sets up its spinner and tab.
     */
    private static final String EXTRA_GRAPH_TYPE = "EXTRA_GRAPH_TYPE";
    private static final String EXTRA_GRAPH_TAB_SELECTED = "EXTRA_GRAPH_TAB_SELECTED";

    /**
     * Starts from the requested type, or euros when none was given, then applies the access rules
     * in order: trial ended gives kWh, no price access turns euros into kWh, and CO2 without CO2
     * access gives kWh. For example, CO2 requested with no CO2 access ends as kWh.
     */
    private ConsumptionGraphType getInitialGraphTypeToDisplay() {
        ConsumptionGraphType consumptionGraphType = ConsumptionGraphType.CONSUMPTION_EUROS;
        if (getArguments() != null && getArguments().getSerializable(EXTRA_GRAPH_TYPE) != null) {
            consumptionGraphType = (ConsumptionGraphType) getArguments().getSerializable(EXTRA_GRAPH_TYPE);
        }

        // Be careful when no access use case
        if (PreferencesUtils.getInstance().hasTrialEnded(getContext())) {
            // force the graph on WH if no access (wins)
            consumptionGraphType = ConsumptionGraphType.CONSUMPTION_WH;
        } else if (!PreferencesUtils.getInstance().hasUserAccessToPrice(getContext())) {
            // Without price access, only a euros request is downgraded to kWh here.
            if (consumptionGraphType == ConsumptionGraphType.CONSUMPTION_EUROS) {
                consumptionGraphType = ConsumptionGraphType.CONSUMPTION_WH;
            }
        }

        // Without CO2 access the CO2 entry is not in the spinner, so fall back to kWh.
        if (consumptionGraphType == ConsumptionGraphType.CONSUMPTION_CO2
                && !PreferencesUtils.getInstance().hasUserAccessToCO2(getContext())) {
            consumptionGraphType = ConsumptionGraphType.CONSUMPTION_WH;
        }

        return consumptionGraphType;
    }

    /**
     * Maps the resolved type to its spinner position; euros and any unlisted value go to the
     * spending position 1.
     */
    private int getInitialGraphPositionToDisplay() {
        switch (getInitialGraphTypeToDisplay()) {
            case CONSUMPTION_WH:
                return CONSUMPTION_GRAPH_SPINNER_POS;
            case CONSUMPTION_CO2:
                return CO2_GRAPH_SPINNER_POS;
            case CONSUMPTION_EUROS:
            default:
                return SPENT_GRAPH_SPINNER_POS;
        }
    }

}
