package com.selvelor.esoftlink.android.view.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.DefaultActivity;
import com.selvelor.esoftlink.android.view.home.HomeActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsActivity;
import com.selvelor.esoftlink.android.view.tutorial.TutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 1, 2 and 4: the start, sign-in and sign-out, against the REST stand-in. */
@RunWith(AppTestRunner.class)
public class SignInTest {

    @Before
    public void server() throws Exception {
        AppFlow.freshServer();
    }

    private static Activity start() {
        return AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    public static Activity signIn(String mail, String password) {
        Activity login = start();
        assertEquals(LoginActivity.class, login.getClass());
        ((EditText) login.findViewById(R.id.login_mail)).setText(mail);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_submit).performClick();
        // the app first asks whether to keep the credentials
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        return AppFlow.follow(login);
    }

    @Test
    public void startStoresPushExtrasAndRoutesNewUserToSignInThenSignedInUserHome() {
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("notificationType", "3");
        Activity first = AppFlow.launch(DefaultActivity.class, push);
        assertEquals(LoginActivity.class, first.getClass());
        assertEquals(3, PreferencesUtils.getInstance().getNotificationTypeRedirection(first));
        // the version check of the start was stored
        assertNotNull(PreferencesUtils.getInstance().getLastAppVersionUpdate(first));

        Activity afterSignIn = signIn("tde.home@example.com", "Home-2026");
        assertEquals(TutorialActivity.class, afterSignIn.getClass());
        PreferencesUtils.getInstance().setHasShowTuto(afterSignIn, true);
        assertEquals(HomeActivity.class, start().getClass());
    }

    @Test
    public void wrongPasswordIsRefusedAndEmptyFieldsCannotBeSent() {
        Activity screen = signIn("tde.home@example.com", "wrong");
        assertEquals(LoginActivity.class, screen.getClass());
        assertTrue(AppFlow.dialogTexts().toString(), AppFlow.dialogTexts().contains(screen.getString(R.string.login_invalid_credentials)));

        ((EditText) screen.findViewById(R.id.login_password)).setText("");
        assertFalse(screen.findViewById(R.id.login_submit).isEnabled());
    }

    @Test
    public void signOutFromSettingsEndsTheSessionAndReturnsToSignIn() {
        Activity signedIn = signIn("tde.home@example.com", "Home-2026");
        Activity settings = AppFlow.launch(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.disconnect_tv).performClick();
        Activity screen = AppFlow.follow(settings);
        assertEquals(LoginActivity.class, screen.getClass());
        assertEquals("LOGOUT_USER_TOKEN", PreferencesUtils.getInstance().getAuthToken(signedIn));
        assertEquals(-1, (int) PreferencesUtils.getInstance().getUserId(signedIn));
    }
}
