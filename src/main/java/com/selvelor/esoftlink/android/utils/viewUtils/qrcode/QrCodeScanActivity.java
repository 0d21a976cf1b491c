/*
 * Hosts a QR scan screen that is started for a result. It passes the target network's SSID to a
 * QrCodeViewModel and returns the first non-empty decoded password to the caller. Callers start it
 * through one of the launchScan overloads, then check for REQUEST_CODE_QR_CODE_SCAN together with
 * RESULT_CODE_SCANNED_PASSWORD when the result comes back.
 */
package com.selvelor.esoftlink.android.utils.viewUtils.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;

public class QrCodeScanActivity extends ESoftLinkActivity {
    public static final String EXTRA_SCANNED_PASSWORD = "EXTRA_SCANNED_PASSWORD";
    private static final String EXTRA_SSID = "QR_CODE_SCAN_EXTRA_SSID";

    public static final int REQUEST_CODE_QR_CODE_SCAN = 7534;
    public static final int RESULT_CODE_SCANNED_PASSWORD = 745;

    public static void launchScan(Activity callerActivity, String ssid){
        Intent callIntent = new Intent(callerActivity, QrCodeScanActivity.class);
        callIntent.putExtra(EXTRA_SSID, ssid);
        callerActivity.startActivityForResult(callIntent, REQUEST_CODE_QR_CODE_SCAN);
    }

    /**
     * Starting through the fragment delivers the result to that fragment's onActivityResult;
     * callerActivity only serves as the Intent's context.
     */
    public static void launchScan(Activity callerActivity, Fragment callerFragment, String ssid){
        Intent callIntent = new Intent(callerActivity, QrCodeScanActivity.class);
        callIntent.putExtra(EXTRA_SSID, ssid);
        callerFragment.startActivityForResult(callIntent, REQUEST_CODE_QR_CODE_SCAN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);
        ESoftLinkToolbar toolbar = findViewById(R.id.toolbar);
        configureToolbar(toolbar);

        // The ViewModel is scoped to this activity, so a QrCodeScanFragment hosted here gets this
        // same instance through requireActivity() and sees the SSID set below.
        QrCodeViewModel qrCodeViewModel = new ViewModelProvider(this).get(QrCodeViewModel.class);
        qrCodeViewModel.setSsid(getIntent().getStringExtra(EXTRA_SSID));
        qrCodeViewModel.observePasswordDecodedLiveData().observe(this, passwordDecoded->{
            // Null or empty values are ignored; the first real password ends the screen with the
            // custom result code 745, not RESULT_OK.
            if(!TextUtils.isEmpty(passwordDecoded)) {
                Intent result = new Intent();
                result.putExtra(EXTRA_SCANNED_PASSWORD, passwordDecoded);
                setResult(RESULT_CODE_SCANNED_PASSWORD, result);
                finish();
            }
        });
    }
}
