/*
 * Assembles one scanned Wi-Fi network from two fixed-size byte packets. The caller hands the
 * packets in through setPart1 and setPart2, may check isAllPartSet, then calls build. build joins
 * the two payloads and decodes the SSID, signal, rate, network type, security type, feature set
 * and channel into fields that the getters read. Equality and hashing use only the SSID, so two
 * records with the same network name compare equal whatever their other values.
 */
package com.selvelor.esoftlink.android.view.installation.wifi.data;

import com.selvelor.esoftlink.android.utils.Crashlytics;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;

public class AtomeWifi {

    /**
     * Byte length each part must have; build decodes nothing from parts of any other length.
     */
    private static final int PART_SIZE = 20;

    private String ssid;
    private int rssi;
    private int maxDataRate;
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
    private NetworkType networkType;

    private SecurityType securityType;

    /**
     * An enumeration defining type of the secured network feature types
     * supported in Wi-Fi Provisioning.
     */
    private EnumSet<SecurityFeature> securityFeature;
    private int channel;
    /**
     * Set by the caller through setIndexInList; within this class only toString reads it.
     */
    private int indexInList;

    private boolean isValid = false;

    private byte[] part1;
    private byte[] part2;

    // Getters
    public String getSsid() {
        return ssid;
    }

    public int getRssi() {
        return rssi;
    }

    public int getMaxDataRate() {
        return maxDataRate;
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    public SecurityType getSecurityType() {
        return securityType;
    }

    public EnumSet<SecurityFeature> getSecurityFeature() {
        return securityFeature;
    }

    public int getChannel() {
        return channel;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setPart1(byte[] part1) {
        this.part1 = part1;
    }

    public void setPart2(byte[] part2) {
        this.part2 = part2;
    }

    public boolean build() {
        try {
            // Both parts must be present and exactly PART_SIZE long, while isAllPartSet checks
            // only presence. Otherwise nothing is decoded and isValid keeps its previous value,
            // which is false on a fresh object.
            if (part1 != null && part2 != null && part1.length == PART_SIZE && part2.length == PART_SIZE) {
                // The first byte of each part is dropped, so each part gives 19 payload bytes and
                // data is 38 bytes long, indices 0 to 37.
                byte[] part1Data = Arrays.copyOfRange(part1, 1, part1.length);
                byte[] part2Data = Arrays.copyOfRange(part2, 1, part2.length);

                byte[] data = new byte[part1Data.length + part2Data.length];

                System.arraycopy(part1Data, 0, data, 0, part1Data.length);
                System.arraycopy(part2Data, 0, data, part1Data.length, part2Data.length);

                // The SSID takes the first 32 payload bytes: all 19 from part1 and the first 13
                // from part2. It is decoded with the platform default charset, and trim strips
                // padding such as trailing zero bytes or spaces.
                byte[] ssidBytes = Arrays.copyOfRange(data, 0, 32);
                ssid = new String(ssidBytes);
                ssid = ssid.trim();

                // rssi and channel keep the byte's sign, while maxDataRate is masked into 0 to
                // 255; a byte 0xC8 gives rssi -56 but maxDataRate 200.
                rssi = data[32];
                maxDataRate = data[33] & 0xFF;
                networkType = NetworkType.fromByte(data[34]);
                securityType = SecurityType.fromByte(data[35]);
                securityFeature = SecurityFeature.fromByte(data[36]);
                channel = data[37];
                isValid = true;
            }
        } catch (Exception e) {
            // Any exception during decoding is logged and leaves the object marked invalid.
            Crashlytics.logException(e);
            isValid = false;
        }
        return isValid;
    }

    public boolean isAllPartSet() {
        return part1 != null && part2 != null;
    }

    public int getIndexInList() {
        return indexInList;
    }

    public void setIndexInList(int indexInList) {
        this.indexInList = indexInList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AtomeWifi atomeWifi = (AtomeWifi) o;
        return ssid.equals(atomeWifi.ssid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssid);
    }

    @Override
    public String toString() {
        return "AtomeWifi{" +
                "ssid='" + ssid + '\'' +
                ", rssi=" + rssi +
                ", maxDataRate=" + maxDataRate +
                ", networkType=" + networkType +
                ", securityType=" + securityType +
                ", securityFeature=" + securityFeature +
                ", channel=" + channel +
                ", indexInList=" + indexInList +
                ", isValid=" + isValid +
                '}';
    }
}
