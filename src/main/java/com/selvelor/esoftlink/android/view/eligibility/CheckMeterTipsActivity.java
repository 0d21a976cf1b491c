/*
 * Shows the meter-finding tip screen and leads to the serial number scan. It fills two text views
 * with the stored subscription's serial number, formatted for the saved subscription type. A
 * headless permission fragment is attached once in onCreate and then reused. The yes button and
 * the grant callback start the scan only when camera and storage permissions are both held. Back
 * returns to the wifi steps screen, and a denial opens the permissions-denied screen; both finish
 * this activity.
 */
package com.selvelor.esoftlink.android.view.eligibility;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.ESoftLinkApplication;
import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.worker.eligibility.EligibilityPhaseWorker;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.PermissionHelperFragmentUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.RegistrationNumberUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.ocr.SerialNumberScanActivity;
import com.selvelor.esoftlink.android.view.permission.PermissionsDeniedActivity;

public class CheckMeterTipsActivity extends AppCompatActivity implements View.OnClickListener, PermissionHelperFragmentUtils.PermissionCallback {

    /**
     * Set in onCreate before any click or permission callback can read it, then kept for the
     * activity's life.
     */
    private PermissionHelperFragmentUtils mPermissionHelperFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility_tip_find_meter);
        initFields();
        // The fragment is looked up by tag first, so a recreated activity reuses the fragment the
        // fragment manager restored instead of adding a second one under the same tag.
        mPermissionHelperFrag = (PermissionHelperFragmentUtils) getSupportFragmentManager().findFragmentByTag("CheckPermissionFragment");
        if (mPermissionHelperFrag == null) {
            mPermissionHelperFrag = PermissionHelperFragmentUtils.newInstance();
            getSupportFragmentManager().beginTransaction().add(mPermissionHelperFrag, "CheckPermissionFragment").commit();
        }
    }

    private void initFields() {
        findViewById(R.id.yes_button).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so the serial number text is reloaded from preferences each
        // time the screen comes back to the foreground.
        TextView message = findViewById(R.id.check_meter_message);
        TextView serialNum = findViewById(R.id.tv_matricule);
        Subscription subscription = PreferencesUtils.getInstance().getSubscription(ESoftLinkApplication.getAppContext());
        // Shown when there is no stored subscription or it has no serial number. Both text views
        // are formatted from this value, so the formatting helpers get this string instead of
        // null.
        String displayableSerialNumber = "???";
        if (subscription != null) {
            if (subscription.getMatricule() != null) {
                displayableSerialNumber = subscription.getMatricule();
            }
        }
        String subscriptionType = PreferencesUtils.getInstance().getSubscriptionType(getApplicationContext());
        message.setText(RegistrationNumberUtils.getDisplayableRegistrationNumberTextForTips(this, displayableSerialNumber, subscriptionType), TextView.BufferType.SPANNABLE);
        serialNum.setText(RegistrationNumberUtils.getRegistrationNumberToDisplayOnLinkyView(this, displayableSerialNumber, subscriptionType), TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.yes_button:
                // The phase is reported on every tap, before the permission check and whatever its
                // result.
                EligibilityUtils.sendEligibilityPhase(EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP05);
                if (mPermissionHelperFrag != null) {
                    // The && stops early, so storage is checked only after camera passes. If
                    // either permission is missing nothing starts here, and the scan can then
                    // start from onPermissionGranted.
                    boolean permissionEnabled = mPermissionHelperFrag.checkPermission(Manifest.permission.CAMERA, true) &&
                            mPermissionHelperFrag.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
                    if (permissionEnabled) {
                        startNextActivity();
                    }
                }
                break;
            default:
                break;
        }
    }

    public void startNextActivity() {
        SerialNumberScanActivity.launchScan(this);
    }

    @Override
    public void onBackPressed() {
        // Back goes explicitly to the wifi steps screen rather than to the back stack. This
        // activity is finished so it is not left underneath.
        startActivity(new Intent(this, CheckWifiStepsActivity.class));
        finish();
    }

    @Override
    public void onPermissionGranted() {
        // Both permissions are checked again, so the scan starts only when camera and storage are
        // both held.
        boolean permissionEnabled = mPermissionHelperFrag.checkPermission(Manifest.permission.CAMERA, true) &&
                mPermissionHelperFrag.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        if (permissionEnabled) {
            startNextActivity();
        }
    }

    @Override
    public void onPermissionDenied() {
        // Any denial leaves the flow for the permissions-denied screen and finishes this activity.
        startActivity(new Intent(this, PermissionsDeniedActivity.class));
        finish();
    }
}
