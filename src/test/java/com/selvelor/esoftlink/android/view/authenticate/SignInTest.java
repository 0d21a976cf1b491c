/*
 * Signs in through the login screen against a freshly reset server. signIn launches the app's
 * launcher activity, expects the login screen and hands over to submit. submit types the
 * credentials, accepts the question about keeping them and returns the screen that follows. Other
 * tests reuse both helpers to get a signed-in app. The test checks a refused password, a disabled
 * submit button when a field is empty, and a first sign-in that leads to the tutorial.
 */
package com.selvelor.esoftlink.android.view.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.view.DefaultActivity;
import com.selvelor.esoftlink.android.view.tutorial.TutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Sign-in against the REST stand-in; a wrong password and empty fields are refused. */
@RunWith(AppTestRunner.class)
public class SignInTest {

    /**
     * Resets the server before each test, so every sign-in starts from known accounts.
     */
    @Before
    public void server() throws Exception {
        AppFlow.freshServer();
    }

    /**
     * The launcher must show the login screen, so this only works when no session is stored.
     */
    public static Activity signIn(String mail, String password) {
        Activity login = AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(LoginActivity.class, login.getClass());
        return submit(login, mail, password);
    }

    /** On the sign-in screen, sends those credentials: the screen the app leads to. */
    public static Activity submit(Activity login, String mail, String password) {
        ((EditText) login.findViewById(R.id.login_mail)).setText(mail);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // Clicking submit first raises the question about keeping the credentials; it has to be
        // answered before the app carries on.
        login.findViewById(R.id.login_submit).performClick();
        // the app first asks whether to keep the credentials
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Following the login screen returns the screen the app leads to after the answer.
        return AppFlow.follow(login);
    }

    @Test
    public void wrongPasswordIsRefusedEmptyFieldsCannotBeSentRightOneLetsIn() {
        // A wrong password leaves the user on the login screen with the invalid-credentials
        // dialog.
        Activity screen = signIn("tde.home@example.com", "wrong");
        assertEquals(LoginActivity.class, screen.getClass());
        assertTrue(AppFlow.dialogTexts().toString(),
                AppFlow.dialogTexts().contains(screen.getString(R.string.login_invalid_credentials)));

        ((EditText) screen.findViewById(R.id.login_password)).setText("");
        // Emptying the password is enough to disable submit.
        assertFalse(screen.findViewById(R.id.login_submit).isEnabled());

        // a first sign-in leads past the sign-in screen, to the tutorial
        ((EditText) screen.findViewById(R.id.login_password)).setText("Home-2026");
        // Submitting again repeats submit's steps by hand on the screen already open, including
        // answering the credentials question.
        screen.findViewById(R.id.login_submit).performClick();
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(TutorialActivity.class, AppFlow.follow(screen).getClass());
    }
}
