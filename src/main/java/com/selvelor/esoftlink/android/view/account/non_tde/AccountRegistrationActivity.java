/*
 * Runs account registration, starting from a panel that offers either an external web sign-up page
 * or an in-app form for identity, phone, address and credentials. Submitting builds an
 * AccountRegistration and sends it through performWsRequest, and the reply comes back in
 * onRequestResultReceived. The reply either swaps the typed address block for a list of geocoded
 * proposals, marks conflicting fields, or shows a dialog. When the preferences say
 * isNonTdeUserNeedRegistration, the panel is skipped, the credential fields are hidden, and a
 * finished registration stores the profile locally and opens home. Every field edit or proposal
 * click runs updateCreateButtonState, which recomputes isFormValid to enable the submit button.
 */
package com.selvelor.esoftlink.android.view.account.non_tde;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.account.AccountApiStatus;
import com.selvelor.esoftlink.android.data.account.AccountRegistration;
import com.selvelor.esoftlink.android.data.account.AccountRegistrationSuccessBody;
import com.selvelor.esoftlink.android.data.account.ErrorStatus;
import com.selvelor.esoftlink.android.data.api.HttpClientBuilderFactory;
import com.selvelor.esoftlink.android.data.base.ProbeWebServiceClientAdapterBase;
import com.selvelor.esoftlink.android.entity.base.Code;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.DialogUtils;
import com.selvelor.esoftlink.android.utils.DisplayUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.account.widget.FormAddressProposalItem;
import com.selvelor.esoftlink.android.view.account.widget.FormChecker;
import com.selvelor.esoftlink.android.view.account.widget.FormItemWidget;
import com.selvelor.esoftlink.android.view.account.widget.IAddressProposal;
import com.selvelor.esoftlink.android.view.account.widget.PasswordVerifier;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;
import com.selvelor.esoftlink.android.view.home_seller.HomeSellerUtils;

import java.util.ArrayList;
import java.util.List;

public class AccountRegistrationActivity extends AAccountActivity implements IAddressProposal {

    /**
     * Maximum input length given to the PRM field's filter in configureForm.
     */
    public static final int PRM_LENGTH = 14;
    public static final int ZIP_CODE_LENGTH_FRANCE = 5;
    /**
     * Error codes that handleConflictError matches inside a CONFLICT reply; each one maps to one
     * form field.
     */
    public static final int STATUS_CODE_CONFLICT_PRM = 5;
    public static final int STATUS_CODE_CONFLICT_EMAIL = 7;

    private static final int STATUS_CODE_CONFLICT_PHONE = 8;

    private ScrollView layoutChoice;
    private LinearLayout layoutForm;
    private Button registrationButton;
    private LinearLayout layoutAddress;
    private LinearLayout layoutAddressProposal;
    private LinearLayout layoutAddressProposalContent;
    private List<FormAddressProposalItem> addressProposalItems;
    /**
     * Typed address from the last submit made while the manual address block was visible, compared
     * on the next submit to decide addressNotFound; cleared when a submit picks from proposals.
     */
    private FormAddress previousUserFormAddress = null;
    // The address last sent: the proposal chosen, or else the one typed.
    private FormAddress sentFormAddress;
    private ScrollView layoutScrollViewForm;
    /**
     * Set by the "can't find address" button and cleared whenever new proposals arrive, so
     * addressNotFound can only be sent after an explicit click followed by a resubmission.
     */
    private boolean hasUserClickOnAddressNotFound = false;

    protected PasswordVerifier passwordVerifier;
    protected FormItemWidget formItemPrm;
    protected ImageView formItemPrmInfo;

