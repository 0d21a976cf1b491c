/*
 * First troubleshooting step, in which the user waits out a countdown before the next button is
 * turned on. Elapsed time is measured from startTime, which is set when the fields are created.
 * Each resume rebuilds the timer from that point, so leaving the screen does not reset the wait.
 * Next leads to step 2 and the link leads back to the reactivation screen; both finish this
 * activity.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.installation.InstallationViewModel;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class BleAtomeActivationIssueStep1Activity extends AppCompatActivity implements View.OnClickListener {

    TextView textTimer;
    ProgressBar barTimer;
    /**
     * Moment the screen was set up; startTimer subtracts the time elapsed since then from the full
     * timeout.
     */
    DateTime startTime;

    /**
     * Holds the most recently started countdown; onResume creates a new one each time.
     */
    CountDownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_ble_atome_activation_issue_step1);
        initFields();
    }

    protected void initFields() {
        View nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);
        View back = findViewById(R.id.back);
        back.setOnClickListener(this);
        View link = findViewById(R.id.link);
        link.setOnClickListener(this);
        View help = findViewById(R.id.help);
        help.setOnClickListener(this);

        barTimer = (ProgressBar) findViewById(R.id.progressBarTimer2);
        textTimer = (TextView) findViewById(R.id.timer_tv2);
        // Taken once in initFields, not in onResume, so the countdown keeps running across pauses.
        startTime = DateTime.now();

        InstallationViewModel
                .INSTANCE
                .handleStepViewIfOtaRequested(this, (LinearLayout) findViewById(R.id.progress_steps));
    }

    @Override
    public void onClick(View view) {
        Intent currentIntent = null;
        switch (view.getId()) {
            case R.id.back:
                this.onBackPressed();
                break;
            case R.id.next_button:
                currentIntent = new Intent(this, BleAtomeActivationIssueStep2Activity.class);
                startActivity(currentIntent);
                finish();
                break;
            case R.id.link:
                currentIntent = new Intent(this, BleAtomeActivationIssueReactivationActivity.class);
                startActivity(currentIntent);
                // Finishes like the next button so this step does not stay in the stack while the
                // reactivation screen is shown.
                finish();
                break;
            case R.id.help:
                currentIntent = new Intent(this, SettingsFaqActivity.class);
                currentIntent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});
                startActivity(currentIntent);
                break;
        }
    }

    /**
     * Start timer
     */
    @Override
    public void onResume() {
        super.onResume();
        startTimer();
    }

    /**
     * Start timer and check if is already in configuration or new process installation and set bar
     */
    private void startTimer() {
        DateTime endTime = DateTime.now();
        boolean isReconfigurationProcess = PreferencesUtils.getInstance().getIsReconfigurationProcess(getApplicationContext());
        boolean isNewInstallationProcessPairedAtomeInfo = PreferencesUtils.getInstance().getIsNewInstallationProcessPairedAtomeInfo(getApplicationContext());
        // Base wait is 4 minutes (240000 ms); when neither the reconfiguration flag nor the
        // paired-Atome flag is set, it is doubled to 480000 ms.
        long timerTimout = 4 * 60000;
        if (!(isReconfigurationProcess || isNewInstallationProcessPairedAtomeInfo)) {
            timerTimout = 2 * timerTimout;
        }

        // The bar counts whole seconds, so its maximum is 240 or 480; the int cast is applied
        // before the division, and both values fit in an int.
        barTimer.setMax((int) timerTimout / 1000);

        // ProgressBar.setMin only exists from API 26 (Android O); older versions already start at
        // 0.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            barTimer.setMin(0);
        }

        if (startTime != null) {
            Duration duration = new Duration(startTime, endTime);
            // Example: with the 240000 ms wait and 60000 ms since startTime, 180000 ms remain and
            // the countdown starts from 3:00.
            timerTimout = timerTimout - duration.getMillis();
        }

        if (timerTimout > 0) {
            // Ticks every 500 ms, so the displayed second is refreshed at least once per second.
            countDownTimer = new CountDownTimer(timerTimout, 500) {
                public void onTick(long millisUntilFinished) {
                    long seconds = (millisUntilFinished / 1000);
                    barTimer.setProgress((int) seconds);
                    // Splits the seconds into two-digit minutes and seconds, e.g. 125 s gives
                    // "02:05".
                    String time = String.format("%02d", (seconds / 60)) + ":" + String.format("%02d", (seconds % 60));
                    textTimer.setText(time);
                }

                public void onFinish() {
                    // The countdown has run out. The final tick may land above 1 s, so the text
                    // is set to "00:00" here and the button is enabled.
                    barTimer.setProgress(0);
                    textTimer.setText("00:00");
                    View nextButton = findViewById(R.id.next_button);
                    nextButton.setEnabled(true);
                }
            }.start();
        } else {
            // The whole wait has already passed since startTime, so no timer is created and the
            // next button is turned on immediately.
            View nextButton = findViewById(R.id.next_button);
            nextButton.setEnabled(true);
        }
    }
}
