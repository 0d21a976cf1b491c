/*
 * Screen that makes the user set a new password. Two password fields feed a PasswordVerifier, and
 * the submit button is enabled only while both pass its checks and are equal. Submitting sends
 * both values through performWsRequest, and the result returns in onRequestResultReceived. On
 * success the "needs password update" preference is cleared, any stored password is replaced and
 * the user goes home; other statuses are shown in a dialog. Pressing back starts a logout task
 * instead of closing the screen.
 */
package com.selvelor.esoftlink.android.view.account.non_tde;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.account.AccountApiStatus;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.DisplayUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.account.widget.FormItemWidget;
import com.selvelor.esoftlink.android.view.account.widget.PasswordVerifier;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;

public class AccountUpdatePasswordActivity extends AAccountActivity {

    // Properties
    private PasswordVerifier passwordVerifier;
    private Button updatePasswordButton;

    // Overridden methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_update_password);
        configureToolbar((ESoftLinkToolbar) findViewById(R.id.toolbar));
        // The toolbar is configured and then hidden, so this screen shows no toolbar.
        findViewById(R.id.toolbar).setVisibility(View.GONE);

        // Init "Password" & "Password confirmation" fields
        FormItemWidget formItemPw = findViewById(R.id.update_login_password);
        FormItemWidget formItemPwConfirmation = findViewById(R.id.update_login_password_confirmation);
        passwordVerifier = new PasswordVerifier(formItemPw, formItemPwConfirmation);
        // The callback ignores the verifier's boolean and recomputes the button state from both
        // fields.
        passwordVerifier.init(this, aBoolean -> updateSubmitButtonState());

        // Submit button to update password
        updatePasswordButton = findViewById(R.id.update_password_submit);
        updatePasswordButton.setOnClickListener(view -> {
            if (passwordVerifier != null) {
                DisplayUtils.hideKeyboard(AccountUpdatePasswordActivity.this);
                // Both values are read when the button is clicked, after the keyboard is hidden,
                // so the latest text is sent.
                updatePassword(
                        passwordVerifier.getFormItemPassword().getFormValue(),
                        passwordVerifier.getFormItemPasswordConfirmation().getFormValue()
                );
            }
        });
        // Sets the initial button state before the user types anything.
        updateSubmitButtonState();
    }

    @Override
    public void onBackPressed() {
        // Back never pops this screen; it runs the logout task, so leaving here ends the session.
        new ApplicationUtils.LogOutAsyncTask(this).execute();
    }

    @Override
    public String getViewModelKey() {
        return AccountUpdatePasswordActivity.class.getSimpleName();
    }

    @Override
    public void onRequestResultReceived(AccountApiStatus accountApiStatus) {
        dismissProgressDialog();
        // CREATED, SUCCESS and ACCEPTED all count as a completed update.
        switch (accountApiStatus.apiStatusCode) {
            case CREATED:
            case SUCCESS:
            case ACCEPTED:
                showInformationDialog(getString(R.string.account_update_password_success_result_message), () -> {
                    // Store user status for update password
                    PreferencesUtils.getInstance().setNeedPasswordUpdate(this, false);

                    // Update password
                    if (PreferencesUtils.getInstance().getUserPassword(this) != null) {
                        // The new password is saved only when a password was already stored, so a
                        // user without a saved password doesn't get one saved now.
                        PreferencesUtils.getInstance().setUserPassword(this, passwordVerifier.getFormItemPassword().getFormValue());
                    }

                    // Go home
                    Router.gotoHome(this);
                });
                break;

            // All errors are managed in super method
            default:
                showInformationDialog(accountApiStatus);
                break;

        }
    }

    // Methods
    private void updatePassword(String password, String passwordConfirmation) {
        showProgressDialog();
        // The progress dialog shown here is dismissed in onRequestResultReceived, whatever status
        // comes back.
        performWsRequest(userWebServiceClientAdapter -> userWebServiceClientAdapter.updatePassword(password, passwordConfirmation));
    }

    private void updateSubmitButtonState() {
        if (passwordVerifier != null) {
            updatePasswordButton.setEnabled(
                    passwordVerifier.arePasswordFieldsValid() &&
                            passwordVerifier.arePasswordEquals()
            );
        }
    }

    @Override
    public void onFormItemField(String text) {
        // FormItemWidget text watchers call this on every change when the hosting context
        // implements IFormItemWidget, so each keystroke re-evaluates the button.
        updateSubmitButtonState();
    }

}
