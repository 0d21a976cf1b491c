/*
 * Runs the app's main screen as three swipeable pages (menu, home dashboard, alert list) kept in
 * step with a row of three tabs. The TabHost holds only empty placeholder views, and the visible
 * content lives in a ViewPager: onPageSelected moves the tab and onTabChanged moves the page, so
 * either control drives the other. The home slot at index 1 holds either a standard or an expert
 * dashboard, chosen from preferences in onCreate and replaced whenever the expert-mode LiveData
 * emits. Other screens call the public display and launch methods to jump to the home tab and
 * forward to that fragment, or to open the expert or housing comparator activities after short
 * posted delays. Lifecycle callbacks also drive the tab badges, the unread-alert counter, the
 * reconnection dialog and analytics events.
 */
package com.selvelor.esoftlink.android.view.home;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.api.HttpClientBuilderFactory;
import com.selvelor.esoftlink.android.data.app_resources.AppVersionUpdate;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;
import com.selvelor.esoftlink.android.service.ble.BluetoothLeService;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.DialogUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.utils.viewUtils.BadgeView;
import com.selvelor.esoftlink.android.utils.viewUtils.SelectorBuilder;
import com.selvelor.esoftlink.android.utils.viewUtils.custom.ActivityFragmentsPagerAdapter;
import com.selvelor.esoftlink.android.view.alert.AlertService;
import com.selvelor.esoftlink.android.view.alert.list.AlertListFragment;
import com.selvelor.esoftlink.android.view.animation.YoomAnimator;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.expert_mode.ExpertModeActivity;
import com.selvelor.esoftlink.android.view.expert_mode.ExpertModeHomeFragment;
import com.selvelor.esoftlink.android.view.expert_mode.ExpertModeService;
import com.selvelor.esoftlink.android.view.housing_comparator.HousingComparatorActivity;
import com.selvelor.esoftlink.android.view.housing_comparator.HousingComparatorIntroActivity;
import com.selvelor.esoftlink.android.view.installation.InstallationViewModel;
import com.selvelor.esoftlink.android.view.menu.MenuFragment;
import com.selvelor.esoftlink.android.view.pricing_signal.SignalPriceViewModel;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;
import com.selvelor.esoftlink.android.view.tutorial.TutorialActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Accueil
 *
 * <ul> Gestionnaire d'onglets de l'application
 * <li> Onglet Menu </li>
 * <li> Onglet Home </li>
 * <li> Onglet Notification : Liste d'alertes </li>
 * </ul>
 */
public class HomeActivity extends ESoftLinkActivity implements ViewPager.OnPageChangeListener, View.OnTouchListener, TabHost.OnTabChangeListener {

    /**
     * Intent extra key read in onCreate; onStart applies a value of 0 to 2 as the starting tab,
     * and the default -1 means no request.
     */
    public static final String TAB_TO_START = "Tab to start";
    /**
     * Extra keys read from ExpertModeActivity's result Intent in onActivityResult and passed on to
     * launchHousingComparator.
     */
    public static final String RESULT_EXPERT_DISPLAY_HC_CLUSTER_ID = "RESULT_EXPERT_DISPLAY_HC_CLUSTER_ID";
    public static final String RESULT_EXPERT_DISPLAY_HC_GRAPH_INDEX = "RESULT_EXPERT_DISPLAY_HC_GRAPH_INDEX";
    /**
     * Wait before switchHomeFragment rebuilds the adapter around the new home fragment.
     */
    private static final int DELAY_TO_SWITCH_FRAGMENTS_IN_MS = 300;
    /**
     * Tags passed to each fragment's newInstance; both dashboard variants get tag_home, so a
     * replacement carries the same tag.
     */
    private static final String tag_menu = "MenuFragment";
    private static final String tag_home = "HomeFragment";
    private static final String tag_notif = "NotifFragment";
    /**
     * These indexes are shared by the tabs, the pager pages and currentDisplayedFragments, so they
     * must match the insertion order in onCreate and initTabHost.
     */
    public static final int TAB_MENU_FRAGMENT = 0;
    public static final int TAB_HOME_FRAGMENT = 1;
    public static final int TAB_NOTIF_FRAGMENT = 2;
    /**
     * Index last recorded by onTabChanged; it stays -1 until a tab change happens, which lets
     * onStart choose the home tab only on the first start.
     */
    private int currentPage = -1;
    /**
     * Pending start tab from the Intent, consumed once by onStart and then reset to -1.
     */
    private int tabToStartWith = -1;
    /**
     * Set from the "SHOW_RATING" extra and cleared by onResume the first time it shows the
     * satisfaction dialog.
     */
    private boolean displayRatingDialog = false;

