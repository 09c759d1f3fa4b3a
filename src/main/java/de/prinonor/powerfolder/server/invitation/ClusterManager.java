/*
 * The servers of this server's cluster: the servers that share its database, each one a ServerInfo
 * row with a node. Without cluster settings (CLUSTER_NODES_IP blank) the cluster is this server
 * alone. With them, the listed addresses ("host" or "host:port", separated by commas or blanks)
 * are the other servers: every CHECK_INTERVAL the manager stamps this server's last up time in the
 * database, connects to listed servers it has no connection to (node protocol, NET_PORT when the
 * entry has no port) and reads the last up times of the others. A server is alive while it is
 * connected or up within ALIVE_WINDOW, dead when not seen for DEAD_AFTER; in between it does not
 * answer. The first alive server by id is the master, which runs the jobs only one server may run.
 */
package de.prinonor.powerfolder.server.invitation;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

public class ClusterManager extends PFComponent {

    /** How often the cluster is checked, in milliseconds. */
    public static final long CHECK_INTERVAL = 60 * 1000L;
    /** A server up within this time counts as alive. */
    static final long ALIVE_WINDOW = 3 * CHECK_INTERVAL;
    /** A server not seen for this time counts as dead. */
    static final long DEAD_AFTER = 10 * CHECK_INTERVAL;

    private final DAOProvider database;
    /** Server id to the last time it was seen up, read by every check. */
    private final Map<String, Date> lastSeen = new ConcurrentHashMap<>();
    /** The cluster servers as read by the last check, ordered by id. */
    private volatile List<ServerInfo> clusterServers = new ArrayList<>();
    /** True when a check found no other server alive although the settings name some. */
    private volatile boolean outOfContact;
    private ScheduledFuture<?> checkTask;

    public ClusterManager(Controller controller, DAOProvider database) {
        super(controller);
        Reject.ifNull(database, "Database");
        this.database = database;
    }

    /** Runs the first check now and schedules the periodic checks. */
    public void start() {
        check();
        checkTask = getController().scheduleAndRepeat(this::check, CHECK_INTERVAL,
            CHECK_INTERVAL);
        logInfo(isClusterEnabled()
            ? "Cluster of " + clusterServers.size() + " servers, nodes: "
                + getConfiguredAddresses()
            : "Running as single server (no "
                + ConfigurationServerEntry.CLUSTER_NODES_IP.getConfigKey() + ")");
    }

    public void stop() {
        if (checkTask != null) {
            getController().removeScheduled(checkTask);
            checkTask = null;
        }
    }

    /** @return true if the settings name other servers of this cluster. */
    public boolean isClusterEnabled() {
        return !getConfiguredAddresses().isEmpty();
    }

    /**
     * @return true when the cluster settings name other servers but none of them was alive at the
     *         last check, so this server cannot be sure what the others do.
     */
    public boolean isOutOfContact() {
        return isClusterEnabled() && outOfContact;
    }

    /** @return every server of the cluster, this one included, ordered by id. */
    public Collection<ServerInfo> getClusterNodes() {
        return new ArrayList<>(clusterServers);
    }

    /** @return the servers of the cluster that are alive, this one included. */
    public Collection<ServerInfo> getOnlineNodes() {
        List<ServerInfo> online = new ArrayList<>();
        for (ServerInfo server : clusterServers) {
            if (isAlive(server)) {
                online.add(server);
            }
        }
        return online;
    }

    /** @return true if the server is this one, connected, or was up within ALIVE_WINDOW. */
    public boolean isAlive(ServerInfo server) {
        if (server == null) {
            return false;
        }
        if (isLocal(server) || isConnected(server)) {
            return true;
        }
        Date seen = lastSeenOf(server);
        return seen != null && System.currentTimeMillis() - seen.getTime() <= ALIVE_WINDOW;
    }

    /** @return true if the server is not connected and was not seen for DEAD_AFTER. */
    public boolean isDead(ServerInfo server) {
        if (server == null) {
            return true;
        }
        if (isLocal(server) || isConnected(server)) {
            return false;
        }
        Date seen = lastSeenOf(server);
        return seen == null || System.currentTimeMillis() - seen.getTime() > DEAD_AFTER;
    }

    /** @return the first alive cluster server by id, this server when none other is alive. */
    public ServerInfo getMasterServer() {
        for (ServerInfo server : clusterServers) {
            if (isAlive(server)) {
                return server;
            }
        }
        return getLocalServer();
    }

