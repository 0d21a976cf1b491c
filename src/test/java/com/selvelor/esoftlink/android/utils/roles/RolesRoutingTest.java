/*
 * Signs each account in turn into one fresh server. For each it checks the screen the app routes
 * to first and the stored trial-ended flag, then signs out before the next account so no session
 * or preference carries over. An account with a role the app does not know comes last. It must end
 * on the sign-in screen both right away and after a cold start.
 */
package com.selvelor.esoftlink.android.utils.roles;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.DefaultActivity;
import com.selvelor.esoftlink.android.view.authenticate.LoginActivity;
import com.selvelor.esoftlink.android.view.authenticate.SignInTest;
import com.selvelor.esoftlink.android.view.eligibility.EligibilityCguActivity;
import com.selvelor.esoftlink.android.view.home_seller.HomeSellerMenuActivity;
import com.selvelor.esoftlink.android.view.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class RolesRoutingTest {

    @Test
    public void eachRoleIsRoutedWhereItsFlagsSayAndAnUnknownRoleIsLoggedOut() throws Exception {
        AppFlow.freshServer();
        // Each row is read by position below: mail, password, expected first screen class,
        // expected trial-ended flag.
        Object[][] cases = {
                // mail, password, first screen, trial ended
                {"tde.home@example.com", "Home-2026", TutorialActivity.class, false},
                // a TDE user whose eligibility is not checked yet
                {"tde.new@example.com", "New-2026", EligibilityCguActivity.class, false},
                {"linky.fr@example.com", "Linky-2026", TutorialActivity.class, false},
                // a non-TDE user's trial ends with its subscription
                {"trial.over@example.com", "Trial-2026", TutorialActivity.class, true},
                // only non-TDE and Belgian users are held by CGU not yet accepted
                {"belgian@example.com", "Belgian-2026", EligibilityCguActivity.class, false},
                {"seller@example.com", "Seller-2026", HomeSellerMenuActivity.class, false}};
        for (Object[] c : cases) {
            // Gives the activity the app lands on after the sign-in completes.
            Activity screen = SignInTest.signIn((String) c[0], (String) c[1]);
            // The mail is the assertion message, so a failure names the row.
            assertEquals(c[0].toString(), c[2], screen.getClass());
            assertEquals(c[0].toString(), c[3], PreferencesUtils.getInstance().hasTrialEnded(screen));
            new ApplicationUtils.LogOutAsyncTask(screen).execute();
            // Following the sign-out lets its screen change finish before the next row signs in.
            AppFlow.follow(screen);
        }

        // an unknown role is asked to update the app and is let in neither now nor at the next start
        assertEquals(LoginActivity.class, SignInTest.signIn("pro@example.com", "Pro-2026").getClass());
        // Accepts the update prompt shown for the unknown role.
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // and, as at a sign-out, the phone keeps neither the user nor the credentials
        assertEquals(-1, (int) PreferencesUtils.getInstance().getUserId(RuntimeEnvironment.getApplication()));
        // A cold start from the launcher intent must land on sign-in again, which shows nothing
        // was stored for that account.
        assertEquals(LoginActivity.class, AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN)).getClass());
    }
}
