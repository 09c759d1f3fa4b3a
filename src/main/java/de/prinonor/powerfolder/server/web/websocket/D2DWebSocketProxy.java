/*
 * Bridges one WebSocket client to a raw D2D TCP socket, either a D2D listener on this server's
 * IPv4 loopback or the public D2D port of another cluster node, picked from the request path. The
 * connect callback resolves the target, opens the socket, records the client's real IP against the
 * socket's local port and starts a SocketToWebSocketPump on the IO provider. Binary WebSocket
 * messages are written unchanged to the socket, while the pump splits the socket stream into
 * length-prefixed packets and sends each one as its own WebSocket message. Errors on either side
 * end in closing the session, and the close callback then unregisters the IP and closes the
 * socket.
 */
package de.prinonor.powerfolder.server.web.websocket;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.d2d.D2DSocketConnectionHandler;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.net.ConnectionListener;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.util.ByteSerializer;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;

import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketException;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.jetbrains.annotations.Nullable;

/**
 * Proxy class to forward HTTP websocket messages to the real D2D port on this
 * or another cluster node.
 * <p>
 * Note: Only one instance per web socket connect/client!
 * </p>
 */
@WebSocket
public class D2DWebSocketProxy extends PFComponent {
    /**
     * Read timeout for the D2D socket: 2 * 60 * 1000 = 120000 ms. If the D2D side sends nothing
     * for two minutes, the pump's blocking read fails and the session is closed.
     */
    private static final int SOCKET_TIMEOUT = 2 * 60 * 1000;

    /**
     * Set first in onWebSocketConnect, because reportAddressFailure and getClientIp read it while
     * the target address is still being resolved.
     */
    private Session session;
    /**
     * Null until a connection succeeds, and stays null when resolution or connecting fails; the
     * close callback checks this before unregistering.
     */
    private Socket socket;
    /**
     * Only assigned in onWebSocketConnect. Null means there is no reachable target, and the
     * session is closed.
     */
    private InetSocketAddress address;

    D2DWebSocketProxy(Controller controller) {
        super(controller);
    }

    @OnWebSocketClose
    public void onWebSocketClose(int statusCode, String reason) {
        // The IP is unregistered under the same local port it was registered with, so the mapping
        // does not outlive the socket.
        try {
            if (socket != null) {
                D2DSocketConnectionHandler.unregisterRealClientIp(socket.getLocalPort());
                socket.close();
            }
            logFiner(String.format("onClose %s,%s", statusCode, reason));
        } catch (IOException ioe) {
            logFine(String.format("onCloseEX %s,%s,%s", statusCode, reason, ioe));
        }
    }

    @OnWebSocketConnect
    public void onWebSocketConnect(final Session sess) {
        this.session = sess;

        if (isFine()) {
            logFine("Connect for " + sess.getUpgradeRequest().getRequestURI());
        }

        // Example: a path "/ws/NODE1" gives indexOf('/', 2) = 3 and suffix "NODE1", which
        // resolveClusterAddress looks up. A path with no slash after index 1, such as "/ws", falls
        // through to the loopback listener.
        if (address == null) {
            // The path part after the second slash names the target server
            String path = Util.removeLastSlashFromURI(sess.getUpgradeRequest().getRequestURI().getPath());
            int socketPos = path.indexOf('/', 2);
            if (socketPos > 0) {
                String suffix = path.substring(socketPos + 1);
                if (isFine()) {
                    logFine("websocket connect to " + suffix);
                }
                address = resolveClusterAddress(suffix);
            } else {
                address = findLoopbackD2DAddress();
            }
        }

        if (isFine()) {
            logFine("Final address for " + sess.getUpgradeRequest().getRequestURI() + " is " + address);
        }
        if (address == null) {
            this.session.close();
        } else if (address.isUnresolved()) {
            failWithWarning("Address " + address + " unresolved");
            this.session.close();
        } else {
            try {
                socket = new Socket(address.getAddress(), address.getPort());
                socket.setSoTimeout(SOCKET_TIMEOUT);
                NetworkUtil.setupSocket(socket, getController());
                logFine(String.format("onConnect %s", sess));
            } catch (IOException e) {
                failWithWarning("Connect to " + address + " failed: " + e);
                this.session.close();
                return;
            }
            // The IP is registered only after the socket exists, because the key is the socket's
            // local port. A null IP registers nothing.
            String ip = getClientIp();
            if (ip != null) {
                D2DSocketConnectionHandler.registerRealClientIp(socket.getLocalPort(), ip);
            }
            // From here on, traffic from socket to client runs on the IO provider thread, and
            // traffic from client to socket runs in onWebSocketMessage.
            getController().getIOProvider().startIO(new SocketToWebSocketPump());
        }
    }

