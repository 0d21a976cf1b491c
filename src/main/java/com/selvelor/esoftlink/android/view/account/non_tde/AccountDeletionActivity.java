/*
 * Deletes the user's account after a password is entered. A submit click sends the password
 * through the account view model held by the base class, and the answer comes back to
 * onRequestResultReceived. That method closes the progress dialog and then either routes to login
 * on success or lets the base class turn the status into a message.
 */
package com.selvelor.esoftlink.android.view.account.non_tde;

import android.os.Bundle;
import android.widget.Button;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.account.AccountApiStatus;
import com.selvelor.esoftlink.android.utils.DisplayUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.account.widget.FormItemWidget;

/**
 * Account deletion activity
 *
 */
public class AccountDeletionActivity extends AAccountActivity {

    private FormItemWidget deletionPassword;
    private Button deletionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_deletion);

        configureToolbar(findViewById(R.id.toolbar));

        deletionPassword = findViewById(R.id.deletion_password);
        deletionPassword.setPasswordField();

        deletionButton = findViewById(R.id.deletion_submit);
        deletionButton.setOnClickListener(v -> {
            if (null != deletionPassword) {
                DisplayUtils.hideKeyboard(this);
                deleteAccount(deletionPassword.getFormValue());
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getViewModelKey() {
        // The base class uses this key to fetch the AccountViewModel for this screen.
        return AccountDeletionActivity.class.getSimpleName();
    }

    private void deleteAccount(String password) {
        // The progress dialog stays up until onRequestResultReceived dismisses it.
        showProgressDialog();
        performWsRequest(webServiceClient -> webServiceClient.deleteAccount(password));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestResultReceived(AccountApiStatus requestResult) {
        dismissProgressDialog();
        // Success codes show the deletion message, and its OK button goes to login with the true
        // flag. Any other status uses the base mapping, whose OK button only closes the dialog.
        switch (requestResult.apiStatusCode) {
            case CREATED:
            case SUCCESS:
            case ACCEPTED:
                showInformationDialog(getString(R.string.account_deletion_success_result_message), () -> Router.gotoLogin(AccountDeletionActivity.this, true));
                break;
            default:
                showInformationDialog(requestResult);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFormItemField(String currentValue) {
        // Called on each field change. The button stays enabled only while the password widget
        // reports a valid value. The null checks make a call before onCreate assigns the views do
        // nothing.
        if (null != deletionButton && null != deletionPassword) {
            deletionButton.setEnabled(deletionPassword.isFormValid());
        }
    }
}
