/*
 * Shows the sign-in form and, unless it was opened for logout, sends the user straight home when a
 * stored auth token exists; for logout it clears the home-seller token and HTTP cookies instead.
 * Both fields have spaces stripped as they are typed, and the submit button is enabled only when
 * both are filled and the identifier matches one of the two patterns. Stored credentials are
 * prefilled when the user both answered the keep-credentials question and chose to keep them. A
 * click either authenticates at once or first asks whether to keep credentials. Authentication
 * runs in ApplicationUtils.AuthenticateAsyncTask behind a progress dialog, and onPause cancels
 * both.
 */
package com.selvelor.esoftlink.android.view.authenticate;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.UserWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.api.HttpClientBuilderFactory;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.DialogUtils;
import com.selvelor.esoftlink.android.utils.DisplayUtils;
import com.selvelor.esoftlink.android.utils.ErrorUtils;
import com.selvelor.esoftlink.android.utils.FlavorUtil;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.view.home_seller.HomeSellerUtils;
import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Pattern;

public class LoginActivity extends AppCompatActivity {

    /**
     * Intent flag: when true, onCreate clears tokens and cookies and skips the automatic redirect
     * home.
     */
    public static final String EXTRA_LOGOUT = "EXTRA_LOGOUT";
    /**
     * Extra key for a prefilled identifier; the reset link reads the same literal key.
     */
    public static final String PARAM_MAIL = "filled_mail";
    /**
     * Email rule: a local part of 1 to 256 allowed characters, an @, a label starting with a
     * letter or digit, then one or more dot-prefixed labels; matches() needs the whole string, so
     * at least one dot must follow the @.
     */
    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );
    /**
     * Alternative identifier of 9 or 10 characters, each a digit or uppercase Z; for example
     * "Z12345678" (9 characters) matches but "12345678" (8) does not.
     */
    public static final Pattern BP_NUMBER_PATTERN = Pattern.compile("[Z0-9]{9,10}");

    private TextInputLayout passwordTextInputLayout;
    private EditText mail;
    private EditText pass;
    /**
     * Kept so onPause can cancel a login still in flight.
     */
    private ApplicationUtils.AuthenticateAsyncTask authTask;
    private ProgressDialog pDialog;

    /**
     * Hold either the stored credentials that were prefilled or the text captured when the keep
     * dialog was shown; the login click compares the fields with them to decide whether to skip
     * the dialog.
     */
    private String cacheMail;
    private String cachePassword;

    /**
     * False only while the password field shows a stored password, so the focus listener clears
     * that field exactly once.
     */
    private boolean hasUserSetANewPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        PreferencesUtils.getInstance().setConnectedToMainPartOfApp(this, false);
        initFields();

        // Logout launch: the session data is wiped and the form stays open even if a token is
        // still stored.
        if (getIntent().getBooleanExtra(EXTRA_LOGOUT, false)) {
            HomeSellerUtils.resetHomeSellerAuthTokenIfPossible(this);
            HttpClientBuilderFactory.INSTANCE.clearCookies(this);
        } else {
            String authToken = PreferencesUtils.getInstance().getAuthToken(this);
            // A token that is empty or equal to the logout marker counts as signed out; any other
            // token leaves this screen, after the layout and fields were already set up.
            if (!TextUtils.isNullOrEmpty(authToken)
                    && !"LOGOUT_USER_TOKEN".equalsIgnoreCase(authToken)) {

                Router.gotoHome(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferencesUtils.getInstance().setUserLogout(this, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelled with interruption so the request does not keep running against a paused
        // screen.
        if (authTask != null) {
            authTask.cancel(true);
        }
        if (pDialog != null) {
            pDialog.dismiss();
        }
        ErrorUtils.dismissDialog(this);
    }

    private void initFields() {

        final Intent i = getIntent();

        final TextView registerLink = (TextView) findViewById(R.id.home_to_register);
        final Button loginButton = (Button) findViewById(R.id.login_submit);

        mail = (EditText) findViewById(R.id.login_mail);
        pass = (EditText) findViewById(R.id.login_password);
        passwordTextInputLayout = (TextInputLayout) findViewById(R.id.layout_password);

        final TextView resetPassLink = (TextView) findViewById(R.id.login_to_reset);
        final TextView createAccountLink = (TextView) findViewById(R.id.create_account);

        // disablelogin button
        loginButton.setEnabled(false);
        // Starts true so the focus listener does nothing unless stored credentials are prefilled
        // below.
        hasUserSetANewPassword = true;

        configureMailHelp();

        // Both flags must be set and both stored values non-null. The text watchers are attached
        // only after this block, so these setText calls do not run them, which is why the button
        // is enabled by hand here and the visibility toggle stays off, keeping the stored password
        // hidden.
        if (PreferencesUtils.getInstance().getHasAgreedKeepUserCredential(getApplicationContext()) && PreferencesUtils.getInstance().getKeepUserCredential(getApplicationContext())) {
            cacheMail = PreferencesUtils.getInstance().getUserEmail(getApplicationContext());
            cachePassword = PreferencesUtils.getInstance().getUserPassword(getApplicationContext());
            if (cacheMail != null && cachePassword != null) {
                mail.setText(cacheMail);
                pass.setText(cachePassword);
                passwordTextInputLayout.setPasswordVisibilityToggleEnabled(false);
                hasUserSetANewPassword = false;
                loginButton.setEnabled(true);
            }
        }

        mail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // After spaces are removed, setText runs this watcher again; the second pass finds
                // no spaces and goes on, and the cursor is moved to the end.
                String parsed = editable.toString().replaceAll(" ", "");
                if (!editable.toString().equals(parsed)) {
                    mail.setText(parsed);
                    mail.setSelection(parsed.length());
                }
                if (findViewById(R.id.login_mail) == null) {
                    return;
                }
                enableSubmitButton();
            }
        });

        // Set after the watcher is attached, so the extra is stripped of spaces, re-checks the
        // button and replaces any prefilled mail.
        if (i.hasExtra(PARAM_MAIL)) {
            mail.setText(i.getStringExtra(PARAM_MAIL));
        }

        // Any focus change, gained or lost, clears a prefilled password. The flag flips first so
        // this happens once, and the clearing runs the password watcher, which turns the toggle
        // back on and disables submit.
        pass.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasUserSetANewPassword) {
                hasUserSetANewPassword = true;
                pass.setText("");
            }
        });

        pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Nothing To Do
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Nothing To Do
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String parsed = editable.toString().replaceAll(" ", "");
                if (!editable.toString().equals(parsed)) {
                    pass.setText(parsed);
                    pass.setSelection(parsed.length());
                }

                // Any edit, including the clear done by the focus listener, allows the password to
                // be shown again.
                passwordTextInputLayout.setPasswordVisibilityToggleEnabled(true);
                enableSubmitButton();
            }
        });

        // The dialog is skipped only when the question was answered before and both fields still
        // equal the cached pair. On a first login the consent flag is false, so the typed values
        // are cached and the dialog is shown; once it is answered, the same untouched prefilled
        // values later submit directly. A null cache never equals the field text.
        loginButton.setOnClickListener(v -> {
            if (PreferencesUtils.getInstance().getHasAgreedKeepUserCredential(getApplicationContext())
                    && (mail.getText().toString().equals(cacheMail)) && (pass.getText().toString().equals(cachePassword))) {
                submitAuthentication();
            } else {
                cacheMail = mail.getText().toString();
                cachePassword = pass.getText().toString();
                displayDialogToAskKeepingCredentials();
            }
        });

        resetPassLink.setOnClickListener(v -> Router.gotoLoginReset(LoginActivity.this, getIntent().getStringExtra("filled_mail")));

        // The create-account link appears only in the FR market; elsewhere the link and its
        // separator are both hidden.
        if (FlavorUtil.isFrMarket()) {
            createAccountLink.setVisibility(View.VISIBLE);
            createAccountLink.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(getResources().getString(R.string.create_account_url))));
                } catch (SecurityException | ActivityNotFoundException exception) {
                    //The intent will not crash the app
                }
            });
        } else {
            createAccountLink.setVisibility(View.GONE);
            findViewById(R.id.create_account_separator).setVisibility(View.GONE);
        }

        // Failures to open a browser are swallowed so the app keeps running; unlike the
        // create-account link, they are logged.
        registerLink.setOnClickListener(view -> {

            try {
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(getResources().getString(R.string.register_url))));
            } catch (SecurityException | ActivityNotFoundException exception) {
                //The intent will not crash the app
                Crashlytics.logException(exception);
            }
        });
    }

    /**
     * The help icon is shown only in the BE market; the null check covers layouts that lack the
     * icon.
     */
    private void configureMailHelp() {
        ImageView mailHelpInformationButton = findViewById(R.id.icon_mail_help);
        if (mailHelpInformationButton != null) {
            if (FlavorUtil.isBeMarket()) {
                mailHelpInformationButton.setVisibility(View.VISIBLE);

                mailHelpInformationButton.setOnClickListener(v -> DialogUtils.showDialog(
                        LoginActivity.this,
                        getString(R.string.email_help_popup_title),
                        getString(R.string.email_help_popup_message),
                        getString(R.string.button_ok),
                        null));
            } else {
                mailHelpInformationButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both answers mark the question as answered, so it is not asked again while the fields match
     * the cache; they differ only in the keep flag, and both go on to authenticate. Nothing is
     * shown on a finishing or destroyed activity.
     */
    private void displayDialogToAskKeepingCredentials() {
        if (!isFinishing() && !isDestroyed()) {
            AlertDialog.Builder builderYesNo = new AlertDialog.Builder(LoginActivity.this);
            builderYesNo.setTitle(R.string.alert_information_title);
            builderYesNo.setMessage(R.string.keep_credentials_message);

            builderYesNo.setPositiveButton(R.string.button_yes, (dialog, which) -> {
                PreferencesUtils.getInstance().setHasAgreedKeepUserCredential(getApplicationContext(), true);
                PreferencesUtils.getInstance().setKeepUserCredential(getApplicationContext(), true);
                dialog.dismiss();
                submitAuthentication();
            });

            builderYesNo.setNegativeButton(R.string.button_no, (dialog, which) -> {
                PreferencesUtils.getInstance().setHasAgreedKeepUserCredential(getApplicationContext(), true);
                PreferencesUtils.getInstance().setKeepUserCredential(getApplicationContext(), false);
                dialog.dismiss();
                submitAuthentication();
            });
            builderYesNo.create().show();
        }
    }

    private void submitAuthentication() {
        if (!isDestroyed() && !isFinishing()) {

            pDialog = ProgressDialog.show(this, getString(R.string.login_progress_title),
                    getString(R.string.login_progress_message));

            DisplayUtils.hideKeyboard(this);

            // The adapter is reset before each attempt. The new task is stored in authTask so
            // onPause can cancel it, and it receives the progress dialog.
            UserWebServiceClientAdapter.reset();
            (authTask = new ApplicationUtils.AuthenticateAsyncTask(this, mail.getText().toString(),
                    pass.getText().toString(), pDialog)).execute();
        }
    }

    /**
     * Reads the views by id rather than through the fields. For example, "Z123456789" with any
     * non-empty password enables submit, while "Z1234" disables it.
     */
    private void enableSubmitButton() {
        String mail = ((EditText) findViewById(R.id.login_mail)).getText().toString();
        String password = ((EditText) findViewById(R.id.login_password)).getText().toString();
        if (!TextUtils.isNullOrEmpty(mail)
                && !TextUtils.isNullOrEmpty(password)
                && (EMAIL_ADDRESS_PATTERN.matcher(mail).matches()
                || BP_NUMBER_PATTERN.matcher(mail).matches())
        ) {
            findViewById(R.id.login_submit).setEnabled(true);
        } else {
            findViewById(R.id.login_submit).setEnabled(false);
        }
    }
}
