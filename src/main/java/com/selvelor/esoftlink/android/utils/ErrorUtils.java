/*
 * Shows error dialogs and toasts on an Activity's UI thread, and skips any activity that is null,
 * finishing or destroyed. The static dialog field tracks the last dialog shown. Each show path
 * dismisses it through dismissDialog before storing the new one. manageAndDisplayLoginErrorDialog
 * maps server login messages to string resources and shows them with the private go-to-login
 * variant, whose button routes to the login screen. Activities that implement
 * CloseErrorDialogAction are notified when the button of the action dialog is pressed.
 */
package com.selvelor.esoftlink.android.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.selvelor.esoftlink.android.R;

public class ErrorUtils {

    /**
     * A static field shared by every show method and every activity, so it can refer to a dialog
     * of an activity other than the caller.
     */
    private static AlertDialog dialog;

    public static void showErrorDialog(final Activity context, final int resId) {
        if (context == null || context.isFinishing() || context.isDestroyed()) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(0);
        builder.setMessage(context.getString(resId));
        // The listener is empty: pressing the button only closes the dialog.
        builder.setPositiveButton(context.getString(android.R.string.yes), (dialog, which) -> {
                }
        );
        // Dismissing the old dialog and storing the new one run in the same UI-thread task, so two
        // show calls cannot interleave between those steps.
        context.runOnUiThread(() -> {
            dismissDialog(context);
            dialog = builder.show();
        });
    }

    public static void showErrorDialogWithAction(final Activity context, final int resId) {
        if (context == null || context.isFinishing() || context.isDestroyed()) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(0);
        builder.setMessage(context.getString(resId));
        builder.setPositiveButton(context.getString(android.R.string.yes), (dialogInterface, which) -> {
            // Activities that do not implement the interface only get the dialog closed.
            if (context instanceof ErrorUtils.CloseErrorDialogAction) {
                ((ErrorUtils.CloseErrorDialogAction) context).onDialogClosed();
            }
        });
        // Back presses and outside taps cannot close this dialog, so the button and its callback
        // are the only way out.
        builder.setCancelable(false);
        context.runOnUiThread(() -> {
            dismissDialog(context);
            dialog = builder.show();
        });
    }

    private static void showErrorDialogWithGoToLogin(final Activity context, final int resId) {
        if (context == null || context.isFinishing() || context.isDestroyed()) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(0);
        builder.setMessage(context.getString(resId));
        builder.setPositiveButton(context.getString(android.R.string.yes), (dialog, which) ->
                Router.gotoLogin(context, true));
        context.runOnUiThread(() -> {
            dismissDialog(context);
            dialog = builder.show();
        });
    }

    public static void dismissDialog(Activity context) {
        try {
            // When the condition fails, for example because the dialog is no longer showing or the
            // caller is finishing, the field is left as it is and the caller simply overwrites it.
            if (dialog != null && dialog.isShowing() && context != null && !context.isFinishing() && !context.isDestroyed()) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (IllegalArgumentException e) {
            Crashlytics.logException(e);
        }
    }

    public static void showErrorToast(final Activity context, int resId) {
        showErrorToast(context, resId, 0);
    }

    public static void showErrorToast(final Activity context, int resId, final int duration) {
        if (context == null || context.isFinishing() || context.isDestroyed()) {
            return;
        }
        context.runOnUiThread(() -> ToastUtils.getInstance().showToast(context, resId, duration));
    }

    public static void showErrorToast(final Activity context, final String resIdStr) {
        if (context == null || context.isFinishing() || context.isDestroyed()) {
            return;
        }
        context.runOnUiThread(() -> ToastUtils.getInstance().showToast(context, resIdStr, 0));
    }

    public static void manageAndDisplayLoginErrorDialog(final Activity context, final String errorMessage) {
        if (context == null || context.isFinishing() || context.isDestroyed()) {
            return;
        }
        // Checks run in order and the first match wins. "Login Failed" must match the whole
        // message, ignoring case, while every other check is a case-sensitive substring test. For
        // example, "login failed" maps to invalid credentials, but "Login Failed: timeout" falls
        // through to no_server_response.
        if (!TextUtils.isNullOrEmpty(errorMessage)) {
            if (errorMessage.contains("Missing parameters")) {
                ErrorUtils.showErrorDialogWithGoToLogin(context, R.string.login_missing_parameters);
            } else if (errorMessage.equalsIgnoreCase("Login Failed")) {
                ErrorUtils.showErrorDialogWithGoToLogin(context, R.string.login_invalid_credentials);
            } else if (errorMessage.contains("No valid subscription.")) {
                ErrorUtils.showErrorDialogWithGoToLogin(context, R.string.login_no_valid_subscription);
            } else if (errorMessage.contains("No live data for current user")) {
                ErrorUtils.showErrorDialogWithGoToLogin(context, R.string.liveconsumed_error_nodata);
            } else if (errorMessage.contains("No database")) {
                ErrorUtils.showErrorDialogWithGoToLogin(context, R.string.liveconsumed_error_nodb);
            } else if (errorMessage.contains("Can't connect to database")) {
                ErrorUtils.showErrorDialogWithGoToLogin(context, R.string.liveconsumed_error_dbunreachable);
            } else if (errorMessage.contains("Not an electrical customer")) {
                ErrorUtils.showErrorDialogWithGoToLogin(context, R.string.error_account_gaz);
            } else {
                ErrorUtils.showErrorDialogWithGoToLogin(context, R.string.no_server_response);
            }
        } else {
            // A null or empty message gets the same generic no-response text as an unrecognised
            // one.
            ErrorUtils.showErrorDialogWithGoToLogin(context, R.string.no_server_response);
        }
    }

    /**
     * Implemented by an Activity that wants a callback when the dialog from
     * showErrorDialogWithAction is confirmed.
     */
    public interface CloseErrorDialogAction {
        void onDialogClosed();
    }
}
