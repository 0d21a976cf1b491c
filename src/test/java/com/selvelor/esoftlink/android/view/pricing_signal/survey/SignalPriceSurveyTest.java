/*
 * Opens the signal-price survey by id and checks each outcome: an id looked up before any sign-in,
 * the same id reached from a push extra, sent once, then refused as already answered, and an id
 * that is not seeded. okClosesIt requires the given error text in a dialog, taps OK and expects
 * the screen to finish. The steps depend on their order, because the second open of id 12 finds
 * the answer sent just before.
 */
package com.selvelor.esoftlink.android.view.pricing_signal.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.view.price.PriceCalendarTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

/** The signal-price survey, opened from a push message, answered once. */
@RunWith(AppTestRunner.class)
public class SignalPriceSurveyTest {

    @Before
    public void server() throws Exception {
        AppFlow.freshServer();
    }

    private static Activity survey(int id) {
        // The id travels as an int extra, whereas the push intent below carries it as a String
        // under a different key.
        return AppFlow.launch(SignalPriceSurveyActivity.class,
                new Intent().putExtra(SignalPriceSurveyActivity.EXTRA_KEY_SIGNAL_PRICE_ID, id));
    }

    private static void okClosesIt(Activity screen, int message) {
        // The collected dialog texts are passed as the failure message, so a mismatch shows which
        // texts were actually on screen.
        assertTrue(AppFlow.dialogTexts().toString(), AppFlow.dialogTexts().contains(screen.getString(message)));
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Runs the work posted by the button tap, so the finish has taken effect before
        // isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void surveyFromAPushIsSentOnceThenRefusedAsAnsweredAndUnknownOnesAreNotFound() {
        // before any sign-in no signal price is stored: not found
        okClosesIt(survey(12), R.string.signal_price_survey_message_not_found_error);

        // The push form of the id: the String "12" under specialPricingId, which the launch turns
        // into the survey screen.
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("specialPricingId", "12");
        Activity survey = PriceCalendarTest.home("tde.home@example.com", "Home-2026", push);
        // With this extra, signing in ends on the survey instead of home.
        assertEquals(SignalPriceSurveyActivity.class, survey.getClass());
        String intro = ((TextView) survey.findViewById(R.id.sp_survey_title)).getText().toString();
        assertTrue(intro, intro.contains("0.5"));

        // with the switch on, a device must be chosen before sending
        ((SwitchCompat) survey.findViewById(R.id.sp_survey_switch)).setChecked(true);
        // Turning the switch on disables sending until a device is picked.
        assertFalse(survey.findViewById(R.id.sp_survey_send).isEnabled());
        ((ViewGroup) survey.findViewById(R.id.sp_survey_scroll_view_container)).getChildAt(0).performClick();
        survey.findViewById(R.id.sp_survey_send).performClick();
        AppFlow.follow(survey);
        // A successful send closes the survey with no dialog.
        assertTrue(survey.isFinishing());

        // The same id again: the answer is now stored, so sending brings the already-answered
        // error.
        Activity again = survey(12);
        again.findViewById(R.id.sp_survey_send).performClick();
        AppFlow.follow(again);
        okClosesIt(again, R.string.signal_price_survey_message_already_answer_error);

        // 99 is not among the seeded signal prices, so even after sign-in it is not found.
        okClosesIt(survey(99), R.string.signal_price_survey_message_not_found_error);
    }
}
