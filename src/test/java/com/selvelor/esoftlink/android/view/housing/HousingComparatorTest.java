/*
 * Opens the housing comparator from the home menu for an account that already has answers. It
 * moves between periods and opens the details of the cluster of similar homes, then goes from
 * there into the questionnaire. It then checks that the comparator reloads with different figures
 * once the answers come back. The class also holds package helpers reused by the intro test:
 * answer fills every questionnaire page, tap clicks views and lets the main looper run after each,
 * and openComparatorFromTheMenu finds the menu entry by its text. Two private view-tree walks,
 * withText and texts, handle lookups that ids cannot, such as menu rows and dialog contents.
 */
package com.selvelor.esoftlink.android.view.housing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.view.housing_comparator.HousingComparatorActivity;
import com.selvelor.esoftlink.android.view.installation.wizard.WizardActivity;
import com.selvelor.esoftlink.android.view.price.PriceCalendarTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Year;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * The housing comparator from the home's menu, the details of the cluster of similar homes,
 * and the way from them into the housing questionnaire. tde.home (electric heating, 3 people) falls in
 * the stand-in's cluster 69-house-electric-3.
 */
@RunWith(AppTestRunner.class)
public class HousingComparatorTest {

    @Before
    public void server() throws Exception {
        // A fresh server per test matters because the test's answers change the account's cluster,
        // which the next test would otherwise start from.
        AppFlow.freshServer();
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly; it returns null
     * when nothing under root matches.
     */
    private static View withText(View root, String text) {
        // contentEquals compares the characters of the CharSequence, so styled text still matches
        // a plain string.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // Children are searched in layout order, so when several views carry the same text the
        // earliest one in the tree wins.
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects the text of each visible TextView under root, parents before children, for the
     * dialog assertions and their failure messages.
     */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // Only the view's own visibility is checked, so a visible TextView inside a hidden parent
        // is still collected.
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((android.view.ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    /** Answers the questionnaire: a house (no floor page) of 120 m2, 2 people, electric water, collective heating. */
    static void answer(Activity wizard) {
        // Each pair selects an option and then presses that page's next button; tap idles the
        // looper between them so the page has changed before the next lookup.
        tap(wizard, R.id.housingtype_house_background, R.id.housingtype_button_next);
        tap(wizard, R.id.housingtype_buildingtype_background, R.id.buildingtype_button_next);
        // an area too long for a number is refused as a zero area is
        ((EditText) wizard.findViewById(R.id.areavalue)).setText("99999999999");
        tap(wizard, R.id.areavalue_button_next);
        // The refusal is read from the latest toast. The questionnaire stays on the area page, so
        // the field is still there for the valid value below.
        assertEquals(wizard.getString(R.string.area_value_zero), ShadowToast.getTextOfLatestToast());
        ((EditText) wizard.findViewById(R.id.areavalue)).setText("120");
        tap(wizard, R.id.areavalue_button_next);
        ((Spinner) wizard.findViewById(R.id.peoplecount_spinner)).setSelection(1);
        tap(wizard, R.id.peoplecount_button_next);
        tap(wizard, R.id.watertype_elec, R.id.watertype_button_next);
        tap(wizard, R.id.wizard_item_collective, R.id.heatertype_button_next);
        // One more follow lets the last page's click reach the confirmation or thank-you page,
        // which the callers tap next.
        AppFlow.follow(wizard);
    }

    /** Taps each view in turn, letting the app run after each. */
    static void tap(Activity activity, int... ids) {
        // Idling the main looper after each click runs the work that click posted, so the next id
        // is looked up on the page it led to. An id missing from the current page makes
        // findViewById return null and the click throw.
        for (int id : ids) {
            activity.findViewById(id).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Taps the menu's housing comparator tool. */
    static void openComparatorFromTheMenu(Activity home) {
        // Up to five follows give the menu's background layout time to add the entry; the loop
        // stops as soon as the text is found.
        View item = null;
        // the menu's tools are laid out in the background
        for (int i = 0; i < 5 && item == null; i++) {
            item = withText(AppFlow.follow(home).getWindow().getDecorView(), home.getString(R.string.menu_tool_item_home_comparator));
        }
        // The match is the label, not the clickable row, so the walk climbs the parents to the
        // first view that has a click listener.
        ViewParent clickable = item.getParent();
        while (!((View) clickable).hasOnClickListeners()) {
            clickable = clickable.getParent();
        }
        ((View) clickable).performClick();
    }

    @Test
    public void comparatorFromTheMenuShowsTheClusterAndLeadsToTheQuestionnaire() {
        // This account already has answers, so the menu opens the comparator itself, unlike the
        // intro test's account.
        Activity home = PriceCalendarTest.home("tde.home@example.com", "Home-2026", new Intent(Intent.ACTION_MAIN));
        openComparatorFromTheMenu(home);
        Activity comparator = AppFlow.follow(home);
        assertEquals(HousingComparatorActivity.class, comparator.getClass());
        assertEquals(View.VISIBLE, comparator.findViewById(R.id.hc_comparator_layout).getVisibility());
        assertEquals(View.VISIBLE, comparator.findViewById(R.id.hc_detail_period_group).getVisibility());

        // last year, compared only if it began after the key's pairing (2 March 2026, the seed's)
        boolean measured = Year.now(ZoneId.of("Europe/Paris")).getValue() - 1 > 2026;
        // Three right taps reach the period whose display depends on measured. Three left taps
        // then return to the starting period, whose detail group is always shown.
        tap(comparator, R.id.shape_right, R.id.shape_right, R.id.shape_right);
        assertEquals(measured ? View.GONE : View.VISIBLE, comparator.findViewById(R.id.hc_no_data_layout).getVisibility());
        assertEquals(measured ? View.VISIBLE : View.GONE, comparator.findViewById(R.id.hc_detail_period_group).getVisibility());
        tap(comparator, R.id.shape_left, R.id.shape_left, R.id.shape_left);
        assertEquals(View.VISIBLE, comparator.findViewById(R.id.hc_detail_period_group).getVisibility());

        // The similar homes' consumption before answering, kept to compare with the value after
        // the reload.
        String similarHomes = ((TextView) comparator.findViewById(R.id.hc_cluster_consumption)
                .findViewById(R.id.hc_consumption_value)).getText().toString();

        // the cluster's details, and from them the questionnaire (comparator origin)
        comparator.findViewById(R.id.hc_cluster_nb_house).performClick();
        // Following lets the cluster dialog open, and Robolectric then hands it back as the latest
        // dialog.
        AppFlow.follow(comparator);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String details = texts(dialog.getWindow().getDecorView()).toString();
        // The joined texts also serve as the failure message, so a missing postcode or range shows
        // what the dialog held instead.
        assertTrue(details, details.contains("69003") && details.contains("80-100"));
        // The dialog's update button starts the questionnaire with the comparator as the caller
        // waiting for its result.
        dialog.findViewById(R.id.hc_cluster_update_information).performClick();
        Activity wizard = AppFlow.follow(comparator);
        assertEquals(WizardActivity.class, wizard.getClass());

        answer(wizard);
        // answers saved: the confirmation page, whose button goes back to the comparator
        tap(wizard, R.id.hc_wizard_updated_next);
        // A questionnaire still open here would mean the confirmation button did not finish it
        // with a result.
        assertTrue(wizard.isFinishing());
        // the host hands the questionnaire's result back to the comparator (request 468)
        Shadows.shadowOf(comparator).receiveResult(wizard.getIntent(),
                Shadows.shadowOf(wizard).getResultCode(), Shadows.shadowOf(wizard).getResultIntent());
        // After the replayed result, one follow lets the comparator fetch its figures again.
        AppFlow.follow(comparator);
        String reloaded = ((TextView) comparator.findViewById(R.id.hc_cluster_consumption)
                .findViewById(R.id.hc_consumption_value)).getText().toString();
        // The reloaded figure must differ from the one before, and the message carries both values
        // when it does not.
        assertTrue(similarHomes + " then " + reloaded, !similarHomes.equals(reloaded));
    }
}
