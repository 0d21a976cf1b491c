/*
 * Lists the Wi-Fi networks found by a scan and routes the user by the chosen network's security.
 * The loading view shows until results arrive, then either the list or the empty view replaces it.
 * EslWifiManager is built in onCreate with this activity as its callback. Its receiver is
 * registered in onResume and removed in onPause, and it answers through onWifiApScanned or
 * onWifiDisabled. The adapter reports taps to onWifiClicked, and a rescan starts from the Scan
 * again button or once the location permission is granted.
 */
package com.selvelor.esoftlink.android.view.eligibility;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.WifiAp;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.wifi.EslWifiCallback;
import com.selvelor.esoftlink.android.utils.wifi.EslWifiManager;
import com.selvelor.esoftlink.android.view.home_seller.eligibility.WifiRecyclerAdapter;

import java.util.List;

/**
 * Eligibility step between the Wi-Fi test intro and the Wi-Fi steps: the user picks, among the
 * networks around, the home Wi-Fi network that the Atome will use. Its name is saved as the
 * eligibility Wi-Fi SSID, which the Wi-Fi level check compares with the network the phone uses
 * near the meter. Open and WEP networks are not supported and open their own explanation screens.
 */
public class ActivationWifiActivity extends AppCompatActivity implements View.OnClickListener, EslWifiCallback,
        WifiRecyclerAdapter.OnWifiListener {

    /**
     * Matched in onRequestPermissionsResult to tell this screen's request apart from any other.
     */
    private static final int PERMISSION_REQUEST_CODE = 101;

    /** Security codes of WifiAp.getSecurity(), as in the other Wi-Fi lists. */
    private static final int SECURITY_OPEN = 0;
    /**
     * Any security code other than these two counts as supported and leads to saving the SSID.
     */
    private static final int SECURITY_WEP = 3;

    private EslWifiManager eslWifiManager;
    private RecyclerView wifiListView;
    private View loadingView;
    private View emptyView;
    /** Asked once per screen, so a refusal does not bring the prompt back on every resume. */
    private boolean permissionRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility_activationwifi);

        wifiListView = findViewById(R.id.activationwifi_list);
        wifiListView.setLayoutManager(new LinearLayoutManager(this));
        loadingView = findViewById(R.id.activationwifi_loading);
        emptyView = findViewById(R.id.activationwifi_empty);
        findViewById(R.id.activationwifi_scan_again).setOnClickListener(this);
        findViewById(R.id.activationwifiarrow_left).setOnClickListener(this);

        // Both the context and the callback are this activity, so scan results come back through
        // the EslWifiCallback methods below.
        eslWifiManager = new EslWifiManager(this, this);
        // Shows the loading state at once, before any result can arrive; called directly because
        // onCreate already runs on the main thread.
        onWifiApScanStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scan results need the location permission.
        if (!permissionRequested && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Set before requesting, because the system dialog pauses the activity and resumes it
            // on close, which runs this check again.
            permissionRequested = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
        }
        // Registered on every resume and paired with the unregister in onPause, so the receiver is
        // held only between those two calls.
        eslWifiManager.registerReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            eslWifiManager.unRegisterReceiver();
        } catch (Exception e) {
            // catching exception thrown by android
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Rescans once the permission is granted; on refusal nothing is refreshed and the
            // views keep their current state.
            eslWifiManager.refresh();
        }
    }

    /**
     * Back returns to the Wi-Fi test intro, as every eligibility step re-creates the previous one.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, TestWifiActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activationwifi_scan_again:
                // Resets the views to loading before asking for a new scan, so the old list is
                // hidden while it runs.
                onWifiApScanStarted();
                eslWifiManager.refresh();
                break;
            case R.id.activationwifiarrow_left:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onWifiApScanned(List<WifiAp> wifiAps) {
        // Wrapped in runOnUiThread because the callback's thread depends on the manager; it runs
        // at once when already on the main thread.
        runOnUiThread(() -> {
            loadingView.setVisibility(View.GONE);
            // A null or empty result shows the empty view, the same as disabled Wi-Fi.
            if (wifiAps == null || wifiAps.isEmpty()) {
                wifiListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                // A new adapter on each scan replaces the whole previous list; this activity
                // receives its taps.
                wifiListView.setAdapter(new WifiRecyclerAdapter(wifiAps, this));
                wifiListView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onWifiApScanStarted() {
        loadingView.setVisibility(View.VISIBLE);
        wifiListView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onWifiDisabled() {
        runOnUiThread(() -> {
            loadingView.setVisibility(View.GONE);
            wifiListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onWifiClicked(WifiAp wifiAp) {
        // For open and WEP networks this screen stays underneath, so back from their explanation
        // returns here. Any other code saves the SSID and replaces this screen with the Wi-Fi
        // steps.
        if (wifiAp.getSecurity() == SECURITY_OPEN) {
            startActivity(new Intent(this, WifiCommunityActivity.class));
        } else if (wifiAp.getSecurity() == SECURITY_WEP) {
            startActivity(new Intent(this, WifiWepActivity.class));
        } else {
            PreferencesUtils.getInstance().setEligibilityWifiSSID(getApplicationContext(), wifiAp.getSSID());
            startActivity(new Intent(this, CheckWifiStepsActivity.class));
            finish();
        }
    }
}
