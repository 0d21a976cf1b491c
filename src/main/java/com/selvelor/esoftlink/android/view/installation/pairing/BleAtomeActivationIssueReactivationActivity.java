/*
 * Troubleshooting screen that tells the user how to reactivate the Atome. It links to two YouTube
 * videos and passes the progress_steps layout to InstallationViewModel so the step view can change
 * when an OTA is requested. Next moves on to issue step 1 and closes this screen, so the step 1
 * and reactivation screens can send the user back and forth without stacking copies.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.view.installation.InstallationViewModel;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

public class BleAtomeActivationIssueReactivationActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_ble_atome_activation_issue_reactivation);

        initFields();
    }

    protected void initFields() {
        TextView connectLink = findViewById(R.id.connect_link);
        TextView disconnectLink = findViewById(R.id.disconnect_link);

        View nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);
        View back = findViewById(R.id.back);
        back.setOnClickListener(this);
        View help = findViewById(R.id.help);
        help.setOnClickListener(this);

        connectLink.setOnClickListener(this);
        disconnectLink.setOnClickListener(this);

        // Passes the progress_steps container to the shared InstallationViewModel singleton, which
        // decides from its own OTA state what to do with it.
        InstallationViewModel
                .INSTANCE
                .handleStepViewIfOtaRequested(this, (LinearLayout) findViewById(R.id.progress_steps));
    }

    @Override
    public void onClick(View view) {
        Intent currentIntent = null;
        switch (view.getId()) {
            case R.id.back:
                super.onBackPressed();
                break;
            case R.id.next_button:
                currentIntent = new Intent(this, BleAtomeActivationIssueStep1Activity.class);
                startActivity(currentIntent);
                // Finishing after the start keeps this screen out of the back stack; step 1
                // finishes in the same way when it sends the user back here.
                finish();
                break;
            case R.id.help:
                currentIntent = new Intent(this, SettingsFaqActivity.class);
                currentIntent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});
                startActivity(currentIntent);
                break;
            case R.id.connect_link:
                // The two links open different videos: this one uses the shared constant, the
                // other uses a fixed video id written inline.
                ApplicationUtils.watchYoutubeVideo(this, Constants.YOUTUBE_LINK_PLUG_ATOME);
                break;
            case R.id.disconnect_link:
                ApplicationUtils.watchYoutubeVideo(this, "1fxqwaAHBjo");
                break;
        }
    }
}
