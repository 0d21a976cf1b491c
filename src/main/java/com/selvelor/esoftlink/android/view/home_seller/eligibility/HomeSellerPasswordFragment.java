/*
 * Asks for the password of the Wi‑Fi network whose SSID arrives in the fragment arguments, either
 * typed or filled in from a QR code scan, and checks the connection when Submit is tapped. On
 * Android Q and later the fragment itself checks that the phone is already on that network, with
 * internet over Wi‑Fi, and posts success to the shared HomeSellerEligibilityViewModel. On older
 * versions it shows a spinner and asks the view model to try the connection. A false result from
 * the view model brings the form back with a retry dialog, and a true result is left to the host
 * activity.
 */
package com.selvelor.esoftlink.android.view.home_seller.eligibility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.DisplayUtils;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.utils.WifiUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.qrcode.QrCodeScanActivity;
import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.style.Circle;

public class HomeSellerPasswordFragment extends Fragment
{
    /**
     * Key under which newInstance stores the SSID and onViewCreated reads it back.
     */
    private static final String EXTRA_SSID = "EXTRA_SSID";

    /**
     * Activity-scoped view model assigned in onActivityCreated; Submit and the error dialogs rely
     * on it.
     */
    private HomeSellerEligibilityViewModel homeSellerEligibilityViewModel;
    private EditText passwordEdit;
    private LinearLayout contentLayout;
    private LinearLayout loadingLayout;

    //region --------------------- Constructor ---------------------

