/*
 * Drives the account screens under settings through home's menu and the trial prompt, all in one
 * test because the steps depend on each other's order. The login change runs first. Partway
 * through it, after the server drops every session, the migration runs to show the app signs in
 * again with the new mail. The change returns the home of the new mail, and deletion removes that
 * account. The trial prompt uses a separate account. The helpers find views by their shown text
 * and follow each screen change with AppFlow.follow.
 */
package com.selvelor.esoftlink.android.view.account;

import static com.selvelor.esoftlink.android.view.account.AccountTest.awaitDialog;
import static com.selvelor.esoftlink.android.view.account.AccountTest.field;
import static com.selvelor.esoftlink.android.view.account.AccountTest.signOut;
import static com.selvelor.esoftlink.android.view.account.AccountTest.texts;
import static com.selvelor.esoftlink.android.view.account.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.DefaultActivity;
import com.selvelor.esoftlink.android.view.account.non_tde.AccountDeletionActivity;
import com.selvelor.esoftlink.android.view.account.non_tde.AccountMigrationActivity;
import com.selvelor.esoftlink.android.view.account.non_tde.AccountUpdateLoginActivity;
import com.selvelor.esoftlink.android.view.authenticate.LoginActivity;
import com.selvelor.esoftlink.android.view.authenticate.SignInTest;
import com.selvelor.esoftlink.android.view.home.HomeActivity;
import com.selvelor.esoftlink.android.view.menu.MenuFragment;
import com.selvelor.esoftlink.android.view.setting.SettingsActivity;
import com.selvelor.esoftlink.android.view.trial.TrialDialogFragment;
import com.selvelor.esoftlink.android.view.tutorial.TutorialActivity;
import com.selvelor.esoftlink.stubs.rest.RestServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

/**
 * The account screens of the settings, reached from home's
 * menu (migration, login change, deletion), and the trial-ended prompt that a menu tool shows.
 */
@RunWith(AppTestRunner.class)
public class AccountSettingsTest {

    /** One test in one process, as in AccountTest. */
    @Test
    public void settingsAccountScreensAndTheTrialPromptDoTheirJobs() throws Exception {
        // The server is kept so sessions can be dropped partway through.
        RestServerStandIn server = AppFlow.freshServer();
        Activity settings = settings(home("linky.fr@example.com", "Linky-2026"));
        // Returns home signed in with the changed mail, which the deletion step below needs.
        HomeActivity home = loginChangeFromSettingsRefusesAMailInUseThenSignsInWithTheNewOne(settings, server);
        deletionAsksThePasswordAgainThenTheAccountIsGoneAndSignInIsRefused(settings(home));
        // Runs last, because the account deleted above can no longer sign in.
        endedTrialGatesAMenuToolWithThePromptWhoseIdentifyButtonOpensMigration();
    }

    /**
     * Checks the reference-number rule and a wrong password before success. It returns the same
     * settings activity, so the caller can keep using it.
     */
    private static Activity migrationTakesANineDigitReferenceWithTheAccountsPassword(Activity settings) {
        Activity screen = tapRow(settings, R.string.account_migration_title);
        assertEquals(AccountMigrationActivity.class, screen.getClass());
        View submit = screen.findViewById(R.id.migration_submit);

        // Eight digits keep submit disabled even with a password and the CGU box checked.
        type(screen, R.id.migration_bp, "40000010");
        type(screen, R.id.migration_password, "Linky-2025");
        screen.findViewById(R.id.migration_cgu_check).performClick();
        assertFalse(submit.isEnabled());
        // Typed key by key, so the input filter drops the tenth digit.
        type(screen, R.id.migration_bp, "4000001031");
        // the field keeps nine digits
        assertEquals("400000103", field(screen, R.id.migration_bp).getText().toString());
        assertTrue(submit.isEnabled());

        // The wrong password is refused with the unauthorized dialog, and the screen stays open
        // for another try.
        submit.performClick();
        awaitDialog(screen.getString(R.string.account_registration_send_unauthorized));
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());

