/*
 * Collects an email and a second field value from a form and submits them, together with Wi-Fi
 * details from the launching intent, as an account registration request. newIntent stores the
 * SSID, password and signal strength in the intent, and onCreate reads them back before building
 * the form. The submit button stays disabled until both fields report valid on each field change.
 * A click shows a progress dialog, builds the registration payload and sends it through
 * performWsRequest. onRequestResultReceived then either marks conflicting fields or shows an
 * information dialog whose callback stores a bypass token, opens PairingStepsInfoActivity and
 * finishes.
 */
package com.selvelor.esoftlink.android.view.home_seller.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.account.AccountApiStatus;
import com.selvelor.esoftlink.android.data.account.ErrorStatus;
import com.selvelor.esoftlink.android.data.account.HomeSellerUserAccountRegistration;
import com.selvelor.esoftlink.android.utils.DisplayUtils;
import com.selvelor.esoftlink.android.view.account.non_tde.AAccountActivity;
import com.selvelor.esoftlink.android.view.account.widget.FormChecker;
import com.selvelor.esoftlink.android.view.account.widget.FormItemWidget;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;
import com.selvelor.esoftlink.android.view.home_seller.HomeSellerUtils;
import com.selvelor.esoftlink.android.view.installation.pairing.PairingStepsInfoActivity;

import java.util.List;

/**
 * Activity displaying a form which allows the user to register
 */
public class HomeSellerUserAccountRegistrationActivity extends AAccountActivity {

    // INTENT EXTRAS
    private static final String EXTRA_RSSI = "EXTRA_RSSI";
    private static final String EXTRA_SSID = "EXTRA_SSID";
    private static final String EXTRA_PWD = "EXTRA_PWD";

    // VIEWS
    private FormItemWidget formItemEmail;
    private FormItemWidget formItemPrm;
    private Button registrationButton;
    // ATTRIBUTES
    private int wifiRssi;
    private String wifiSsid;
    private String wifiPassword;

    /**
     * Callers should build the intent here so the extra keys match the ones onCreate reads.
     */
    public static Intent newIntent(Context context, String wifiSsid, String wifiPassword, int rssi) {
        Intent i = new Intent(context, HomeSellerUserAccountRegistrationActivity.class);
        i.putExtra(EXTRA_RSSI, rssi);
        i.putExtra(EXTRA_SSID, wifiSsid);
        i.putExtra(EXTRA_PWD, wifiPassword);
        return i;
    }

    /**
     * Called when activity is being created
     *
     * @param savedInstanceState Bundle containing data supplied by onSaveInstanceState(Bundle) if activity is being re-initialized.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_seller_user_account_registration);

        // Configure sign in toolbar
        configureToolbar((ESoftLinkToolbar) findViewById(R.id.toolbar));

        // retrieve data
        wifiRssi = getIntent().getIntExtra(EXTRA_RSSI, -1);
        wifiSsid = getIntent().getStringExtra(EXTRA_SSID);
        wifiPassword = getIntent().getStringExtra(EXTRA_PWD);

        // Configure form
        configureForm();
    }

    @Override
    public String getViewModelKey() {
        return HomeSellerUserAccountRegistrationActivity.class.getSimpleName();
    }

    /**
     * Method called when the WS request result is received
     *
     * @param accountApiStatus containing data supplied by WS
     */
    @Override
    public void onRequestResultReceived(AccountApiStatus accountApiStatus) {
        // Closes the progress dialog opened in registerNonTdeUser before any result dialog is
        // shown.
        dismissProgressDialog();
        // show popup information
        if (!handleConflictError(accountApiStatus.errorBody)) {
            showInformationDialog(accountApiStatus, () -> {
                HomeSellerUtils.setUserBypassAuthTokenIfPossible(this);
                startActivity(new Intent(this, PairingStepsInfoActivity.class));
                finish();
            });
        }
    }

    /**
     * Handle conflict errors returned by WS.
     *
     * @return true if WS returned a conflict error, else false
     */
    private boolean handleConflictError(List<ErrorStatus> errorList) {
        // A null list returns false, and codes other than 7 and 5 are ignored. For example, codes
        // [7, 5] mark both fields and build "email line\nprm line\n" plus the end part. A
        // duplicated code appends its line twice.
        boolean conflictError = false;
        if (errorList != null) {
            StringBuilder errorMsg = new StringBuilder();
            for (ErrorStatus e : errorList) {
                switch (e.code) {
                    case 7:
                        formItemEmail.showError(getString(R.string.account_registration_send_conflict_email));
                        errorMsg.append(getString(R.string.account_registration_send_conflict_email)).append("\n");
                        conflictError = true;
                        break;

                    case 5:
                        formItemPrm.showError(getString(R.string.account_registration_send_conflict_prm));
                        errorMsg.append(getString(R.string.account_registration_send_conflict_prm)).append("\n");
                        conflictError = true;
                        break;
                }
            }
            if (conflictError) {
                errorMsg.append(getString(R.string.account_registration_send_conflict_end_part));
                showInformationDialog(errorMsg.toString());
            }
        }
        return conflictError;
    }

    /**
     * Called when a form item field changes.
     *
     * @param text to be compared with the registration requirements
     */
    @Override
    public void onFormItemField(String text) {
        // The text argument is not used; the button state is recomputed from both widgets on every
        // change.
        registrationButton.setEnabled(formItemEmail.isFormValid() && formItemPrm.isFormValid());
    }

    /**
     * Function to configure form items.
     */
    private void configureForm() {
        registrationButton = findViewById(R.id.registration_submit);
        registrationButton.setOnClickListener(v -> registerNonTdeUser());
        // Starts disabled so an empty form cannot be submitted before onFormItemField has checked
        // both fields.
        registrationButton.setEnabled(false);

        formItemEmail = findViewById(R.id.registration_form_email);
        formItemEmail.setInputFilter(FormChecker.of(FormItemWidget.Type.EMAIL, getString(R.string.account_registration_wrong_format_email)));

        formItemPrm = findViewById(R.id.registration_form_prm);
        // Unlike the email field, this field gets a numeric argument instead of a FormChecker; its
        // validity is still read through isFormValid.
        formItemPrm.setInputFilter(Integer.valueOf(14));
    }

    /**
     * Send register a new non-TDE user account {@link HomeSellerUserAccountRegistration }
     */
    private void registerNonTdeUser() {
        // The progress dialog opened here is dismissed in onRequestResultReceived.
        showProgressDialog();
        DisplayUtils.hideKeyboard(this);
        // Field values are read when the button is clicked, and the signal strength comes from the
        // intent read in onCreate.
        HomeSellerUserAccountRegistration userAccountRegistration = new HomeSellerUserAccountRegistration(formItemEmail.getFormValue(),
                formItemPrm.getFormValue(), wifiRssi);
        // SSID and password are passed to the adapter call separately rather than inside the
        // registration object.
        performWsRequest(adapter -> adapter.registerNonTdeUserFromHomeSeller(userAccountRegistration, wifiSsid, wifiPassword));
    }
}
