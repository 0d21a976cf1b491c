/*
 * Asks the user to confirm that the device found over BLE is their Atome key. The content stays
 * hidden behind a spinner until GATT services are discovered. At that point the device is checked
 * for two characteristics; the result is saved as the paired-Atome flag and decides whether the
 * text refers to a blue LED or a red flashing LED. Confirming leads on to the Bluetooth connection
 * step through Router, rejecting opens the manual selector, and a GATT disconnect triggers a
 * reconnect to the same address.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.harmony.view.ConnectionActivity;
import com.selvelor.esoftlink.android.utils.ErrorUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;
import com.github.ybq.android.spinkit.style.Circle;
import com.tactfactory.esoftlink.android.view.pairing.CustomExceptionHandler;

import java.util.ArrayList;
import java.util.List;

public class BleBtConfirmPairingActivity extends ConnectionActivity implements View.OnClickListener {

    private static final String TAG = "ConfirmPairingActivity";

    /**
     * Copied from the "device_address" intent extra; used when navigating onward and when
     * reconnecting after a disconnect.
     */
    private String deviceAddress = null;
    private String deviceName;
    /**
     * Both characteristic fields start null and are only filled by
     * getPrmAndCidCharacteristicService; nothing shown clears them again.
     */
    private BluetoothGattCharacteristic CIDcharacteristic;
    private BluetoothGattCharacteristic PRMcharacteristic;
    private ProgressBar progressBar;


    private TextView txtMessage;
    private Button btnOk;
    private Button btnKo;
    private TextView txtLink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_blebt_confirm_key);
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, BleBtConfirmPairingActivity.class));

        final Intent intent = getIntent();
        this.deviceAddress = intent.getStringExtra("device_address");
        this.deviceName = intent.getStringExtra("device_name");
        initFields();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // mBluetoothLeService is null if the service never bound.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
        // The base class's back handling runs first and the BLE link is dropped afterwards; finish
        // is then called explicitly.
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();

        View help = findViewById(R.id.help);
        // Turns the help button back on, since onClick disables it to stop double launches of the
        // FAQ.
        help.setEnabled(true);
        if (mBluetoothLeService != null) {
            // Updates the paired-Atome flag as soon as the screen starts, if services are already
            // known; it only does this when the service is bound.
            if (getPrmAndCidCharacteristicService()) {
                PreferencesUtils.getInstance().setIsNewInstallationProcessPairedAtomeInfo(getApplicationContext(), true);
            } else {
                PreferencesUtils.getInstance().setIsNewInstallationProcessPairedAtomeInfo(getApplicationContext(), false);
            }
        }
    }

    /**
     * Sets the texts of the views and injects click listeners on
     * the different buttons
     */
    protected void initFields() {
        this.txtMessage = findViewById(R.id.atome_found_message);
        this.btnOk = findViewById(R.id.ok_button);
        this.btnKo = findViewById(R.id.ko_button);
        this.txtLink = findViewById(R.id.how_to_known_link);

        this.txtMessage.setText(String.format(getString(R.string.ble_bt_selector_auto_confirmation), deviceName, getString(R.string.red_flashing_led)));
        this.btnOk.setText(String.format(
                getString(R.string.its_my_key),
                getString(R.string.red_flashing_led)
        ));

        this.btnKo.setOnClickListener(this);
        this.btnOk.setOnClickListener(this);
        this.txtMessage.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);

        // Message, buttons and link stay hidden until receivedGattActionServicesDiscovered reveals
        // them and hides the spinner.
        txtMessage.setVisibility(View.INVISIBLE);
        btnKo.setVisibility(View.INVISIBLE);
        btnOk.setVisibility(View.INVISIBLE);
        txtLink.setVisibility(View.INVISIBLE);
        txtLink.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.endless_spinner);
        // Uses a SpinKit Circle animation as the spinner's indeterminate drawable.
        Circle doubleBounce = new Circle();
        progressBar.setIndeterminateDrawable(doubleBounce);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;

        switch (v.getId()) {

            case R.id.back:
                onBackPressed();
                break;

            case R.id.ok_button:

                // isBleNotReachable comes from ConnectionActivity; when it is set, an error dialog
                // is shown and the user stays on this screen.
                if(super.isBleNotReachable) {
                    ErrorUtils.showErrorDialog(this, R.string.blewifiselector_bluetooth_error);
                    break;
                }
          
                // The device address and name from this screen's intent are passed on, together
                // with true as the last argument.
                Router.gotoAtomeBtConnection(this, this.deviceAddress, this.deviceName, true);

                break;

            case R.id.ko_button:

                intent = new Intent(this, BleBtSelectorManualActivity.class);

                // The manual selector intent is still started below, after finish is requested,
                // because the common startActivity runs for any non-null intent.
                finish();

                break;

            case R.id.how_to_known_link:

                intent = BleBtHowToIdentifyAtomeKeyActivity.newIntent(this, true);

                break;

            case R.id.help:
                v.setEnabled(false);
                intent = new Intent(this, SettingsFaqActivity.class);
                intent.putExtra("EXPANDED_CATEGORY_IDS",new int[]{5});
                break;
        }

        // Back, OK and any unmatched id leave intent null, so nothing is started here.
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void receivedGattActionServicesDiscovered(Intent intent) {
        // Runs only while neither characteristic has been found, so the text and visibility are
        // set on the first discovery that reaches this point.
        if (CIDcharacteristic == null && PRMcharacteristic == null && mBluetoothLeService != null) {
            if (getPrmAndCidCharacteristicService()) {
                PreferencesUtils.getInstance().setIsNewInstallationProcessPairedAtomeInfo(getApplicationContext(), true);
                // With both characteristics present, the text and the OK label name the blue LED;
                // otherwise they name the red flashing LED.
                this.txtMessage.setText(String.format(getString(R.string.ble_bt_selector_auto_confirmation), deviceName, getString(R.string.blue_led)));
                this.btnOk.setText(String.format(getString(R.string.its_my_key), getString(R.string.blue_led)));
            } else {
                this.txtMessage.setText((String.format(getString(R.string.ble_bt_selector_auto_confirmation), deviceName, getString(R.string.red_flashing_led))));
                this.btnOk.setText(String.format(getString(R.string.its_my_key), getString(R.string.red_flashing_led)));
                PreferencesUtils.getInstance().setIsNewInstallationProcessPairedAtomeInfo(getApplicationContext(), false);
            }
            txtMessage.setVisibility(View.VISIBLE);
            btnKo.setVisibility(View.VISIBLE);
            btnOk.setVisibility(View.VISIBLE);
            txtLink.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Walks every characteristic of every supported GATT service and compares each UUID string
     * with the two fixed UUIDs, storing matches in PRMcharacteristic and CIDcharacteristic. If a
     * UUID appears more than once, the last match wins. Returns true only when both fields are
     * set, which includes matches kept from earlier calls. Returns false when the service or its
     * service list is null.
     */
    public boolean getPrmAndCidCharacteristicService() {
        boolean result = false;
        if (mBluetoothLeService != null && mBluetoothLeService.getSupportedGattServices() != null) {
            for (BluetoothGattService gattService : mBluetoothLeService.getSupportedGattServices()) {
                // Loop through available GATT Characteristics.
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    charas.add(gattCharacteristic);

                    if ("0000ff16-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                        PRMcharacteristic = gattCharacteristic;
                    }

                    if ("0000ff17-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                        CIDcharacteristic = gattCharacteristic;
                    }
                }
            }
            if (CIDcharacteristic != null && PRMcharacteristic != null) {
                result = true;
            }
        }

        return result;
    }

    @Override
    protected void receivedGattActionDisconnected(final Intent intent) {
        // Lets the base class handle the disconnect first, then asks the service to reconnect to
        // the same device address.
        super.receivedGattActionDisconnected(intent);
        mBluetoothLeService.connect(this.deviceAddress);
    }

}
