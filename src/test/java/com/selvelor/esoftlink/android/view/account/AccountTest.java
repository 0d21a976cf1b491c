/*
 * Signs in accounts that each stop at a different screen after sign-in, and drives each screen
 * until the app moves on. All of this runs in one test with a sign-out between jobs. The helpers
 * are shared with AccountSettingsTest. type enters text key by key, texts collects the visible
 * strings under a view, and await and awaitDialog keep running the main looper until a server
 * reply has shown up on screen.
 */
package com.selvelor.esoftlink.android.view.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.account.non_tde.AccountEmailVerificationActivity;
import com.selvelor.esoftlink.android.view.account.non_tde.AccountRegistrationActivity;
import com.selvelor.esoftlink.android.view.account.non_tde.AccountUpdatePasswordActivity;
import com.selvelor.esoftlink.android.view.account.widget.FormAddressProposalItem;
import com.selvelor.esoftlink.android.view.authenticate.LoginActivity;
import com.selvelor.esoftlink.android.view.authenticate.SignInTest;
import com.selvelor.esoftlink.android.view.contracts.ContractsActivity;
import com.selvelor.esoftlink.android.view.tutorial.TutorialActivity;
import com.selvelor.esoftlink.stubs.rest.AccountCalls;
import com.selvelor.esoftlink.stubs.rest.RestServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The screens that sign-in leads to, from the stand-in's
 * accounts: profile completion, e-mail verification, forced password change, contract chooser.
 */
@RunWith(AppTestRunner.class)
public class AccountTest {

    /**
     * Set before each test; the e-mail step reads from it the link the server sent.
     */
    private RestServerStandIn server;

    @Before
    public void server() throws Exception {
        server = AppFlow.freshServer();
    }

    /**
     * One test in one process, job after job with a sign-out between them: the app's singletons (its
     * HTTP client, its preference caches) would carry one test's state into the next.
     */
    @Test
    public void screensWhereSignInLeadsDoTheirJobs() throws Exception {
        // Each job returns the screen it ended on, and signing out from that screen clears the
        // session for the next job.
        signOut(incompleteProfileIsCompletedWithAProposedAddressAfterAnInvalidNameAndAPhoneInUse());
        signOut(unverifiedMailIsResentAndTheScreenLetsThroughOnceItsLinkIsFollowed());
        signOut(passwordToChangeRefusesAWeakOneAndTakesAStrongOneForTheNextSignIn());
        severalContractsAreListedAndThePickedOneIsApplied();
    }

    private Activity incompleteProfileIsCompletedWithAProposedAddressAfterAnInvalidNameAndAPhoneInUse() {
        Activity form = SignInTest.signIn("profile.todo@example.com", "Profile-2026");
        assertEquals(AccountRegistrationActivity.class, form.getClass());
        // the short form: no e-mail, password or meter number
        assertEquals(View.GONE, form.findViewById(R.id.registration_form_email).getVisibility());
        View submit = form.findViewById(R.id.registration_submit);

        type(form, R.id.registration_form_name, "Lemoine");
        // A digit in the first name brings the letters-only error and keeps submit disabled.
        type(form, R.id.registration_form_firstname, "Zo3");
        type(form, R.id.registration_form_phone, "0600000103");
        type(form, R.id.registration_form_address1, "8 rue Republique");
        type(form, R.id.registration_form_zipcode, "69001");
        type(form, R.id.registration_form_city, "Lyon");
        assertEquals(form.getString(R.string.account_registration_wrong_format_letters), error(form, R.id.registration_form_firstname));
        assertFalse(submit.isEnabled());
        // An accented name passes, which re-enables submit.
        type(form, R.id.registration_form_firstname, "Zoé");
        assertTrue(submit.isEnabled());

        // another account has that phone
        submit.performClick();
        // The reply arrives asynchronously; the dialog names the conflict, and the field shows the
        // phone error.
        awaitDialog(form.getString(R.string.account_registration_send_conflict_end_part));
        assertEquals(form.getString(R.string.account_registration_send_conflict_phone), error(form, R.id.registration_form_phone));
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();

        // an address the address book lacks as typed: its addresses of that city are proposed
        type(form, R.id.registration_form_phone, "0611223344");
        submit.performClick();
        ViewGroup proposals = form.findViewById(R.id.registration_layout_address_proposal_content);
        // The address proposals come from a server reply, so the test waits for them to appear.
        await(() -> proposals.getChildCount() > 0);
        assertEquals(3, proposals.getChildCount());
        // Submit stays disabled until a proposal is picked.
        assertFalse(submit.isEnabled());
        FormAddressProposalItem proposal = null;
        for (int i = 0; i < proposals.getChildCount(); i++) {
            if (texts(proposals.getChildAt(i)).contains("8 rue de la Republique")) proposal = (FormAddressProposalItem) proposals.getChildAt(i);
        }
        // Picking a proposal replaces the typed address and enables submit.
        proposal.performClick();
        assertTrue(submit.isEnabled());

        submit.performClick();
        awaitDialog(form.getString(R.string.account_registration_send_success));
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Activity next = AppFlow.follow(form);
        assertEquals(TutorialActivity.class, next.getClass());
        assertEquals("Lemoine", PreferencesUtils.getInstance().getUserLastName(form));
        assertTrue(PreferencesUtils.getInstance().getUserAddress(form).contains("8 rue de la Republique"));
        // Success also clears the flag that sent this account to the form.
        assertFalse(PreferencesUtils.getInstance().isNonTdeUserNeedRegistration(form));
        return next;
    }

