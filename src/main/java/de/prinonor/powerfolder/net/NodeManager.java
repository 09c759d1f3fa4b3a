/*
 * Knows the nodes of the network and their connections. It holds this node (mySelf, built from
 * the config: node id, nick, network id and the public address HOSTNAME:NET_PORT) and one Member
 * per other node id. While started it listens on the node port (NET_PORT, bound to
 * NET_BIND_ADDRESS) and on the D2D listeners opened for the apps, and runs the handshake of every
 * new connection: the peer's identity must name another node of the same network, then the
 * connection becomes the peer's Member's connection. Connects and disconnects are reported to
 * the security manager (a disconnected node loses its login) and to the NodeManagerListeners.
 * Received messages reach the
 * message listeners registered for their type. shutdown stops listening and disconnects every
 * node; start opens the listeners again.
 */
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.event.NodeManagerEvent;
import de.prinonor.powerfolder.event.NodeManagerListener;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.IdentityReply;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.security.AbstractSecurityManager;
import de.prinonor.powerfolder.security.SecurityManager;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class NodeManager extends PFComponent {

    private static final int CONNECT_TIMEOUT_MS = 30000;

    private final Member mySelf;
    private final Map<String, Member> nodes = new ConcurrentHashMap<>();
    private final List<RegisteredListener> messageListeners = new CopyOnWriteArrayList<>();
    private final ConnectionListener connectionListener;
    private final List<ConnectionListener> additionalListeners = new CopyOnWriteArrayList<>();
    private final NodeManagerListener listenerSupport =
        ListenerSupportFactory.createListenerSupport(NodeManagerListener.class);
    private volatile boolean started;

    public NodeManager(Controller controller) {
        super(controller);
        String nodeId = ConfigurationEntry.NODE_ID.getValue(controller);
        if (StringUtils.isBlank(nodeId)) {
            nodeId = IdGenerator.makeId();
            ConfigurationEntry.NODE_ID.setValue(controller, nodeId);
        }
        String nick = ConfigurationEntry.NICK.getValue(controller);
        MemberInfo myInfo = new MemberInfo(StringUtils.isBlank(nick) ? nodeId : nick, nodeId,
            ConfigurationEntry.NETWORK_ID.getValue(controller));
        Integer port = ConfigurationEntry.NET_PORT.getValueInt(controller);
        connectionListener = new ConnectionListener(controller, this,
            ConfigurationEntry.NET_BIND_ADDRESS.getValue(controller), port != null ? port : 0,
            false);
        myInfo.setConnectAddress(connectionListener.getMyDynDns());
        mySelf = new Member(this, myInfo);
    }

    /**
     * Starts listening for nodes: on the node port (unless NET_PORT is 0 or less) and on every
     * D2D listener opened before.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Integer port = ConfigurationEntry.NET_PORT.getValueInt(getController());
        if (port != null && port > 0) {
            openListener(connectionListener);
        } else {
            logInfo("Not listening for nodes, " + ConfigurationEntry.NET_PORT.getConfigKey()
                + " is " + port);
        }
        for (ConnectionListener listener : additionalListeners) {
            openListener(listener);
        }
        logInfo("Node manager started, this node is " + mySelf);
    }

    /**
     * Stops listening and disconnects every node.
     */
    public synchronized void shutdown() {
        if (!started) {
            return;
        }
        started = false;
        connectionListener.close();
        for (ConnectionListener listener : additionalListeners) {
            listener.close();
        }
        for (Member node : nodes.values()) {
            node.shutdown();
        }
        logInfo("Node manager stopped");
    }

    public boolean isStarted() {
        return started;
    }

    private void openListener(ConnectionListener listener) {
        try {
            listener.open();
        } catch (ConnectionException e) {
            logSevere(e.getMessage(), e);
        }
    }

    // Listeners **************************************************************

    /** @return the listener on the node port */
    public ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    /** @return the D2D listeners that listen (none while the node manager is stopped) */
    public Collection<ConnectionListener> getAdditionalConnectionListeners() {
        return additionalListeners.stream().filter(ConnectionListener::isOpen)
            .collect(Collectors.toList());
    }

    /**
     * Adds a listener for D2D connections on the D2D port (NET_PORT_D2D, bound to
     * NET_BIND_ADDRESS); none when that port is 0 or less. It listens while the node manager is
     * started.
     */
    public void openD2DListenerOnLocalPort() {
        Integer port = ConfigurationEntry.NET_PORT_D2D.getValueInt(getController());
        if (port == null || port <= 0) {
            logFine("No D2D port configured (" + ConfigurationEntry.NET_PORT_D2D.getConfigKey()
                + ")");
            return;
        }
        addD2DListener(ConfigurationEntry.NET_BIND_ADDRESS.getValue(getController()), port);
    }

    /**
     * Adds a listener for D2D connections on a free port of the IPv4 loopback interface, where the
     * WebSocket proxy of the apps connects to. It listens while the node manager is started.
     */
    public void openD2DListenerOnLoopbackInterface() {
        addD2DListener(NetworkUtil.LOOPBACK_LOCALHOST_IPv4, 0);
    }

    private synchronized void addD2DListener(String bindAddress, int port) {
        ConnectionListener listener = new ConnectionListener(getController(), this, bindAddress,
            port, true);
        additionalListeners.add(listener);
        if (started) {
            openListener(listener);
        }
    }

    // Nodes ******************************************************************

    /** @return this node */
    public Member getMySelf() {
        return mySelf;
    }

    /** @return the node with the id, mySelf for the own id; null when unknown */
    public Member getNode(String id) {
        if (id == null) {
            return null;
        }
        return mySelf.getId().equals(id) ? mySelf : nodes.get(id);
    }

    /**
     * @return the node of the info; a new one when the node is not known yet, mySelf for the own
     *         info
     */
    public Member getOrCreateNode(MemberInfo info) {
        Reject.ifNull(info, "Member info is null");
        if (mySelf.getInfo().equals(info)) {
            return mySelf;
        }
        return nodes.computeIfAbsent(info.getId(), id -> new Member(this, info));
    }

    /**
     * Forgets the node: a later connection of it makes a new Member. Its current connection, if
     * any, stays open; the caller shuts the node down.
     */
    public void removeNode(Member node) {
        Reject.ifNull(node, "Node is null");
        nodes.remove(node.getId(), node);
    }

    /** @return every known node but this one */
    public Collection<Member> getNodesAsCollection() {
        return Collections.unmodifiableCollection(nodes.values());
    }

    /** @return the connected nodes */
    public Collection<Member> getConnectedNodes() {
        return nodes.values().stream().filter(Member::isConnected).collect(Collectors.toList());
    }

    // Connections ************************************************************

    /**
     * Connects to the node listening at the address and runs the handshake.
     *
     * @return the node connected to
     */
    public Member connect(InetSocketAddress address) throws ConnectionException {
        Reject.ifNull(address, "Address is null");
        if (!started) {
            throw new ConnectionException("Node manager not started, not connecting to "
                + address);
        }
        Socket socket = new Socket();
        try {
            socket.connect(address, CONNECT_TIMEOUT_MS);
            NetworkUtil.setupSocket(socket, getController());
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException e2) {
                logFiner(e2);
            }
            throw new ConnectionException("Unable to connect to " + address + ". " + e, e);
        }
        return handshake(new SocketConnectionHandler(getController(), socket, true));
    }

    /**
     * Runs the handshake of a connection a listener accepted; a failure is logged.
     */
    void acceptIncoming(ConnectionHandler handler) {
        try {
            handshake(handler);
        } catch (ConnectionException e) {
            logFine("Incoming connection failed: " + e.getMessage());
        }
    }

    /**
     * Runs the handshake of a new connection: exchanges identities, checks the peer's and makes
     * the connection the connection of the peer's node.
     *
     * @return the node the connection belongs to
     */
    public Member handshake(ConnectionHandler handler) throws ConnectionException {
        if (!started) {
            handler.shutdown();
            throw new ConnectionException("Node manager not started").with(handler);
        }
        handler.init();
        Identity identity = handler.getIdentity();
        MemberInfo remote = identity.getMemberInfo();
        String refusal = refusalOf(remote);
        if (refusal != null) {
            handler.sendMessagesAsynchron(IdentityReply.reject(refusal));
            handler.waitForEmptySendQueue();
            handler.shutdown();
            throw new ConnectionException("Refused " + remote + ": " + refusal).with(handler);
        }
        Member node = getOrCreateNode(remote);
        node.updateInfo(remote, true);
        if (!node.acceptPeer(handler)) {
            handler.shutdown();
            throw new ConnectionException("Handshake with " + node + " failed").with(handler);
        }
        logInfo("Connected " + node + " " + handler);
        SecurityManager securityManager = getController().getSecurityManager();
        if (securityManager instanceof AbstractSecurityManager) {
            ((AbstractSecurityManager) securityManager).nodeAccountStateChanged(node, true);
        }
        listenerSupport.nodeConnected(new NodeManagerEvent(this, node));
        return node;
    }

    /**
     * @return why the node may not connect, null when it may
     */
    private String refusalOf(MemberInfo remote) {
        if (remote == null || StringUtils.isBlank(remote.getId())) {
            return "No node id";
        }
        if (mySelf.getInfo().equals(remote)) {
            return "Connected to itself";
        }
        String myNetwork = mySelf.getInfo().getNetworkId();
        if (StringUtils.isNotBlank(myNetwork) && !myNetwork.equals(remote.getNetworkId()))
        {
            return "Other network " + remote.getNetworkId();
        }
        return null;
    }

    /**
     * Called by a node that was completely connected and is not anymore.
     */
    public void nodeDisconnected(Member node) {
        logInfo("Disconnected " + node);
        SecurityManager securityManager = getController().getSecurityManager();
        if (securityManager instanceof AbstractSecurityManager) {
            ((AbstractSecurityManager) securityManager).nodeAccountStateChanged(node, false);
        }
        listenerSupport.nodeDisconnected(new NodeManagerEvent(this, node));
    }

    // Node manager listeners *************************************************

    public void addNodeManagerListener(NodeManagerListener listener) {
        ListenerSupportFactory.addListener(listenerSupport, listener);
    }

    public void removeNodeManagerListener(NodeManagerListener listener) {
        ListenerSupportFactory.removeListener(listenerSupport, listener);
    }

    // Messages ***************************************************************

    /**
     * Registers a listener for the messages of the type (and its subtypes) from every node.
     */
    public void addMessageListenerToAllNodes(Class<? extends Message> messageType,
        MessageListener listener)
    {
        Reject.ifNull(messageType, "Message type is null");
        Reject.ifNull(listener, "Listener is null");
        messageListeners.add(new RegisteredListener(messageType, listener));
    }

    /** Removes the listener for every message type it was registered for. */
    public void removeMessageListener(MessageListener listener) {
        messageListeners.removeIf(registered -> registered.listener == listener);
    }

    /**
     * Hands a message of the node to the listeners registered for its type. A failing listener
     * is logged; the others still get the message.
     */
    public void deliverMessage(Member source, Message message) {
        for (RegisteredListener registered : messageListeners) {
            if (!registered.messageType.isInstance(message)) {
                continue;
            }
            MessageListener listener = registered.listener;
            if (listener.fireInEventDispatchThread() && !EventQueue.isDispatchThread()) {
                EventQueue.invokeLater(() -> callListener(listener, source, message));
            } else {
                callListener(listener, source, message);
            }
        }
    }

    private void callListener(MessageListener listener, Member source, Message message) {
        try {
            listener.handleMessage(source, message);
        } catch (RuntimeException e) {
            logSevere("Listener " + listener + " failed on " + message + " from " + source + ": "
                + e, e);
        }
    }

    private static class RegisteredListener {
        private final Class<? extends Message> messageType;
        private final MessageListener listener;

        RegisteredListener(Class<? extends Message> messageType, MessageListener listener) {
            this.messageType = messageType;
            this.listener = listener;
        }
    }

    @Override
    public String toString() {
        return "NodeManager of " + mySelf + ", " + nodes.size() + " nodes";
    }
}
