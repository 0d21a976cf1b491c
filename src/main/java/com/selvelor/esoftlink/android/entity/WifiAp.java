/*
 * Value object describing one Wi-Fi access point by SSID, BSSID, signal level, RSSI and a security
 * code, with equality over every field except RSSI.
 */
package com.selvelor.esoftlink.android.entity;

public class WifiAp {

    private String ssid;
    private String bssid;
    private int security;
    private int level;
    private int rssi;

    /**
     * The argument order is level, rssi, security, which differs from the field order; swapping
     * two of these ints still compiles.
     */
    public WifiAp(String ssid, String bssid, int level, int rssi, int security) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.level = level;
        this.rssi = rssi;
        this.security = security;
    }

    public String getSSID() {
        return ssid;
    }


    public void setSSID(String ssid) {
        this.ssid = ssid;
    }


    public String getBSSID() {
        return bssid;
    }


    public void setBSSID(String bssid) {
        this.bssid = bssid;
    }


    public int getLevel() {
        return level;
    }


    public void setLevel(int level) {
        this.level = level;
    }


    public int getRssi() {
        return rssi;
    }

    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    @Override
    public String toString() {
        // Returns only the SSID, which may be null.
        return getSSID();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WifiAp that = (WifiAp) o;

        if (level != that.level) return false;
        if (security != that.security) return false;
        if (ssid != null ? !ssid.equals(that.ssid) : that.ssid != null) return false;
        return bssid != null ? bssid.equals(that.bssid) : that.bssid == null;
    }

    @Override
    public int hashCode() {
        int result = ssid != null ? ssid.hashCode() : 0;
        result = 31 * result + (bssid != null ? bssid.hashCode() : 0);
        result = 31 * result + level;
        result = 31 * result + security;
        return result;
    }
}
