/*
 * Drives the app under Robolectric from launch through sign-in to the home screen, then opens
 * graph fragments from the sliding panel, the tools popup and the menu tiles, and checks the URL
 * each fragment's WebView was last asked to load plus the titles and detail rows the app fills in
 * once the page's data arrives. A fresh server is made before each test, and the process lifecycle
 * is stopped after it. Each step leans on the one before: a URL is only checked after the panel
 * has reached its state and settle() has let the app react, and tap() needs the page text that
 * load() returned. slide(), settle() and load() advance the main looper's clock and also sleep for
 * real, so background calls can post their results.
 */
package com.selvelor.esoftlink.android.view.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.support.GraphPage;
import com.selvelor.esoftlink.android.view.DefaultActivity;
import com.selvelor.esoftlink.android.view.authenticate.LoginActivity;
import com.selvelor.esoftlink.android.view.authenticate.SignInTest;
import com.selvelor.esoftlink.android.view.tutorial.TutorialActivity;
import com.selvelor.esoftlink.android.view.consumption.widget.CO2UserImpactView;
import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.view.graph.activity.ConsumptionChangesGraphActivity;
import com.selvelor.esoftlink.android.view.graph.activity.ConsumptionObjectiveGraphActivity;
import com.selvelor.esoftlink.android.view.menu.widgets.MenuInfoRefConsumption;
import com.selvelor.esoftlink.stubs.rest.RestServerStandIn;
import com.selvelor.esoftlink.android.view.home.HomeActivity;
import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The graphs the server draws as pages (served by the REST stand-in), reached from the
 * home screen's sliding graph panel and the menu tab. Robolectric's WebView runs no script: load()
 * does the page's part (fetch with the shared cookies, the client's callbacks, the JSON the page's
 * script hands the bridge), the rest runs through the app's own classes.
 */
@RunWith(AppTestRunner.class)
public class GraphsTest {

    /**
     * Every expected date comes from this zone rather than the JVM default, so the day a test
     * expects does not shift with the machine's zone.
     */
    private static final DateTimeZone PARIS = DateTimeZone.forID("Europe/Paris");

    /**
     * Replaced before every test; the refused-page test also uses it to drop the sessions it
     * holds.
     */
    private RestServerStandIn server;

    @Before
    public void server() throws Exception {
        // A new server per test keeps accounts and sessions from carrying over from one test to
        // the next.
        server = AppFlow.freshServer();
    }