    public static HomeSellerPasswordFragment newInstance(String ssid)
    {
        // Storing the SSID in the arguments bundle keeps it available when the system recreates
        // the fragment.
        final Bundle args = new Bundle();
        args.putString(EXTRA_SSID, ssid);
        final HomeSellerPasswordFragment fragment = new HomeSellerPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //endregion

    //region --------------------- LifeCycle ---------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home_seller_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Defaults to empty so the intro text and the later SSID comparison never receive null
        // when there are no arguments or no SSID.
        String networkName = "";
        if (getArguments() != null)
        {
            networkName = getArguments().getString(EXTRA_SSID, "");
        }

        contentLayout = view.findViewById(R.id.vad_pwd_layout);
        loadingLayout = view.findViewById(R.id.vad_pwd_loading_layout);

        final TextView intro = view.findViewById(R.id.vad_pwd_intro);
        // The SSID is inserted into a string resource that is parsed as HTML, so markup in that
        // resource is rendered.
        intro.setText(Html.fromHtml(getString(R.string.vad_user_wifi_password_intro, networkName)));

        passwordEdit = view.findViewById(R.id.vad_pwd_password);

        final Button submitButton = view.findViewById(R.id.vad_pwd_submit);

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing to do
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Submit is enabled only while the field holds at least one character, and
                // clearing the text disables it again.
                submitButton.setEnabled(!TextUtils.isNullOrEmpty(s));
            }
        });
        final String networkNameFinal = networkName;
        view.findViewById(R.id.vad_pwd_password_scan).setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                QrCodeScanActivity.launchScan(activity, this, networkNameFinal);
            }
        });

        // The password is read when the button is tapped, so edits made after a scan are included.
        submitButton.setOnClickListener(v -> verifySmartphoneConnectedToWifi(networkNameFinal, passwordEdit.getText().toString()));
        // Starts disabled because the field is empty when the view is created; the text watcher
        // enables it.
        submitButton.setEnabled(false);

        final SpinKitView spinner = view.findViewById(R.id.vad_pwd_spinner);
        spinner.setIndeterminateDrawable(new Circle());

        // The form is shown and the spinner hidden until a pre-Q connection attempt swaps them.
        contentLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The key and the activity scope match HomeSellerUserEligibilityActivity, so both get the
        // same instance and share its LiveData.
        homeSellerEligibilityViewModel = new ViewModelProvider(requireActivity()).get(HomeSellerEligibilityViewModel.class.getName(), HomeSellerEligibilityViewModel.class);

        // Tied to the view lifecycle, so the callback stops when the view is destroyed and is not
        // registered twice when the view is recreated.
        homeSellerEligibilityViewModel.observeWifiConnection().observe(getViewLifecycleOwner(), success -> {
            // Only an explicit false is handled here: null is ignored, and true is handled by the
            // activity, which moves on to the RSSI page.
            if (success != null && !success)
            {
                contentLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);

                FragmentActivity activity = getActivity();
                if (activity == null)
                {
                    return;
                }

                // No callback is passed, so Retry only dismisses the dialog and leaves the
                // restored form ready for another attempt.
                showWifiConnexionErrorDialog(activity, getString(R.string.vad_pwd_fail_connexion_message), null);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the QR code scan launched from the scan button
        if (requestCode == 7534 && resultCode == 745 && data != null)
        {
            String qrCode = data.getStringExtra("EXTRA_SCANNED_PASSWORD");
            if (qrCode != null)
            {
                // Clears the field, sets the scanned text and moves the caret to its end; the text
                // watcher then enables Submit for any non-empty result.
                passwordEdit.getText().clear();
                passwordEdit.setText(qrCode);
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        }
        else
        {
            // Any other request, result code or missing data goes to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //endregion

    //region --------------------- Handle Wifi Connexion ---------------------

    public void verifySmartphoneConnectedToWifi(String networkName, String password)
    {
        final FragmentActivity activity = getActivity();
        if (activity != null)
        {
            // The keyboard is hidden first so it does not cover the spinner or the dialogs that
            // follow.
            DisplayUtils.hideKeyboard(activity);
        }

        // From Q onward the fragment checks the current connection itself instead of asking the
        // view model to connect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            checkWifiConnection(networkName, password);
        }
        else
        {
            contentLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);

            // The spinner stays up until the observer set in onActivityCreated receives false, or
            // the activity replaces this page on true.
            homeSellerEligibilityViewModel.tryWifiConnection(networkName, password);
        }
    }

    /**
     * Posts success with the credentials only when the phone reports the requested SSID,
     * WifiUtils.checkWifiState passes, and the active network has internet capability over Wi‑Fi
     * transport. It returns without any message when the activity, WifiManager or SSID is
     * unavailable.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private void checkWifiConnection(String networkName, String password)
    {
        final Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
        {
            return;
        }

        // WifiInfo.getSSID returns the name wrapped in double quotes when it decodes as UTF-8,
        // which is why the comparison below adds quotes.
        final String connectedSSID = wifiManager.getConnectionInfo().getSSID();
        if (connectedSSID == null)
        {
            return;
        }

        final ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Example: for networkName Home, only the reported SSID "Home" with its quotes matches;
        // any other name opens the wrong-network dialog.
        if (connectedSSID.equals("\"" + networkName + "\"") && WifiUtils.checkWifiState(activity))
        {
            boolean isCompatible = false;

            if (connectivityManager != null)
            {
                final Network activeNetwork = connectivityManager.getActiveNetwork();
                final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                // Both tests are needed: for example, an active mobile-data network may have
                // internet but fails the Wi‑Fi transport test.
                isCompatible = networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }

            if (!isCompatible)
            {
                // Retry asks for the Wi‑Fi selection page with a true flag, which the activity
                // shows as a root page and clears the back stack.
                showWifiConnexionErrorDialog(activity, getString(R.string.vad_pwd_fail_wifi_not_compatible_message), () -> {
                    homeSellerEligibilityViewModel.displayPage(HomeSellerEligibilityViewModel.Page.WIFI_SELECTION, true);
                });
            }
            else
            {
                // Everything is fine
                homeSellerEligibilityViewModel.postWifiConnectionStatus(networkName, password, true);
            }
        }
        else
        {
            WifiUtils.showWrongWifiConnectedDialog(getActivity(), networkName);
        }
    }

    /**
     * Not cancelable, so the dialog closes only through Retry; with a null callback the button
     * just dismisses it.
     */
    private static void showWifiConnexionErrorDialog(Activity activity, String message, Runnable callback)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setTitle(R.string.wifi_network_connexion);

        builder.setPositiveButton(activity.getString(R.string.retry), (dialog, which) -> {
            dialog.dismiss();

            if (callback != null)
            {
                callback.run();
            }
        });

        builder.show();
    }

    //endregion
}
