/*
 * Keeps the second-level caches of cluster nodes consistent: local changes are sent to the other
 * servers through the ClusterNotifier, and updates received from them are applied here. The
 * constructor registers a listener for ClusterCacheUpdates messages on all nodes, and
 * unregisterListener removes it. While a received update is applied, a thread-local flag is set so
 * that cache changes it causes are not broadcast back. After the local region entry is evicted,
 * updates for folder info, session, account, folder settings and token regions also refresh or
 * invalidate the related in-memory state. Broadcast statistics are kept in static fields shared by
 * all instances and logged every five minutes when the matching feature flag is on.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.Session;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.ClusterCacheUpdates;
import de.prinonor.powerfolder.message.ClusterCacheUpdates.Update;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.account.AccountAuthCache;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.account.HibernateAccountDAO;
import de.prinonor.powerfolder.server.account.MemberSessionDAO;
import de.prinonor.powerfolder.server.account.SessionDAOImpl;
import de.prinonor.powerfolder.server.invitation.ClusterManager;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.pro.keys.ProSecurityDelegate;
import de.prinonor.powerfolder.util.Reject;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Broadcasts cache updates to the other cluster nodes and applies the
 * updates received from them.
 */
public class ClusterCacheUpdater extends PFComponent {

    /**
     * 300,000 ms is five minutes between statistics log lines.
     */
    private static final long LOG_INTERVAL_MILLIS = 300_000L;
    /** Broadcast counts per region, reset every {@link #LOG_INTERVAL_MILLIS} */
    private static final Map<String, Integer> broadcastCounts = new HashMap<>();
    /**
     * Counts every broadcast seen while statistics logging is enabled, whether or not it was
     * counted per region.
     */
    private static int lockCount;
    private static long lastLogTime = System.currentTimeMillis();
    private static final String ACCOUNT_PREFIX = Account.class.getName() + ".";

    /**
     * Volatile so that unregisterListener on any thread sees the current listener and clears it
     * only once.
     */
    private volatile MessageListener messageListener;

    private final ClusterCacheRegionFactory cacheRegionFactory;
    private final ClusterNotifier notifier;

    /** Counter for consumed updates since startup. Used for logging. */
    private static volatile int consumedUpdates;

    /**
     * Prevents the <b>real</b> broadcast of cache updates if these updates
     * received from other server nodes.
     */
    private static final ThreadLocal<Boolean> inBroadcast = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public ClusterCacheUpdater(Controller controller,
                               ClusterCacheRegionFactory cacheRegionFactory,
                               ClusterNotifier notifier) {
        super(controller);
        Reject.ifNull(cacheRegionFactory, "Factory is null");
        Reject.ifNull(notifier, "Notifier is null");

        this.cacheRegionFactory = cacheRegionFactory;
        this.notifier = notifier;

        messageListener = new ClusterUpdateListener();
        // The listener is registered in the constructor, so an instance starts receiving updates
        // as soon as it is built and keeps doing so until unregisterListener runs.
        getController().getNodeManager().addMessageListenerToAllNodes(ClusterCacheUpdates.class, messageListener);
    }

    public void unregisterListener() {
        if (messageListener != null) {
            getController().getNodeManager().removeMessageListener(messageListener);
            messageListener = null;
        }
    }

    /**
     * Called to broadcast cache updates for all other cluster members.
     *
     * @param region this region has been modified with the given update
     * @param op     operation to broadcast.
     * @param key    the optional key (if available)
     */
    void broadcastUpdate(String region, Update.Operation op, Object key, boolean countLocks) {
        // A null operation has nothing to send, and while a received update is being applied on
        // this thread, its cache effects must not be echoed back to the cluster.
        if (op == null || isApplyingUpdate()) {
            // Don't broadcast updates which are just applied.
            return;
        }

        if (Feature.LOG_CLUSTER_CACHE_BROADCASTS.isEnabled()) {
            // Only callers that pass countLocks add to the per-region counts, while every
            // broadcast raises the total lock count inside logBroadcastStats.
            if (countLocks) {
                countLock(region);
            }
            logBroadcastStats();
        }

        notifier.broadcast(region, op, key);
    }

    private static void countLock(String region) {
        synchronized (broadcastCounts) {
            broadcastCounts.merge(region, 1, Integer::sum);
        }
    }

