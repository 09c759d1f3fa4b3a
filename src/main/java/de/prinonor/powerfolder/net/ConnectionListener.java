/*
 * Accepts connections of other nodes on one TCP port: the node port (NET_PORT) or, for the
 * clients speaking D2D (the apps, also through the WebSocket proxy), a D2D port. Each accepted
 * socket becomes a connection handler whose handshake the NodeManager runs on an IO thread.
 * open binds the port and starts the accept loop, close stops it; the listener can be opened
 * again. A port of 0 binds a free port; getPort and getLocalAddress tell which one.
 */
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.d2d.D2DSocketConnectionHandler;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ConnectionListener extends PFComponent {

    /** True for a listener of D2D connections. Treat as read-only. */
    public final boolean useD2D;

    private final NodeManager nodeManager;
    private final String bindAddress;
    private final int port;
    private volatile ServerSocket serverSocket;

    /**
     * @param bindAddress
     *            the address to bind to, null or blank for all interfaces
     * @param port
     *            the port, 0 for a free one
     * @param useD2D
     *            true for D2D connections
     */
    public ConnectionListener(Controller controller, NodeManager nodeManager, String bindAddress,
        int port, boolean useD2D)
    {
        super(controller);
        this.nodeManager = nodeManager;
        this.bindAddress = bindAddress;
        this.port = port;
        this.useD2D = useD2D;
    }

    /**
     * Binds the port and starts accepting. Does nothing when already open.
     */
    public synchronized void open() throws ConnectionException {
        if (isOpen()) {
            return;
        }
        ServerSocket socket = null;
        try {
            socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(StringUtils.isBlank(bindAddress)
                ? new InetSocketAddress(port)
                : new InetSocketAddress(bindAddress, port));
        } catch (IOException e) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e2) {
                    logFiner(e2);
                }
            }
            throw new ConnectionException("Unable to listen on "
                + (StringUtils.isBlank(bindAddress) ? "" : bindAddress) + ":" + port + ". " + e, e);
        }
        serverSocket = socket;
        logInfo("Listening for " + (useD2D ? "D2D" : "node") + " connections on "
            + socket.getLocalSocketAddress());
        final ServerSocket acceptOn = socket;
        getController().getIOProvider().startIO(() -> acceptLoop(acceptOn));
    }

    /** Stops accepting; open connections stay. */
    public synchronized void close() {
        ServerSocket socket = serverSocket;
        serverSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                logFiner(e);
            }
            logInfo("Stopped listening on " + socket.getLocalSocketAddress());
        }
    }

    public boolean isOpen() {
        ServerSocket socket = serverSocket;
        return socket != null && !socket.isClosed();
    }

    /** @return the bound port while open, else the configured one */
    public int getPort() {
        ServerSocket socket = serverSocket;
        return socket != null && socket.isBound() ? socket.getLocalPort() : port;
    }

    /** @return the bound address while open, else the configured one */
    public InetSocketAddress getLocalAddress() {
        ServerSocket socket = serverSocket;
        if (socket != null && socket.isBound()) {
            return (InetSocketAddress) socket.getLocalSocketAddress();
        }
        int localPort = Math.max(port, 0);
        return StringUtils.isBlank(bindAddress) ? new InetSocketAddress(localPort)
            : InetSocketAddress.createUnresolved(bindAddress, localPort);
    }

    /**
     * @return the public address of this node for this port: the configured host name with the
     *         port, null when no host name is configured or there is no port
     */
    public InetSocketAddress getMyDynDns() {
        String hostname = ConfigurationEntry.HOSTNAME.getValue(getController());
        if (StringUtils.isBlank(hostname) || getPort() <= 0) {
            return null;
        }
        return InetSocketAddress.createUnresolved(hostname.trim(), getPort());
    }

    private void acceptLoop(ServerSocket acceptOn) {
        while (!acceptOn.isClosed()) {
            Socket socket;
            try {
                socket = acceptOn.accept();
            } catch (IOException e) {
                if (!acceptOn.isClosed()) {
                    logWarning("Unable to accept connection on " + acceptOn.getLocalSocketAddress()
                        + ". " + e);
                }
                continue;
            }
            try {
                NetworkUtil.setupSocket(socket, getController());
            } catch (IOException e) {
                logFine("Unable to set up socket of " + socket.getRemoteSocketAddress() + ". " + e);
            }
            ConnectionHandler handler = useD2D
                ? new D2DSocketConnectionHandler(getController(), socket)
                : new SocketConnectionHandler(getController(), socket, false);
            getController().getIOProvider().startIO(() -> nodeManager.acceptIncoming(handler));
        }
    }

    @Override
    public String toString() {
        return (useD2D ? "D2D" : "Node") + " listener on " + getLocalAddress();
    }
}
