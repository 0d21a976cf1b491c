/*
 * Shows a set of energy graphs as swipeable tabs in a ViewPager, under a toolbar and a price
 * signal banner. configureViewPager builds the ordered (title, fragment) list from the user's
 * access rights and trial state, then hands it to the pager adapter. The intent extras pick which
 * tab opens first and which period tab each graph fragment starts on. getCurrentItemPosition and
 * sendTag both shift fixed tab positions by one when the CO2 tab is absent. Each page selection,
 * and the startup page, triggers sendTag for analytics.
 */
package com.selvelor.esoftlink.android.view.expert_mode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.decomposition.DecompositionGraphFragment;
import com.selvelor.esoftlink.android.view.environmental_impact.ExpertModeCo2ImpactGraphFragment;
import com.selvelor.esoftlink.android.view.expert_mode.adapters.EslExpertPagerTabStrip;
import com.selvelor.esoftlink.android.view.expert_mode.adapters.ExpertModeGraphsAdapter;
import com.selvelor.esoftlink.android.view.graph.fragment.ConsumptionGraphFragment;
import com.selvelor.esoftlink.android.view.graph.fragment.PowerGraphFragment;
import com.selvelor.esoftlink.android.view.price.calendar.PriceCalendarGraphFragment;
import com.selvelor.esoftlink.android.view.pricing_signal.SignalPriceManager;
import com.selvelor.esoftlink.android.view.pricing_signal.SignalPriceViewModel;

import java.util.ArrayList;
import java.util.List;

public class ExpertModeActivity extends ESoftLinkActivity {

    /**
     * Used both as the default pager position and as the default period tab passed to graph
     * fragments.
     */
    private static final int DEFAULT_SELECTED_TAB = 0;

    /**
     * Passed to the decomposition fragment as its starting tab.
     */
    public static final int DECOMPOSITION_TAB_EUROS = 0;

    /**
     * When the intent asks for DECOMPOSITION with this period value, the decomposition fragment
     * receives true for its last argument.
     */
    public static final int DECOMPOSITION_TAB_SHOW_VALIDATION_PERIOD = 3;

    private static final String EXTRA_GRAPH_TYPE = "EXTRA_GRAPH_TYPE";

    private static final String EXTRA_GRAPH_PERIOD = "EXTRA_GRAPH_PERIOD";

    private ViewPager viewPager;

    /**
     * Tab order equals list order: the adapter pages and sendTag both index into this list, so
     * positions must match the insertion order in configureViewPager.
     */
    private final List<Pair<String, Fragment>> graphFragmentsToDisplay = new ArrayList<>();

    public static final int REQUEST_CODE_EXPERT_MODE_SHOW_HC = 783;

    public static final int RESULT_CODE_EXPERT_MODE_SHOW_HC = 784;

    /**
     * Opens on period tab 0 of the requested graph.
     */
    public static Intent newIntent(Context context, GraphType type) {
        return newIntent(context, type, DEFAULT_SELECTED_TAB);
    }

    /**
     * The enum travels as a Serializable extra. tabPeriod is later applied only to the fragment
     * whose graph type equals this type.
     */
    public static Intent newIntent(Context context, GraphType type, int tabPeriod) {
        Intent intent = new Intent(context, ExpertModeActivity.class);
        intent.putExtra(EXTRA_GRAPH_TYPE, type);
        intent.putExtra(EXTRA_GRAPH_PERIOD, tabPeriod);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_mode);

        // Looked up before configureViewPager, which relies on it; configureViewPager repeats the
        // lookup only if this returned null.
        viewPager = findViewById(R.id.pager);
        configureToolbar(findViewById(R.id.topbar));
        configurePagerTabStrip();
        configureViewPager();

