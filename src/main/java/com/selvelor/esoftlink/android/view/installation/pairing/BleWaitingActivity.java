/*
 * Shows a countdown before the next pairing step, measured from a stored installation start time
 * so the wait carries on across leaving and returning. Each resume reads the reconfiguration and
 * new-process flags, sets the bypass link label and restarts the timer. When time runs out, when
 * the remaining time is already used up, or when the bypass link is tapped, gotoNextStep opens the
 * activation screen for the new process or the selector screen otherwise, then finishes.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.FlavorUtil;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class BleWaitingActivity extends AppCompatActivity implements View.OnClickListener {
    ProgressBar barTimer;
    TextView textTimer;
    CountDownTimer countDownTimer;
    private boolean isNewProcess;
    private boolean isReconfigurationProcess;
    private TextView link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_blewaiting);
        barTimer = (ProgressBar) findViewById(R.id.progressBarTimer);
        textTimer = (TextView) findViewById(R.id.timer_tv);
        findViewById(R.id.back).setOnClickListener(this);
        link = findViewById(R.id.bypass_timer_link);
        link.setOnClickListener(this);
        // Link of the help icon
        findViewById(R.id.help).setOnClickListener(v -> Router.showFaqPage(this, new int[]{5}));
    }

    @Override
    public void onResume() {
        super.onResume();
        isReconfigurationProcess = PreferencesUtils.getInstance().getIsReconfigurationProcess(this.getApplicationContext());
        isNewProcess = PreferencesUtils.getInstance().getIsNewInstallationProcessBackendInfo(this.getApplicationContext());

        // Reads the same preference just stored in isNewProcess.
        if (PreferencesUtils.getInstance().getIsNewInstallationProcessBackendInfo(getApplicationContext())) {
            link.setText(R.string.atome_synchronize_white_led);
        } else {
            link.setText(R.string.atome_synchronize_blue_led);
        }

        // Cancels any earlier timer so that two countdowns never tick after a resume.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        startTimer();
    }

    /**
     * For the FR market: reconfiguration with the new process gives 0 ms, reconfiguration with the
     * old process 240000 ms (4 min), a fresh install with the new process 240000 ms, and a fresh
     * install with the old process 480000 ms (8 min). Every other market gets 10 s. A value of 0
     * makes startTimer go straight to the next step.
     */
    private long getTimerDuration() {
        if (FlavorUtil.isFrMarket()) {
            // waiting time in milliseconds, depending on the process
            return isReconfigurationProcess ? (isNewProcess) ? 0 : 240000 : (isNewProcess) ? 240000 : 480000;
        } else {
            return 10000L;
        }
    }

    private void startTimer() {
        DateTime startDate = DateTime.now();
        DateTime dateStartingTime = PreferencesUtils.getInstance().getStartingInstallationTime(getApplicationContext());

        long timerDuration = getTimerDuration();
        // The cast applies before the division, giving a maximum in seconds; for example, 480000
        // becomes 480. Progress is set in seconds left, so the bar drains toward 0.
        barTimer.setMax((int) timerDuration / 1000);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            barTimer.setMin(0);
        }

        if (dateStartingTime != null) {
            // Time already spent is subtracted, while the bar maximum keeps the full length.
            // Example: 480000 ms with a start 300000 ms ago leaves 180000 ms, so the bar starts at
            // 180 of 480. A start 10 minutes ago gives a negative value and moves on at once.
            timerDuration -= new Duration(dateStartingTime, startDate).getMillis();
        }

        if (timerDuration > 0) {
            // Ticks every 500 ms. For example, 185000 ms left gives 185 s, shown as "03:05".
            countDownTimer = new CountDownTimer(timerDuration, 500) {

                public void onTick(long millisUntilFinished) {
                    long secondsLeft = (millisUntilFinished) / 1000;
                    barTimer.setProgress((int) secondsLeft);
                    textTimer.setText(String.format("%02d", secondsLeft / 60) +
                            ":" + String.format("%02d", secondsLeft % 60));

                }

                public void onFinish() {
                    // The countdown has run out, whatever the last tick displayed.
                    gotoNextStep();
                }
            }.start();
        } else {
            gotoNextStep();
        }
    }

    /**
     * Cancels the timer so it cannot trigger again. finish then removes the waiting screen from
     * the back stack.
     */
    private void gotoNextStep() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        Intent nextActivity;
        if (isNewProcess) {
            nextActivity = new Intent(this, BleAtomeActivationActivity.class);
        } else {
            nextActivity = new Intent(this, BleBtSelectorAutoActivity.class);
        }
        startActivity(nextActivity);
        finish();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.bypass_timer_link:
                gotoNextStep();
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Cancelling first keeps onFinish from opening the next screen after the user has left.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        finish();
    }

}
