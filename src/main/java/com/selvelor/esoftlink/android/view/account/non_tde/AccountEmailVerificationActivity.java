/*
 * Asks the server to send an email verification, then polls until PreferencesUtils no longer
 * reports that email validation is needed, at which point it enables a continue button that leads
 * home. Requests go through the base class view model, and each result arrives in
 * onRequestResultReceived. When the continue area is visible, that method reschedules the poll;
 * otherwise it shows the result dialog. Polling runs on the continue layout's handler, and pending
 * checks are cleared before each new request and each rescheduling.
 */
package com.selvelor.esoftlink.android.view.account.non_tde;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.UserWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.account.AccountApiStatus;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;

public class AccountEmailVerificationActivity extends AAccountActivity {

    /**
     * Delay in milliseconds between two email-verified checks, passed to postDelayed.
     */
    private static final int REFRESH_EMAIL_VERIFIED_DELAY = 3000;


    /**
     * Separates the first onResume, which only hides the continue area, from later ones, which
     * restart the check.
     */
    private boolean firstOnResumeDone = false;
    private RelativeLayout emailContinueLayout;
    private Button emailContinueButton;
    private ProgressBar emailContinueProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_email_verification);

        //init view
        Button emailContinueButton = findViewById(R.id.email_verification_submit);
        emailContinueButton.setOnClickListener(view -> callEmailVerification());

        emailContinueLayout = findViewById(R.id.email_verification_continue_layout);
        this.emailContinueButton = findViewById(R.id.email_verification_continue);
        // updateContinueButtonState enables this button only once validation is no longer needed.
        this.emailContinueButton.setOnClickListener(v -> Router.gotoHome(this));
        emailContinueProgress = findViewById(R.id.email_verification_continue_loading);

        //init logout button
        View logoutButton = findViewById(R.id.email_verification_logout);
        logoutButton.setOnClickListener(v -> ApplicationUtils.logoutUser(this));
    }

    @Override
    public void onFormItemField(String value) {

    }

    @Override
    public String getViewModelKey() {
        return AccountEmailVerificationActivity.class.getSimpleName();
    }

    @Override
    public void onBackPressed() {
        // Back always leads to login with the true flag instead of the previous screen.
        Router.gotoLogin(this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.firstOnResumeDone) {
            updateContinueButtonState();
        } else {
            emailContinueLayout.setVisibility(View.GONE);
        }
        this.firstOnResumeDone = true;
    }

    @Override
    public void onRequestResultReceived(AccountApiStatus requestResult) {
        dismissProgressDialog();
        // A visible continue area means this result comes from a poll, so the check is rescheduled
        // without a dialog. Otherwise the result answers the send request: on a success status the
        // dialog's OK calls updateContinueButtonState, and for other statuses OK only closes the
        // dialog and the continue area stays hidden.
        if (emailContinueLayout.getVisibility() == View.VISIBLE) {
            updateContinueButtonState();
        } else {
            showInformationDialog(requestResult, AccountEmailVerificationActivity.this::updateContinueButtonState);
        }
    }

    public void callEmailVerification() {
        showProgressDialog();
        // Cancelling the pending poll and hiding the continue area first makes
        // onRequestResultReceived treat the coming result as the send response.
        disableBackgroundChecking();
        emailContinueLayout.setVisibility(View.GONE);
        // trigger email validation request
        performWsRequest(UserWebServiceClientAdapter::askForEmailVerification);
    }

    private void updateContinueButtonState() {
        disableBackgroundChecking();
        // poll the email verification state while validation is still needed
        if (PreferencesUtils.getInstance().isEmailValidationNeeded(this)) {
            emailContinueProgress.setVisibility(View.VISIBLE);
            this.emailContinueButton.setEnabled(false);
            this.emailContinueButton.setText(R.string.account_email_verification_loading);
            // Clearing pending callbacks before posting keeps at most one check scheduled.
            emailContinueLayout.getHandler().removeCallbacksAndMessages(null);
            // Each check's result re-enters onRequestResultReceived with the layout visible, and
            // that calls this method again. The loop therefore repeats every 3000 ms while
            // validation is still needed.
            emailContinueLayout.getHandler().postDelayed(() -> performWsRequest(UserWebServiceClientAdapter::checkEmailVerified), REFRESH_EMAIL_VERIFIED_DELAY);
        } else {
            emailContinueProgress.setVisibility(View.GONE);
            this.emailContinueButton.setEnabled(true);
            this.emailContinueButton.setText(R.string.cgu_non_tde_vad_client_validation_button);
        }
        // Shown in both branches, which marks later results as poll results.
        emailContinueLayout.setVisibility(View.VISIBLE);
    }

    private void disableBackgroundChecking() {
        emailContinueLayout.getHandler().removeCallbacksAndMessages(null);
    }
}
