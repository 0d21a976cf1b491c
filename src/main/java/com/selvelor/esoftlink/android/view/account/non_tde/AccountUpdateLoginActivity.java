/*
 * Changes the account's login email. The activity reads the new email and a password, sends them
 * through performWsRequest, and handles the reply in onRequestResultReceived. Any success status
 * stores the email in preferences and closes the screen after a dialog. The submit button is
 * enabled only while both fields pass validation, recomputed on every onFormItemField callback.
 */
package com.selvelor.esoftlink.android.view.account.non_tde;

import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.account.AccountApiStatus;
import com.selvelor.esoftlink.android.utils.DisplayUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.account.widget.FormChecker;
import com.selvelor.esoftlink.android.view.account.widget.FormItemWidget;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;

public class AccountUpdateLoginActivity extends AAccountActivity {

    private FormItemWidget updateLoginEmail;
    private FormItemWidget updateLoginPassword;
    private Button updateLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_update_login);

        final ESoftLinkToolbar eSoftLinkToolbar = findViewById(R.id.toolbar);
        configureToolbar(eSoftLinkToolbar);
        updateLoginPassword = findViewById(R.id.update_login_password);
        updateLoginPassword.setPasswordField();
        updateLoginEmail = findViewById(R.id.update_login_email);
        updateLoginEmail.setInputFilter(FormChecker.of(FormItemWidget.Type.EMAIL, getString(R.string.account_registration_wrong_format_email)));
        updateLoginButton = findViewById(R.id.update_login_submit);

        // Hides the keyboard before the progress dialog appears, then sends the current field
        // values.
        updateLoginButton.setOnClickListener(view -> {
            if (updateLoginEmail == null || updateLoginPassword == null) {
                return;
            }
            DisplayUtils.hideKeyboard(this);
            updateLogin(updateLoginEmail.getFormValue(), updateLoginPassword.getFormValue());
        });
    }

    @Override
    public String getViewModelKey() {
        return AccountUpdateLoginActivity.class.getSimpleName();
    }

    @Override
    public void onRequestResultReceived(@NonNull final AccountApiStatus result) {
        dismissProgressDialog();

        // CREATED, SUCCESS and ACCEPTED all count as success. Every other status, errors included,
        // goes to the generic result dialog.
        switch (result.apiStatusCode) {
            case CREATED:// no break
            case SUCCESS: // no break
            case ACCEPTED:
                // The email is read from the field when the reply arrives, not captured at submit
                // time.
                PreferencesUtils.getInstance().setUserEmail(this, updateLoginEmail.getFormValue());
                // The activity finishes only after the user dismisses the success dialog.
                showInformationDialog(getString(R.string.account_update_success_result_message), this::finish);
                break;
            default:
                showInformationDialog(result);
                break;
        }
    }

    private void updateLogin(final String email, final String password) {
        showProgressDialog();
        performWsRequest(adapter -> adapter.updateLogin(email, password));
    }

    @Override
    public void onFormItemField(@Nullable String value) {
        // Fields may be unbound if a callback arrives before onCreate finishes, so the button is
        // left unchanged.
        if (updateLoginButton == null || updateLoginEmail == null || updateLoginPassword == null) {
            return;
        }

        updateLoginButton.setEnabled(updateLoginEmail.isFormValid() && updateLoginPassword.isFormValid());
    }
}
