/*
 * Connects the device to a chosen Wi-Fi access point and then runs a network diagnostic on it. On
 * Android Q and later no connection is attempted: the current SSID is compared with the chosen
 * one, and either the diagnostic runs or a wrong-network dialog is shown. On older versions a
 * WifiConfiguration is added and enabled, and a WifiChangeNetworkReceiver ends the attempt either
 * by launching the diagnostic or through connectionError. The diagnostic is a
 * ProceedNetworkDiagnostic task that probes an internet host, the server, a UDP echo and two NTP
 * pools in the background, then shows the results in a dialog or passes them to the
 * EslDiagnosticCallBack. The connection progress dialog and the isTryingConnection flag are shared
 * by the connect methods, the receiver and connectionError.
 */
package com.selvelor.esoftlink.android.utils.wifi;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.entity.WifiAp;
import com.selvelor.esoftlink.android.utils.SntpClient;
import com.selvelor.esoftlink.android.utils.WifiUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class EslWifiDiagnosticManager {

    private final Activity activity;
    /**
     * Shown by tryToConnectToNetwork and dismissed either by the receiver on success or by
     * connectionError, so those paths expect it to be set.
     */
    private ProgressDialog connexionProgress;
    /**
     * Set to true when the receiver sees CONNECTING, and reset on success or error; it decides
     * whether a CONNECTED broadcast for another SSID counts as a failure.
     */
    private boolean isTryingConnection = false;
    /**
     * Null when built with the one-argument constructor, in which case diagnostic results are
     * shown in an alert dialog.
     */
    private final EslDiagnosticCallBack eslDiagnosticCallBack;

    public EslWifiDiagnosticManager(Activity activity, EslDiagnosticCallBack eslDiagnosticCallBack) {
        this.activity = activity;
        this.eslDiagnosticCallBack = eslDiagnosticCallBack;
    }
    public EslWifiDiagnosticManager(Activity activity) {
        this(activity, null);
    }

    /**
     * Returns true when something was started for the chosen network. On Q and later it is always
     * true, even when only the wrong-network dialog appears. Below Q it is true only if a saved
     * configuration with a valid network id exists; false means nothing was started.
     */
    public boolean tryConnectionForKnownNetwork(WifiAp selectedWifiAp, WifiManager wifiManager) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            checkCurrentWifiConnection(selectedWifiAp, wifiManager);
            return true;
        }else{
            // WifiConfiguration keeps plain SSIDs in double quotes, so MyNet is looked up as
            // "MyNet".
            WifiConfiguration existingWifiAp = WifiUtils.getExistingNetwork(activity.getApplicationContext(), "\"" + selectedWifiAp.getSSID() + "\"");

            if (existingWifiAp != null
                    && (existingWifiAp.networkId != -1)) {
                tryToConnectToNetwork(selectedWifiAp, wifiManager, existingWifiAp);
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a passphrase configuration from the password and connects with it; on Q and later the
     * password is ignored and only the current connection is checked.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void tryConnection(WifiAp selectedWifiAp, WifiManager wifiManager, String password) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            checkCurrentWifiConnection(selectedWifiAp, wifiManager);
        }else{
            WifiConfiguration selectedNewWifiAp = new WifiConfiguration();
            selectedNewWifiAp.SSID = "\"" + selectedWifiAp.getSSID() + "\"";
            // A quoted preSharedKey is read as an ASCII passphrase; for example, the password abc
            // becomes "abc".
            selectedNewWifiAp.preSharedKey = String.format("\"%s\"", password);
            tryToConnectToNetwork(selectedWifiAp, wifiManager, selectedNewWifiAp);
        }
    }

    /**
     * Starts the diagnostic only when the device is on a usable network and does nothing
     * otherwise. On Q and later, Wi-Fi must be enabled and the SSID must match. Below Q, the
     * supplicant state must map to CONNECTED, with no SSID check, or to OBTAINING_IPADDR with a
     * matching SSID.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void launchDiagnosticOfNetwork(WifiAp selectedWifiAp, WifiManager wifiManager) {

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if(wifiInfo != null){
            boolean doTest = false;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                int wifiState = wifiManager.getWifiState();
                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    if (wifiInfo.getSSID().equals("\"" + selectedWifiAp.getSSID() + "\"")) {
                        doTest = true;
                    }

                }
            }else{
                NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if(detailedState == NetworkInfo.DetailedState.CONNECTED
                        || (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR && wifiInfo.getSSID().equals("\"" + selectedWifiAp.getSSID() + "\""))
                ){
                    doTest = true;
                }
            }

            if(doTest){
                // A new task is created each time because an AsyncTask instance can be executed
                // only once.
                new ProceedNetworkDiagnostic(activity, wifiManager, eslDiagnosticCallBack).execute();
            }
        }
    }

    public boolean isTryingConnection() {
        return isTryingConnection;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private void checkCurrentWifiConnection(WifiAp selectedWifiAp, WifiManager wifiManager){
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // getSSID returns the name in quotes, so the chosen SSID is quoted before comparing.
        if (wifiInfo.getSSID().equals("\"" + selectedWifiAp.getSSID() + "\"")) {
            launchDiagnosticOfNetwork(selectedWifiAp, wifiManager);
        }else{
            WifiUtils.showWrongWifiConnectedDialog(activity, selectedWifiAp.getSSID());
        }
    }

    /**
     * Registers the receiver and shows progress first, so broadcasts caused by the following
     * disconnect and enable are not missed. Then it adds the network, disconnects, enables the
     * network while disabling the others, and reconnects. Each failing step ends in
     * connectionError; on success the receiver finishes the attempt.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void tryToConnectToNetwork(WifiAp selectedWifiAp, WifiManager wifiManager, WifiConfiguration selectedNewWifiAp) {

        WifiChangeNetworkReceiver wifiReceiver = new WifiChangeNetworkReceiver(selectedWifiAp, wifiManager);

        activity.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        activity.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        connexionProgress = ProgressDialog.show(activity, activity.getString(R.string.wifi_network_connexion),
                activity.getString(R.string.in_progress));

        int netId;
        // A saved configuration replaces the one passed in, so a password given to tryConnection
        // is not used when the network is already saved.
        WifiConfiguration existingWifiAp = WifiUtils.getExistingNetwork(activity.getApplicationContext(), selectedNewWifiAp.SSID);
        if (existingWifiAp != null) {
            selectedNewWifiAp = existingWifiAp;
        }
        // addNetwork returns -1 when the system rejects the configuration; the id is then looked
        // up below.
        netId = wifiManager.addNetwork(selectedNewWifiAp);

        // If disconnect fails the attempt ends as a connection error.
        if (!wifiManager.disconnect()) {
            connectionError(wifiReceiver);
            return;
        }

        // Falls back to the id of the saved network with the same quoted SSID.
        if (netId == -1) {
            netId = WifiUtils.getExistingNetworkId(activity.getApplicationContext(), selectedNewWifiAp.SSID);
        }

        // The true argument disables all other networks so the device attaches to this one; the
        // configuration is removed again when enabling fails.
        if (!wifiManager.enableNetwork(netId, true)) {
            wifiManager.removeNetwork(netId);
            connectionError(wifiReceiver);
            return;
        }

        // True only means the request was accepted; the actual outcome arrives through
        // WifiChangeNetworkReceiver.
        if (wifiManager.reconnect()) {
            return;
        }

        wifiManager.removeNetwork(netId);
        connectionError(wifiReceiver);
    }

    /**
     * Ends a connection attempt: it unregisters the receiver, dismisses progress, clears the flag
     * and shows a non-cancelable dialog that opens the system Wi-Fi settings. The receiver must
     * still be registered, because unregisterReceiver throws for an unknown receiver.
     */
    private void connectionError(BroadcastReceiver receiver) {
        activity.unregisterReceiver(receiver);
        connexionProgress.dismiss();
        isTryingConnection = false;

        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setCancelable(false);
        adb.setMessage(activity.getString(R.string.wifi_connect_error_try_with_settings));
        adb.setTitle(R.string.wifi_connect_error);
        adb.setPositiveButton(activity.getString(android.R.string.yes), (arg0, arg1) -> {
            arg0.dismiss();
            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        });
        adb.show();
    }

    /**
     * Watches network and supplicant broadcasts for one attempt and ends it with either the
     * diagnostic or connectionError.
     */
    private class WifiChangeNetworkReceiver extends BroadcastReceiver{

        private final WifiAp selectedWifiAp;
        private final WifiManager wifiManager;

        private WifiChangeNetworkReceiver(WifiAp selectedWifiAp, WifiManager wifiManager) {
            this.selectedWifiAp = selectedWifiAp;
            this.wifiManager = wifiManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {

                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                // An empty string when the extra is missing, so the SSID check below fails instead
                // of throwing.
                String connectedSsid = (wifiInfo != null)? wifiInfo.getSSID() : "";

                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    // Marks that a connection is under way, so that only a later CONNECTED to
                    // another network is treated as a failure.
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTING) {
                        isTryingConnection = true;
                    }
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        // contains rather than equals, because the broadcast SSID is quoted; for
                        // example, "MyNet" contains MyNet.
                        if (connectedSsid.contains(selectedWifiAp.getSSID())) {
                            activity.unregisterReceiver(this);
                            connexionProgress.dismiss();
                            isTryingConnection = false;

                            // Unregisters before launching, so later broadcasts cannot trigger
                            // connectionError for a finished attempt.
                            launchDiagnosticOfNetwork(selectedWifiAp, wifiManager);
                        } else {
                            if (isTryingConnection) {
                                connectionError(this);
                            }
                        }
                    }
                }
            }

            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // The default of -1 means that only an explicit authentication error ends the
                // attempt.
                int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);

                if (error == WifiManager.ERROR_AUTHENTICATING) {
                    connectionError(this);
                }
            }
        }
    }

    /**
     * Static and holds only weak references, so the running task does not keep the activity alive.
     * The flags are written in doInBackground and read in onPostExecute, which AsyncTask runs on
     * the UI thread after the background work.
     */
    static class ProceedNetworkDiagnostic extends AsyncTask<Void, Void, Void>{

        private final WeakReference<Activity> activityWeakReference;
        private final WeakReference<EslDiagnosticCallBack> eslDiagnosticCallBack;
        private final WeakReference<WifiManager> wifiManagerWeakReference;

        private ProgressDialog progress;
        boolean isDCHP = false;
        boolean networkIsConnected = false;
        boolean networkCanReachServer = false;
        boolean networkCanResolveNTP0 = false;
        long networkNTP0comparison = 0;
        long networkNTP1comparison = 0;
        boolean networkCanResolveNTP1 = false;
        boolean networkAllowsUDP = false;

        ProceedNetworkDiagnostic(Activity activity, WifiManager wifiManager, EslDiagnosticCallBack eslDiagnosticCallBack) {
            this.activityWeakReference = new WeakReference<>(activity);
            this.eslDiagnosticCallBack = new WeakReference<>(eslDiagnosticCallBack);
            this.wifiManagerWeakReference = new WeakReference<>(wifiManager);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Needs the activity to be alive when the task starts, since the references are
            // dereferenced without a null check.
            progress = ProgressDialog.show(activityWeakReference.get(), activityWeakReference.get().getString(R.string.wifi_network_test),
                    activityWeakReference.get().getString(R.string.wifi_network_test_in_progress));
            progress.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            @SuppressWarnings("deprecation")
            DateTime dateTime = new DateTime();

            InetAddress ownCanTest;

            int nbRetry = 0;
            // Waits up to five one-second sleeps, about 5 s, for Wi-Fi to report ready; the
            // counter is raised before sleeping, so interrupts also use up retries.
            while(!WifiUtils.checkWifiState(activityWeakReference.get()) && nbRetry < 5){
                try{
                    nbRetry++;
                    Thread.sleep(1000);
                }catch (InterruptedException ignore){}
            }
            // Checked again because the loop may have ended by exhausting its retries.
            networkIsConnected = WifiUtils.checkWifiState(activityWeakReference.get());

            if(networkIsConnected){
                try {
                    ownCanTest = InetAddress.getByName(ConfigApi.getInternetCheckHost());
                    // isReachable is tried first, with WifiUtils.isReachable as a second chance
                    // when it fails or throws.
                    networkIsConnected = ownCanTest.isReachable(Constants.DIAG_DEFAULT_TIMEOUT);
                } catch (IOException e) {
                    networkIsConnected = false;
                }

                if(!networkIsConnected){
                    networkIsConnected = WifiUtils.isReachable(ConfigApi.getInternetCheckHost());
                }
            }

            isDCHP = !wifiManagerWeakReference.get().getDhcpInfo().toString().contains("DHCP server 0.0.0.0");

            try {
                // Same two-step reachability test as above, against the application server host.
                ownCanTest = InetAddress.getByName(ConfigApi.getHost());
                networkCanReachServer = ownCanTest.isReachable(Constants.DIAG_DEFAULT_TIMEOUT);
            } catch (IOException e) {
                networkCanReachServer = false;
            }

            if(!networkCanReachServer){
                networkCanReachServer = WifiUtils.isReachable(ConfigApi.getHost());
            }


            // UDP echo test. The first receive waits 2 s before anything is sent, and each timeout
            // sends one packet until DIAG_MAX_UDP_RETRY sends have been made; the next timeout
            // ends the loop. With a limit of 3, the sequence is timeout, send, timeout, send,
            // timeout, send, timeout, break, which is about 8 s when there is no reply.
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setSoTimeout(2000);
                DatagramPacket packet = new DatagramPacket("Server Ok".getBytes(), "Server Ok".getBytes().length, InetAddress.getByName(ConfigApi.getHost()), Constants.DIAG_UDP_PORT);
                // The whole 32-byte buffer is decoded; the trailing zero bytes do not stop the
                // contains check from finding the 9-byte marker.
                byte[] buf = new byte[32];
                DatagramPacket receiver = new DatagramPacket(buf, buf.length);
                int nbCallLimit = 0;

                // Keeps listening until the resend attempts are exhausted
                while(true){
                    try {
                        socket.receive(receiver);
                        if(new String(buf,"UTF-8").contains("Server Ok")){
                            networkAllowsUDP = true;
                        }
                    }catch(SocketTimeoutException soe){
                        if(nbCallLimit < Constants.DIAG_MAX_UDP_RETRY){
                            nbCallLimit++;
                            socket.send(packet);
                        }else{
                            break;
                        }
                    }
                }

            } catch (Exception ignore) {
                // Any other failure, such as host resolution or socket errors, marks UDP as not
                // allowed, overwriting an earlier success.
                networkAllowsUDP = false;
            }finally {
                if(socket != null){
                    socket.close();
                }
            }

            // One client is reused for both pools, and each successful request sets its own flag.
            SntpClient sntpClient = new SntpClient();
            if (sntpClient.requestTime(ConfigApi.POOL_NTP_0, Constants.DIAG_DEFAULT_TIMEOUT)) {
                networkCanResolveNTP0 = true;
                // The current NTP time is the server time at the response plus the time elapsed
                // since then; for example, 1,000,000 + 800 − 500 = 1,000,300 ms.
                long now = sntpClient.getNtpTime() + SystemClock.elapsedRealtime() - sntpClient.getNtpTimeReference();
                DateTime ntpClock = new DateTime(now);
                Math.abs((new Period(ntpClock, dateTime)).getMillis());
            }

            if (sntpClient.requestTime(ConfigApi.POOL_NTP_1, Constants.DIAG_DEFAULT_TIMEOUT)) {
                networkCanResolveNTP1 = true;
                long now = sntpClient.getNtpTime() + SystemClock.elapsedRealtime() - sntpClient.getNtpTimeReference();
                DateTime ntpClock = new DateTime(now);
                Math.abs((new Period(ntpClock, dateTime)).getMillis());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void ignore) {
            super.onPostExecute(ignore);

            if (activityWeakReference.get() != null
                    && !activityWeakReference.get().isFinishing())
            {
                if (activityWeakReference.get().isDestroyed()) {
                    return;
                }

                progress.dismiss();

                // Stays null when no connection info is available and is passed on as it is.
                String wifiSSID = null;
                WifiManager wm = (WifiManager) activityWeakReference.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null && wm.getConnectionInfo() != null) {
                    wifiSSID = wm.getConnectionInfo().getSSID();
                }

                // A dialog is used when no callback was given or the callback has already been
                // garbage-collected.
                if(eslDiagnosticCallBack.get() == null){

                    AlertDialog.Builder adb = new AlertDialog.Builder(activityWeakReference.get());
                    adb.setCancelable(false);

                    // The arguments follow the placeholder order of the format string; the first
                    // status is always OK.
                    adb.setMessage(activityWeakReference.get().getString(R.string.wifi_network_test_result_text,
                            getOkKoLabel(true),
                            wifiSSID,
                            getOkKoLabel(isDCHP),
                            getOkKoLabel(networkIsConnected),
                            getOkKoLabel(networkCanReachServer),
                            getOkKoLabel(networkCanResolveNTP0),
                            getOkKoLabel(networkCanResolveNTP1),
                            getOkKoLabel(networkAllowsUDP)));
                    adb.setTitle(R.string.wifi_network_test_result_title);
                    adb.setPositiveButton(activityWeakReference.get().getString(android.R.string.yes), (arg0, arg1) -> arg0.dismiss());
                    adb.show();

                }else{
                    eslDiagnosticCallBack.get().onDiagnosticFinished(wifiSSID,
                            isDCHP,
                            networkIsConnected,
                            networkCanReachServer,
                            networkCanResolveNTP0,
                            networkCanResolveNTP1,
                            networkAllowsUDP);
                }

            }
        }

        private String getOkKoLabel(boolean isOk){
            return (isOk)? "OK" : "KO";
        }
    }

    /**
     * Receives the same values that the result dialog would show, in the same order.
     */
    public interface EslDiagnosticCallBack{
        void onDiagnosticFinished(String connectedSsid,
                                  boolean isDCHP,
                                  boolean networkIsConnected,
                                  boolean networkCanReachServer,
                                  boolean networkCanResolveNTP0,
                                  boolean networkCanResolveNTP1,
                                  boolean networkAllowsUDP);
    }

}
