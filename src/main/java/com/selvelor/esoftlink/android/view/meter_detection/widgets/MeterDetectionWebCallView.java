/*
 * Step view shown while a meter detection web call runs for a device. show writes the message for
 * the call type, with the device name, and the current cycle number. The view has no button, and
 * nothing in it calls triggerNextStep, so the listener set by configure is never reached from
 * here.
 */
package com.selvelor.esoftlink.android.view.meter_detection.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.meter_detection.data.MeterDetectionParameters;

public class MeterDetectionWebCallView extends AMeterDetectionTestView {

    private TextView webcallText;
    private TextView webcallCycleText;

    public MeterDetectionWebCallView(@NonNull Context context) {
        super(context);
    }

    public MeterDetectionWebCallView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MeterDetectionWebCallView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void init(Context context) {
        View mView = LayoutInflater.from(context)
                .inflate(R.layout.view_meter_detection_web_call, this);

        webcallText = mView.findViewById(R.id.webcall_text);
        webcallCycleText = mView.findViewById(R.id.webcall_cycle_text);
    }

    public void show(MeterDetectionParameters.Device device, WebCallType webCallType, int cycle) {
        // METER_DETECTION is the only type, so the message is always set. A null type makes the
        // switch throw.
        switch (webCallType) {
            case METER_DETECTION:
                webcallText.setText(getContext().getString(R.string.meter_detection_web_call_detect, device.name));
                break;
        }

        // The cycle number goes into the same string resource the action and timer views use.
        webcallCycleText.setText(getContext().getString(R.string.meter_detection_test_cycle, cycle));
    }

    public enum WebCallType {
        METER_DETECTION
    }
}
