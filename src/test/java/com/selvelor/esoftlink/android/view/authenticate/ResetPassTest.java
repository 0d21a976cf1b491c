/*
 * Checks the password reset screen against a freshly started server. The shared helper opens the
 * reset screen from the login screen, submits an e-mail and returns the screen the app leads to;
 * each test then asserts that screen and any dialog text.
 */
package com.selvelor.esoftlink.android.view.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.view.DefaultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ResetPassTest {

    /**
     * Resets the server before each test, so earlier requests cannot affect it.
     */
    @Before
    public void server() throws Exception {
        AppFlow.freshServer();
    }

    /** From the login screen's "forgot password" link, asks a reset for the given e-mail. */
    private static Activity requestReset(String mail) {
        Activity login = AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN));
        // On failure, the message lists the visible texts, showing which screen opened instead.
        assertEquals(AppFlow.visibleTexts(login).toString(), LoginActivity.class, login.getClass());
        login.findViewById(R.id.login_to_reset).performClick();
        Activity reset = AppFlow.follow(login);
        assertEquals(ResetPassActivity.class, reset.getClass());
        ((EditText) reset.findViewById(R.id.reset_mail)).setText(mail);
        reset.findViewById(R.id.resetpass_button).performClick();
        // The result is whichever screen the submission leads to, so each test can assert it.
        return AppFlow.follow(reset);
    }

    @Test
    public void knownMailIsSentBackToLogin() {
        Activity screen = requestReset("tde.home@example.com");
        assertEquals(LoginActivity.class, screen.getClass());
        // Going back to login with no dialog is how a known address succeeds.
        assertTrue(AppFlow.dialogTexts().toString(), AppFlow.dialogTexts().isEmpty());
    }

    @Test
    public void unknownMailShowsTheErrorDialog() {
        Activity screen = requestReset("nobody@example.com");
        assertEquals(ResetPassActivity.class, screen.getClass());
        // An unknown address keeps the reset screen open and shows the invalid-credentials
        // message.
        assertTrue(AppFlow.dialogTexts().toString(),
                AppFlow.dialogTexts().contains(screen.getString(R.string.login_invalid_credentials)));
    }
}
