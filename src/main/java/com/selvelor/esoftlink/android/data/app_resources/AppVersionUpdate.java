/*
 * Carries the server's latest-version record. Gson in ResourceWebServiceClientAdapter fills these
 * public fields by matching JSON keys to field names, and toString prints all five for logging.
 */
package com.selvelor.esoftlink.android.data.app_resources;

public class AppVersionUpdate {
    public String mobileOS;
    public String message;
    public String appVersionLabel;
    public int appVersionValue;
    public boolean isActive;

    @Override
    public String toString() {
        return "AppVersionUpdate{" +
                "mobileOS='" + mobileOS + '\'' +
                ", message='" + message + '\'' +
                ", appVersionLabel='" + appVersionLabel + '\'' +
                ", appVersionValue=" + appVersionValue +
                ", isActive=" + isActive +
                '}';
    }
}
