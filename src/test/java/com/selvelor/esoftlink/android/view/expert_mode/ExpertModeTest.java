/*
 * Tests the usage-decomposition pie and its period validation, the CO2 page, the expert dashboard
 * and graphs, the production tools and the trial gate, each test starting from a signed-in home
 * screen. home() signs in, marks the tutorial as shown and launches the default activity, which
 * opens HomeActivity. The tests find fragments by type in the fragment tree, read private fields
 * by reflection and read graph URLs from the WebView shadow. run() advances the Robolectric main
 * looper in 100 ms steps with short real sleeps, so that simulated delays and background loads can
 * finish between the steps. GraphPage runs the loaded graph pages and gives access to their
 * JavaScript bridge.
 */
package com.selvelor.esoftlink.android.view.expert_mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.data.decomposition.UsagesDecomposition;
import com.selvelor.esoftlink.android.data.expert_mode.ExpertMode;
import com.selvelor.esoftlink.android.data.repository.EslPeriodicCallRepository;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.support.GraphPage;
import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.DefaultActivity;
import com.selvelor.esoftlink.android.view.authenticate.SignInTest;
import com.selvelor.esoftlink.android.view.decomposition.DecompositionFragment;
import com.selvelor.esoftlink.android.view.decomposition.DecompositionGraphFragment;
import com.selvelor.esoftlink.android.view.decomposition.PeriodValidatorDialogFragment;
import com.selvelor.esoftlink.android.view.decomposition.UsagesDecompositionViewModel;
import com.selvelor.esoftlink.android.view.environmental_impact.CO2ImpactFragment;
import com.selvelor.esoftlink.android.view.environmental_impact.CO2ImpactGraphFragment;
import com.selvelor.esoftlink.android.view.environmental_impact.ElectricityProductionGraphFragment;
import com.selvelor.esoftlink.android.view.environmental_impact.ExpertModeCo2ImpactGraphFragment;
import com.selvelor.esoftlink.android.view.environmental_impact.widgets.EnergyGraphItemView;
import com.selvelor.esoftlink.android.view.graph.fragment.GraphFragment;
import com.selvelor.esoftlink.android.view.home.HomeActivity;
import com.selvelor.esoftlink.android.view.home.HomeFragment;
import com.selvelor.esoftlink.android.view.menu.MenuFragment;
import com.selvelor.esoftlink.android.view.graph.fragment.PowerGraphFragment;
import com.selvelor.esoftlink.android.view.trial.TrialDialogFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The usage decomposition pie and its period validation, the CO2 impact page, and expert
 * mode (dashboard, graphs screen, CO2 tab, production tools, trial gate), from the start signed in
 * with the REST stand-in's accounts (tde.home: user 101, subscription 1100000201, 8 usage periods
 * not yet validated; trial.over: trial ended).
 */
@RunWith(AppTestRunner.class)
public class ExpertModeTest {

    @Before
    public void server() throws Exception {
        // Each test starts against a newly made server.
        AppFlow.freshServer();
    }

