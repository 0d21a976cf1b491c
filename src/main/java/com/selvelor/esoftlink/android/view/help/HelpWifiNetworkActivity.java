/*
 * Runs a Wi-Fi network diagnostic from a help screen. Scan results from EslWifiManager fill a
 * single-choice list, and the user's pick is held in selectedWifiAp. The choose button then either
 * runs the diagnostic on the network already joined, tries a network the phone knows, or swaps the
 * list for a password form whose button tries the connection with that password. Receiving scans
 * needs fine location permission, which the helper fragment checks on every resume. While
 * EslWifiDiagnosticManager reports a connection attempt in progress, scan and Wi-Fi-off events
 * leave the list and selection untouched.
 */
package com.selvelor.esoftlink.android.view.help;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.WifiAp;
import com.selvelor.esoftlink.android.utils.DisplayUtils;
import com.selvelor.esoftlink.android.utils.PermissionHelperFragmentUtils;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.utils.wifi.EslWifiCallback;
import com.selvelor.esoftlink.android.utils.wifi.EslWifiDiagnosticManager;
import com.selvelor.esoftlink.android.utils.wifi.EslWifiManager;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.WifiListAdapter;
import com.selvelor.esoftlink.android.view.permission.PermissionsDeniedActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi network test from the FAQ: near the meter, the user picks the box's network among the
 * ones the phone sees; the phone joins it (asking the password when it does not know the network)
 * and the network diagnostic runs, its result shown in a dialog.
 */
