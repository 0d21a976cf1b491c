/*
 * Exercises session renewal. After a sign-in, the server drops all sessions, and the next data
 * call must still succeed through a silent re-sign-in that stores a new token. When the stored
 * password is refused, repeated calls must end with the token set to LOGOUT_USER_TOKEN. A fresh
 * sign-in must then make calls work again.
 */
package com.selvelor.esoftlink.android.data.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.base.Code;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.authenticate.SignInTest;
import com.selvelor.esoftlink.stubs.rest.RestServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SessionTest {

    private static final PreferencesUtils PREFERENCES = PreferencesUtils.getInstance();

    /** The usage breakdown the home routing loads, as the app calls it. */
    private static boolean loadsData(Activity screen) {
        // Builds a fresh adapter for every call and turns the returned api status into success or
        // failure with Code.isSuccess.
        return Code.isSuccess(new SubscriptionWebServiceClientAdapter(screen).getUsagesDecomposition().apiStatusCode);
    }

    @Test
    public void lostSessionIsRenewedSilentlyThenRepeatedRefusalsLogOut() throws Exception {
        RestServerStandIn server = AppFlow.freshServer();
        // this account's notification e-mail is not its sign-in e-mail
        Activity screen = SignInTest.signIn("linky.fr@example.com", "Linky-2026");
        String session = PREFERENCES.getAuthToken(screen);
        // With every server session dropped, the stored token is refused, so a success proves the
        // app signed in again by itself, and the changed token shows that the new session was
        // stored.
        server.dropSessions();
        assertTrue(loadsData(screen));
        assertNotEquals(session, PREFERENCES.getAuthToken(screen));

        // the password was changed elsewhere: the silent re-login is refused, five times at most
        server.dropSessions();
        // Only the stored password changes, so the automatic re-sign-in sends wrong credentials
        // while the account on the server keeps its real password.
        PREFERENCES.setUserPassword(screen, "Changed-elsewhere");
        // Six refused calls, enough to exceed the retry limit, after which the stored token must
        // be the logout marker.
        for (int call = 0; call < 6; call++) {
            assertFalse(loadsData(screen));
        }
        assertEquals("LOGOUT_USER_TOKEN", PREFERENCES.getAuthToken(screen));

        // signed in again, the session holds
        screen = SignInTest.signIn("linky.fr@example.com", "Linky-2026");
        assertTrue(loadsData(screen));
        assertNotEquals("LOGOUT_USER_TOKEN", PREFERENCES.getAuthToken(screen));
    }
}
