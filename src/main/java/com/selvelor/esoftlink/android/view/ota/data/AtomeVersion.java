/*
 * Decodes the version frame read from the device into software version, hardware version, upload
 * chunk size and an OTA-mode flag. build is the only way to create an instance, and the values
 * cannot change after that.
 */
package com.selvelor.esoftlink.android.view.ota.data;

import java.util.Arrays;

public class AtomeVersion {

    private int swVersion;
    private int hwVersion;
    private int otaChunkSize;
    private boolean isInOtaMode;

    private AtomeVersion(int swVersion, int hwVersion, int otaChunkSize, boolean isInOtaMode) {
        this.swVersion = swVersion;
        this.hwVersion = hwVersion;
        this.otaChunkSize = otaChunkSize;
        this.isInOtaMode = isInOtaMode;
    }

    /**
     * Layout: bytes 0 to 3 hold the software version in little-endian order, byte 4 the hardware
     * version, byte 5 the chunk size and byte 6 the mode flag. copyOfRange zero-pads a short
     * array, but an array shorter than six bytes throws.
     */
    public static AtomeVersion build(byte[] data) {
        int sw = HexUtils.bytesAsInt(Arrays.copyOfRange(data, 0, 4));
        int hw = HexUtils.bytesAsInt(Arrays.copyOfRange(data, 4, 5));
        int ota = HexUtils.bytesAsInt(Arrays.copyOfRange(data, 5, 6));
        int otaModeInt = HexUtils.bytesAsInt(Arrays.copyOfRange(data, 6, 7));
        // Only the exact value 1 means OTA mode. Any other byte means normal mode.
        boolean isInOtaMode = otaModeInt == 1;
        return new AtomeVersion(sw, hw, ota, isInOtaMode);
    }

    public int getSwVersion() {
        return swVersion;
    }

    public int getHwVersion() {
        return hwVersion;
    }

    public int getOtaChunkSize() {
        return otaChunkSize;
    }

    public boolean isInOtaMode() {
        return isInOtaMode;
    }

    @Override
    public String toString() {
        return "AtomeVersion{" +
                "swVersion=" + swVersion +
                ", hwVersion=" + hwVersion +
                ", otaChunkSize=" + otaChunkSize +
                '}';
    }
}
