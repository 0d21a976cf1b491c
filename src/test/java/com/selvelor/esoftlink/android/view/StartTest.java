/*
 * Follows the first start, from the launcher intent (with a push extra) to sign-in. It then signs
 * in and starts again to reach home.
 */
package com.selvelor.esoftlink.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.authenticate.LoginActivity;
import com.selvelor.esoftlink.android.view.authenticate.SignInTest;
import com.selvelor.esoftlink.android.view.home.HomeActivity;
import com.selvelor.esoftlink.android.view.tutorial.TutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The start, from the launcher to the sign-in screen, then to home once signed in. */
@RunWith(AppTestRunner.class)
public class StartTest {

    @Before
    public void server() throws Exception {
        // Each test gets a new server, so accounts and sessions start from a known state.
        AppFlow.freshServer();
    }

    @Test
    public void startStoresPushExtrasAndRoutesNewUserToSignInThenSignedInUserHome() {
        // The push extra arrives as the string "3".
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("notificationType", "3");
        Activity first = AppFlow.launch(DefaultActivity.class, push);
        assertEquals(LoginActivity.class, first.getClass());
        // The start stores it as the int 3 even though nobody is signed in yet.
        assertEquals(3, PreferencesUtils.getInstance().getNotificationTypeRedirection(first));
        // the version check of the start was stored
        assertNotNull(PreferencesUtils.getInstance().getLastAppVersionUpdate(first));

        Activity afterSignIn = SignInTest.signIn("tde.home@example.com", "Home-2026");
        assertEquals(TutorialActivity.class, afterSignIn.getClass());
        // Marks the tutorial as seen; otherwise the next start would route to the tutorial again.
        PreferencesUtils.getInstance().setHasShowTuto(afterSignIn, true);
        // A new launch now finds a signed-in user who has seen the tutorial, so it goes straight
        // to home.
        assertEquals(HomeActivity.class, AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN)).getClass());
    }
}
