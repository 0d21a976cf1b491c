/*
 * Declares the three events a Wi-Fi scanning listener receives: scanned access-point list, scan
 * started, Wi-Fi disabled.
 */
package com.selvelor.esoftlink.android.utils.wifi;

import com.selvelor.esoftlink.android.entity.WifiAp;

import java.util.List;

public interface EslWifiCallback {

    void onWifiApScanned(List<WifiAp> wifiAps);
    void onWifiApScanStarted();
    void onWifiDisabled();

}
