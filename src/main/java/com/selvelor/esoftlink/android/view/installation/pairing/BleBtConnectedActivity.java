/*
 * Confirms that the Atome is connected and saves its address as the paired Atome. It picks the
 * message and image from the paired-Atome flag set on the confirmation screen. Next chooses the
 * following step from InstallationViewModel and the user's profile. A link opens a wrong-Atome
 * dialog that can restart manual selection. Back disconnects BLE, while any GATT or ACL disconnect
 * triggers a reconnect to the same address.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.harmony.view.ConnectionActivity;
import com.selvelor.esoftlink.android.utils.ErrorUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.installation.InstallationViewModel;
import com.selvelor.esoftlink.android.view.installation.wifi.AtomeV3WifiAnalyzerActivity;
import com.selvelor.esoftlink.android.view.ota.OtaActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;
import com.tactfactory.esoftlink.android.view.pairing.CustomExceptionHandler;

public class BleBtConnectedActivity extends ConnectionActivity implements View.OnClickListener {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_blebt_connected);
        Thread.setDefaultUncaughtExceptionHandler(
                new CustomExceptionHandler(
                        this,
                        BleBtConnectedActivity.class));
        // deviceAddress is an inherited field, read here after super.onCreate and stored as the
        // paired Atome before the UI is built.
        PreferencesUtils.getInstance().setPairedAtome(this.getApplicationContext(), this.deviceAddress);
        this.initFields();
    }

    @Override
    public void onResume() {
        super.onResume();
        findViewById(R.id.help).setEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void initFields() {

        TextView subtitle = findViewById(R.id.subtitle);
        TextView message = findViewById(R.id.message);
        TextView link = findViewById(R.id.link);

        subtitle.setText(String.format(getString(R.string.atome_blebt_atome_connected_subtitle), deviceName));

        // When the paired-Atome flag is false, the default text and image from the layout are
        // swapped for the old message and the old connection meter image.
        if (!PreferencesUtils.getInstance().getIsNewInstallationProcessPairedAtomeInfo(this.getApplicationContext())) {
            message.setText(R.string.atome_blebt_atome_connected_old_message);
            ImageView img = (ImageView) findViewById(R.id.imageView11);
            img.setImageDrawable(this.getResources().getDrawable(R.drawable.atome_connection_meter_old));
        }

        findViewById(R.id.help).setOnClickListener(BleBtConnectedActivity.this);

        findViewById(R.id.back).setOnClickListener(BleBtConnectedActivity.this);

        findViewById(R.id.next_button).setOnClickListener(BleBtConnectedActivity.this);

        link.setOnClickListener(BleBtConnectedActivity.this);
    }

    @Override
    public void onClick(final View arg0) {
        Intent intent = null;

        switch (arg0.getId()) {
            case R.id.back:

                onBackPressed();

                break;

            case R.id.next_button:

                // Like the confirm screen, this refuses to move on while the inherited
                // isBleNotReachable flag is set; intent stays null, so nothing is launched.
                if (super.isBleNotReachable) {
                    ErrorUtils.showErrorDialog(this, R.string.blewifiselector_bluetooth_error);

                    break;
                }

                // A V3 Atome with an OTA requested goes to OtaActivity. Otherwise a non-V3 Atome
                // with isTdeUser true goes to BleWifiSelectorActivity, and every remaining case
                // goes to AtomeV3WifiAnalyzerActivity.
                if (InstallationViewModel.INSTANCE.isAtomeV3() && InstallationViewModel.INSTANCE.isOtaRequested()) {
                    intent = OtaActivity.newIntent(this, deviceAddress, deviceName, false);
                }
                else {
                    if (!InstallationViewModel.INSTANCE.isAtomeV3() && PreferencesUtils.getInstance().isTdeUser(this)) {
                        intent = new Intent(BleBtConnectedActivity.this, BleWifiSelectorActivity.class);
                    } else {
                        intent = new Intent(BleBtConnectedActivity.this, AtomeV3WifiAnalyzerActivity.class);
                    }
                }
                // Every branch above assigns intent, so the device address and name extras are
                // added to whichever screen was chosen.
                intent.putExtra("device_address", deviceAddress);
                intent.putExtra("device_name",deviceName);

                break;

            case R.id.help:
                // Disabled to stop double launches. It is enabled again in onResume.
                arg0.setEnabled(false);
                intent = new Intent(BleBtConnectedActivity.this, SettingsFaqActivity.class);
                intent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});

                break;

            case R.id.link:
                displayErrorDialog();

                break;

            default:
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Builds the wrong-Atome dialog. Close only dismisses it; "not found" opens the Bluetooth help
     * screen; continue drops the BLE link and restarts manual selection, finishing this screen.
     */
    public void displayErrorDialog() {

        Dialog dialog = new Dialog(BleBtConnectedActivity.this);
        dialog.setContentView(R.layout.dialog_wrong_atome);
        ImageView close_img = (ImageView) dialog.findViewById(R.id.close_img);
        close_img.setOnClickListener(view -> dialog.dismiss());
        Button atomeNotFound = (Button) dialog.findViewById(R.id.atome_not_found_button);
        Button continueDialog = (Button) dialog.findViewById(R.id.continue_button);
        atomeNotFound.setOnClickListener(view -> {
            startActivity(new Intent(BleBtConnectedActivity.this, BleBtHelpActivity.class));
            dialog.dismiss();
        });
        continueDialog.setOnClickListener(view -> {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.disconnect();
            }
            startActivity(new Intent(BleBtConnectedActivity.this, BleBtSelectorManualActivity.class));
            finish();
            dialog.dismiss();
        });
        dialog.show();
        // Sizes the dialog after show() to 90% of the screen width, e.g. 1080 px wide gives 972
        // px, with the height wrapping its content.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout((int) (metrics.widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }


    @Override
    public void onBackPressed() {
        // Disconnects before the base back handling so the link is dropped on the way out of this
        // screen.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
        super.onBackPressed();
    }

    @Override
    protected void receivedGattActionDisconnected(final Intent intent) {
        super.receivedGattActionDisconnected(intent);
        mBluetoothLeService.connect(this.deviceAddress);
    }

    @Override
    protected void receivedActionACLDisconnected(final Intent intent) {
        // An ACL disconnect is handled like a GATT disconnect: base handling first, then a
        // reconnect to deviceAddress.
        super.receivedActionACLDisconnected(intent);
        mBluetoothLeService.connect(this.deviceAddress);
    }

}
