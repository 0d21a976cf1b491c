/*
 * Step view that counts down a wait before the user may continue. show picks the intro or cycle
 * text, then startTimer resets the panel and runs a CountDownTimer that drives the progress bar
 * and the seconds label. When the timer finishes, it shows the check mark and enables the continue
 * button. currentWaitType is set by show and read later by the timer's onFinish.
 */
package com.selvelor.esoftlink.android.view.meter_detection.widgets;

import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.meter_detection.data.MeterDetectionParameters;

public class MeterDetectionTimerView extends AMeterDetectionTestView {

    /**
     * Tick period in milliseconds passed to CountDownTimer, so the label refreshes about ten times
     * a second.
     */
    private static final int REFRESH_INTERVAL = 100;
    /**
     * Milliseconds per second. It scales the input up and turns the remaining milliseconds back
     * into seconds.
     */
    private static final int MILLIS = 1000;
    private static final int ONE_MINUTE = 60;

    private ProgressBar barTimer;
    private TextView textTimer;
    private TextView textCycleTimer;
    private TextView textIntroTimer;
    private ImageView timerCheck;
    private Button timerContinue;
    private CountDownTimer countDownTimer;
    private MeterDetectionTimerView.WaitType currentWaitType;

    public MeterDetectionTimerView(@NonNull Context context) {
        super(context);
    }

    public MeterDetectionTimerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MeterDetectionTimerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void init(Context context) {
        View mView = LayoutInflater.from(context)
                .inflate(R.layout.view_meter_detection_timer, this);

        barTimer = mView.findViewById(R.id.progressBarTimer);
        textTimer = mView.findViewById(R.id.timer_tv);
        textCycleTimer = mView.findViewById(R.id.timer_cycle_text);
        textIntroTimer = mView.findViewById(R.id.timer_intro_text);
        timerCheck = mView.findViewById(R.id.timer_check);
        timerContinue = mView.findViewById(R.id.timer_continue);
    }

    public void show(MeterDetectionParameters.Device device, int timerInSeconds, WaitType waitType, int cycle) {
        // Hidden first so that an INTRO step does not keep the cycle line left by an earlier CYCLE
        // step.
        textCycleTimer.setVisibility(INVISIBLE);

        currentWaitType = waitType;
        switch (currentWaitType) {
            case INTRO:
                // The intro wording depends on the home-seller preference, and both variants
                // format the device name.
                if (PreferencesUtils.getInstance().isHomeSeller(getContext())) {
                    textIntroTimer.setText(getContext().getString(R.string.meter_detection_test_intro_home_seller, device.name));
                } else {
                    textIntroTimer.setText(getContext().getString(R.string.meter_detection_test_intro, device.name));
                }
                break;
            case CYCLE:
                textIntroTimer.setText(getContext().getString(R.string.meter_detection_test_wait));

                textCycleTimer.setText(getContext().getString(R.string.meter_detection_test_cycle, cycle));
                textCycleTimer.setVisibility(VISIBLE);

                break;
        }

        startTimer(timerInSeconds);
    }

    private void startTimer(int timerInSeconds) {
        // Clears what a previous finish left behind: the check mark is hidden, the button disabled
        // and the digits shown again.
        timerCheck.setVisibility(GONE);
        timerContinue.setEnabled(false);
        textTimer.setVisibility(VISIBLE);

        // For example, 30 seconds gives 30000 ms. The product is computed as an int before it is
        // widened to long.
        final long startTime = timerInSeconds * MILLIS;
        // The bar maximum is the whole second count again (30000 / 1000 = 30), so progress is
        // measured in seconds.
        barTimer.setMax((int) (startTime / MILLIS));
        // setMin exists only from API 26; older versions keep the default minimum.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            barTimer.setMin(0);
        }

        countDownTimer = new CountDownTimer(startTime, REFRESH_INTERVAL) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 2950 ms left gives 2 and the label reads 02 for
                // most of the third second. ceil on a whole number leaves it unchanged.
                final long seconds = millisUntilFinished / MILLIS;
                barTimer.setProgress((int) Math.ceil(seconds));
                // Only the seconds within a minute are shown, so 75 s left prints as 15.
                textTimer.setText(String.format("%02d", seconds % ONE_MINUTE));
            }

            @Override
            public void onFinish() {
                textTimer.setVisibility(GONE);
                timerCheck.setVisibility(VISIBLE);

                // Only the CYCLE wait changes its text at the end; INTRO keeps its intro text.
                if (currentWaitType == WaitType.CYCLE) {
                    textIntroTimer.setText(getContext().getString(R.string.meter_detection_test_wait_continue));
                }
                timerContinue.setEnabled(true);
                // The click listener is attached only here, so the button does nothing until the
                // first countdown ends.
                timerContinue.setOnClickListener(view -> triggerNextStep());
            }
        }.start();
    }

    public enum WaitType {
        INTRO, CYCLE
    }
}