    @Test
    public void decompositionPieShowsYesterdaysPeriodsAndTheValidatedPeriodsReplaceThem() throws Exception {
        HomeActivity home = home("tde.home@example.com", "Home-2026");
        DecompositionFragment page = fragment(home, DecompositionFragment.class);
        View view = page.requireView();
        View pie = view.findViewById(R.id.decomposition_pie);
        // The slices of the pie's private data: one per usage period, 8 for this account.
        assertEquals(8, ((com.selvelor.esoftlink.android.view.decomposition.widgets.PieData) field(pie, "data")).pieSlices.size());
        String biggest = text(view, R.id.decomposition_description);
        // Before any tap, the description already shows a price.
        assertTrue(biggest, biggest.contains("€"));

        // a tapped slice gives its times, price and kWh
        RectF oval = (RectF) field(pie, "drawingOvalArea");
        // A point a quarter width right and an eighth height below the oval's centre, so it lands
        // inside a slice and changes the description.
        tap(pie, oval.centerX() + oval.width() / 4, oval.centerY() + oval.height() / 8);
        String detail = text(view, R.id.decomposition_description);
        assertTrue(detail, detail.contains("kWh") && detail.contains("€") && !detail.equals(biggest));
        // the switch to kWh
        ((Spinner) view.findViewById(R.id.decomposition_spinner_small)).setSelection(1);
        run(500);
        assertEquals("CONSUMPTIONS", field(pie, "displayType").toString());

        // validation: periods that stop before midnight are refused, nothing is sent
        view.findViewById(R.id.decomposition_validator).performClick();
        run(1000);
        PeriodValidatorDialogFragment dialog = fragment(home, PeriodValidatorDialogFragment.class);
        View lateNight = dialog.requireView().findViewById(R.id.validator_item_lat_night);
        ((CompoundButton) lateNight.findViewById(R.id.validator_item_checkbox)).performClick();
        dialog.requireView().findViewById(R.id.period_validator_submit).performClick();
        run(500);
        assertTrue(AppFlow.dialogTexts().toString(), AppFlow.dialogTexts().contains("Vos périodes ne couvrent pas la journée jusqu'à minuit."));
        AppFlow.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
        run(500);
        // The refused submission changed nothing: the loaded decomposition is still not marked as
        // updated by the user.
        assertFalse(viewModel(page).observeUsagesDecomposition().getValue().updatedByUser);

        // afternoon unticked, the change posted; the pie comes back with 7 periods
        view.findViewById(R.id.decomposition_validator).performClick();
        run(1000);
        dialog = fragment(home, PeriodValidatorDialogFragment.class);
        View afternoon = dialog.requireView().findViewById(R.id.validator_item_afternoon);
        ((CompoundButton) afternoon.findViewById(R.id.validator_item_checkbox)).performClick();
        dialog.requireView().findViewById(R.id.period_validator_submit).performClick();
        // follow() lets the post and the reload finish before the dialog and the data are checked.
        AppFlow.follow(home);
        assertNull(fragment(home, PeriodValidatorDialogFragment.class));
        UsagesDecomposition loaded = viewModel(page).observeUsagesDecomposition().getValue();
        assertTrue(loaded.updatedByUser);
        assertEquals(7, loaded.periods.size());
        // Once validated, the validator button is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.decomposition_validator).getVisibility());

        // once validated, a request for the validator (an alert's) shows the page, and later
        // refreshes no longer bring the home tabs back to it
        home.displayUsagesDecompositionPeriodValidator(true);
        run(500);
        assertNull(fragment(home, PeriodValidatorDialogFragment.class));
        TabHost tabs = (TabHost) field(fragment(home, HomeFragment.class), "tabHost");
        tabs.setCurrentTab(1);
        page.onResume();
        AppFlow.follow(home);
        assertEquals(1, tabs.getCurrentTab());

        // the decomposition history graph of the home's graph panel: yesterday's spending
        assertEquals(ConfigApi.getUsagesDecompositionSpendingGraphUrl(101, "1100000201", "yesterday"),
                graphUrl(fragment(home, DecompositionGraphFragment.class)));
    }

    @Test
    public void co2PageShowsTheGridsIntensityThisHourAndItsGraph() throws Exception {
        HomeActivity home = home("tde.home@example.com", "Home-2026");
        CO2ImpactFragment page = fragment(home, CO2ImpactFragment.class);
        // The expected intensity is the seed's value for the current hour in the seed's time zone.
        assertTrue(AppFlow.textsOf(page.requireView()).toString(), AppFlow.textsOf(page.requireView()).contains(gridCo2Now() + " g/kWh"));

        page.requireView().findViewById(R.id.co2_impact_environmental_see_graph).performClick();
        run(1000);
        // The see-graph button loads the CO2 emission URL for user 101 and subscription
        // 1100000201.
        assertEquals(ConfigApi.getGraphCo2EmissionUrl(101, "1100000201"), graphUrl(fragment(home, CO2ImpactGraphFragment.class)));
    }

