package com.selvelor.esoftlink.android.utils.wifi.connection;

import android.content.Intent;

/**
 * Wifi connection callback
 *
 */
public interface EslWifiConnectionCallback {
    /**
     * Method to execute when the wifi connection is received
     *
     * @param connectionIntent the received connection intent
     */
    void onWifiConnectionReceived(Intent connectionIntent);
}