    private ViewPager viewPager;
    private TabHost tabHost;
    private ActivityFragmentsPagerAdapter viewPagerAdapter;
    private SignalPriceViewModel signalPriceViewModel;
    protected YoomAnimator yoomAnimator;
    private ExpertModeService expertModeService;
    /**
     * A single observer instance, so the reference added with observeForever in onResume is the
     * same one removed in onPause.
     */
    private final Observer<String> reconnectionObserver = this::showReconnectionDialog;
    /**
     * Non-null only while the reconnection progress dialog is on screen.
     */
    private ProgressDialog reconnectionOrogressDialog;

    //Gestion badge nouveautés sur les différents onglets :
    private BadgeView homeBadgeView;
    /**
     * Each badge is created only when its feature has not yet been seen; null means the tab has no
     * badge.
     */
    private BadgeView menuBadgeView;
    private BadgeView alertBadgeView;
    /**
     * Backing list for the pager adapter; switchHomeFragment replaces slot 1 in place and builds a
     * new adapter over this same list.
     */
    private List<Fragment> currentDisplayedFragments = new ArrayList<>();
    /**
     * While true, sendTracker sends a fixed event for the standard home tab instead of asking the
     * fragment, and onResume skips its own tracker call.
     */
    private boolean firstOnResume = true;

    /**
     * Set to false by checkOpenFromNotifRedirection so that the next onStart does not select a tab
     * over the scheduled redirection; onStart turns it back on.
     */
    private boolean canHandleFirstLaunchAnimation = true;

    private Dialog accessRefusedDialog;

    public HomeActivity() {
        super();
    }

    static {
        // Runs once when the class loads, before any layout is inflated, so AppCompat can load
        // vector drawables referenced from other drawable resources such as the tab selectors.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_home);

        // The view models are fetched before initTabHost because createCustomTabItem reads
        // signalPriceViewModel to decide on the home badge.
        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        signalPriceViewModel = viewModelProvider.get(SignalPriceViewModel.class);
        yoomAnimator = viewModelProvider.get(YoomAnimator.class);

        //créaions dynamique des fragments
        currentDisplayedFragments.add(MenuFragment.newInstance(tag_menu));

        // The add order fixes the pager indexes: menu 0, home 1, alerts 2, matching the TAB_
        // constants.
        if (PreferencesUtils.getInstance().isUserExpertModeOn(this)) {
            currentDisplayedFragments.add(ExpertModeHomeFragment.newInstance(tag_home));
        } else {
            currentDisplayedFragments.add(HomeFragment.newInstance(tag_home));
        }
        currentDisplayedFragments.add(AlertListFragment.newInstance(tag_notif));

        viewPagerAdapter = new ActivityFragmentsPagerAdapter(getSupportFragmentManager(), currentDisplayedFragments);

        viewPager = findViewById(R.id.homeActivityViewPager);
        tabHost = findViewById(R.id.homeActivityTabhost);
        viewPager.setOnTouchListener(this);
        initTabHost();
        initializeViewPager();

        // Only stored here; onStart applies the tab and onResume shows the rating dialog.
        tabToStartWith = getIntent().getIntExtra(TAB_TO_START, -1);
        displayRatingDialog = getIntent().getBooleanExtra("SHOW_RATING", false);

        expertModeService = viewModelProvider.get(ExpertModeService.class);
        // Lifecycle-bound observer; if the LiveData already holds a value, it is delivered once
        // the activity starts, and switchHomeFragment then rebuilds the home page.
        expertModeService.observeExpertModeStatusMutableLiveData().observe(this, this::switchHomeFragment);
        // Each unread count emitted updates the counter on the alerts tab.
        viewModelProvider.get(AlertService.class).observeUnreadNotificationLiveData().observe(this, this::onUnreadAlertTaskCallBack);

        firstOnResume = true;

        checkIfShowingAppUpdatePopNeeded();

        // Runs after the pager exists because it may post a delayed action on viewPager.
        checkOpenFromNotifRedirection();
    }

