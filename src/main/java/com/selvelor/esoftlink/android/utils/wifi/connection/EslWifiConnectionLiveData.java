/*
 * Keeps a Boolean LiveData in step with the Wi-Fi connection. onActive registers a new
 * EslWifiConnectionBroadcastReceiver for network state changes on the application, the receiver
 * hands each intent back through onWifiConnectionReceived, and onInactive unregisters it.
 */
package com.selvelor.esoftlink.android.utils.wifi.connection;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import androidx.lifecycle.LiveData;

/**
 * Whether the phone is connected to a Wi-Fi network. The Wi-Fi connection broadcasts are
 * received only while the data is observed; the sticky broadcast gives the state at once.
 */
public class EslWifiConnectionLiveData extends LiveData<Boolean> implements EslWifiConnectionCallback {

    private final Application application;
    /**
     * Null while the data has no active observer.
     */
    private EslWifiConnectionBroadcastReceiver receiver;

    public EslWifiConnectionLiveData(Application application) {
        this.application = application;
    }

    @Override
    protected void onActive() {
        super.onActive();
        // A new receiver is created each time, paired with the one onInactive unregisters.
        receiver = new EslWifiConnectionBroadcastReceiver(this);
        application.registerReceiver(receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    @Override
    protected void onInactive() {
        if (receiver != null) {
            application.unregisterReceiver(receiver);
            receiver = null;
        }
        super.onInactive();
    }

    @Override
    public void onWifiConnectionReceived(Intent connectionIntent) {
        // An intent without network info leaves the value unchanged.
        NetworkInfo networkInfo = connectionIntent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Transitional states (connecting, disconnecting ...) are left out: only a settled state
        // changes the value.
        if (networkInfo != null) {
            if (networkInfo.isConnected()) {
                // The receiver is registered without a handler, so it runs on the main thread,
                // where setValue must be called.
                setValue(true);
            } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                setValue(false);
            }
        }
    }
}
