/*
 * Last step of the eligibility flow, in which a button measures the signal of the WiFi the user
 * chose earlier. It reads the chosen SSID from the view model shared with the host activity,
 * checks that the phone is on that network with WiFi on, then grades the connection's RSSI against
 * two thresholds and shows a dialog. Retry posts the WIFI_SELECTION page back through the view
 * model. Continuing opens account registration with the SSID, password and RSSI and finishes the
 * host activity.
 */
package com.selvelor.esoftlink.android.view.home_seller.eligibility;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.DialogUtils;
import com.selvelor.esoftlink.android.utils.WifiUtils;
import com.selvelor.esoftlink.android.view.home_seller.registration.HomeSellerUserAccountRegistrationActivity;

public class HomeSellerComputeWifiRssiFragment extends Fragment {

    /**
     * Thresholds in dBm, compared with strict less-than: -105 is bad, -100 and -90 are low, and
     * -80 and above is good.
     */
    private static final int WIFI_RSSI_LOW = -80, WIFI_RSSI_BAD = -100;

    private HomeSellerEligibilityViewModel homeSellerEligibilityViewModel;

    public static HomeSellerComputeWifiRssiFragment newInstance() {
        return new HomeSellerComputeWifiRssiFragment();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_seller_wifi_rssi, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view model is assigned only in onActivityCreated, so a click before that is ignored.
        view.findViewById(R.id.vad_measure_signal_strength).setOnClickListener(v -> {
            if (homeSellerEligibilityViewModel != null) {
                measureWifiSignalStrength(homeSellerEligibilityViewModel.getSsid());
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to the activity and keyed by the class name, so every fragment using the same key
        // gets the same instance and sees the SSID and password chosen on earlier pages.
        homeSellerEligibilityViewModel = new ViewModelProvider(requireActivity()).get(HomeSellerEligibilityViewModel.class.getName(), HomeSellerEligibilityViewModel.class);
    }

    private void measureWifiSignalStrength(final String ssid) {
        final Activity activity = getActivity();
        if (activity != null) {

            final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return;
            }
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String connectedWifiSsid = wifiInfo.getSSID();
            // WifiInfo reports the SSID wrapped in double quotes, so the chosen name is quoted the
            // same way: Home is compared as "Home". A different network, or WiFi found off by
            // WifiUtils.checkWifiState, sends the user back. A null SSID skips this check and goes
            // straight to measuring.
            if (connectedWifiSsid != null && (!connectedWifiSsid.equals(HomeSellerEligibilityViewModel.DOUBLE_QUOTE + ssid + HomeSellerEligibilityViewModel.DOUBLE_QUOTE) || !WifiUtils.checkWifiState(activity))) {

                DialogUtils.showDialog(activity,
                        getString(R.string.vad_eligibility_title),
                        getString(R.string.vad_eligibility_wifi_rssi_wrong_wifi_message),
                        getString(R.string.retry),
                        () -> homeSellerEligibilityViewModel.displayPage(HomeSellerEligibilityViewModel.Page.WIFI_SELECTION, true));

            } else {

                final int rssi = wifiInfo.getRssi();
                // A bad signal offers only retry, a low signal lets the user continue anyway or
                // retry, and a good signal offers only continue.
                if (rssi < WIFI_RSSI_BAD) {
                    // Rssi is bad
                    DialogUtils.showDialog(activity,
                            getString(R.string.vad_eligibility_title),
                            getString(R.string.vad_eligibility_wifi_rssi_bad_message),
                            getString(R.string.retry),
                            () -> homeSellerEligibilityViewModel.displayPage(HomeSellerEligibilityViewModel.Page.WIFI_SELECTION, true));

                } else if (rssi < WIFI_RSSI_LOW) {
                    // Rssi is low
                    DialogUtils.showDialog(activity,
                            getString(R.string.vad_eligibility_title),
                            getString(R.string.vad_eligibility_wifi_rssi_low_message),
                            getString(R.string.vad_eligibility_wifi_rssi_continue_anyway),
                            () -> launchUserAccountCreation(rssi),
                            getString(R.string.retry),
                            () -> homeSellerEligibilityViewModel.displayPage(HomeSellerEligibilityViewModel.Page.WIFI_SELECTION, true));

                } else {
                    // Rssi is good
                    DialogUtils.showDialog(activity,
                            getString(R.string.vad_eligibility_title),
                            getString(R.string.vad_eligibility_wifi_rssi_good_message),
                            getString(R.string.vad_eligibility_wifi_rssi_continue),
                            () -> launchUserAccountCreation(rssi));

                }
            }
        }
    }

    /**
     * The host activity is finished after registration starts, so pressing back from registration
     * does not return to the eligibility screens.
     */
    private void launchUserAccountCreation(int rssi) {
        final Activity activity = getActivity();
        if (activity != null) {
            startActivity(HomeSellerUserAccountRegistrationActivity.newIntent(activity,
                    homeSellerEligibilityViewModel.getSsid(),
                    homeSellerEligibilityViewModel.getPassword(),
                    rssi));
            activity.finish();
        }
    }

}
