/*
 * Stand-in for the app server's UDP port (5685), which can't be reached here: a socket on this
 * machine's loopback address that sends every datagram back to its sender, as the server does for
 * the Wi-Fi diagnostic's "Server Ok" probe. The app reaches it through the REST host's setting
 * (ConfigApi's esoftlink.api.host).
 *
 * In a test: UdpEchoStandIn udp = UdpEchoStandIn.start(5685); ... udp.stop();
 */
package com.selvelor.esoftlink.stubs.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public final class UdpEchoStandIn {

    private final DatagramSocket socket;

    private UdpEchoStandIn(int port) throws SocketException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::serve, "udp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public static UdpEchoStandIn start(int port) throws SocketException {
        return new UdpEchoStandIn(port);
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(request);
                socket.send(new DatagramPacket(buffer, request.getLength(), request.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }
}
