/*
 * Finds files, folders and search-box suggestions an account may reach, across this server and the
 * other cluster nodes that host its folders. Cross-node queries go through askHostingNodes, which
 * runs one task per node on IO threads under the account's session, waits for the peers up to a
 * timeout, and always waits for this node. The answers are merged and then sorted by searchOrder
 * or by a recent-files order. Folder searches combine the folders found through the folder
 * settings DAO for admins, the account's own folders, and subfolders walked through the shared
 * TreeBarriers. They then filter that union by query words, name words and tags.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.Lock;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.search.LuceneIndexManager;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.db.FolderSettingsDAO;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.TagUtil;
import de.prinonor.powerfolder.util.compare.FolderInfoIdComparator;
import de.prinonor.powerfolder.util.compare.FolderInfoNameComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;

/**
 * Searches files, folders and suggestions across the hosting nodes of the
 * cluster and across the folders an account may reach.
 */
public class GlobalFileSearch extends PFComponent {

    /** Result limit of a file search on a peer node. */
    private static final int MAX_RESULTS_PER_NODE = 1_000;

    /** Result limit of a directory search on each node. */
    private static final int MAX_DIRECTORIES_PER_NODE = 100;

    /**
     * Used for the admin folder listings by filter and for loading folder statistics. It is
     * fetched once in the constructor.
     */
    private final FolderSettingsDAO fsDAO;

    /** Subfolder trees used to find the subfolders an account can reach. */
    private final TreeBarriers trees;

    /**
     * How long to wait for the peers: the configured search timeout plus five
     * seconds.
     */
    private int peerTimeoutSeconds() {
        // For example, a configured search timeout of 30 seconds makes askHostingNodes wait up to
        // 35 seconds for the peers.
        return ConfigurationEntry.SEARCH_TIMEOUT_SECONDS.getValueInt(getController()) + 5;
    }

    public GlobalFileSearch(Controller controller) {
        super(controller);
        fsDAO = DAOProvider.getInstance(controller).getFolderSettingsDAO();
        trees = TreeBarriers.of(controller);
    }

    private boolean isVisible(Account account, FolderInfo folder) {
        return FolderView.isVisible(getController(), account, folder);
    }

    /**
     * All files visible to an account that match the query, ordered by the
     * requested sort or by relevance.
     */
    public List<FileInfo> search(Account account, String query, HttpServletRequest request) {
        // A comparator from the request is only built when the request asks for a sort; otherwise
        // searchOrder falls back to the criteria's sort or to relevance.
        Comparator<FileInfo> requestedSort = ServletUtils.isSortRequested(request)
            ? ServletUtils.sortComparator(request, null) : null;
        // This node is queried with a limit of 0 and each peer with MAX_RESULTS_PER_NODE. The
        // limits are applied per node, so the merged list can hold more than one node's limit.
        return search(account, FileInfoCriteriaFactory.global(query), requestedSort,
            0, MAX_RESULTS_PER_NODE);
    }

    /**
     * Directories only, limited on every node.
     */
    public List<FileInfo> searchDirectories(Account account, String query) {
        FileInfoCriteria criteria = FileInfoCriteriaFactory.global(query);
        criteria.setType(FileInfoCriteria.Type.DIRECTORIES_ONLY);
        // Both limits are 100 here, so this node and every peer return at most 100 directories
        // each.
        return search(account, criteria, null, MAX_DIRECTORIES_PER_NODE, MAX_DIRECTORIES_PER_NODE);
    }

    private List<FileInfo> search(Account account, FileInfoCriteria criteria, Comparator<FileInfo> requestedSort,
            int maxResultsPerNode, int maxResultsPerClusterNode) {
        AccountInfo accountInfo = account.createInfo();
        List<FileInfo> result = new ArrayList<>();
        // Answers arrive as one list per node that answered in time. Nodes that timed out, failed
        // or returned null add nothing.
        for (List<FileInfo> fromOneNode : askHostingNodes(account, (folderService, member) ->
            // This node uses the first limit, peers the second.
            folderService.searchFilesOnLocalServer(accountInfo, criteria,
                member.isMySelf() ? maxResultsPerNode : maxResultsPerClusterNode))) {
            result.addAll(fromOneNode);
        }
        // Sorting happens only after all nodes are merged, so results from different nodes
        // interleave by the chosen order rather than by node.
        result.sort(searchOrder(criteria, requestedSort));
        return result;
    }