public class HelpWifiNetworkActivity extends ESoftLinkActivity implements EslWifiCallback, AdapterView.OnItemClickListener,
        PermissionHelperFragmentUtils.PermissionCallback {

    /**
     * Owns the scan receiver: it reports scans and Wi-Fi state back through the EslWifiCallback
     * methods of this screen.
     */
    private EslWifiManager eslWifiManager;
    /**
     * Performs the connection attempts and the diagnostic, and reports whether an attempt is in
     * progress.
     */
    private EslWifiDiagnosticManager eslWifiDiagnosticManager;
    private WifiManager wifiManager;
    private PermissionHelperFragmentUtils permissionHelperFrag;

    private ListView wifiList;
    private View wifiListLayout;
    private View passwordLayout;
    private View loadingSpinner;
    private Button chooseButton;
    /**
     * The access point behind the choose and launch buttons; null while nothing is picked, and
     * reset to null when a scan finds no connected entry or Wi-Fi is turned off.
     */
    private WifiAp selectedWifiAp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_wifi_network);
        configureToolbar(findViewById(R.id.topbar));

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        eslWifiManager = new EslWifiManager(this, this);
        eslWifiDiagnosticManager = new EslWifiDiagnosticManager(this);

        wifiListLayout = findViewById(R.id.wifilist_layout);
        passwordLayout = findViewById(R.id.password_layout);
        loadingSpinner = findViewById(R.id.loading_spinner);
        wifiList = findViewById(R.id.wifi_list);
        // Starts with an empty list; each scan replaces the adapter content through refresh.
        wifiList.setAdapter(new WifiListAdapter(new ArrayList<>(), this));
        wifiList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        wifiList.setEmptyView(findViewById(R.id.emptyElement));
        wifiList.setOnItemClickListener(this);

        chooseButton = findViewById(R.id.wifi_choose);
        // Stays disabled until an item is tapped, so testSelectedNetwork is not reached without a
        // selection from the list.
        chooseButton.setEnabled(false);
        chooseButton.setOnClickListener(v -> testSelectedNetwork());
        findViewById(R.id.launch_test_button).setOnClickListener(v -> testWithPassword());

        // A fragment kept from an earlier instance, such as after a rotation, is found by its tag
        // and reused instead of adding a second one.
        permissionHelperFrag = (PermissionHelperFragmentUtils) getSupportFragmentManager().findFragmentByTag(PermissionHelperFragmentUtils.TAG);
        if (permissionHelperFrag == null) {
            permissionHelperFrag = PermissionHelperFragmentUtils.newInstance();
            // commitNow attaches the fragment before onCreate returns, so the permission check in
            // onResume already has an attached fragment to work with.
            getSupportFragmentManager().beginTransaction().add(permissionHelperFrag, PermissionHelperFragmentUtils.TAG).commitNow();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers for scans only when the permission is already held; otherwise the answer
        // arrives later through onPermissionGranted or onPermissionDenied.
        if (permissionHelperFrag.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, true)) {
            eslWifiManager.registerReceiver();
        }
    }

    @Override
    protected void onPause() {
        try {
            // If the permission was missing at resume, nothing was registered, so unregistering
            // can throw; that case is ignored and the pause goes on.
            eslWifiManager.unRegisterReceiver();
        } catch (IllegalArgumentException e) {
            // not registered
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        DisplayUtils.hideKeyboard(this);
        // The password form is a second state of the same screen, so back first clears the typed
        // password and returns to the list before it leaves the activity.
        if (passwordLayout.getVisibility() == View.VISIBLE) {
            ((EditText) findViewById(R.id.password_edit)).setText("");
            passwordLayout.setVisibility(View.GONE);
            wifiListLayout.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Three outcomes: the network the phone is on is tested directly; a known network is joined by
     * the diagnostic manager; any other network asks for a password or, for the security values
     * excluded below, shows a toast asking to connect first.
     */
    private void testSelectedNetwork() {
        if (selectedWifiAp == null) {
            return;
        }
        // WifiManager reports the current SSID wrapped in double quotes, so the scanned name is
        // quoted before the comparison; a network named home matches "\"home\"".
        if (wifiManager.getConnectionInfo() != null
                && ("\"" + selectedWifiAp.getSSID() + "\"").equals(wifiManager.getConnectionInfo().getSSID())) {
            eslWifiDiagnosticManager.launchDiagnosticOfNetwork(selectedWifiAp, wifiManager);
        } else if (!eslWifiDiagnosticManager.tryConnectionForKnownNetwork(selectedWifiAp, wifiManager)) {
            // Only WPA networks can be joined with a password from here.
            if (selectedWifiAp.getSecurity() == 0 || selectedWifiAp.getSecurity() == 3) {
                Toast.makeText(this, R.string.help_wifi_network_connect_first, Toast.LENGTH_LONG).show();
            } else {
                ((TextView) findViewById(R.id.wifi_name)).setText(getString(R.string.help_wifi_network_password, selectedWifiAp.getSSID()));
                wifiListLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The typed password is checked for an empty value or more than 64 characters; either case
     * shows a toast and leaves the form open.
     */
    private void testWithPassword() {
        String password = ((EditText) findViewById(R.id.password_edit)).getText().toString();
        if (TextUtils.isNullOrEmpty(password) || password.length() > 64) {
            Toast.makeText(this, R.string.password_validator_invalid_format, Toast.LENGTH_SHORT).show();
        } else if (selectedWifiAp != null) {
            DisplayUtils.hideKeyboard(this);
            // Only starts the attempt; this screen shows no result of its own.
            eslWifiDiagnosticManager.tryConnection(selectedWifiAp, wifiManager, password);
        }
    }

    /**
     * The adapter tracks the highlighted row itself, so it is told the position and redrawn, and
     * the button is enabled for the tapped access point.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((WifiListAdapter) wifiList.getAdapter()).setSelectedItem(position);
        ((WifiListAdapter) wifiList.getAdapter()).notifyDataSetChanged();
        selectedWifiAp = (WifiAp) parent.getItemAtPosition(position);
        chooseButton.setEnabled(true);
    }

    @Override
    public void onWifiApScanned(List<WifiAp> wifiAps) {
        // A rescan during a connection attempt would rebuild the list and reset the selection
        // under the running attempt, so it is dropped.
        if (eslWifiDiagnosticManager.isTryingConnection()) {
            return;
        }
        // refresh returns the row of the connected network or null; that row is checked and
        // becomes the selection, and with no match the selection and the button are cleared.
        Integer connectedIndex = ((WifiListAdapter) wifiList.getAdapter()).refresh(wifiAps);
        if (connectedIndex != null) {
            wifiList.setItemChecked(connectedIndex, true);
            selectedWifiAp = (WifiAp) wifiList.getItemAtPosition(connectedIndex);
        } else {
            selectedWifiAp = null;
            chooseButton.setEnabled(false);
        }
        // Hides the spinner that onWifiApScanStarted showed, whichever way the scan ended.
        loadingSpinner.setVisibility(View.GONE);
    }

    @Override
    public void onWifiApScanStarted() {
        loadingSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onWifiDisabled() {
        // With Wi-Fi off nothing can be listed or tested, so the list, selection and button are
        // cleared, except during a connection attempt, which may turn the radio off and on itself.
        if (!eslWifiDiagnosticManager.isTryingConnection()) {
            ((WifiListAdapter) wifiList.getAdapter()).refresh(new ArrayList<>());
            selectedWifiAp = null;
            chooseButton.setEnabled(false);
        }
    }

    @Override
    public void onPermissionGranted() {
        // Reached after the permission was asked in onResume and then granted; it registers the
        // same receiver onResume would have.
        eslWifiManager.registerReceiver();
    }

    @Override
    public void onPermissionDenied() {
        // The screen cannot work without scan results, so it is replaced by the permission
        // explanation screen.
        startActivity(new Intent(this, PermissionsDeniedActivity.class));
        finish();
    }
}
