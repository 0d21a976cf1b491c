/*
 * Sorts the first byte of an Atome notification into Wi-Fi failure, box success or neither, using
 * static checks over the named codes. isErrorCode covers the 0x01-0x0A block plus 0x0D, and
 * isBadPassphraseCode singles out one error inside that block. isSuccessCode accepts the box
 * connection code and the four later steps. A value that both checks reject is neither an error
 * nor a success.
 */
package com.selvelor.esoftlink.android.service.ble;

/**
 * States that the Atome notifies on its ERL notification characteristic (ff11, first byte) while
 * it joins the Wi-Fi network it was given.
 * <ul>
 * <li>0x01 - 0x0A: the Wi-Fi association failed; 0x02 means the passphrase was refused.</li>
 * <li>0x0D: associated but no IP address obtained.</li>
 * <li>0x0C: connected to the box with an address; 0x0F (NTP), 0x11 (server sync), 0x13 (server)
 * and 0x15 (TIC, paired) follow and mean the box connection succeeded too.</li>
 * </ul>
 * Progress states (0x28 SSID received, 0x29 password received, 0x1E / 0x1F connection attempts,
 * 0x32 update needed) and the later failures that DataDownloadActivity reports (0x0B, 0x0E, 0x10,
 * 0x12, 0x14, 0x16, 0x20, 0x21, 0x25, 0x26) are neither Wi-Fi errors nor successes.
 */
public final class BleNotification {

    /**
     * Same value as WIFI_ERROR_NETWORK_NOT_FOUND; this name serves as the lower bound of the error
     * range.
     */
    public static final int WIFI_ERROR_FIRST = 0x01;
    public static final int WIFI_ERROR_NETWORK_NOT_FOUND = 0x01;
    public static final int WIFI_ERROR_BAD_PASSPHRASE = 0x02;
    public static final int WIFI_ERROR_LAST = 0x0A;
    public static final int WIFI_ERROR_NO_IP = 0x0D;

    public static final int BOX_CONNECTION_SUCCESS = 0x0C;
    public static final int NTP_SUCCESS = 0x0F;
    public static final int SERVER_SYNCHRONIZATION_SUCCESS = 0x11;
    public static final int SERVER_CONNECTION_SUCCESS = 0x13;
    public static final int TIC_SUCCESS = 0x15;

    private BleNotification() {
    }

    /**
     * The Atome could not join the Wi-Fi network.
     */
    public static boolean isErrorCode(int state) {
        // Inclusive range, e.g. 0x05 and 0x0A are errors, 0x0B is not, and 0x0D is added on its
        // own.
        return (state >= WIFI_ERROR_FIRST && state <= WIFI_ERROR_LAST) || state == WIFI_ERROR_NO_IP;
    }

    /**
     * The Wi-Fi network refused the passphrase; one of the error codes.
     */
    public static boolean isBadPassphraseCode(int state) {
        // 0x02 lies inside the error range, so isErrorCode is also true for it.
        return state == WIFI_ERROR_BAD_PASSPHRASE;
    }

    /**
     * The Atome joined the box; the later steps are followed by DataDownloadActivity.
     */
    public static boolean isSuccessCode(int state) {
        // Only the odd codes 0x0C through 0x15 listed here; the even steps between them, such as
        // 0x0E and 0x10, are not successes.
        return state == BOX_CONNECTION_SUCCESS
                || state == NTP_SUCCESS
                || state == SERVER_SYNCHRONIZATION_SUCCESS
                || state == SERVER_CONNECTION_SUCCESS
                || state == TIC_SUCCESS;
    }
}
