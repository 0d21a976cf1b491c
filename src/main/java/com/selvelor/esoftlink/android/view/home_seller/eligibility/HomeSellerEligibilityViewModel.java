/*
 * Holds the state shared by the eligibility screens: the selected SSID and password, a LiveData
 * with the outcome of a WiFi connection attempt, and a LiveData naming the next page and whether
 * navigation goes forward. tryWifiConnection hands the connection attempt to EslWebServiceTask
 * together with the result LiveData. postWifiConnectionStatus lets a caller report an outcome
 * directly. Values are set with postValue, which may be called from any thread.
 */
package com.selvelor.esoftlink.android.view.home_seller.eligibility;

import android.app.Application;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;

import java.util.function.Supplier;

public class HomeSellerEligibilityViewModel extends AndroidViewModel {

    /**
     * Public so the RSSI step can quote the stored SSID before comparing it with WifiInfo.getSSID.
     */
    public static final String DOUBLE_QUOTE = "\"";

    private MutableLiveData<Boolean> wifiConnectionLiveData = new MutableLiveData<>();
    private MutableLiveData<Pair<Page, Boolean>> pageToDisplayLiveData = new MutableLiveData<>();

    private String ssid, password;

    public HomeSellerEligibilityViewModel(@NonNull Application application) {
        super(application);
    }

    public void tryWifiConnection(final String ssid, final String password) {
        EslWebServiceTask.executeTask(wifiConnectionLiveData, new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return tryToConnectWifi(ssid, password);
            }
        });
    }

    public void postWifiConnectionStatus(final String ssid, final String password, final boolean isConnected) {
        this.ssid = ssid;
        this.password = password;
        wifiConnectionLiveData.postValue(isConnected);
    }

    public LiveData<Boolean> observeWifiConnection() {
        return wifiConnectionLiveData;
    }

    public LiveData<Pair<Page, Boolean>> observePageToDisplay() {
        return pageToDisplayLiveData;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(final String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    /**
     * isForward travels with the page so the observer can tell forward from backward navigation;
     * the RSSI step always passes true for its retry.
     */
    public void displayPage(final Page page, final boolean isForward) {
        pageToDisplayLiveData.postValue(Pair.create(page, isForward));
    }

    // ***** Private method(s) ***** //

    @SuppressWarnings("deprecation")
    private boolean tryToConnectWifi(final String ssid, final String password) {
        // Stored before any check, so getSsid and getPassword reflect the latest attempt even when
        // it fails.
        this.ssid = ssid;
        this.password = password;

        // TODO check to remove the deprecated api.
        final WifiManager wifiManager = (WifiManager) getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }

        // Configured SSIDs are stored between double quotes
        final String ssid2 = addDoubleQuoteToString(ssid);

        // maxPriority starts at 0, so a newly added entry gets a priority of at least 1.
        int maxPriority = 0;
        boolean ipOK = false;
        WifiConfiguration temp = null;

        // Look for an already saved configuration of the searched ssid
        for (final WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (config.SSID == null) {
                continue;
            }
            if (config.SSID.equals(ssid2)) {
                break;
            }
        }
        SupplicantState wifiInfo = wifiManager.getConnectionInfo().getSupplicantState();

        // If the device is already connected to the wanted network, nothing is changed and the
        // attempt counts as successful.
        if (SupplicantState.COMPLETED == wifiInfo) {
            if (wifiManager.getConnectionInfo().getSSID().equals(ssid2)) {
                return true;
            }
        }

        // Retrieve the maximal priority from actually saved configurations and retrieve searched ssid configuration
        // Used to modify the very highest priority (QoS)
        for (final WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            // The maximum is taken over every saved entry, including ones with no SSID.
            if (config.priority > maxPriority) {
                maxPriority = config.priority;
            }
            if (config.SSID == null) {
                continue;
            }
            // When several saved entries match the SSID and have key-management bit 1 set, the
            // last one found is reused.
            if (config.SSID.equals(ssid2)) {
                if (config.allowedKeyManagement.get(1)) {
                    temp = config;
                }
            }
        }
        if (temp != null) {
            // The saved entry takes the password entered now, which may differ from the stored one.
            temp.preSharedKey = String.format("\"%s\"", password);
            // The saved entry is re-enabled with disableOthers set to true and then reconnected;
            // both calls must succeed for a true result.
            wifiManager.updateNetwork(temp);
            return wifiManager.enableNetwork(temp.networkId, true) && wifiManager.reconnect();
        } else {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = ssid2;
            // One above the highest saved priority: for example, saved priorities 3 and 7 give 8.
            config.priority = maxPriority + 1;
            config.status = WifiConfiguration.Status.ENABLED;
            // The passphrase is stored in quotes, as WifiConfiguration expects for an ASCII key,
            // so secret becomes "secret".
            config.preSharedKey = String.format("\"%s\"", password);
            // Builds a WPA/WPA2 personal entry that allows both TKIP and CCMP ciphers and both the
            // WPA and RSN protocols.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            // addNetwork returns the new network id, which is enabled with the other networks
            // disabled; success then depends on reconnect.
            ipOK = wifiManager.enableNetwork(wifiManager.addNetwork(config), true);
            if (ipOK) {
                return wifiManager.reconnect();
            }
        }

        return false;
    }

    private String addDoubleQuoteToString(final String string) {
        return DOUBLE_QUOTE.concat(string).concat(DOUBLE_QUOTE);
    }

    /**
     * Eligibility screens addressed through displayPage; the RSSI step returns to WIFI_SELECTION
     * on retry.
     */
    public enum Page {
        WIFI_SELECTION,
        WIFI_DISABLED,
        WIFI_PASSWORD,
        WIFI_RSSI;
    }

}
