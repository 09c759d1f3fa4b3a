/*
 * A connection of a D2D client (the apps) on a D2D port, framed like every node connection. Such
 * clients also come through the WebSocket proxy, which connects from the loopback interface: the
 * proxy registers the real client IP under the local port of its socket, and the connection then
 * reports that IP as its remote address.
 */
package de.prinonor.powerfolder.d2d;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.net.SocketConnectionHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class D2DSocketConnectionHandler extends SocketConnectionHandler {

    // Real client IP by the local port of the proxy's socket (the remote port seen here).
    private static final Map<Integer, String> REAL_CLIENT_IPS = new ConcurrentHashMap<>();

    public D2DSocketConnectionHandler(Controller controller, Socket socket) {
        super(controller, socket, false);
    }

    /**
     * Records the real IP of the client the proxy connects for from the given local port.
     */
    public static void registerRealClientIp(int proxyLocalPort, String ip) {
        REAL_CLIENT_IPS.put(proxyLocalPort, ip);
    }

    public static void unregisterRealClientIp(int proxyLocalPort) {
        REAL_CLIENT_IPS.remove(proxyLocalPort);
    }

    /**
     * @return the address of the client; for a connection of the proxy on the loopback interface
     *         the real client IP the proxy registered
     */
    @Override
    public InetSocketAddress getRemoteAddress() {
        InetSocketAddress remote = super.getRemoteAddress();
        if (remote == null || remote.getAddress() == null
            || !remote.getAddress().isLoopbackAddress())
        {
            return remote;
        }
        String realIp = REAL_CLIENT_IPS.get(remote.getPort());
        // Only an IP literal, so nothing is looked up in DNS.
        if (realIp == null || !realIp.matches("[0-9a-fA-F:.]+")) {
            return remote;
        }
        try {
            return new InetSocketAddress(InetAddress.getByName(realIp), remote.getPort());
        } catch (UnknownHostException | SecurityException e) {
            return remote;
        }
    }
}
