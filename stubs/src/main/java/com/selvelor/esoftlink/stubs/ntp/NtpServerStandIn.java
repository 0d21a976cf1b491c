/*
 * Stand-in for the public NTP pool servers, which can't be reached here: a time server on this
 * machine's loopback address that answers NTP client requests (RFC 5905, mode 3) with this machine's
 * clock, as a stratum-1 server would. The app reaches it through ConfigApi's esoftlink.ntp.host and
 * esoftlink.ntp.port settings.
 *
 * In a test: NtpServerStandIn ntp = NtpServerStandIn.start(0); ... ntp.port(); ntp.stop();
 */
package com.selvelor.esoftlink.stubs.ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public final class NtpServerStandIn {

    private static final int PACKET_SIZE = 48;
    private static final int MODE_CLIENT = 3, MODE_SERVER = 4;
    private static final int ORIGINATE = 24, RECEIVE = 32, TRANSMIT = 40, REFERENCE = 16;
    /** Seconds from 1900 (NTP era 0) to 1970. */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private final DatagramSocket socket;

    private NtpServerStandIn(int port) throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::serve, "ntp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts a server; port 0 takes a free port. */
    public static NtpServerStandIn start(int port) throws SocketException {
        return new NtpServerStandIn(port);
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[PACKET_SIZE];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(request);
                long received = System.currentTimeMillis();
                if (request.getLength() < PACKET_SIZE || (buffer[0] & 0x7) != MODE_CLIENT) continue;
                byte[] reply = new byte[PACKET_SIZE];
                int version = (buffer[0] >> 3) & 0x7;
                reply[0] = (byte) ((version << 3) | MODE_SERVER); // leap indicator 0: in sync
                reply[1] = 1; // stratum 1
                reply[2] = buffer[2];
                reply[3] = (byte) -20; // precision about a microsecond
                System.arraycopy("LOCL".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, reply, 12, 4);
                // the client's transmit time comes back as the originate time
                System.arraycopy(buffer, TRANSMIT, reply, ORIGINATE, 8);
                // Root delay and root dispersion (bytes 4 to 11) stay zero, and the reference time
                // is this request's arrival, where a pool server reports its distance to its
                // source and when its clock was last set.
                writeTime(reply, REFERENCE, received);
                writeTime(reply, RECEIVE, received);
                writeTime(reply, TRANSMIT, System.currentTimeMillis());
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    /** An NTP timestamp: seconds since 1900 and the fraction of a second, 32 bits each. */
    private static void writeTime(byte[] packet, int offset, long millis) {
        long seconds = millis / 1000L + OFFSET_1900_TO_1970;
        long fraction = (millis % 1000L) * 0x100000000L / 1000L;
        for (int i = 0; i < 4; i++) packet[offset + i] = (byte) (seconds >> (24 - 8 * i));
        for (int i = 0; i < 4; i++) packet[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
    }
}