    /**
     * Takes a snapshot and resets the counters under the lock, then logs outside it; for example,
     * 312,000 ms elapsed is shown as 312 s.
     */
    private void logBroadcastStats() {
        long now = System.currentTimeMillis();
        long elapsedMillis;
        int locks;
        Map<String, Integer> counts;

        synchronized (broadcastCounts) {
            lockCount++;
            // Within the interval only the total is raised; the first call after five minutes
            // takes the snapshot.
            if (now - lastLogTime < LOG_INTERVAL_MILLIS) {
                return;
            }

            elapsedMillis = now - lastLogTime;
            locks = lockCount;
            // A TreeMap copy sorts regions by name for the log line and stays valid after the
            // shared map is cleared.
            counts = new TreeMap<>(broadcastCounts);
            broadcastCounts.clear();
            lockCount = 0;
            lastLogTime = now;
        }

        // Nothing is logged when no region was counted, even though the counters are still reset.
        if (counts.isEmpty()) {
            return;
        }

        logInfo("Cache broadcasts in the last " + (elapsedMillis / 1_000L) + " s: "
                + counts.values().stream().mapToInt(Integer::intValue).sum() + " from locks of "
                + locks + " in total. Locks per region: "
                + counts.toString().replace("de.prinonor.powerfolder.", ""));
    }

    /**
     * Whether we currently apply an update from the cluster. So we should not
     * broadcast these updates back to the cluster again.
     *
     * @return true if currently applying an cluster update.
     */
    private static boolean isApplyingUpdate() {
        return inBroadcast.get();
    }

    private boolean isAccountRegion(String regionName) {
        // An exact match covers the entity region, and the prefix with a dot covers regions named
        // after the class followed by a suffix, such as collection regions.
        return Account.class.getName().equals(regionName)
                || regionName.startsWith(ACCOUNT_PREFIX);
    }

    /**
     * A String key is used as is; any other key is turned into its toString form, and null stays
     * null so callers can skip the update.
     */
    private static String toKey(Object raw) {
        if (raw instanceof String) {
            return (String) raw;
        }
        return raw != null ? raw.toString() : null;
    }

    private void refreshFolderInfo(Update update) {
        String oid = toKey(update.getKey());
        if (oid == null) {
            return;
        }
        try {
            FolderInfo folderInfo = DAOProvider.getInstance(getController()).getFolderInfoDAO().getById(oid);
            // Interning again replaces the cached name strings with the updated values.
            if (folderInfo != null) {
                // Update Java Interning
                folderInfo.intern(true);
            }
        } catch (RuntimeException e) {
            logWarning("Error while updating Folder Names on cluster nodes. " + e);
        }
    }

    private void evictSession(Update update) {
        String sessionId = toKey(update.getKey());
        if (sessionId == null) {
            return;
        }
        MemberSessionDAO dao = DAOProvider.getInstance(getController()).getSessionDAO();
        // Only the SessionDAOImpl implementation offers evictFromCache; other session DAOs are
        // left unchanged.
        if (dao instanceof SessionDAOImpl) {
            ((SessionDAOImpl) dao).evictFromCache(sessionId);
        }
    }