    @SuppressWarnings("squid:MaximumInheritanceDepth")
    protected FormItemWidget formItemName;
    protected FormItemWidget formItemFirstName;
    protected FormItemWidget formItemPhone;
    protected FormItemWidget formItemAddress1;
    protected FormItemWidget formItemAddress2;
    protected FormItemWidget formItemZipCode;
    protected FormItemWidget formItemCity;
    protected FormItemWidget formItemEmail;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_registration);
        final ESoftLinkToolbar eSoftLinkToolbar = findViewById(R.id.toolbar);
        configureToolbar(eSoftLinkToolbar);
        layoutChoice = findViewById(R.id.registration_layout_choice);
        layoutForm = findViewById(R.id.registration_layout_form);
        layoutAddress = findViewById(R.id.registration_layout_address);
        layoutAddressProposal = findViewById(R.id.registration_layout_address_proposal);
        layoutAddressProposalContent = findViewById(R.id.registration_layout_address_proposal_content);
        registrationButton = findViewById(R.id.registration_submit);
        layoutScrollViewForm = findViewById(R.id.registration_scroll_layout_form);

        // By default
        layoutChoice.setVisibility(View.VISIBLE);
        layoutForm.setVisibility(View.GONE);

        // Binds every form field used by the listeners below and by isFormValid, and hides the
        // credential fields in the preference-driven mode.
        configureForm();

        // Opens the register_url resource in an external viewer; a missing handler or a
        // SecurityException is logged instead of crashing the screen.
        findViewById(R.id.registration_to_tde).setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(getResources().getString(R.string.register_url))));
            } catch (@NonNull SecurityException | ActivityNotFoundException error) {
                Crashlytics.logException(error);
            }
        });

        // Before the in-app form is shown, drops any seller auth token and the HTTP client's
        // stored cookies.
        findViewById(R.id.registration_non_tde).setOnClickListener(v -> {
            HomeSellerUtils.resetHomeSellerAuthTokenIfPossible(this);
            HttpClientBuilderFactory.INSTANCE.clearCookies(this);
            layoutChoice.setVisibility(View.GONE);
            layoutForm.setVisibility(View.VISIBLE);
        });

        registrationButton.setOnClickListener(v -> registerUser());

        // Throws away the current proposals and the typed address, returns to the manual block,
        // and raises the flag, so submitting the same address twice after this sends
        // addressNotFound = true.
        findViewById(R.id.registration_cant_find_address).setOnClickListener(v -> {
            if (addressProposalItems != null) {
                addressProposalItems.clear();
            }
            layoutAddressProposalContent.removeAllViews();
            // The fields are emptied, so the button is disabled until the address is typed again.
            formItemAddress1.reset();
            formItemAddress2.reset();
            formItemZipCode.reset();
            formItemCity.reset();
            layoutAddress.setVisibility(View.VISIBLE);
            layoutAddressProposal.setVisibility(View.GONE);
            hasUserClickOnAddressNotFound = true;
            updateCreateButtonState();
        });

        // Preference-driven mode: the user goes straight to the form with its own title and button
        // label, and up navigation is removed; onBackPressed sends them to login instead.
        if (PreferencesUtils.getInstance().isNonTdeUserNeedRegistration(this)) {
            layoutChoice.setVisibility(View.GONE);
            layoutForm.setVisibility(View.VISIBLE);
            eSoftLinkToolbar.setTitle(getString(R.string.registration_non_tde_vad_form_title));
            registrationButton.setText(R.string.registration_non_tde_vad_form_button);
            eSoftLinkToolbar.removeTitleMargins();
            disableUpNavigation();
        } else {
            layoutChoice.setVisibility(View.VISIBLE);
            layoutForm.setVisibility(View.GONE);
        }

    }

    @Override
    public void onBackPressed() {
        // Back navigation follows the same preference as onCreate, leaving for login rather than
        // returning to a previous screen.
        if (PreferencesUtils.getInstance().isNonTdeUserNeedRegistration(this)) {
            Router.gotoLogin(this, true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public String getViewModelKey() {
        return AccountRegistrationActivity.class.getSimpleName();
    }

    @Override
    public void onRequestResultReceived(@NonNull final AccountApiStatus result) {
        dismissProgressDialog();

        // A non-null address list means the server wants the user to pick one. An empty list still
        // switches to the proposal block with no items, so the button stays disabled until "can't
        // find address" is used.
        if (result.successBody != null && ((AccountRegistrationSuccessBody) result.successBody).addresses != null) {
            hasUserClickOnAddressNotFound = false;
            runOnUiThread(() -> showAddressesProposal(((AccountRegistrationSuccessBody) result.successBody).addresses));
        } else {
            // A CONFLICT status counts as handled only when handleConflictError found at least one
            // known code; otherwise it falls through to the generic dialog below.
            if (result.apiStatusCode == Code.CONFLICT
                    && handleConflictError(result.errorBody)) {
                // Nothing to do right now!
            } else {
                // Once the dialog is acknowledged, stores names, phone and the formatted
                // sentFormAddress (the chosen proposal if there was one, not the typed fields),
                // clears the registration flag and opens home.
                if (PreferencesUtils.getInstance().isNonTdeUserNeedRegistration(this)) {
                    showInformationDialog(result, () -> {
                        PreferencesUtils.getInstance().setUserFirstName(this, formItemFirstName.getFormValue());
                        PreferencesUtils.getInstance().setUserLastName(this, formItemName.getFormValue());
                        PreferencesUtils.getInstance().setUserPhone(this, formItemPhone.getFormValue());
                        PreferencesUtils.getInstance().setUserAddress(this, ProbeWebServiceClientAdapterBase.getDisplayableUserProfileAddress(
                            sentFormAddress.address1,
                            sentFormAddress.address2,
                            sentFormAddress.zipCode,
                            sentFormAddress.city,
                            null).toString());
                        PreferencesUtils.getInstance().setNonTdeUserNeedRegistration(this, false);
                        Router.gotoHome(this);
                    });
                } else {
                    showInformationDialog(result);
                }
            }
        }
    }

    /**
     * Treats a missing widget as invalid, so isFormValid never dereferences null.
     */
    protected boolean isFormItemValid(final FormItemWidget item) {
        return item != null && item.isFormValid();
    }

    /**
     * Reads every field, including email, passwords and PRM, even when they are hidden in the
     * preference-driven mode; only the address comes from the caller.
     */
    protected AccountRegistration generateAccountRegistration(final FormAddress formAddress, final boolean addressNotFound) {
        return AccountRegistration.fromPrm(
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
            formItemPrm.getFormValue(),
            addressNotFound);
    }

    /**
     * Overridable hook that supplies the phone validation rule used by configureForm.
     */
    protected FormChecker getPhoneFormChecker() {
        return FormChecker.of(FormItemWidget.Type.PHONE_FRANCE, getString(R.string.account_registration_phone_number_not_valid));
    }

    /**
     * Marks each recognised conflict on its field and gathers one message line per code, skipping
     * unknown codes. For example, email and phone codes give two lines plus the end part in a
     * single dialog, and the method returns true. A null list or no known code returns false and
     * shows nothing.
     */
    @SuppressWarnings({"squid:S3776", "squid:MethodCyclomaticComplexity"})
    private boolean handleConflictError(final List<ErrorStatus> errors) {
        boolean isDisplayed = false;

        final StringBuilder errorMessage = new StringBuilder();
        if (errors != null) {
            for (ErrorStatus error : errors) {
                switch (error.code) {
                    case STATUS_CODE_CONFLICT_EMAIL:
                        // Set conflict message.
                        formItemEmail.showError(getString(R.string.account_registration_send_conflict_email));
                        errorMessage.append(getString(R.string.account_registration_send_conflict_email)).append("\n");
                        isDisplayed = true;
                        break;
                    case STATUS_CODE_CONFLICT_PRM: // Conflict occurs on PRM, no choice but to display an error on the form
                        // Set conflict message.
                        formItemPrm.showError(getString(R.string.account_registration_send_conflict_prm));
                        errorMessage.append(getString(R.string.account_registration_send_conflict_prm)).append("\n");
                        isDisplayed = true;
                        break;
                    case STATUS_CODE_CONFLICT_PHONE: // Conflict occurs on phone number, no choice but to display an error on the form
                        // Set conflict message.
                        formItemPhone.showError(getString(R.string.account_registration_send_conflict_phone));
                        errorMessage.append(getString(R.string.account_registration_send_conflict_phone)).append("\n");
                        isDisplayed = true;
                        break;
                    default:
                        break;
                }
            }
            if (isDisplayed) {
                errorMessage.append(getString(R.string.account_registration_send_conflict_end_part));
                showInformationDialog(errorMessage.toString());
            }
        }
        return isDisplayed;
    }

    /**
     * Chooses the address to send. When proposals are shown, the checked item replaces the typed
     * fields (the typed fields are kept if none is checked). Otherwise addressNotFound becomes
     * true only for a repeat submission: type A and submit, get proposals, click "can't find",
     * type A again and submit. That gives previous = A, flag true, equal address, so
     * addressNotFound is sent as true.
     */
    private void registerUser() {
        showProgressDialog();
        // Default address (only use if no proposal is available)
        FormAddress formAddress = new FormAddress(
            formItemAddress1.getFormValue(),
            formItemAddress2.getFormValue(),
            formItemZipCode.getFormValue(),
            formItemCity.getFormValue());

        boolean addressNotFound = false;

        // Check if an address is choosed
        if (layoutAddressProposal.getVisibility() == View.VISIBLE) {
            if (addressProposalItems != null) {
                for (final FormAddressProposalItem addressProposalItem : addressProposalItems) {
                    if (addressProposalItem.isChecked()) {
                        formAddress = addressProposalItem.toFormAddress();
                        break;
                    }
                }
            }
            // Forgets the typed address, so a later manual submit cannot count as a repeat of one
            // made before the proposals.
            previousUserFormAddress = null;
        } else {
            // Check is user clicked on "I don't find my address" and check two times the same address
            if (previousUserFormAddress != null
                    && hasUserClickOnAddressNotFound
                    && previousUserFormAddress.isEquals(formAddress)) {
                // Yes, the user clicked on "I don't find my address" then validate the form a second time
                // with the same address (exactly the same)
                addressNotFound = true;
            }

            // Save current user address (in case of next submit to check if same address is filled).
            previousUserFormAddress = formAddress;
        }

        // Kept so the success path in onRequestResultReceived stores exactly the address that was
        // sent.
        sentFormAddress = formAddress;
        final AccountRegistration accountRegistration = generateAccountRegistration(formAddress, addressNotFound);

        DisplayUtils.hideKeyboard(this);
        performWsRequest(adapter -> adapter.registerUser(accountRegistration));
    }

    /**
     * Rebuilds the proposal list from scratch on every reply, replacing earlier items and their
     * checked state, then shows the proposal block in place of the manual one.
     */
    private void showAddressesProposal(
            @NonNull final List<AccountRegistrationSuccessBody.GeoCodeAddress> addresses) {
        addressProposalItems = new ArrayList<>();
        for (AccountRegistrationSuccessBody.GeoCodeAddress address : addresses) {
            final FormAddressProposalItem item = new FormAddressProposalItem(this);
            item.configure(address);
            addressProposalItems.add(item);
        }
        layoutAddressProposalContent.removeAllViews();
        for (final FormAddressProposalItem item : addressProposalItems) {
            layoutAddressProposalContent.addView(item);
        }
        layoutAddress.setVisibility(View.GONE);
        layoutAddressProposal.setVisibility(View.VISIBLE);

        DisplayUtils.hideKeyboard(this);

        // Brings the proposal block into view, since it appears mid-form while the user is likely
        // scrolled to the button.
        layoutScrollViewForm.scrollTo(0, layoutAddressProposal.getTop());

        // Re-evaluates the button because address validity now depends on a proposal being
        // checked.
        updateCreateButtonState();
    }

    /**
     * Binds all form widgets and attaches validation filters. Email, password and PRM are only set
     * up outside the preference-driven mode; in that mode they are hidden and the city field
     * becomes the last field, with the Done action.
     */
    private void configureForm() {
        // Selected fields

        formItemName = findViewById(R.id.registration_form_name);
        formItemName.setInputFilter(FormChecker.of(FormItemWidget.Type.LATIN,
                                                   getString(R.string.account_registration_wrong_format_letters)));

        formItemFirstName = findViewById(R.id.registration_form_firstname);
        formItemFirstName.setInputFilter(FormChecker.of(FormItemWidget.Type.LATIN,
                                                        getString(R.string.account_registration_wrong_format_letters)));

        formItemPhone = findViewById(R.id.registration_form_phone);
        formItemPhone.addTextWatcher(new PhoneNumberFormattingTextWatcher());
        formItemPhone.setInputFilter(getPhoneFormChecker());

        formItemAddress1 = findViewById(R.id.registration_form_address1);
        formItemAddress1.setInputFilter(FormChecker.of(FormItemWidget.Type.LATIN_WITH_NUMBER,
                                                       getString(R.string.account_registration_wrong_format_letters_number)));
        formItemAddress1.setImeActionNext();

        formItemAddress2 = findViewById(R.id.registration_form_address2);
        formItemAddress2.setInputFilter(FormChecker.of(FormItemWidget.Type.LATIN_WITH_NUMBER,
                                                       getString(R.string.account_registration_wrong_format_letters_number)));

        formItemZipCode = findViewById(R.id.registration_form_zipcode);
        // Length filter taken from getZipCodeLength, 5 by default, which subclasses may override.
        formItemZipCode.setInputFilter(getZipCodeLength());

        formItemCity = findViewById(R.id.registration_form_city);
        formItemCity.setInputFilter(FormChecker.of(FormItemWidget.Type.LATIN,
                                                   getString(R.string.account_registration_wrong_format_letters)));

        formItemEmail = findViewById(R.id.registration_form_email);
        final FormItemWidget formItemPassword = findViewById(R.id.registration_form_password1);
        final FormItemWidget formItemPasswordConfirmation = findViewById(R.id.registration_form_password2);
        // The verifier owns both password fields; isFormValid reads them through it rather than
        // through separate fields.
        passwordVerifier = new PasswordVerifier(formItemPassword, formItemPasswordConfirmation);
        formItemPrm = findViewById(R.id.registration_form_prm);
        formItemPrmInfo = findViewById(R.id.registration_form_prm_info);

        if (!PreferencesUtils.getInstance().isNonTdeUserNeedRegistration(this)) {
            formItemEmail.setInputFilter(FormChecker.of(FormItemWidget.Type.EMAIL,
                                                        getString(R.string.account_registration_wrong_format_email)));

            // Re-evaluates the button whenever the two passwords start or stop matching.
            passwordVerifier.init(this, newMatching -> updateCreateButtonState());

            formItemPrm.setInputFilter(PRM_LENGTH);
            formItemPrm.setImeActionDone();
            formItemPrmInfo.setOnClickListener(view -> DialogUtils.showDialog(this,
                                                                              getString(R.string.account_registration_client_nontde_info_prm_title),
                                                                              getString(R.string.account_registration_client_nontde_info_prm_message),
                                                                              getString(R.string.button_ok),
                                                                              null));


            // Autofill hints exist only from API 26, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                formItemName.setAutofillHints(View.AUTOFILL_HINT_NAME);
                formItemFirstName.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
                formItemPhone.setAutofillHints(View.AUTOFILL_HINT_PHONE);
                formItemEmail.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
                formItemAddress1.setAutofillHints(View.AUTOFILL_HINT_POSTAL_ADDRESS);
                formItemZipCode.setAutofillHints(View.AUTOFILL_HINT_POSTAL_CODE);
                formItemPassword.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
                formItemPasswordConfirmation.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
            }
        } else {
            formItemEmail.setVisibility(View.GONE);
            formItemPassword.setVisibility(View.GONE);
            formItemPasswordConfirmation.setVisibility(View.GONE);
            formItemPrm.setVisibility(View.GONE);
            formItemPrmInfo.setVisibility(View.GONE);
            formItemCity.setImeActionDone();
        }
    }

    protected int getZipCodeLength() {
        return ZIP_CODE_LENGTH_FRANCE;
    }

    /**
     * Combines four groups with AND: identity, credentials, address and password equality. In the
     * preference-driven mode the credentials and password groups are forced true, because those
     * fields are hidden.
     */
    @SuppressWarnings({"squid:MethodCyclomaticComplexity", "squid:S3776"})
    private boolean isFormValid() {
        final boolean isFormValidPerson = isFormItemValid(formItemName) && isFormItemValid(formItemFirstName) && isFormItemValid(formItemPhone);
        boolean isFormValidCredentials = passwordVerifier != null
                && isFormItemValid(passwordVerifier.getFormItemPassword())
                && isFormItemValid(passwordVerifier.getFormItemPasswordConfirmation())
                && isFormItemValid(formItemPrm)
                && isFormItemValid(formItemEmail);

        boolean isFormValidAddress = false;

        // Which address rule applies depends on which block is visible: typed fields in the manual
        // block, a checked item in the proposal block.
        if (layoutAddress.getVisibility() == View.VISIBLE) {
            isFormValidAddress = isFormItemValid(formItemAddress1)
                    && isFormItemValid(formItemZipCode)
                    && isFormItemValid(formItemCity);
            if (formItemAddress2 != null) {
                // Address2 is optional: it is only checked when filled.
                if (!TextUtils.isEmpty(formItemAddress2.getFormValue())) {
                    isFormValidAddress = isFormValidAddress && isFormItemValid(formItemAddress2);
                }
            }
        } else {
            // In proposal mode the address counts as valid only once one item is checked; a null
            // or empty list leaves it false.
            if (addressProposalItems != null) {
                for (final FormAddressProposalItem item : addressProposalItems) {
                    if (item.isChecked()) {
                        isFormValidAddress = true;
                        break;
                    }
                }
            }
        }

        boolean isFormValidPasswordsAreEquals = passwordVerifier != null && passwordVerifier.arePasswordEquals();

        if (PreferencesUtils.getInstance().isNonTdeUserNeedRegistration(this)) {
            isFormValidCredentials = true;
            isFormValidPasswordsAreEquals = true;
        }

        return isFormValidPerson
                && isFormValidCredentials
                && isFormValidAddress
                && isFormValidPasswordsAreEquals;
    }

    @Override
    public void onFormItemField(@Nullable String value) {
        updateCreateButtonState();
    }

    /**
     * Works like a radio group that can be cleared. Clicking an unchecked item leaves only that
     * item checked, while clicking the checked item unchecks everything and disables the button.
     */
    @Override
    public void onAddressProposalClicked(@Nullable FormAddressProposalItem item) {
        if (addressProposalItems == null || item == null) {
            return;
        }
        final boolean wasChecked = item.isChecked();
        for (final FormAddressProposalItem it : addressProposalItems) {
            it.setChecked(false);
        }
        item.setChecked(!wasChecked);
        updateCreateButtonState();
    }

    /**
     * Guarded because validation callbacks may fire before the button is bound.
     */
    private void updateCreateButtonState() {
        if (registrationButton != null) {
            registrationButton.setEnabled(isFormValid());
        }
    }
}
