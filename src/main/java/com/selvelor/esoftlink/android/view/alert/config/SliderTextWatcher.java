package com.selvelor.esoftlink.android.view.alert.config;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

public class SliderTextWatcher implements TextWatcher {

    private final SeekBar seekBar;
    private final EditText editText;
    private final SliderConfigurator sliderConfigurator;
    private final View actionView;
    private String previousString = "";

    public SliderTextWatcher(final SeekBar seekBar, final EditText editText, final SliderConfigurator sliderConfigurator, final View actionView) {
        this.seekBar = seekBar;
        this.editText = editText;
        this.sliderConfigurator = sliderConfigurator;
        this.actionView = actionView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        previousString = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            if (!TextUtils.isEmpty(s)) {
                int newValue = Integer.parseInt(s.toString());
                if (newValue > 0 && newValue > sliderConfigurator.getMaximumValue()) {
                    // Restore the previous text without triggering this watcher again
                    editText.removeTextChangedListener(this);
                    s.clear();
                    s.append(previousString);
                    editText.addTextChangedListener(this);
                    newValue = Integer.parseInt(previousString);
                }
                seekBar.setProgress(sliderConfigurator.getProgressForValue(newValue));
                actionView.setEnabled(true);
            } else {
                actionView.setEnabled(false);
            }
        }
        catch (Exception ex)
        {
            seekBar.setProgress(0);
            ex.printStackTrace();
        }
    }
}