    /**
     * The order search results are handed out in. The criteria's own sort
     * field wins, then a caller-requested sort; both get a stable tie-breaker
     * by folder id and relative name. Without either, directories come first,
     * then files by how the query matches them.
     **/
    public static Comparator<FileInfo> searchOrder(FileInfoCriteria criteria, Comparator<FileInfo> requestedSort) {
        if (criteria.getSortField() != null) {
            return totally(ServletUtils.sortComparator(null, criteria));
        }
        if (requestedSort != null) {
            return totally(requestedSort);
        }
        List<String> keywords = keywordsOf(criteria);
        if (keywords.isEmpty()) {
            // The cast selects the sortComparator overload that takes a request, since a bare null
            // would not pick one.
            return totally(ServletUtils.sortComparator((HttpServletRequest) null, null));
        }
        // Directories first, then by relevance tier.
        return Comparator.comparingInt((FileInfo f) -> f.isDiretory() ? 0 : 1)
            .thenComparingInt(f -> relevanceTier(f, keywords));
    }

    private static Comparator<FileInfo> totally(Comparator<FileInfo> comparator) {
        // Ties after the main comparator are broken by folder id and then by relative name, so
        // equal keys from different nodes still sort in a fixed order.
        return comparator.thenComparing(f -> f.getFolderInfo().getId())
            .thenComparing(FileInfo::getRelativeName);
    }

    /**
     * The order folders are handed out in: folders whose localized name
     * contains all keywords first, then those whose display path does, then
     * the rest; ties by name.
     */
    public static Comparator<FolderInfo> folderOrder(FileInfoCriteria criteria) {
        List<String> keywords = keywordsOf(criteria);
        // With no keywords, every folder gets tier 0 and the order is by name alone.
        return Comparator.<FolderInfo>comparingInt(f -> folderRelevanceTier(f, keywords))
            .thenComparing(FolderInfoNameComparator.INSTANCE);
    }

    private static int folderRelevanceTier(FolderInfo folder, List<String> keywords) {
        if (keywords.isEmpty()) {
            return 0;
        }
        String localizedName = folder.getLocalizedName();
        // Every keyword must match the lower-cased name, not just one. A folder whose localized
        // name matches only some keywords falls through to the display path check.
        if (localizedName != null && containsAll(localizedName.toLowerCase(Locale.ROOT), keywords)) {
            return 0;
        }
        String displayPath = folder.getDisplayPath();
        if (displayPath != null && containsAll(displayPath.toLowerCase(Locale.ROOT), keywords)) {
            return 1;
        }
        return 2;
    }

