/*
 * Signs a user in, opens the settings screen and taps its disconnect entry, then follows to
 * whatever screen results and checks both where the app went and what the preferences now hold.
 * The sign-in must come first so the preferences hold a real session before the click, and the
 * signed-in activity is kept only as the context for reading them back.
 */
package com.selvelor.esoftlink.android.view.authenticate;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.setting.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Sign-out from the settings ends the session and returns to the sign-in screen. */
@RunWith(AppTestRunner.class)
public class SignOutTest {

    @Before
    public void server() throws Exception {
        AppFlow.freshServer();
    }

    @Test
    public void signOutFromSettingsEndsTheSessionAndReturnsToSignIn() {
        Activity signedIn = SignInTest.signIn("tde.home@example.com", "Home-2026");
        Activity settings = AppFlow.launch(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.disconnect_tv).performClick();
        Activity screen = AppFlow.follow(settings);
        assertEquals(LoginActivity.class, screen.getClass());
        // Sign-out does not remove the session values: it writes this fixed token and the user id
        // -1, and both assertions match those exact values.
        assertEquals("LOGOUT_USER_TOKEN", PreferencesUtils.getInstance().getAuthToken(signedIn));
        assertEquals(-1, (int) PreferencesUtils.getInstance().getUserId(signedIn));
    }
}