    /**
     * The user leaves the app: it stops its periodic calls, which would otherwise go on against the
     * next test's server, fail and mark that test's fresh app signed out.
     */
    @After
    public void leaveTheApp() {
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    /** The home panel's consumption graph (EUR first) gives today's bill by tariff, then a tapped day's. */
    @Test
    public void consumptionGraphShowsTheLastDayAndATappedOne() throws Exception {
        // Each test signs in from a cold launch, so no screen state is shared between tests.
        Activity home = home("tde.home@example.com", "Home-2026");
        tap(home.findViewById(R.id.slide_bar));
        // The graph fragment's URL is read only after the panel is fully open.
        slide(home, SlidingUpPanelLayout.PanelState.EXPANDED);
        Fragment graph = graph(home, "CONS_GRAPH_FRAGMENT");
        WebView web = webView(graph);
        // The URL is the assertion message, so a failure shows what was actually loaded; spending
        // is the default graph type here.
        assertTrue(url(web), url(web).endsWith("/101/1100000201/graph-query-spending?period=day"));
        // The page text is kept because tap() takes its points from it.
        String page = load(web);
        assertEquals(View.VISIBLE, web.getVisibility());
        // Before any tap, the title is for today.
        assertTrue(text(graph, R.id.graph_detail_title), text(graph, R.id.graph_detail_title).startsWith("Dépense du " + day(0) + " : "));

        // a whole day, over at any hour of the run: both tariffs
        tap(web, page, 0);
        // Point 0 of a day-period graph is six days back, the oldest of seven daily points ending
        // today.
        assertTrue(text(graph, R.id.graph_detail_title).startsWith("Dépense du " + day(-6) + " : "));
        ViewGroup rows = graph.requireView().findViewById(R.id.more_graph_detail_panel);
        // One row per tariff, with off-peak hours listed first.
        assertEquals(2, rows.getChildCount());
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.tv_detail_index)).getText().toString().contains("Heures creuses"));
    }

    /**
     * The consumption graph in kWh compares with similar homes, its week tab offers a date that
     * moves the period, its tools open the consumption changes, and its CO2 tab splits the grams by
     * grid level.
     */
    @Test
    public void kwhComparesWithSimilarHomesDatePickerMovesTheWeeksToolsAndCo2() throws Exception {
        Activity home = home("tde.home@example.com", "Home-2026");
        tap(home.findViewById(R.id.slide_bar));
        slide(home, SlidingUpPanelLayout.PanelState.EXPANDED);
        Fragment graph = graph(home, "CONS_GRAPH_FRAGMENT");
        WebView web = webView(graph);
        ((Spinner) graph.requireView().findViewById(R.id.graph_type_spinner)).setSelection(0);
        // The spinner's listener and the reload need the looper to run before the new URL can be
        // read.
        settle();
        // While the trial is still running, comparator is true; the after-trial test expects
        // false.
        assertTrue(url(web), url(web).endsWith("graph-query-comparator?period=day&comparator=true"));
        load(web);
        assertTrue(text(graph, R.id.graph_detail_title).startsWith("Consommation du "));
        assertTrue(text(graph, R.id.graph_details), text(graph, R.id.graph_details).contains("que les foyers similaires. Leur moyenne :"));

        // the week tab centres its weeks on a date the user picks
        ((TabLayout) graph.requireView().findViewById(R.id.graph_interval_tab)).getTabAt(1).select();
        // Tab 1 is the week interval, the one with the date action row.
        settle();
        load(web);
        assertEquals(View.VISIBLE, graph.requireView().findViewById(R.id.graph_action_layout).getVisibility());
        graph.requireView().findViewById(R.id.graph_action_message_date).performClick();
        // The picker is a child fragment of the graph, found by the tag the library uses.
        DatePickerDialog picker = (DatePickerDialog) graph.getChildFragmentManager().findFragmentByTag("DatePickerDialog");
        LocalDate picked = LocalDate.now(PARIS).minusMonths(3);
        // The picker counts months from 0 and Joda from 1, so a March date is passed as month 2.
        picker.onDayOfMonthSelected(picked.getYear(), picked.getMonthOfYear() - 1, picked.getDayOfMonth());
        picker.requireDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        settle();
        // LocalDate prints as yyyy-MM-dd, so the query carries the picked day itself, not its week
        // start.
        assertTrue(url(web), url(web).endsWith("period=week&comparator=true&date=" + picked));
        load(web);
        // withDayOfWeek(1) is Monday in Joda's ISO chronology: a Thursday pick shows the Monday
        // three days before it.
        assertEquals(picked.withDayOfWeek(1).toString("dd/MM/yyyy"), text(graph, R.id.graph_action_message_date));

        // tools: the consumption changes
        graph.requireView().findViewById(R.id.graph_button).performClick();
        // Item 1 of the tools popup starts the consumption changes screen.
        Shadows.shadowOf(home.getApplication()).getLatestListPopupWindow().performItemClick(1);
        assertEquals(ConsumptionChangesGraphActivity.class, AppFlow.follow(home).getClass());

        ((Spinner) graph.requireView().findViewById(R.id.graph_type_spinner)).setSelection(2);
        settle();
        assertTrue(url(web), url(web).endsWith("graph-query-rte-user-impact?period=week"));
        load(web);
        assertTrue(text(graph, R.id.graph_detail_title).startsWith("Émissions de CO2 de la semaine du "));
        ViewGroup impact = graph.requireView().findViewById(R.id.more_graph_detail_panel);
        // The detail panel's first child is the CO2 impact view, not tariff rows.
        assertTrue(impact.getChildAt(0) instanceof CO2UserImpactView);
    }

    /** Once the trial has ended, the consumption graph offers kWh only, without similar homes. */
    @Test
    public void afterTheTrialOnlyKwhWithoutSimilarHomes() throws Exception {
        // An account whose trial has ended.
        Activity home = home("trial.over@example.com", "Trial-2026");
        Fragment graph = graph(home, "CONS_GRAPH_FRAGMENT");
        // its first tab, the CO2 impact, has no graph panel once the trial has ended
        tapText(graph.requireParentFragment().requireView(), "Consommation");
        // The bar tap below is made from a collapsed panel, so it opens the panel again.
        slide(home, SlidingUpPanelLayout.PanelState.COLLAPSED);
        tap(home.findViewById(R.id.slide_bar));
        slide(home, SlidingUpPanelLayout.PanelState.EXPANDED);
        WebView web = webView(graph);
        // After the trial the spinner holds a single entry, so no other graph type can be picked.
        assertEquals(1, ((Spinner) graph.requireView().findViewById(R.id.graph_type_spinner)).getAdapter().getCount());
        assertTrue(url(web), url(web).endsWith("/104/1100000204/graph-query-comparator?period=day&comparator=false"));
        String page = load(web);
        // Without the comparison, the details line is gone, not just empty.
        assertEquals(View.GONE, graph.requireView().findViewById(R.id.graph_details).getVisibility());
        // a whole day: kWh at any hour of the run
        tap(web, page, 0);
        // The regex accepts any decimal figure, since the kWh depend on the hour of the run.
        assertTrue(text(graph, R.id.graph_detail_title), text(graph, R.id.graph_detail_title).matches("Consommation du .+ : [0-9.]+ kWh"));
    }

    /**
     * The power tab's graph gives the power now; a three-phase meter's tools add the phase
     * rows, whose checkboxes ask the page to show a phase; the menu's max-power tile opens the daily
     * maxima of the month.
     */
    @Test
    public void powerGraphShowsThePowerItsPhasesOnRequestAndTheDailyMaxima() throws Exception {
        // A three-phase meter account, the only one here whose tools carry phase rows.
        Activity home = home("linky.fr@example.com", "Linky-2026");
        Fragment graph = graph(home, "POWER_GRAPH_FRAGMENT");
        tapText(graph.requireParentFragment().requireView(), "Puissance");
        tap(home.findViewById(R.id.slide_bar));
        slide(home, SlidingUpPanelLayout.PanelState.EXPANDED);
        WebView web = webView(graph);
        // The mobileId value is not fixed, so the URL is matched rather than compared.
        assertTrue(url(web), url(web).matches(".*/103/1100000203/graph-query-live\\?period=live&mobileId=.*"));
        String page = load(web);
        assertTrue(text(graph, R.id.graph_detail_title), text(graph, R.id.graph_detail_title).startsWith("Puissance instantanée à "));
        assertTrue(text(graph, R.id.graph_details), text(graph, R.id.graph_details).contains("Maximum atteint : "));

        graph.requireView().findViewById(R.id.graph_button).performClick();
        ListPopupWindow tools = Shadows.shadowOf(home.getApplication()).getLatestListPopupWindow();
        ListAdapter rows = tools.getListView().getAdapter();
        // Five rows in the tools popup, the phase rows included.
        assertEquals(5, rows.getCount());
        rows.getView(2, null, tools.getListView()).performClick();
        // The app talks to the page by loading a javascript: URL, so the last loaded URL is that
        // call.
        assertEquals("javascript:updateGraphPhases(false, false, true, true)", url(web));
        // The served page must define the function the app calls.
        assertTrue(page.contains("function updateGraphPhases("));
        tap(web, page, 0);
        // After the phase request, a tapped point's details include the per-phase lines.
        assertTrue(text(graph, R.id.graph_details), text(graph, R.id.graph_details).contains("Phase 1 : "));

        menu(home);
        tapText(home.getWindow().getDecorView(), "Puissance max. de l'année");
        // The tile's action runs after a short delay, so the looper is advanced before waiting for
        // the panel.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        slide(home, SlidingUpPanelLayout.PanelState.EXPANDED);
        // contains, not endsWith, because the varying mobileId comes last.
        assertTrue(url(web), url(web).contains("/graph-query-live-max?period=month&mobileId="));
        load(web);
        assertTrue(text(graph, R.id.graph_detail_title), text(graph, R.id.graph_detail_title).startsWith("Puissance maximale du "));
    }

    /** The menu's reference tile opens the consumption changes, each period against the earlier one. */
    @Test
    public void consumptionChangesCompareEachPeriodWithTheEarlierOne() throws Exception {
        Activity home = home("tde.home@example.com", "Home-2026");
        menu(home);
        tapText(home.getWindow().getDecorView(), "Consommation de référence");
        // follow() returns the activity the home screen started.
        Activity changes = AppFlow.follow(home);
        assertEquals(ConsumptionChangesGraphActivity.class, changes.getClass());
        assertTrue(AppFlow.visibleTexts(changes).contains("Évolution de ma consommation"));
        // The screen's first fragment is the graph.
        Fragment graph = ((FragmentActivity) changes).getSupportFragmentManager().getFragments().get(0);
        WebView web = webView(graph);
        assertTrue(url(web), url(web).endsWith("/101/1100000201/graph-query-consumption-change?period=day"));
        String page = load(web);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("Aujourd'hui par rapport au même jour la semaine dernière", text(graph, R.id.graph_detail_title));
        assertTrue(text(graph, R.id.graph_details), text(graph, R.id.graph_details).startsWith("Consommation stable par rapport au même jour la semaine dernière : "));
        // As on the home panel, point 0 is the day six days back.
        tap(web, page, 0);
        assertEquals("Consommation du " + day(-6), text(graph, R.id.graph_detail_title));

        // the year so far against the same time a year before: no comparison where the key, paired on
        // 2 March 2026 (the seed's), had measured nothing then
        boolean measured = DateTime.now(PARIS).minusYears(1).isAfter(new DateTime(2026, 3, 2, 9, 30, PARIS));
        ((TabLayout) graph.requireView().findViewById(R.id.graph_interval_tab)).getTabAt(3).select();
        // Tab 3 is the year so far, compared with the same span a year earlier.
        settle();
        load(web);
        // With nothing to compare, the title is hidden but keeps its space (INVISIBLE, not GONE).
        assertEquals(measured ? View.VISIBLE : View.INVISIBLE, graph.requireView().findViewById(R.id.graph_detail_title).getVisibility());
        // The details text is empty exactly when there was no earlier measure.
        assertEquals(measured, !text(graph, R.id.graph_details).isEmpty());
    }

    /** The menu's reference-consumption tile opens the forecast of the week, month and year. */
    @Test
    public void consumptionObjectiveForecastsTheWeek() throws Exception {
        Activity home = home("tde.home@example.com", "Home-2026");
        menu(home);
        // The tile is found by its view class, not by a label.
        tap(find(home.getWindow().getDecorView(), MenuInfoRefConsumption.class));
        Activity objective = AppFlow.follow(home);
        assertEquals(ConsumptionObjectiveGraphActivity.class, objective.getClass());
        Fragment graph = ((FragmentActivity) objective).getSupportFragmentManager().getFragments().get(0);
        WebView web = webView(graph);
        // The objective graph opens on the week period.
        assertTrue(url(web), url(web).endsWith("/101/1100000201/graph-query-objective?period=week"));
        load(web);
        // The next assertion builds its expected text with the app's own formatter from 7 × 20540
        // = 143780, so units and decimals are the app's concern.
        assertEquals(View.VISIBLE, web.getVisibility());
        // seven days of the meter's daily 20.54 kWh
        assertEquals("Consommation prévue : " + ConversionUtils.formatConsumptionToString(objective, 7 * 20540f),
                text(graph, R.id.graph_details));
    }

    /** A graph page refused for a session the server dropped signs in again and is loaded once more. */
    @Test
    public void aRefusedPageSignsInAgainAndReloadsOnce() throws Exception {
        Activity home = home("tde.home@example.com", "Home-2026");
        tap(home.findViewById(R.id.slide_bar));
        slide(home, SlidingUpPanelLayout.PanelState.EXPANDED);
        Fragment graph = graph(home, "CONS_GRAPH_FRAGMENT");
        WebView web = webView(graph);
        // A first successful load, so the session exists before it is dropped.
        load(web);
        ((TabLayout) graph.requireView().findViewById(R.id.graph_interval_tab)).getTabAt(2).select();
        // Tab 2 is the month interval; its URL is loaded after the sessions are gone.
        settle();
        server.dropSessions();
        // A refused page yields no page text.
        assertEquals(null, load(web));
        // Lets the re-login and the reload run on their threads.
        settle();
        // The refusal does not leave the error placeholder showing.
        assertEquals(View.GONE, graph.requireView().findViewById(R.id.home_webview_error_placeholder).getVisibility());
        // The same month URL is loaded once more after signing in again.
        assertTrue(url(web), url(web).endsWith("graph-query-spending?period=month"));
        load(web);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(text(graph, R.id.graph_detail_title).startsWith("Dépense de "));
    }

    // ----- helpers -----

    /** Signs in from the start, leaves the first-run tutorial as a user does (back) and lands on the home screen. */
    private static Activity home(String mail, String password) {
        // DefaultActivity is launched the way a launcher would, and is followed until the login
        // screen shows.
        Activity login = until(AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN)), LoginActivity.class);
        Activity tutorial = until(SignInTest.submit(login, mail, password), TutorialActivity.class);
        // Back, not a button, is how the tutorial is left here.
        tutorial.onBackPressed();
        return until(AppFlow.follow(tutorial), HomeActivity.class);
    }

    /** Follows the app until it shows a screen of a type: on a busy machine its background calls may take a while. */
    private static Activity until(Activity current, Class<? extends Activity> type) {
        // At most five more follows; if the type is never reached, the assertion reports the last
        // class seen.
        for (int i = 0; i < 5 && current.getClass() != type; i++) current = AppFlow.follow(current);
        assertEquals(type, current.getClass());
        return current;
    }

    private static void tap(View view) {
        view.performClick();
    }

    /** Lets the home screen's panel slide to a state (a tap on its bar starts it open). */
    private static void slide(Activity home, SlidingUpPanelLayout.PanelState state) {
        SlidingUpPanelLayout panel = home.findViewById(R.id.sliding_layout);
        // One second up front lets the slide animation start.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Up to 60 steps of 16 ms; Robolectric draws no frames, so computeScroll is called by hand
        // to advance the slide.
        for (int i = 0; i < 60 && panel.getPanelState() != state; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            panel.computeScroll();
        }
        assertEquals(state, panel.getPanelState());
        // Lets the fragment react to the new panel state before the caller reads its views.
        settle();
    }

    /** A graph fragment of the home screen's panel, by its tag. */
    private static Fragment graph(Activity home, String tag) {
        // Searches each top-level fragment's child manager, and the first one holding the tag
        // wins.
        for (Fragment page : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            Fragment graph = page.getChildFragmentManager().findFragmentByTag(tag);
            if (graph != null) return graph;
        }
        throw new AssertionError("no " + tag);
    }

    private static String url(WebView web) {
        // The shadow records the last URL passed to the WebView, javascript: calls included.
        return Shadows.shadowOf(web).getLastLoadedUrl();
    }

    /** A day from today, as the graphs' titles write it. */
    private static String day(int fromToday) {
        // Formatted as the titles print dates, for example the first of April prints as 01/04
        // followed by the year.
        return LocalDate.now(PARIS).plusDays(fromToday).toString("dd/MM/yyyy");
    }

    private static WebView webView(Fragment graph) {
        return graph.requireView().findViewById(R.id.custom_webview);
    }

    /** Lets the main looper and the background tasks (token check, re-login) run. */
    private static void settle() {
        // Thirty rounds move the main looper's clock 3 seconds in all, with at least 0.6 s of real
        // sleep for background threads to finish.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the interruption is not lost.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The page the app loaded last, as a WebView runs it (GraphPage), then the app's work on it. */
    private static String load(WebView web) throws IOException {
        // Returns null when the server refuses the page, as the refused-page test checks.
        String page = GraphPage.load(web);
        // Lets the app act on the page's callbacks before the caller reads any views.
        settle();
        return page;
    }

    /** A tap on the page's point i: the JSON its script hands the bridge. */
    private static void tap(WebView web, String page, int i) {
        // GraphPage.points gives each point's JSON in page order; an index past the end throws.
        GraphPage.bridge(web).setJSOnClickedEvent(GraphPage.points(page).get(i));
        settle();
    }

    /** The main tabs' menu. */
    private static void menu(Activity home) {
        ((TabHost) home.findViewById(R.id.homeActivityTabhost)).getTabWidget().getChildTabViewAt(0).performClick();
        // Switching to the menu tab lets its tiles be laid out before they are searched.
        settle();
    }

    private static View find(View view, Class<? extends View> type) {
        // Depth-first, checking the view before its children, and returning the first match in
        // child order.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the clickable view holding the text shown. */
    private static void tapText(View root, String text) {
        View found = find(root, text);
        // A missing label fails the test at once rather than causing a null click.
        if (found == null) throw new AssertionError("no " + text);
        while (!found.isClickable() && found.getParent() instanceof View) found = (View) found.getParent();
        // The loop above climbs to the nearest clickable ancestor; if there is none, the topmost
        // view reached gets the click.
        found.performClick();
    }

    private static View find(View view, String text) {
        // a tile's label may run on over lines
        if (view instanceof TextView && (text + "\n").startsWith(((TextView) view).getText().toString().split("\n")[0] + "\n")) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(Fragment graph, int id) {
        // Fails with a ClassCastException if the id names a view that is not a TextView.
        return ((TextView) graph.requireView().findViewById(id)).getText().toString();
    }
}