    @OnWebSocketError
    public void onWebSocketError(final Throwable e) {
        // An EOF is a normal client disconnect, so it is logged only at fine level. Every error
        // closes the session.
        if (e instanceof EofException) {
            logFine("EOF: " + e);
        } else {
            logWarning("Error:", e);
        }
        session.close();
    }

    @OnWebSocketMessage
    public void onWebSocketMessage(final byte[] data, int offset, int length) {
        try {
            // Messages that arrive after the session or socket has closed, including when
            // connecting failed, are dropped silently.
            if (!session.isOpen()) {
                return;
            }
            if (socket == null || socket.isClosed()) {
                return;
            }
            // Client bytes are forwarded as they are, with no size prefix added. The client must
            // already send D2D-framed data.
            socket.getOutputStream().write(data, offset, length);
            if (isFiner()) {
                logFiner(String.format("onMessage %s", length));
            }
        } catch (IOException e) {
            logFine("Cannot write to socket." + e);
            session.close();
        }
    }

    @Nullable
    private InetSocketAddress resolveClusterAddress(String targetId) {
        // When the path names this server's own ID, the request goes to the local loopback
        // listener instead of a cluster peer.
        if (getMySelf().getId().equals(targetId)) {
            if (isFine()) {
                logFine(targetId + ": getD2DsocketAddress: myself");
            }
            return findLoopbackD2DAddress();
        } else {
            ServerInfo targetSi = DAOProvider.getInstance(getController()).getServerInfoDAO().findByID(targetId);
            // An unknown ID or a server outside this cluster is logged only at fine level.
            // Connection-state problems below are logged as warnings.
            if (targetSi == null || !targetSi.isClusterServer() || targetSi.getNode() == null) {
                return reportAddressFailure(targetSi == null ? "Unknown server" : "Not a server of this cluster", false);
            }
            ConnectionHandler peer = targetSi.getNode().getNode(getController(), true).getPeer();
            if (peer == null || !peer.isConnected() || peer.getRemoteAddress() == null
                || peer.getRemoteAddress().getAddress() == null) {
                return failWithWarning("Node not connected");
            } else {
                String address = peer.getRemoteAddress().getAddress().getHostAddress();
                if (StringUtils.isBlank(address)) {
                    return failWithWarning("Node address empty: " + peer.getRemoteAddress());
                } else {
                    // A missing or non-positive advertised D2D port makes this node unreachable by
                    // direct socket, so null is returned.
                    int d2dPort = peer.getIdentity().getMemberInfo().getD2dPort();
                    if (d2dPort <= 0) {
                        return failWithWarning("Node has no public D2D port (" + ConfigurationEntry.NET_PORT_D2D.getConfigKey() + "), only a load balancer routing by path reaches it");
                    }
                    return new InetSocketAddress(address, d2dPort);
                }
            }
        }
    }

