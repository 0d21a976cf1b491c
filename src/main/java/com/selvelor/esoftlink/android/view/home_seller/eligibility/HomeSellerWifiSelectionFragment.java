/*
 * Shows the scanned Wi-Fi access points for the home seller eligibility flow and routes the user
 * on a tap according to the access point's security code. The views are set up in onViewCreated.
 * The EslWifiManager, given this fragment as its callback, and the activity-scoped view model are
 * created in onActivityCreated. onResume then checks location permission, registers the manager's
 * receiver and checks the location providers, and onPause unregisters the receiver. Scan callbacks
 * toggle three sibling views so that the loading view, the list or the empty view is shown, and
 * page changes go through the shared view model except for open and WEP networks, which start
 * their own activities.
 */
package com.selvelor.esoftlink.android.view.home_seller.eligibility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.WifiAp;
import com.selvelor.esoftlink.android.utils.wifi.EslWifiCallback;
import com.selvelor.esoftlink.android.utils.wifi.EslWifiManager;
import com.selvelor.esoftlink.android.view.eligibility.WifiCommunityActivity;
import com.selvelor.esoftlink.android.view.eligibility.WifiWepActivity;

import java.util.List;

/**
 * Home seller wifi selection fragment
 */
public class HomeSellerWifiSelectionFragment extends Fragment implements EslWifiCallback, WifiRecyclerAdapter.OnWifiListener {

    /**
     * Matched in onRequestPermissionsResult; results with any other code are passed to the
     * superclass.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;

    /**
     * Compared against WifiAp.getSecurity(); the adapter labels 3 as WEP and sends 0 to its
     * communal default branch.
     */
    private static final int SECURITY_OPEN = 0;
    private static final int SECURITY_WEP = 3;

    private EslWifiManager eslWifiManager;

    /**
     * Set once the prompt has been requested, so a later denial with no rationale due leads to the
     * settings dialog instead of another request; it lives only in this fragment instance.
     */
    private boolean permissionRequested;

    /**
     * Receives the chosen SSID and the page change requests that move the eligibility flow
     * forward.
     */
    private HomeSellerEligibilityViewModel homeSellerEligibilityViewModel;

    private LinearLayout wifiListLayout;
    private RecyclerView recyclerView;
    private LinearLayout loadingView;
    private LinearLayout emptyView;

