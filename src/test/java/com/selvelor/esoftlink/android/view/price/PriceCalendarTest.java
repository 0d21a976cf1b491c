/*
 * Drives the app from sign-in to the home banner, the price calendar screen and the expert price
 * graph, and checks that each shows the day's tariff with signal prices merged into it. home() is
 * shared with the survey test: it signs in, marks the first-run tutorial as seen, then relaunches
 * the entry activity with the given launch intent. drawn() and the test body read the private
 * fields priceToDisplay and plistWithSize of PriceCalendarView by reflection, so renaming either
 * field breaks this test with a NoSuchFieldException. Every test starts from AppFlow.freshServer()
 * in the @Before method.
 */
package com.selvelor.esoftlink.android.view.price;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.entity.PricePeriod;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.DefaultActivity;
import com.selvelor.esoftlink.android.view.authenticate.SignInTest;
import com.selvelor.esoftlink.android.view.expert_mode.ExpertModeActivity;
import com.selvelor.esoftlink.android.view.home.HomeActivity;
import com.selvelor.esoftlink.android.view.price.calendar.PriceCalendarActivity;
import com.selvelor.esoftlink.android.view.price.calendar.PriceCalendarGraphFragment;
import com.selvelor.esoftlink.android.view.price.calendar.PriceCalendarView;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The price calendar (periods, special days, day navigation), the signal prices merged into
 * it and shown in the home's banner, and the expert price graph (the survey: SignalPriceSurveyTest).
 * The stand-in's tde.home subscription has an HP/HC calendar with a special day, a low signal price all
 * of today (id 13), a high one tomorrow 18:00-20:00 (id 14) and a past one (id 12).
 */
@RunWith(AppTestRunner.class)
public class PriceCalendarTest {

    @Before
    public void server() throws Exception {
        // Runs before each test, so the seeded subscription, calendar and signal prices the
        // assertions count on are in place every time.
        AppFlow.freshServer();
    }

    /** Signs in past the tutorial and reaches home, with launch extras (a push message's) if any. */
    public static Activity home(String mail, String password, Intent launch) {
        // The screen that sign-in returns is used only as the Context for the tutorial preference.
        Activity tutorial = SignInTest.signIn(mail, password);
        // The flag has to be set before the relaunch below, so that DefaultActivity routes past
        // the tutorial instead of showing it again.
        PreferencesUtils.getInstance().setHasShowTuto(tutorial, true);
        return AppFlow.launch(DefaultActivity.class, launch);
    }