    @Test
    public void expertDashboardShowsTheServersFiguresAndOpensTheExpertGraphs() throws Exception {
        HomeActivity home = home("tde.home@example.com", "Home-2026");
        // Expert mode on: the dashboard replaces the home tab.
        ExpertModeHomeFragment dashboard = expertModeOn(home);
        ExpertMode expert = null;
        for (int i = 0; i < 20 && expert == null; i++) {
            run(500);
            expert = EslPeriodicCallRepository.getInstance(home.getApplication()).getExpertModeLiveData().getValue();
        }
        View cards = dashboard.requireView();
        // the subscribed power in W, as the power page gives it
        String subscribed = ((TextView) cards.findViewById(R.id.expert_home_power_subscription)).getText().toString();
        assertTrue(subscribed, subscribed.endsWith(" W"));
        List<String> kwh = AppFlow.textsOf(cards.findViewById(R.id.expert_home_consumption_kwh_item));
        // The day's consumption is formatted as the app formats it, and must appear in the kWh
        // card.
        assertTrue(kwh.toString(), kwh.contains(ConversionUtils.formatConsumptionToString(home, expert.currentDay.consumption)));
        List<String> all = AppFlow.textsOf(cards);
        assertTrue(all.toString(), all.contains(gridCo2Now() + " g/kWh"));
        // the decomposition card: yesterday's periods and their shares
        assertTrue(all.toString(), AppFlow.textsOf(cards.findViewById(R.id.expert_home_decomposition_item)).contains("Dîner"));

        // the decomposition card opens the expert graphs on the decomposition tab, with the
        // validation of the periods still to do
        cards.findViewById(R.id.expert_home_decomposition_item).performClick();
        // The card's click starts the expert graphs screen, and follow() returns it.
        Activity graphs = AppFlow.follow(home);
        assertEquals(ExpertModeActivity.class, graphs.getClass());
        Fragment decomposition = current(graphs);
        assertTrue(decomposition instanceof DecompositionGraphFragment);
        assertEquals(ConfigApi.getUsagesDecompositionSpendingGraphUrl(101, "1100000201", "yesterday"), graphUrl(decomposition));
        // The period-validation view stays visible because the periods have not been validated in
        // this test.
        assertEquals(View.VISIBLE, ((View) field(decomposition, "verificationPeriod")).getVisibility());
        // a tapped period of yesterday's graph page (its sixth bar): its panel names it
        tap(decomposition, load(decomposition), 5);
        assertEquals("Dîner", ((TextView) field(decomposition, "descriptionTitleTv")).getText().toString());
        assertTrue(((TextView) field(decomposition, "descriptionDescriptionTv")).getText().toString().contains("kWh"));
        // the week tab: yesterday, handed on load, cut into the usage periods, each with its spending
        ((TabLayout) field(decomposition, "intervalTab")).getTabAt(1).select();
        run(500);
        assertEquals(ConfigApi.getUsagesDecompositionSpendingGraphUrl(101, "1100000201", "week"), graphUrl(decomposition));
        // The week page is loaded so that its legend fills.
        load(decomposition);
        List<String> diner = AppFlow.textsOf(decomposition.requireView().findViewById(R.id.legend_period_item5));
        assertTrue(diner.toString(), diner.contains("Dîner") && diner.toString().contains("€"));

        // an environmental-impact request (alert, push) opens the expert CO2 tab and its graph
        home.displayEnvironmentalImpactFragmentWithAction(false);
        Activity co2 = AppFlow.follow(home);
        assertEquals(ExpertModeActivity.class, co2.getClass());
        assertTrue(current(co2) instanceof ExpertModeCo2ImpactGraphFragment);
        CO2ImpactGraphFragment co2Graph = fragment(co2, CO2ImpactGraphFragment.class);
        assertEquals(ConfigApi.getGraphCo2EmissionUrl(101, "1100000201"), graphUrl(co2Graph));
        // its page, the grid's 24 hours of today: once loaded, the graph's title shows
        assertEquals(24, GraphPage.points(load(co2Graph)).size());
        assertEquals(View.VISIBLE, ((View) field(co2Graph, "graphTitle")).getVisibility());

        // the production tile of the menu: the national production graph on the whole screen
        ((View) field(fragment(home, MenuFragment.class), "menuProductionTools")).performClick();
        Activity tools = AppFlow.follow(home);
        assertEquals(ProductionToolsActivity.class, tools.getClass());
        ElectricityProductionGraphFragment production = fragment(tools, ElectricityProductionGraphFragment.class);
        assertEquals(ConfigApi.getElectricityProductionUrl(101, "day"), graphUrl(production));
        assertEquals(View.GONE, ((View) field(production, "graphInfoMessage")).getVisibility());
        // the page's last point, this hour's MW per source: shares that add up to 100 %; a source
        // tapped off leaves the totals, and the last one shown stays
        JsonObject mw = JsonParser.parseString(GraphPage.lastJson(load(production))).getAsJsonObject().getAsJsonObject("lastValue");
        // Adds the five sources' MW of the page's last point; this sum is the total the screen
        // must show.
        int sum = 0;
        for (String source : new String[] {"solar", "hydro", "nuclear", "fossil", "wind"}) sum += mw.get(source + "Value").getAsInt();
        TextView percent = (TextView) field(production, "percentProductionTextView");
        TextView total = (TextView) field(production, "sumProductionTextView");
        assertEquals("100 %", percent.getText().toString());
        assertEquals(ConversionUtils.formatElecProductionToString(tools, sum), total.getText().toString());
        EnergyGraphItemView nuclear = (EnergyGraphItemView) field(production, "energyItemNuclear");
        int nuclearMw = mw.get("nuclearValue").getAsInt();
        assertTrue(AppFlow.textsOf(nuclear).toString(), AppFlow.textsOf(nuclear).contains(ConversionUtils.formatElecProductionToString(tools, nuclearMw)));
        // The share may differ from the exact value by up to 1 percent.
        assertEquals(100.0 * nuclearMw / sum, nuclear.getValueAsPercent(), 1);
        nuclear.performClick();
        // With nuclear tapped off, the percentage becomes 100 minus nuclear's share, and the total
        // drops by nuclear's MW.
        assertEquals((100 - nuclear.getValueAsPercent()) + " %", percent.getText().toString());
        assertEquals(ConversionUtils.formatElecProductionToString(tools, sum - nuclearMw), total.getText().toString());
        // All four remaining sources are tapped off, wind last; that last tap leaves wind shown,
        // and the percentage is wind's share alone.
        for (String source : new String[] {"energyItemSolar", "energyItemHydraulic", "energyItemThermal", "energyItemEolian"}) {
            ((View) field(production, source)).performClick();
        }
        EnergyGraphItemView wind = (EnergyGraphItemView) field(production, "energyItemEolian");
        assertEquals(wind.getValueAsPercent() + " %", percent.getText().toString());
    }

