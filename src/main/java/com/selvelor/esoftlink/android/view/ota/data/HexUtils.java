/*
 * Converts between byte arrays, hex strings and ints for the device protocol, and builds the
 * bitmask that flags impacted firmware parts. Every conversion works through formatted hex text
 * rather than bit shifts.
 */
package com.selvelor.esoftlink.android.view.ota.data;

public class HexUtils {

    private static final int BINARY_RADIX = 2;
    private static final int HEX_RADIX = 16;

    public static int bytesAsInt(byte[] data) {
        // Defaults to little-endian, as used for the version frame.
        return bytesAsInt(data, true);
    }

    /**
     * Example: bytes {0x34, 0x12} in little-endian order build the text "1234", which gives 4660.
     * %02X prints a negative byte as its unsigned value, so 0xFF gives "FF".
     */
    public static int bytesAsInt(byte[] data, boolean isLittleEndian) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data)  {
            if(isLittleEndian) {
                sb.insert(0, String.format(Format.Uint8.format, b));
            } else {
                sb.append(String.format(Format.Uint8.format, b));
            }
        }
        // parseInt throws NumberFormatException for an empty array and for a result above
        // Integer.MAX_VALUE, such as four bytes whose top byte is 0x80 or more.
        return Integer.parseInt(sb.toString(), HEX_RADIX);
    }

    /**
     * Uint8 and Uint32 output is reversed by byte pairs into little-endian order, while Uint16
     * stays big-endian. Example: Uint32 with 0x12345678 gives "78563412".
     */
    public static String intToHex(Format format, int input) {
        String hex = String.format(format.format, input);
        if(format != Format.Uint16) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < hex.length(); i+=2)  {
                String cu = hex.substring(i, i + 2);
                sb.insert(0, cu);
            }
            hex = sb.toString();
        }
        return hex;
    }

    public static byte[] hexToByteArray(String input) {
        // An odd-length input drops its last character.
        int len = input.length() / 2;
        byte[] data = new byte[len];
        for(int i = 0; i < len; i++){
            data[i] = (byte) Integer.parseInt(input.substring(i * 2, i * 2 + 2), HEX_RADIX);
        }
        return data;
    }

    /**
     * Bit 0 is api and bit 4 is dct. Example: app and dct impacted give "00010010", which is 18.
     */
    public static int impactedFirmwarePart(boolean isApiImpacted, boolean isAppImpacted, boolean isWifiImpacted, boolean isExtImpacted, boolean isDctImpacted) {
        StringBuilder impactedFWPart = new StringBuilder();
        // the 3 leading bits are always 0
        impactedFWPart.append("000");
        impactedFWPart.append(isDctImpacted ? "1" : "0");
        impactedFWPart.append(isExtImpacted ? "1" : "0");
        impactedFWPart.append(isWifiImpacted ? "1" : "0");
        impactedFWPart.append(isAppImpacted ? "1" : "0");
        impactedFWPart.append(isApiImpacted ? "1" : "0");
        return Integer.parseInt(impactedFWPart.toString(), BINARY_RADIX);
    }

    public enum Format {

        Uint8("%02X"),
        Uint16("%04X"),
        Uint32("%08X");

        public final String format;

        Format(String format) {
            this.format = format;
        }
    }
}