    private Activity unverifiedMailIsResentAndTheScreenLetsThroughOnceItsLinkIsFollowed() throws Exception {
        Activity gate = SignInTest.signIn("mail.todo@example.com", "Mail-2026");
        assertEquals(AccountEmailVerificationActivity.class, gate.getClass());
        // No link has been sent before the resend is tapped.
        assertNull(AccountCalls.lastLinkSentTo(server, "mail.todo@example.com"));

        gate.findViewById(R.id.email_verification_submit).performClick();
        awaitDialog(gate.getString(R.string.account_registration_send_success));
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        TextView next = gate.findViewById(R.id.email_verification_continue);
        // checked every 3 s while the mail is not verified
        assertFalse(next.isEnabled());
        assertEquals(gate.getString(R.string.account_email_verification_loading), next.getText().toString());

        // Opening the link the server sent marks the mail as verified on the server side.
        HttpURLConnection link = (HttpURLConnection) new URL(AccountCalls.lastLinkSentTo(server, "mail.todo@example.com")).openConnection();
        assertEquals(200, link.getResponseCode());
        link.disconnect();
        // The screen notices through its periodic check, so this waits for the button to come
        // back.
        await(next::isEnabled);
        assertFalse(PreferencesUtils.getInstance().isEmailValidationNeeded(gate));
        next.performClick();
        Activity tutorial = AppFlow.follow(gate);
        assertEquals(TutorialActivity.class, tutorial.getClass());
        return tutorial;
    }

    private Activity passwordToChangeRefusesAWeakOneAndTakesAStrongOneForTheNextSignIn() {
        Activity screen = SignInTest.signIn("password.todo@example.com", "Password-2026");
        assertEquals(AccountUpdatePasswordActivity.class, screen.getClass());
        View submit = screen.findViewById(R.id.update_password_submit);

        // the rule takes 10 to 30 characters, and its message says so
        type(screen, R.id.update_login_password, "Short-26");
        // This eight-character password fails the length rule; the message must mention the
        // minimum of 10.
        assertTrue(error(screen, R.id.update_login_password), error(screen, R.id.update_login_password).contains("10"));
        // Ten characters with no upper case pass the length rule but fail the upper-case rule.
        type(screen, R.id.update_login_password, "weakpass12");
        type(screen, R.id.update_login_password_confirmation, "weakpass12");
        assertTrue(error(screen, R.id.update_login_password).contains(screen.getString(R.string.account_registration_password_at_least_one_upper_case)));
        assertFalse(submit.isEnabled());
        type(screen, R.id.update_login_password, "Strong-Pass26");
        // A strong password alone is not enough while the confirmation still differs.
        assertFalse(submit.isEnabled());
        type(screen, R.id.update_login_password_confirmation, "Strong-Pass26");
        assertTrue(submit.isEnabled());

        submit.performClick();
        awaitDialog(screen.getString(R.string.account_update_password_success_result_message));
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Activity next = AppFlow.follow(screen);
        assertEquals(TutorialActivity.class, next.getClass());
        // the kept credentials follow the change
        assertEquals("Strong-Pass26", PreferencesUtils.getInstance().getUserPassword(screen));

        signOut(next);
        // The old password is refused after the change.
        assertEquals(LoginActivity.class, SignInTest.signIn("password.todo@example.com", "Password-2026").getClass());
        Activity tutorial = SignInTest.signIn("password.todo@example.com", "Strong-Pass26");
        assertEquals(TutorialActivity.class, tutorial.getClass());
        return tutorial;
    }