    /**
     * Consumes one-shot redirections stored in preferences, clearing each so it fires once: a
     * pending signal price survey is opened and its id erased, and a pending OTA flag is cleared
     * before routing to the OTA screen.
     */
    private void checkOpenFromNotifRedirection() {
        String signalPriceSurveyId = PreferencesUtils.getInstance().getSignalPriceSurveyId(this);
        if (!TextUtils.isEmpty(signalPriceSurveyId)) {
            Router.gotToSignalPriceSurvey(this, signalPriceSurveyId);
            PreferencesUtils.getInstance().setSignalPriceSurveyId(this, null);
        }
        if (PreferencesUtils.getInstance().shouldStartOtaAtStart(this)) {
            PreferencesUtils.getInstance().setShouldStartOtaAtStart(this, false);
            Router.gotToBleOta(this);
        }
        // The stored notification type is reset to -1 straight away. Only type 110 acts: it blocks
        // onStart's tab choice and, 500 ms later, opens the usage decomposition period validation
        // screen through displayUsagesDecompositionPeriodValidator(true).
        int openNotificationType = PreferencesUtils.getInstance().getNotificationTypeRedirection(this);
        PreferencesUtils.getInstance().setNotificationTypeRedirection(this, -1);

        int co2EqNotificationId = 110;
        // Zero, negative values and the -1 reset marker mean there is no redirection.
        if (openNotificationType > 0) {
            if (openNotificationType == co2EqNotificationId) {
                canHandleFirstLaunchAnimation = false;
                viewPager.postDelayed(() -> displayUsagesDecompositionPeriodValidator(true), 500);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Example: TAB_TO_START=2 sets currentPage and the tab to 2, then clears the request so
        // later restarts keep whatever tab the user is on. Other requests fall through, and the
        // home tab is chosen only while currentPage is still -1.
        if (canHandleFirstLaunchAnimation) {
            if (tabToStartWith != -1 && tabToStartWith <= 2) {
                currentPage = tabToStartWith;
                tabHost.setCurrentTab(tabToStartWith);
                tabToStartWith = -1;
            } else if (currentPage == -1) {
                tabHost.setCurrentTab(TAB_HOME_FRAGMENT);
            }
        }
        // Reset on every start, so a suppression applies to one onStart only.
        canHandleFirstLaunchAnimation = true;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the adapter exists.
        if (viewPagerAdapter == null) {
            return;
        }
        Fragment homeFragment = viewPagerAdapter.getItem(1);
        // The standard dashboard handles back first and lets the activity close only when its
        // onBackPressed returns true; with the expert dashboard, back always goes to the default
        // handling.
        if (!(homeFragment instanceof HomeFragment) || ((HomeFragment) homeFragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ends any OTA state, and stops the BLE service from a background task rather than from
        // the UI thread.
        InstallationViewModel.INSTANCE.endOta();
        EslWebServiceTask.execute(() -> stopService(new Intent(HomeActivity.this, BluetoothLeService.class)));
        DateTime lastPopupData = PreferencesUtils.getInstance().getLastUserDataCollectionUpdateDate(this);
        // The data collection dialog shows when no date is stored, when the stored date is in the
        // future, or when it is more than DATA_COLLECTION_POPUP_DELAY_IN_MONTH months old.
        if (lastPopupData == null || lastPopupData.isAfterNow() || lastPopupData.plusMonths(Constants.DATA_COLLECTION_POPUP_DELAY_IN_MONTH).isBeforeNow()) {
            DialogUtils.getInstance().displayDataCollectionDialog(this);
        }

        PreferencesUtils.getInstance().setConnectedToMainPartOfApp(this, true);
        // Badges are refreshed here because the preferences they read may have changed while
        // another screen was in front.
        updateMenuNewNotif();
        updateCo2AlertNewNotif();
        if (displayRatingDialog) {
            // Cleared before showing, so later resumes do not repeat the dialog.
            displayRatingDialog = false;
            DialogUtils.getInstance().displaySatisfactionQuestionDialog(this, 5);
        }

        // observeForever is not tied to the lifecycle, which is why onPause removes the same
        // observer; if a token value is already held, it is delivered at once.
        PreferencesUtils.getInstance().observeAuthToken().observeForever(reconnectionObserver);
        yoomAnimator.startAnimations();
        // The first resume is skipped; on later resumes the current tab is tracked again.
        if (!firstOnResume) {
            sendTracker();
        }
        firstOnResume = false;
    }

    @Override
    public void onPause() {
        // Closes HTTP connections, detaches the token observer and dismisses any reconnection
        // dialog so nothing outlives the visible activity; super is called last.
        HttpClientBuilderFactory.INSTANCE.closeConnections();
        PreferencesUtils.getInstance().observeAuthToken().removeObserver(reconnectionObserver);
        hideReconnectionDialog();
        yoomAnimator.stopAnimations();
        super.onPause();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // When the comparator asks for a graph, the home tab shows it; with no Intent it defaults
        // to the day graph, and an Intent without the extra gives null.
        if (requestCode == HousingComparatorActivity.REQUEST_CODE_HOUSING_COMPARATOR
                && resultCode == HousingComparatorActivity.RESULT_CODE_HOUSING_COMPARATOR_SHOW_GRAPH) {
            Constants.ActionType graphToDisplay;
            if (data == null) {
                graphToDisplay = Constants.ActionType.CONSUMPTION_WIDGET_WITH_GRAPH_DAY;
            } else {
                graphToDisplay = (Constants.ActionType) data.getSerializableExtra("EXTRA_GRAPH_INDEX_RESULT");
            }
            displayConsumptionFragmentWithAction(graphToDisplay, true);
        }
        // Checked separately from the comparator result: the expert screen asks to reopen the
        // comparator with a delay, using the day graph and an empty cluster id when no Intent is
        // returned.
        if (requestCode == ExpertModeActivity.REQUEST_CODE_EXPERT_MODE_SHOW_HC && resultCode == ExpertModeActivity.RESULT_CODE_EXPERT_MODE_SHOW_HC) {
            launchHousingComparator(true,
                    data == null ? Constants.ActionType.CONSUMPTION_WIDGET_WITH_GRAPH_DAY : (Constants.ActionType) data.getSerializableExtra(RESULT_EXPERT_DISPLAY_HC_GRAPH_INDEX),
                    data == null ? "" : data.getStringExtra(RESULT_EXPERT_DISPLAY_HC_CLUSTER_ID));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks the comparator badge as seen first. With an up-to-date quiz it opens the comparator
     * with the graph and, when not null, the cluster id; otherwise it opens the intro screen
     * without extras. Both return under the same request code.
     */
    public void launchHousingComparator(boolean withDelay, Constants.ActionType graphToDisplay, String openByClusterId) {
        //BADGE : Sauvegarde du click, qui fait disparaître le badge
        PreferencesUtils.getInstance().setHasShownHomeComparatorBadge(this, true);
        Intent comparatorIntent;
        if (PreferencesUtils.getInstance().hasQuizUpToDate(this)) {
            comparatorIntent = new Intent(this, HousingComparatorActivity.class);
            comparatorIntent.putExtra("EXTRA_GRAPH_INDEX_TO_DISPLAY", graphToDisplay);
            if (openByClusterId != null) {
                comparatorIntent.putExtra("EXTRA_CLUSTER_ID_TO_DISPLAY", openByClusterId);
            }
        } else {
            comparatorIntent = new Intent(this, HousingComparatorIntroActivity.class);
        }

        if (withDelay) {
            // With a delay, the standard dashboard first handles a back step (its return value is
            // ignored), and the launch with a slide transition is posted 450 ms later.
            if (viewPagerAdapter != null && viewPagerAdapter.getItem(1) instanceof HomeFragment) {
                ((HomeFragment) viewPagerAdapter.getItem(1)).onBackPressed();
            }
            tabHost.postDelayed(() -> {
                startActivityForResult(comparatorIntent, HousingComparatorActivity.REQUEST_CODE_HOUSING_COMPARATOR);
                overridePendingTransition(R.anim.anim_slide_from_left, R.anim.anim_slide_to_right);
            }, 450);
        } else {
            startActivityForResult(comparatorIntent, HousingComparatorActivity.REQUEST_CODE_HOUSING_COMPARATOR);
        }
    }

    /**
     * Initialisation du TabHost contenant les Tab Menu, Home, Notification.
     */
    private void initTabHost() {
        // setup() must run before addTab when the TabHost is not hosted by a TabActivity.
        tabHost.setup();

        // Tabs are added in TAB_ constant order; each gets an empty placeholder view, since the
        // pager shows the real content.
        TabHost.TabSpec spec = tabHost.newTabSpec("menuTab");
        spec.setIndicator(createCustomTabItem(TAB_MENU_FRAGMENT));
        FakeContent menuFakeContent = new FakeContent(getApplicationContext());
        spec.setContent(menuFakeContent);
        tabHost.addTab(spec);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("homeTab");
        spec2.setIndicator(createCustomTabItem(TAB_HOME_FRAGMENT));
        FakeContent homeFakeContent = new FakeContent(getApplicationContext());
        spec2.setContent(homeFakeContent);
        tabHost.addTab(spec2);

        TabHost.TabSpec spec3 = tabHost.newTabSpec("notifTab");
        spec3.setIndicator(createCustomTabItem(TAB_NOTIF_FRAGMENT));
        FakeContent notifFakeContent = new FakeContent(getApplicationContext());
        spec3.setContent(notifFakeContent);
        tabHost.addTab(spec3);

        // The listener is attached after the three addTab calls, so building the tabs does not
        // reach onTabChanged.
        tabHost.setOnTabChangedListener(this);
    }

    /**
     * Inflates the indicator for a tab index and returns null for any other index. Each badge is
     * created only when its field is still null and a "has shown" preference is false.
     */
    private View createCustomTabItem(int tabIndex) {
        View tab = null;
        switch (tabIndex) {
            case TAB_MENU_FRAGMENT:
                tab = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.home_icon_tab_indicator_menu, null);
                ImageView menuIcon = (ImageView) tab.findViewById(R.id.item_icon);
                ImageView menubgIcons = (ImageView) tab.findViewById(R.id.item_icon_bg);
                Drawable menubg = AppCompatResources.getDrawable(this, R.drawable.toolbar_all_bg_icon_selector);
                menubgIcons.setImageDrawable(menubg);
                Drawable menuDrawable = AppCompatResources.getDrawable(this, R.drawable.toolbar_menu_icon_selector);
                menuIcon.setImageDrawable(menuDrawable);
                // The menu badge appears while either the expert-mode badge or the comparator
                // badge is unseen.
                if (menuBadgeView == null) {
                    if (!PreferencesUtils.getInstance().hasShownExpertModeBadge(this) || !PreferencesUtils.getInstance().hasShownMenuHCBadge(this)) {
                        menuBadgeView = new BadgeView(this, tab.findViewById(R.id.item_icon_bg_guideline), tab.findViewById(R.id.item_icon_parent));
                        menuBadgeView.show();
                    }
                }
                break;
            case TAB_HOME_FRAGMENT:
                tab = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.home_icon_tab_indicator_home, null);
                ImageView homeIcon = (ImageView) tab.findViewById(R.id.item_icon);
                ImageView homeBgIcon = (ImageView) tab.findViewById(R.id.item_icon_bg);
                Drawable homeBgDrawable = AppCompatResources.getDrawable(this, R.drawable.toolbar_all_bg_icon_selector);
                homeBgIcon.setImageDrawable(homeBgDrawable);
                Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.toolbar_home_icon_selector);
                homeIcon.setImageDrawable(drawable);

                //BADGE : Si c'est une nouveauté, on créé le badge
                if (homeBadgeView == null) {
                    // Since && binds tighter than ||, signal price news alone shows the home badge
                    // even without CO2 access; the CO2 badges count only when CO2 access exists.
                    if (PreferencesUtils.getInstance().hasUserAccessToCO2(this)
                            && (!PreferencesUtils.getInstance().hasShownEnvImpactBadge(this)
                            || !PreferencesUtils.getInstance().hasShownDecompositionBadge(this)
                            || !PreferencesUtils.getInstance().hasShownLinkyCo2Badge(this))
                            || signalPriceViewModel != null && signalPriceViewModel.shouldShowSignalPriceNewBadge(this)) {
                        homeBadgeView = new BadgeView(this, tab.findViewById(R.id.item_icon_bg_guideline), tab.findViewById(R.id.item_icon_parent));
                        homeBadgeView.show();
                    }
                }
                break;
            case TAB_NOTIF_FRAGMENT:
                tab = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.home_icon_tab_indicator_notif, null);
                ImageView notifIcon = (ImageView) tab.findViewById(R.id.item_icon);
                ImageView notifbgIcons = (ImageView) tab.findViewById(R.id.item_icon_bg);
                Drawable bg = AppCompatResources.getDrawable(this, R.drawable.toolbar_all_bg_icon_selector);
                notifbgIcons.setImageDrawable(bg);
                // The notification icon is a selector built in code that switches between selected
                // and default drawables.
                Drawable notifDrawable = new SelectorBuilder(this)
                        .setSelectedDrawable(R.drawable.ic_toolbar_notif_selected)
                        .setDefaultDrawable(R.drawable.ic_toolbar_notif)
                        .build();
                notifIcon.setImageDrawable(notifDrawable);

                if (alertBadgeView == null) {
                    // Needs CO2 access and an unseen CO2 alert badge.
                    if (PreferencesUtils.getInstance().hasUserAccessToCO2(this) && !PreferencesUtils.getInstance().hasShownCo2AlertBadge(this)) {
                        alertBadgeView = new BadgeView(this, tab.findViewById(R.id.item_icon_badge_guideline), tab.findViewById(R.id.item_icon_parent));
                        alertBadgeView.show();
                    }
                }
                break;
        }
        return tab;
    }

    /**
     * Initialisation du ViewPager des onglets.
     */
    private void initializeViewPager() {
        viewPager.setAdapter(viewPagerAdapter);
        // A limit of count-1 (2 for three pages) keeps every page alive, so swiping between the
        // far pages never recreates a fragment.
        viewPager.setOffscreenPageLimit(viewPagerAdapter.getCount() - 1);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageSelected(final int position) {
        // This and onTabChanged call each other; the exchange ends because both setters return
        // without notifying when the index is already current.
        tabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Returning false leaves the event to the pager, so swipes still work.
        return false;
    }

    @Override
    public void onTabChanged(String tabId) {
        // Keeps the pager and currentPage in step with the tab, then refreshes the three badges.
        int index = tabHost.getCurrentTab();
        viewPager.setCurrentItem(index);
        currentPage = index;

        //BADGE : On retire la nouveauté si besoin (qui a déjà été affiché sur l'écran)
        updateMenuNewNotif();
        updateCo2AlertNewNotif();
        // The home badge hides once the user has no CO2 access or has seen all three CO2 badges,
        // and signal price no longer asks for it.
        if (homeBadgeView != null && (!PreferencesUtils.getInstance().hasUserAccessToCO2(this) || PreferencesUtils.getInstance().hasShownEnvImpactBadge(this) && PreferencesUtils.getInstance().hasShownLinkyCo2Badge(this) && PreferencesUtils.getInstance().hasShownDecompositionBadge(this))) {
            if (!signalPriceViewModel.shouldShowSignalPriceNewBadge(this)) {
                homeBadgeView.hide();
            }
        }

        // Visiting the menu marks its badges as seen; the expert-mode tutorial opens only on the
        // first visit, with its flag set before the launch.
        if (index == 0) {
            //On save la preference comme quoi le badge a déjà été affiché
            PreferencesUtils.getInstance().setHasShownMenuHCBadge(this, true);
            PreferencesUtils.getInstance().setHasShownExpertHomeBadge(this, true);
            if (!PreferencesUtils.getInstance().hasShownExpertModeTuto(this)) {
                PreferencesUtils.getInstance().setHasShownExpertModeTuto(this, true);
                Intent intent = TutorialActivity.newIntent(this, TutorialActivity.TutorialType.EXPERT_MODE, 1);
                startActivity(intent);
            }
        }
        sendTracker();
    }

    /**
     * Forwards to the standard dashboard at index 1, and does nothing before the adapter exists.
     */
    public void displayPriceFragment() {
        if (viewPagerAdapter == null) {
            return;
        }
        ((HomeFragment) viewPagerAdapter.getItem(1)).displayPriceFragment();
    }

    /**
     * Reçoit le nombre de notifications non lues et met à jour le compteur de l'onglet Notification.
     */
    public void onUnreadAlertTaskCallBack(int newNotificationsCount) {
        // Zero or negative counts hide the counter; above 99 the text is capped, e.g. 150 shows
        // "99+" and 7 shows "7".
        if (newNotificationsCount <= 0) {
            tabHost.getTabWidget().getChildTabViewAt(TAB_NOTIF_FRAGMENT).findViewById(R.id.notif_count).setVisibility(View.GONE);
        } else {
            tabHost.getTabWidget().getChildTabViewAt(TAB_NOTIF_FRAGMENT).findViewById(R.id.notif_count).setVisibility(View.VISIBLE);
            String countAsText = newNotificationsCount > 99 ? "99+" : String.valueOf(newNotificationsCount);
            ((TextView) tabHost.getTabWidget().getChildTabViewAt(TAB_NOTIF_FRAGMENT).findViewById(R.id.notif_count)).setText(countAsText);
        }
        // Each count update also refreshes the signal price banner and checks today's special
        // price.
        if (signalPriceViewModel != null) {
            signalPriceViewModel.refreshBandeauSignalPrice();
            signalPriceViewModel.checkSpecialPriceForDay(Calendar.getInstance());
        }
    }

    private void updateMenuNewNotif() {
        //Si les badges du mode expert et du comparateur ont déjà été vus, on retire le badge
        if (menuBadgeView != null && PreferencesUtils.getInstance().hasShownExpertModeBadge(this) && PreferencesUtils.getInstance().hasShownMenuHCBadge(this)) {
            menuBadgeView.hide();
        }
    }

    private void updateCo2AlertNewNotif() {
        // Hides the alert badge when CO2 access is gone or the CO2 alert badge has been seen.
        if (alertBadgeView != null && (!PreferencesUtils.getInstance().hasUserAccessToCO2(this) || PreferencesUtils.getInstance().hasShownCo2AlertBadge(this))) {
            alertBadgeView.hide();
        }
    }

    public void switchHomeFragment(Boolean expertModeOn) {
        // A null value or a missing pager or adapter ignores the change.
        if (expertModeOn == null || viewPager == null || viewPagerAdapter == null) return;
        viewPager.postDelayed(() -> {
            // Checked again after the delay; the size guard keeps remove(1) within range.
            if (viewPager == null || viewPagerAdapter == null || currentDisplayedFragments == null || currentDisplayedFragments.size() <= 1) {
                return;
            }
            Fragment newFragment;
            if (expertModeOn) {
                newFragment = ExpertModeHomeFragment.newInstance(tag_home);
            } else {
                newFragment = HomeFragment.newInstance(tag_home);
            }
            // Detaches the adapter while slot 1 is swapped. Example: true puts an
            // ExpertModeHomeFragment at index 1, then a new adapter over the same list is
            // attached.
            viewPager.setAdapter(null);
            currentDisplayedFragments.remove(1);
            currentDisplayedFragments.add(1, newFragment);
            viewPagerAdapter = new ActivityFragmentsPagerAdapter(getSupportFragmentManager(), currentDisplayedFragments);
            viewPager.setAdapter(viewPagerAdapter);
        }, DELAY_TO_SWITCH_FRAGMENTS_IN_MS);
    }

    public void displayUsagesDecompositionPeriodValidator(boolean isPeriodValidationScreen) {
        // Selects the home tab, then either forwards the flag to the standard dashboard or, with
        // the expert one, scrolls to its decomposition section after 200 ms and opens the
        // periods-validation or euros graph.
        if (tabHost == null || viewPagerAdapter == null) return;
        tabHost.setCurrentTab(1);
        Fragment homeFragment = viewPagerAdapter.getItem(1);
        // Requires expert mode off as well as a standard fragment; if they disagree, the standard
        // fragment is not called.
        if (!PreferencesUtils.getInstance().isUserExpertModeOn(this) && homeFragment instanceof HomeFragment) {
            ((HomeFragment) homeFragment).displayUsagesDecompositionPeriodValidator(isPeriodValidationScreen);
        } else if (homeFragment instanceof ExpertModeHomeFragment) {
            tabHost.postDelayed(((ExpertModeHomeFragment) homeFragment)::scrollToDecomposition, 200);
            navigateToExpertModeGraph(isPeriodValidationScreen ? Constants.ActionType.USAGES_DECOMPOSITION_PERIODS_VALIDATION : Constants.ActionType.USAGES_DECOMPOSITION_EUROS);
        }
    }

    public void displayConsumptionFragmentWithAction(Constants.ActionType graphToDisplay, boolean scrollToGraph) {
        if (tabHost == null || viewPagerAdapter == null) return;
        tabHost.setCurrentTab(1);
        // Chooses by the expert-mode preference, not by the fragment type: off forwards to the
        // standard dashboard, on opens the expert graph screen.
        if (!PreferencesUtils.getInstance().isUserExpertModeOn(this)) {
            ((HomeFragment) viewPagerAdapter.getItem(1)).displayConsumptionFragmentWithAction(graphToDisplay, scrollToGraph);
        } else {
            navigateToExpertModeGraph(graphToDisplay);
        }
    }

    public void displayEnvironmentalImpactFragmentWithAction(boolean scrollToGraph) {
        if (tabHost == null || viewPagerAdapter == null) return;
        tabHost.setCurrentTab(1);
        // In expert mode, the expert service is asked to open the environmental impact graph after
        // 150 ms; without the service nothing follows.
        if (!PreferencesUtils.getInstance().isUserExpertModeOn(this)) {
            ((HomeFragment) viewPagerAdapter.getItem(1)).displayCo2ImpactFragment(scrollToGraph);
        } else if (expertModeService != null) {
            tabHost.postDelayed(() -> expertModeService.navigateToGraph(ExpertModeActivity.GraphType.ENVIRONMENTAL_IMPACT), 150);
        }

    }

    public void displayPowerFragmentWithAction(Constants.ActionType graphToDisplay) {
        if (tabHost == null || viewPagerAdapter == null) return;
        tabHost.setCurrentTab(1);
        // FAQ_8 waits 150 ms, forwards to the standard dashboard only when expert mode is off,
        // then always opens the FAQ settings with one category id in EXPANDED_CATEGORY_IDS.
        if (graphToDisplay == Constants.ActionType.FAQ_8) {
            if (tabHost != null) {
                tabHost.postDelayed(() -> {
                    if (!PreferencesUtils.getInstance().isUserExpertModeOn(this)) {
                        ((HomeFragment) viewPagerAdapter.getItem(1)).displayPowerFragmentWithAction(graphToDisplay);
                    }
                    Intent intent = new Intent(HomeActivity.this, SettingsFaqActivity.class);
                    intent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{13});
                    startActivity(intent);
                }, 150);
            }
        } else if (!PreferencesUtils.getInstance().isUserExpertModeOn(this)) {
            ((HomeFragment) viewPagerAdapter.getItem(1)).displayPowerFragmentWithAction(graphToDisplay);
        } else {
            navigateToExpertModeGraph(graphToDisplay);
        }
    }

    public void navigateToExpertModeGraph(Constants.ActionType graphToDisplay) {
        // Maps the action to an expert graph type and tab; a null pair opens nothing.
        Pair<ExpertModeActivity.GraphType, Integer> expertModeGraphPair = Constants.getExpertGraphAndTabForActionCode(graphToDisplay);
        if (tabHost != null && expertModeGraphPair != null) {
            // After 150 ms the expert screen opens with a slide-up transition.
            tabHost.postDelayed(() -> {
                Intent expertModeIntent = ExpertModeActivity.newIntent(HomeActivity.this, expertModeGraphPair.first, expertModeGraphPair.second);
                // The result comes back in onActivityResult.
                startActivityForResult(expertModeIntent, ExpertModeActivity.REQUEST_CODE_EXPERT_MODE_SHOW_HC);
                overridePendingTransition(R.anim.anim_slide_in_up, R.anim.anim_hold);
            }, 150);
        }
    }

    public void displayMenuFragmentAndLaunchHomeComparator() {
        if (viewPagerAdapter == null || viewPager == null || tabHost == null) return;
        // Smooth-scrolls to the menu page; 200 ms later the menu scrolls to the comparator tile,
        // and the comparator opens without the extra delay or dashboard back step.
        viewPager.setCurrentItem(0, true);
        tabHost.postDelayed(() -> {
            ((MenuFragment) viewPagerAdapter.getItem(0)).scrollToHomeComparatorTile();
            launchHousingComparator(false, Constants.ActionType.CONSUMPTION_WIDGET_WITH_GRAPH_DAY, null);
        }, 200);
    }

    public void displayMenuFragmentAndScrollToExpertModeTile() {

        if (viewPagerAdapter == null || viewPager == null || tabHost == null) return;
        // Same menu jump; after 200 ms only the expert mode tile is scrolled into view.
        viewPager.setCurrentItem(0, true);
        tabHost.postDelayed(() -> ((MenuFragment) viewPagerAdapter.getItem(0)).scrollToExpertModeTile(), 200);
    }

    private void showReconnectionDialog(String authToken) {
        // An empty token while the user is not logged out shows the progress dialog, created at
        // most once because of the null check; any other value dismisses it. Example: "" shows the
        // dialog, and a later non-empty token hides it.
        if (TextUtils.isEmpty(authToken)
                && !"LOGOUT_USER_TOKEN".equalsIgnoreCase(authToken)
                && !PreferencesUtils.getInstance().isUserLogout(this)) {
            if (reconnectionOrogressDialog == null) {
                reconnectionOrogressDialog = ProgressDialog.show(this,
                        getString(R.string.wait_message_reconnect_title),
                        getString(R.string.wait_message_light));
            }
        } else {
            hideReconnectionDialog();
            if ("LOGOUT_USER_TOKEN".equals(authToken)) {
                // Shown once for a home seller: accessRefusedDialog stays set after the first
                // display, so the dialog is not opened again. Every other user is logged out, unless
                // a sign-out already did it and wrote this marker: logging out again would wipe it.
                if (PreferencesUtils.getInstance().isHomeSeller(this) && accessRefusedDialog == null) {
                    runOnUiThread(() -> accessRefusedDialog = DialogUtils.showDialog(this,
                            getString(R.string.vad_user_access_denied_title),
                            getString(R.string.vad_user_access_denied_message),
                            getString(R.string.button_ok),
                            () -> Router.gotoHomeSellerMenu(this)));
                } else if (!PreferencesUtils.getInstance().isUserLogout(this)) {
                    runOnUiThread(() -> ApplicationUtils.logoutUser(this));
                }
            }
        }
    }

    private void hideReconnectionDialog() {
        // Nulling the field after dismissal lets the next empty token create a new dialog.
        if (reconnectionOrogressDialog != null) {
            reconnectionOrogressDialog.dismiss();
            reconnectionOrogressDialog = null;
        }
    }

    private void sendTracker() {
        // Maps the current tab to an analytics event; home depends on expert mode and, in standard
        // mode, on firstOnResume, otherwise it asks the dashboard to track itself. Any exception,
        // including from the fragment's tracker, is logged rather than thrown.
        try {
            if (tabHost != null && viewPagerAdapter != null) {
                int position = tabHost.getCurrentTab();
                if (position == 0) {
                    AnalyticsUtil.sendEvent("Menu", "menu");
                } else if (position == 2) {
                    AnalyticsUtil.sendEvent("Liste_Alertes", "alertes");
                } else if (position == 1) {
                    if (PreferencesUtils.getInstance().isUserExpertModeOn(this)) {
                        AnalyticsUtil.sendEvent("Mode_expert/Votre activité", "dashboard_mode_expert");
                    } else {
                        if (firstOnResume) {
                            AnalyticsUtil.sendEvent("Mode_standard/votre_conso/aujourdhui", "conso");
                        } else {
                            ((HomeFragment) viewPagerAdapter.getItem(1)).sendTracker();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void checkIfShowingAppUpdatePopNeeded() {
        // The update dialog shows only when the stored update is active, newer than the version
        // last seen in the dialog, and above the fixed threshold 114. Example: last seen 120 and
        // update 125 shows it; update 120 does not.
        AppVersionUpdate appVersionUpdate = PreferencesUtils.getInstance().getLastAppVersionUpdate(this);
        int lastVersionCodeSeenInDialog = PreferencesUtils.getInstance().getLastUpatePopupSeenForVersion(this);
        if (appVersionUpdate != null && appVersionUpdate.isActive && lastVersionCodeSeenInDialog < appVersionUpdate.appVersionValue && 114 < appVersionUpdate.appVersionValue) {
            DialogUtils.displayAppUpdateDialog(this, appVersionUpdate);
        }
    }

    /**
     * Fake Content dans le Tab.
     */
    static class FakeContent implements TabHost.TabContentFactory {
        /**
         * Holds the application context passed in by initTabHost; each call creates a new empty
         * View as tab content.
         */
        private final Context mContext;

        FakeContent(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            return v;
        }
    }
}
