package com.selvelor.esoftlink.android.utils.wifi.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ESoftLink Wifi scan broadcast receiver
 *
 */
public class EslWifiScanBroadcastReceiver extends BroadcastReceiver {

    private EslWifiScanCallback callback;

    /**
     * Parametrized constructor
     *
     * @param callback callback to execute when results are received
     */
    public EslWifiScanBroadcastReceiver(EslWifiScanCallback callback) {
        // Null is accepted here and makes onReceive a no-op.
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (null != callback) {
            // Forwards the raw intent; reading the scan results is left to the callback.
            callback.onWifiScanned(intent);
        }
    }
}