        // The view model is scoped to this activity, so it lives across configuration changes of
        // this screen.
        SignalPriceManager.updateSignalBandeau(this,
                new ViewModelProvider(this).get(SignalPriceViewModel.class),
                findViewById(R.id.signal_price_bandeau)
        );
    }

    /**
     * Only ENVIRONMENTAL_IMPACT triggers a move, with smooth scrolling to position 0; any other
     * type leaves the pager where it is.
     */
    public void gotTo(ExpertModeActivity.GraphType graphType) {
        if (graphType == ExpertModeActivity.GraphType.ENVIRONMENTAL_IMPACT) {
            if (viewPager != null) viewPager.setCurrentItem(GRAPH_ENV_IMPACT_POSITION, true);
        }
    }


    private void configurePagerTabStrip() {
        EslExpertPagerTabStrip pagerTabStrip = (EslExpertPagerTabStrip) findViewById(R.id.pager_header);
        pagerTabStrip.setNonPrimaryAlpha(0.3f);
        pagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        pagerTabStrip.setTextColor(getResources().getColor(R.color.brownish_grey));
        pagerTabStrip.setTabIndicatorColor(Color.WHITE);
        // Converts 22dp to pixels for the top and bottom padding, e.g. 44 px at a display density
        // of 2.0.
        int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, this.getResources().getDisplayMetrics());
        pagerTabStrip.setPadding(0, paddingPx, 0, paddingPx);
        pagerTabStrip.setTextSpacing((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, this.getResources().getDisplayMetrics()));
    }

    /**
     * Base positions assume every tab is present. Callers subtract one from positions after the
     * first when the CO2 tab is left out.
     */
    private static int GRAPH_ENV_IMPACT_POSITION = 0;
    private static int GRAPH_CONSUMPTION_POSITION = 1;
    private static int GRAPH_POWER_POSITION = 2;
    private static int GRAPH_TARIFF_POSITION = 3;
    private static int GRAPH_DECOMPOSITION_POSITION = 4;

    private void configureViewPager() {
        // The CO2 tab is added first, and only with CO2 access while the trial is still running.
        if (PreferencesUtils.getInstance().hasUserAccessToCO2(this) && !PreferencesUtils.getInstance().hasTrialEnded(this)) {
            graphFragmentsToDisplay.add(Pair.create(getString(R.string.environmental_impact_tab_title).toUpperCase(), ExpertModeCo2ImpactGraphFragment.newInstance()));
        }

        // The fragment starts on the intent's consumption unit, or euros for any other type. Its
        // period comes from the intent only when the intent type matches. For example, an intent
        // with CONSUMPTION_CO2 and period 2 gives period 2, while POWER_MAX with period 2 gives
        // period 0 here.
        graphFragmentsToDisplay.add(Pair.create(getString(R.string.consumption_label).toUpperCase(), ConsumptionGraphFragment.newInstance("ExpertModeConsumptionGraph", getConsumptionGraphToDisplay(getStartupGraphTypeToDisplay()), getStartupTabToDisplayForGraphType(getStartupGraphTypeToDisplay() == GraphType.CONSUMPTION_CO2 || getStartupGraphTypeToDisplay() == GraphType.CONSUMPTION_WH ? getStartupGraphTypeToDisplay() : GraphType.CONSUMPTION_EUROS))));

        // Same scheme as consumption: POWER_MAX is kept, and every other type maps to instant
        // power.
        graphFragmentsToDisplay.add(Pair.create(getString(R.string.power_expert_title).toUpperCase(), PowerGraphFragment.newInstance("ExpertModePowerGraph", getPowerGraphToDisplay(getStartupGraphTypeToDisplay()), getStartupTabToDisplayForGraphType(getStartupGraphTypeToDisplay() == GraphType.POWER_MAX ? GraphType.POWER_MAX : GraphType.POWER_INSTANT))));

        if (PreferencesUtils.getInstance().hasUserAccessToPrice(this))
            graphFragmentsToDisplay.add(Pair.create(getString(R.string.power_price_calendar_graph_title).toUpperCase(), new PriceCalendarGraphFragment()));

        // The flag is true only for an intent of type DECOMPOSITION carrying period 3; otherwise
        // the period lookup yields 0 or another value.
        if (PreferencesUtils.getInstance().hasUserAccessToDecomposition(this))
            graphFragmentsToDisplay.add(Pair.create(getString(R.string.decomposition_tab_title).toUpperCase(), DecompositionGraphFragment.newInstance("ExpertModeDecompositionGraph", DecompositionGraphFragment.DecompositionGraphType.EUROS, DECOMPOSITION_TAB_EUROS, getStartupTabToDisplayForGraphType(GraphType.DECOMPOSITION) == DECOMPOSITION_TAB_SHOW_VALIDATION_PERIOD)));

        ExpertModeGraphsAdapter graphsAdapter = new ExpertModeGraphsAdapter(getSupportFragmentManager(), graphFragmentsToDisplay);

        if (viewPager == null)
            viewPager = (ViewPager) findViewById(R.id.pager);

        // Keeping all tabs offscreen keeps every fragment in the list alive, so sendTag can call
        // sendTracker on them at any time.
        viewPager.setOffscreenPageLimit(graphFragmentsToDisplay.size());
        viewPager.setAdapter(graphsAdapter);

        // Set before the listener is attached, so onPageSelected does not fire for the startup
        // page; getCurrentItemPosition sends that page's tag itself.
        viewPager.setCurrentItem(getCurrentItemPosition(getStartupGraphTypeToDisplay()));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            @Override
            public void onPageSelected(int position) {
                sendTag(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }
        });
    }

    private int getCurrentItemPosition(GraphType graphType) {
        // Without CO2 access, or once the trial has ended, the environmental impact tab is missing,
        // so the other tabs shift left by one
        int co2Offset = 0;
        // Mirrors the condition in configureViewPager that leaves out the CO2 tab.
        if (!PreferencesUtils.getInstance().hasUserAccessToCO2(this) || PreferencesUtils.getInstance().hasTrialEnded(this)) {
            co2Offset = 1;
        }

        switch (graphType) {
            case CONSUMPTION_CO2:
            case CONSUMPTION_EUROS:
            case CONSUMPTION_WH:
                // With the trial ended the CO2 tab is absent, so consumption is the first tab,
                // index 0.
                if (PreferencesUtils.getInstance().hasTrialEnded(this)) {
                    sendTag(DEFAULT_SELECTED_TAB);
                    return DEFAULT_SELECTED_TAB;
                }
                sendTag(GRAPH_CONSUMPTION_POSITION - co2Offset);
                return GRAPH_CONSUMPTION_POSITION - co2Offset;
            case POWER_MAX:
            case POWER_INSTANT:
                sendTag(GRAPH_POWER_POSITION - co2Offset);
                return GRAPH_POWER_POSITION - co2Offset;
            case PRICE_CALENDAR:
                sendTag(GRAPH_TARIFF_POSITION - co2Offset);
                return GRAPH_TARIFF_POSITION - co2Offset;
            case ENVIRONMENTAL_IMPACT:

                sendTag(GRAPH_ENV_IMPACT_POSITION );
                return GRAPH_ENV_IMPACT_POSITION;
            case DECOMPOSITION:
                // Returns the base position with no offset, and sends no tag here.
                return GRAPH_DECOMPOSITION_POSITION;
            default:
                return DEFAULT_SELECTED_TAB;
        }
    }

    private GraphType getStartupGraphTypeToDisplay() {
        // A missing extra defaults to the Wh consumption graph.
        GraphType graphType = (GraphType) getIntent().getSerializableExtra(EXTRA_GRAPH_TYPE);

        return graphType == null ? GraphType.CONSUMPTION_WH : graphType;
    }

    private int getStartupTabToDisplayForGraphType(GraphType graphType) {
        GraphType paramGraphType = (GraphType) getIntent().getSerializableExtra(EXTRA_GRAPH_TYPE);

        // Returns the period extra (0 if absent) only when an intent type exists and equals
        // graphType; otherwise returns 0.
        return paramGraphType == null ? DEFAULT_SELECTED_TAB : graphType == paramGraphType ? getIntent().getIntExtra(EXTRA_GRAPH_PERIOD, DEFAULT_SELECTED_TAB) : DEFAULT_SELECTED_TAB;
    }

    /**
     * Every non-consumption type, including power and price types, falls back to euros.
     */
    private static ConsumptionGraphFragment.ConsumptionGraphType getConsumptionGraphToDisplay(GraphType initialGraphType) {
        switch (initialGraphType) {
            case CONSUMPTION_CO2:
                return ConsumptionGraphFragment.ConsumptionGraphType.CONSUMPTION_CO2;
            case CONSUMPTION_WH:
                return ConsumptionGraphFragment.ConsumptionGraphType.CONSUMPTION_WH;
            default:
                return ConsumptionGraphFragment.ConsumptionGraphType.CONSUMPTION_EUROS;
        }
    }

    private static PowerGraphFragment.PowerGraphType getPowerGraphToDisplay(GraphType initialGraphType) {
        switch (initialGraphType) {
            case POWER_MAX:
                return PowerGraphFragment.PowerGraphType.POWER_MAX;
            default:
                return PowerGraphFragment.PowerGraphType.POWER_INSTANT;
        }
    }

    public enum GraphType {
        CONSUMPTION_EUROS, CONSUMPTION_CO2, CONSUMPTION_WH, POWER_INSTANT, POWER_MAX, PRICE_CALENDAR, ENVIRONMENTAL_IMPACT, DECOMPOSITION
    }

    private void sendTag(int position) {
        try {
            // With price access and an active trial, tabs are identified by offset positions.
            // Otherwise they are identified by fragment class.
            if (PreferencesUtils.getInstance().hasUserAccessToPrice(this) && !PreferencesUtils.getInstance().hasTrialEnded(this)) {
                int co2Offset = 0;
                if (!PreferencesUtils.getInstance().hasUserAccessToCO2(this)) {
                    co2Offset = 1;
                }

                // Example: with price access but no CO2 access the offset is 1, so position 0
                // sends the consumption tracker and position 2 sends the tariff event.
                if (position == GRAPH_CONSUMPTION_POSITION - co2Offset) {
                    ((ConsumptionGraphFragment) graphFragmentsToDisplay.get(position).second).sendTracker();
                } else if (position == GRAPH_POWER_POSITION - co2Offset) {
                    ((PowerGraphFragment) graphFragmentsToDisplay.get(position).second).sendTracker();
                } else if (position == GRAPH_TARIFF_POSITION - co2Offset) {
                    AnalyticsUtil.sendEvent("Mode_expert/Graphe_calendrier_tarif", "tarif");
                } else if (position == GRAPH_ENV_IMPACT_POSITION) {
                    AnalyticsUtil.sendEvent("Mode_expert/Impact_environnemental/graphe_prevision", "RTE_CO2");
                }
            } else {
                // Any fragment that is neither consumption nor power, such as the price calendar,
                // decomposition or CO2 tab, sends the environmental impact event.
                if (graphFragmentsToDisplay.get(position).second instanceof ConsumptionGraphFragment) {
                    ((ConsumptionGraphFragment) graphFragmentsToDisplay.get(position).second).sendTracker();
                } else if (graphFragmentsToDisplay.get(position).second instanceof PowerGraphFragment) {
                    ((PowerGraphFragment) graphFragmentsToDisplay.get(position).second).sendTracker();
                } else {
                    AnalyticsUtil.sendEvent("Mode_expert/Impact_environnemental/graphe_prevision", "RTE_CO2");
                }
            }
        } catch (Exception e) {
            // A cast or index failure while tracking is logged and swallowed, so page selection
            // carries on.
            Crashlytics.logException(e);
        }
    }
}
