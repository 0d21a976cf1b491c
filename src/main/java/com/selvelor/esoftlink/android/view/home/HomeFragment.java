/*
 * Runs the home screen: a horizontally scrolling tab strip kept in step with a ViewPager of page
 * fragments, plus a sliding-up panel that shows the graph child fragment for the current tab.
 * initializeTabHost and initializeViewPager add tabs and pages under the same access checks and in
 * the same order, so tab index i and page index i refer to the same section. A tab change drives
 * the pager, the graph swap, the collapsed-bar label, the highlighting, the badges and analytics.
 * A swipe in the pager selects the matching tab. The panel listener hands the user-visible hint
 * between the current page and its graph. Package-level display* methods let callers jump to a tab
 * and open a graph after short delays.
 */
package com.selvelor.esoftlink.android.view.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.DialogUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.BadgeView;
import com.selvelor.esoftlink.android.utils.viewUtils.custom.ActivityFragmentsPagerAdapter;
import com.selvelor.esoftlink.android.utils.viewUtils.custom.CustomHorizontalScrollbar;
import com.selvelor.esoftlink.android.view.consumption.ConsumptionFragment;
import com.selvelor.esoftlink.android.view.decomposition.DecompositionFragment;
import com.selvelor.esoftlink.android.view.decomposition.DecompositionGraphFragment;
import com.selvelor.esoftlink.android.view.environmental_impact.CO2ImpactFragment;
import com.selvelor.esoftlink.android.view.environmental_impact.ElectricityProductionGraphFragment;
import com.selvelor.esoftlink.android.view.graph.fragment.ConsumptionGraphFragment;
import com.selvelor.esoftlink.android.view.graph.fragment.GraphFragment;
import com.selvelor.esoftlink.android.view.graph.fragment.PowerGraphFragment;
import com.selvelor.esoftlink.android.view.power.PowerFragment;
import com.selvelor.esoftlink.android.view.price.PriceFragment;
import com.selvelor.esoftlink.android.view.pricing_signal.SignalPriceBandeau;
import com.selvelor.esoftlink.android.view.pricing_signal.SignalPriceManager;
import com.selvelor.esoftlink.android.view.pricing_signal.SignalPriceViewModel;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;
import com.selvelor.esoftlink.android.view.tutorial.TutorialActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED;
import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.DRAGGING;
import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.HIDDEN;

