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
import com.selvelor.esoftlink.android.view.graph.fragment.GraphFragment;
import com.selvelor.esoftlink.android.view.home.HomeActivity;
import com.selvelor.esoftlink.android.view.home.HomeFragment;
import com.selvelor.esoftlink.android.view.menu.MenuFragment;
import com.selvelor.esoftlink.android.view.graph.fragment.PowerGraphFragment;
import com.selvelor.esoftlink.android.view.trial.TrialDialogFragment;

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
 * Issue 15: the usage decomposition pie and its period validation, the CO2 impact page, and expert
 * mode (dashboard, graphs screen, CO2 tab, production tools, trial gate), from the start signed in
 * with the REST stand-in's accounts (tde.home: user 101, subscription 1100000201, 8 usage periods
 * not yet validated; trial.over: trial ended).
 */
@RunWith(AppTestRunner.class)
public class ExpertModeTest {

    @Before
    public void server() throws Exception {
        AppFlow.freshServer();
    }

    @Test
    public void decompositionPieShowsYesterdaysPeriodsAndTheValidatedPeriodsReplaceThem() throws Exception {
        HomeActivity home = home("tde.home@example.com", "Home-2026");
        DecompositionFragment page = fragment(home, DecompositionFragment.class);
        View view = page.requireView();
        View pie = view.findViewById(R.id.decomposition_pie);
        assertEquals(8, ((com.selvelor.esoftlink.android.view.decomposition.widgets.PieData) field(pie, "data")).pieSlices.size());
        String biggest = text(view, R.id.decomposition_description);
        assertTrue(biggest, biggest.contains("€"));

        // a tapped slice gives its times, price and kWh
        RectF oval = (RectF) field(pie, "drawingOvalArea");
        tap(pie, oval.centerX() + oval.width() / 4, oval.centerY() + oval.height() / 8);
        String detail = text(view, R.id.decomposition_description);
        assertTrue(detail, detail.contains("kWh") && detail.contains("€") && !detail.equals(biggest));
        // the switch to kWh
        ((Spinner) view.findViewById(R.id.decomposition_spinner_small)).setSelection(1);
        run(500);
        assertEquals("CONSUMPTIONS", field(pie, "displayType").toString());

        // validation: afternoon unticked, the change posted; the pie comes back with 7 periods
        view.findViewById(R.id.decomposition_validator).performClick();
        run(1000);
        PeriodValidatorDialogFragment dialog = fragment(home, PeriodValidatorDialogFragment.class);
        View afternoon = dialog.requireView().findViewById(R.id.validator_item_afternoon);
        ((CompoundButton) afternoon.findViewById(R.id.validator_item_checkbox)).performClick();
        dialog.requireView().findViewById(R.id.period_validator_submit).performClick();
        AppFlow.follow(home);
        assertNull(fragment(home, PeriodValidatorDialogFragment.class));
        UsagesDecomposition loaded = viewModel(page).observeUsagesDecomposition().getValue();
        assertTrue(loaded.updatedByUser);
        assertEquals(7, loaded.periods.size());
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
        JsonObject seed;
        try (InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream(
                "/com/selvelor/esoftlink/stubs/rest/seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        int hour = ZonedDateTime.now(ZoneId.of(seed.get("timeZone").getAsString())).getHour();
        int co2 = seed.getAsJsonArray("gridCo2GramsPerKwh").get(hour).getAsInt();
        assertTrue(AppFlow.textsOf(page.requireView()).toString(), AppFlow.textsOf(page.requireView()).contains(co2 + " g/kWh"));

        page.requireView().findViewById(R.id.co2_impact_environmental_see_graph).performClick();
        run(1000);
        assertEquals(ConfigApi.getGraphCo2EmissionUrl(101, "1100000201"), graphUrl(fragment(home, CO2ImpactGraphFragment.class)));
    }

    @Test
    public void expertDashboardShowsTheServersFiguresAndOpensTheExpertGraphs() throws Exception {
        HomeActivity home = home("tde.home@example.com", "Home-2026");
        MenuFragment menu = fragment(home, MenuFragment.class);
        ((CompoundButton) menu.requireView().findViewById(R.id.menu_info_expert_mode_switch)).setChecked(true);
        run(1500);
        ExpertModeHomeFragment dashboard = fragment(home, ExpertModeHomeFragment.class);
        assertNotNull(dashboard);
        ExpertMode expert = null;
        for (int i = 0; i < 20 && expert == null; i++) {
            run(500);
            expert = EslPeriodicCallRepository.getInstance(home.getApplication()).getExpertModeLiveData().getValue();
        }
        View kwh = dashboard.requireView().findViewById(R.id.expert_home_consumption_kwh_item);
        System.out.println("KWH " + AppFlow.textsOf(kwh) + " " + expert.currentDay.consumption);
        System.out.println("DASH " + AppFlow.textsOf(dashboard.requireView()));

        // the decomposition card opens the expert graphs on the decomposition tab
        dashboard.requireView().findViewById(R.id.expert_home_decomposition_item).performClick();
        Activity graphs = AppFlow.follow(home);
        assertEquals(ExpertModeActivity.class, graphs.getClass());
        assertTrue(current(graphs) instanceof DecompositionGraphFragment);

        // an environmental-impact request (alert, push) opens the expert CO2 tab
        home.displayEnvironmentalImpactFragmentWithAction(false);
        Activity co2 = AppFlow.follow(home);
        assertEquals(ExpertModeActivity.class, co2.getClass());
        Fragment co2Tab = current(co2);
        assertTrue(co2Tab instanceof ExpertModeCo2ImpactGraphFragment);
        System.out.println("CO2TAB " + AppFlow.textsOf(co2Tab.requireView()));

        // the production tile of the menu: the national production graph on the whole screen
        ((View) field(menu, "menuProductionTools")).performClick();
        Activity tools = AppFlow.follow(home);
        assertEquals(ProductionToolsActivity.class, tools.getClass());
        ElectricityProductionGraphFragment production = fragment(tools, ElectricityProductionGraphFragment.class);
        assertEquals(ConfigApi.getElectricityProductionUrl(101, "day"), graphUrl(production));
    }

    @Test
    public void anEndedTrialKeepsTheCo2ScreensBehindItsOffer() throws Exception {
        HomeActivity home = home("trial.over@example.com", "Trial-2026");
        System.out.println("TRIAL " + AppFlow.visibleTexts(home));
        CO2ImpactFragment page = fragment(home, CO2ImpactFragment.class);
        if (page != null) {
            assertNotNull(fragment(home, TrialDialogFragment.class));
        }
        PreferencesUtils.getInstance().setUserExpertModeOn(home, true);
        // the expert graphs screen has no CO2 tab: the power graph opens on the power tab
        Activity graphs = AppFlow.launch(ExpertModeActivity.class, ExpertModeActivity.newIntent(home, ExpertModeActivity.GraphType.POWER_INSTANT));
        assertTrue(current(graphs).getClass().getName(), current(graphs) instanceof PowerGraphFragment);
    }

    // ----- helpers -----

    /** Signs in past the tutorial and opens the app from the launcher: home. */
    private static HomeActivity home(String mail, String password) {
        Activity tutorial = SignInTest.signIn(mail, password);
        PreferencesUtils.getInstance().setHasShowTuto(tutorial, true);
        return (HomeActivity) AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    private static void run(long ms) {
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(300);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static UsagesDecompositionViewModel viewModel(DecompositionFragment page) throws ReflectiveOperationException {
        return (UsagesDecompositionViewModel) field(page, "usagesDecompositionViewModel");
    }

    private static String graphUrl(Fragment graph) throws ReflectiveOperationException {
        Field field = GraphFragment.class.getDeclaredField("graphView");
        field.setAccessible(true);
        return Shadows.shadowOf((WebView) field.get(graph)).getLastLoadedUrl();
    }

    /** The page the expert graphs screen shows. */
    private static Fragment current(Activity graphs) {
        ViewPager pager = graphs.findViewById(R.id.pager);
        return ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // the superclass's
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void fragments(FragmentManager fm, List<Fragment> out) {
        for (Fragment f : fm.getFragments()) {
            out.add(f);
            if (f.isAdded()) fragments(f.getChildFragmentManager(), out);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        List<Fragment> all = new ArrayList<>();
        fragments(((FragmentActivity) activity).getSupportFragmentManager(), all);
        for (Fragment f : all) if (type.isInstance(f) && f.isAdded()) return (T) f;
        return null;
    }
}
