/*
 * Step view that tells the user to switch a device on or off and then continue. show fills in the
 * instruction, the button label and the cycle number. A tap on the button goes to the listener
 * through triggerNextStep.
 */
package com.selvelor.esoftlink.android.view.meter_detection.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.meter_detection.data.MeterDetectionParameters;

public class MeterDetectionActionView extends AMeterDetectionTestView {

    private TextView actionText;
    private TextView actionCycleText;
    private Button actionContinue;

    public MeterDetectionActionView(@NonNull Context context) {
        super(context);
    }

    public MeterDetectionActionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MeterDetectionActionView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void init(Context context) {
        // Inflating with this view as root attaches the layout to it, so the findViewById calls
        // below search that layout.
        View mView = LayoutInflater.from(context)
                .inflate(R.layout.view_meter_detection_action, this);

        actionText = mView.findViewById(R.id.action_text);
        actionCycleText = mView.findViewById(R.id.action_cycle_text);
        actionContinue = mView.findViewById(R.id.action_continue);

        // Each click calls triggerNextStep, which does nothing until configure has set a listener.
        actionContinue.setOnClickListener(view -> triggerNextStep());
    }

    public void show(MeterDetectionParameters.Device device, TurnAction action, int cycle) {
        // ON and OFF are the only actions, so both texts are always set, and device.name is
        // formatted into each string. A null action makes the switch throw.
        switch (action) {
            case ON:
                actionText.setText(getContext().getString(R.string.meter_detection_action_on_title, device.name));
                actionContinue.setText(getContext().getString(R.string.meter_detection_action_on_button, device.name));
                break;
            case OFF:
                actionText.setText(getContext().getString(R.string.meter_detection_action_off_title, device.name));
                actionContinue.setText(getContext().getString(R.string.meter_detection_action_off_button, device.name));
                break;

        }
        // The cycle line is updated for every action. For example, cycle 2 is formatted into the
        // test-cycle string that the other step views also use.
        actionCycleText.setText(getContext().getString(R.string.meter_detection_test_cycle, cycle));
    }

    public enum TurnAction {
        ON, OFF
    }
}