        // With the right password the success dialog's button closes the screen.
        type(screen, R.id.migration_password, "Linky-2026");
        submit.performClick();
        awaitDialog(screen.getString(R.string.account_registration_send_success));
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        return settings;
    }

    /**
     * Changes the login mail. Then it checks that the old mail no longer signs in and that the new
     * one does, and returns that home.
     */
    private static HomeActivity loginChangeFromSettingsRefusesAMailInUseThenSignsInWithTheNewOne(Activity settings, RestServerStandIn server) {
        Activity screen = tapRow(settings, R.string.account_update_login_title);
        assertEquals(AccountUpdateLoginActivity.class, screen.getClass());
        View submit = screen.findViewById(R.id.update_login_submit);

        // A mail with no dot in its domain keeps submit disabled.
        type(screen, R.id.update_login_email, "chloe.durand@example");
        type(screen, R.id.update_login_password, "Linky-2026");
        assertFalse(submit.isEnabled());
        // The mail of another existing account gets the conflict dialog.
        type(screen, R.id.update_login_email, "tde.home@example.com");
        submit.performClick();
        awaitDialog(screen.getString(R.string.account_registration_send_conflict_generic));
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();

        type(screen, R.id.update_login_email, "chloe.durand@example.com");
        submit.performClick();
        awaitDialog(screen.getString(R.string.account_update_success_result_message));
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());

        // the session lapses: the app signs in again silently, with the new e-mail, and goes on
        server.dropSessions();
        // Any call made here must first sign in again on its own, with the new mail, because the
        // sessions were just dropped.
        migrationTakesANineDigitReferenceWithTheAccountsPassword(settings);
        signOut(settings);
        // The old mail is refused and the app stays on sign-in.
        assertEquals(LoginActivity.class, SignInTest.signIn("linky.fr@example.com", "Linky-2026").getClass());
        return home("chloe.durand@example.com", "Linky-2026");
    }

    /**
     * Deletes the account after one refused password, then checks that its credentials are
     * rejected at sign-in.
     */
    private static Activity deletionAsksThePasswordAgainThenTheAccountIsGoneAndSignInIsRefused(Activity settings) {
        Activity screen = tapRow(settings, R.string.account_deletion_title);
        assertEquals(AccountDeletionActivity.class, screen.getClass());

        // The wrong password is refused and the screen stays open.
        type(screen, R.id.deletion_password, "Linky-2025");
        screen.findViewById(R.id.deletion_submit).performClick();
        awaitDialog(screen.getString(R.string.account_registration_send_unauthorized));
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();

        type(screen, R.id.deletion_password, "Linky-2026");
        screen.findViewById(R.id.deletion_submit).performClick();
        awaitDialog(screen.getString(R.string.account_deletion_success_result_message));
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After deletion the app lands on sign-in.
        Activity login = AppFlow.follow(screen);
        assertEquals(LoginActivity.class, login.getClass());

        // Signing in again with the deleted account stays on sign-in and shows the
        // invalid-credentials dialog.
        Activity again = SignInTest.submit(login, "chloe.durand@example.com", "Linky-2026");
        assertEquals(LoginActivity.class, again.getClass());
        assertTrue(AppFlow.dialogTexts().contains(again.getString(R.string.login_invalid_credentials)));
        return again;
    }

    /**
     * The trial account taps a menu tool. It gets the trial prompt instead of the tool, and the
     * prompt's identify button opens migration.
     */
    private static void endedTrialGatesAMenuToolWithThePromptWhoseIdentifyButtonOpensMigration() {
        HomeActivity home = home("trial.over@example.com", "Trial-2026");
        MenuFragment menu = menu(home);
        tapText(menu.getView(), home.getString(R.string.menu_tool_item_ref_consumption));
        ShadowLooper.idleMainLooper();
        // The prompt is looked up in the menu fragment's child manager under its tag; it is null
        // when it was not shown.
        TrialDialogFragment prompt = (TrialDialogFragment) menu.getChildFragmentManager().findFragmentByTag("TrialDialog_DEFAULT");
        assertNotNull(prompt);
        assertTrue(prompt.getDialog().isShowing());
        assertTrue(texts(prompt.getView()).contains(home.getString(R.string.trial_dialog_message_generic)));

        prompt.getView().findViewById(R.id.trial_button_action_identify).performClick();
        // The identify button both opens migration and takes the prompt off.
        assertEquals(AccountMigrationActivity.class, AppFlow.follow(home).getClass());
        assertFalse(prompt.isAdded());
    }

    // ----- helpers -----

    /** Home of a signed-in account, past the first-run tutorial. */
    private static HomeActivity home(String mail, String password) {
        // A first sign-in may land on the tutorial; marking it seen and starting again then
        // reaches home.
        Activity first = SignInTest.signIn(mail, password);
        if (first instanceof TutorialActivity) {
            PreferencesUtils.getInstance().setHasShowTuto(first, true);
            first = AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN));
        }
        assertEquals(HomeActivity.class, first.getClass());
        return (HomeActivity) first;
    }

    /** The settings, from the menu tab of home. */
    private static Activity settings(HomeActivity home) {
        tapText(menu(home).getView(), home.getString(R.string.configuration));
        Activity settings = AppFlow.follow(home);
        assertEquals(SettingsActivity.class, settings.getClass());
        return settings;
    }

    private static MenuFragment menu(HomeActivity home) {
        // Returns the first MenuFragment among home's fragments and fails the test when there is
        // none.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MenuFragment) return (MenuFragment) f;
        }
        throw new AssertionError("no menu");
    }

    /**
     * Builds each settings row from the adapter with no recycled view and matches it by its
     * visible texts. It clicks the matching row through the list, with its position and item id,
     * then gives the activity that opens.
     */
    private static Activity tapRow(Activity settings, int title) {
        ListView list = settings.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(settings.getString(title))) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return AppFlow.follow(settings);
            }
        }
        // Reached only when no row shows that title.
        throw new AssertionError("no row " + settings.getString(title));
    }

    /** Taps the clickable view that shows that text. */
    private static void tapText(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        // Matches on the exact text, not a substring.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the first match in layout order wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
