package com.selvelor.esoftlink.android.utils.wifi.scan;

import android.content.Intent;

/**
 * Wifi scan callback
 *
 */
public interface EslWifiScanCallback {
    /**
     * Method to execute when scan results are available
     *
     * @param intent the scan results intent
     */
    void onWifiScanned(Intent intent);
}
