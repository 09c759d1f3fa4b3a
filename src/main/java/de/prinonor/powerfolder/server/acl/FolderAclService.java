/*
 * Works out, for a collaboration site, which folders exist in its document library and which role
 * and account ids are allowed on them, caching one SiteAcl per site name. resolveSite calls
 * loadSite once per site. loadSite finds the document library and lists the folders through
 * FolderPaths, or through a paged search if none come back. It fills in permissions per folder
 * when no folder carries any, then gathers the allowed ids from every folder. The two volatile
 * flags are set on first use, so later sites skip the backfill notice and the diagnostic dump.
 */
package de.prinonor.powerfolder.server.acl;

import com.fasterxml.jackson.core.type.TypeReference;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.server.cmis.AlfrescoHttpException;
import de.prinonor.powerfolder.server.cmis.CmisConnector;
import de.prinonor.powerfolder.server.cmis.CmisMigrationClient;
import de.prinonor.powerfolder.server.cmis.FolderFilter;
import de.prinonor.powerfolder.server.migration.dto.Contact;
import de.prinonor.powerfolder.server.migration.dto.ExtraInfo;
import de.prinonor.powerfolder.server.migration.dto.ItemResponse;
import de.prinonor.powerfolder.server.migration.dto.NodeDetails;
import de.prinonor.powerfolder.server.migration.dto.ValueHolder;
import de.prinonor.powerfolder.server.migration.roles.RoleResolver;
import de.prinonor.powerfolder.server.web.api.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Resolves the collaboration site plus its folder permissions, read from the
 * document library.
 */
public class FolderAclService extends PFComponent {

    /**
     * Entries count only when their email field equals this, ignoring case.
     */
    private static final String ALLOWED_VALUE = "ALLOWED";

    private final CmisMigrationClient api;
    private final RoleResolver roles = new RoleResolver();
    /**
     * A cached SiteAcl stays until evict removes it; empty results are cached too.
     */
    private final ConcurrentMap<String, SiteAcl> resultsBySite = new ConcurrentHashMap<>();
    /**
     * One monitor object per site name, used by resolveSite to serialize loading.
     */
    private final ConcurrentMap<String, Object> locks = new ConcurrentHashMap<>();
    private volatile boolean backfillLogged;
    private volatile boolean diagnosticLogged;

    public FolderAclService(Controller controller, CmisConnector cmis) {
        super(controller);
        this.api = new CmisMigrationClient(cmis);
    }

    /**
     * The resolved permissions of one site: its folders, the role and account
     * ids that are allowed on them and, per id, the folders that grant it.
     */
    public static final class SiteAcl {

        /**
         * Holds the document library value passed by loadSite, or null when no library was found,
         * which is what makes isEmpty true.
         */
        private final String siteName;
        private final Map<String, NodeDetails> folders;
        private final Set<String> accountIds;
        private final Set<String> roleIds;
        /**
         * For each allowed id, one text per granting folder, built as the folder name followed
         * by the entry's role name in parentheses.
         */
        private final Map<String, List<String>> notes;

        private SiteAcl(String siteName, Map<String, NodeDetails> folders, Set<String> roleIds,
                        Set<String> accountIds, Map<String, List<String>> notes) {
            this.siteName = siteName;
            this.folders = folders;
            this.roleIds = roleIds;
            this.accountIds = accountIds;
            this.notes = notes;
        }

        /**
         * Never returns null; an id with no notes gives an empty list.
         */
        public List<String> getNotesFor(String id) {
            List<String> notable = notes.get(id);
            return notable != null ? notable : Collections.emptyList();
        }

        public String getSiteName() {
            return siteName;
        }

        public boolean isEmpty() {
            return siteName == null || folders.isEmpty();
        }

        public int getFolderCount() {
            return folders.size();
        }

        public Collection<NodeDetails> getFolders() {
            return folders.values();
        }

        /**
         * Folders whose hasBrokenPermissions is true, in the order of the folder map.
         */
        public List<NodeDetails> getMarkedFolders() {
            List<NodeDetails> result = new ArrayList<>();
            for (NodeDetails folder : folders.values()) {
                if (folder.hasBrokenPermissions()) {
                    result.add(folder);
                }
            }
            return result;
        }