    @Test
    public void anEndedTrialKeepsTheCo2ScreensBehindItsOffer() throws Exception {
        // This account's trial has ended, so the CO2 page holds the trial dialog as a child
        // fragment.
        HomeActivity home = home("trial.over@example.com", "Trial-2026");
        assertNotNull(fragment(fragment(home, CO2ImpactFragment.class), TrialDialogFragment.class));

        ExpertModeHomeFragment dashboard = expertModeOn(home);
        // The CO2 card of the dashboard opens the trial dialog too, under the dashboard.
        dashboard.requireView().findViewById(R.id.expert_home_env_impact_item).performClick();
        run(500);
        assertNotNull(fragment(dashboard, TrialDialogFragment.class));
        MenuFragment menu = fragment(home, MenuFragment.class);
        ((View) field(menu, "menuProductionTools")).performClick();
        run(500);
        assertNotNull(fragment(menu, TrialDialogFragment.class));

        // the expert graphs have no CO2 tab: the power card opens the power tab
        dashboard.requireView().findViewById(R.id.expert_home_power_item).performClick();
        Activity graphs = AppFlow.follow(home);
        // The class name is the message, so a wrong tab shows up by name.
        assertTrue(current(graphs).getClass().getName(), current(graphs) instanceof PowerGraphFragment);
    }

    // ----- helpers -----

