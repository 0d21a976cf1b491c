/*
 * Drives the app along three routes into the housing questionnaire and checks where each one ends.
 * The first goes from the home menu through the comparator's intro screen. The second starts right
 * after sign-in for an account that must answer first. The third is step 2 of an installation.
 * Each test starts on a fresh server and moves screen by screen with AppFlow.follow. The
 * questionnaire is answered and confirmed through HousingComparatorTest's package helpers. The
 * private next helper taps a button, follows once and asserts which screen came up.
 */
package com.selvelor.esoftlink.android.view.housing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.authenticate.LoginActivity;
import com.selvelor.esoftlink.android.view.authenticate.SignInTest;
import com.selvelor.esoftlink.android.view.housing_comparator.HousingComparatorActivity;
import com.selvelor.esoftlink.android.view.housing_comparator.HousingComparatorIntroActivity;
import com.selvelor.esoftlink.android.view.installation.InstallationStepsInfoActivity;
import com.selvelor.esoftlink.android.view.installation.verification.AtomeConnectionActivity;
import com.selvelor.esoftlink.android.view.installation.verification.LinkyOpeningVideoActivity;
import com.selvelor.esoftlink.android.view.installation.wizard.WizardActivity;
import com.selvelor.esoftlink.android.view.price.PriceCalendarTest;
import com.selvelor.esoftlink.android.view.tutorial.TutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/**
 * A user whose housing questionnaire is not up to date (linky.fr in the stand-in)
 * is led from the menu through the comparator's intro into the questionnaire, then to the comparator;
 * the questionnaire's installation origins (a non-TDE user's first start, a TDE installation's step 2).
 */
@RunWith(AppTestRunner.class)
public class HousingComparatorIntroTest {

    @Before
    public void server() throws Exception {
        // A fresh server per test matters here because the second test sends questionnaire answers
        // to it, and a later test's account would otherwise stop being asked.
        AppFlow.freshServer();
    }

    @Test
    public void introLeadsThroughTheQuestionnaireToTheComparator() {
        // PriceCalendarTest.home signs in and returns the home screen. This account's answers are
        // out of date, so the menu opens the intro; HousingComparatorTest's account reaches the
        // comparator directly.
        Activity home = PriceCalendarTest.home("linky.fr@example.com", "Linky-2026", new Intent(Intent.ACTION_MAIN));
        HousingComparatorTest.openComparatorFromTheMenu(home);
        Activity intro = AppFlow.follow(home);
        assertEquals(HousingComparatorIntroActivity.class, intro.getClass());

        // The intro's start button leads into the questionnaire, not to the comparator.
        intro.findViewById(R.id.hc_intro_start).performClick();
        Activity wizard = AppFlow.follow(intro);
        assertEquals(WizardActivity.class, wizard.getClass());
        // answer walks every questionnaire page, including the refused oversized area, and ends
        // with one more follow so the confirmation page is showing before the next tap.
        HousingComparatorTest.answer(wizard);
        HousingComparatorTest.tap(wizard, R.id.hc_wizard_updated_next);
        // Under Robolectric a finishing activity's result is not delivered to its caller by
        // itself, so the statement below replays it into the intro.
        assertTrue(wizard.isFinishing());

        // the host hands the questionnaire's result back to the intro, which opens the comparator
        Shadows.shadowOf(intro).receiveResult(wizard.getIntent(), Shadows.shadowOf(wizard).getResultCode(),
                Shadows.shadowOf(wizard).getResultIntent());
        // The intro starts the comparator and finishes itself only once that result arrives, so
        // this follow and both asserts after it depend on the replay.
        Activity comparator = AppFlow.follow(intro);
        assertEquals(HousingComparatorActivity.class, comparator.getClass());
        assertTrue(intro.isFinishing());
        // The period detail group must be visible, as it is when HousingComparatorTest opens the
        // comparator straight from the menu.
        assertEquals(android.view.View.VISIBLE, comparator.findViewById(R.id.hc_detail_period_group).getVisibility());
    }