        /**
         * Folders without broken permissions whose permission list is not
         * empty.
         *
         * @return the explicitly restricted folders
         */
        public List<NodeDetails> getRestrictedFolders() {
            List<NodeDetails> result = new ArrayList<>();
            for (NodeDetails folder : folders.values()) {
                // A null permissions object, a null entry list and an empty list each exclude the
                // folder.
                if (!folder.hasBrokenPermissions() && folder.getPermissions() != null
                        && folder.getPermissions().getEntries() != null
                        && !folder.getPermissions().getEntries().isEmpty()) {
                    result.add(folder);
                }
            }
            return result;
        }

        public Set<String> getAccountIds() {
            return accountIds;
        }

        public Set<String> getRoleIds() {
            return roleIds;
        }
    }

    /**
     * Resolved permissions of a site, cached per site name.
     *
     * @param siteName the collaboration site
     * @return the permissions of the site
     */
    public SiteAcl resolveSite(String siteName, ApiSession session) {
        // Fast path without locking for sites already resolved.
        SiteAcl cached = resultsBySite.get(siteName);
        if (cached != null) {
            return cached;
        }
        // One site is resolved only once, even under concurrent calls.
        synchronized (locks.computeIfAbsent(siteName, k -> new Object())) {
            // Checked again inside the lock, because another thread may have finished loading
            // while this one waited; without this the site would load twice.
            cached = resultsBySite.get(siteName);
            if (cached == null) {
                cached = loadSite(siteName, session);
                // The session is used only when this call does the loading; later calls for the
                // site get the cached result whatever session they pass. A result loaded by a
                // cancelled job is returned but not cached.
                if (!session.getCancelFlag().isCancelled()) {
                    resultsBySite.put(siteName, cached);
                }
            }
            return cached;
        }
    }

    public void evict(String siteName) {
        // Waits on the site's monitor for a load in progress, so the next resolveSite loads the
        // site again.
        synchronized (locks.computeIfAbsent(siteName, k -> new Object())) {
            resultsBySite.remove(siteName);
        }
    }

    private SiteAcl loadSite(String siteName, ApiSession session) {
        // With no document library the result has a null name and no folders or ids, and
        // resolveSite still caches it.
        String documentLibrary = findDocumentLibrary(siteName);
        if (documentLibrary == null) {
            return new SiteAcl(null, Collections.emptyMap(), Collections.emptySet(),
                    Collections.emptySet(), Collections.emptyMap());
        }
        Map<String, NodeDetails> folders = listFolders(siteName, session);
        // Falls back to the search only when FolderPaths found nothing for the site.
        if (folders.isEmpty()) {
            folders = searchFolders(documentLibrary);
        }
        // Runs before collecting, so folders built by listFolders, which have no permissions, can
        // still contribute ids.
        backfillPermissions(folders, session);
        // Linked sets and a linked map keep first-seen order and drop duplicate ids found on
        // several folders.
        Set<String> roles = new LinkedHashSet<>();
        Set<String> accounts = new LinkedHashSet<>();
        Map<String, List<String>> notes = new LinkedHashMap<>();
        for (NodeDetails folder : folders.values()) {
            collectPermissions(folder, roles, accounts, notes);
        }
        return new SiteAcl(documentLibrary, folders, roles, accounts, notes);
    }

    private void collectPermissions(NodeDetails folder, Set<String> roles, Set<String> accounts,
                                    Map<String, List<String>> notes) {
        if (folder.getPermissions() == null || folder.getPermissions().getEntries() == null) {
            return;
        }
        for (Contact entry : folder.getPermissions().getEntries()) {
            // Only entries whose access status reads ALLOWED in any letter case, such as allowed or
            // Allowed, are looked at.
            if (!ALLOWED_VALUE.equalsIgnoreCase(entry.getAccessStatus())) {
                continue;
            }
            // The untrimmed authority id is passed to findRole, while the stored id is the trimmed
            // value.
            RoleResolver.RoleInfo role = this.roles.findRole(entry.getAuthorityId());
            if (role == null) {
                // Unknown id: skip.
                continue;
            }
            String id = entry.getAuthorityId().trim();
            // Accounts go to the account set; other role types go to the role set unless the role
            // name starts with M_ROLE_, in which case neither an id nor a note is kept.
            if (role.getType() == RoleResolver.RoleType.ACCOUNT) {
                accounts.add(id);
            } else if (!role.getName().startsWith("M_ROLE_")) {
                roles.add(id);
            } else {
                // Role groups are skipped.
                continue;
            }
            // Each granting folder adds one note, so an id allowed on three folders gets three
            // entries, in folder order.
            notes.computeIfAbsent(id, k -> new ArrayList<>()).add(
                    folder.getName() + " (" + entry.getName() + ")");
        }
    }

