package com.selvelor.esoftlink.android.view.installation.wifi.data;

/**
 * An enumeration defining type of the secured network types supported in
 * Wi-Fi Provisioning.
 * No,Security          Security bitmasking value
 * 0  UNKNOWN           0x00
 * 1  WEPSecurity       0x01
 * 2  WPASecurity       0x02
 * 3  WPA2Security      0x04
 * 4  WPA3Security      0x08
 * 5  OpenSecurity      0x10
 * 6  WPSSecurity       0x20
 * 7  IBSS              0x40
 */
public enum SecurityType {
    UNKNOWN(0),
    WEP_SECURITY(0x01),
    WPA_SECURITY(0x02),
    WPA2_SECURITY(0x04),
    WPA3_SECURITY(0x08),
    OPEN(0x10),
    WPS(0x20),
    IBSS(0x40);

    private int val;

    SecurityType(int value) {
        this.val = value;
    }

    /**
     * Returns only the first matching bit in declaration order, so a byte with several bits set
     * maps to the lowest one: 0x06 gives WPA_SECURITY, not WPA2.
     */
    public static SecurityType fromByte(byte b) {
        for (SecurityType securityType : SecurityType.values()) {
            if (securityType != SecurityType.UNKNOWN && ((b & securityType.val) == securityType.val)) {
                return securityType;
            }
        }
        return SecurityType.UNKNOWN;
    }

    public int getValue() {
        return val;
    }
}
