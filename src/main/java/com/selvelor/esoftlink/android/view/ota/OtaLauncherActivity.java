/*
 * Launches a forced Bluetooth firmware update when the screen resumes. It shows a progress dialog
 * and asks the web service, through the OTA adapter, to force the update, then reads the returned
 * status. On a success code it marks the shared installation model as being in OTA mode and opens
 * the pairing steps screen. On a null status or any other code it shows an error dialog whose
 * button closes the screen.
 */
package com.selvelor.esoftlink.android.view.ota;

import android.content.Intent;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.account.SimpleApiStatus;
import com.selvelor.esoftlink.android.data.base.OtaWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;
import com.selvelor.esoftlink.android.entity.base.Code;
import com.selvelor.esoftlink.android.utils.DialogUtils;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.installation.InstallationViewModel;
import com.selvelor.esoftlink.android.view.installation.pairing.PairingStepsInfoActivity;

public class OtaLauncherActivity extends ESoftLinkActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only at creation, so returning to this screen while it is
        // still open sends the request again.
        forceBleOta();
    }

    private void forceBleOta() {
        showProgressDialog(getString(R.string.ota_title), getString(R.string.ota_ble_process_loading));
        EslWebServiceTask.execute(() -> {
            SimpleApiStatus otaApiStatus = new OtaWebServiceClientAdapter(OtaLauncherActivity.this).forceBleOta();
            // The dialog is dismissed before the status is checked, so it closes on both the
            // success and the error path.
            dismissProgressDialog();
            // A null status counts as a failure, the same as any code other than SUCCESS.
            if(otaApiStatus != null && otaApiStatus.apiStatusCode == Code.SUCCESS) {
                startOtaProcess();
            } else {
                showOtaStartProcessError();
            }
        });
    }

    private void startOtaProcess() {
        // runOnUiThread posts the model update and the navigation to the main thread, whatever
        // thread the task lambda runs on.
        runOnUiThread(() ->  {
            InstallationViewModel.INSTANCE.startOta();
            Intent intent = new Intent(OtaLauncherActivity.this, PairingStepsInfoActivity.class);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so going back from the pairing
            // screen does not resume it and start another request.
            finish();
        });
    }

    private void showOtaStartProcessError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showDialog(OtaLauncherActivity.this, getString(R.string.ota_title), getString(R.string.ota_ble_process_error_message), getString(R.string.button_ok), () -> {
                    finish();
                });
            }
        });
    }
}
