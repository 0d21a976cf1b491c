/*
 * Base dialog fragment for alert popups. Callers set the title and alert adapter before the dialog
 * is built, and onCreate takes the target fragment as the listener that will receive the chosen
 * value. onCreateDialog here builds a plain dialog with only that title, and subclasses override
 * it to add their own content.
 */
package com.selvelor.esoftlink.android.view.alert.popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.selvelor.esoftlink.android.view.alert.preferences.ManageAlertFragment;

public class AlertPopup extends DialogFragment {

    protected ManageAlertFragment.AlertAdapter alertAdapter;

    protected AlertPopupCloseListener callback;

    protected String dialogTitle;

    protected boolean isShowing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The target fragment must be set before creation; a null target passes the cast and
            // leaves callback null, while any other non-listener fragment is rethrown with a
            // clearer message.
            callback = (AlertPopupCloseListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling Fragment must implement AlertPopupCloseListener");
        }

    }

    public interface AlertPopupCloseListener {
        void onFinishAlertPopup(int preferenceId, int value);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(dialogTitle);

        return builder.create();
    }

    public void setAlertAdapter(ManageAlertFragment.AlertAdapter alertAdapter) {
        this.alertAdapter = alertAdapter;
    }

    public void setTitle(String title) {
        dialogTitle = title;
    }

    public boolean isShowing() {
        return isShowing;
    }
}
