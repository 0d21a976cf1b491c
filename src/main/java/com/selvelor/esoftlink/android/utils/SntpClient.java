/*
 * Asks an NTP server for the time in one UDP exchange and keeps the result as a pair: the
 * corrected time in ms since 1970 and the elapsedRealtime at which the reply came in. requestTime
 * builds a 48-byte client packet with the local transmit time, then checks that the reply is valid
 * and answers that packet. It computes the clock offset from the four time stamps. Both fields
 * stay 0 until the first success, and a failed request keeps the previous pair.
 */
package com.selvelor.esoftlink.android.utils;

import android.os.SystemClock;
import android.util.Log;

import com.selvelor.esoftlink.android.data.api.ConfigApi;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple NTP client (RFC 5905, client mode over UDP, port 123 unless ConfigApi sets another). After a successful requestTime,
 * the current NTP time is getNtpTime() + SystemClock.elapsedRealtime() - getNtpTimeReference().
 */
public class SntpClient {

    private static final String TAG = "SntpClient";

    private static final int NTP_PORT = ConfigApi.NTP_PORT;
    /**
     * Request and reply both use one 48-byte packet without extension fields.
     */
    private static final int NTP_PACKET_SIZE = 48;

    private static final int NTP_VERSION = 3;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;
    private static final int NTP_LEAP_NOT_IN_SYNC = 3;
    private static final int NTP_STRATUM_MAX = 15;

    /**
     * Byte positions of the 8-byte time stamps inside the packet.
     */
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;

    /**
     * Seconds from 1 January 1900 (NTP era 0) to 1 January 1970.
     */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    /**
     * NTP time in ms at the moment of getNtpTimeReference.
     */
    private long ntpTime;

    /**
     * SystemClock.elapsedRealtime() when the reply was received.
     */
    private long ntpTimeReference;

    /**
     * Asks the server for the time.
     *
     * @param host    NTP server name
     * @param timeout socket timeout in ms
     * @return true when a valid reply was received within the timeout
     */
    public boolean requestTime(String host, int timeout) {
        DatagramSocket socket = null;
        try {
            // Name resolution happens inside the try, so an unknown host also ends in false.
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            // The timeout bounds receive; a reply that never comes throws and returns false.
            socket.setSoTimeout(timeout);

            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);
            // LI = 0, version, client mode
            buffer[0] = (byte) (NTP_VERSION << 3 | NTP_MODE_CLIENT);

            final long requestTime = System.currentTimeMillis();
            // The elapsed clock times the round trip, so a wall-clock change during the exchange
            // does not distort responseTime.
            final long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            // the server copies our transmit time into its originate time
            final byte[] sentTransmitTime = new byte[8];
            // Copied before sending, because the reply is read into the same buffer.
            System.arraycopy(buffer, TRANSMIT_TIME_OFFSET, sentTransmitTime, 0, 8);

            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            final long responseTicks = SystemClock.elapsedRealtime();
            final long responseTime = requestTime + (responseTicks - requestTicks);

            // The leap indicator is the top two bits of byte 0, and the mode is the low three
            // bits.
            final int leap = (buffer[0] >> 6) & 0x3;
            final int mode = buffer[0] & 0x7;
            final int stratum = buffer[1] & 0xff;
            // Rejects short packets, servers that say they are unsynchronized, replies that are
            // not server or broadcast mode, and strata outside 1 to 15.
            if (response.getLength() < NTP_PACKET_SIZE
                    || leap == NTP_LEAP_NOT_IN_SYNC
                    || (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)
                    || stratum < 1 || stratum > NTP_STRATUM_MAX) {
                Log.w(TAG, "Invalid NTP reply from " + host);
                return false;
            }
            // The server echoes the client's transmit time as the originate time, so a mismatch
            // means the reply belongs to some other request.
            for (int i = 0; i < 8; i++) {
                if (buffer[ORIGINATE_TIME_OFFSET + i] != sentTransmitTime[i]) {
                    Log.w(TAG, "NTP reply from " + host + " does not answer our request");
                    return false;
                }
            }

            final long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            final long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            if (transmitTime == 0) {
                Log.w(TAG, "NTP reply from " + host + " has no transmit time");
                return false;
            }

            // offset = ((T2 - T1) + (T3 - T4)) / 2
            final long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;

            // The reference is taken at reception, so later readers add the elapsed time since
            // then.
            ntpTime = responseTime + clockOffset;
            ntpTimeReference = responseTicks;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "NTP request to " + host + " failed: " + e);
            return false;
        } finally {
            // The socket is closed on every path, including early returns and exceptions.
            if (socket != null) {
                socket.close();
            }
        }
    }

    public long getNtpTime() {
        return ntpTime;
    }

    public long getNtpTimeReference() {
        return ntpTimeReference;
    }

    /**
     * Reads an unsigned 32-bit big-endian number.
     */
    private static long read32(byte[] buffer, int offset) {
        return ((long) (buffer[offset] & 0xff) << 24)
                | ((long) (buffer[offset + 1] & 0xff) << 16)
                | ((long) (buffer[offset + 2] & 0xff) << 8)
                | (long) (buffer[offset + 3] & 0xff);
    }

    /**
     * Reads an NTP time stamp (seconds since 1900 and a 32-bit fraction) as ms since 1970.
     */
    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        // An all-zero stamp means "not set" and gives 0, which the transmit-time check rejects.
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        // The fraction is scaled to ms: 0x80000000 (half a second) times 1000, shifted right 32,
        // gives 500.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
    }

    /**
     * Writes ms since 1970 as an NTP time stamp.
     */
    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;

        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds);

        // Example: 500 ms gives (500 << 32) / 1000 = 0x80000000, half of the 32-bit fraction.
        long fraction = (milliseconds << 32) / 1000L;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        buffer[offset] = (byte) (fraction);
    }
}
