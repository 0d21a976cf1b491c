/*
 * Shown when Wi‑Fi or location is off. It checks location providers first and then Wi‑Fi, shows
 * the button for whichever is off, and asks the shared view model for the Wi‑Fi selection page
 * once both are on. The check runs on every resume, one second after the location button is
 * tapped, and after a failed Wi‑Fi activation. The Wi‑Fi button first tries WifiUtils.turnOnWifi;
 * after a failure it opens the system Wi‑Fi settings instead and tries activation again when that
 * screen returns. Two flags carry state between these callbacks.
 */
package com.selvelor.esoftlink.android.view.home_seller.eligibility;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.WifiUtils;
import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.style.Circle;

public class HomeSellerWifiDisabledFragment extends Fragment
{
    //region --------------------- Fields ---------------------

    private static final int REFRESH_DELAY_MS = 1000;
    /**
     * Request code that marks the return from the system Wi‑Fi settings screen.
     */
    private static final int REQUEST_SETTINGS_WIFI_CODE = 3265;

    private TextView messageTv;
    private Button activateLoc;
    private Button activateWifi;
    private LinearLayout contentLayout;
    private LinearLayout loadingLayout;
    private HomeSellerEligibilityViewModel homeSellerEligibilityViewModel;

    /**
     * True while turnOnWifi is running, so handleButtonsVisibility keeps the spinner up instead of
     * showing the buttons.
     */
    private boolean isTryingToConnectToWifi = false;
    /**
     * Set after a failed activation; it switches the message to the issue text and sends the next
     * tap to the Wi‑Fi settings.
     */
    private boolean hasDetectedWifiIssues = false;

    //endregion

    //region --------------------- Constructor ---------------------

    public static HomeSellerWifiDisabledFragment newInstance()
    {
        final HomeSellerWifiDisabledFragment fragment = new HomeSellerWifiDisabledFragment();
        return fragment;
    }

    //endregion

    //region --------------------- Lifecycle ---------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home_seller_wifi_disabled, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        messageTv = view.findViewById(R.id.vad_activationwifi_message);
        activateLoc = view.findViewById(R.id.vad_activationwifi_GPSconnection);
        activateWifi = view.findViewById(R.id.vad_activationwifi_wifiConnection);
        contentLayout = view.findViewById(R.id.vad_activationwifi_layout);
        loadingLayout = view.findViewById(R.id.vad_activationwifi_activationspinnerLayout);

        activateLoc.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity == null)
            {
                return;
            }

            final LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // Settings open when either provider is off, although handleButtonsVisibility accepts
            // one enabled provider. Example: with GPS on and network off, settings still open, but
            // the re-check moves on to Wi‑Fi.
            if (lm != null && (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))
            {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }

            loadingLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);

            // The spinner's handler runs the re-check on the main thread after 1000 ms; if
            // settings were opened, onResume checks again on return.
            loadingLayout.getHandler().postDelayed(this::handleButtonsVisibility, REFRESH_DELAY_MS);
        });

        activateWifi.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (hasDetectedWifiIssues)
                {
                    // After a failed activation the user is sent to the system Wi‑Fi settings, and
                    // onActivityResult retries when they come back.
                    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_SETTINGS_WIFI_CODE);
                }
                else
                {
                    tryToActivateWifi();
                }
            }
        });

        final SpinKitView spinner = view.findViewById(R.id.vad_activationwifi_spinner);
        spinner.setIndeterminateDrawable(new Circle());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Same key and activity scope as the host activity, so this fragment shares its view model
        // instance.
        homeSellerEligibilityViewModel = new ViewModelProvider(requireActivity()).get(HomeSellerEligibilityViewModel.class.getName(), HomeSellerEligibilityViewModel.class);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Picks up changes made in the system settings while this fragment was paused.
        handleButtonsVisibility();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_SETTINGS_WIFI_CODE)
        {
            // The result code is not checked, so any return from the Wi‑Fi settings starts a new
            // activation attempt.
            tryToActivateWifi();
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //endregion

    //region --------------------- UI ---------------------

    private void tryToActivateWifi()
    {
        // The flag and the spinner are set before the call, so a re-check during the attempt keeps
        // the spinner on screen.
        isTryingToConnectToWifi = true;
        loadingLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);

        final FragmentActivity activity = getActivity();
        if (activity != null)
        {
            WifiUtils.turnOnWifi(activity, new WifiUtils.OnWifiActivationListener()
            {
                @Override
                public void onSuccess()
                {
                    isTryingToConnectToWifi = false;
                    hasDetectedWifiIssues = false;
                    // On success both flags are cleared and the Wi‑Fi selection page is requested
                    // as a root page.
                    homeSellerEligibilityViewModel.displayPage(HomeSellerEligibilityViewModel.Page.WIFI_SELECTION, true);
                }

                @Override
                public void onFailed()
                {
                    isTryingToConnectToWifi = false;
                    hasDetectedWifiIssues = true;
                    // With the flag cleared, this re-check shows the issue message together with
                    // the Wi‑Fi button.
                    handleButtonsVisibility();
                }
            });
        }
    }

    private void handleButtonsVisibility()
    {
        final FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        final LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        final WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Location counts as on when either provider is enabled or no LocationManager is
        // available; a missing WifiManager is likewise treated as Wi‑Fi enabled.
        if (lm == null || lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            if (wm == null || wm.isWifiEnabled())
            {
                homeSellerEligibilityViewModel.displayPage(HomeSellerEligibilityViewModel.Page.WIFI_SELECTION, true);
            }
            else
            {
                // During an activation attempt nothing changes, so the spinner stays until
                // turnOnWifi reports back.
                if (!isTryingToConnectToWifi)
                {
                    messageTv.setText(hasDetectedWifiIssues ? R.string.activationwifi_issue_message : R.string.activationwifi_message);
                    activateWifi.setVisibility(View.VISIBLE);
                    activateLoc.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            // Location is checked before Wi‑Fi, so only the location button is shown even when
            // Wi‑Fi is off as well.
            messageTv.setText(getString(R.string.activationgps_message));
            activateLoc.setVisibility(View.VISIBLE);
            activateWifi.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    //endregion
}
