/*
 * Keeps a listener supplied with the list of visible Wi-Fi access points. registerReceiver
 * installs receivers for scan results and network state, which call onWifiScanned and
 * onWifiConnectionReceived. Those methods start delayed scans through a Handler, publish lists
 * through getWifiAp, or report Wi-Fi disabled or an empty list. Two AtomicBooleans track whether a
 * scan is in flight and whether a first result has arrived, and previousListSent stops an
 * unchanged list from being sent again. registerReceiver must run before any scan, since it
 * creates the Handler, and unRegisterReceiver stops further scans by clearing it.
 */
package com.selvelor.esoftlink.android.utils.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.selvelor.esoftlink.android.entity.WifiAp;
import com.selvelor.esoftlink.android.utils.WifiUtils;
import com.selvelor.esoftlink.android.utils.wifi.connection.EslWifiConnectionBroadcastReceiver;
import com.selvelor.esoftlink.android.utils.wifi.connection.EslWifiConnectionCallback;
import com.selvelor.esoftlink.android.utils.wifi.scan.EslWifiScanBroadcastReceiver;
import com.selvelor.esoftlink.android.utils.wifi.scan.EslWifiScanCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class EslWifiManager implements EslWifiScanCallback, EslWifiConnectionCallback {

    private static final String TAG = "EslWifiManager";

    private final Context context;
    private final WifiManager wifiManager;
    /**
     * True from the moment a delayed scan starts until a scan broadcast arrives; while it is true,
     * scanWifi schedules nothing.
     */
    private final AtomicBoolean isWifiListRefreshing;
    /**
     * While false, a starting scan only reports onWifiApScanStarted instead of publishing the
     * cached list; refresh and initScan reset it.
     */
    private final AtomicBoolean isFirstRefreshDone;
    private final EslWifiCallback callback;
    private EslWifiScanBroadcastReceiver wifiScanBroadcastReceiver;
    private EslWifiConnectionBroadcastReceiver connectionBroadcastReceiver;
    /**
     * Null before registerReceiver and after unRegisterReceiver; scanWifi does nothing while it is
     * null.
     */
    private Handler refreshHandler = null;
    /**
     * Cleared at each scan start, on disable and on an empty list, so the next list is always
     * delivered.
     */
    private List<WifiAp> previousListSent = null;

    public EslWifiManager(Context context, EslWifiCallback callback) {
        this.callback = callback;
        this.context = context;
        isWifiListRefreshing = new AtomicBoolean(false);
        isFirstRefreshDone = new AtomicBoolean(false);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void onWifiScanned(Intent intent) {
        isWifiListRefreshing.set(false);
        isFirstRefreshDone.set(true);

        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) ) {
            getWifiAp(true);
        } else {
            if(wifiManager != null
                    && (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING
                        || wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) )
            {
                if (callback != null) {
                    callback.onWifiDisabled();
                }
            } else {
                //Wi-Fi Activé
                getWifiAp(false);
            }
        }
    }

    @Override
    public void onWifiConnectionReceived(Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
        {
            if(wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
                // Wi-Fi actif, je scanne
                scanWifi();
            }else{
                if (wifiManager != null
                        && (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING
                            || wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED))
                {
                    removeHandlerCallbacks();
                    // Wi-Fi désactivé !
                    if (callback != null) {
                        callback.onWifiDisabled();
                    }
                }else{
                    // WIFI_STATE_UNKNOWN ou autre état transitoire, je retourne une liste vide
                    removeHandlerCallbacks();
                    notifyEmptyList();
                }
            }
        }else{
            // Déconnecté du Wi-Fi, je retourne une liste vide
            removeHandlerCallbacks();
            notifyEmptyList();
        }
    }

    /**
     * The old receivers are unregistered first, so calling this twice leaves no duplicates;
     * initScan then resets the state and starts scanning.
     */
    public void registerReceiver() {
        // wifi scan receiver
        unRegisterReceiver(wifiScanBroadcastReceiver);
        wifiScanBroadcastReceiver = new EslWifiScanBroadcastReceiver(this);
        context.registerReceiver(wifiScanBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // Wifi connection receiver
        unRegisterReceiver(connectionBroadcastReceiver);
        connectionBroadcastReceiver = new EslWifiConnectionBroadcastReceiver(this);
        context.registerReceiver(connectionBroadcastReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        initScan();
    }

    public void unRegisterReceiver() {
        unRegisterReceiver(wifiScanBroadcastReceiver);
        unRegisterReceiver(connectionBroadcastReceiver);
        clearRefreshHandler();
    }

    /**
     * The next scan reports onWifiApScanStarted rather than a possibly stale list; nothing happens
     * while a scan is in flight or before registration.
     */
    public void refresh() {
        isFirstRefreshDone.set(false);
        scanWifi();
    }

    private void unRegisterReceiver(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception exception) {
                // Unregistering a receiver that is not registered throws, which is logged and
                // ignored here.
                Log.e(TAG, "Error occurred: " + exception.getMessage());
            }
        }
    }

    /**
     * Unlike removeHandlerCallbacks, this also drops the Handler, which disables scanning until
     * initScan.
     */
    private void clearRefreshHandler() {
        removeHandlerCallbacks();
        refreshHandler = null;
    }

    private void removeHandlerCallbacks() {
        if(refreshHandler != null){
            refreshHandler.removeCallbacksAndMessages(null);
        }
    }

    private void initScan() {
        isWifiListRefreshing.set(false);
        isFirstRefreshDone.set(false);
        clearRefreshHandler();
        // A no-argument Handler binds to the calling thread's Looper, so registerReceiver must run
        // on a thread that has one.
        refreshHandler = new Handler();

        scanWifi();
    }

    private void scanWifi() {
        // Captured when the scan is scheduled, not when it runs 500 ms later.
        final boolean isFirstRefresh = !isFirstRefreshDone.get();

        if (refreshHandler != null
                && !isWifiListRefreshing.get()
                && wifiManager.isWifiEnabled())
        {
            // Replaces any pending scan, so a burst of requests collapses into one run 500 ms
            // after the last.
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler.postDelayed(() -> {
                isWifiListRefreshing.set(true);
                previousListSent = null;
                WifiUtils.startWifiApScan(context);

                // On first refresh only report that the scan started, otherwise publish the current list
                if (isFirstRefresh) {
                    if (callback != null) {
                        callback.onWifiApScanStarted();
                    }
                } else {
                    getWifiAp(false);
                }
            }, 500);
        }
    }

    /**
     * The list is sent only if it differs from the last one by equals; for example, two scans
     * returning equal lists send only the first. The current SSID is passed to
     * WifiUtils.getWifiAps along with the request.
     */
    private void getWifiAp(boolean refresh){

        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLING
                    && wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED)
        {
            List<WifiAp> wifiAps =  WifiUtils.getWifiAps(WifiUtils.getWifiSsid(context.getApplicationContext()));

            if (callback != null && !wifiAps.equals(previousListSent)) {
                previousListSent = wifiAps;
                callback.onWifiApScanned(wifiAps);
            }
        } else {
            previousListSent = null;
            // Wi-Fi désactivé !
            if (callback != null) {
                callback.onWifiDisabled();
            }
        }
    }

    private void notifyEmptyList() {
        previousListSent = null;
        if (callback != null) {
            // A new empty list each time, and previousListSent is cleared, so the next real list
            // is not suppressed.
            callback.onWifiApScanned(new ArrayList<>());
        }
    }
}
