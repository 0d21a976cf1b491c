/*
 * Builds a single-slider alert dialog whose seek bar and text field stay in sync: dragging writes
 * the formatted value into the field, and typing goes through SliderTextWatcher, which also gets
 * the seek bar, configurator and save button. The save button sends the field's integer to the
 * target fragment's listener with the adapter id, hides the keyboard and dismisses the popup. show
 * adds the fragment with a state-loss-tolerant commit instead of the default one.
 */
package com.selvelor.esoftlink.android.view.alert.popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.view.alert.config.SliderConfigurator;
import com.selvelor.esoftlink.android.view.alert.config.SliderTextWatcher;
import com.selvelor.esoftlink.android.view.alert.preferences.ManageAlertFragment;

public class AlertPopupSingleSlider extends AlertPopup {

    private String maxLabel;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Without an adapter, the dialog has no custom title, body or save button.
        if (alertAdapter != null) {
            SliderConfigurator sliderConfigurator = alertAdapter.getSliderConfigurator();

            final View customTitleView = View.inflate(getContext(), R.layout.alert_popup_title, null);
            ((TextView) customTitleView.findViewById(R.id.title)).setText(dialogTitle);

            final View customDialogView = View.inflate(getContext(), R.layout.alert_popup_custom_dialog_single_seekbar, null);
            SeekBar seekBarMax = (SeekBar) customDialogView.findViewById(R.id.seekBar_max);
            EditText maxField = (EditText) customDialogView.findViewById(R.id.seekbar_value_max);
            ImageView keyboardImg = customDialogView.findViewById(R.id.action_keyboard);
            Button positiveButton = customDialogView.findViewById(R.id.positive_button);

            ((TextView) customDialogView.findViewById(R.id.popup_message_max)).setText(maxLabel);
            ((Button) customDialogView.findViewById(R.id.positive_button)).setText(com.selvelor.esoftlink.android.R.string.save_label);

            // One watcher instance is shared, so the seek bar listener can detach and reattach the
            // same object around a drag.
            final SliderTextWatcher textWatcher = new SliderTextWatcher(seekBarMax, maxField, sliderConfigurator, positiveButton);
            configureSeekBar(seekBarMax, maxField, sliderConfigurator, textWatcher);
            // The watcher is attached only after configureSeekBar has written the initial text, so
            // that first setText does not go through it.
            configureManuelTextField(maxField, textWatcher);

            // Clearing the field runs the attached watcher before the keyboard opens, letting the
            // user type a fresh value.
            keyboardImg.setOnClickListener(v -> {
                maxField.setText("");
                showKeyboard(maxField);
            });

            positiveButton.setOnClickListener(v -> {
                isShowing = false;
                // The field text is parsed as a decimal int, so it must hold a plain integer here;
                // Integer.valueOf throws NumberFormatException on empty or non-numeric text.
                callback.onFinishAlertPopup(alertAdapter.getId(), Integer.valueOf(maxField.getText().toString()));
                closeKeyboard();
                dismiss();
            });

            builder.setCustomTitle(customTitleView);
            builder.setView(customDialogView);
        }

        return builder.create();
    }

    /**
     * The cursor is moved to the end of any preset text so typing appends to it.
     */
    private void configureManuelTextField(EditText manualFieldText, TextWatcher textWatcher) {
        if (manualFieldText.getText().length() > 0) {
            manualFieldText.setSelection(manualFieldText.getText().length());
        }

        manualFieldText.addTextChangedListener(textWatcher);
    }

    private void configureSeekBar(SeekBar seekBar, EditText manualFieldText, SliderConfigurator sliderConfigurator, TextWatcher textWatcher) {

        // Progress ranges from 0 to the configurator's max progress, which is a slider position
        // rather than the displayed value.
        seekBar.setMax(sliderConfigurator.getMaxProgress());

        // Moves the bar to its maximum before applying the initial progress.
        seekBar.setProgress(sliderConfigurator.getMaxProgress());

        seekBar.setProgress(sliderConfigurator.getInitialProgress());
        // The field shows the configurator's displayable form of the initial progress, not the raw
        // progress number.
        manualFieldText.setText(sliderConfigurator.getInitialDisplayableProgress());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags rewrite the text; programmatic setProgress calls, such as those
                // from the watcher, are ignored, which avoids a loop between the bar and the
                // field.
                if (fromUser) {
                    final String formattedValue = sliderConfigurator.getDisplayableProgress(progress);
                    manualFieldText.setText(formattedValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The watcher is detached for the whole drag so the text written by
                // onProgressChanged is not fed back into the seek bar; onStopTrackingTouch
                // reattaches it.
                manualFieldText.removeTextChangedListener(textWatcher);
                moveCursorToEnd(manualFieldText);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                moveCursorToEnd(manualFieldText);
                manualFieldText.addTextChangedListener(textWatcher);
            }
        });
    }

    private void moveCursorToEnd(EditText manualFieldText) {
        if (manualFieldText.getText().length() > 0) {
            manualFieldText.setSelection(manualFieldText.getText().length());
        }
    }

    private void showKeyboard(EditText editText) {
        final Context context = getContext();
        if (context != null) {
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the current keyboard state, so this opens the keyboard when it
            // is hidden after focusing the field.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void closeKeyboard() {
        final Context context = getContext();
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        }
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // A null manager makes show do nothing at all.
        if (fragmentManager != null) {
            try {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(this, tag);
                // commitAllowingStateLoss lets the popup be added even after the host has saved
                // its state; an IllegalStateException is logged rather than thrown.
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                Crashlytics.logException(e);
            }
        }
    }

    public void setAlertAdapter(ManageAlertFragment.AlertAdapter alertAdapter) {
        this.alertAdapter = alertAdapter;
    }

    public void setTitle(String title) {
        this.dialogTitle = title;
    }

    public void setMaxLabel(String maxLabel) {
        this.maxLabel = maxLabel;
    }
}
