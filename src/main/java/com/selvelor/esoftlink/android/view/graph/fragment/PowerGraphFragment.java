/*
 * Shows the power graph screen: a spinner picks either the instant power graph or the maximum
 * power graph, and tabs pick the period. The selected spinner position and tab are turned into a
 * URL, which is loaded into the graph view. The page calls back through a JavaScript bridge when
 * the user taps a point. The tap data is parsed and written into a detail panel. Three-phase data
 * adds phase rows to a tools popup, and checking or unchecking those rows sends the visible phase
 * set back to the page. The `triphaseState` field and the `display*` flags are shared between the
 * popup callbacks, the bridge and each graph reload, and every reload resets them.
 */
package com.selvelor.esoftlink.android.view.graph.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.utils.viewUtils.custom.CustomSpinnerAdapter;
import com.selvelor.esoftlink.android.view.alert.preferences.ManageAlertFragment;
import com.selvelor.esoftlink.android.view.graph.json.PowerGraphJsonParsing;
import com.selvelor.esoftlink.android.view.graph.popup.GraphPopupListAdapter;
import com.selvelor.esoftlink.android.view.power.PowerService;
import com.selvelor.esoftlink.android.view.setting.SettingRowItem;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerGraphFragment extends GraphFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        GraphPopupListAdapter.GraphListHandler {

    /**
     * Spinner positions for the two graph types. They match the order of the `array_graph_power`
     * entries given to the spinner adapter and the 0/1 checks used throughout this class.
     */
    public static final int INSTANT_POWER_GRAPH_SPINNER_POS = 0;
    public static final int MAX_POWER_GRAPH_SPINNER_POS = 1;

    /**
     * Argument keys. The graph type is read back as a `PowerGraphType`, and the tab index is read
     * back with `getInt`.
     */
    private static final String EXTRA_GRAPH_TYPE = "EXTRA_GRAPH_TYPE";
    private static final String EXTRA_GRAPH_TAB_SELECTED = "EXTRA_GRAPH_TAB_SELECTED";

    /**
     * A single parser instance is reused for every tap, so it always holds the last point clicked.
     */
    private final PowerGraphJsonParsing graphJSONValues = new PowerGraphJsonParsing();
    private Button buttonTools;
    private ListPopupWindow popup;
    private CustomSpinnerAdapter adapter;
    private GraphPopupListAdapter graphPopupListAdapter;
    /**
     * Master list of popup rows, indexed by the `POPUP_ACTION_*` constants. The adapter shows only
     * the manage-alert row until a three-phase point is seen.
     */
    private final List<SettingRowItem> myPopupActionList = new ArrayList<>();
    /**
     * These values are used at the same time as row ids, as indices into `myPopupActionList`, and
     * as insertion positions in the popup adapter. Inserting in ascending order keeps all three in
     * line.
     */
    private static final int POPUP_ACTION_MANAGE_ALERT = 0;
    private static final int POPUP_ACTION_TRIPHASE_TOTAL = 1;
    private static final int POPUP_ACTION_TRIPHASE_PHASE_1 = 2;
    private static final int POPUP_ACTION_TRIPHASE_PHASE_2 = 3;
    private static final int POPUP_ACTION_TRIPHASE_PHASE_3 = 4;
    private String name = "Atome-Widget puissance voir plus";
    private PowerService powerService;
    /**
     * Both stay at -1 until the first measure arrives. A `pMax` of zero or less selects the "no
     * custom max" wording in the detail panel.
     */
    private double pMin = -1;
    private double pMax = -1;
    /**
     * Set true once a tapped point reports three-phase data. It returns to false only through the
     * reset done on each graph reload.
     */
    private boolean triphaseState = false;
    private boolean displayPhase1 = false;
    private boolean displayPhase2 = false;
    private boolean displayPhase3 = false;
    /**
     * Total is shown by default. The phase flags add extra lines to the detail text and are sent,
     * negated, to the page's `updateGraphPhases` function.
     */
    private boolean displayPhaseTotal = true;

    /**
     * Defaults to the instant graph with its first tab selected.
     */
    public static PowerGraphFragment newInstance(String label) {
        return newInstance(label, PowerGraphType.POWER_INSTANT, 0);
    }

    public static PowerGraphFragment newInstance(String label, PowerGraphType powerGraph, int defaultTabSelected) {
        PowerGraphFragment fragment = new PowerGraphFragment();
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putSerializable(EXTRA_GRAPH_TYPE, powerGraph);
        args.putSerializable(EXTRA_GRAPH_TAB_SELECTED, defaultTabSelected);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The service comes from the activity-scoped `ViewModelProvider`, so its measure data is
     * shared with anything else in the same activity that uses that scope.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        powerService = new ViewModelProvider(requireActivity()).get(PowerService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The simple detail layout is inflated without a parent and is attached only if the base
        // view holds a `detail_panel` container.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout frameDetail = view != null ? view.findViewById(R.id.detail_panel) : null;
        View detailView = getLayoutInflater().inflate(R.layout.layout_simple_graph_details_panel, null);
        if (frameDetail != null) {
            frameDetail.addView(detailView);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Caches the user's custom min and max from each non-null measure, so later taps can be
        // compared against the max.
        powerService.getMeasureLiveData().observe(getViewLifecycleOwner(), response -> {
            if (response != null && response.measure != null) {
                pMin = response.measure.getCustomMin();
                pMax = response.measure.getCustomMax();
            }
        });
    }

    @Override
    protected void initFields(View view) {
        super.initFields(view);

        // Builds the period tabs for whatever position the spinner reports at this point. The
        // spinner selection below, and its listener, rebuild them again for the chosen graph type.
        initializeDurationTab();
        buttonTools = view.findViewById(R.id.graph_button);
        // The tools button stays disabled until `onGraphLoaded` enables it, so the popup cannot
        // open before a graph exists.
        buttonTools.setText(R.string.see_tools_power);

        typeSpinner = view.findViewById(R.id.graph_type_spinner);

        adapter = new CustomSpinnerAdapter(getContext(), Arrays.asList(getResources().getStringArray(R.array.array_graph_power)));
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                graphInfoMessage.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                showGraphDetailPanel(false);
                initializeDurationTab();
                buttonTools.setEnabled(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        buttonTools.setOnClickListener(this);
        buttonTools.setEnabled(false);
        // Initial type from the arguments: `POWER_MAX` gives position 1, and anything else,
        // including missing arguments, gives position 0.
        typeSpinner.setSelection(getInitialGraphPositionToDisplay());
    }

    /**
     * Falls back to `POWER_INSTANT` when there are no arguments or no type was stored.
     */
    private PowerGraphType getInitialGraphTypeToDisplay() {
        PowerGraphType powerGraphType = PowerGraphType.POWER_INSTANT;
        if (getArguments() != null && getArguments().getSerializable(EXTRA_GRAPH_TYPE) != null) {
            powerGraphType = (PowerGraphType) getArguments().getSerializable(EXTRA_GRAPH_TYPE);
        }
        return powerGraphType;
    }

    private int getInitialGraphPositionToDisplay() {
        int initialPos = 0;
        PowerGraphType powerGraphType = getInitialGraphTypeToDisplay();
        if (powerGraphType == PowerGraphType.POWER_MAX) {
            initialPos = 1;
        }
        return initialPos;
    }

    /**
     * Clears the tab strip, then adds one tab per period key of the current graph type. Position 0
     * uses the instant keys and position 1 uses the max keys. Any other position leaves the array
     * empty and adds no tabs. Each tab's text is the string resource named key plus `_time`, and
     * its tag is the resource id of the key itself. For example, the key `day` gives text from
     * `day_time`.
     */
    private void initializeDurationTab() {
        String[] graphSelectedTabs = new String[0];

        intervalTab.removeAllTabs();
        if (typeSpinner.getSelectedItemPosition() == 0) {
            graphSelectedTabs = Constants.POWER_INSTANT_GRAPH_TAB;
        }
        if (typeSpinner.getSelectedItemPosition() == 1) {
            graphSelectedTabs = Constants.POWER_MAX_GRAPH_TAB;
        }
        for (String graphSelectedTab : graphSelectedTabs) {
            TabLayout.Tab tab = intervalTab.newTab();
            tab.setText(getResources().getIdentifier(graphSelectedTab.concat("_time"), "string", getContext().getPackageName()));
            tab.setTag(getResources().getIdentifier(graphSelectedTab, "string", getContext().getPackageName()));
            intervalTab.addTab(tab);
        }

        // Selects the tab index passed in the arguments. An index with no tab returns null and
        // leaves the default selection in place.
        int graphTabToSelect = 0;
        if (getArguments() != null) {
            graphTabToSelect = getArguments().getInt(EXTRA_GRAPH_TAB_SELECTED, 0);
        }
        TabLayout.Tab tab = intervalTab.getTabAt(graphTabToSelect);
        if (tab != null) {
            tab.select();
        }
        // `tabLayoutListener` is an instance field set during construction, so it is already
        // non-null whenever this runs.
        intervalTab.addOnTabSelectedListener(tabLayoutListener);
    }

    /**
     * Builds the graph URL from the user id, subscription id, mobile id and the selected period
     * key. It returns `about:blank` when the spinner is at neither position.
     */
    private String getCurrentUrl() {
        String url = "about:blank";
        String mobileNumber = PreferencesUtils.getInstance().getMobileId(getActivity());

        if (typeSpinner.getSelectedItemPosition() == 0) {
            String currentTab = Constants.POWER_INSTANT_GRAPH_TAB[intervalTab.getSelectedTabPosition()];
            url = ConfigApi.getGraphPowerUrl(PreferencesUtils.getInstance().getUserId(getContext()), PreferencesUtils.getInstance().getSubscriptionId(getContext()), currentTab, mobileNumber);
            // Only the `day` and `hour` instant periods show an info message. The message is
            // hidden again by the tab and spinner listeners before each reload.
            if (currentTab.equals("day")) {
                graphInfoMessage.setText(R.string.power_graph_twenty_four_hour_info_message);
                graphInfoMessage.setVisibility(View.VISIBLE);
            } else if (currentTab.equals("hour")) {
                graphInfoMessage.setText(R.string.power_graph_last_hour_info_message);
                graphInfoMessage.setVisibility(View.VISIBLE);
            }
        }

        if (typeSpinner.getSelectedItemPosition() == 1) {
            int currentTab = intervalTab.getSelectedTabPosition();
            // Clamps the tab index to the max-graph period table. If the strip has more tabs than
            // the table, the last period is used.
            if (currentTab >= Constants.POWER_MAX_GRAPH_TAB.length) {
                currentTab = Constants.POWER_MAX_GRAPH_TAB.length - 1;
            }
            String durationMonthly = Constants.POWER_MAX_GRAPH_TAB[currentTab];
            url = ConfigApi.getGraphPowerMaxUrl(PreferencesUtils.getInstance().getUserId(getContext()), PreferencesUtils.getInstance().getSubscriptionId(getContext()), durationMonthly, mobileNumber);
        }

        return url;
    }

    /**
     * Rebuilds the popup with only the manage-alert row. It then forces `triphaseState` back to
     * false, so the next three-phase tap inserts the phase rows into the new adapter. Finally it
     * resets the phase flags to total-only before loading. `initActionMenuButton` must run first
     * so that `popup` and the adapter exist when the reset uses them.
     */
    @Override
    protected void updateGraphView(String url) {
        initActionMenuButton();
        onTriphaseStateChange(false, true);
        displayPhase1 = false;
        displayPhase2 = false;
        displayPhase3 = false;
        displayPhaseTotal = true;
        super.updateGraphView(url);
    }

    @Override
    public void onResume() {
        // Reloads the current URL on resume only if the graph was paused, and does so before the
        // base class resumes.
        if (isGraphPaused.get()) {
            performResume();
        }
        super.onResume();
    }

    private void performResume() {
        updateGraphView(getCurrentUrl());
    }

    /**
     * Called by the page through the WebView JavaScript bridge, which does not run on the main
     * thread. The work is therefore posted to the UI thread, and only while the activity is still
     * alive. Malformed JSON is printed and the tap is ignored.
     */
    @JavascriptInterface
    public void setJSOnClickedEvent(String values) {
        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            getActivity().runOnUiThread(() -> {
                try {
                    JSONObject jsonObject = new JSONObject(values);
                    graphJSONValues.parseJson(jsonObject);
                    updateGraphDetailPanel(graphJSONValues);
                    onTriphaseStateChange(graphJSONValues.isTriphase(), false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Acts only when the state really changes. Turning three-phase on inserts the total and phase
     * 1 to 3 rows at positions 1 to 4, after the manage-alert row at 0. Turning it off happens
     * only on a reset; a tap that reports single-phase data leaves existing phase rows in place.
     * The popup is dismissed first so it never shows a list that is changing.
     */
    private void onTriphaseStateChange(boolean isTriphase, boolean isStateReset) {
        if (triphaseState != isTriphase) {
            if (isTriphase) {
                triphaseState = isTriphase;
                popup.dismiss();
                graphPopupListAdapter.insert(myPopupActionList.get(POPUP_ACTION_TRIPHASE_TOTAL), POPUP_ACTION_TRIPHASE_TOTAL);
                graphPopupListAdapter.insert(myPopupActionList.get(POPUP_ACTION_TRIPHASE_PHASE_1), POPUP_ACTION_TRIPHASE_PHASE_1);
                graphPopupListAdapter.insert(myPopupActionList.get(POPUP_ACTION_TRIPHASE_PHASE_2), POPUP_ACTION_TRIPHASE_PHASE_2);
                graphPopupListAdapter.insert(myPopupActionList.get(POPUP_ACTION_TRIPHASE_PHASE_3), POPUP_ACTION_TRIPHASE_PHASE_3);
                graphPopupListAdapter.notifyDataSetChanged();

            } else if (isStateReset) {
                triphaseState = isTriphase;
                popup.dismiss();
                // Rows are removed by item rather than by position, so they can be removed in any
                // order.
                graphPopupListAdapter.remove(myPopupActionList.get(POPUP_ACTION_TRIPHASE_TOTAL));
                graphPopupListAdapter.remove(myPopupActionList.get(POPUP_ACTION_TRIPHASE_PHASE_3));
                graphPopupListAdapter.remove(myPopupActionList.get(POPUP_ACTION_TRIPHASE_PHASE_2));
                graphPopupListAdapter.remove(myPopupActionList.get(POPUP_ACTION_TRIPHASE_PHASE_1));
                graphPopupListAdapter.notifyDataSetChanged();
            }

        }
    }

    @Override
    public void onGraphLoaded() {
        super.onGraphLoaded();
        // Enabling here pairs with the disabling done on every type or tab change, so the tools
        // stay off while a graph loads.
        buttonTools.setEnabled(true);
    }

    /**
     * Fills the detail panel from the last tapped point. If the views are not found yet, it
     * returns without touching the panel.
     */
    private void updateGraphDetailPanel(PowerGraphJsonParsing values) {
        View view = getView();
        TextView graphDetailTitle = view != null ? view.findViewById(R.id.graph_detail_title) : null;
        TextView graphDetails = view != null ? view.findViewById(R.id.graph_details) : null;
        if (graphDetails == null || graphDetailTitle == null) {
            return;
        }

        if (values.hasValue()) {
            showGraphDetailPanel(true);
            if (typeSpinner.getSelectedItemPosition() == 0) {
                // The title resource is chosen by period, for example
                // `power_instant_detail_title_day` for the `day` tab, and is formatted with the
                // tapped time.
                String powerInstantDetailTitleKey = "power_instant_detail_title_".concat(Constants.POWER_INSTANT_GRAPH_TAB[intervalTab.getSelectedTabPosition()]);
                int powerInstantDetailTitleResourceId = getResources().getIdentifier(powerInstantDetailTitleKey, "string", getContext().getPackageName());
                String title = getString(powerInstantDetailTitleResourceId, DateUtils.formatTimeToString(graphJSONValues.getDate()));
                graphDetailTitle.setText(title);
                String powerDetail;
                // For example, with a custom max of 6000 and a value of 7200, the "high" wording
                // is used. With `pMax` still at -1, the no-custom-max wording is used instead.
                if (pMax <= 0) {
                    powerDetail = getString(R.string.power_instant_detail_value_no_custom_max, ConversionUtils.formatPowerToString(getContext(), values.getValue()));
                } else if (values.getValue() > pMax) {
                    powerDetail = getString(R.string.power_instant_detail_value_high, ConversionUtils.formatPowerToString(getContext(), values.getValue()), getString(R.string.max_label));
                } else {
                    powerDetail = getString(R.string.power_instant_detail_value_normal, ConversionUtils.formatPowerToString(getContext(), values.getValue()), getString(R.string.max_label));
                }
                // Each checked phase adds one line below the main value, in phase order.
                if (displayPhase1) {
                    powerDetail = powerDetail.concat("\n").concat(getString(R.string.power_graph_triphase_phase1, ConversionUtils.formatPowerToString(getContext(), values.getPhase1())));
                }
                if (displayPhase2) {
                    powerDetail = powerDetail.concat("\n").concat(getString(R.string.power_graph_triphase_phase2, ConversionUtils.formatPowerToString(getContext(), values.getPhase2())));
                }
                if (displayPhase3) {
                    powerDetail = powerDetail.concat("\n").concat(getString(R.string.power_graph_triphase_phase3, ConversionUtils.formatPowerToString(getContext(), values.getPhase3())));
                }
                // Prefers the max reported for the clicked point over the overall max. A value
                // that is null or not above zero is skipped, and if neither is positive the "max
                // reached" line is left out.
                Double maxValue = null;
                if (values.getClickedMaxValue() != null && values.getClickedMaxValue() > 0) {
                    maxValue = values.getClickedMaxValue();
                } else if (values.getMaxValue() != null && values.getMaxValue() > 0) {
                    maxValue = values.getMaxValue();
                }
                if (maxValue != null && maxValue > 0) {
                    powerDetail = powerDetail.concat("\n\n")
                            .concat(getString(R.string.power_max_reached, ConversionUtils.formatPowerToString(getContext(), maxValue.doubleValue())));
                }
                graphDetails.setText(powerDetail);
            } else if (typeSpinner.getSelectedItemPosition() == 1) {
                String powerMaxDetailTitle = getString(R.string.power_max_detail_title, DateUtils.formatDateDayOfMonthToString(values.getDate()));
                graphDetailTitle.setText(powerMaxDetailTitle);
                // In max mode the point's value is compared against the point's own `pmax`, not
                // the user's custom max.
                if (values.getValue() > values.getPmax()) {
                    graphDetails.setText(getString(R.string.power_max_detail_value_high, ConversionUtils.formatPowerToString(getContext(), values.getValue()), getString(R.string.max_label)));
                } else {
                    graphDetails.setText(getString(R.string.power_max_detail_value_normal, ConversionUtils.formatPowerToString(getContext(), values.getValue()), getString(R.string.max_label)));
                }
            }
        } else {
            showGraphDetailPanel(false);
        }
        view.refreshDrawableState();
    }

    /**
     * Opens a given graph type and period from outside this fragment. A period that is not in that
     * type's table falls back to the first tab, and a type other than 0 or 1 only hides the
     * spinner.
     */
    public void displayGraphWithPeriod(int graphTypeIndex, String graphPeriod) {
        int tabIndexToBeSelected = 0;
        typeSpinner.setVisibility(View.GONE);
        if (graphTypeIndex == 0) {
            tabIndexToBeSelected = Arrays.asList(Constants.POWER_INSTANT_GRAPH_TAB).contains(graphPeriod) ? Arrays.asList(Constants.POWER_INSTANT_GRAPH_TAB).indexOf(graphPeriod) : 0;
            typeSpinner.setSelection(INSTANT_POWER_GRAPH_SPINNER_POS);
            typeSpinner.setVisibility(View.VISIBLE);
            TabLayout.Tab tab = intervalTab.getTabAt(tabIndexToBeSelected);
            if (tab != null) {
                tab.select();
            }
        } else if (graphTypeIndex == 1) {
            tabIndexToBeSelected = Arrays.asList(Constants.POWER_MAX_GRAPH_TAB).contains(graphPeriod) ? Arrays.asList(Constants.POWER_MAX_GRAPH_TAB).indexOf(graphPeriod) : 0;
            typeSpinner.setSelection(MAX_POWER_GRAPH_SPINNER_POS);
            typeSpinner.setVisibility(View.VISIBLE);
            final int lambdaTabIndex = tabIndexToBeSelected;
            // The max-graph tab is selected after a 500 ms delay on the spinner's handler. This
            // lets the spinner's selection callback, which rebuilds the tabs, run first so the
            // chosen tab is not wiped by the rebuild.
            typeSpinner.getHandler().postDelayed(() -> {
                TabLayout.Tab tab = intervalTab.getTabAt(lambdaTabIndex);
                if (tab != null) {
                    tab.select();
                }
            }, 500);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // In standard mode, the visibility hint drives the graph: becoming visible goes through
        // the resume path, and becoming hidden pauses the graph. Expert mode ignores the hint.
        if (!PreferencesUtils.getInstance().isUserExpertModeOn(getContext())) {
            if (isVisibleToUser) {
                onResume();
            } else
                pauseGraph();
        }
    }

    /**
     * Creates a new popup and adapter on each call. The master row list is rebuilt in constant
     * order, so `myPopupActionList.get(POPUP_ACTION_*)` returns the matching row. Nothing is built
     * without a context.
     */
    private void initActionMenuButton() {
        if(getContext() != null) {
            popup = new ListPopupWindow(getContext());
            myPopupActionList.clear();
            myPopupActionList.add(new SettingRowItem(POPUP_ACTION_MANAGE_ALERT, getString(R.string.manage_alert), SettingRowItem.SettingRowItemType.DEFAULT));
            // The total row starts checked, matching `displayPhaseTotal` being true by default.
            myPopupActionList.add(new SettingRowItem(POPUP_ACTION_TRIPHASE_TOTAL, getString(R.string.phase_total), SettingRowItem.SettingRowItemType.CHECKBOX, true));
            myPopupActionList.add(new SettingRowItem(POPUP_ACTION_TRIPHASE_PHASE_1, getString(R.string.phase_1), SettingRowItem.SettingRowItemType.CHECKBOX));
            myPopupActionList.add(new SettingRowItem(POPUP_ACTION_TRIPHASE_PHASE_2, getString(R.string.phase_2), SettingRowItem.SettingRowItemType.CHECKBOX));
            myPopupActionList.add(new SettingRowItem(POPUP_ACTION_TRIPHASE_PHASE_3, getString(R.string.phase_3), SettingRowItem.SettingRowItemType.CHECKBOX));
            graphPopupListAdapter = new GraphPopupListAdapter(getContext(), R.layout.item_action_menu_default, new ArrayList<>(), this);
            popup.setAdapter(graphPopupListAdapter);

            graphPopupListAdapter.insert(myPopupActionList.get(POPUP_ACTION_MANAGE_ALERT), POPUP_ACTION_MANAGE_ALERT);
            popup.setAnchorView(buttonTools);
            popup.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.action_menu_bg, null));
            popup.setOnItemClickListener(this);
            popup.setModal(true);
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.graph_button) {
            popup.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
        popup.dismiss();
        if (l == POPUP_ACTION_MANAGE_ALERT) {
            Router.gotoManagerAlerts(getActivity(), getChildFragmentManager(), ManageAlertFragment.EXTRA_EXPAND_POWER);
        }
    }

    @Override
    public void onItemChecked(int position, boolean val) {
        if(position == POPUP_ACTION_TRIPHASE_PHASE_1) {
            displayPhase1 = val;
        }
        if(position == POPUP_ACTION_TRIPHASE_PHASE_2) {
            displayPhase2 = val;
        }
        if(position == POPUP_ACTION_TRIPHASE_PHASE_3) {
            displayPhase3 = val;
        }
        if(position == POPUP_ACTION_TRIPHASE_TOTAL) {
            displayPhaseTotal = val;
        }
        updateSelectedState(position, val);

        // At least one series must stay visible: if the last checked row is cleared, total is
        // checked again.
        if(!displayPhaseTotal && !displayPhase1 && !displayPhase2 && !displayPhase3) {
            updateSelectedState(POPUP_ACTION_TRIPHASE_TOTAL, true);
            displayPhaseTotal = true;
        }

        //Call js function
        graphView.loadUrl(String.format("javascript:updateGraphPhases(%b, %b, %b, %b)", !displayPhaseTotal, !displayPhase1, !displayPhase2, !displayPhase3));
    }

    private void updateSelectedState(int position, boolean val) {
        // Positions outside the adapter are ignored. This covers the single-row popup before
        // three-phase rows are inserted.
        if(graphPopupListAdapter != null && position >= 0 && position < graphPopupListAdapter.getCount()) {
            SettingRowItem item = graphPopupListAdapter.getItem(position);
            if(item != null) {
                item.setSelected(val);
                graphPopupListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends an analytics event for the current type and period, with a path that depends on expert
     * mode. Only the instant `live` and `day` periods and the max `week` and `month` periods
     * produce an event. Missing views, or no selected tab, send nothing.
     */
    public void sendTracker() {
        Context context = getContext();
        if (context == null || intervalTab == null || typeSpinner == null || intervalTab.getSelectedTabPosition() < 0) {
            return;
        }
        int graphSpinner = typeSpinner.getSelectedItemPosition();
        boolean isExpertMode = PreferencesUtils.getInstance().isUserExpertModeOn(context);

        // The bound check keeps a tab index beyond the period table from indexing past it.
        if (graphSpinner == 0 && intervalTab.getSelectedTabPosition() < Constants.POWER_INSTANT_GRAPH_TAB.length) {
            String currentTab = Constants.POWER_INSTANT_GRAPH_TAB[intervalTab.getSelectedTabPosition()];
            if (currentTab.equals("live"))
                AnalyticsUtil.sendEvent(isExpertMode ? "Mode_expert/Graphe_puissance/instantanee/actuelle" : "Mode_standard/Graphe_puissance/instantanee/actuelle", "puissance");
            else if (currentTab.equals("day"))
                AnalyticsUtil.sendEvent(isExpertMode ? "Mode_expert/Graphe_puissance/instantanee/24h" : "Mode_standard/Graphe_puissance/instantanee/24h", "puissance");
        } else if (graphSpinner == 1 && intervalTab.getSelectedTabPosition() < Constants.POWER_MAX_GRAPH_TAB.length) {
            String currentTab = Constants.POWER_MAX_GRAPH_TAB[intervalTab.getSelectedTabPosition()];
            if (currentTab.equals("week"))
                AnalyticsUtil.sendEvent(isExpertMode ? "Mode_expert/Graphe_puissance/maximale/7jours" : "Mode_standard/Graphe_puissance/maximale/7jours", "puissance");
            else if (currentTab.equals("month"))
                AnalyticsUtil.sendEvent(isExpertMode ? "Mode_expert/Graphe_puissance/maximale/30jours" : "Mode_standard/Graphe_puissance/maximale/30jours", "puissance");
        }
    }

    /**
     * Stored in the arguments to choose the initial spinner position.
     */
    public enum PowerGraphType {
        POWER_INSTANT,
        POWER_MAX;
    }

    /**
     * Every selection of a new tab hides the info message and detail panel, reloads the graph for
     * the new period, and disables tools until it loads.
     */
    private final TabLayout.OnTabSelectedListener tabLayoutListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            graphInfoMessage.setVisibility(View.GONE);
            showGraphDetailPanel(false);
            updateGraphView(getCurrentUrl());
            buttonTools.setEnabled(false);
            // The event is tracked only when the fragment is on screen and marked visible to the
            // user, so selections made off screen are not counted.
            if (isVisible() && getUserVisibleHint()) {
                sendTracker();
            }
        }

        // Unselect and reselect need no action; only a new selection triggers a reload.
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };
}
