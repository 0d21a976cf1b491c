package com.selvelor.esoftlink.android.view.housing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.view.housing_comparator.HousingComparatorActivity;
import com.selvelor.esoftlink.android.view.housing_comparator.HousingComparatorIntroActivity;
import com.selvelor.esoftlink.android.view.installation.wizard.WizardActivity;
import com.selvelor.esoftlink.android.view.price.PriceCalendarTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/**
 * Issue 16, job 2: a user whose housing questionnaire is not up to date (linky.fr in the stand-in) is
 * led from the menu through the comparator's intro into the questionnaire, then to the comparator.
 */
@RunWith(AppTestRunner.class)
public class HousingComparatorIntroTest {

    @Before
    public void server() throws Exception {
        AppFlow.freshServer();
    }

    @Test
    public void introLeadsThroughTheQuestionnaireToTheComparator() {
        Activity home = PriceCalendarTest.home("linky.fr@example.com", "Linky-2026", new Intent(Intent.ACTION_MAIN));
        HousingComparatorTest.openComparatorFromTheMenu(home);
        Activity intro = AppFlow.follow(home);
        assertEquals(HousingComparatorIntroActivity.class, intro.getClass());

        intro.findViewById(R.id.hc_intro_start).performClick();
        Activity wizard = AppFlow.follow(intro);
        assertEquals(WizardActivity.class, wizard.getClass());
        HousingComparatorTest.answer(wizard);
        HousingComparatorTest.tap(wizard, R.id.hc_wizard_updated_next);
        assertTrue(wizard.isFinishing());

        // the host hands the questionnaire's result back to the intro, which opens the comparator
        Shadows.shadowOf(intro).receiveResult(wizard.getIntent(), Shadows.shadowOf(wizard).getResultCode(),
                Shadows.shadowOf(wizard).getResultIntent());
        Activity comparator = AppFlow.follow(intro);
        assertEquals(HousingComparatorActivity.class, comparator.getClass());
        assertTrue(intro.isFinishing());
        assertEquals(android.view.View.VISIBLE, comparator.findViewById(R.id.hc_detail_period_group).getVisibility());
    }
}