    /**
     * When none of the folders came with permissions, loads them per folder
     * through the nodes API.
     */
    private void backfillPermissions(Map<String, NodeDetails> folders, ApiSession session) {
        // Stops as soon as any folder already has a permissions object, so the backfill runs only
        // when every folder's permissions are null.
        if (folders.isEmpty()) {
            return;
        }
        for (NodeDetails folder : folders.values()) {
            if (folder.getPermissions() != null) {
                return;
            }
        }
        if (!backfillLogged) {
            backfillLogged = true;
            logInfo("Search API delivered no ACL data (include=permissions unsupported there)"
                    + " - backfilling folder permissions via the nodes API");
        }
        for (NodeDetails folder : folders.values()) {
            // Checked before each folder; a cancelled job leaves the remaining folders without
            // permissions.
            if (session.getCancelFlag().isCancelled()) {
                return;
            }
            // Logs the raw permission document of the first folder once.
            if (!diagnosticLogged) {
                // The flag is set before the request, so a failed dump is not tried again for
                // later folders.
                diagnosticLogged = true;
                try {
                    logInfo("DIAGNOSTIC raw nodes-API permissions for folder %s: %s",
                            folder.getId(),
                            api.getJsonObject("/nodes/" + folder.getId() + "?include=permissions"));
                } catch (Exception e) {
                    logInfo("DIAGNOSTIC raw nodes-API permissions dump failed for folder %s: %s",
                            folder.getId(), e.getMessage());
                }
            }
            try {
                // Asks only for id and permissions; a failure or an empty reply leaves that
                // folder's permissions null and moves on to the next folder.
                ValueHolder<NodeDetails> response = api.getObject(
                        "/nodes/" + folder.getId() + "?include=permissions&fields=id,permissions",
                        new TypeReference<>() {});
                if (response != null && response.getValue() != null) {
                    folder.setPermissions(response.getValue().getPermissions());
                }
            } catch (Exception e) {
                logFine("No permissions for folder %s (%s)",
                        folder.getId(), e.getMessage());
            }
        }
    }

