package com.selvelor.esoftlink.android.utils.wifi.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ESoftLink Wifi connection broadcast receiver
 *
 */
public class EslWifiConnectionBroadcastReceiver extends BroadcastReceiver {

    private final EslWifiConnectionCallback callback;

    /**
     * Parametrized constructor
     *
     * @param callback the callback to execute when wifi connection changes
     */
    public EslWifiConnectionBroadcastReceiver(EslWifiConnectionCallback callback) {
        // A null callback is allowed; onReceive then ignores every broadcast.
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The whole intent is handed on unparsed, so the callback decides which actions and extras
        // matter.
        if (null != callback) {
            callback.onWifiConnectionReceived(intent);
        }
    }
}