// ----------------------------------
// Fragment allowing to display the l'overall housing
// ----------------------------------
public class HomeFragment extends Fragment implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
    /**
     * Tags that identify each tab in the tab host. Every tab decision in this class compares the
     * current tag against these, using either equalsIgnoreCase or a switch statement.
     */
    private static final String TAB_ENV_IMPACT_TAG = "TAB_ENV_IMPACT";
    private static final String TAB_CONSUMPTION_TAG = "TAB_CONSUMPTION";
    private static final String TAB_POWER_TAG = "TAB_POWER";
    private static final String TAB_PRICE_TAG = "TAB_PRICE";
    private static final String TAB_DECOMPOSITION_TAG = "TAB_DECOMPOSITION";

    /**
     * Tags under which the graph fragments are added to the child fragment manager.
     * initializeGraphFragments looks them up by these tags when the fragment is recreated.
     */
    private static final String CONS_GRAPH_FRAGMENT_TAG = "CONS_GRAPH_FRAGMENT";
    private static final String POWER_CURRENT_GRAPH_FRAGMENT_TAG = "POWER_GRAPH_FRAGMENT";
    private static final String ELECTRICITY_PRODUCTION_GRAPH_FRAGMENT = "ELECTRICITY_PRODUCTION_GRAPH_FRAGMENT";
    private static final String DECOMPOSITION_GRAPH_FRAGMENT = "DECOMPOSITION_GRAPH_FRAGMENT";
    /**
     * Held as GraphFragment and cast to the concrete subclass whenever a subclass method is
     * called. The electricity production and decomposition graphs stay null when the user lacks
     * the matching access, so code that touches them checks for null first.
     */
    private GraphFragment consumptionGraphFragment;
    private GraphFragment powerGraphFragment;
    private GraphFragment electricityProductionGraphFragment;
    private GraphFragment decompositionGraphFragment;


    /**
     * Height in dp given to the slide bar while the panel is open. onCreate converts it to pixels
     * and stores the result in sliderMargin.
     */
    private static final int SLIDER_MARGIN_IN_DP = 24;

    /**
     * Set by displayPriceFragment() and read once in onActivityCreated. It is then reset, so the
     * price tab is only forced on the first pass.
     */
    private boolean displayPriceFragment = false;

    // empty tab content, the pages themselves are shown by the view pager
    static class FakeContent implements TabHost.TabContentFactory {
        /**
         * Context used to build the blank view that each tab hands to the tab host.
         */
        private final Context mContext;

        public FakeContent(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            return new View(mContext);
        }
    }

    /**
     * Label of the collapsed panel bar. Its text depends on the current tab, and it is hidden
     * while the panel is being opened.
     */
    private TextView bottomTv;
    private SlidingUpPanelLayout sliding_panel;
    private ConstraintLayout slider;
    private CustomHorizontalScrollbar hScrollView;

    private ViewPager viewPager;
    private FragmentTabHost tabHost;
    private View tabItemEnvImpact;
    private View tabItemConsumptionView;
    private View tabItemPowerView;
    private View tabItemPriceView;
    /**
     * Indicator view of the decomposition tab. It is built even when its tab is not added, because
     * onTabChanged and the badge code read views from inside it.
     */
    private View tabDecomposition;
    /**
     * Opens the information dialog. onTabChanged makes it visible only on the environmental impact
     * tab.
     */
    private ImageView tabInformationView;
    /**
     * Indicator images under the tab strip. onTabChanged marks exactly the current tab's image as
     * selected and clears the others.
     */
    private ImageView tabIndicatorEnvImpactView;
    private ImageView tabIndicatorConsumptionView;
    private ImageView tabIndicatorPowerView;
    private ImageView tabDecompositionView;

    /**
     * Badges on the tab items and on the panel bar. slidingPanelBadgeView is looked up again on
     * every label update; the other three are looked up once in initializeTabHost.
     */
    private BadgeView envImpactTabBadgeView;
    private BadgeView decompositionTabBadgeView;
    private BadgeView signalPriceTabBadgeView;
    private BadgeView slidingPanelBadgeView;

    private SignalPriceBandeau signalPriceBandeau;
    /**
     * Activity-scoped ViewModel. It decides whether the price tab badge should still be shown.
     */
    private SignalPriceViewModel signalPriceViewModel;

    private ImageView tabIndicatorPriceView;

    /**
     * Slide bar height in pixels, derived from SLIDER_MARGIN_IN_DP.
     */
    private int sliderMargin = 0;

    /**
     * Owns the page fragments. getItem(tabHost.getCurrentTab()) is used throughout to reach the
     * current page, which relies on tabs and pages being aligned.
     */
    private ActivityFragmentsPagerAdapter viewPagerAdapter;

    /**
     * Becomes true once the decomposition tab has been displayed. The seen flag for its badge is
     * persisted only when the user later leaves that tab.
     */
    private boolean hasShownDecompositionView = false;

    public HomeFragment() {
        // Constructeur vide requis
    }

    // fragment factory
    public static HomeFragment newInstance(final String content) {
        // Stores the caller's text under the "label" argument. Fragment arguments survive
        // recreation, unlike fields set on the instance.
        final HomeFragment fragment = new HomeFragment();
        final Bundle args = new Bundle();
        args.putString("label", content);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The margin below is the dp value scaled by screen density and truncated by the int cast.
        // For example, 24 dp at density 2.0 gives 48 px, and at density 2.75 gives 66 px.
        super.onCreate(savedInstanceState);
        // convert slider margin from dp to px
        sliderMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SLIDER_MARGIN_IN_DP, getResources().getDisplayMetrics());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached to the container here; the fragment framework attaches the returned view
        // itself.
        final View v = inflater.inflate(R.layout.fragment_home, container, false);

        hScrollView = v.findViewById(R.id.hScrollView);

        // The tab host is set up before the pager. It creates tabDecomposition and
        // tabItemPriceView, which are read further down, and its change listener is registered
        // only after all tabs are added, so onTabChanged cannot run while viewPager is still null.
        tabHost = v.findViewById(android.R.id.tabhost);
        initializeTabHost();

        viewPager = v.findViewById(R.id.viewPager);
        initializeViewPager();

        // The panel starts hidden, and the listener is registered before any state change. Only
        // the slide bar starts drags. switchGraphOnSlidingPanel later collapses the panel or keeps
        // it hidden, depending on the tab.
        sliding_panel = v.findViewById(R.id.sliding_layout);
        sliding_panel.addPanelSlideListener(onSlideListener());
        sliding_panel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        sliding_panel.setDragView(R.id.slide_bar);
        slider = v.findViewById(R.id.slide_bar);
        bottomTv = v.findViewById(R.id.bottombar_label);
        tabInformationView = v.findViewById(R.id.tab_information_button);
        tabDecompositionView = v.findViewById(R.id.env_decomposition_indicator);
        tabIndicatorEnvImpactView = v.findViewById(R.id.env_impact_tab_indicator);
        tabIndicatorConsumptionView = v.findViewById(R.id.consumption_tab_indicator);
        tabIndicatorPowerView = v.findViewById(R.id.power_tab_indicator);
        tabIndicatorPriceView = v.findViewById(R.id.price_tab_indicator);

        // Without the matching access, the price and decomposition indicator images are removed
        // from the layout. The decomposition tab item is set to INVISIBLE, which keeps its space,
        // even though its tab was never added.
        if (!PreferencesUtils.getInstance().hasUserAccessToPrice(getContext())) {
            tabIndicatorPriceView.setVisibility(View.GONE);
        }

        if (!PreferencesUtils.getInstance().hasUserAccessToDecomposition(getContext())) {
            tabDecompositionView.setVisibility(View.GONE);
            tabDecomposition.setVisibility(View.INVISIBLE);
        }

        // The activity may be gone by the time the click arrives, so the dialog is built only when
        // it still exists. Each pair maps a piece of clickable text in the message to an action:
        // one opens the full environmental impact tutorial, the other opens the FAQ with a fixed
        // set of categories expanded.
        tabInformationView.setOnClickListener(tabInformationView -> {
            Activity activity = getActivity();
            if (activity != null) {
                List<Pair<String, TextUtils.FaqSpannableAction>> spannable = Arrays.asList(Pair.create(getString(R.string.click_here_2), () -> startActivity(TutorialActivity.newIntent(
                        getActivity(),
                        TutorialActivity.TutorialType.FULL_ENV_IMPACT,
                        1))),
                        Pair.create(getString(R.string.click_here_1), () -> {
                            Intent intent = new Intent(getActivity(), SettingsFaqActivity.class);
                            intent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{16, 17, 15, 18});
                            intent.putExtra("DISPLAY_DISCONNECTED_ATOME_CATEGORY", true);
                            startActivity(intent);
                        }));

                // Shows the title and the message, with the two clickable spans applied to the
                // message text.
                DialogUtils.displayInformationDialog(
                        activity,
                        activity.getWindowManager(),
                        getString(R.string.environmental_impact_widget_popup_title),
                        TextUtils.configureClickableSpannable(
                                getString(R.string.environmental_impact_widget_popup_message),
                                spannable
                        )
                );
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up here and handed to SignalPriceManager in onActivityCreated.
        signalPriceBandeau = view.findViewById(R.id.signal_price_bandeau);

        // Graph fragments are added into R.id.graph_layout, which lives in this view, so they can
        // only be created once the view exists.
        initializeGraphFragments();

        // Without CO2 access, the environmental impact indicator gets weight 0 so it takes no
        // width, and the power indicator gets weight 1. Both layout params objects are changed in
        // place.
        if (!PreferencesUtils.getInstance().hasUserAccessToCO2(getContext())) {
            ((LinearLayout.LayoutParams) tabIndicatorEnvImpactView.getLayoutParams()).weight = 0;
            ((LinearLayout.LayoutParams) tabIndicatorPowerView.getLayoutParams()).weight = 1;
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The consumption indicator is preselected as the default tab.
        tabIndicatorConsumptionView.setSelected(true);

        // Consumption is the default tab. A pending displayPriceFragment() request switches the
        // target to price and consumes the flag.
        String tab = TAB_CONSUMPTION_TAG;

        if (displayPriceFragment) {
            tab = TAB_PRICE_TAG;
            tabIndicatorPriceView.setSelected(true);
            displayPriceFragment = false;
        }

        // Posting to the tab host itself queues the initial tab switch until the host is attached
        // to a window.
        if (tabHost != null) {
            String finalTab = tab;
            // Posted to the tab host so the tab switch runs after the host is laid out;
            // the tag is copied to a final local because the lambda cannot capture the reassigned
            // variable.
            tabHost.post(() -> tabHost.setCurrentTabByTag(finalTab));
        }
        // Runs with the tab that is current right now, before the posted switch. That is the first
        // added tab: environmental impact with CO2 access, otherwise consumption. The posted
        // switch then runs onTabChanged, which switches the graph again.
        switchGraphOnSlidingPanel();

        // Scoped to the activity, so other fragments of the same activity get the same instance.
        // The manager then fills the banner from it.
        signalPriceViewModel = new ViewModelProvider(requireActivity()).get(SignalPriceViewModel.class);
        SignalPriceManager.updateSignalBandeau(this, signalPriceViewModel, signalPriceBandeau);

        // initializeTabHost hides the price badge by default. It is shown again here only when the
        // ViewModel still asks for it.
        if (getContext() != null) {
            if (signalPriceTabBadgeView != null && signalPriceViewModel.shouldShowSignalPriceNewBadge(getContext())) {
                signalPriceTabBadgeView.show();
            }
        }
    }

    // setup view pager data
    private void initializeViewPager() {
        // Pages must follow the tab order of initializeTabHost: CO2 impact, consumption, power,
        // price, decomposition, each optional one behind the same access check. For example, with
        // no CO2 and no price access, the pages are consumption (0), power (1) and decomposition
        // (2), matching the tab indices.
        List<Fragment> fragments = new ArrayList<>();

        if (PreferencesUtils.getInstance().hasUserAccessToCO2(getContext())) {
            fragments.add(CO2ImpactFragment.newInstance());
        }

        fragments.add(ConsumptionFragment.newInstance());
        fragments.add(PowerFragment.newInstance());

        if (PreferencesUtils.getInstance().hasUserAccessToPrice(getContext())) {
            fragments.add(PriceFragment.newInstance());
        }

        if (PreferencesUtils.getInstance().hasUserAccessToDecomposition(getContext())) {
            fragments.add(DecompositionFragment.newInstance());
        }
        viewPagerAdapter = new ActivityFragmentsPagerAdapter(getChildFragmentManager(), fragments);

        viewPager.setAdapter(viewPagerAdapter);
        // A limit of count minus one keeps every page alive. With five pages the limit is 4; with
        // the minimum of two pages it is 1.
        viewPager.setOffscreenPageLimit(viewPagerAdapter.getCount() - 1);
        // onPageSelected maps each swipe back onto the tab host.
        viewPager.addOnPageChangeListener(this);
    }


    // setup tab host data
    private void initializeTabHost() {
        // Tab content goes into the standard tabcontent container, but each tab only supplies a
        // blank FakeContent view.
        tabHost.setup(getContext(), getChildFragmentManager(), android.R.id.tabcontent);
        // The tab widget gets side padding of 15% of the screen width. On a 1080 px wide screen,
        // that is 162 px on each side.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int widthMargin = (int) (screenWidth * 0.15);

        tabHost.getTabWidget().setPadding(widthMargin, 0, widthMargin, 0);
        TabHost.TabSpec tab1 = tabHost.newTabSpec(TAB_ENV_IMPACT_TAG);

        // The environmental impact tab item is always built, but the tab is added only with CO2
        // access. Its badge shows until the seen flag is stored, which onTabChanged does on the
        // first visit.
        tabItemEnvImpact = createCustomTabItem(tabHost.getContext(), getString(R.string.environmental_impact_tab_title));
        tab1.setIndicator(tabItemEnvImpact);
        tab1.setContent(new FakeContent(getContext()));

        if (PreferencesUtils.getInstance().hasUserAccessToCO2(getContext())) {
            tabHost.addTab(tab1);

            if (!PreferencesUtils.getInstance().hasShownEnvImpactBadge(getContext())) {
                envImpactTabBadgeView = tabItemEnvImpact.findViewById(R.id.tabBadgeView);
                envImpactTabBadgeView.show();
            }
        }


        // Consumption and power tabs are added for every user.
        TabHost.TabSpec tab2 = tabHost.newTabSpec(TAB_CONSUMPTION_TAG);
        tabItemConsumptionView = createCustomTabItem(tabHost.getContext(), getString(R.string.budget_intake));
        tab2.setIndicator(tabItemConsumptionView);
        tab2.setContent(new FakeContent(getContext()));
        tabHost.addTab(tab2);

        TabHost.TabSpec tab3 = tabHost.newTabSpec(TAB_POWER_TAG);
        tabItemPowerView = createCustomTabItem(tabHost.getContext(), getString(R.string.power_intake));
        tab3.setIndicator(tabItemPowerView);
        tab3.setContent(new FakeContent(getContext()));
        tabHost.addTab(tab3);

        TabHost.TabSpec tab4 = tabHost.newTabSpec(TAB_PRICE_TAG);
        tabItemPriceView = createCustomTabItem(tabHost.getContext(), getString(R.string.price_intake));
        tab4.setIndicator(tabItemPriceView);
        tab4.setContent(new FakeContent(getContext()));
        // The price and decomposition tabs are added with their pages only, keeping tab indices
        // aligned with the pages built in initializeViewPager.
        if (PreferencesUtils.getInstance().hasUserAccessToPrice(getContext())) {
            tabHost.addTab(tab4);
        }

        TabHost.TabSpec tab5 = tabHost.newTabSpec(TAB_DECOMPOSITION_TAG);
        tabDecomposition = createCustomTabItem(tabHost.getContext(), getString(R.string.decomposition_tab_title));
        tab5.setIndicator(tabDecomposition);
        tab5.setContent(new FakeContent(getContext()));
        if (PreferencesUtils.getInstance().hasUserAccessToDecomposition(getContext())) {
            tabHost.addTab(tab5);
        }

        // Checked independently of decomposition access. The badge view is always looked up inside
        // tabDecomposition, whether or not its tab was added.
        if (!PreferencesUtils.getInstance().hasShownDecompositionBadge(getContext())) {
            decompositionTabBadgeView = tabDecomposition.findViewById(R.id.tabBadgeView);
            decompositionTabBadgeView.show();
        }

        // Espionne l'onglet sélectionné
        tabHost.setOnTabChangedListener(this);

        // cache le badge des signal price par défaut
        signalPriceTabBadgeView = tabItemPriceView.findViewById(R.id.tabBadgeView);
        // Looked up inside the price tab item whether or not that tab was added. onActivityCreated
        // decides whether to show it.
        signalPriceTabBadgeView.hide();
    }

    // create a custom view for tab item
    private View createCustomTabItem(final Context context, final String label) {
        // Inflated without a parent, so layout params are set explicitly below.
        View convertView = LayoutInflater.from(context).
                inflate(R.layout.layout_home_tab_viewpager, null);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Each tab item is 70% of the screen width wide. On a 1080 px screen, that is 756 px, and
        // the height fills the tab widget.
        int widthMargin = (int) (screenWidth * 0.7);
        final ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(widthMargin, ViewGroup.LayoutParams.MATCH_PARENT);
        final TextView textView = convertView.findViewById(R.id.tabsText);

        textView.setText(label);
        convertView.setLayoutParams(param);

        return convertView;
    }

    // method called when Tab Item is clicked
    @Override
    public void onTabChanged(final String tabId) {
        // The tab index is used as the page index, which is valid only because tabs and pages are
        // added in the same order. This calls onPageSelected, which calls tabHost.setCurrentTab
        // with the same index. The platform tab host returns early on an unchanged index, so the
        // two listeners do not loop.
        int i = tabHost.getCurrentTab();
        viewPager.setCurrentItem(i);

        View currentTabView = tabHost.getCurrentTabView();
        // With no tab view there is nothing to scroll to, so graph, label, highlight and badge
        // handling are all skipped.
        if (currentTabView == null) {
            return;
        }
        // The graph and the collapsed-bar label follow the new tag before the highlighting is
        // updated.
        switchGraphOnSlidingPanel();
        updateCollapsedSlidingPanelLabel();
        // highlight the tab currently selected
        // and reset other tabs
        if (TAB_DECOMPOSITION_TAG.equalsIgnoreCase(tabHost.getCurrentTabTag())) {
            final TextView tvTabDecomposition = tabDecomposition.findViewById(R.id.tabsText);
            tvTabDecomposition.setGravity(Gravity.CENTER);

            final TextView tvTabPrice = tabItemPriceView.findViewById(R.id.tabsText);
            tvTabPrice.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            tabDecompositionView.setSelected(true);
            tabIndicatorEnvImpactView.setSelected(false);
            tabIndicatorConsumptionView.setSelected(false);
            tabIndicatorPowerView.setSelected(false);
            tabIndicatorPriceView.setSelected(false);

            tabInformationView.setVisibility(View.GONE);

            // Only remembers the visit. The decomposition badge flag is written later, once
            // another tab is current.
            hasShownDecompositionView = true;
        } else if (TAB_ENV_IMPACT_TAG.equalsIgnoreCase(tabHost.getCurrentTabTag())) {
            final TextView tvTabEnvImpact = tabItemEnvImpact.findViewById(R.id.tabsText);
            tvTabEnvImpact.setGravity(Gravity.CENTER);

            final TextView tvTabConsumption = tabItemConsumptionView.findViewById(R.id.tabsText);
            tvTabConsumption.setGravity(Gravity.END);

            tabInformationView.setVisibility(View.VISIBLE);

            tabIndicatorEnvImpactView.setSelected(true);
            tabIndicatorConsumptionView.setSelected(false);
            tabIndicatorPowerView.setSelected(false);
            tabIndicatorPriceView.setSelected(false);
            tabDecompositionView.setSelected(false);

            // Visiting the environmental impact tab persists its badge seen flag, so the tab badge
            // is not shown on later launches.
            PreferencesUtils.getInstance().setHasShownEnvImpactBadge(getContext(), true);
        } else if (TAB_CONSUMPTION_TAG.equalsIgnoreCase(tabHost.getCurrentTabTag())) {
            final TextView tvTabEnvImpact = tabItemEnvImpact.findViewById(R.id.tabsText);
            tvTabEnvImpact.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            final TextView tvTabConsumption = tabItemConsumptionView.findViewById(R.id.tabsText);
            tvTabConsumption.setGravity(Gravity.CENTER);

            final TextView tvTabPower = tabItemPowerView.findViewById(R.id.tabsText);
            tvTabPower.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            tabIndicatorEnvImpactView.setSelected(false);
            tabIndicatorConsumptionView.setSelected(true);
            tabIndicatorPowerView.setSelected(false);
            tabIndicatorPriceView.setSelected(false);
            tabDecompositionView.setSelected(false);

            tabInformationView.setVisibility(View.GONE);
            // Visiting the consumption tab persists a CO2-related badge seen flag.
            PreferencesUtils.getInstance().setHasShownLinkyCo2Badge(getContext(), true);

        } else if (TAB_POWER_TAG.equalsIgnoreCase(tabHost.getCurrentTabTag())) {
            final TextView tvTabConsumption = tabItemConsumptionView.findViewById(R.id.tabsText);
            tvTabConsumption.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            final TextView tvTabPower = tabItemPowerView.findViewById(R.id.tabsText);
            tvTabPower.setGravity(Gravity.CENTER);

            final TextView tvTabPrice = tabItemPriceView.findViewById(R.id.tabsText);
            tvTabPrice.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            tabIndicatorEnvImpactView.setSelected(false);
            tabIndicatorConsumptionView.setSelected(false);
            tabIndicatorPowerView.setSelected(true);
            tabIndicatorPriceView.setSelected(false);
            tabDecompositionView.setSelected(false);

            tabInformationView.setVisibility(View.GONE);
        } else if (TAB_PRICE_TAG.equalsIgnoreCase(tabHost.getCurrentTabTag())) {
            final TextView tvTabPrice = tabItemPriceView.findViewById(R.id.tabsText);
            tvTabPrice.setGravity(Gravity.CENTER);

            final TextView tvTabPower = tabItemPowerView.findViewById(R.id.tabsText);
            tvTabPower.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            final TextView tvDecomposition = tabDecomposition.findViewById(R.id.tabsText);
            tvDecomposition.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            tabIndicatorEnvImpactView.setSelected(false);
            tabIndicatorConsumptionView.setSelected(false);
            tabIndicatorPowerView.setSelected(false);
            tabIndicatorPriceView.setSelected(true);
            tabDecompositionView.setSelected(false);

            tabInformationView.setVisibility(View.GONE);
            // Visiting the price tab persists the seen flag for its signal price badge.
            PreferencesUtils.getInstance().setHasShownSignalPriceFragmentBadge(getContext(), true);
        }

        // move selected tab in the middle
        int scrollPos = currentTabView.getLeft() - (hScrollView.getWidth() - currentTabView.getWidth()) / 2;
        hScrollView.smoothScrollTo(scrollPos, 0);

        // Once the user is on another tab and both the badge and the tutorial flags are stored,
        // restore is called on the environmental impact badge.
        if (envImpactTabBadgeView != null && getContext() != null) {

            if (!TAB_ENV_IMPACT_TAG.equalsIgnoreCase(tabHost.getCurrentTabTag())
                    && PreferencesUtils.getInstance().hasShownEnvImpactBadge(getContext())
                    && PreferencesUtils.getInstance().hasShownEnvImpactTuto(getContext())) {
                envImpactTabBadgeView.restore();
            }
        }

        // Outside the price tab, the price badge is hidden as soon as the ViewModel no longer asks
        // for it. The ViewModel is null until onActivityCreated runs.
        if (signalPriceTabBadgeView != null && signalPriceViewModel != null && getContext() != null) {
            if (!TAB_PRICE_TAG.equalsIgnoreCase(tabHost.getCurrentTabTag())
                    && !signalPriceViewModel.shouldShowSignalPriceNewBadge(getContext())) {
                signalPriceTabBadgeView.hide();
            }
        }

        // Written on leaving, not on arrival, so the decomposition badge seen flag is stored only
        // after a full visit.
        if (hasShownDecompositionView && !TAB_DECOMPOSITION_TAG.equalsIgnoreCase(tabHost.getCurrentTabTag())) {
            PreferencesUtils.getInstance().setHasShownDecompositionBadge(getContext(), true);
        }

        // Once the seen flag is stored and another tab is current, restore is called on the
        // decomposition badge.
        if (decompositionTabBadgeView != null && getContext() != null) {
            if (!TAB_DECOMPOSITION_TAG.equalsIgnoreCase(tabHost.getCurrentTabTag())
                    && PreferencesUtils.getInstance().hasShownDecompositionBadge(getContext())) {
                decompositionTabBadgeView.restore();
            }
        }

        // Sends the analytics event that matches the newly selected tab.
        sendTracker();
    }

    // -------------------------------
    // on page for viewpager
    // -------------------------------
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // no op
    }

    @Override
    public void onPageSelected(final int position) {
        // A swipe selects the matching tab. That fires onTabChanged, which performs the rest of
        // the tab switch.
        tabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

// -------------------------------
    // on slide sliding panel listener
    // -------------------------------


    // update or create badge count view for sliding panel
    private void updateCollapsedSlidingPanelLabel() {
        // Does nothing before the view exists. A null tag, possible when the tab host is missing,
        // gets the generic see-more text and the hide branch.
        if (bottomTv != null) {
            String tag = null;

            if (tabHost == null) {
                tag = null;
            } else {
                tag = tabHost.getCurrentTabTag();
            }

            if (TAB_ENV_IMPACT_TAG.equalsIgnoreCase(tag)) {
                bottomTv.setText(R.string.environmental_impact_see_production_means);
            } else {
                bottomTv.setText(R.string.see_more);
            }

            //remove sliding panel badge view
            if (slidingPanelBadgeView != null) {
                slidingPanelBadgeView.restore();
                slidingPanelBadgeView = null;
            }

            //create new sliding panel badge view if needed
            Context context = getContext();
            if (context != null && getView() != null) {
                slidingPanelBadgeView = getView().findViewById(R.id.sliding_panel_badge);

                // The bar badge shows in three cases: on the decomposition tab until its badge
                // flag is stored; on the environmental impact tab with CO2 access until the
                // production badge flag is stored; and on the consumption tab while the CO2 graph
                // flag (with CO2 access) or the energy graph flag is still unset. In every other
                // case it is hidden.
                if ((TAB_DECOMPOSITION_TAG.equalsIgnoreCase(tag) && !PreferencesUtils.getInstance().hasShownDecompositionBadge(context))
                        || (PreferencesUtils.getInstance().hasUserAccessToCO2(context) && TAB_ENV_IMPACT_TAG.equalsIgnoreCase(tag) &&
                        !PreferencesUtils.getInstance().hasShownEnvImpactProductionBadge(context))
                        || (TAB_CONSUMPTION_TAG.equalsIgnoreCase(tag) && ((!PreferencesUtils.getInstance().hasShownLinkyCo2GraphBadge(context) && PreferencesUtils.getInstance().hasUserAccessToCO2(context))
                        || !PreferencesUtils.getInstance().hasShownEnergyGraphBadge(context)))) {
                    if (slidingPanelBadgeView != null) {
                        slidingPanelBadgeView.show();
                    }
                } else {
                    if (slidingPanelBadgeView != null) {
                        slidingPanelBadgeView.hide();
                    }
                }
            }

        }
    }

    // method to create dynamically a Graph fragment
    private void initializeGraphFragments() {
        // A non-empty child manager is taken as restored state, so the existing graph fragments
        // are found by tag. Lookups for graphs that were never added return null.
        final FragmentManager fm = getChildFragmentManager();
        if (fm.getFragments().size() > 0) {
            consumptionGraphFragment = (ConsumptionGraphFragment) fm.findFragmentByTag(CONS_GRAPH_FRAGMENT_TAG);
            powerGraphFragment = (PowerGraphFragment) fm.findFragmentByTag(POWER_CURRENT_GRAPH_FRAGMENT_TAG);
            electricityProductionGraphFragment = (ElectricityProductionGraphFragment) fm.findFragmentByTag(ELECTRICITY_PRODUCTION_GRAPH_FRAGMENT);
            decompositionGraphFragment = (DecompositionGraphFragment) fm.findFragmentByTag(DECOMPOSITION_GRAPH_FRAGMENT);

        } else {
            // On a fresh start, the consumption and power graphs are always created. The
            // production and decomposition graphs are created only with the matching access. All
            // of them go into R.id.graph_layout in one transaction.
            consumptionGraphFragment = ConsumptionGraphFragment.newInstance("ConsumptionGraph");
            powerGraphFragment = PowerGraphFragment.newInstance("PowerGraph");

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.graph_layout, consumptionGraphFragment, CONS_GRAPH_FRAGMENT_TAG);
            ft.add(R.id.graph_layout, powerGraphFragment, POWER_CURRENT_GRAPH_FRAGMENT_TAG);

            if (PreferencesUtils.getInstance().hasUserAccessToCO2(getContext())) {
                electricityProductionGraphFragment = ElectricityProductionGraphFragment.newInstance("ElectricityProductionGraph");
                ft.add(R.id.graph_layout, electricityProductionGraphFragment, ELECTRICITY_PRODUCTION_GRAPH_FRAGMENT);
            }

            if (PreferencesUtils.getInstance().hasUserAccessToDecomposition(getContext())) {
                decompositionGraphFragment = DecompositionGraphFragment.newInstance("DecompositionGraphFragment", DecompositionGraphFragment.DecompositionGraphType.EUROS, 0, false);
                ft.add(R.id.graph_layout, decompositionGraphFragment, DECOMPOSITION_GRAPH_FRAGMENT);
            }

            // Allowing state loss means the commit does not throw if the state was already saved,
            // but the transaction may then be dropped on recreation.
            ft.commitAllowingStateLoss();

        }
    }

    // listener reacting to sliding panel state changes
    private PanelSlideListener onSlideListener() {
        // Handles panel state changes. Tabs that must not show the panel are forced back to
        // hidden; every other tab goes through the open and close branches below.
        return new PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // no op
            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
                // Checked first, so no panel opening is processed on the price tab, or on the
                // environmental impact tab after the trial has ended.
                if (shouldHideSlidingPannel()) {
                    sliding_panel.setPanelState(HIDDEN);
                } else if (previousState == COLLAPSED && newState == DRAGGING) {
                    bottomTv.setText(R.string.see_less);
                    bottomTv.setVisibility(View.GONE);
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) slider.getLayoutParams();
                    if (layoutParams.height == ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                        layoutParams.height = sliderMargin;
                        slider.setLayoutParams(layoutParams);
                    }

                    if (slidingPanelBadgeView != null) {
                        if (TAB_ENV_IMPACT_TAG.equalsIgnoreCase(tabHost.getCurrentTabTag())) {
                            PreferencesUtils.getInstance().setHasShownEnvImpactProductionBadge(getContext(), true);
                        }
                        slidingPanelBadgeView.hide();
                    }

                    showGraphSlidingPanel();
                } else if (previousState == DRAGGING && newState == COLLAPSED ||
                        previousState == HIDDEN && newState == COLLAPSED) {
                    updateCollapsedSlidingPanelLabel();
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) slider.getLayoutParams();
                    layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    slider.setLayoutParams(layoutParams);
                    bottomTv.setVisibility(View.VISIBLE);
                    hideGraphSlidingPanel();
                }

            }
        };
    }

    // method which switch graph according to displayed tab
    private void switchGraphOnSlidingPanel() {
        // Fragment transactions on the child manager need the fragment to be attached, so nothing
        // happens before attach or after detach.
        if (getActivity() != null && isAdded()) {

            final FragmentManager fm = getChildFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            // Each case sets the panel state and commits one transaction that shows the tab's
            // graph and hides the others. The price tab only hides the panel and commits nothing,
            // so the graphs keep their previous visibility.
            if (tabHost.getCurrentTabTag() != null) {
                switch (tabHost.getCurrentTabTag()) {
                    case TAB_ENV_IMPACT_TAG:
                        // After the trial has ended, the environmental impact tab keeps the panel
                        // hidden; otherwise the panel is collapsed.
                        if (shouldHideSlidingPannel()) {
                            sliding_panel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                        } else {
                            sliding_panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        }

                        if (electricityProductionGraphFragment != null) {
                            ft.show(electricityProductionGraphFragment);
                        }

                        if (decompositionGraphFragment != null) {
                            ft.hide(decompositionGraphFragment);
                        }

                        ft.hide(consumptionGraphFragment);
                        ft.hide(powerGraphFragment);
                        ft.commitAllowingStateLoss();
                        break;

                    case TAB_CONSUMPTION_TAG:
                        sliding_panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        ft.show(consumptionGraphFragment);
                        ft.hide(powerGraphFragment);

                        if (electricityProductionGraphFragment != null) {
                            ft.hide(electricityProductionGraphFragment);
                        }


                        if (decompositionGraphFragment != null) {
                            ft.hide(decompositionGraphFragment);
                        }
                        ft.commitAllowingStateLoss();

                        // The panel is collapsed at this point, so the graph is marked as not
                        // visible to the user. showGraphSlidingPanel sets it to visible when the
                        // panel is opened.
                        consumptionGraphFragment.setUserVisibleHint(false);
                        break;

                    case TAB_POWER_TAG:
                        sliding_panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

                        if (electricityProductionGraphFragment != null) {
                            ft.hide(electricityProductionGraphFragment);
                        }


                        if (decompositionGraphFragment != null) {
                            ft.hide(decompositionGraphFragment);
                        }
                        ft.hide(consumptionGraphFragment);
                        ft.show(powerGraphFragment);
                        ft.commitAllowingStateLoss();
                        powerGraphFragment.setUserVisibleHint(false);
                        break;

                    case TAB_PRICE_TAG:
                        sliding_panel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                        break;

                    case TAB_DECOMPOSITION_TAG:
                        sliding_panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

                        if (decompositionGraphFragment != null) {
                            ft.show(decompositionGraphFragment);
                        }

                        if (electricityProductionGraphFragment != null) {
                            ft.hide(electricityProductionGraphFragment);
                        }

                        ft.hide(consumptionGraphFragment);
                        ft.hide(powerGraphFragment);
                        ft.commitAllowingStateLoss();

                        // Same hint handling as the consumption and power cases, guarded because
                        // this graph exists only with decomposition access.
                        if (decompositionGraphFragment != null) {
                            decompositionGraphFragment.setUserVisibleHint(false);
                        }
                        break;
                    default:
                        break;

                }
            }
        }
    }

    // hide graph on sliding panel
    private void hideGraphSlidingPanel() {
        // Gives the visible hint back to the current page. Only the consumption and power graphs
        // have their hint cleared here, and nothing is cleared if either of them is null.
        if (viewPagerAdapter != null) {
            viewPagerAdapter.getItem(tabHost.getCurrentTab()).setUserVisibleHint(true);
        }
        if (consumptionGraphFragment == null
                || powerGraphFragment == null) {
            return;
        }

        if (tabHost.getCurrentTabTag() != null) {
            switch (tabHost.getCurrentTabTag()) {
                case TAB_CONSUMPTION_TAG:
                    consumptionGraphFragment.setUserVisibleHint(false);
                    break;
                case TAB_POWER_TAG:
                    powerGraphFragment.setUserVisibleHint(false);
                    break;
                case TAB_PRICE_TAG:
                default:
                    break;
            }
        }

    }

    private void showGraphSlidingPanel() {
        // The reverse of hideGraphSlidingPanel. The current page loses the visible hint, and the
        // current tab's graph gains it and sends its analytics event. The environmental impact
        // case only sends the graph's tag.
        if (viewPagerAdapter != null) {
            viewPagerAdapter.getItem(tabHost.getCurrentTab()).setUserVisibleHint(false);
        }
        if (tabHost.getCurrentTabTag() != null) {
            switch (tabHost.getCurrentTabTag()) {
                case TAB_CONSUMPTION_TAG:
                    consumptionGraphFragment.setUserVisibleHint(true);
                    if (consumptionGraphFragment != null) {
                        ((ConsumptionGraphFragment) consumptionGraphFragment).sendTracker();
                    }
                    break;
                case TAB_POWER_TAG:
                    powerGraphFragment.setUserVisibleHint(true);
                    if (powerGraphFragment != null) {
                        ((PowerGraphFragment) powerGraphFragment).sendTracker();
                    }
                    break;
                case TAB_ENV_IMPACT_TAG:
                    if (electricityProductionGraphFragment != null) {
                        ((ElectricityProductionGraphFragment) electricityProductionGraphFragment).sendTag();
                    }
                    break;
                case TAB_DECOMPOSITION_TAG:
                    if (decompositionGraphFragment != null) {
                        decompositionGraphFragment.setUserVisibleHint(true);
                        ((DecompositionGraphFragment) decompositionGraphFragment).sendTag();
                    }
                default:
                    break;

            }
        }
    }

    // -------------------------------
    // methods to set the page visibility state
    // -------------------------------
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Reacts only while the fragment is visible, meaning added, with its view attached and not
        // hidden. It then routes hint changes made by a parent to the same code as onResume and
        // onPause.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisible()) {
            if (isVisibleToUser) {
                proceedOnResume();
            } else {
                proceedOnPause();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        proceedOnResume();
    }

    private void proceedOnResume() {
        // Acts only while the user-visible hint is set. It needs the consumption and power graphs
        // to exist, which initializeGraphFragments ensures once the view is created.
        if (getUserVisibleHint()) {
            consumptionGraphFragment.setUserVisibleHint(false);
            powerGraphFragment.setUserVisibleHint(false);
            if (!shouldHideSlidingPannel()) {
                sliding_panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else {
                sliding_panel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }

            // The current page receives the visible hint, while both main graphs have theirs
            // cleared above.
            if (viewPagerAdapter != null) {
                viewPagerAdapter.getItem(tabHost.getCurrentTab()).setUserVisibleHint(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        proceedOnPause();
    }

    private void proceedOnPause() {
        // A hidden panel stays hidden. Any other state, including expanded, is reset to collapsed.
        if (sliding_panel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            sliding_panel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        } else {
            sliding_panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        if (viewPagerAdapter != null) {
            // The current page loses the visible hint when the fragment pauses.
            viewPagerAdapter.getItem(tabHost.getCurrentTab()).setUserVisibleHint(false);
        }
    }

    //--------------------------


    public boolean onBackPressed() {
        // Returns false when the back press was used to collapse an expanded panel. Returns true
        // when nothing was consumed here.
        if (sliding_panel != null && sliding_panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            sliding_panel.setPanelState(COLLAPSED);
            return false;
        } else {
            return true;
        }
    }

    private boolean shouldHideSlidingPannel() {
        // True on the price tab, and on the environmental impact tab after the trial has ended. A
        // null tag gives false.
        return TAB_PRICE_TAG.equalsIgnoreCase(tabHost.getCurrentTabTag()) ||
                (TAB_ENV_IMPACT_TAG.equalsIgnoreCase(tabHost.getCurrentTabTag()) &&
                        PreferencesUtils.getInstance().hasTrialEnded(getContext()));
    }

    // requests the price tab to be selected once the activity is created
    public void displayPriceFragment() {
        displayPriceFragment = true;
    }


    public void sendTracker() {
        // The consumption tab delegates to its page fragment through a cast. The decomposition tab
        // has no event here. Any exception, such as a failed cast or a missing adapter, is logged
        // rather than thrown.
        try {
            if (TAB_ENV_IMPACT_TAG.equalsIgnoreCase(tabHost.getCurrentTabTag())) {
                AnalyticsUtil.sendEvent("Mode_standard/Impact_environnemental/jauge", "RTE_CO2");
            } else if (TAB_CONSUMPTION_TAG.equalsIgnoreCase(tabHost.getCurrentTabTag())) {
                ((ConsumptionFragment) viewPagerAdapter.getItem(tabHost.getCurrentTab())).sendTracker();
            } else if (TAB_POWER_TAG.equalsIgnoreCase(tabHost.getCurrentTabTag())) {
                AnalyticsUtil.sendEvent("Mode_standard/Votre_puissance", "puissance");
            } else if (TAB_PRICE_TAG.equalsIgnoreCase(tabHost.getCurrentTabTag())) {
                AnalyticsUtil.sendEvent("Mode_standard/Votre tarif", "tarif");
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    void displayConsumptionFragmentWithAction(Constants.ActionType action, boolean displayGraphSlidingPanel) {
        // The adapter is created in onCreateView, so calls made before the view exists are
        // ignored.
        if (viewPagerAdapter == null) {
            return;
        }

        // The consumption tab is always present, so this selection succeeds and triggers
        // onTabChanged.
        tabHost.setCurrentTabByTag(TAB_CONSUMPTION_TAG);

        // Waits 150 ms so the tab switch and graph swap settle before the action runs. The graph
        // actions first open the panel and then pick a graph period. The opened-meter action calls
        // the consumption page directly.
        tabHost.postDelayed(() -> {
            switch (action) {
                case EMISSION_CO2_WIDGET_GRAPH:
                    showSlidingPanel(displayGraphSlidingPanel);
                    ((ConsumptionGraphFragment) consumptionGraphFragment).displayGraphWithPeriod(2, "day");
                    break;
                case CONSUMPTION_WIDGET_WITH_OPENED_METER:
                    ((ConsumptionFragment) viewPagerAdapter.getItem(tabHost.getCurrentTab())).displayViewWithOpenedMeter();
                    break;
                case CONSUMPTION_WIDGET_WITH_GRAPH_DAY:
                    showSlidingPanel(displayGraphSlidingPanel);
                    ((ConsumptionGraphFragment) consumptionGraphFragment).displayGraphWithPeriod(0, "day");
                    break;
                case CONSUMPTION_WIDGET_WITH_GRAPH_WEEK:
                    showSlidingPanel(displayGraphSlidingPanel);
                    ((ConsumptionGraphFragment) consumptionGraphFragment).displayGraphWithPeriod(0, "week");
                    break;
                case CONSUMPTION_WIDGET_WITH_GRAPH_MONTH:
                    showSlidingPanel(displayGraphSlidingPanel);
                    ((ConsumptionGraphFragment) consumptionGraphFragment).displayGraphWithPeriod(0, "month");
                    break;
                case CONSUMPTION_WIDGET_WITH_GRAPH_YEAR:
                    showSlidingPanel(displayGraphSlidingPanel);
                    ((ConsumptionGraphFragment) consumptionGraphFragment).displayGraphWithPeriod(0, "year");
                    break;
                default:
                    break;
            }

        }, 150);
    }

    private void showSlidingPanel(boolean displayGraphSlidingPanel) {
        // Without a view there is no slide bar to click, and no panel to open.
        if (getView() == null) {
            return;
        }
        // When displayGraphSlidingPanel is false, a click is simulated on the slide bar. Otherwise
        // the panel is set to EXPANDED 400 ms later.
        if (!displayGraphSlidingPanel) {
            View slidingBarSlider = getView().findViewById(R.id.slide_bar);
            slidingBarSlider.performClick();
        } else {
            if (sliding_panel != null) {
                sliding_panel.postDelayed(() -> sliding_panel.setPanelState(PanelState.EXPANDED), 400);
            }
        }
    }


    /**
     * Switches to the power tab, which is always present. Only the two power graph actions go on
     * to open the graph.
     */
    void displayPowerFragmentWithAction(Constants.ActionType action) {
        if (viewPagerAdapter == null) {
            return;
        }

        tabHost.setCurrentTabByTag(TAB_POWER_TAG);

        if ((action == Constants.ActionType.POWER_WIDGET_GRAPH_INSTANT_NOW || action == Constants.ActionType.POWER_WIDGET_GRAPH_MAX_POWER_MONTH)
                && getView() != null && getView().findViewById(R.id.slide_bar) != null) {
            final View view = getView().findViewById(R.id.slide_bar);
            // The max-power-month action maps to position 1 with period "month"; the instant-now
            // action maps to position 0 with period "live".
            final int postition = action == Constants.ActionType.POWER_WIDGET_GRAPH_MAX_POWER_MONTH ? 1 : 0;
            final String period = action == Constants.ActionType.POWER_WIDGET_GRAPH_MAX_POWER_MONTH ? "month" : "live";
            // Waits 150 ms, as the consumption actions do, then clicks the slide bar and selects
            // the graph period.
            view.postDelayed(() -> {
                view.performClick();
                ((PowerGraphFragment) powerGraphFragment).displayGraphWithPeriod(postition, period);
            }, 150);
        }
    }

    void displayCo2ImpactFragment(boolean displayCO2TabSlidingPanel) {
        // Returns early when called before the view and the adapter exist.
        if (viewPagerAdapter == null || tabHost == null) {
            return;
        }

        // Page 0 is the CO2 impact page only with CO2 access; without it, page 0 is consumption.
        // When the panel is requested, the bar is clicked first and the smooth scroll to page 0
        // follows 500 ms later.
        if (displayCO2TabSlidingPanel && getView() != null && getView().findViewById(R.id.slide_bar) != null) {
            View view = getView().findViewById(R.id.slide_bar);
            view.performClick();
            tabHost.postDelayed(() -> viewPager.setCurrentItem(0, true), 500);
        } else {
            viewPager.setCurrentItem(0, true);
        }
    }

    void displayUsagesDecompositionPeriodValidator(boolean displayDateDialog) {
        if (viewPagerAdapter == null || tabHost == null) {
            return;
        }

        // Without decomposition access, this tag matches no tab and the current tab stays the
        // same. The instanceof check then keeps the period dialog from opening on another page.
        tabHost.setCurrentTabByTag(TAB_DECOMPOSITION_TAG);
        if (displayDateDialog && viewPagerAdapter.getItem(tabHost.getCurrentTab()) instanceof DecompositionFragment) {
            ((DecompositionFragment) viewPagerAdapter.getItem(tabHost.getCurrentTab())).showPeriodValidatorDialog();
        }
    }
}
