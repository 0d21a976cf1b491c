/*
 * Shows a transparent popup that offers to open a tutorial, mark it as seen, or close. newInstance
 * packs the tutorial type and back-press strategy into the arguments, and onViewCreated reads them
 * back, picks the message text and wires three buttons. "See" opens TutorialActivity with both
 * values, "forget" sets the seen flag through TutorialUtils, and close only dismisses, leaving the
 * flag unset so showTutorialWithChoicePopupIfNeeded can offer the tutorial again.
 */
package com.selvelor.esoftlink.android.view.tutorial;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.selvelor.esoftlink.android.R;

public class TutorialChoiceDialogFragment extends DialogFragment {

    /**
     * These keys have the same strings as TutorialActivity's extras, but here they are used only
     * inside this fragment's arguments bundle.
     */
    private static final String EXTRA_TUTORIAL_TYPE_TO_DISPLAY = "TUTORIAL_TYPE_TO_DISPLAY";

    private static final String EXTRA_BACKPRESS = "EXTRA_BACKPRESS";

    public static TutorialChoiceDialogFragment newInstance(TutorialActivity.TutorialType tutorialToDisplay, int backpressStrategy) {
        Bundle arg = new Bundle();
        arg.putSerializable(EXTRA_TUTORIAL_TYPE_TO_DISPLAY, tutorialToDisplay);
        arg.putInt(EXTRA_BACKPRESS, backpressStrategy);
        final TutorialChoiceDialogFragment tutorialDialog = new TutorialChoiceDialogFragment();
        tutorialDialog.setArguments(arg);
        return tutorialDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs before the layout is inflated.
        setDialogTransparent();
        return inflater.inflate(R.layout.fragment_dialog_tutorial_choice, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments no text or listener is set, so none of the buttons do anything.
        if (getArguments() != null) {

            // Bundle extras
            TutorialActivity.TutorialType tutorialToDisplay = (TutorialActivity.TutorialType) getArguments().getSerializable(EXTRA_TUTORIAL_TYPE_TO_DISPLAY);
            // getInt returns 0 when the key is missing, and 0 equals EXTRA_BACKPRESS_START_HOME.
            int backpressStrategy = getArguments().getInt(EXTRA_BACKPRESS);

            // Set message
            TextView textView = view.findViewById(R.id.tuto_message);

            // Only FULL_ENV_IMPACT has its own message; every other type uses the generic text.
            if (tutorialToDisplay == TutorialActivity.TutorialType.FULL_ENV_IMPACT) {

                textView.setText(R.string.tutorial_choice_dialog_message_env_impact);
            } else {

                textView.setText(R.string.tutorial_choice_dialog_message);
            }

            // Set listeners
            view.findViewById(R.id.tuto_button_action_forget)
                    .setOnClickListener(v -> forgetTuto(tutorialToDisplay));

            view.findViewById(R.id.tuto_button_action_see)
                    .setOnClickListener(v -> {
                        // Dismissing with state loss allowed avoids the IllegalStateException that
                        // a plain dismiss throws after the host has saved its state.
                        dismissAllowingStateLoss();
                        startActivity(TutorialActivity.newIntent(getContext(), tutorialToDisplay, backpressStrategy));
                    });

            view.findViewById(R.id.tuto_popup_close)
                    .setOnClickListener(v -> dismissAllowingStateLoss());
        }
    }

    /**
     * Set the dialog to transparent
     */
    private void setDialogTransparent() {

        Dialog dialog = getDialog();
        // getDialog can return null, so each step is guarded.
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(
                        new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        }
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
    }

    /**
     * Make sure user won't see the tutorial again
     */
    private void forgetTuto(TutorialActivity.TutorialType tutorialToDisplay) {

        // Without a context the flag is not saved, but the popup is still dismissed below.
        if (getContext() != null) {

            TutorialUtils.markTutorialAsShown(getContext(), tutorialToDisplay);
        }

        dismissAllowingStateLoss();
    }
}