    private Activity severalContractsAreListedAndThePickedOneIsApplied() {
        Activity chooser = SignInTest.signIn("two.homes@example.com", "Homes-2026");
        assertEquals(ContractsActivity.class, chooser.getClass());
        ListView list = chooser.findViewById(R.id.contract_list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // A fresh row is built for the first contract.
        View first = adapter.getView(0, null, list);
        assertTrue(texts(first).contains(chooser.getString(R.string.client_reference, "1100000211")));
        assertTrue(texts(first).contains(chooser.getString(R.string.manage_contract_connected)));
        // a row scrolled out and reused for the second contract shows the second contract
        List<String> second = texts(adapter.getView(1, first, list));
        assertTrue(second.toString(), second.contains(chooser.getString(R.string.client_reference, "1100000212")));
        // not paired, and eligibility counts for TDE users only
        assertTrue(second.contains(chooser.getString(R.string.manage_contract_no_atome)));

        // Picks the second contract through the list, with its position and item id.
        list.performItemClick(adapter.getView(1, null, list), 1, adapter.getItemId(1));
        Activity next = AppFlow.follow(chooser);
        assertFalse(next instanceof ContractsActivity);
        assertEquals("1100000212", PreferencesUtils.getInstance().getSubscriptionId(next));
        // The multi-subscription flag is stored along with the chosen contract's id.
        assertTrue(PreferencesUtils.getInstance().getHasMultiSubscription(next));
        return next;
    }

    // ----- helpers -----

    /** Lets the app run until the condition holds (a reply of the stand-in arrived), 30 s at most. */
    public static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time, because replies come from other threads, not from the
        // looper.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round advances the main looper by a second and runs the tasks now due, such as
            // periodic checks.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            try {
                // The short sleep lets background HTTP threads post their results before the next
                // round.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checks once more, so a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for a dialog that shows, among its texts, one that contains that text. */
    static void awaitDialog(String text) {
        // Any substring of any shown dialog text counts.
        await(() -> AppFlow.dialogTexts().stream().anyMatch(shown -> shown.contains(text)));
    }

    static void signOut(Activity signedIn) {
        new ApplicationUtils.LogOutAsyncTask(signedIn).execute();
        // Following the activity lets the sign-out's screen change complete before the next step.
        AppFlow.follow(signedIn);
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Visibility is checked on each TextView only, so visible children of a hidden group are
        // still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    static EditText field(Activity activity, int formItem) {
        // Form items are compound views that each hold an EditText with this id.
        return activity.findViewById(formItem).findViewById(R.id.edittext);
    }

    /** Types the text key by key, through the field's input filters. */
    static void type(Activity activity, int formItem, String text) {
        EditText field = field(activity, formItem);
        // Clears the field first, so each call replaces the text instead of adding to it.
        field.setText("");
        // Appending one character at a time runs the input filters and text watchers per
        // keystroke, as typing would; that is how length limits cut extra digits.
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
    }

    static String error(Activity activity, int formItem) {
        CharSequence error = ((TextInputLayout) activity.findViewById(formItem).findViewById(R.id.layout_edittext)).getError();
        // Null when the field shows no error.
        return error == null ? null : error.toString();
    }
}