    /** The grid's CO2 intensity this hour in g/kWh, as the stand-in's seed gives it. */
    private static int gridCo2Now() throws Exception {
        // Reads seed.json from the test resources, the same file the expected figures come from.
        JsonObject seed;
        try (InputStreamReader in = new InputStreamReader(ExpertModeTest.class.getResourceAsStream(
                "/com/selvelor/esoftlink/stubs/rest/seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        // The hour in the seed's own time zone indexes the hourly intensity array; for example, at
        // 14:xx there, entry 14 is used.
        int hour = ZonedDateTime.now(ZoneId.of(seed.get("timeZone").getAsString())).getHour();
        return seed.getAsJsonArray("gridCo2GramsPerKwh").get(hour).getAsInt();
    }

    /** Turns expert mode on with the menu's switch: the dashboard takes the home tab. */
    private static ExpertModeHomeFragment expertModeOn(HomeActivity home) {
        MenuFragment menu = fragment(home, MenuFragment.class);
        ((CompoundButton) menu.requireView().findViewById(R.id.menu_info_expert_mode_switch)).setChecked(true);
        run(1500);
        return fragment(home, ExpertModeHomeFragment.class);
    }

    /** Signs in past the tutorial and opens the app from the launcher: home. */
    private static HomeActivity home(String mail, String password) {
        Activity tutorial = SignInTest.signIn(mail, password);
        // With the tutorial marked as shown, the launcher start goes to home; the cast on the next
        // line depends on it.
        PreferencesUtils.getInstance().setHasShowTuto(tutorial, true);
        return (HomeActivity) AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    private static void run(long ms) {
        // For example, run(500) makes 5 steps of 100 ms of main-looper time, with about 100 ms of
        // real sleep in all.
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            SystemClock.sleep(0);
            try {
                // Real time for background threads such as network loads, which the looper clock
                // does not drive.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A last idle runs whatever was posted during the final sleep.
        ShadowLooper.idleMainLooper();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, which the view takes as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 300 ms of looper time so the tap's handlers finish.
        run(300);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static UsagesDecompositionViewModel viewModel(DecompositionFragment page) throws ReflectiveOperationException {
        // The page's private view model field, read by reflection.
        return (UsagesDecompositionViewModel) field(page, "usagesDecompositionViewModel");
    }

    /** The graph page the app loaded last, as a WebView runs it (GraphPage), then the app's work on it. */
    private static String load(Fragment graph) throws Exception {
        // Runs the WebView's last page through GraphPage; the 500 ms run lets the app handle what
        // the page's script sent it.
        String page = GraphPage.load((WebView) field(graph, "graphView"));
        run(500);
        return page;
    }

    /** A tap on the page's point i: the JSON its script hands the bridge. */
    private static void tap(Fragment graph, String page, int i) throws Exception {
        // Hands the bridge the JSON of point i, as the page's script does on a tap.
        GraphPage.bridge((WebView) field(graph, "graphView")).setJSOnClickedEvent(GraphPage.points(page).get(i));
        run(300);
    }

    private static String graphUrl(Fragment graph) throws ReflectiveOperationException {
        // graphView is declared on GraphFragment, so only fragments of that type can be passed.
        Field field = GraphFragment.class.getDeclaredField("graphView");
        field.setAccessible(true);
        return Shadows.shadowOf((WebView) field.get(graph)).getLastLoadedUrl();
    }

    /** The page the expert graphs screen shows. */
    private static Fragment current(Activity graphs) {
        ViewPager pager = graphs.findViewById(R.id.pager);
        // The adapter's item at the pager's current position.
        return ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Walks from the runtime class up its superclasses; the first class that declares the name
        // wins.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // the superclass's
            }
        }
        // No class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    private static void fragments(FragmentManager fm, List<Fragment> out) {
        for (Fragment f : fm.getFragments()) {
            out.add(f);
            // Depth-first: each fragment is listed before its children, and only added fragments
            // have their child managers walked.
            if (f.isAdded()) fragments(f.getChildFragmentManager(), out);
        }
    }

    private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        // Searches the activity's whole fragment tree; null when no added fragment matches, which
        // assertNull relies on.
        return find(((FragmentActivity) activity).getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T fragment(Fragment parent, Class<T> type) {
        // Searches only under the given fragment, as for the trial dialogs shown as children.
        return find(parent.getChildFragmentManager(), type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        List<Fragment> all = new ArrayList<>();
        fragments(fm, all);
        // Returns the first added fragment of the type in depth-first order, so a fragment found
        // earlier in the tree wins over a later one.
        for (Fragment f : all) if (type.isInstance(f) && f.isAdded()) return (T) f;
        return null;
    }
}
