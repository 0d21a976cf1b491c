/*
 * Lets the user request a password reset by email. Typing strips spaces and enables the reset
 * button only when the text matches the email pattern. A click copies the text into email and
 * starts PasswordResetter, which shows a progress dialog and calls the adapter's resetPassword in
 * the background. On success it routes to login; on failure it shows a login error dialog built
 * from the adapter's JSON error. Back, either the button or the system key, also returns to login.
 */
package com.selvelor.esoftlink.android.view.authenticate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.UserWebServiceClientAdapter;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.ErrorUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.utils.TextUtils;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Same email rule as the login screen; the 9-to-10-character identifier is not accepted here.
     */
    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+");
    /**
     * Written on every edit and on each click, then read by the background task through its
     * activity reference.
     */
    private String email;
    private EditText emailEdit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_resetpass);
        initFields();
    }

    /**
     * Starts the login screen explicitly and finishes, rather than relying on the back stack.
     */
    @Override
    public void onBackPressed() {
        Router.gotoLogin(getApplicationContext());
        finish();
    }

    protected void initFields() {

        final TextView title = findViewById(R.id.Title_reset);
        final Button resetButton = findViewById(R.id.resetpass_button);
        final TextView infos = findViewById(R.id.resetpass_message);

        emailEdit = findViewById(R.id.reset_mail);

        resetButton.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        // disablelogin button
        resetButton.setEnabled(false);

        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same stripping as the login fields: setText re-runs the watcher once and the
                // cursor moves to the end.
                String parsed = editable.toString().replaceAll(" ", "");
                if (!editable.toString().equals(parsed)) {
                    emailEdit.setText(parsed);
                    emailEdit.setSelection(parsed.length());
                }
                if (findViewById(R.id.reset_mail) == null) {
                    return;
                }
                enableSubmitButton();
            }
        });
    }

    @Override
    protected void onPause() {
        ErrorUtils.dismissDialog(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // One listener serves both the back view and the reset button, told apart by view id.
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;

            case R.id.resetpass_button:
                email = ((EditText) findViewById(R.id.reset_mail)).getText().toString();
                resetPassword();
                break;

            default:
                break;
        }

    }

    private void resetPassword() {
        PasswordResetter passwordResetter = new PasswordResetter(this);
        passwordResetter.execute();
    }

    /**
     * Static, holding only a weak reference, so the task does not keep the activity alive; each
     * stage checks that the activity still exists and is not finishing.
     */
    private static class PasswordResetter extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog progress;
        private WeakReference<ResetPassActivity> activityReference;
        /**
         * Obtained once in the constructor from the application context; the same instance later
         * supplies getError for the failure message.
         */
        private UserWebServiceClientAdapter userWebServiceClientAdapter;

        PasswordResetter(final ResetPassActivity context) {
            this.activityReference = new WeakReference<>(context);
            userWebServiceClientAdapter =
                    UserWebServiceClientAdapter.getInstance(this.activityReference.get().getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Activity activity = activityReference.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                progress = ProgressDialog.show(activity, activity.getApplicationContext()
                                .getString(R.string.resetpass_progress_title),
                        activity.getApplicationContext()
                                .getString(R.string.resetpass_progress_message));
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Stays -1 when the activity is gone, the device is offline or the email is empty, and
            // onPostExecute treats any negative value as failure.
            Integer errCode = -1;
            Activity activity = activityReference.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (!userWebServiceClientAdapter.isOnline()) {
                    ErrorUtils.showErrorToast(activity, R.string.common_network_error);
                } else {
                    if (!TextUtils.isNullOrEmpty(this.activityReference.get().email)) {
                        errCode = userWebServiceClientAdapter.resetPassword(this.activityReference.get().email);
                    }
                }
            }

            return errCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Activity activity = activityReference.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && result != null) {
                // Zero or more counts as success; a negative value shows the adapter's stored
                // error.
                if (result >= 0) {
                    activityReference.get().resetSuccessful();
                } else {
                    activityReference.get().resetUnsuccessful(userWebServiceClientAdapter.getError());
                }
                progress.dismiss();
            }
        }
    }

    private void enableSubmitButton() {
        email = ((EditText) findViewById(R.id.reset_mail)).getText().toString();
        if (!TextUtils.isNullOrEmpty(email) && (EMAIL_ADDRESS_PATTERN.matcher(email).matches())) {
            findViewById(R.id.resetpass_button).setEnabled(true);
        } else {
            findViewById(R.id.resetpass_button).setEnabled(false);
        }
    }

    /**
     * Routes to login with the extra flag set, and finishes only if the activity is still alive.
     */
    private void resetSuccessful() {
        Router.gotoLogin(getApplicationContext(), true);
        if (!isDestroyed() && !isFinishing()) {
            finish();
        }
    }

    /**
     * The error is expected to be a JSON object with an "errors" string. If it is null or fails to
     * parse, the dialog helper receives an empty message, and parse failures are logged.
     */
    private void resetUnsuccessful(String error) {
        String jsonerrorMessage = "";
        if (error != null) {
            try {
                jsonerrorMessage = new JSONObject(error).getString("errors");
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        }
        ErrorUtils.manageAndDisplayLoginErrorDialog(ResetPassActivity.this, jsonerrorMessage);
    }
}
