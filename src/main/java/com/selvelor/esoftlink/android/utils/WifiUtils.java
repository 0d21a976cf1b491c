package com.selvelor.esoftlink.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.WifiAp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WifiUtils {
    /**
     * Wait time in milliseconds (3000) before the Wi-Fi state is checked again.
     */
    private static final long WIFI_ACTIVATION_TIMEOUT = 3 * 1000;
    /**
     * Scan results above 2472 MHz are discarded, which keeps only 2.4 GHz channels up to 2472.
     */
    private static final int ERL_MAXIMAL_FREQUENCY = 2472;

    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_PSK = 1;
    public static final int SECURITY_EAP = 2;
    public static final int SECURITY_WEP = 3;


    private WifiUtils() {
    }

    /**
     * Check if Wifi is enabled
     *
     * @param context
     * @return boolean
     */
    public static boolean checkWifiState(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return (manager != null && manager.isWifiEnabled());
    }

    /**
     * Check Wifi activation, opening the system settings when needed
     *
     * @param context
     */
    public static void turnOnWifi(final Context context) {
        turnOnWifi(context, null);
    }

    /**
     * Check Wifi activation, opening the system settings when needed
     *
     * @param context
     */
    @SuppressLint("NewApi")
    public static void turnOnWifi(final Context context, final OnWifiActivationListener listener) {

        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                context.startActivity(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY));
            }else {
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // If Wi-Fi is already on, this task returns true, so the listener gets
                        // onSuccess.
                        boolean wifiEnabled = checkWifiState(context);

                        if (!wifiEnabled) {
                            WifiManager wifiManager = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));

                            if (wifiManager != null) {
                                wifiManager.setWifiEnabled(true);
                                try {
                                    Thread.sleep(WIFI_ACTIVATION_TIMEOUT);
                                } catch (InterruptedException ignored) {
                                }
                                // After the wait, the ENABLING state counts as success as well as
                                // ENABLED.
                                return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING
                                        || wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
                            }
                        }

                        return wifiEnabled;
                    }

                    @SuppressLint({"MissingPermission", "NewApi"})
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        if (result != null && result) {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed();
                            } else {
                                // With no listener, a failed check sends the user to the Wi-Fi
                                // settings instead.
                                context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        }
                    }
                }.execute();
            }
        }

    }

    @SuppressLint("MissingPermission")
    public static AlertDialog showNoInternetDialog(final Activity activity, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.blewifiselector_unvailablewifi)
                .setTitle(R.string.blewifiselector_unvailablewifi_title)
                .setCancelable(false)
                .setPositiveButton(R.string.blewifiselector_unvailablewifi_ok, listener)
                .setNegativeButton(R.string.blewifiselector_unvailablewifi_cancel,
                        (dialog, id) -> {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // Cancelling finishes the calling activity. The dialog cannot be
                            // dismissed any other way.
                            activity.finish();
                        });
        return builder.show();
    }

    /**
     * @param context
     * @return current Wifi Mac address
     */
    public static String getWifiMacAddress(Context context) {
        if (checkWifiState(context)) {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return manager.getConnectionInfo().getMacAddress();
        } else {
            // An empty string means Wi-Fi is off. There is no null check on the manager, unlike
            // checkWifiState.
            return "";
        }
    }

    /**
     * Trigger a Wifi scan on nearby SSID
     *
     * @param context
     * @return boolean true or false
     */
    public static boolean startWifiApScan(Context context) {
        boolean started = false;
        if (checkWifiState(context)) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            started = wifiManager.startScan();
        }
        return started;
    }

    /**
     * @param context
     * @return the list of available Wifi
     */
    public static List<ScanResult> getWifiSsid(Context context) {
        // Returns null, not an empty list, when Wi-Fi is off.
        List<ScanResult> results = null;
        if (checkWifiState(context)) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            results = wifiManager.getScanResults();
        }
        return results;
    }

    /**
     * Query if the phone is connected to a Wifi network and has an IP address
     *
     * @param context
     * @return boolean true or false
     */
    public static boolean getWifiStatus(Context context) {
        boolean connected = false;

        if (checkWifiState(context)) {
            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A network id of -1 means no network is associated, and an IP of 0 means none has
            // been assigned yet. Both must pass for the device to count as connected.
            connected = (wifiManager != null) && wifiManager.getConnectionInfo().getNetworkId() != -1
                    && wifiManager.getConnectionInfo().getIpAddress() != 0;
        }
        return connected;
    }


    /**
     * Get real Wifi present in range
     *
     * @param scanResults
     * @return a list of real wifi aps
     */
    public static ArrayList<WifiAp> getWifiAps(List<ScanResult> scanResults) {
        ArrayList<ScanResult> filteredResults = new ArrayList<>();
        ArrayList<WifiAp> wifiAps = new ArrayList<>();
        Set<String> apsAddresses = new HashSet<>();

        if (scanResults != null) {
            // We filter the aps keeping only real wifi aps
            for (ScanResult scanResult : scanResults) {
                String ssid = scanResult.SSID;
                if (scanResult.frequency <= ERL_MAXIMAL_FREQUENCY && !ssid.isEmpty()) {
                    // The Set records the SSIDs already seen. A failed add means this SSID is a
                    // duplicate.
                    if (apsAddresses.add(ssid)) {
                        filteredResults.add(scanResult);
                    } else {
                        // We keep the AP with the best signal quality
                        int positionOfApWithSameSsidInList = getScanResultPosition(filteredResults, ssid);
                        ScanResult storedWifiAp = null;

                        if (positionOfApWithSameSsidInList >= 0) {
                            storedWifiAp = filteredResults.get(positionOfApWithSameSsidInList);
                        }

                        if (storedWifiAp != null) {
                            // Strength is compared on the 10-step scale, so a stronger reading in
                            // the same step does not replace the stored entry.
                            if (WifiManager.calculateSignalLevel(scanResult.level, 10) >
                                    WifiManager.calculateSignalLevel(storedWifiAp.level, 10)) {
                                filteredResults.remove(positionOfApWithSameSsidInList);
                                // The stronger entry is moved to the end, so the output order can
                                // differ from the scan order.
                                filteredResults.add(scanResult);
                            }
                        }
                    }
                }
            }

            for (ScanResult sr : filteredResults) {
                WifiAp ap = new WifiAp(
                        sr.SSID,
                        sr.BSSID,
                        WifiManager.calculateSignalLevel(sr.level, 10),
                        sr.level,
                        getWifiSecurity(sr));
                wifiAps.add(ap);
            }
        }

        return wifiAps;
    }

    /**
     * Search the position of an SSID in a ScanResult list
     *
     * @param listToCheck
     * @param ssidToSearch, string
     * @return index of the SSID in the List, -1 if not found.
     */
    private static int getScanResultPosition(List<ScanResult> listToCheck, String ssidToSearch) {
        int result = -1;
        for (int i = 0; i < listToCheck.size(); i++) {
            if (ssidToSearch.equals(listToCheck.get(i).SSID)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Get the security type of a wifi ap
     *
     * @param scanResult,a scan result object of a Wifi ap
     * @return an Integer with the security type
     */
    private static int getWifiSecurity(ScanResult scanResult) {
        int security = SECURITY_NONE;
        // The checks run in order WEP, PSK, EAP, and the first match wins. Anything else is
        // reported as SECURITY_NONE.
        if (scanResult.capabilities.contains("WEP")) {
            security = SECURITY_WEP;
        } else if (scanResult.capabilities.contains("PSK")) {
            security = SECURITY_PSK;
        } else if (scanResult.capabilities.contains("EAP")) {
            security = SECURITY_EAP;
        }
        return security;
    }

    /**
     * Search if the wifi configuration of a wifi exists
     *
     * @param context
     * @param ssid,   string
     * @return NetworkId of wifi if it exists, or -1
     */
    public static int getExistingNetworkId(Context context, String ssid) {
        if (context != null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) return -1;

            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration network : configuredNetworks) {
                    // The comparison ignores case and is against the stored SSID as is, so the
                    // caller must pass it in the same form, including any surrounding quotes. The
                    // first match is returned.
                    if (ssid.equalsIgnoreCase(network.SSID)) {
                        return network.networkId;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Search if the wifi configuration exists
     *
     * @param context
     * @param ssid,   string
     * @return Wifi configuration if exists, null otherwise
     */
    public static WifiConfiguration getExistingNetwork(Context context, String ssid) {
        if (context != null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) return null;

            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration network : configuredNetworks) {
                    // Same matching as getExistingNetworkId, but returns the whole configuration.
                    if (ssid.equalsIgnoreCase(network.SSID)) {
                        return network;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Check if the IP address is available via the Android Ping command
     *
     * @param ipAddress
     * @return ping on the IP was successful
     */
    public static boolean isReachable(String ipAddress) {
        boolean result = false;

        Runtime runtime = Runtime.getRuntime();
        Process mInetAddressProcess;

        try {
            // The address is passed as a single argument so it cannot add options to the command
            mInetAddressProcess = runtime.exec(new String[]{"ping", "-c", "1", ipAddress});
            int error = mInetAddressProcess.waitFor();

            if (error == 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void showWrongWifiConnectedDialog(Activity activity, String ssidToDisplay) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setMessage(activity.getString(R.string.wifi_connect_wrong_network_message, ssidToDisplay));
        builder.setTitle(R.string.wifi_connect_wrong_network_title);
        builder.setPositiveButton(activity.getString(R.string.activationwifi_connect), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            // This panel intent needs Android Q or newer; older versions open the Wi-Fi settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                activity.startActivity(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY));
            } else {
                activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        builder.setNegativeButton(activity.getString(android.R.string.cancel), (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        builder.show();
    }

    public interface OnWifiActivationListener {
        void onSuccess();

        void onFailed();
    }

}