    /** @return true if this server is the first alive server of the cluster (the master). */
    public boolean isFirstAliveServer() {
        ServerInfo local = getLocalServer();
        return local != null && local.equals(getMasterServer());
    }

    /**
     * @return true if the address (an IP) belongs to a server of this cluster: named in the
     *         cluster settings or the connect address of a cluster server's node.
     */
    public boolean isClusterAddress(String address) {
        if (StringUtils.isBlank(address)) {
            return false;
        }
        for (InetSocketAddress configured : getConfiguredAddresses()) {
            InetAddress ip = configured.getAddress();
            if (ip != null && address.equals(ip.getHostAddress())) {
                return true;
            }
        }
        for (ServerInfo server : clusterServers) {
            if (isLocal(server) || server.getNode() == null) {
                continue;
            }
            InetSocketAddress connect = server.getNode().getConnectAddress();
            if (connect != null && connect.getAddress() != null
                && address.equals(connect.getAddress().getHostAddress()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the node is a server of the own cluster: this server's own node, or a
     *         server node whose id is one of a cluster server.
     */
    public static boolean isClusterServer(Controller controller, Member node) {
        if (node == null) {
            return false;
        }
        if (node.isMySelf()) {
            return true;
        }
        PowerFolderServerPlugin plugin = PowerFolderServerPlugin.getInstance(controller);
        ClusterManager manager = plugin != null ? plugin.getClusterService() : null;
        return manager != null && node.isServer() && manager.findServer(node.getId()) != null;
    }

    /**
     * Assigns the account to this server if it is assigned to another one.
     *
     * @return true if the assignment changed (the caller stores the account)
     */
    public boolean switchToThisServer(Account account) {
        Reject.ifNull(account, "Account");
        ServerInfo local = getLocalServer();
        if (local == null || local.equals(account.getServer())) {
            return false;
        }
        logInfo(account.getUsername() + ": Switching from server "
            + (account.getServer() != null ? account.getServer().getName() : "none") + " to "
            + local.getName());
        account.setServer(local);
        return true;
    }

    /**
     * Assigns the account to this server if the server it is assigned to is dead.
     *
     * @return true if the assignment changed (the caller stores the account)
     */
    public boolean reassignIfServerDead(Account account) {
        Reject.ifNull(account, "Account");
        ServerInfo server = account.getServer();
        if (server == null || isLocal(server) || !isDead(server)) {
            return false;
        }
        logWarning(account.getUsername() + ": Server " + server.getName()
            + " is dead, taking the account over");
        return switchToThisServer(account);
    }

    /** The check: stamps this server, connects to the listed servers and reads the others. */
    private void check() {
        try {
            ServerInfo local = getLocalServer();
            if (local != null) {
                local.setLastUpTime(new Date());
                database.getServerInfoDAO().store(local);
            }
            if (isClusterEnabled()) {
                connectToConfiguredServers();
            }
            List<ServerInfo> servers = new ArrayList<>();
            for (ServerInfo server : database.getServerInfoDAO().findAllServers()) {
                if (!server.isClusterServer()) {
                    continue;
                }
                servers.add(server);
                Date seen = database.getServerInfoDAO().findLastSeenDate(server.getId());
                if (seen != null) {
                    lastSeen.put(server.getId(), seen);
                }
            }
            if (local != null && !servers.contains(local)) {
                servers.add(local);
            }
            servers.sort(Comparator.comparing(ServerInfo::getId));
            clusterServers = servers;
            boolean otherAlive = false;
            for (ServerInfo server : servers) {
                if (!isLocal(server) && isAlive(server)) {
                    otherAlive = true;
                    break;
                }
            }
            if (isClusterEnabled() && !otherAlive && !outOfContact) {
                logWarning("Out of contact with the cluster: no other server alive");
            }
            outOfContact = !otherAlive;
        } catch (RuntimeException e) {
            logWarning("Cluster check failed: " + e, e);
        }
    }

    private void connectToConfiguredServers() {
        if (!getController().getNodeManager().isStarted()) {
            return;
        }
        for (InetSocketAddress address : getConfiguredAddresses()) {
            if (isConnectedTo(address)) {
                continue;
            }
            getController().getIOProvider().startIO(() -> {
                try {
                    Member node = getController().getNodeManager().connect(address);
                    node.setServer(true);
                } catch (ConnectionException e) {
                    logFine("Cluster server at " + address + " not reachable: " + e.getMessage());
                }
            });
        }
    }

    private boolean isConnectedTo(InetSocketAddress address) {
        for (Member node : getController().getNodeManager().getConnectedNodes()) {
            InetSocketAddress remote = node.getReconnectAddress();
            if (remote != null && remote.getPort() == address.getPort()
                && remote.getAddress() != null
                && remote.getAddress().equals(address.getAddress()))
            {
                return true;
            }
        }
        return false;
    }

    /** @return the addresses of the cluster settings, resolved; entries that fail are logged. */
    private List<InetSocketAddress> getConfiguredAddresses() {
        List<InetSocketAddress> addresses = new ArrayList<>();
        String value = ConfigurationServerEntry.CLUSTER_NODES_IP.getValue(getController());
        if (StringUtils.isBlank(value)) {
            return addresses;
        }
        Integer defaultPort = ConfigurationEntry.NET_PORT.getValueInt(getController());
        for (String entry : value.split("[,;\\s]+")) {
            if (StringUtils.isBlank(entry)) {
                continue;
            }
            String host = entry.trim();
            int port = defaultPort != null ? defaultPort : 0;
            int colon = host.lastIndexOf(':');
            if (colon > 0 && host.indexOf(':') == colon) {
                try {
                    port = Integer.parseInt(host.substring(colon + 1));
                    host = host.substring(0, colon);
                } catch (NumberFormatException e) {
                    logWarning("Illegal port in " + ConfigurationServerEntry.CLUSTER_NODES_IP
                        .getConfigKey() + ": " + entry);
                    continue;
                }
            }
            try {
                addresses.add(new InetSocketAddress(InetAddress.getByName(host), port));
            } catch (UnknownHostException e) {
                logWarning("Unknown host in " + ConfigurationServerEntry.CLUSTER_NODES_IP
                    .getConfigKey() + ": " + entry);
            }
        }
        return addresses;
    }

    private ServerInfo getLocalServer() {
        ServerInfo local = PowerFolderServerPlugin.getServerInfo(getController());
        if (local == null && getMySelf() != null) {
            local = database.getServerInfoDAO().findByID(getMySelf().getId());
        }
        return local;
    }

    private boolean isLocal(ServerInfo server) {
        return getMySelf() != null && getMySelf().getId().equals(server.getId());
    }

    private boolean isConnected(ServerInfo server) {
        MemberInfo node = server.getNode();
        if (node == null) {
            return false;
        }
        Member member = getController().getNodeManager().getNode(node.getId());
        return member != null && member.isCompletelyConnected();
    }

    private Date lastSeenOf(ServerInfo server) {
        Date seen = lastSeen.get(server.getId());
        if (seen == null) {
            seen = database.getServerInfoDAO().findLastSeenDate(server.getId());
            if (seen != null) {
                lastSeen.put(server.getId(), seen);
            }
        }
        return seen;
    }

    private ServerInfo findServer(String id) {
        for (ServerInfo server : clusterServers) {
            if (server.getId().equals(id)) {
                return server;
            }
        }
        return null;
    }

    /**
     * How the server for new accounts is chosen (setting CLUSTER_NEW_CONNECTS_POLICY).
     */
    public enum ClusterConnectPolicy {
        /** This server. */
        LOCAL {
            @Override
            public ServerInfo selectServer(ClusterManager manager) {
                return manager.getLocalServer();
            }
        },
        /** Any alive server, picked at random. */
        RANDOM {
            @Override
            public ServerInfo selectServer(ClusterManager manager) {
                List<ServerInfo> online = new ArrayList<>(manager.getOnlineNodes());
                return online.isEmpty() ? manager.getLocalServer()
                    : online.get(RANDOM_SOURCE.nextInt(online.size()));
            }
        },
        /** The alive server with the fewest accounts. */
        LEAST_ACCOUNTS {
            @Override
            public ServerInfo selectServer(ClusterManager manager) {
                ServerInfo best = null;
                int bestCount = Integer.MAX_VALUE;
                for (ServerInfo server : manager.getOnlineNodes()) {
                    int count = manager.database.getAccountDAO().countValidOnServer(server);
                    if (count < bestCount) {
                        best = server;
                        bestCount = count;
                    }
                }
                return best != null ? best : manager.getLocalServer();
            }
        };

        private static final Random RANDOM_SOURCE = new Random();

        /** @return the server new accounts go to. */
        public abstract ServerInfo selectServer(ClusterManager manager);
    }
}
