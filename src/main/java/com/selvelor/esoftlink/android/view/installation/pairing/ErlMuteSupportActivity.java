/*
 * Shows an error screen after a failed pairing step. The caller passes an integer case in an
 * intent extra, and initFields turns it into at most one notification report and one message text.
 * The buttons lead to the phone dialer, a FAQ screen, or back to the BLE intro screen. The system
 * back key, the back button and the reset button all go through goToBleIntro. That call brings the
 * intro screen forward and finishes this activity, so the user cannot come back here.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.worker.AtomeNotificationReporterWorker;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

public class ErlMuteSupportActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra key that initFields reads. Its int value picks the message, and any value
     * without a branch there falls through to the default message.
     */
    public static final String EXTRA_ERROR_CASE = "EXTRA_ERROR_CASE";

    /**
     * The codes are not consecutive, and initFields tests the extra against each one in turn, so a
     * new code needs both a constant and a branch there.
     */
    public static final int EXTRA_ERROR_CASE_WRONG_PRM = 1;

    public static final int EXTRA_ERROR_CASE_WRONG_FORMAT_PRM = 2;

    public static final int EXTRA_ERROR_CASE_WRONG_ACCOUNT_PRM = 3;

    public static final int EXTRA_ERROR_CASE_WRONG_SETTING_PRM= 4;

    public static final int EXTRA_ERROR_CASE_ADSC_ALREADY_KNOWN_TDE = 6;

    public static final int EXTRA_ERROR_CASE_ADSC_PRM_NOT_DECODED = 7;

    public static final int EXTRA_ERROR_CASE_PRM_UNKNOWN_ERROR = 10;

    public static final int EXTRA_ERROR_CASE_USER_S_WRONG_PRM = 111;

    public static final int EXTRA_ERROR_CASE_CID_UNKNOWN = 112;

    public static final int EXTRA_ERROR_CASE_CID_OTHER_USER = 113;

    public static final int EXTRA_ERROR_CASE_CID_SWAP = 114;

    public static final int EXTRA_ERROR_CASE_CID_DEFAULT = 115;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_erlmutesupport);
        initFields();
    }

    @Override
    public void onBackPressed() {
        goToBleIntro();
    }

    /**
     * Called from onCreate after setContentView, because the findViewById lookups need the
     * inflated layout. When the extra is absent it reads as -1, which matches no branch, so the
     * default message shows and no notification is sent. For example, a case of 114 reports the
     * swap notification and shows the wrong-subscription message.
     */
    protected void initFields() {
        TextView message = (TextView) findViewById(R.id.erlmutesupport_message);

        Button callButton = (Button) findViewById(R.id.support_button);
        Button resetAtome = (Button) findViewById(R.id.reset_atome);

        callButton.setOnClickListener(this);
        resetAtome.setOnClickListener(this);
        findViewById(R.id.help2).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
       int errorCase = getIntent().getIntExtra(EXTRA_ERROR_CASE,-1);

       if(errorCase == EXTRA_ERROR_CASE_WRONG_PRM){
            AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_WRONG_PRM);
            message.setText(R.string.erlmutesupport_wrong_prm_message);

        } else if(errorCase == EXTRA_ERROR_CASE_WRONG_FORMAT_PRM){
            AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_WRONG_PRM_FORMAT);
            message.setText(R.string.erlmutesupport_prm_wrong_format_message);

       } else if(errorCase == EXTRA_ERROR_CASE_CID_DEFAULT){
            AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_CID_UNKNOWN_OR_ALREADY_ASSOCIATED);
            message.setText(R.string.erlmutesupport_cid_default_error_message);

       } else if(errorCase == EXTRA_ERROR_CASE_USER_S_WRONG_PRM){
            AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_UNKNOWN_ERROR_PRM);
            message.setText(R.string.erlmutesupport_wrong_prm_message);

       } else if(errorCase == EXTRA_ERROR_CASE_CID_SWAP){
            AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_CID_SWAP);
            message.setText(R.string.erlmutesupport_cid_wrong_subscription_message);

       } else if(errorCase == EXTRA_ERROR_CASE_CID_OTHER_USER){
            AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_CID_ALREADY_LINKED);
            message.setText(R.string.erlmutesupport_cid_already_linked_message);

       } else if(errorCase == EXTRA_ERROR_CASE_CID_UNKNOWN){
            AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_CID_UNKNOWN);
            message.setText(R.string.erlmutesupport_cid_unknown_message);

       } else if(errorCase == 13){
           AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_WIFI_DHCP);
           message.setText(R.string.erlmutesupport_dhcp_message);

       } else if(errorCase == 14){
           AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_WIFI_NTP);
           message.setText(R.string.erlmutesupport_ntp_message);

       } else if(errorCase == 16){
           AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_WIFI_DNS);
           message.setText(R.string.erlmutesupport_dns_message);

       } else if(errorCase == 18){
           AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_WIFI_DTLS);
           message.setText(R.string.erlmutesupport_server_message);

       } else if(errorCase == 20){
           AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_WIFI_TIC);
           message.setText(R.string.erlmutesupport_tic_message);

       } else if(errorCase == EXTRA_ERROR_CASE_ADSC_PRM_NOT_DECODED){
            message.setText(R.string.erlmutesupport_prm_adsc_error_format_message);

       } else if(errorCase == EXTRA_ERROR_CASE_ADSC_ALREADY_KNOWN_TDE){
            message.setText(R.string.erlmutesupport_adsc_matches_other_probe_message);

       } else {
           message.setText(R.string.erlmutesupport_default_message);
       }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onClick disables help2 so that a double tap cannot open two FAQ screens. Enabling it
        // again here when the user comes back makes it usable once more.
        findViewById(R.id.help2).setEnabled(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The support number from resources is parsed as the dial URI. ACTION_DIAL only fills
            // in the dialer and does not place the call.
            case R.id.support_button:
                try {
                    startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse(getResources().getString(R.string.support_number))));
                } catch (SecurityException | ActivityNotFoundException e) {
                    // no dialer available: nothing to do
                }
                break;
            // reset_atome and back share one branch, so both leave the same way as the system back
            // key.
            case R.id.reset_atome:
            case R.id.back:
                goToBleIntro();
                break;
            case R.id.help2:
                view.setEnabled(false);
                Intent intent = new Intent(this, SettingsFaqActivity.class);
                // Asks the FAQ screen to expand category id 5, passed as a one-element int array
                // under that extra key.
                intent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});
                startActivity(intent);
                break;
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing intro instance in the task and removes the
     * activities above it, instead of stacking a new one. finish still ends this activity in case
     * it is not above that instance.
     */
    private void goToBleIntro(){
        Intent intent = new Intent(this, BleIntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
