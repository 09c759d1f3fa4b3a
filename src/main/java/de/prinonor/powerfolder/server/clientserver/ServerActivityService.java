/*
 * Serves activity news for an account, either from this server alone or gathered across a cluster.
 * Local news comes from NewsItemFactory and is kept in a per-account cache. Listeners on folders,
 * the folder repository and the account DAO evict entries when files change, folders appear or
 * accounts are updated or removed. The cluster call sends getNewsFromLocalServer to the other
 * relevant nodes in parallel, merges their results with local news in a sorted set and trims the
 * result to the limit. The matching Allowed methods decide which callers may use each call.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.ActivityService;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.NewsItem;
import de.prinonor.powerfolder.domain.NewsItemFactory;
import de.prinonor.powerfolder.event.FolderAdapter;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.account.AccountListener;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.invitation.ClusterManager;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class ServerActivityService extends AbstractServerService
        implements ActivityService {

    /**
     * Maximum age of a cached entry; the listeners can evict entries sooner.
     */
    private static final int CACHE_TIMEOUT_MINUTES = 15;
    /**
     * Keyed by the info of the account the news was computed for. The cache is shared by callers
     * and by the listeners, which run on the threads that fire the events.
     */
    private final SimpleCache<AccountInfo, CachedNews> newsCache;
    /**
     * Attached to every folder. Changed files, deleted files and committed scans that detected a
     * change all evict cached news that covers the folder. Returning false from
     * fireInEventDispatchThread keeps eviction off the event dispatch thread.
     */
    private final FolderAdapter folderListener = new FolderAdapter() {
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void fileChanged(FolderEvent folderEvent) {
            invalidateCachedNews(folderEvent.getFolder().getInfo());
        }

        @Override
        public void filesDeleted(FolderEvent folderEvent) {
            invalidateCachedNews(folderEvent.getFolder().getInfo());
        }

        @Override
        public void scanResultCommitted(FolderEvent folderEvent) {
            if (folderEvent.getScanResult().isChangeDetected()) {
                invalidateCachedNews(folderEvent.getFolder().getInfo());
            }
        }
    };
    /**
     * Keeps folderListener attached to folders created after construction and detaches it when a
     * folder is removed. A new folder also evicts entries that span all folders or list it.
     */
    private final FolderRepositoryAdapter folderRepositoryListener = new FolderRepositoryAdapter() {
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            e.getFolder().addFolderListener(folderListener);
            invalidateCachedNews(e.getFolder().getInfo());
        }

        @Override
        public void folderRemoved(FolderRepositoryEvent e) {
            e.getFolder().removeFolderListener(folderListener);
        }
    };
    private final AccountListener accountListener = new AccountListener() {
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        // Any update to an account drops all of that account's cached news, whatever the change
        // was.
        @Override
        public void accountsUpdated(Account... account) {
            for (Account a : account) {
                newsCache.invalidate(a.createInfo());
            }
        }

        @Override
        public void accountLoggedIn(Account account) {

        }

        @Override
        public void accountsRemoved(Account... account) {
            for (Account a : account) {
                newsCache.invalidate(a.createInfo());
            }
        }
    };

    public ServerActivityService(Controller controller) {
        super(controller);
        // The cache is created before any listener is registered, because every listener writes to
        // it.
        newsCache = new SimpleCache<>(CACHE_TIMEOUT_MINUTES, TimeUnit.MINUTES);
        // Folders that already exist get the listener here; later folders get it through the
        // repository listener.
        for (Folder folder : getController().getFolderRepository()
                .getFolders(true)) {
            folder.addFolderListener(folderListener);
        }
        getController().getFolderRepository()
                .addFolderRepositoryListener(folderRepositoryListener);
        getDAOProvider().getAccountDAO().addListener(accountListener);
    }

    /**
     * News for an admin account is not cached when folders mount dynamically; news for every other
     * account is cacheable.
     */
    private boolean canCacheNews(Account forAccount) {
        return !forAccount.hasPermission(AdminPermission.INSTANCE) ||
               !ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController());
    }

    public boolean getNewsFromLocalServerAllowed(AccountInfo forAccount, long limit) {
        Member callSource = getCallSource();
        // A cluster member may request news for any account; this is what lets
        // getNewsFromAllClusterNodes on another node query this one.
        if (callSource != null && ClusterManager.isClusterServer(getController(), callSource)) {
            return true;
        }
        Account acc = getAccount();
        // An ordinary authenticated caller may ask only for its own news or pass a null account.
        // The system account and unauthenticated callers are denied here unless they come from a
        // cluster member.
        if (acc != null && !isLocalServerAccount(acc)) {
            return forAccount == null || acc.getOID().equals(forAccount.getOID());
        }
        return false;
    }

    private boolean isLocalServerAccount(Account acc) {
        var svcManager = ServerSecurityManager.instance(getController());
        Account loAcc = svcManager != null ? svcManager.systemAccountOf() : null;
        return loAcc != null && acc.equals(loAcc);
    }

    @Override
    public Collection<NewsItem> getNewsFromLocalServer(AccountInfo forAccount, long limit) {
        Account acc = getAccount();
        Reject.ifNull(acc, "Not authenticated");
        var svcManager = ServerSecurityManager.instance(getController());
        Account loAcc = svcManager != null ? svcManager.systemAccountOf() : null;
        Account calcAcc;
        // When the caller is the system account, news is computed for the account named by
        // forAccount. For any other caller, forAccount is ignored and the caller's own news is
        // returned.
        if (loAcc != null && acc.equals(loAcc)) {
            Reject.ifNull(forAccount, "forAccount is null");
            calcAcc = getDAOProvider().getAccountDAO().findByOID(forAccount.getOID());
            Reject.ifNull(calcAcc, "Account not found: " + forAccount);
        } else {
            calcAcc = acc;
        }
        AccountInfo calcAccInfo = calcAcc.createInfo();
        // A valid cache entry computed for a covering limit skips the factory entirely.
        var cache = newsCache.getValidEntry(calcAccInfo);
        if (cache != null && (cache.limit() <= 0 || (limit > 0 && limit <= cache.limit()))) {
            return cache.posts();
        }
        NewsItemFactory factory = new NewsItemFactory(getController(), calcAcc);
        List<NewsItem> posts = new ArrayList<>(factory.getPosts(limit));
        // Empty results are never cached, so the next call computes them again. Each entry records
        // whether the factory covered all folders and which folders it used, so that
        // invalidateCachedNews can find it.
        if (!posts.isEmpty() && canCacheNews(calcAcc)) {
            newsCache.put(calcAccInfo,
                    new CachedNews(posts, factory.spansAllFolders(),
                            factory.getFolders(), limit));
        }
        return posts;
    }

    /**
     * Any authenticated caller may request cluster-wide news.
     */
    public boolean getNewsFromAllClusterNodesAllowed(long limit) {
        return getAccount() != null;
    }

    @Override
    public Collection<NewsItem> getNewsFromAllClusterNodes(long limit) {
        Account acc = getAccount();
        Reject.ifNull(acc, "Not authenticated");
        AccountInfo accInfo = acc.createInfo();

        // Check if this is a cluster
        ClusterService clusterService = ServiceRegistry
                .getService(getController(), ClusterService.class);
        // Without a cluster service or an active cluster, the local result is returned directly,
        // skipping the merge and trim below.
        if (clusterService == null || !clusterService.isCluster()) {
            // Not a cluster so just get local news
            return getNewsFromLocalServer(accInfo, limit);
        }

        // Start with the news of the local server
        SortedSet<NewsItem> newsSet = new TreeSet<>(
                getNewsFromLocalServer(accInfo, limit));

        // Get the other cluster nodes relevant for the account
        Collection<MemberInfo> servers = getHostingNodes(acc);

        if (!servers.isEmpty()) {
            List<CompletableFuture<Collection<NewsItem>>> requests;
            // Query the nodes in parallel
            final Collection<MemberInfo> finalServers = servers;
            requests = new ArrayList<>(finalServers.size());
            // Each node is queried on a thread started by the IO provider. A node that is not
            // connected, or whose call throws, contributes an empty list, so one bad node cannot
            // fail the whole call.
            for (MemberInfo serverInfo : finalServers) {
                requests.add(CompletableFuture.supplyAsync(() -> {
                    try {
                        // Skip nodes that are not connected
                        Member member = serverInfo.getNode(getController(), true);
                        if (member == null || !member.isCompletelyConnected()) {
                            return Collections.<NewsItem>emptyList();
                        }

                        ActivityService remoteService = ServiceRegistry.getRemoteService(
                                getController(), member, ActivityService.class);

                        return remoteService.getNewsFromLocalServer(accInfo, limit);
                    } catch (Exception e) {
                        logWarning("Failed to retrieve activity from cluster node "
                                + serverInfo + ": " + e);
                        return Collections.<NewsItem>emptyList();
                    }
                }, getController().getIOProvider()::startIO));
            }
            // Wait for all requests to complete
            try {
                // Waits at most 30 seconds for all nodes together. On a timeout or error it
                // continues with whatever has finished.
                CompletableFuture.allOf(requests.toArray(
                                new CompletableFuture[0]))
                        .get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                logWarning("Timeout or error waiting for cluster nodes, "
                        + "returning partial results: " + e);
            }
            // Collect results from completed futures
            for (CompletableFuture<Collection<NewsItem>> future : requests) {
                // Only futures that completed normally are merged. Requests still running are left
                // out of this result.
                if (future.isDone() && !future.isCompletedExceptionally()) {
                    try {
                        newsSet.addAll(future.getNow(Collections.emptyList()));
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Convert to list and apply the limit
        List<NewsItem> result = new ArrayList<>(newsSet);
        // Example: with a limit of 20 and 35 merged items, the first 20 in sorted order are kept.
        // A limit of 0 or less returns everything.
        if (limit > 0 && result.size() > limit) {
            result = result.subList(0, (int) limit);
        }
        return result;
    }

    /**
     * Determines which other cluster nodes to ask for the account's news.
     */
    private Collection<MemberInfo> getHostingNodes(Account acc) {
        // Admins query every known server except this one. Other accounts query only the servers
        // that FolderService reports as hosting their folders, minus this node. No folders or no
        // service yields an empty list, which means local news only.
        String localId = getController().getMySelf().getId();
        if (acc.hasPermission(AdminPermission.INSTANCE)) {
            List<MemberInfo> all = new ArrayList<>();
            for (ServerInfo s : getDAOProvider().getServerInfoDAO().findAllServers()) {
                if (!localId.equals(s.getId())) {
                    all.add(s.getNode());
                }
            }
            return all;
        }
        FolderInfo[] folders = acc.getFolders().toArray(new FolderInfo[0]);
        if (folders.length == 0) {
            return Collections.emptyList();
        }
        FolderService service = ServiceRegistry
                .getService(getController(), FolderService.class);
        if (service == null) {
            return Collections.emptyList();
        }
        Collection<MemberInfo> servers = new ArrayList<>(
                service.getHostingServers(folders));
        servers.removeIf(s -> localId.equals(s.id));
        return servers;
    }

    /**
     * Evicts every entry whose news spanned all folders or included this folder.
     */
    private void invalidateCachedNews(FolderInfo forFolder) {
        newsCache.invalidateEntry(
                a -> a.affectsFolder(forFolder));
    }

    /**
     * Cached posts together with the folder scope they were built from; affectsFolder uses that
     * scope to decide eviction.
     */
    private record CachedNews(List<NewsItem> posts, boolean spansAllFolders,
                              Collection<FolderInfo> folders, long limit) {

        boolean affectsFolder(FolderInfo folder) {
            return spansAllFolders || folders.contains(folder);
        }
    }
}
