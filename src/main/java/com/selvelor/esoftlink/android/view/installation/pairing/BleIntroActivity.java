/*
 * Gates the start of Bluetooth pairing on location and Bluetooth being switched on, and decides
 * which installation path comes next. Each resume disables the continue button and runs a
 * background task. The task fetches probe settings from the server, chooses between the new and
 * the old installation process, and saves that choice in preferences. Only after that does
 * continueOnResumeProcess check the location providers and the Bluetooth adapter, tint the GPS and
 * BLE icons primary color or gray, and enable the button. Tapping continue reads the saved choice
 * and a stored starting installation time to pick the next screen. The task is cancelled on pause.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.ProbeWebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.Probe;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.harmony.view.ConnectionActivity;
import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.utils.ErrorUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.installation.InstallationViewModel;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

import java.lang.ref.WeakReference;

public class BleIntroActivity extends ConnectionActivity implements View.OnClickListener {

    private Button next;

    private ImageView imageGps;
    private ImageView imageBle;

    /**
     * The image views display these same drawable objects (see redrawIcons), so later
     * setColorFilter calls on them recolor the icons on screen without setting the images again.
     */
    private Drawable gpsIcon;
    private Drawable bleIcon;
    private int iconColor;
    private int gray;
    /**
     * SRC_ATOP paints the color only over the icon's opaque pixels, so the icon keeps its shape
     * and takes the primary or gray tint.
     */
    private PorterDuffColorFilter iconColorFilter;
    private PorterDuffColorFilter grayFilter;
    /**
     * Holds the task started by the latest onResume, so onPause can cancel it.
     */
    private GetInstallationProcessVersionTask task;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_bleintro);

        this.initFields();
    }


    /**
     * Both icons start gray and the button starts disabled; their real state is set only later,
     * when the task result reaches continueOnResumeProcess.
     */
    protected void initFields() {
        next = (Button) findViewById(R.id.bleintro_continue);
        // When an OTA was requested, the intro text is swapped for the OTA variant; nothing else
        // on the screen changes.
        if (InstallationViewModel.INSTANCE.isOtaRequested()) {
            ((TextView) findViewById(R.id.bleintro_content)).setText(R.string.bleintro_ota_intro);
        }
        imageGps = (ImageView) findViewById(R.id.bleintro_gps);
        imageBle = (ImageView) findViewById(R.id.bleintro_ble);

        //Get default color icons gps bluetooth
        gpsIcon = AppCompatResources.getDrawable(this, R.drawable.ic_gps);
        bleIcon = AppCompatResources.getDrawable(this, R.drawable.ic_ble);
        iconColor = ResourcesCompat.getColor(getResources(), R.color.primaryColor, null);
        gray = ResourcesCompat.getColor(getResources(), R.color.gray, null);
        iconColorFilter = new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        grayFilter = new PorterDuffColorFilter(gray, PorterDuff.Mode.SRC_ATOP);
        bleIcon.setColorFilter(grayFilter);
        gpsIcon.setColorFilter(grayFilter);

        //Set listener
        imageGps.setOnClickListener(this);
        imageBle.setOnClickListener(this);
        next.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);

        //Redraw icons with previous state
        this.redrawIcons();

        // disabled button
        next.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Disabled again on every resume, because an earlier check may have enabled it. It stays
        // disabled until onPostExecute runs continueOnResumeProcess, so a cancelled task or a
        // finishing activity leaves it off.
        next.setEnabled(false);
        // start current work
        task = new GetInstallationProcessVersionTask(this);
        task.execute();
    }

    /**
     * The button ends up enabled only when both the GPS and network providers are on and
     * isBluetoothEnabled returns true. When location is off, Bluetooth is not checked, so the BLE
     * icon keeps whatever tint it had.
     */
    private void continueOnResumeProcess() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A null LocationManager is treated the same as location being off.
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            gpsIcon.setColorFilter(iconColorFilter);
            if (isBluetoothEnabled()) {
                next.setEnabled(true);
                bleIcon.setColorFilter(iconColorFilter);
            } else {
                next.setEnabled(false);
                bleIcon.setColorFilter(grayFilter);
            }
        } else {
            showDialogLocation();
            next.setEnabled(false);
            gpsIcon.setColorFilter(grayFilter);
        }
        // enable button help
        findViewById(R.id.help).setEnabled(true);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.bleintro_continue:
                // On a device without Bluetooth LE, a dialog is shown and no next screen is
                // started.
                if (closeIfNoLE()) return;

                Intent intent = null;
                // A stored starting installation time means an installation was already begun, so
                // the waiting screen takes over the remaining countdown. Otherwise the flag saved
                // by the task chooses between the activation screen and the selector screen.
                if (PreferencesUtils.getInstance().getStartingInstallationTime(getApplicationContext()) == null) {
                    boolean isNewProcess = PreferencesUtils.getInstance().getIsNewInstallationProcessBackendInfo(getApplicationContext());
                    if (isNewProcess) {
                        intent = new Intent(BleIntroActivity.this, BleAtomeActivationActivity.class);
                    } else {
                        intent = new Intent(BleIntroActivity.this, BleBtSelectorAutoActivity.class);
                    }
                } else {
                    intent = new Intent(BleIntroActivity.this, BleWaitingActivity.class);
                }
                startActivity(intent);
                break;
            case R.id.back:
                this.onBackPressed();
                break;
            case R.id.help:
                intent = new Intent(BleIntroActivity.this, SettingsFaqActivity.class);
                //open the Faq page with category 5 expanded
                int[] expandedCategoryIds = new int[]{5};
                intent.putExtra("EXPANDED_CATEGORY_IDS", expandedCategoryIds);
                startActivity(intent);
                break;
        }

    }

    /**
     * Returns true after showing a non-cancelable dialog when the system lacks
     * FEATURE_BLUETOOTH_LE. The dialog's button only dismisses it, and the activity stays open.
     */
    private boolean closeIfNoLE() {
        PackageManager packageManager = getPackageManager();
        //Check bluetooth LE
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BleIntroActivity.this);
            builder.setCancelable(false);
            builder.setMessage(R.string.ble_not_supported);
            builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //Do nothing
                }
            });
            builder.show();
            return true;
        }
        return false;
    }

    private void redrawIcons() {
        imageGps.setImageDrawable(gpsIcon);
        imageBle.setImageDrawable(bleIcon);
    }

    /**
     * Returns whether the adapter is enabled. When it is off, it also grays the BLE icon, disables
     * continue and shows a dialog whose button asks the system to turn Bluetooth on.
     */
    public boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on devices without Bluetooth, which then count as off.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth == null) {
            return false;
        }
        if (!bluetooth.isEnabled()) {
            bleIcon.setColorFilter(grayFilter);
            next.setEnabled(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(BleIntroActivity.this);
            builder.setCancelable(false);
            builder.setMessage(R.string.error_bluetooth_not_connected);
            builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivity(intent);
                }
            });
            builder.show();
        }
        // The state is read again after the dialog is built; the dialog is not modal to this call,
        // so it is normally still false here.
        return bluetooth.isEnabled();
    }

    /**
     * Re-checks the same provider condition as continueOnResumeProcess. Called from there only
     * after the providers were found off, so the dialog branch is the expected one.
     */
    private void showDialogLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            gpsIcon.setColorFilter(grayFilter);
            next.setEnabled(false);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BleIntroActivity.this);
            alertDialogBuilder.setTitle(R.string.localization_title);
            alertDialogBuilder.setMessage(R.string.error_localisation_not_connected)
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Coming back from the location settings screen triggers onResume,
                            // which runs the task and all the checks again.
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    });

            // Create the alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            gpsIcon.setColorFilter(iconColorFilter);
            next.setEnabled(true);
        }
    }

    @Override
    protected void launchConnectedERL() {
        // Overrides the ConnectionActivity hook so that this screen routes to the Wi-Fi thank-you
        // screen through Router.
        Router.gotoWifiThank(getApplicationContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (task != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no process flag
            // is written and continue stays disabled until the next resume.
            task.cancel(true);
        }
    }

    /**
     * Class to get installation process version
     **/
    private class GetInstallationProcessVersionTask extends AsyncTask<Void, Void, Integer> {
        /**
         * The activity is held weakly, and every use first checks that it is still present and
         * neither finishing nor destroyed.
         */
        private WeakReference<BleIntroActivity> activityWeakReference;
        /**
         * Both are filled in doInBackground and read in onPostExecute. They stay null when the
         * server is offline, which is harmless because the result code is then -1.
         */
        Probe probe;
        Subscription subscription;

        GetInstallationProcessVersionTask(BleIntroActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        /**
         * Returns the code from getSettings, which onPostExecute treats as success only when it is
         * 0. Returns -1 when the activity is gone or the server is offline.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            if (activityWeakReference.get() != null && !activityWeakReference.get().isFinishing() && !activityWeakReference.get().isDestroyed()) {
                ProbeWebServiceClientAdapter service = new ProbeWebServiceClientAdapter(activityWeakReference.get().getApplicationContext());

                if (service.isOnline()) {
                    probe = new Probe();
                    subscription = PreferencesUtils.getInstance().getSubscription(activityWeakReference.get().getApplicationContext());
                    // The same Probe object is read afterwards for its firmware version.
                    return service.getSettings(probe);
                } else {
                    ErrorUtils.showErrorToast(BleIntroActivity.this, R.string.no_server_response);
                }
                return -1;
            }
            return -1;
        }

        /**
         * With code 0 and firmware 0, the process is new unless there is a subscription, the user
         * is a TDE user and not a home seller, and the formatted serial number is below
         * MIN_SERIAL_NUMBER_FOR_NEW_INSTALL_PROCESS. With code 0 and nonzero firmware, the process
         * is new only if the firmware is at least MIN_FIRMWARE_VERSION_FOR_NEW_INSTALL_PROCESS.
         * Any other code, such as -1 when offline, counts as new.
         */
        protected void onPostExecute(Integer resultCode) {
            if (activityWeakReference.get() != null && !activityWeakReference.get().isFinishing() && !activityWeakReference.get().isDestroyed()) {
                boolean isNewProcess = false;
                if (resultCode == 0) {
                    if (probe.getFirmwareVersion() == 0) {
                        if (subscription != null && !PreferencesUtils.getInstance().isHomeSeller(BleIntroActivity.this) && PreferencesUtils.getInstance().isTdeUser(BleIntroActivity.this)) {
                            String serialNumber = subscription.getSerialNumber();
                            if (ConversionUtils.formatSerialNumberToCompare(activityWeakReference.get(), serialNumber) >= Constants.MIN_SERIAL_NUMBER_FOR_NEW_INSTALL_PROCESS) {
                                isNewProcess = true; // Install automatique
                            }
                        } else {
                            isNewProcess = true; // Install automatique
                        }
                    } else if (probe.getFirmwareVersion() >= Constants.MIN_FIRMWARE_VERSION_FOR_NEW_INSTALL_PROCESS) { // Nouveau firmware install automatique
                        isNewProcess = true;
                    }
                } else { // En cas d'erreur on zappe l'install manuelle
                    isNewProcess = true;
                }
                // Both the continue click here and BleWaitingActivity read this saved flag.
                PreferencesUtils.getInstance().setIsNewInstallationProcessBackendInfo(activityWeakReference.get().getApplicationContext(), isNewProcess);
                // The UI checks run only after the flag is saved, so continue cannot be enabled
                // before the process choice exists.
                activityWeakReference.get().continueOnResumeProcess();

            }
        }
    }

}
