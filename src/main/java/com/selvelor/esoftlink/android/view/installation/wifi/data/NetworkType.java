package com.selvelor.esoftlink.android.view.installation.wifi.data;

/**
 * An enumeration defining type of the secured network types supported in
 * Wi-Fi Provisioning.
 * eSP_BSS_TYPE_INFRASTRUCTURE 0
 * < Infrastructure BSS Type(Access Point Mode).
 * eSP_BSS_TYPE_ADHOC          1
 * < Independent BSS Type(Station mode)
 * eSP_BSS_TYPE_ANY            2
 * <  Either infrastructure or Independent BSS Type (station scan mode)
 */
public enum NetworkType {
    BSS_TYPE_UNKNOWN(-1, "unknown"),
    BSS_TYPE_INFRASTRUCTURE(0, "infra"),
    BSS_TYPE_ADHOC(1, "adhoc"),
    BSS_TYPE_ANY(2, "any"),
    BSS_TYPE_MESH(3, "mesh");

    private int val;
    private String name;

    NetworkType(int value, String name) {
        this.val = value;
        this.name = name;
    }

    /**
     * Matches the raw value against each constant's val; anything unlisted, including negative
     * bytes other than -1, maps to BSS_TYPE_UNKNOWN.
     */
    public static NetworkType fromByte(int b) {
        for (NetworkType security : NetworkType.values()) {
            if (b == security.val) return security;
        }
        return BSS_TYPE_UNKNOWN;
    }

    public String getName() {
        return name;
    }
}