    /** The periods a calendar view draws, as "code start-end" (hours). */
    private static List<String> drawn(View calendarView) throws ReflectiveOperationException {
        // Reads the private list through reflection, so the result is what the view last prepared
        // for drawing, in its own order.
        Field field = PriceCalendarView.class.getDeclaredField("priceToDisplay");
        field.setAccessible(true);
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) field.get(calendarView)) {
            PricePeriod period = (PricePeriod) o;
            // Only hours are kept, so a period ending at midnight reads as end 0, as in "HC 22-0",
            // and minutes are not checked.
            out.add(period.getPricing().getCode() + " " + period.getStart().getHourOfDay() + "-" + period.getEnd().getHourOfDay());
        }
        return out;
    }

    /**
     * Depth-first walk that takes the root's own text before its children's, in child order.
     * TextView subclasses such as buttons count too, and a view that is neither a TextView nor a
     * ViewGroup adds nothing.
     */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root instanceof TextView) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((android.view.ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void bannerCalendarAndExpertGraphShowTheDaysPricesWithSignalPricesMerged() throws Exception {
        // A plain ACTION_MAIN intent with no extras, so the launch lands on home and not on a push
        // target.
        Activity home = home("tde.home@example.com", "Home-2026", new Intent(Intent.ACTION_MAIN));
        assertEquals(HomeActivity.class, home.getClass());
        View banner = home.findViewById(R.id.signal_price_bandeau);
        assertEquals(View.VISIBLE, banner.getVisibility());
        String text = ((TextView) banner.findViewById(R.id.bandeau_first_text)).getText().toString();
        // The text is passed as the message, so a failure shows what the banner actually said.
        assertTrue(text, text.contains("0.1034"));

        home.findViewById(R.id.calendar_link_label).performClick();
        // follow returns the activity that the click started.
        Activity calendar = AppFlow.follow(home);
        assertEquals(PriceCalendarActivity.class, calendar.getClass());
        View view = calendar.findViewById(R.id.price_index_calendar_view);
        // today is all at the low signal price
        assertEquals(List.of("SIGNAL_PRICE_LOW 0-23"), drawn(view));

        // Tomorrow is taken from the app's own day clock, so it matches the date the calendar will
        // show.
        DateTime tomorrow = DateUtils.getDayDateTime().plusDays(1);
        DatePickerDialog.OnDateSetListener fragment = (DatePickerDialog.OnDateSetListener)
                ((FragmentActivity) calendar).getSupportFragmentManager().findFragmentById(R.id.price_calendar_fragment);
        // DatePickerDialog months are zero-based and Joda's are one-based, hence the minus one: a
        // Joda month of 3 is passed as 2.
        fragment.onDateSet(null, tomorrow.getYear(), tomorrow.getMonthOfYear() - 1, tomorrow.getDayOfMonth());
        AppFlow.follow(calendar);
        assertTrue(AppFlow.visibleTexts(calendar).contains(DateUtils.formatDateToString(tomorrow)));
        // Tomorrow's high signal price from 18 to 20 cuts the HP period in two, into 6-18 and
        // 20-22, and the HC periods stay at both ends.
        assertEquals(List.of("HC 0-6", "HP 6-18", "SIGNAL_PRICE_HIGH 18-20", "HP 20-22", "HC 22-0"), drawn(view));
        // drawn, the day's periods fill the drawing area down to its 3% margin, the last one to midnight
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // plistWithSize is filled only by drawing, which is why the draw call above must come
        // first.
        Field rects = PriceCalendarView.class.getDeclaredField("plistWithSize");
        rects.setAccessible(true);
        List<?> laidOut = (List<?>) rects.get(view);
        // The last rectangle's bottom must be within 2 pixels of 97% of the view height; for a
        // 1000-pixel view that means 970.
        assertEquals(0.97f * view.getHeight(), ((Pair<RectF, ?>) laidOut.get(laidOut.size() - 1)).first.bottom, 2f);
        // the subscription's special days are stored with its periods
        assertEquals("Noel", PreferencesUtils.getInstance().getCalendarInformation(calendar).second.get(0).getName());

        // the expert price graph (as the expert home's tile opens it): today's tariff page, its panel
        Activity expert = AppFlow.launch(ExpertModeActivity.class,
                ExpertModeActivity.newIntent(home, ExpertModeActivity.GraphType.PRICE_CALENDAR));
        WebView graph = expert.findViewById(R.id.custom_webview);
        // The expected URL is built with today's date in yyyy-MM-dd form, so this compares against
        // the page the WebView last loaded for today.
        assertEquals(ConfigApi.getPriceCalendarGraphnUrl(101, "1100000201", DateUtils.getDayDateTime().toString("yyyy-MM-dd")),
                Shadows.shadowOf(graph).getLastLoadedUrl());
        Fragment graphPage = null;
        // If several PriceCalendarGraphFragment instances are attached, the last one in the
        // manager's list is kept.
        for (Fragment page : ((FragmentActivity) expert).getSupportFragmentManager().getFragments()) {
            if (page instanceof PriceCalendarGraphFragment) {
                graphPage = page;
            }
        }
        // The detail panel is a child fragment of the graph page, so it is looked up in that
        // page's child manager and not in the activity's.
        View panel = graphPage.getChildFragmentManager().findFragmentById(R.id.price_calendar_graph_detail_panel).getView();
        // the panel gives today's tariff, the signal price merged
        assertTrue(texts(panel).toString(), texts(panel).toString().contains("0.1034"));
        // The graph page has its own calendar link, which must open the same calendar screen as
        // the one on home.
        graphPage.getView().findViewById(R.id.calendar_link_label).performClick();
        assertEquals(PriceCalendarActivity.class, AppFlow.follow(expert).getClass());
    }
}
