/*
 * The connection of this node, as a client, to its server: another instance of this program (the
 * cloud or a home server) named by SERVER_HOST ("host[:port]") or, without one, by the TCP
 * addresses in SERVER_CONNECTION_URLS. Without either the client is unconnected and its server
 * stands for the cloud. Until the server's node is known (SERVER_NODEID, or the first connection
 * tells), a temporary node stands for it. With SERVER_CONNECT set the client connects at start and
 * again whenever the connection is lost; login connects on demand. Login and account figures go
 * over the node protocol as requests with replies (LoginRequest, AccountInfoRequest). A login is
 * kept for reconnects and, when SERVER_REMEMBER_PASSWORD is set, in the config; logout forgets it
 * and disconnects, which ends the server's session. The static isPowerFolderCloud answers the
 * desktop distributions at start whether the configured server is the vendor's cloud.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.PreferencesEntry;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.event.NodeManagerAdapter;
import de.prinonor.powerfolder.event.NodeManagerEvent;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.message.clientserver.AccountInfoReply;
import de.prinonor.powerfolder.message.clientserver.AccountInfoRequest;
import de.prinonor.powerfolder.message.clientserver.LoginReply;
import de.prinonor.powerfolder.message.clientserver.LoginRequest;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.net.NodeManager;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AnonymousAccount;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServerClient extends PFComponent {

    /** Domain of the vendor's cloud servers. */
    private static final String CLOUD_DOMAIN = "vendor.example";
    /** Start of the node id of a temporary server node, followed by "host:port". */
    private static final String TEMP_NODE_ID_PREFIX = "TEMP_SERVER_";
    /** How long a request waits for the server's reply. */
    private static final long REPLY_TIMEOUT_MS = 30000;
    /** How often a lost connection is opened again (with SERVER_CONNECT). */
    private static final long RECONNECT_INTERVAL_MS = 60000;
    /** Account figures older than this are fetched again when asked for. */
    private static final long DETAILS_MAX_AGE_MS = 60000;

    /** The TCP addresses of the server, in the order they are tried. */
    private final List<HostAndPort> addresses;
    private final Account notLoggedIn = new AnonymousAccount();
    private final Map<String, CompletableFuture<D2DReplyMessage>> pendingReplies =
        new ConcurrentHashMap<>();
    private final AtomicBoolean connecting = new AtomicBoolean();
    private final AtomicBoolean refreshing = new AtomicBoolean();
    private final Object connectLock = new Object();

    private volatile Member server;
    private volatile String username;
    private volatile char[] password;
    private volatile Account account;
    private volatile AccountDetails accountDetails;
    private volatile long accountDetailsTime;
    private volatile String lastConnectFailure;

    public ServerClient(Controller controller) {
        super(controller);
        addresses = Collections.unmodifiableList(configuredAddresses(controller));
        server = configuredServerNode();
        String rememberedUsername = ConfigurationEntry.SERVER_CONNECT_USERNAME.getValue(controller);
        char[] rememberedPassword = LoginUtil.deobfuscate(
            ConfigurationEntry.SERVER_CONNECT_PASSWORD.getValue(controller));
        if (StringUtils.isNotBlank(rememberedUsername) && rememberedPassword != null) {
            username = rememberedUsername;
            password = rememberedPassword;
        }
    }

    /**
     * Listens for the server's replies and connection; with SERVER_CONNECT set and a server
     * configured, connects now and whenever the connection is lost.
     */
    public void start() {
        NodeManager nodeManager = getController().getNodeManager();
        nodeManager.addMessageListenerToAllNodes(D2DReplyMessage.class, new ReplyListener());
        nodeManager.addNodeManagerListener(new ServerConnectionListener());
        if (addresses.isEmpty()) {
            logFine("No server configured (" + ConfigurationEntry.SERVER_HOST.getConfigKey()
                + ", " + ConfigurationEntry.SERVER_CONNECTION_URLS.getConfigKey()
                + "), not connecting");
            return;
        }
        if (!ConfigurationEntry.SERVER_CONNECT.getValueBoolean(getController())) {
            logInfo("Not connecting to server " + getServerString() + ", "
                + ConfigurationEntry.SERVER_CONNECT.getConfigKey() + " is off");
            return;
        }
        getController().scheduleAndRepeat(this::checkConnection, 0, RECONNECT_INTERVAL_MS);
    }

    // Server *****************************************************************

    /**
     * @return the node of the server: the connected or configured one, a temporary node while its
     *         id is unknown. Never null.
     */
    public Member getServer() {
        return server;
    }

    /**
     * @return a stub whose calls run the service of the interface on the server
     */
    public <T> T getService(Class<T> serviceInterface) {
        return RemoteServiceStubFactory.createRemoteStub(getController(), serviceInterface,
            server);
    }

    /** @return true when the server is completely connected */
    public boolean isConnected() {
        return server.isCompletelyConnected();
    }

    /** @return the host name or address of the server; the cloud's domain when none is set */
    public String getServerString() {
        return addresses.isEmpty() ? CLOUD_DOMAIN : addresses.get(0).host;
    }

    /** @return true when the server of this client is the cloud, see isPowerFolderCloud(Controller) */
    public boolean isPowerFolderCloud() {
        return isPowerFolderCloud(getController());
    }

    /**
     * @return true when the node is the server of this client (known by its node id; the client
     *         learns of no other servers of that cluster)
     */
    public boolean isClusterServer(Member node) {
        Member current = server;
        return node != null && !isTempServerNode(current) && current.equals(node);
    }

    /** @return true for a node that stands for a server whose node id is not known yet */
    public static boolean isTempServerNode(Member node) {
        return node != null && node.getId() != null
            && node.getId().startsWith(TEMP_NODE_ID_PREFIX);
    }

    // Login ******************************************************************

    /**
     * Logs in at the server, connecting first if needed. A successful login is kept for
     * reconnects (and in the config when SERVER_REMEMBER_PASSWORD is set).
     *
     * @return true when logged in, false when the server refused the login
     * @throws ConnectionException
     *             when the server cannot be reached or does not answer
     */
    public boolean login(String username, char[] password) throws ConnectionException {
        Reject.ifBlank(username, "Username is blank");
        Reject.ifNull(password, "Password is null");
        Member node = connect();
        if (!loginAt(node, username, password)) {
            return false;
        }
        this.username = username;
        this.password = password.clone();
        if (PreferencesEntry.SERVER_REMEMBER_PASSWORD.getValueBoolean(getController())) {
            ConfigurationEntry.SERVER_CONNECT_USERNAME.setValue(getController(), username);
            ConfigurationEntry.SERVER_CONNECT_PASSWORD.setValue(getController(),
                LoginUtil.obfuscate(password));
            getController().saveConfig();
        }
        return true;
    }

    /**
     * Forgets the login (also the one remembered in the config) and disconnects from the server,
     * which ends the session there. With SERVER_CONNECT set the client connects again later,
     * without a login.
     */
    public void logout() {
        char[] oldPassword = password;
        username = null;
        password = null;
        LoginUtil.clear(oldPassword);
        forgetAccount();
        if (ConfigurationEntry.SERVER_CONNECT_USERNAME.hasValue(getController())
            || ConfigurationEntry.SERVER_CONNECT_PASSWORD.hasValue(getController()))
        {
            ConfigurationEntry.SERVER_CONNECT_USERNAME.removeValue(getController());
            ConfigurationEntry.SERVER_CONNECT_PASSWORD.removeValue(getController());
            getController().saveConfig();
        }
        Member node = server;
        if (node.isConnected()) {
            logInfo("Logged out, disconnecting from server " + node);
            node.shutdown();
        }
    }

    /** @return the account logged in at the server; a never valid account when not logged in */
    public Account getAccount() {
        Account current = account;
        return current != null ? current : notLoggedIn;
    }

    /**
     * @return the account logged in with its storage figures, fetched anew in the background when
     *         older than a minute; unknown figures (-1) when not logged in or not fetched yet
     */
    public AccountDetails getAccountDetails() {
        AccountDetails details = accountDetails;
        if (account != null && isConnected()
            && System.currentTimeMillis() - accountDetailsTime > DETAILS_MAX_AGE_MS
            && refreshing.compareAndSet(false, true))
        {
            Member node = server;
            getController().getIOProvider().startIO(() -> {
                try {
                    refreshAccountDetails(node);
                } catch (ConnectionException e) {
                    logFine("Unable to fetch the account details from " + node + ": "
                        + e.getMessage());
                } finally {
                    refreshing.set(false);
                }
            });
        }
        return details != null ? details : new AccountDetails(getAccount(), -1, -1, null);
    }

    /**
     * Sends the login and, when the server accepts it, fetches the account.
     *
     * @return true when the server accepted the login
     */
    private boolean loginAt(Member node, String loginName, char[] loginPassword)
        throws ConnectionException
    {
        D2DReplyMessage reply = request(node, new LoginRequest(loginName, loginPassword));
        if (reply.getStatusCode() != StatusCode.OK) {
            logWarning("Login of " + loginName + " at server " + node + " refused: "
                + reply.getStatusCode());
            forgetAccount();
            return false;
        }
        AccountInfo info = reply instanceof LoginReply ? ((LoginReply) reply).getAccount() : null;
        if (info != null) {
            // Stands for the account until its details arrive.
            account = new Account(info.getOID(), info.getUsername());
        }
        logInfo("Logged in at server " + node + " as " + loginName);
        try {
            refreshAccountDetails(node);
        } catch (ConnectionException e) {
            logWarning("Logged in at " + node + ", but unable to fetch the account: "
                + e.getMessage());
        }
        return true;
    }

    /**
     * Asks the server for the account logged in and its storage figures.
     */
    private void refreshAccountDetails(Member node) throws ConnectionException {
        D2DReplyMessage reply = request(node, new AccountInfoRequest(null, null));
        if (reply.getStatusCode() != StatusCode.OK || !(reply instanceof AccountInfoReply)
            || ((AccountInfoReply) reply).getAccount() == null)
        {
            throw new ConnectionException("Server " + node + " answered " + reply);
        }
        AccountInfoReply info = (AccountInfoReply) reply;
        account = info.getAccount();
        // The reply splits the space used into folders and archive. The server asks for the
        // agreement to its terms in its own web login, never over this connection.
        accountDetails = new AccountDetails(info.getAccount(),
            info.getUsedSpace() + info.getArchiveSize(), info.getArchiveSize(), Boolean.FALSE);
        accountDetailsTime = System.currentTimeMillis();
    }

    private void forgetAccount() {
        account = null;
        accountDetails = null;
        accountDetailsTime = 0;
    }

    // Connection *************************************************************

    /**
     * Opens the connection if the server is not connected, then logs in with the kept login. Runs
     * on an I/O thread; a running attempt is not doubled.
     */
    private void checkConnection() {
        if (getController().isShuttingDown() || !connecting.compareAndSet(false, true)) {
            return;
        }
        getController().getIOProvider().startIO(() -> {
            try {
                Member node = connect();
                lastConnectFailure = null;
                String loginName = username;
                char[] loginPassword = password;
                if (account == null && loginName != null && loginPassword != null
                    && !loginAt(node, loginName, loginPassword) && loginPassword == password)
                {
                    // Not tried again with a login the server refused.
                    username = null;
                    password = null;
                }
            } catch (ConnectionException e) {
                // Logged again only when the reason changes.
                String failure = e.getMessage();
                if (!failure.equals(lastConnectFailure)) {
                    logInfo("Unable to connect to server " + getServerString() + ": " + failure);
                }
                lastConnectFailure = failure;
            } finally {
                connecting.set(false);
            }
        });
    }

    /**
     * @return the server, connected: the connection is opened when there is none
     * @throws ConnectionException
     *             when no server is configured or none of its addresses can be connected
     */
    private Member connect() throws ConnectionException {
        synchronized (connectLock) {
            Member current = server;
            if (current.isCompletelyConnected()) {
                return current;
            }
            if (addresses.isEmpty()) {
                throw new ConnectionException("No server configured ("
                    + ConfigurationEntry.SERVER_HOST.getConfigKey() + ", "
                    + ConfigurationEntry.SERVER_CONNECTION_URLS.getConfigKey() + ")");
            }
            if (current.isMySelf()) {
                throw new ConnectionException("The configured server is this node");
            }
            String expectedId = ConfigurationEntry.SERVER_NODEID.getValue(getController());
            ConnectionException failure = null;
            for (HostAndPort address : addresses) {
                Member node;
                try {
                    node = getController().getNodeManager().connect(
                        new InetSocketAddress(address.host, address.port));
                } catch (ConnectionException e) {
                    failure = e;
                    continue;
                }
                if (StringUtils.isNotBlank(expectedId) && !expectedId.equals(node.getId())) {
                    node.shutdown();
                    failure = new ConnectionException("The node at " + address + " is " + node
                        + ", not the configured server " + expectedId);
                    continue;
                }
                server = node;
                logInfo("Connected to server " + node + " at " + address);
                return node;
            }
            throw failure;
        }
    }

    /**
     * Sends the request to the server and waits for the reply with its request code.
     */
    private D2DReplyMessage request(Member node, D2DRequestMessage request)
        throws ConnectionException
    {
        if (!node.isCompletelyConnected()) {
            throw new ConnectionException("Not connected to server " + node);
        }
        CompletableFuture<D2DReplyMessage> reply = new CompletableFuture<>();
        pendingReplies.put(request.getRequestCode(), reply);
        try {
            node.sendMessagesAsynchron(request);
            return reply.get(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new ConnectionException("No reply from server " + node + " to " + request
                + " within " + REPLY_TIMEOUT_MS / 1000 + "s");
        } catch (ExecutionException e) {
            throw new ConnectionException(e.getCause().getMessage(), e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ConnectionException("Interrupted while waiting for the reply to "
                + request);
        } finally {
            pendingReplies.remove(request.getRequestCode());
        }
    }

    /**
     * @return the configured server's node, or a temporary node while its id is unknown (also
     *         for the cloud when nothing is configured)
     */
    private Member configuredServerNode() {
        NodeManager nodeManager = getController().getNodeManager();
        String networkId = ConfigurationEntry.NETWORK_ID.getValue(getController());
        HostAndPort address = addresses.isEmpty() ? new HostAndPort(CLOUD_DOMAIN, defaultPort())
            : addresses.get(0);
        InetSocketAddress connectAddress = InetSocketAddress.createUnresolved(address.host,
            address.port);
        String nodeId = ConfigurationEntry.SERVER_NODEID.getValue(getController());
        if (StringUtils.isNotBlank(nodeId) && !addresses.isEmpty()) {
            String name = ConfigurationEntry.SERVER_NAME.getValue(getController());
            Member node = nodeManager.getOrCreateNode(new MemberInfo(
                StringUtils.isNotBlank(name) ? name : address.host, nodeId, networkId));
            if (node.getInfo().getConnectAddress() == null && !node.isMySelf()) {
                node.getInfo().setConnectAddress(connectAddress);
            }
            return node;
        }
        MemberInfo info = new MemberInfo(address.host, TEMP_NODE_ID_PREFIX + address,
            networkId);
        info.setConnectAddress(connectAddress);
        return new Member(nodeManager, info);
    }

    private class ReplyListener implements MessageListener {
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void handleMessage(Member source, Message message) {
            if (!source.equals(server)) {
                return;
            }
            CompletableFuture<D2DReplyMessage> reply =
                pendingReplies.get(((D2DReplyMessage) message).getRequestCode());
            if (reply != null) {
                reply.complete((D2DReplyMessage) message);
            }
        }
    }

    /** Forgets the account when the server disconnects: the server ended the session. */
    private class ServerConnectionListener extends NodeManagerAdapter {
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void nodeDisconnected(NodeManagerEvent e) {
            if (!e.getNode().equals(server)) {
                return;
            }
            logInfo("Disconnected from server " + e.getNode());
            forgetAccount();
            ConnectionException lost = new ConnectionException("Server " + e.getNode()
                + " disconnected");
            pendingReplies.values().forEach(reply -> reply.completeExceptionally(lost));
        }
    }

    // Configuration **********************************************************

    /**
     * @return SERVER_HOST; without it the TCP addresses of SERVER_CONNECTION_URLS ("tcp://host:port"
     *         or "host:port"). Other URLs (WebSocket, HTTP) are not used for connecting.
     */
    private List<HostAndPort> configuredAddresses(Controller controller) {
        List<HostAndPort> list = new ArrayList<>();
        HostAndPort host = parseAddress(ConfigurationEntry.SERVER_HOST.getValue(controller));
        if (host != null) {
            list.add(host);
            return list;
        }
        String urls = ConfigurationEntry.SERVER_CONNECTION_URLS.getValue(controller);
        if (StringUtils.isBlank(urls)) {
            return list;
        }
        for (String url : urls.split(",")) {
            String u = url.trim();
            if (u.isEmpty()) {
                continue;
            }
            if (!u.contains("://")) {
                HostAndPort address = parseAddress(u);
                if (address != null) {
                    list.add(address);
                }
                continue;
            }
            try {
                URI uri = URI.create(u);
                if ("tcp".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null) {
                    list.add(new HostAndPort(uri.getHost(),
                        uri.getPort() > 0 ? uri.getPort() : defaultPort()));
                } else {
                    logFine("Server connection URL " + u + " is no TCP address, not used");
                }
            } catch (IllegalArgumentException e) {
                logWarning("Unreadable server connection URL " + u + ": " + e.getMessage());
            }
        }
        return list;
    }

    /** @return host and port of "host", "host:port" or "[ipv6]:port"; null when blank */
    private static HostAndPort parseAddress(String address) {
        String host = hostOf(address);
        if (host == null) {
            return null;
        }
        String a = address.trim();
        int portStart = a.startsWith("[") ? a.indexOf("]:") + 1 : a.indexOf(':');
        boolean hasPort = portStart > 0 && (a.startsWith("[") || portStart == a.lastIndexOf(':'));
        int port = defaultPort();
        if (hasPort) {
            try {
                port = Integer.parseInt(a.substring(portStart + 1).trim());
            } catch (NumberFormatException e) {
                port = defaultPort();
            }
        }
        return new HostAndPort(host, port);
    }

    /** @return the default node port */
    private static int defaultPort() {
        return Integer.parseInt(ConfigurationEntry.NET_PORT.getDefaultValue());
    }

    private static class HostAndPort {
        private final String host;
        private final int port;

        HostAndPort(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public String toString() {
            return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
        }
    }

    @Override
    public String toString() {
        return "ServerClient to " + server + (isConnected() ? " (connected)" : "")
            + (account != null ? " as " + account.getUsername() : "");
    }

    // Cloud ******************************************************************

    /**
     * @return true when the configured server is the cloud: the server host (or, without one, the
     *         first server connection URL) lies in the cloud domain, or no server is configured.
     */
    public static boolean isPowerFolderCloud(Controller controller) {
        String host = hostOf(ConfigurationEntry.SERVER_HOST.getValue(controller));
        if (host == null) {
            String urls = ConfigurationEntry.SERVER_CONNECTION_URLS.getValue(controller);
            if (StringUtils.isNotBlank(urls)) {
                String first = urls.split(",")[0].trim();
                host = first.contains("://") ? hostOfURL(first) : hostOf(first);
                if (host == null) {
                    // A connection URL is set, though not one we can read: not the cloud default.
                    return false;
                }
            }
        }
        if (host == null) {
            return true;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals(CLOUD_DOMAIN) || host.endsWith("." + CLOUD_DOMAIN);
    }

    /** The host name of "host", "host:port" or "[ipv6]:port", or null when blank. */
    private static String hostOf(String address) {
        if (StringUtils.isBlank(address)) {
            return null;
        }
        String a = address.trim();
        if (a.startsWith("[")) {
            int end = a.indexOf(']');
            return end > 0 ? a.substring(1, end) : a.substring(1);
        }
        int colon = a.indexOf(':');
        // More than one colon is a bare IPv6 address without port.
        return colon >= 0 && colon == a.lastIndexOf(':') ? a.substring(0, colon) : a;
    }

    private static String hostOfURL(String url) {
        try {
            return URI.create(url).getHost();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