    private static boolean containsAll(String text, List<String> words) {
        for (String word : words) {
            if (!matches(text, word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The query's words, unquoted and lower-cased, skipping blank ones.
     */
    private static List<String> keywordsOf(FileInfoCriteria criteria) {
        List<String> words = new ArrayList<>();
        for (String keyword : criteria.getKeyWords()) {
            String unquoted = unquoted(keyword);
            if (StringUtils.isNotBlank(unquoted)) {
                words.add(unquoted.toLowerCase(Locale.ROOT));
            }
        }
        return words;
    }

    /**
     * The phrase with quotes replaced by spaces and whitespace collapsed.
     */
    private static String unquoted(String phrase) {
        if (phrase == null) {
            return "";
        }
        // Tracing "\"a  b\"": the quotes become spaces, giving " a  b ". Each whitespace run then
        // collapses to one space, giving " a b ", and trim yields "a b".
        return phrase.replace("\"", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Matching files of the folders hosted on this node that the account may
     * search, without deleted files, sorted like {@link #search}.
     */
    public List<FileInfo> searchHostedFiles(Account account, FileInfoCriteria criteria) {
        // The two server settings decide whether admin rights widen the set of folders beyond the
        // account's own.
        List<Folder> folders = searchableFolders(account,
            ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS.getValueBoolean(getController()),
            ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS.getValueBoolean(getController()));
        List<FileInfo> result = new ArrayList<>();
        // Only folders hosted on this node take part, because searchableFolders keeps just the
        // folders the local repository has.
        for (FileInfo file : getController().getFolderRepository().searchFiles(folders, criteria)) {
            // Deleted entries are removed here, after the repository search, so they never reach
            // the sort.
            if (!file.isDeleted()) {
                result.add(file);
            }
        }
        result.sort(searchOrder(criteria, null));
        return result;
    }

    /**
     * Suggestions for the search box from every hosting node, counts summed.
     */
    public Map<String, Integer> suggestValues(Account account, String searchIn, String input,
            int maxResultsPerNode) {
        // The account info is created once and captured by the task that runs on every node.
        AccountInfo accountInfo = account.createInfo();
        Map<String, Integer> result = new HashMap<>();
        for (Map<String, Integer> fromOneNode : askHostingNodes(account, (folderService, member) ->
            folderService.suggestValuesOnLocalServer(accountInfo, searchIn, input, maxResultsPerNode))) {
            for (Map.Entry<String, Integer> entry : fromOneNode.entrySet()) {
                // Counts for the same term are added across nodes; a term reported with 3 by one
                // node and 4 by another ends at 7. Each node is capped separately, so the merged
                // map can hold more than maxResultsPerNode terms.
                result.merge(entry.getKey(), entry.getValue(), Integer::sum);
            }
        }
        return result;
    }

    /**
     * Suggestions from the search indexes of the folders hosted on this node.
     * Stops reading further folders once the requested number of terms is
     * reached.
     */
    public Map<String, Integer> suggestValuesOfHostedFolders(Account account, String searchIn, String input,
            int maxResults) {
        boolean serverAdminFolderAccess = ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS
            .getValueBoolean(getController());
        boolean orgAdminFolderAccess = ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS
            .getValueBoolean(getController());
        Map<String, Integer> result = new HashMap<>();
        List<Folder> folders = searchableFolders(account, serverAdminFolderAccess, orgAdminFolderAccess);
        int readFolders = 0;
        for (Folder folder : folders) {
            LuceneIndexManager indexManager = folder.getSearchIndexManager();
            // Folders without a search index are skipped and do not count towards readFolders in
            // the log message.
            if (indexManager == null) {
                continue;
            }
            readFolders++;
            for (Map.Entry<String, Integer> entry : indexManager.suggestTerms(searchIn, input).entrySet()) {
                result.merge(entry.getKey(), entry.getValue(), Integer::sum);
            }
            // The cap is checked only after a whole folder's terms are merged, so the result can
            // exceed maxResults. For example, with a cap of 10, a map at 8 terms that gains 5 new
            // ones ends at 13.
            if (result.size() >= maxResults) {
                logInfo("Suggestions for '" + searchIn + "' capped after " + readFolders + " of " + folders.size()
                    + " folders, prefix '" + input + "'");
                break;
            }
        }
        return result;
    }

    /**
     * Runs the task on every hosting node on behalf of the account and
     * collects the answers that came back within the peer timeout. The answer
     * of this node is always waited for.
     */
    private <T> List<T> askHostingNodes(Account account,
        BiFunction<FolderService, Member, T> task) {
        CompletableFuture<?> mySelfAnswered = null;
        List<CompletableFuture<T>> onAir = new ArrayList<>();
        for (MemberInfo nodeInfo : nodesToAsk(account)) {
            // Each node is asked on a thread from the IO provider, so a slow peer does not hold up
            // the others.
            CompletableFuture<T> local = CompletableFuture.supplyAsync(() -> {
                // The session account is set on the worker thread for the remote call and cleared
                // in finally, so the pooled thread does not keep the account for later work.
                WebAuth.setSessionAccount(account);
                try {
                    Member node = nodeInfo.getNode(getController(), true);
                    // A node that cannot be resolved is skipped, and so is a peer that is not
                    // completely connected. This node is asked even without that connection state.
                    if (node == null || !node.isMySelf() && !node.isCompletelyConnected()) {
                        return null;
                    }
                    FolderService folderService = ServiceRegistry.getRemoteService(getController(), node, FolderService.class);
                    return folderService != null ? task.apply(folderService, node) : null;
                } catch (Exception e) {
                    // Any exception becomes a null answer. One failing node thus never fails the
                    // whole search; it is only logged.
                    logWarning(nodeInfo + ": the cluster node did not answer: " + e);
                    return null;
                } finally {
                    WebAuth.setSessionAccount((Account) null);
                }
            }, getController().getIOProvider()::startIO);
            onAir.add(local);
            // This node's future is found by comparing ids, so it can be waited for separately
            // after the timeout.
            if (getController().getMySelf().getId().equals(nodeInfo.id)) {
                mySelfAnswered = local;
            }
        }
        int patience = peerTimeoutSeconds();
        try {
            // If nodesToAsk returned an empty collection, allOf completes at once and the answer
            // list stays empty.
            CompletableFuture.allOf(onAir.toArray(new CompletableFuture[0]))
                .get(patience, TimeUnit.SECONDS);
        } catch (Exception e) {
            // The future is copied into a final local so the lambda below may use it.
            CompletableFuture<?> mySelf = mySelfAnswered;
            // Only unfinished peers are counted, so a late answer from this node alone does not
            // produce the warning.
            long unanswered = onAir.stream()
                .filter(answer -> answer != mySelf && !answer.isDone())
                .count();
            if (unanswered > 0) {
                logWarning(unanswered + " of " + onAir.size() + " cluster node(s) did not answer within "
                    + patience + "s, answering with what came back: " + e);
            } else if (isFine()) {
                logFine("This node was still searching after " + patience + "s, waiting for it: " + e);
            }
        }
        if (mySelfAnswered != null) {
            // The answer of this node is always included.
            mySelfAnswered.join();
        }
        List<T> answers = new ArrayList<>();
        for (CompletableFuture<T> onAnAir : onAir) {
            // Futures that are unfinished or completed exceptionally are skipped. Null answers
            // from skipped or failing nodes are dropped as well, so each element is one real node
            // answer.
            if (onAnAir.isDone() && !onAnAir.isCompletedExceptionally()) {
                T answer = onAnAir.getNow(null);
                if (answer != null) {
                    answers.add(answer);
                }
            }
        }
        return answers;
    }

    /**
     * The nodes to ask: this node and, in a cluster, every other cluster
     * server for admins or the servers hosting the account's folders for
     * everyone else. An account without folders in a cluster asks no one.
     */
    private Collection<MemberInfo> nodesToAsk(Account account) {
        // Insertion order is kept, so this node is always asked first and an equal node is not
        // added twice.
        Collection<MemberInfo> nodesToAsk = new LinkedHashSet<>();
        nodesToAsk.add(getController().getMySelf().getInfo());
        ClusterService clusterService = ServiceRegistry.getService(getController(), ClusterService.class);
        // Outside a cluster, only this node is asked.
        if (clusterService == null || !clusterService.isCluster()) {
            return nodesToAsk;
        }
        String mySelfId = getController().getMySelf().getId();
        if (account.hasPermission(AdminPermission.INSTANCE)) {
            // Admins ask every cluster server known to the server DAO, whether or not it hosts
            // their folders.
            for (ServerInfo cluster : DAOProvider.getInstance(getController()).getServerInfoDAO().findAllServers()) {
                if (cluster.isClusterServer() && !mySelfId.equals(cluster.getId())) {
                    nodesToAsk.add(cluster.getNode());
                }
            }
            return nodesToAsk;
        }
        // The folders are copied into an array because getHostingServers takes an array.
        FolderInfo[] folders = account.getFolders().toArray(new FolderInfo[0]);
        if (folders.length == 0) {
            return Collections.emptyList();
        }
        FolderService folderService = ServiceRegistry.getService(getController(), FolderService.class);
        if (folderService == null) {
            return Collections.emptyList();
        }
        for (MemberInfo hoster : folderService.getHostingServers(folders)) {
            // Null entries and this node are skipped, since this node was already added at the
            // front.
            if (hoster != null && !mySelfId.equals(hoster.id)) {
                nodesToAsk.add(hoster);
            }
        }
        return nodesToAsk;
    }

    /**
     * 0 if a keyword matches the file name, 1 if it matches a tag, 2 if it
     * matches the relative path, else 3.
     */
    private static int relevanceTier(FileInfo file, List<String> keywords) {
        // With no keywords every file is tier 0, and only the directories-first rule orders the
        // results.
        if (keywords.isEmpty()) {
            return 0;
        }
        String filename = file.getFilenameOnly().toLowerCase(Locale.ROOT);
        // Unlike folderRelevanceTier, one matching keyword is enough to reach a tier. The name is
        // checked first, then tags, then the full path; the first hit decides.
        for (String keyword : keywords) {
            if (matches(filename, keyword)) {
                return 0;
            }
        }
        for (String keyword : keywords) {
            for (String tag : file.getTagsList()) {
                if (matches(tag.toLowerCase(Locale.ROOT), keyword)) {
                    return 1;
                }
            }
        }
        // The relative path includes the file name. A file reaching this check has already failed
        // the name test, so a match here comes from the rest of the path.
        String relativeName = file.getRelativeName().toLowerCase(Locale.ROOT);
        for (String keyword : keywords) {
            if (matches(relativeName, keyword)) {
                return 2;
            }
        }
        return 3;
    }

    private static boolean matches(String text, String keyword) {
        return FileInfoCriteria.nameWordMatches(text, keyword);
    }

    /**
     * Recently changed files from every hosting node, without deleted files
     * and directories. Files being edited come first, then the newest.
     */
    public List<FileInfo> recentFiles(Account account, int limit) {
        AccountInfo accountInfo = account.createInfo();
        FileInfoCriteria criteria = recentCriteria();
        List<FileInfo> result = new ArrayList<>();
        for (List<FileInfo> fromOneNode : askHostingNodes(account, (folderService, member) ->
            folderService.searchFilesOnLocalServer(accountInfo, criteria, member.isMySelf() ? 0 : 1_000))) {
            for (FileInfo file : fromOneNode) {
                if (!file.isDeleted() && !file.isDiretory()) {
                    result.add(file);
                }
            }
        }
        // Lock state is computed once per file rather than on every comparison. The identity map
        // keeps files from different nodes apart even if they compare equal.
        IdentityHashMap<FileInfo, Boolean> beingEdited = new IdentityHashMap<>();
        for (FileInfo file : result) {
            beingEdited.put(file, isBeingEdited(file));
        }
        // Sort keys in order: files being edited first, then newest modified date with missing
        // dates last, then folder id and relative name.
        result.sort(
            Comparator.comparingInt((FileInfo file) -> Boolean.TRUE.equals(beingEdited.get(file)) ? 0 : 1)
            .thenComparing(FileInfo::getModifiedDate, Comparator.nullsLast(Comparator.reverseOrder()))
            .thenComparing(file -> file.getFolderInfo().getId())
            .thenComparing(FileInfo::getRelativeName));
        // A limit of 0 or less returns everything. Otherwise the first limit entries are copied
        // into a new list, so the caller does not hold a view on the larger one; for example, 50
        // results with a limit of 20 give the first 20.
        return limit > 0 && result.size() > limit ? new ArrayList<>(result.subList(0, limit)) : result;
    }

    private static FileInfoCriteria recentCriteria() {
        FileInfoCriteria criteria = FileInfoCriteriaFactory.recent();
        // Each node is asked to sort by date, newest first, before answering. The final order is
        // still set by the local sort in recentFiles.
        criteria.setSortField(FileInfoCriteria.SortField.DATE);
        criteria.setSortDescending(true);
        return criteria;
    }

    /**
     * Whether the file is locked by this node or by a connected server.
     */
    private boolean isBeingEdited(FileInfo file) {
        // Cheap checks come first: files whose locks are not tracked, or that are not locked, are
        // answered without fetching the lock.
        if (!getController().getFolderRepository().getLocking().knowsLocksOf(file)) {
            return false;
        }
        if (!file.isLocked(getController())) {
            return false;
        }
        Lock lock = file.getLock(getController());
        if (lock == null) {
            return false;
        }
        if (getMySelf().getInfo().equals(lock.getMemberInfo())) {
            return true;
        }
        // A lock held by a node that is neither this node nor a known server does not count as
        // being edited.
        for (Member member : getController().getNodeManager().getNodesAsCollection()) {
            if (member.isServer() && member.getInfo().equals(lock.getMemberInfo())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every folder the account may list that matches the query.
     *
     * @param serverAdminFolderAccess whether a server admin may see all folders
     * @param orgAdminFolderAccess whether an organization admin may see the
     *        folders of the organizations they admin
     */
    public Set<FolderInfo> searchFolders(Account account, String query, boolean serverAdminFolderAccess,
                                         boolean orgAdminFolderAccess, boolean archive, Collection<FolderInfo> foundFiles) {
        FileInfoCriteria searchPhrase = FileInfoCriteriaFactory.global(query);
        // The empty result is a TreeSet by id, like the normal result, so callers get the same
        // kind of set either way.
        if (searchPhrase.describesFilesOnly()) {
            // A query that describes files only matches no folder.
            return new TreeSet<>(FolderInfoIdComparator.INSTANCE);
        }
        List<String> words = keywordsOf(searchPhrase);
        // Two filters apply together. Every free keyword must match the name, the id or a tag, and
        // every word of the file-name part must match the folder name.
        List<String> nameWords = FileInfoCriteria.nameWords(searchPhrase.getFileName());
        Predicate<FolderInfo> matchesQuery = folder -> answersWords(folder, words)
            && (nameWords.isEmpty() || nameContainsAll(folder, nameWords));

        Set<FolderInfo> folders = listableFolders(account, serverAdminFolderAccess, orgAdminFolderAccess,
            archive, StringUtils.isBlank(query), matchesQuery);
        if (foundFiles != null) {
            // Folders the caller found through files are merged in before filtering, so they must
            // match the query like every other folder.
            folders.addAll(foundFiles);
        }
        // The predicate is applied once more to the whole union. Admin-listed folders and the
        // account's own folders are therefore also dropped when they do not match.
        folders.removeIf(matchesQuery.negate());
        Set<String> searchedTags = searchPhrase.getTags();
        if (!searchedTags.isEmpty()) {
            // Tags are compared as whole values ignoring case, unlike the word matching used for
            // keywords.
            folders.removeIf(folder -> !containsAllTags(tagsOf(folder), searchedTags));
        }
        return folders;
    }

    /**
     * Every folder the account may list, before the query is applied. With an
     * empty query admins only get top folders and no subfolders are walked.
     */
    private Set<FolderInfo> listableFolders(Account account, boolean serverAdminFolderAccess,
            boolean orgAdminFolderAccess, boolean archive, boolean emptyQuery, Predicate<FolderInfo> matchesQuery) {
        // Ordering by folder id also drops duplicates that arrive from several of the sources
        // below.
        Set<FolderInfo> folders = new TreeSet<>(FolderInfoIdComparator.INSTANCE);
        if (account.hasPermission(AdminPermission.INSTANCE) && serverAdminFolderAccess
            || account.isAdminOfAnyOrganization() && orgAdminFolderAccess) {
            FolderSettingsFilterModel filter = buildFolderSettingsFilter(account, null);
            // With an empty query only top folders are loaded, which keeps the admin listing
            // short.
            filter.setTopFoldersOnly(emptyQuery);
            List<FolderInfo> candidates = new ArrayList<>();
            for (FolderSettings settings : fsDAO.findByFilter(filter)) {
                candidates.add(settings.getFolder());
            }
            // Archive figures are loaded only in archive mode. Without them visibleOf applies just
            // the visibility check.
            folders.addAll(visibleOf(candidates, archive ? archiveFiguresOf(candidates) : null,
                folder -> isVisible(account, folder)));
        }
        // In strict permission mode, the account's own folders are added only with a valid
        // subscription.
        if (!ConfigurationEntry.SECURITY_PERMISSIONS_STRICT.getValueBoolean(getController())
            || account.getOSSubscription().isValid()) {
            if (archive) {
                // Only folders the account may read and write, and only those
                // that may hold an archive.
                List<FolderInfo> directMembers = new ArrayList<>();
                for (FolderInfo member : account.getFolders()) {
                    if (account.hasPermission(FolderPermission.readWrite(member))) {
                        directMembers.add(member);
                    }
                }
                folders.addAll(withArchivedContents(directMembers, archiveFiguresOf(directMembers)));
            } else {
                folders.addAll(account.getFolders());
                // The subfolder walk is skipped for empty queries. It is also skipped for server
                // admins with full folder access, whose admin listing already covers subfolders
                // when the query is not empty.
                if (!emptyQuery && (!account.hasPermission(AdminPermission.INSTANCE)
                    || !serverAdminFolderAccess)) {
                    folders.addAll(reachableSubFolders(account, matchesQuery));
                }
            }
        }
        if (account.hasPermission(AdminPermission.INSTANCE)) {
            // The local node entry is added for admins here, but searchFolders still removes it
            // unless it matches the query.
            folders.add(DAOProvider.getInstance(getController()).getMaintenanceFolderManager().getMaintenanceFolder().getInfo());
        }
        return folders;
    }

    /**
     * The subfolders below the account's folders that match the query and
     * that the account may read.
     */
    private Set<FolderInfo> reachableSubFolders(Account account, Predicate<FolderInfo> matchesQuery) {
        long startedAt = System.currentTimeMillis();
        Set<FolderInfo> result = reachableSubFolders(account, trees, matchesQuery,
            SubFolderNavigation.isNavigationView(getController()));
        if (isFine()) {
            logFine(account.getUsername() + ": " + result.size() + " subfolders found, "
                + trees.storedTreeCount() + " trees not completely mounted here read from the database, took "
                + (System.currentTimeMillis() - startedAt) + "ms");
        }
        return result;
    }

    static Set<FolderInfo> reachableSubFolders(Account account, TreeBarriers answeredTrees,
            Predicate<FolderInfo> matchesQuery, boolean navigationMode) {
        Collection<FolderInfo> rootsOfWalking = account.getFolders();
        // The walk starts at the top folder of every referenced folder.
        Set<FolderInfo> topFolders = new HashSet<>();
        for (FolderInfo folder : rootsOfWalking) {
            // Subfolders are mapped to their top folder, so each tree is walked once even when the
            // account holds several folders in it.
            topFolders.add(folder.isSubFolder() ? folder.getTopFolder() : folder);
        }
        Set<FolderInfo> result = new HashSet<>();
        for (FolderInfo topFolder : topFolders) {
            FolderInfo[] area = answeredTrees.of(topFolder);
            Collection<FolderInfo> walk = answeredTrees.subFoldersOf(topFolder);
            if (navigationMode) {
                // In navigation view the folders of the area are candidates too.
                walk = new ArrayList<>(walk);
                Collections.addAll(walk, area);
            }
            for (FolderInfo folder : walk) {
                // Only subfolders are collected, because top folders come from the account's own
                // folder list. The query check runs before the permission checks.
                if (folder.isSubFolder() && matchesQuery.test(folder)
                    && (account.hasReadPermissions(folder, area)
                        || navigationMode && passesThrough(rootsOfWalking, folder))) {
                    result.add(folder);
                }
            }
        }
        return result;
    }

    /** Whether the folder leads to a subfolder accessible from the given folders. */
    private static boolean passesThrough(Collection<FolderInfo> rootsOfWalking, FolderInfo folder) {
        return !SubFolderNavigation.accessibleSubFolders(rootsOfWalking, folder).isEmpty();
    }

    public TreeBarriers trees() {
        return trees;
    }

    /**
     * Statistics of the candidates and of the top folders of candidate
     * subfolders.
     */
    private Map<FolderInfo, FolderStatisticInfo> archiveFiguresOf(List<FolderInfo> candidates) {
        // Top folders of candidate subfolders are loaded too, because withArchivedContents falls
        // back to the top folder's figures.
        Set<FolderInfo> rows = new HashSet<>(candidates);
        for (FolderInfo folder : candidates) {
            if (folder.isSubFolder()) {
                rows.add(folder.getTopFolder());
            }
        }
        return fsDAO.loadStatistics(rows);
    }

    /**
     * The candidates the predicate admits; with figures given, only those
     * that may hold an archive.
     */
    static List<FolderInfo> visibleOf(List<FolderInfo> candidates, Map<FolderInfo, FolderStatisticInfo> figures, Predicate<FolderInfo> admits) {
        List<FolderInfo> visible = new ArrayList<>();
        // Without figures the archive filter is skipped and only the predicate decides.
        for (FolderInfo folder : figures != null ? withArchivedContents(candidates, figures) : candidates) {
            if (admits.test(folder)) {
                visible.add(folder);
            }
        }
        return visible;
    }

    /**
     * The candidates that, or whose top folder, may hold an archive.
     *
     * @param figures folder statistics; missing entries count as possibly
     *        holding an archive
     */
    static List<FolderInfo> withArchivedContents(List<FolderInfo> candidates, Map<FolderInfo, FolderStatisticInfo> figures) {
        List<FolderInfo> expanded = new ArrayList<>();
        for (FolderInfo folder : candidates) {
            // A subfolder with no statistics row of its own is always kept, since missing figures
            // count as possibly holding an archive. A subfolder is dropped only when its own
            // archive size and its top folder's are both known to be 0.
            if (mayHoldArchive(figures.get(folder))
                    || (folder.isSubFolder() && mayHoldArchive(figures.get(folder.getTopFolder())))) {
                expanded.add(folder);
            }
        }
        return expanded;
    }

    /**
     * Unknown figures count as possibly holding an archive.
     */
    private static boolean mayHoldArchive(FolderStatisticInfo figures) {
        return figures == null || figures.getArchiveSize() != 0L;
    }

    /**
     * Whether every word matches the folder's name, is part of its id or
     * matches one of its tags.
     */
    private boolean answersWords(FolderInfo folder, List<String> words) {
        if (words.isEmpty()) {
            return true;
        }
        // The words are already lower-cased by keywordsOf. The id is compared as it is, without
        // changing its case.
        String name = folder.getName().toLowerCase(Locale.ROOT);
        List<String> tags = null;
        for (String word : words) {
            if (FileInfoCriteria.nameWordMatches(name, word) || folder.getId().contains(word)) {
                continue;
            }
            // Tags are loaded lazily, only for the first word that misses both the name and the
            // id, and then reused for the remaining words.
            if (tags == null) {
                tags = tagsOf(folder);
            }
            if (!anyTagContains(tags, word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the folder's name matches every word.
     */
    private static boolean nameContainsAll(FolderInfo folder, List<String> words) {
        String name = folder.getName().toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!FileInfoCriteria.nameWordMatches(name, word)) {
                return false;
            }
        }
        return true;
    }

    private List<String> tagsOf(FolderInfo folder) {
        return TagUtil.tagsOf(folder, getController().getFolderRepository());
    }

    private static boolean anyTagContains(List<String> tags, String word) {
        String lowerWord = word.toLowerCase(Locale.ROOT);
        return tags.stream().anyMatch(tag ->
            FileInfoCriteria.nameWordMatches(tag.toLowerCase(Locale.ROOT), lowerWord));
    }

    /**
     * Whether every non-blank searched tag is one of the tags, ignoring case.
     */
    private static boolean containsAllTags(List<String> tags, Collection<String> tagTypes) {
        for (String tagType : tagTypes) {
            // Blank searched tags are ignored, and the searched tag is trimmed before comparing.
            // An empty tag set therefore passes every folder.
            if (StringUtils.isNotBlank(tagType) && tags.stream().noneMatch(tag -> tag.equalsIgnoreCase(tagType.trim()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The keywords of the query joined by spaces.
     */
    public static String freeText(String query) {
        // For example, a query whose keywords are "annual" and "report" gives "annual report".
        return String.join(" ", FileInfoCriteriaFactory.global(query).getKeyWords());
    }

    /** Every hosted folder the account may search, ordered by id. */
    public List<Folder> searchableFolders(Account account, boolean serverAdminFolderAccess,
                                          boolean orgAdminFolderAccess) {
        FolderInfo mySelf = DAOProvider.getInstance(getController()).getMaintenanceFolderManager().getMaintenanceFolder().getInfo();
        // A TreeSet by id gives a fixed order and one entry per folder id.
        Set<FolderInfo> folders = new TreeSet<>(FolderInfoIdComparator.INSTANCE);
        folders.addAll(collectSearchableFolders(account, serverAdminFolderAccess, orgAdminFolderAccess));

        List<Folder> result = new ArrayList<>();
        for (FolderInfo info : folders) {
            // The local node's own entry and folders that FolderView does not show to the account
            // are skipped.
            if (info.equals(mySelf) || !isVisible(account, info)) {
                continue;
            }
            Folder folder = getController().getFolderRepository().getFolder(info);
            // Folders not hosted by this node's repository have no Folder object and are left out.
            if (folder != null) {
                result.add(folder);
            }
        }
        return result;
    }

    private Set<FolderInfo> collectSearchableFolders(Account account, boolean serverAdminFolderAccess,
                                                     boolean orgAdminFolderAccess) {
        Set<FolderInfo> folders = new HashSet<>();
        if ((account.hasPermission(AdminPermission.INSTANCE) && serverAdminFolderAccess)
            || (account.isAdminOfAnyOrganization() && orgAdminFolderAccess)) {
            FolderSettingsFilterModel filter = buildFolderSettingsFilter(account, null);
            for (FolderSettings settings : fsDAO.findByFilter(filter)) {
                FolderInfo info = settings.getFolder();
                // Unlike listableFolders, the admin branch here keeps only folders the account has
                // read permissions for.
                if (account.hasReadPermissions(info)) {
                    folders.add(info);
                }
            }
        }
        if (!ConfigurationEntry.SECURITY_PERMISSIONS_STRICT.getValueBoolean(getController())
            || account.getOSSubscription().isValid()) {
            folders.addAll(account.getFolders());
        }
        // Inheriting subfolders are covered by their top folder.
        folders.removeIf(f -> f.isSubFolder() && f.inheritsPermissions() && folders.contains(f.getTopFolder()));
        return folders;
    }

    /**
     * A folder settings filter, by keyword if one is given. Organization
     * admins who are not server admins are limited to their organizations.
     */
    static FolderSettingsFilterModel buildFolderSettingsFilter(Account account, String searchIn) {
        // A non-blank searchIn filters by keyword; otherwise all folder settings are matched.
        FolderSettingsFilterModel filter = StringUtils.isNotBlank(searchIn)
            ? FolderSettingsFilterModel.byKeyword(searchIn, 0) : FolderSettingsFilterModel.all(0);
        // Server admins are never limited. Organization admins get their own organization and each
        // organization they administer as filter criteria.
        if (!account.hasPermission(AdminPermission.INSTANCE) && account.isAdminOfAnyOrganization()) {
            if (account.isMemberOfOrganization()) {
                filter.setMemberOfOrganizationOID(account.getOrganizationOID());
            }
            for (Permission permission : account.getPermissions()) {
                if (permission instanceof OrganizationAdminPermission) {
                    filter.addAdminOfOrganizationOIDs(((OrganizationAdminPermission) permission).getOrganizationOID());
                }
                if (filter.getAdminOfOrganizationOIDs() == null) {
                    filter.addAdminOfOrganizationOIDs("");
                }
            }
        }
        return filter;
    }
}