    /**
     * @return the local address of an additional D2D connection listener bound
     *         to the IPv4 loopback address, or null if there is none.
     */
    @Nullable
    private InetSocketAddress findLoopbackD2DAddress() {
        // Returns the first additional listener that has useD2D set and is bound to the IPv4
        // loopback address. Listeners on other interfaces are skipped.
        for (ConnectionListener listener : getController().getNodeManager().getAdditionalConnectionListeners()) {
            if (listener.useD2D &&
                NetworkUtil.LOOPBACK_LOCALHOST_IPv4.equals(listener.getLocalAddress().getAddress().getHostAddress())) {
                return listener.getLocalAddress();
            }
        }
        return failWithWarning("No D2D listener on the loopback interface");
    }

    @Nullable
    private InetSocketAddress failWithWarning(String reason) {
        return reportAddressFailure(reason, true);
    }

    @Nullable
    private InetSocketAddress reportAddressFailure(String reason, boolean warning) {
        // The message includes the request path and the client IP, so it depends on session
        // already being set.
        String msg = describeSession(session) + ": iOS websocket not connected. " + reason + ". From " + getClientIp();
        if (warning) {
            logWarning(msg);
        } else {
            logFine(msg);
        }
        return null;
    }

    /**
     * @param sess
     * @return the raw request path, shortened to 200 characters.
     */
    static String describeSession(Session sess) {
        String uri = sess.getUpgradeRequest().getRequestURI().getRawPath();
        // Example: a 250-character path becomes its first 200 characters plus "...", so 203
        // characters in total. A null raw path is returned as null.
        if (uri != null && uri.length() > 200) {
            uri = uri.substring(0, 200) + "...";
        }
        return uri;
    }

    private String getClientIp() {
        if (session == null) {
            return null;
        }
        // The socket peer's address, or null if it is unknown, is passed together with the
        // X-Forwarded-For header values to ServletUtils.getClientIp, and that result is
        // returned. Without a session the result is null.
        InetSocketAddress remoteAddress = session.getRemoteAddress();
        String ip = remoteAddress == null || remoteAddress.getAddress() == null
            ? null : remoteAddress.getAddress().getHostAddress();
        ip = ServletUtils.getClientIp(ip, session.getUpgradeRequest().getHeaders("X-Forwarded-For"));
        return ip;
    }

    /**
     * Reads length-prefixed packets from the D2D socket and sends them to the
     * web socket client.
     */
    class SocketToWebSocketPump implements Runnable {
        @Override
        public void run() {
            final InputStream in;
            try {
                in = socket.getInputStream();
            } catch (IOException e) {
                logFine(socket + ": Cannot get socket input stream. " + e);
                session.close();
                return;
            }

            // The 4-byte size prefix is read into this buffer, which is reused for every packet.
            // Only the bytes that follow the prefix are forwarded.
            byte[] sizeBuf = new byte[Integer.BYTES];

            try {
                while (true) {
                    StreamUtils.read(in, sizeBuf, 0, sizeBuf.length);
                    int messageSize = Convert.convert2Int(sizeBuf);
                    // A zero or negative size ends the pump. Example: a prefix that decodes to
                    // 1000 reads 1000 more bytes and sends them as one binary message.
                    if (messageSize <= 0) {
                        logFine("Illegal packet size: " + messageSize);
                        break;
                    }
                    byte[] packetData = new ByteSerializer().read(in, messageSize);
                    session.getRemote().sendBytes(ByteBuffer.wrap(packetData));
                    if (isFiner()) {
                        logFiner(String.format("send to web socket %s", messageSize));
                    }
                }
            } catch (SocketException e) {
                logFine("Connection to " + session.getRemoteAddress() + " closed");
            } catch (EofException e) {
                logFine("Connection to " + session.getRemoteAddress() + " closed");
            } catch (WebSocketException e) {
                logWarning("WebSocketException. " + e, e);
            } catch (IOException e) {
                logFiner("IOException", e);
            } catch (RuntimeException e) {
                logSevere("RuntimeException. " + e, e);
            }

            // Every way out of the loop closes the session. That triggers the close callback,
            // which then releases the socket.
            session.close();
        }
    }
}
