/*
 * Maps a one-byte bit mask to the set of security features whose bits are present, with UNKNOWN
 * standing for a mask that holds none of them.
 */
package com.selvelor.esoftlink.android.view.installation.wifi.data;

import java.util.EnumSet;

/**
 * An enumeration defining type of the secured network feature types
 * supported in Wi-Fi Provisioning.
 */
public enum SecurityFeature {
    UNKNOWN(0),
    AES(0x01),
    TKIP(0x02),
    FBT(0x04),
    ENTREPRISE(0x08);

    private int val;

    SecurityFeature(int value) {
        this.val = value;
    }

    public static EnumSet<SecurityFeature> fromByte(byte b) {
        EnumSet<SecurityFeature> securityFeatures = EnumSet.noneOf(SecurityFeature.class);
        for (SecurityFeature securityType : SecurityFeature.values()) {
            // UNKNOWN is skipped because its value 0 would match every byte. A mask of 0x05 gives
            // AES and FBT, while 0x00 or 0x10 gives an empty set that the next lines turn into
            // UNKNOWN.
            if (securityType != SecurityFeature.UNKNOWN && ((b & securityType.val) == securityType.val)) {
                securityFeatures.add(securityType);
            }
        }
        if (securityFeatures.isEmpty()) securityFeatures.add(SecurityFeature.UNKNOWN);
        return securityFeatures;
    }

    public int getValue() {
        return val;
    }
}
