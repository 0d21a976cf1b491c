/*
 * Migrates an account from a BP number and a password, gated by acceptance of the terms of
 * service. The submit button is enabled only while the terms box is checked and both fields are
 * valid. A click sends both values through the base class view model, and the result is shown in
 * the base class status dialog.
 */
package com.selvelor.esoftlink.android.view.account.non_tde;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.account.AccountApiStatus;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.view.account.widget.FormItemWidget;

public class AccountMigrationActivity extends AAccountActivity {

    /**
     * Length given to the BP field's input filter.
     */
    private static final int BP_LENGTH = 9;

    private FormItemWidget migrationBp;
    private FormItemWidget migrationPassword;
    private Button migrationButton;
    private CheckBox cguCheckbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_migration);

        configureToolbar(findViewById(R.id.toolbar));

        cguCheckbox = findViewById(R.id.migration_cgu_check);

        migrationPassword = findViewById(R.id.migration_password);
        migrationPassword.setPasswordField();

        migrationBp = findViewById(R.id.migration_bp);
        migrationBp.setInputFilter(BP_LENGTH);

        migrationButton = findViewById(R.id.migration_submit);
        // The click itself does not check validity; it relies on checkActionButtonState having
        // enabled the button.
        migrationButton.setOnClickListener(v -> {
            if (null != migrationBp && null != migrationPassword) {
                migrateAccount(migrationBp.getFormValue(), migrationPassword.getFormValue());
            }
        });

        initCgu();
    }

    @Override
    public String getViewModelKey() {
        return AccountMigrationActivity.class.getSimpleName();
    }

    @Override
    public void onRequestResultReceived(AccountApiStatus requestResult) {
        dismissProgressDialog();
        // Every status uses the base mapping. A success code shows a message whose OK finishes
        // this activity, and any other code shows its message with an OK that only closes the
        // dialog.
        showInformationDialog(requestResult);
    }

    private void migrateAccount(String migrationBp, String migrationPassword) {
        // The progress dialog stays up until onRequestResultReceived dismisses it.
        showProgressDialog();
        performWsRequest(webServiceClient -> webServiceClient.migrateAccount(migrationBp, migrationPassword));
    }

    @Override
    public void onFormItemField(String currentValue) {
        // Rechecks the button after each field change; the checkbox listener set in initCgu covers
        // the remaining input.
        checkActionButtonState(migrationButton, cguCheckbox, migrationPassword, migrationBp);
    }

    private void initCgu() {
        // The terms URL is formatted into the string resource, and the result is rendered as HTML
        // below.
        String cguText = getString(R.string.eligibility_cgu, ConfigApi.getTosUrl());
        TextView textView = findViewById(R.id.migration_cgu);
        textView.setText(Html.fromHtml(cguText));
        // Tapping the text opens the terms URL with a VIEW intent. If no activity can handle it or
        // the launch is refused, the exception is logged through Crashlytics and nothing opens.
        textView.setOnClickListener(v -> {
            try {
                startActivity(new Intent("android.intent.action.VIEW").setData(Uri.parse(ConfigApi.getTosUrl())));
            } catch (SecurityException | ActivityNotFoundException e) {
                Crashlytics.logException(e);
            }
        });

        cguCheckbox.setOnCheckedChangeListener((compoundButton, b) -> checkActionButtonState(migrationButton, cguCheckbox, migrationPassword, migrationBp));
    }

    private void checkActionButtonState(View validateButton, CheckBox cgu, FormItemWidget password, FormItemWidget bp) {
        // If any view is null, the button is left untouched, so a call made before onCreate
        // assigns the fields does nothing.
        if (null != validateButton && null != cgu && null != password && null != bp) {
            validateButton.setEnabled(cgu.isChecked() && password.isFormValid() && bp.isFormValid());
        }
    }
}