    private Map<String, NodeDetails> listFolders(String siteName, ApiSession session) {
        // Keys become folder ids and values are paths; only the last path segment is kept as
        // name.
        Map<String, String> detailsById = FolderPaths.find(session, siteName);
        Map<String, NodeDetails> folders = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : detailsById.entrySet()) {
            NodeDetails folder = new NodeDetails();
            folder.setId(entry.getKey());
            folder.setFolder(true);
            // Backslashes become slashes first, so a path a\b\c yields name c, and a path with
            // no separator is used whole.
            String path = entry.getValue().replace('\\', '/');
            int lastSlash = path.lastIndexOf('/');
            folder.setName(lastSlash >= 0 ? path.substring(lastSlash + 1) : path);
            folders.put(folder.getId(), folder);
        }
        return folders;
    }

    private Map<String, NodeDetails> searchFolders(String documentLibraryId) {
        // All folders below the document library, without forum, link, hidden,
        // rendition and working copy nodes.
        String query = "ANCESTOR:\"workspace://SpacesStore/" + documentLibraryId + "\""
                + " AND TYPE:\"cm:folder\""
                + " AND NOT TYPE:\"fm:forums\" AND NOT TYPE:\"fm:forum\""
                + " AND NOT TYPE:\"fm:topic\" AND NOT TYPE:\"fm:post\""
                + " AND NOT TYPE:\"cm:link\""
                + " AND NOT TYPE:\"app:filelink\" AND NOT TYPE:\"app:folderlink\""
                + " AND NOT ASPECT:\"cm:hidden\" AND NOT ASPECT:\"rn:rendition\""
                + " AND NOT ASPECT:\"cm:workingcopy\"";
        Map<String, NodeDetails> folders = new LinkedHashMap<>();
        // Paged search; at the end the found ids are compared with the total
        // reported by the search.
        Set<String> foundIds = new LinkedHashSet<>();
        // Stays -1 until a page reports pagination; -1 skips the completeness warning.
        long hitTotal = -1;
        int skipCount = 0;
        long numberFound;
        do {
            ExtraInfo criteria = new ExtraInfo();
            ExtraInfo.Query searchQuery = new ExtraInfo.Query();
            searchQuery.setQuery(query);
            criteria.setQuery(searchQuery);
            ExtraInfo.Counts paging = new ExtraInfo.Counts();
            // Each page asks for SEARCH_PAGE_SIZE hits, with skipCount passed as the paging's
            // skipCount to step through the results.
            paging.setMaxItems(CmisMigrationClient.SEARCH_PAGE_SIZE);
            paging.setSkipCount(skipCount);
            criteria.setPaging(paging);
            criteria.setFields(Arrays.asList("id", "name", "parentId", "isFolder"));
            criteria.setInclude(List.of("permissions", "path"));
            ItemResponse response = api.search(JSONUtil.toJSON(criteria),
                    new TypeReference<ItemResponse>() {});
            ItemResponse.ResponseBody body = response != null ? response.getBody() : null;
            // An empty or missing page ends paging even when the reported total says more remain.
            if (body == null || body.getEntries() == null || body.getEntries().isEmpty()) {
                break;
            }
            for (ItemResponse.ItemRef ref : body.getEntries()) {
                NodeDetails item = ref.getEntry();
                // skip entries without a node or an id
                if (item == null || item.getId() == null) {
                    continue;
                }
                // Every item with an id counts toward the completeness check, including non-folders
                // and items FolderFilter excludes.
                foundIds.add(item.getId());
                if (item.isFolder() && !FolderFilter.isExcluded(item)) {
                    folders.put(item.getId(), item);
                }
            }
            // Without pagination, a full page keeps the loop going and a short page ends it.
            numberFound = body.getPagination() != null ? body.getPagination().getTotalItems()
                    : skipCount + body.getEntries().size()
                    + (body.getEntries().size() >= CmisMigrationClient.SEARCH_PAGE_SIZE ? 1 : 0);
            // The first reported total is the reference for the completeness check.
            if (body.getPagination() != null && hitTotal < 0) {
                hitTotal = body.getPagination().getTotalItems();
            }
            // If the page size were 100 and the total 250, pages would start at 0, 100 and 200,
            // and skipCount 300 would then end the loop.
            skipCount += CmisMigrationClient.SEARCH_PAGE_SIZE;
        } while (skipCount < numberFound);
        // Warns when fewer distinct ids came back than the first reported total; for example,
        // 180 of 200 reports 20 missing.
        if (hitTotal >= 0 && foundIds.size() < hitTotal) {
            logWarning("%s: the folder tree came back short - %d of %d folder(s). The interruptions of the %d missing one(s) were not looked at",
                    documentLibraryId, foundIds.size(), hitTotal, hitTotal - foundIds.size());
        }
        return folders;
    }

    private String findDocumentLibrary(String siteName) {
        try {
            ValueHolder<NodeDetails> container = api.getObject(
                    "/sites/" + siteName + "/containers/documentLibrary", new TypeReference<>() {});
            if (container == null || container.getValue() == null) {
                return null;
            }
            // The id of the container node is returned as the library id used in the search
            // query.
            return container.getValue().getId();
        } catch (Exception e) {
            // Only a missing container (404) is logged at fine level and treated as no library;
            // any other failure, such as a network error, is passed on, so no empty result is
            // cached for the site.
            if (!(e instanceof AlfrescoHttpException http) || http.getStatusCode() != 404) {
                throw e;
            }
            logFine("Document library not found for site " + siteName + " (" + e.getMessage() + ")");
            return null;
        }
    }

}