    private void unmountFolder(Update update) {
        String oid = toKey(update.getKey());
        if (oid == null) {
            return;
        }
        Folder folder = getController().getFolderRepository().getFolder(oid);
        if (folder == null) {
            return;
        }
        // Folders are unmounted here only when dynamic mounting is configured, and only if this
        // node has the folder in its repository.
        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            return;
        }
        FolderSettingsDAO dao = DAOProvider.getInstance(getController()).getFolderSettingsDAO();
        // A null host server means the folder is no longer hosted on any server, so it is
        // unmounted.
        ServerInfo hostServer = dao.findHostServer(folder.getInfo());
        if (hostServer == null) {
            logInfo(folder + ": Unmounting because is not hosted anywhere anymore");
            PowerFolderServerPlugin.getInstance(getController())
                    .getFolderMounter().unmount(folder);
            return;
        }
        boolean blocked = dao.isBlocked(oid);
        if (blocked) {
            logInfo(folder + ": Unmounting because is blocked");
            PowerFolderServerPlugin.getInstance(getController())
                    .getFolderMounter().unmount(folder);
        }
    }

    /**
     * Invalidates the in-memory authentication cache for an update of the
     * token region.
     */
    static void invalidateTokenCache(Update update) {
        // Updates for any region other than Token are ignored, which lets the CLEAR branch of
        // dispatchUpdate call this for every region.
        if (!Token.class.getName().equals(update.getRegionName())) {
            return;
        }
        // A cleared token region could have touched any token, so the whole authentication cache
        // is dropped.
        if (update.getOperation() == Update.Operation.CLEAR) {
            AccountAuthCache.invalidateEverything();
            return;
        }
        String tokenName = toKey(update.getKey());
        if (tokenName != null && (update.getOperation() == Update.Operation.REMOVE
                || update.getOperation() == Update.Operation.UPDATE)) {
            AccountAuthCache.invalidateToken(tokenName);
        }
    }

    private void handleTokenRemoval(Update update) {
        String tokenName = toKey(update.getKey());
        if (tokenName == null) {
            return;
        }
        // The token is invalidated first, so stale authentication data is gone even if the lookup
        // below finds no token or node.
        invalidateTokenCache(update);
        // For a removed token, its node's client session is removed, the node is unregistered and
        // then shut down, ending that client's connection on this server.
        if (update.getOperation() == Update.Operation.REMOVE) {
            Token token = DAOProvider.getInstance(getController()).getTokenDAO().getById(tokenName);
            if (token != null && token.getNodeInfo() != null) {
                // remove client session
                Member node = token.getNodeInfo().getNode(getController(), true);
                DAOProvider.getInstance(getController()).getSessionDAO().removeSession(node.getInfo());
                // Unregister the node manually.
                ProSecurityDelegate.getInstance(getController()).getNodeRegistry()
                        .unregisterNode(node);
                node.shutdown();
            }
        }
    }

    private void invalidateAccountCaches(Update update) {
        String key = toKey(update.getKey());
        AccountDAO accountDAO = DAOProvider.getInstance(getController()).getAccountDAO();
        if (key != null) {
            // Both REMOVE and UPDATE drop the account from the authentication cache and reach the
            // Hibernate DAO invalidation below.
            if (update.getOperation() == ClusterCacheUpdates.Update.Operation.UPDATE
                    || update.getOperation() == ClusterCacheUpdates.Update.Operation.REMOVE) {
                AccountAuthCache.invalidateAccount(key);
            }
            if (accountDAO instanceof HibernateAccountDAO haccountDAO) {
                haccountDAO.invalidateAccount(key);
            }
            return;
        }
        // Without a usable key no account cache is wiped; at most a warning is logged when the
        // feature flag is enabled.
        if (Feature.LOG_INVALIDATE_ALL_CACHES.isEnabled()) {
            logWarning("Account collection-region invalidation with unresolvable key - skipping full wipe. Region: "
                    + update.getRegionName() + ", operation: " + update.getOperation() + ", key: " + update.getKey()
                    + ", keyClass: " + (update.getKey() != null ? update.getKey().getClass().getName() : "null"));
        }
    }

    private class ClusterUpdateListener implements MessageListener {

        @Override
        public void handleMessage(Member sender, Message message) {
            // Updates from any node that is not a server of this cluster are dropped, so other
            // nodes cannot evict cache entries here.
            if (!ClusterManager.isClusterServer(getController(), sender)) {
                logWarning(sender + ": Ignoring cluster cache updates. Not a server of this cluster");
                return;
            }
            ClusterCacheUpdates ctrlMsg = (ClusterCacheUpdates) message;
            for (Update update : ctrlMsg.getUpdates()) {
                applyUpdate(update);
            }
        }

        private void applyUpdate(Update update) {
            // The earlier flag value is restored rather than set to false, so a nested application
            // leaves the flag as the outer call set it.
            Boolean beforeUpdate = inBroadcast.get();
            inBroadcast.set(true);
            try {
                dispatchUpdate(update);
            } finally {
                inBroadcast.set(beforeUpdate);
            }
        }

        private void dispatchUpdate(Update update) {
            switch (update.getOperation()) {
                // CLEAR evicts the whole local region, and invalidateTokenCache acts only if that
                // region is the token region.
                case CLEAR -> {
                    cacheRegionFactory.evictLocal(update.getRegionName());
                    invalidateTokenCache(update);
                }
                case REMOVE, UPDATE -> {
                    // Remove the element from the region to make sure
                    // it is fetched on next request.
                    cacheRegionFactory.evictLocal(update.getRegionName(), update.getKey());

                    // A removed folder info needs no refresh, so only an UPDATE reloads and
                    // interns it.
                    if (FolderInfo.class.getName().equals(update.getRegionName())) {
                        if (update.getOperation() == Update.Operation.UPDATE) {
                            refreshFolderInfo(update);
                        }
                    } else if (Session.class.getName().equals(update.getRegionName())) {
                        evictSession(update);
                    } else if (isAccountRegion(update.getRegionName())) {
                        invalidateAccountCaches(update);
                    } else if (FolderSettings.class.getName().equals(update.getRegionName())) {
                        unmountFolder(update);
                    } else if (Token.class.getName().equals(update.getRegionName())) {
                        handleTokenRemoval(update);
                    }
                }
                default -> {
                    // No cache operation.
                }
            }

            // The counter is raised for every update, including those of other operations, and a
            // fine log line is written every 1000 updates.
            int consumed;
            synchronized (ClusterCacheUpdater.class) {
                consumed = ++consumedUpdates;
            }
            if (isFine() && consumed % 1000 == 0) {
                logFine("Consumed " + consumed + " cloud cache updates");
            }
        }

        /**
         * Returning false keeps update processing, which may hit the database and shut down nodes,
         * off the event dispatch thread.
         */
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }
}
