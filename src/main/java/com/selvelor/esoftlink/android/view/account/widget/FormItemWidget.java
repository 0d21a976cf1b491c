/*
 * Form field view built from a TextInputLayout around an EditText. After inflation a caller sets
 * it up as a checked text field, a fixed-length number field or a password field. Each setup adds
 * text watchers. One checks the text against the regexes of a FormChecker's Types and shows the
 * error on the layout. A shared watcher then forwards the text to the hosting context when it
 * implements IFormItemWidget. isFormValid reads the displayed error, whether the field is empty
 * and the fixed length, so its result reflects the last validation.
 */
package com.selvelor.esoftlink.android.view.account.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.common.EslView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormItemWidget extends EslView {

    public enum Type {
        EMAIL("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+"),
        LATIN("^[A-Za-zÀ-ÿ \"\'-]+$"),
        LATIN_WITH_NUMBER("^[0-9A-Za-zÀ-ÿ \"'-]+$"),
        /**
         * Matches a single digit.
         */
        NUMBER("[0-9]"),
        PASSWORD_ONE_LOWER_CASE_LETTER(".*[a-z].*"),
        PASSWORD_ONE_UPPER_CASE_LETTER(".*[A-Z].*"),
        PASSWORD_ONE_DIGIT(".*\\d.*"),
        PASSWORD_ONE_SPECIAL_CHAR(".*[^a-zA-Z0-9].*"),
        /**
         * Needs 10 to 30 non-whitespace characters, with at least one lower case letter, one upper
         * case letter, one digit and one non-alphanumeric character. For example, "Abcdefgh1!"
         * passes and "abcdefgh1!" fails.
         */
        PASSWORD("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d.*)(?=.*[^a-zA-Z0-9].*)[a-zA-Z0-9\\S]{10,30}$"),
        /**
         * After spaces are stripped, "06 12 34 56 78" becomes "0612345678": a 0, the digit 6, then
         * four pairs of digits, so it matches.
         */
        PHONE_FRANCE("(^((\\+|00)33\\s?|0)[1-7|9](\\s?\\d{2}){4}$)"),
        /**
         * "0412345678" matches through the mobile branch: a 0, a 4, then eight digits. Other
         * leading digits from the list must be followed by exactly seven digits.
         */
        PHONE_BELGIUM("(^((\\+|00)32\\s?|0)((4(\\d{8}))|([12356789](\\d{7})))$)");

        private final String regex;

        Type(String regex) {
            this.regex = regex;
        }
    }

    // Accessor properties
    private EditText editText;
    private TextInputLayout textInputLayout;


    /**
     * Checked against the enum constant name, so every Type whose name starts with PHONE gets a
     * phone keyboard and has spaces stripped before matching.
     */
    private static final String PHONE_START_WITH_REGEX = "PHONE";
    /**
     * Set only by setInputFilter(Integer). When null, isFormValid applies no length rule.
     */
    private Integer formMaxLength;
    /**
     * Stored by applyRegex and read by validateForm. It stays null for fields set up without a
     * checker.
     */
    private FormChecker formChecker;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // Only a hosting context that implements IFormItemWidget is notified. Any other
            // context is not told about edits.
            if (getContext() instanceof IFormItemWidget) {
                ((IFormItemWidget) getContext()).onFormItemField(editable != null ? editable.toString() : null);
            }
        }
    };

    // Constructors
    public FormItemWidget(Context context) {
        super(context);
    }

    public FormItemWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormItemWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Overridden methods
    @Override
    protected void init(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_form_item, this);
        textInputLayout = view.findViewById(R.id.layout_edittext);
        editText = view.findViewById(R.id.edittext);

        // Text and hint attributes defined in XML file
        setText(getStringAttribute(attrs, R.styleable.FormItem, 1));
        // Empty or absent attributes leave the field unchanged, because setText and setHint ignore
        // empty values.
        setHint(getStringAttribute(attrs, R.styleable.FormItem, 0));

        // Default IME options
        setImeActionNext();
    }

    // Methods

    public void setText(String text) {
        // Empty text is ignored, so this cannot clear the field; reset writes to the EditText
        // directly for that.
        if (!TextUtils.isEmpty(text)) {
            editText.setText(text);
        }
    }

    public void setHint(String hint) {
        if (!TextUtils.isEmpty(hint)) {
            textInputLayout.setHint(hint);
        }
    }

    public void setImeActionDone() {
        if (editText != null) {
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
    }

    public void setImeActionNext() {
        if (editText != null) {
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
    }

    @Override
    public void setAutofillHints(String... autofillHints) {
        // Autofill hints need API level 26 or higher. On older devices the call does nothing.
        if (editText != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            editText.setAutofillHints(autofillHints);
        }
    }

    /**
     * Method to set filter on edit text
     *
     * @param formChecker
     */
    public void setInputFilter(FormChecker formChecker) {

        if (editText != null) {
            // formChecker and its main pair must be non-null. The keyboard type is chosen from the
            // main Type: EMAIL gets an email keyboard, PHONE types get a phone keyboard, and all
            // others get plain text.
            if (formChecker.getMainRegex().first == Type.EMAIL) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            } else if (formChecker.getMainRegex().first.name().startsWith(PHONE_START_WITH_REGEX)) {
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
            } else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            applyRegex(formChecker);
        }
    }

    public void setInputFilter(Integer maxLength) {
        if (editText != null) {
            this.formMaxLength = maxLength;
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The first filter restricts characters by the NUMBER pattern and the second caps the
            // length at maxLength, so the field cannot grow past maxLength.
            InputFilter[] inputFilter = new InputFilter[2];
            inputFilter[0] = new RegexInputFilter(Type.NUMBER.regex);
            inputFilter[1] = new InputFilter.LengthFilter(maxLength);
            editText.setFilters(inputFilter);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    // With maxLength 4: "12" shows the wrong-length message formatted with 4,
                    // "1234" clears the error, and empty text also clears it.
                    if (!TextUtils.isEmpty(editable) && formMaxLength != null) {
                        if (editable.length() == formMaxLength) {
                            showError(null);
                        } else
                            showError(getResources().getString(R.string.account_registration_wrong_number_character, formMaxLength));
                    } else {
                        showError(null);
                    }
                }
            });
            // Added after the length watcher, so the host is notified only after the error state
            // has been updated, and an isFormValid call in the callback sees the fresh state.
            editText.addTextChangedListener(textWatcher);
        }
    }

    public void setPasswordField() {
        if (editText != null) {
            textInputLayout.setPasswordVisibilityToggleEnabled(true);
            // The password variation hides the typed characters, and the toggle on the layout lets
            // the user reveal them.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.addTextChangedListener(textWatcher);
        }
    }

    public void setPasswordField(FormChecker formChecker) {
        if (editText != null) {
            setPasswordField();
            applyRegex(formChecker);
        }
    }

    /**
     * errorEnabled follows whether the message is non-empty. The text colour branch below tests
     * only for null, so an empty string turns the error off but still takes the white-text branch.
     */
    public void showError(String error) {
        if (textInputLayout != null) {
            textInputLayout.setErrorEnabled(!TextUtils.isEmpty(error));
            textInputLayout.setError(error);
            if (editText != null) {
                if (error == null) {
                    Drawable background = editText.getBackground();
                    if (background != null) {
                        // Clearing the background colour filter removes any tint applied while the
                        // field was in error.
                        background.clearColorFilter();
                    }
                    editText.setTextColor(getResources().getColor(R.color.brownish_grey));
                } else {
                    editText.setTextColor(getResources().getColor(R.color.white));
                }
            }
        }
    }

    /**
     * True only when no error is displayed, the text is non-empty and, when formMaxLength is above
     * zero, the length matches exactly. It reads the displayed error rather than re-running
     * validation.
     */
    public boolean isFormValid() {
        if (editText != null && textInputLayout != null) {
            boolean validForm = true;
            if (formMaxLength != null && formMaxLength > 0) {
                if (editText.length() != formMaxLength) {
                    validForm = false;
                }
            }
            return TextUtils.isEmpty(textInputLayout.getError()) &&
                    !TextUtils.isEmpty(editText.getText()) &&
                    validForm;
        }
        return false;
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        if (editText != null) {
            editText.addTextChangedListener(textWatcher);
        }

    }

    public void setInputType(int inputType) {
        if (editText != null) {
            editText.setInputType(inputType);
        }
    }

    /**
     * Returns null, not "", for an empty field.
     */
    public String getFormValue() {
        if (editText != null && !TextUtils.isEmpty(editText.getText())) {
            return editText.getText().toString();
        }
        return null;
    }

    public void reset() {
        if (editText != null) {
            // Clearing the text fires the watchers, which treat empty text as error-free;
            // showError(null) then resets the colours in any case.
            editText.setText("");
            showError(null);
        }
    }

    /**
     * Returns the result of validateField: true only when there is a checker, the text is
     * non-empty and it fails the main check. It also updates the displayed error.
     */
    public boolean validateForm() {
        if (formChecker != null && editText != null) {
            return validateField(formChecker, editText.getText());
        }
        return false;
    }


    private void applyRegex(FormChecker formChecker) {
        this.formChecker = formChecker;
        // Each call adds another validating watcher; earlier ones stay attached.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                validateField(formChecker, editable);
            }
        });
        // Added after the validating watcher, so the host's callback runs after the new error is
        // shown.
        editText.addTextChangedListener(textWatcher);
    }

    // Returns true when the entry does not match the main regex
    private boolean validateField(FormChecker formChecker, Editable editable) {
        // Compiled anew on every call.
        Pattern mainPattern = Pattern.compile(formChecker.getMainRegex().first.regex);
        boolean invalidEntry = false;
        String error = null;
        String inputValue = editable == null ? null : editable.toString();
        if (inputValue != null && formChecker.getMainRegex().first.name().startsWith(PHONE_START_WITH_REGEX)) {
            // Spaces are removed for PHONE types only, so a spaced number is checked as one block
            // of digits.
            inputValue = inputValue.replaceAll(" ", "");
        }
        if (!TextUtils.isEmpty(inputValue)) {
            Matcher matcher = mainPattern.matcher(inputValue);
            if (!matcher.matches()) {
                error = formChecker.getMainRegex().second;
                invalidEntry = true;
                // Sub checks run only when the main check fails. Each failing sub check adds its
                // message on a new line. For example, with sub checks for an upper case letter and
                // a digit, "abcdefghij" shows the main message followed by both sub messages.
                if (formChecker.getSubRegex() != null) {
                    for (Pair<Type, String> entry : formChecker.getSubRegex()) {
                        Pattern pattern = Pattern.compile(entry.first.regex);
                        matcher = pattern.matcher(inputValue);
                        if (!matcher.matches()) {
                            error += "\n" + entry.second;
                        }
                    }
                }
                showError(error);
            } else {
                showError(null);
            }

        } else {
            // Empty text shows no error; isFormValid still rejects it because the field is empty.
            showError(null);
        }
        return invalidEntry;
    }
}
