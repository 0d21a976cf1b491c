/*
 * Waiting screen shown while eligibility is pending. It polls on a background thread once per
 * interval until a serial number is stored, then routes home. The polling thread is created in
 * onResume and torn down in onPause, so checks only run while the screen is in the foreground.
 * Back and the logout link both start the logout task.
 */
package com.selvelor.esoftlink.android.view.eligibility;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;

public class WaitEligibilityResponseActivity extends AppCompatActivity implements View.OnClickListener {

    private HandlerThread thread;
    private Handler autoUpdate;
    /**
     * Poll interval in milliseconds; 60000 is one minute, so after onResume at t=0 the checks run
     * at about 60 s, 120 s and so on.
     */
    private int cycleDelayValue = 60000;
    private Runnable runnable = new Runnable() {
        // Runs on the HandlerThread's looper, not on the main thread.
        public void run() {

            // A known serial number means the eligibility has been granted
            if (!PreferencesUtils.getInstance().getSerialNumber((getApplicationContext())).equals("")) {
                Router.gotoHome(WaitEligibilityResponseActivity.this);
            }

            // Clearing pending posts before reposting keeps at most one check queued, including
            // after forceAutoUpdate.
            autoUpdate.removeCallbacksAndMessages(null);

            // onPause sets thread to null, which ends the cycle here instead of reposting.
            if (thread != null) {
                autoUpdate.postDelayed(this, cycleDelayValue);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eligibility_waiteligibilityresponse);

        initView();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, cycleDelayValue);
    }

    @Override
    public void onBackPressed() {
        new ApplicationUtils.LogOutAsyncTask(this).execute();
    }

    /**
     * Drops any pending check and runs one at once. autoUpdate only exists after onResume, so this
     * must be called between onResume and onPause.
     */
    protected void forceAutoUpdate()
    {
        autoUpdate.removeCallbacksAndMessages(null);
        autoUpdate.post(runnable);
    }

    @Override
    public void onResume()  {

        super.onResume();

        // A new thread is made on each resume because onPause quits the previous one.
        thread = new HandlerThread("WaitEligibilityUpdateThread",
                Process.THREAD_PRIORITY_BACKGROUND);

        thread.start();

        autoUpdate = new Handler(thread.getLooper());
        // The first check waits a full interval instead of running at once.
        autoUpdate.postDelayed(runnable, cycleDelayValue);
    }

    @Override
    public void onPause() {

        // Pending checks are removed before the looper quits, so none is left queued.
        autoUpdate.removeCallbacksAndMessages(null);
        thread.quit();
        thread = null;

        super.onPause();
    }


    private void initView() {

        TextView restartEligibility = (TextView) findViewById(R.id.restart_eligibility);
        TextView logoutLink = (TextView) findViewById(R.id.logout_link);

        // The restart link starts hidden and disabled, so it cannot be tapped unless it is made
        // visible and enabled again.
        restartEligibility.setVisibility(View.GONE);
        restartEligibility.setEnabled(false);
        restartEligibility.setOnClickListener(this);

        logoutLink.setOnClickListener(this);

    }

    public void onClick(View v) {

        Intent intent = null;

        switch (v.getId()) {

            case R.id.restart_eligibility:
                intent = new Intent(this, EligibilityCguActivity.class);
                break;

            case R.id.logout_link:
                // The logout link reuses the back-button path, so both of them log out.
                this.onBackPressed();
                break;
        }


        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }
}