    /**
     * Obtain a new HomeSellerWifiSelectionFragment instance
     *
     * @return HomeSellerWifiSelectionFragment
     */
    @NonNull
    public static HomeSellerWifiSelectionFragment newInstance() {
        return new HomeSellerWifiSelectionFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_seller_wifi_selection, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initFields(view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here rather than with the views, which is why the refresh listener null-checks
        // it; onResume relies on it because onActivityCreated runs first.
        eslWifiManager = new EslWifiManager(requireActivity(), this);
        // Keyed by the class name and scoped to the activity, so any code asking that activity's
        // provider with the same key gets this same instance.
        homeSellerEligibilityViewModel = new ViewModelProvider(requireActivity()).get(HomeSellerEligibilityViewModel.class.getName(), HomeSellerEligibilityViewModel.class);
    }

    private void initFields(@NonNull View view) {
        wifiListLayout = view.findViewById(R.id.wifi_list_layout);
        recyclerView = view.findViewById(R.id.wifi_list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        loadingView = view.findViewById(R.id.wifi_list_loading_view);
        emptyView = view.findViewById(R.id.wifi_list_empty);

        // Switches the screen to its loading state before asking for a new scan; a click that
        // arrives before onActivityCreated does nothing.
        View.OnClickListener refreshClickListener = v -> {
            if (null != eslWifiManager) {
                onWifiApScanStarted();
                eslWifiManager.refresh();
            }
        };

        // The scan-again button and the missing-network link trigger the same refresh.
        view.findViewById(R.id.wifi_list_scan_again).setOnClickListener(refreshClickListener);
        view.findViewById(R.id.wifi_list_missing).setOnClickListener(refreshClickListener);

        // The screen starts in the loading state until the first scan result arrives.
        loadingView.setVisibility(View.VISIBLE);
        wifiListLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from the app settings screen re-checks the grant.
        checkPermission();

        // Paired with the unregister in onPause.
        eslWifiManager.registerReceiver();

        Activity activity = getActivity();
        if (null != activity) {
            LocationManager locManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // Android needs location turned on to return Wi-Fi scan results, so when neither GPS
            // nor network location is enabled the WIFI_DISABLED page is shown.
            if (null != locManager && !locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                homeSellerEligibilityViewModel.displayPage(HomeSellerEligibilityViewModel.Page.WIFI_DISABLED, true);
            }
        }
    }

    private void checkPermission() {
        //added for Android 6.0 wifi permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //request permission for location use
            int permissionCheckCoarse = ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
            int permissionCheckFine = ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            // Both coarse and fine location must be granted; if either one is missing, the request
            // or the dialog below follows.
            if (permissionCheckCoarse != PackageManager.PERMISSION_GRANTED || permissionCheckFine != PackageManager.PERMISSION_GRANTED) {
                // When the prompt was already requested and no rationale is due, the system will not
                // show the prompt again, so the user is sent to app settings instead.
                if (!permissionRequested || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    permissionRequested = true;
                    // The answer comes back through onRequestPermissionsResult with this request
                    // code.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
                } else {
                    // For example, after a denial with "don't ask again", permissionRequested is
                    // true and no rationale is due, so this dialog is shown.
                    showMissingPermissionDialog(requireActivity());
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (PERMISSION_REQUEST_CODE == requestCode) {
            // Only the first entry, coarse location, is checked before the scan is refreshed.
            if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                eslWifiManager.refresh();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any exception from unregistering is dropped so the pause completes; onResume registers
        // again.
        try {
            eslWifiManager.unRegisterReceiver();
        } catch (Exception e) {
            // catching exception thrown by android
        }

    }

    @Override
    public void onWifiDisabled() {
        // Ignored once the fragment is no longer attached to an activity.
        if (null != getActivity()) {
            homeSellerEligibilityViewModel.displayPage(HomeSellerEligibilityViewModel.Page.WIFI_DISABLED, true);
        }
    }

    @Override
    public void onWifiApScanned(List<WifiAp> wifiList) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Posted to the activity so the views are touched on the main thread whatever thread
        // delivers the callback.
        activity.runOnUiThread(() -> {
            wifiListLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // A null list and an empty list both show the empty view.
            if (null == wifiList || wifiList.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                // A new adapter is built for each scan result instead of updating the old one.
                WifiRecyclerAdapter adapter = new WifiRecyclerAdapter(wifiList, HomeSellerWifiSelectionFragment.this);
                recyclerView.setAdapter(adapter);
                wifiListLayout.setVisibility(View.VISIBLE);
            }
            loadingView.setVisibility(View.GONE);
        });
    }

    @Override
    public void onWifiApScanStarted() {
        // Called directly by the refresh click listener as well as through the callback interface.
        loadingView.setVisibility(View.VISIBLE);
        wifiListLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onWifiClicked(WifiAp wifiAp) {
        // Open and WEP networks leave this flow for their own activities; any other security code
        // stores the SSID and moves to the password page.
        if (wifiAp.getSecurity() == SECURITY_OPEN) {
            startActivity(new Intent(getContext(), WifiCommunityActivity.class));
        } else if (wifiAp.getSecurity() == SECURITY_WEP) {
            startActivity(new Intent(getContext(), WifiWepActivity.class));
        } else {
            homeSellerEligibilityViewModel.setSsid(wifiAp.getSSID());
            homeSellerEligibilityViewModel.displayPage(HomeSellerEligibilityViewModel.Page.WIFI_PASSWORD, false);
        }
    }

    // region Permission management

    private static void showMissingPermissionDialog(@NonNull final Activity activity) {
        // The dialog is modal and cannot be cancelled. Accepting opens the application details
        // settings for the package in the Uri so location can be granted there, and refusing
        // finishes the host activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setMessage(activity.getString(R.string.vad_eligibility_wifi_refuse_permission_message));
        builder.setTitle(R.string.vad_eligibility_wifi_refuse_permission_title);
        builder.setPositiveButton(activity.getString(R.string.vad_eligibility_wifi_refuse_permission_accept), (dialog,
                                                                                                             which) -> {
            dialog.dismiss();
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.selvelor.esoftlink.android"));
            activity.startActivity(intent);
        });

        builder.setNegativeButton(activity.getString(R.string.vad_eligibility_wifi_refuse_permission_refuse), (dialog, which) -> {
            dialog.dismiss();
            activity.finish();
        });
        builder.show();
    }

    // endregion

}
