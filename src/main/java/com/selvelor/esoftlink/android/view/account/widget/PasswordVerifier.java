package com.selvelor.esoftlink.android.view.account.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;

import com.selvelor.esoftlink.android.R;

import java.util.function.Consumer;

public class PasswordVerifier {

    protected FormItemWidget formItemPassword;
    protected FormItemWidget formItemPasswordConfirmation;

    public PasswordVerifier(final FormItemWidget formItemPassword, final FormItemWidget formItemPasswordConfirmation) {
        this.formItemPassword = formItemPassword;
        this.formItemPasswordConfirmation = formItemPasswordConfirmation;
    }

    public void init(final Context context, final Consumer<Boolean> passwordValidConsumer) {
        configureTextWatcher(context, formItemPassword, true, passwordValidConsumer);
        configureTextWatcher(context, formItemPasswordConfirmation, false, passwordValidConsumer);
    }

    public boolean arePasswordEquals() {
        return formItemPasswordConfirmation != null && formItemPassword != null
                && formItemPasswordConfirmation.getFormValue() != null
                && formItemPasswordConfirmation.getFormValue().equals(formItemPassword.getFormValue());
    }

    public FormItemWidget getFormItemPassword() {
        return formItemPassword;
    }

    public FormItemWidget getFormItemPasswordConfirmation() {
        return formItemPasswordConfirmation;
    }

    public boolean arePasswordFieldsValid() {
        return formItemPassword != null && formItemPasswordConfirmation != null
            && formItemPassword.isFormValid()
            && formItemPasswordConfirmation.isFormValid();
    }

    private void verifyPasswordEquals(final Context context, final Consumer<Boolean> passwordValidConsumer) {
        if (!TextUtils.isEmpty(formItemPassword.getFormValue())
                && formItemPasswordConfirmation.getFormValue() != null
                && !TextUtils.isEmpty(formItemPasswordConfirmation.getFormValue())) {
            if (formItemPassword.getFormValue().equals(formItemPasswordConfirmation.getFormValue())) {
                formItemPassword.validateForm();
                formItemPasswordConfirmation.showError(null);
            } else {
                if (!formItemPassword.validateForm()) {
                    formItemPassword.showError(context.getString(R.string.account_registration_password_different));
                }
                formItemPasswordConfirmation
                        .showError(context.getString(R.string.account_registration_password_different));
            }
        }
        passwordValidConsumer.accept(arePasswordEquals());
    }

    private void configureTextWatcher(final Context context, final FormItemWidget formItemPassword,
            final boolean mainPassword, final Consumer<Boolean> passwordValidConsumer) {
        if (mainPassword) {
            formItemPassword.setPasswordField(FormChecker.of(
                    Pair.create(FormItemWidget.Type.PASSWORD, context.getString(R.string.account_registration_wrong_format_password)),
                    Pair.create(FormItemWidget.Type.PASSWORD_ONE_LOWER_CASE_LETTER, context.getString(R.string.account_registration_password_at_least_one_lower_case)),
                    Pair.create(FormItemWidget.Type.PASSWORD_ONE_UPPER_CASE_LETTER, context.getString(R.string.account_registration_password_at_least_one_upper_case)),
                    Pair.create(FormItemWidget.Type.PASSWORD_ONE_DIGIT, context.getString(R.string.account_registration_password_at_least_one_digit)),
                    Pair.create(FormItemWidget.Type.PASSWORD_ONE_SPECIAL_CHAR, context.getString(R.string.account_registration_password_at_least_one_special_char))
            ));
        } else {
            formItemPassword.setPasswordField();
        }
        formItemPassword.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                verifyPasswordEquals(context, passwordValidConsumer);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
    }
}
