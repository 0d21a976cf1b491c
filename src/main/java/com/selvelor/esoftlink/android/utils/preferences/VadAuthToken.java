/*
 * Mutable holder for two sets of credentials, one Vad and one user, each with a token, a reference
 * and an id. It also holds Wi-Fi SSID and password, an email, and two boolean flags.
 */
package com.selvelor.esoftlink.android.utils.preferences;

public class VadAuthToken {
    public String vadAuthToken;
    public String vadReference;
    public int vadUserId;
    public String userBypassAuthToken;
    public String userReference;
    public int userUserId;
    public String userWifiSsid;
    public String userWifiPassword;
    public String userEmail;
    /**
     * These two flags are not constructor parameters and always start false, so callers set them
     * after construction.
     */
    public boolean meterDetectionValidated;
    public boolean erlPaired;

    public VadAuthToken(String vadAuthToken, String vadReference, int vadUserId, String userBypassAuthToken, String userReference, int userUserId, String userWifiSsid, String userWifiPassword, String userEmail) {
        this.vadAuthToken = vadAuthToken;
        this.vadReference = vadReference;
        this.vadUserId = vadUserId;
        this.userBypassAuthToken = userBypassAuthToken;
        this.userReference = userReference;
        this.userUserId = userUserId;
        this.userWifiSsid = userWifiSsid;
        this.userWifiPassword = userWifiPassword;
        this.userEmail = userEmail;
        this.meterDetectionValidated = false;
        this.erlPaired = false;
    }

    /**
     * Prints all eleven fields in plain text, including both tokens and the Wi-Fi password.
     * userEmail comes before the Wi-Fi fields here, which is not the order of the constructor
     * parameters.
     */
    @Override
    public String toString() {
        return "VadAuthToken{" +
                "vadAuthToken='" + vadAuthToken + "'" +
                ", vadReference='" + vadReference + "'" +
                ", vadUserId=" + vadUserId +
                ", userBypassAuthToken='" + userBypassAuthToken + "'" +
                ", userReference='" + userReference + "'" +
                ", userUserId=" + userUserId +
                ", userEmail='" + userEmail + "'" +
                ", userWifiSsid='" + userWifiSsid + "'" +
                ", userWifiPassword='" + userWifiPassword + "'" +
                ", meterDetectionValidated=" + meterDetectionValidated +
                ", erlPaired=" + erlPaired +
                "}";
    }
}
