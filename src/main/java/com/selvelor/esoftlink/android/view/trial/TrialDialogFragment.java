/*
 * Shows an upsell dialog whose message depends on a TrialType. It has two buttons: one opens the
 * account-creation web page in an external app, and the other starts AccountMigrationActivity. The
 * type and a dismiss flag travel only through the arguments Bundle, which newInstance writes and
 * onViewCreated reads back. The flag decides whether a button closes the dialog before launching
 * its target.
 */
package com.selvelor.esoftlink.android.view.trial;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.view.account.non_tde.AccountMigrationActivity;

public class TrialDialogFragment extends DialogFragment {

    /**
     * Bundle keys written by newInstance and read by onViewCreated. Changing one side alone makes
     * the dialog fall back to the generic message and to buttons that never dismiss.
     */
    private static final String EXTRA_TRIAL_TYPE_TO_DISPLAY = "TRIAL_TYPE_TO_DISPLAY";
    private static final String EXTRA_CAN_BE_DISMISSED = "EXTRA_CAN_BE_DISMISSED";

    public enum TrialType {
        CO2,
        ALERT,
        HOME_COMPARATOR,
        DEFAULT
    }

    /**
     * Each call adds a new fragment tagged with the type name, for example "TrialDialog_ALERT".
     * Nothing here checks for an existing one. commitAllowingStateLoss lets the call succeed after
     * the host has saved its state, but the dialog may then not be restored with it.
     */
    public static void showDialog(@NonNull FragmentManager fragmentManager, @NonNull TrialType trialType, boolean canBeDismissed) {
        final TrialDialogFragment newFragment = newInstance(trialType, canBeDismissed);

        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(newFragment, "TrialDialog_" + trialType.name());
        transaction.commitAllowingStateLoss();
    }

    /**
     * The enum is stored as a Serializable, so the type survives the fragment being recreated from
     * its arguments.
     */
    public static TrialDialogFragment newInstance(@NonNull TrialType trialType,
                                                  boolean canBeDismissed) {
        final Bundle args = new Bundle();
        args.putSerializable(EXTRA_TRIAL_TYPE_TO_DISPLAY, trialType);
        args.putBoolean(EXTRA_CAN_BE_DISMISSED, canBeDismissed);
        TrialDialogFragment tutorialFragment = new TrialDialogFragment();
        tutorialFragment.setArguments(args);
        return tutorialFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Before the content is set, so the window styling applies even with no arguments.
        setDialogTransparent();
        return inflater.inflate(R.layout.fragment_dialog_trial, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments no message is set and neither button gets a listener, so only the
        // inflated layout is shown.
        final Bundle args = getArguments();
        if(args != null) {
            final TrialType trialType = (TrialType) args.getSerializable(EXTRA_TRIAL_TYPE_TO_DISPLAY);
            // A missing flag reads as false. The buttons then launch their target but leave the
            // dialog on screen.
            final boolean canBeDismissed = args.getBoolean(EXTRA_CAN_BE_DISMISSED, false);
            final TrialType trialTypeToDisplay = trialType != null ? trialType : TrialType.DEFAULT;
            final TextView trialMessageText = view.findViewById(R.id.trial_message);

            // Init view
            switch (trialTypeToDisplay){
                case CO2:
                    trialMessageText.setText(R.string.trial_dialog_message_co2);
                    break;
                case ALERT:
                    trialMessageText.setText(R.string.trial_dialog_message_alert);
                    break;
                case HOME_COMPARATOR:
                    trialMessageText.setText(R.string.trial_dialog_message_home_comparator);
                    break;
                case DEFAULT:
                default:
                    trialMessageText.setText(R.string.trial_dialog_message_generic);
                    break;
            }

            // Each lambda captures the flag by value. The flag only governs these two buttons, not
            // back presses or outside taps.
            view.findViewById(R.id.trial_button_action_subscribe).setOnClickListener(onActionClickListener -> subscribeUser(canBeDismissed));
            view.findViewById(R.id.trial_button_action_identify).setOnClickListener(onActionCLickListener -> identifyUser(canBeDismissed));
        }
    }

    /**
     * Removes the title bar and makes the window background transparent, so only what the layout
     * itself draws is visible. getDialog() can be null, and then both window steps are skipped.
     */
    private void setDialogTransparent() {
        final Dialog dialog = getDialog();
        if(dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            final Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        }

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
    }

    /**
     * Opens the account-creation URL from resources in whatever app handles ACTION_VIEW. If no app
     * can handle it, or the launch is refused, the exception is only logged and the user sees
     * nothing happen.
     */
    private void subscribeUser(boolean canBeDismissed) {
        if(canBeDismissed){
            dismissAllowingStateLoss();
        }

        // Open URL
        try {
            startActivity(
                    new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(
                                    getResources()
                                            .getString(R.string.create_account_url))));
        } catch (SecurityException | ActivityNotFoundException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Any exception from starting the migration screen is logged instead of propagating out of the
     * click.
     */
    private void identifyUser(boolean canBeDismissed) {
        if(canBeDismissed){
            dismissAllowingStateLoss();
        }

        try {
            startActivity(new Intent(getContext(), AccountMigrationActivity.class));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