    @Test
    public void nonTdeUserWithAValidatedMeterAnswersTheQuestionnaireFirstThenSignsInPastIt() {
        // SignInTest.signIn submits the credentials and returns the first screen after sign-in;
        // for this account that is the questionnaire, ahead of any tutorial.
        Activity wizard = SignInTest.signIn("questionnaire.todo@example.com", "Questionnaire-2026");
        assertEquals(WizardActivity.class, wizard.getClass());
        // The origin extra is what this test reads to tell the routes apart; with
        // NON_TDE_INSTALLATION the confirmation leads on to the tutorial below rather than back to
        // a caller.
        assertEquals(WizardActivity.WizardOrigin.NON_TDE_INSTALLATION, wizard.getIntent().getSerializableExtra("EXTRA_WIZARD_ORIGIN"));
        // no way back from the first page of this origin
        assertEquals(View.INVISIBLE, wizard.findViewById(R.id.back).getVisibility());
        HousingComparatorTest.answer(wizard);
        // The confirmation page must show this origin's own message string.
        assertEquals(wizard.getString(R.string.wizard_non_tde_vad_updated_message),
                ((TextView) wizard.findViewById(R.id.hc_wizard_updated_message)).getText().toString());
        HousingComparatorTest.tap(wizard, R.id.hc_wizard_updated_next);
        assertEquals(TutorialActivity.class, AppFlow.follow(wizard).getClass());

        // the answers reached the server: signed in again, the user is not asked again
        Router.gotoLogin(wizard, true);
        // Going back to the login screen forces a second sign-in, whose landing screen shows what
        // the server now holds.
        Activity login = AppFlow.follow(wizard);
        assertEquals(LoginActivity.class, login.getClass());
        // Landing on the tutorial instead of the questionnaire shows the answers were stored by
        // the server, not only kept on the phone.
        assertEquals(TutorialActivity.class, SignInTest.submit(login, "questionnaire.todo@example.com", "Questionnaire-2026").getClass());
    }

    @Test
    public void installationStepTwoIsTheQuestionnaireWhoseThankYouSendsTheAnswersAndLeadsToStepThree() {
        // This account starts its installation at the steps overview; the three taps below go
        // through step 1's meter video and key connection to the step 2 overview.
        Activity screen = SignInTest.signIn("install@example.com", "Install-2026");
        assertEquals(InstallationStepsInfoActivity.class, screen.getClass());
        screen = next(screen, R.id.next_button, LinkyOpeningVideoActivity.class);
        screen = next(screen, R.id.yes_button, AtomeConnectionActivity.class);
        screen = next(screen, R.id.yes_button, InstallationStepsInfoActivity.class);
        // getIntExtra defaults to 0, so a missing step extra fails the assert instead of matching
        // by chance.
        assertEquals(2, screen.getIntent().getIntExtra(InstallationStepsInfoActivity.EXTRA_STEP, 0));
        Activity wizard = next(screen, R.id.next_button, WizardActivity.class);
        // With the INSTALLATION origin the questionnaire ends on a thank-you page, not the updated
        // page the other two origins use.
        assertEquals(WizardActivity.WizardOrigin.INSTALLATION, wizard.getIntent().getSerializableExtra("EXTRA_WIZARD_ORIGIN"));
        HousingComparatorTest.answer(wizard);
        // The thank-you button is the step that sends the answers and opens the step 3 overview.
        screen = next(wizard, R.id.wizard_thankyou_button, InstallationStepsInfoActivity.class);
        assertEquals(3, screen.getIntent().getIntExtra(InstallationStepsInfoActivity.EXTRA_STEP, 0));
        // The phone-side flag read by hasShowQuiz must be set once the questionnaire is done from
        // the installation.
        assertTrue(PreferencesUtils.getInstance().hasShowQuiz(screen));
    }

    /**
     * Taps button, follows exactly once and asserts the class of the screen reached, returning it
     * for the next hop. Unlike PairingTest.until it never retries, so a screen that needs more
     * than one round fails here.
     */
    private static Activity next(Activity screen, int button, Class<? extends Activity> expected) {
        screen.findViewById(button).performClick();
        Activity shown = AppFlow.follow(screen);
        assertEquals(expected, shown.getClass());
        return shown;
    }
}
