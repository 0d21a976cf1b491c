package com.selvelor.esoftlink.android.view.account.non_tde;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.arch.core.util.Function;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.UserWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.account.AccountApiStatus;
import com.selvelor.esoftlink.android.view.account.widget.IFormItemWidget;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;

/**
 * Abstract activity for all account activities
 *
 */
public abstract class AAccountActivity extends ESoftLinkActivity implements IFormItemWidget {

    private AccountViewModel accountViewModel;
    private Dialog informationDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key from the subclass gives each account screen its own AccountViewModel instance in
        // this activity's store.
        this.accountViewModel = new ViewModelProvider(this).get(getViewModelKey(), AccountViewModel.class);
        this.accountViewModel.observeAccountApiStatus().observe(this, requestResult -> {
            // Null results are skipped, so subclasses never get a null status.
            if (null != requestResult) {
                onRequestResultReceived(requestResult);
            }
        });
    }

    /**
     * All sub-classes must specify their own ViewModelKey
     *
     * @return the sub-class view model key
     */
    public abstract String getViewModelKey();

    /**
     * Must be implemented by the sub-class to process the request result
     *
     * @param requestResult the account request result
     */
    public abstract void onRequestResultReceived(AccountApiStatus requestResult);

    @Override
    protected void onPause() {
        // Dismissed before pausing so the dialog does not stay attached to a window that may be
        // going away.
        hideInformationDialog();
        super.onPause();
    }

    /**
     * Ask the view model to perform a new ws request
     *
     * @param query the ws request query
     */
    public void performWsRequest(Function<UserWebServiceClientAdapter, AccountApiStatus> query) {
        // A request made before onCreate has set up the view model is dropped silently.
        if (null != this.accountViewModel) {
            this.accountViewModel.performWsCall(query);
        }
    }

    /**
     * Show a method to display request result
     *
     * @param requestResult the request result to format before to send
     */
    protected void showInformationDialog(AccountApiStatus requestResult) {
        // On success, OK closes the activity by default.
        showInformationDialog(requestResult, this::finish);
    }

    /**
     * Show a method to display request result
     *
     * @param requestResult the request result to format before to send
     * @param action        action to perform on ok button
     */
    protected void showInformationDialog(AccountApiStatus requestResult, Runnable action) {
        String messageToDisplay;
        Runnable okAction = action;
        // Only CREATED, SUCCESS and ACCEPTED keep the OK action; every error clears it so the user
        // stays on the form to retry.
        switch (requestResult.apiStatusCode) {
            case CREATED:
            case SUCCESS:
            case ACCEPTED:
                messageToDisplay = getString(R.string.account_registration_send_success);
                break;
            case BAD_REQUEST:
                messageToDisplay = getString(R.string.account_registration_send_bad_request);
                okAction = null;
                break;
            case UNAUTHORIZED:
                messageToDisplay = getString(R.string.account_registration_send_unauthorized);
                okAction = null;
                break;
            case FORBIDDEN:
                messageToDisplay = getString(R.string.account_registration_send_forbidden);
                okAction = null;
                break;
            case CONFLICT:
                messageToDisplay = getString(R.string.account_registration_send_conflict_generic);
                okAction = null;
                break;
            default:
                messageToDisplay = getString(R.string.account_registration_send_fail_unknown);
                okAction = null;
                break;
        }
        showInformationDialog(messageToDisplay, okAction);
    }

    /**
     * Show a method to display request result
     *
     * @param messageToDisplay the request result to format before to send
     */
    protected void showInformationDialog(String messageToDisplay) {
        showInformationDialog(messageToDisplay, null);
    }

    /**
     * Show a method to display request result
     *
     * @param messageToDisplay the request result to format before to send
     * @param action           action to perform on ok button
     */
    protected void showInformationDialog(String messageToDisplay, Runnable action) {
        // Runs on the UI thread because results may arrive from background work.
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(AAccountActivity.this);
            builder.setMessage(messageToDisplay)
                    .setTitle(R.string.alert_information_title)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_ok, (dialog, id) -> {
                        // Cleared before the action runs so that the action can open a new dialog.
                        informationDialog = null;
                        if (action != null) {
                            action.run();
                        }
                    });
            // At most one dialog is shown; a second request while one is open is ignored, message
            // and action included.
            if (null == informationDialog) {
                informationDialog = builder.create();
                informationDialog.show();
            }
        });
    }

    /**
     * Hide the information dialog if exists
     *
     */
    void hideInformationDialog() {
        runOnUiThread(() -> {
            // Dismissing on a finishing or destroyed activity is skipped, but the reference is
            // always reset.
            if (null != informationDialog && !isFinishing() && !isDestroyed()) {
                informationDialog.dismiss();
            }
            informationDialog = null;
        });
    }
}
