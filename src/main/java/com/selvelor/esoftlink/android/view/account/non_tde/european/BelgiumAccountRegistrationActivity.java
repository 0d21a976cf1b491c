/*
 * Belgian variant of the account registration screen. It hides the PRM fields and marks that field
 * as always valid. It shows a confirmation message that opens a support email when tapped. It
 * supplies the Belgian phone check, a four-character zip code length and the "belgian_user" type
 * used when the registration object is built. Each override is a hook called by the base
 * registration flow.
 */
package com.selvelor.esoftlink.android.view.account.non_tde.european;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.account.AccountRegistration;
import com.selvelor.esoftlink.android.utils.CommunicationUtils;
import com.selvelor.esoftlink.android.view.account.non_tde.AccountRegistrationActivity;
import com.selvelor.esoftlink.android.view.account.non_tde.FormAddress;
import com.selvelor.esoftlink.android.view.account.widget.FormChecker;
import com.selvelor.esoftlink.android.view.account.widget.FormItemWidget;

public class BelgiumAccountRegistrationActivity extends AccountRegistrationActivity {

    // Static properties
    private static final String USER_TYPE_BELGIAN = "belgian_user";
    private static final int ZIP_CODE_LENGTH_BELGIUM = 4;

    // Overridden methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hidden PRM fields can't be filled in, so isFormItemValid below reports the PRM field as
        // valid and it never blocks the form.
        formItemPrm.setVisibility(View.GONE);
        formItemPrmInfo.setVisibility(View.GONE);

        TextView confirmationMessage = findViewById(R.id.registration_non_tde_confirmation_message);
        // The string resource holds HTML markup, which Html.fromHtml renders as styled text.
        confirmationMessage.setText(Html.fromHtml(getString(R.string.account_registration_client_nontde_confirmation_message)));
        confirmationMessage.setOnClickListener(view -> {
            CommunicationUtils.sendMailTo(this,
                    getString(R.string.support_message_mail_link));
        });
        confirmationMessage.setVisibility(View.VISIBLE);

    }

    @Override
    protected boolean isFormItemValid(FormItemWidget formItemWidget) {
        // Compared by identity with formItemPrm. Null and every other widget go to the base rule.
        if (formItemWidget != null && formItemWidget == formItemPrm) {
            return true;
        } else {
            return super.isFormItemValid(formItemWidget);
        }
    }

    @Override
    protected AccountRegistration generateAccountRegistration(FormAddress formAddress, boolean isPrmValid) {
        // Same fields as the base form, with the fixed Belgian user type and the caller's
        // isPrmValid passed through unchanged.
        return AccountRegistration.fromUserType(
                formItemName.getFormValue(),
                formItemFirstName.getFormValue(),
                formItemPhone.getFormValue(),
                formItemEmail.getFormValue(),
                formAddress.address1,
                formAddress.address2,
                formAddress.zipCode,
                formAddress.city,
                passwordVerifier.getFormItemPassword().getFormValue(),
                passwordVerifier.getFormItemPasswordConfirmation().getFormValue(),
                USER_TYPE_BELGIAN,
                isPrmValid);
    }

    @Override
    protected FormChecker getPhoneFormChecker() {
        // Only a main check, with no sub checks, so a non-matching number shows just this message.
        // Spaces are stripped before matching because the type name starts with PHONE.
        return FormChecker.of(FormItemWidget.Type.PHONE_BELGIUM, getString(R.string.account_registration_phone_number_not_valid));
    }

    @Override
    protected int getZipCodeLength() {
        return ZIP_CODE_LENGTH_BELGIUM;
    }

}
