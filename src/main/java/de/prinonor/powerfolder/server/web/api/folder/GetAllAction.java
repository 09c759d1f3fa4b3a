/*
 * Serves the folder listing API for a logged-in account. It finds the folders the account may see,
 * optionally including deleted or archived ones, and narrows them by the filter parameter. It can
 * also add a global file search or recent files, then writes one JSON ResultSet with summary
 * flags, configuration switches, federation URLs, paging data and a Result array. The filter value
 * "available" takes a separate path through executeAvailable, which lists moderated root folders
 * the account can ask to join, using the same response shape. Both paths build a flat item list,
 * hand it to a Paginator and render only the selected page, so per-item lookups such as statistics
 * and archive metadata are done for that page alone.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.archive.ArchiveManager;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.db.FolderSettingsDAO;
import de.prinonor.powerfolder.server.util.AdminPermissionChecker;
import de.prinonor.powerfolder.server.util.Paginator;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.compare.FolderInfoNameComparator;
import de.prinonor.powerfolder.util.json.FileInfoJSONConverter;
import de.prinonor.powerfolder.util.json.FolderJSONConverter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Retrieve a paged set of the account visible Folders or
 * find by query.
 */
public class GetAllAction extends AbstractAPIAction {

    /**
     * DAO for folder settings, fetched once per action instance; used for folder statistics in
     * execute and for the moderated-folder lookup in executeAvailable.
     */
    private final FolderSettingsDAO fsDAO = getDAOProvider().getFolderSettingsDAO();

    /**
     * Values accepted in the filter request parameter. Any other non-null value matches no case in
     * filterFoldersForDisplay, so all folders pass, but it still suppresses invitation rows
     * because execute only writes them for a null or invitations filter.
     */
    private static final String OWNED_BY_ME = "ownedByMe";
    private static final String MY_SHARED = "myShared";
    private static final String SHARED_TO_ME = "sharedToMe";
    private static final String WITHOUT_MEMBERS = "withoutMembers";
    private static final String MAINTENANCE = "maintenance";
    private static final String INVITATIONS = "invitations";
    private static final String FILES_ONLY = "filesOnly";
    private static final String FOLDERS_ONLY = "foldersOnly";
    private static final String DIRECTORIES_ONLY = "directoriesOnly";
    private static final String RECENT_FILES = "recentFiles";
    private static final String AVAILABLE = "available";

    /**
     * Upper bound handed to the recent-files search when the filter is recentFiles.
     */
    private static final int RECENT_FILES_LIMIT = 100;

    public GetAllAction(Controller controller) {
        super(controller);
    }

    /**
     * Only requires a logged-in session; which folders are visible is decided later by the search
     * and the permission filters.
     */
    @Override
    public boolean checkPermissions(HttpServletRequest req, HttpServletResponse res)
        throws IOException {
        return isLoggedIn();
    }

    /**
     * Default listing: collect archived folders for deletedOnly, search folders, apply the filter
     * and sub-folder normalisation, optionally search files, compute summary flags over the full
     * unpaged result, then page and write.
     */
    @Override
    public void execute(
        HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException {

        // checkPermissions writes nothing itself, so without a login this action returns with no
        // body of its own.
        if (!checkPermissions(request, response)) {
            return;
        }

        Account account = getAccount();
        // Server-wide switches on whether admins and organisation admins see other accounts'
        // folders; both go into searchFolders, and the admin switch also gates archive-wide access
        // below.
        Boolean adminFolderAccess =
            ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS.getValueBoolean(getController());
        Boolean orgAdminFolderAccess = ConfigurationServerEntry.
            SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS.
            getValueBoolean(getController());
        String query = request.getParameter("query");
        String filter = request.getParameter("filter");
        //If 'deletedOnly' is supplied, then only show deleted folder
        boolean deletedOnly = "true".equalsIgnoreCase(request.getParameter("deletedOnly"));

        // Dedicated view: folders available for moderated join-request (root folders only).
        if (AVAILABLE.equals(filter)) {
            // The available view bypasses deletedOnly and every branch below and writes its own
            // complete response.
            executeAvailable(request, response, account, query);
            return;
        }

        // One search object supplies the folders, the permission-tree barriers and any file
        // results, so trees() below belongs to this same search.
        GlobalFileSearch search = new GlobalFileSearch(getController());
        // If 'deletedOnly' is supplied, then only show deleted folder
        Set<FolderInfo> archiveFolders = new HashSet<>();
        Map<FolderInfo, Path> archivePaths = new HashMap<>();
        // Archive-wide access needs both the admin permission and the server setting; without it a
        // user can still list their own archives when folder-user restore is enabled.
        boolean adminAccess = account.hasPermission(AdminPermission.INSTANCE) && adminFolderAccess;
        boolean restoreUsersEnabled = ConfigurationServerEntry.WEB_RESTORE_FOLDER_USERS_ENABLED.getValueBoolean(getController());
        // For deletedOnly requests from anyone else, archiveFolders stays empty and archivePaths
        // stays an empty map, so no system-archive metadata is built later.
        if (deletedOnly && (adminAccess || restoreUsersEnabled)) {
            ArchiveManager archiveManager = PowerFolderServerPlugin.getInstance(getController()).getArchiveManager();
            String queryText = GlobalFileSearch.freeText(query);
            // Admins search every archive, others only archives of their own account; both use the
            // free-text part of the query. The key set of the path map becomes the archive folder
            // set handed to searchFolders.
            archivePaths = adminAccess
                ? archiveManager.findAllArchives(queryText)
                : archiveManager.findArchives(account, queryText);
            archiveFolders = archivePaths.keySet();
        }
        Set<FolderInfo> folders = search.searchFolders(account, query,
            adminFolderAccess, orgAdminFolderAccess, deletedOnly, archiveFolders);
        // forFolder gives the barrier folders per folder for permission checks and JSON output; of
        // is what the sub-folder normalisation receives.
        TreeBarriers barriers = search.trees();
        // The display filter runs first and its result is then normalised for sub-folder
        // navigation; a non-blank query and the navigation-view setting both change how sub-folder
        // entries are kept.
        folders = SubFolderNavigation.normalizeSubFolderEntries(
                account,
                filterFoldersForDisplay(account, folders, filter, barriers::forFolder),
                StringUtils.isNotBlank(query),
                SubFolderNavigation.isNavigationView(getController()),
                barriers::of);

        // Re-sort by name (from normalizeSubFolderEntries)
        folders = resortFolderByName(folders);

        // Files search: user must enter at least this many characters in the invite dialog
        // before a global file search is performed. Shorter queries still return folders.
        int fileSearchMinInputLength = ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_MINIMUM_INPUT_LENGTH.getValueInt(getController());
        // A recentFiles filter is ignored for deleted listings, which then fall back to the query
        // rules below.
        boolean recentFilesOnly = RECENT_FILES.equals(filter) && !deletedOnly;
        // The query counts only if it is non-blank and its trimmed length reaches the configured
        // minimum; a minimum of zero or less lets any non-blank query through. Example: minimum 3,
        // query " ab " trims to length 2, so only folders are returned.
        boolean filesQuerySatisfied = StringUtils.isNotBlank(query)
            && (fileSearchMinInputLength <= 0 || query.trim().length() >= fileSearchMinInputLength);
        boolean searchFiles = !deletedOnly && (recentFilesOnly || filesQuerySatisfied);
        final List<FileInfo> files;
        // Recent files take precedence over a query search; with neither, files is an empty
        // immutable list.
        if (recentFilesOnly) {
            files = search.recentFiles(account, RECENT_FILES_LIMIT);
        } else if (searchFiles) {
            files = search.search(account, query, request);
        } else {
            files = Collections.emptyList();
        }

        // These flags are computed over all folders and files before paging and before the type
        // filters, so they describe the whole result, not the current page.
        boolean hasTopFolders = folders.stream()
            .anyMatch(FolderInfo::isTopFolder);
        // A directory counts if it is a sub folder or a directory entry among the file results.
        boolean hasDirectories = folders.stream()
            .anyMatch(FolderInfo::isSubFolder) || files.stream()
            .anyMatch(FileInfo::isDiretory);
        boolean hasFiles = files.stream().anyMatch(fi -> !fi.isDiretory());
        logAPI("FoldersAPI#getAll - called by " +
                        "[Account: %s @ %s], Query : %s",
                account.getDisplayName(), request.getRemoteAddr(), query);
        try {
            // Opens the outer object and the ResultSet object; both are closed after the Result
            // array.
            final JSONWriter writer = new JSONWriter(response.getWriter())
                .object().key("ResultSet").object();
            writer.key("hasTopFolders").value(hasTopFolders);
            writer.key("hasDirectories").value(hasDirectories);
            writer.key("hasFiles").value(hasFiles);

            boolean strictEnabled = ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
                .getValueBoolean(getController());
            // The configuration key is written with dots replaced by underscores, so a key a.b.c
            // appears as a_b_c.
            writer.key(ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
                .getConfigKey().replace(".", "_")).value(strictEnabled);

            boolean inviteEnabled = ConfigurationEntry.SERVER_INVITE_ENABLED
                .getValueBoolean(getController());
            writer.key(ConfigurationEntry.SERVER_INVITE_ENABLED
                .getConfigKey().replace(".", "_")).value(inviteEnabled);

            // Add federation services if any.
            if (ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())) {
                // Only federated servers with a non-blank web URL are listed; if every URL is
                // blank, an empty fedServices array is still written.
                Collection<ServerInfo> services = getDAOProvider()
                    .getServerInfoDAO().findFederatedServices();
                if (!services.isEmpty()) {
                    writer.key("fedServices");
                    writer.array();
                    for (ServerInfo service : services) {
                        if (StringUtils.isNotBlank(service.getWebUrl())) {
                            writer.value(service.getWebUrl());
                        }
                    }
                    writer.endArray();
                }
            }

            // Do paging here
            List<Object> resultItems = new ArrayList<>();

            // At most one of these is true, since each compares the same filter value.
            boolean foldersOnly = FOLDERS_ONLY.equals(filter);
            boolean directoriesOnly = DIRECTORIES_ONLY.equals(filter);
            boolean filesOnly = FILES_ONLY.equals(filter);
            // Both folder groups use the search's folder order; the input set is in name order and
            // stream sorting is stable, so ties keep name order.
            Comparator<FolderInfo> folderOrder = GlobalFileSearch.folderOrder(FileInfoCriteriaFactory.global(query));

            // Result order is top folders, sub folders, directory entries, then file entries.
            // foldersOnly keeps top folders; directoriesOnly keeps sub folders and directory
            // entries; filesOnly keeps file entries; recentFiles keeps the directory and file
            // entries of the recent list.
            if (!filesOnly && !recentFilesOnly && !directoriesOnly) {
                folders.stream().filter(FolderInfo::isTopFolder).sorted(folderOrder).forEach(resultItems::add);
            }
            if (!filesOnly && !recentFilesOnly && !foldersOnly) {
                folders.stream().filter(FolderInfo::isSubFolder).sorted(folderOrder).forEach(resultItems::add);
            }
            if (!foldersOnly) {
                if (!filesOnly) {
                    files.stream().filter(FileInfo::isDiretory).forEach(resultItems::add);
                }
                if (!directoriesOnly) {
                    files.stream().filter(fi -> !fi.isDiretory()).forEach(resultItems::add);
                }
            }

            // Paging runs over the combined list, so one page may mix folders and files.
            Paginator<Object> pageable = new Paginator(resultItems);

            // Add paging and page size
            if (request.getParameterMap().containsKey("page")) {
                // Without a page parameter the page size is Integer.MAX_VALUE, so every item goes
                // out on one page.
                pageable.applyParams(request.getParameter("page"),
                    request.getParameter("size"));
            } else {
                pageable.setPageSize(Integer.MAX_VALUE);
            }
            writer.key("Pageable").value(pageable.toJson());

            // Invitation rows are only written on the first page
            boolean first = filter == null || INVITATIONS.equals(filter);
            // Invitations are only considered with no filter or the invitations filter, and never
            // for deleted listings; writeInvitationsFirstPage adds the page and query checks.
            first = first && !deletedOnly;

            // Separate the folders so can readd them in separate folder
            List<Object> pageItems = pageable.getItems();
            // Only the folder items of the current page are collected; statistics, prefetching and
            // archive metadata are loaded for these alone.
            List<FolderInfo> returnedFolderInfos = new ArrayList<>();
            for (Object fi : pageItems) {
                if (fi instanceof FolderInfo) {
                    FolderInfo returnedFolderInfo = (FolderInfo) fi;
                    returnedFolderInfos.add(returnedFolderInfo);
                }
            }

            // Archive metadata is built only for deleted listings that found archives; otherwise
            // the empty map makes every lookup below return null.
            Map<FolderInfo, Map<String, Object>> systemArchiveMeta = deletedOnly && !archiveFolders.isEmpty()
                ? buildSystemArchiveMetadata(returnedFolderInfos, archiveFolders, archivePaths)
                : new HashMap<>();

            FolderJSONConverter json = new FolderJSONConverter(getController());
            // The converter gets the same barriers the display filter used.
            json.setBarriersFor(barriers::forFolder);
            FileInfoJSONConverter fileJson = new FileInfoJSONConverter(getController());
            // need the statistics
            Map<FolderInfo, FolderStatisticInfo> stats = fsDAO.loadStatistics(returnedFolderInfos);
            // Prefetch is given exactly the folders that writeSingle receives below.
            json.prefetchFor(returnedFolderInfos);
            // Write out all
            writer.key("Result").array();
            if (first) {
                // Passing null makes the converter load the account's invitations itself.
                writeInvitationsFirstPage(json, writer, account, query, pageable, null);
            }
            // Finally write out the page
            for (Object object : pageItems) {
                // Items are written in page order; folders get their statistics and any archive
                // metadata, and file entries go through the file converter.
                if (object instanceof FolderInfo) {
                    FolderInfo folder = (FolderInfo) object;
                    json.writeSingle(writer, folder, account, stats,
                            systemArchiveMeta.get(folder));
                } else if (object instanceof FileInfo) {
                    FileInfo file = (FileInfo) object;
                    fileJson.write(writer, file, account);
                }
            }
            writer.endArray();

            writer.endObject();
            writer.endObject();

            // Finish it
            response.flushBuffer();
        } catch (JSONException e) {
            // A JSON failure is answered with an internal-server-error status and the
            // api.server_error message key.
            sendMessageWithStatus(request, response,
                    StatusCode.INTERNAL_SERVER_ERROR.getCode(), "api.server_error");
        }
    }

    /**
     * Returns moderated root folders the given account can request to join.
     * Honours the content-moderation gate. Excludes folders the account is
     * already associated with or has a pending invitation for. Folders with an
     * open join-request stay and are marked as such. Response shape matches the
     * default getAll path.
     */
    private void executeAvailable(HttpServletRequest request, HttpServletResponse response,
                                  Account account, String query) throws IOException {
        // Keyword filtering applies only for a non-blank query. The model is then narrowed to
        // moderated folders and to what the content-moderation rules allow this account.
        FolderSettingsFilterModel filterModel = StringUtils.isNotBlank(query)
            ? FolderSettingsFilterModel.byKeyword(query, 0)
            : FolderSettingsFilterModel.all(0);
        // Only moderated folders can be requested.
        filterModel.setModerated(Boolean.TRUE);
        AdminPermissionChecker.applyModerationFilter(getController(), filterModel, account);

        // Exclude the account's own folders and the top folders of its sub folders.
        java.util.Set<FolderInfo> ownedOrMemberFolders = new HashSet<>(account.getFolders());
        // A sub-folder membership also hides its top folder, so only roots with no link to the
        // account remain.
        for (FolderInfo fi : account.getFolders()) {
            if (fi != null && fi.isSubFolder() && fi.getTopFolder() != null) {
                ownedOrMemberFolders.add(fi.getTopFolder());
            }
        }
        // The server's own folder, which is never offered as a candidate.
        FolderInfo selfFolder = getDAOProvider().getMaintenanceFolderManager().getMaintenanceFolder().getInfo();

        // Exclude folders the account already has a pending invitation for.
        // Join-requests are remembered instead, their folders stay visible.
        Collection<de.prinonor.powerfolder.message.Invitation> pending =
            getDAOProvider().getInvitationDAO().findByRecipient(account);
        // Join-requests are keyed by folder ID so their folders can be marked later; any other
        // pending invitation puts its permission folder's ID on the exclusion list. A null result
        // from the DAO counts as no invitations.
        Map<String, de.prinonor.powerfolder.message.Invitation> joinRequestByFolderId = new HashMap<>();
        Set<String> folderIdsToExclude = new java.util.HashSet<>();
        if (pending != null) {
            for (de.prinonor.powerfolder.message.Invitation inv : pending) {
                if (inv.isJoinRequest()) {
                    // Remember the open JOIN-REQUEST Invitation so the UI can link the
                    // "pending" badge directly to its details page.
                    if (inv.folder != null) {
                        joinRequestByFolderId.put(inv.folder.getId(), inv);
                    }
                    continue; // keep visible
                }
                if (inv.getPermission() != null && inv.getPermission().getFolder() != null) {
                    folderIdsToExclude.add(inv.getPermission().getFolder().getId());
                }
            }
        }

        // Name-ordered; the TreeSet keeps a single entry for folders the comparator ranks equal.
        java.util.TreeSet<FolderInfo> candidates = new java.util.TreeSet<>(
            de.prinonor.powerfolder.util.compare.FolderInfoNameComparator.INSTANCE);
        // With moderation disabled nothing is searched, so the response lists no folders, though
        // invitations can still be written.
        if (AdminPermissionChecker.isModerationEnabled(getController())) {
            for (FolderSettings settings : fsDAO.findByFilter(filterModel)) {
                FolderInfo fi = settings.getFolder();
                if (fi == null) continue;
                // Exclusion by invitation compares folder IDs, while the ownership check compares
                // FolderInfo equality.
                if (fi.isMetaFolder() || fi.isSubFolder()) continue;
                if (fi.equals(selfFolder)) continue;
                if (ownedOrMemberFolders.contains(fi)) continue;
                if (folderIdsToExclude.contains(fi.getId())) continue;
                candidates.add(fi);
            }
        }

        logAPI("FoldersAPI#getAll(available) - called by " +
            "[Account: %s @ %s], Query : %s", account.getDisplayName(), request.getRemoteAddr(), query);
        try {
            final JSONWriter writer = new JSONWriter(response.getWriter())
                .object().key("ResultSet").object();
            // hasTopFolders reflects all candidates, not just the current page; this view never
            // reports directories or files.
            writer.key("hasTopFolders").value(!candidates.isEmpty());
            writer.key("hasDirectories").value(false);
            writer.key("hasFiles").value(false);

            java.util.List<FolderInfo> all = new ArrayList<>(candidates);
            Paginator<FolderInfo> pageable = new Paginator<>(all);
            if (request.getParameterMap().containsKey("page")) {
                pageable.applyParams(request.getParameter("page"), request.getParameter("size"));
            } else {
                pageable.setPageSize(Integer.MAX_VALUE);
            }
            writer.key("Pageable").value(pageable.toJson());

            // Reuse the already loaded invitations for the invitations on the first page.
            FolderJSONConverter folderJson = new FolderJSONConverter(getController());
            writer.key("Result").array();
            // Passes the invitations loaded above; if that lookup returned null the converter
            // loads them itself.
            writeInvitationsFirstPage(folderJson, writer, account, query, pageable, pending);
            for (FolderInfo fi : pageable.getItems()) {
                // Each folder gets available=true and requestOpen, telling whether the account has
                // a join-request for it, plus joinRequestID with that request's OID when open. No
                // statistics are passed.
                Map<String, Object> extra = new HashMap<>();
                extra.put("available", true);
                de.prinonor.powerfolder.message.Invitation jr = joinRequestByFolderId.get(fi.getId());
                extra.put("requestOpen", jr != null);
                if (jr != null) {
                    extra.put("joinRequestID", jr.getOID());
                }
                folderJson.writeSingle(writer, fi, account, null, extra);
            }
            writer.endArray();
            writer.endObject();
            writer.endObject();
            response.flushBuffer();
        } catch (JSONException e) {
            sendMessageWithStatus(request, response,
                StatusCode.INTERNAL_SERVER_ERROR.getCode(), "api.server_error");
        }
    }

    /**
     * Writes the account's invitations into the open Result array, but only for an unqueried
     * listing that is not past page 1; a non-blank query or a later page writes nothing.
     * Prefetched invitations are used when given, otherwise the converter looks them up.
     */
    private void writeInvitationsFirstPage(
            FolderJSONConverter json,
            JSONWriter writer, Account account,
            String query, Paginator<?> pageable,
            Collection<de.prinonor.powerfolder.message.Invitation> prefetchedInvites
    )
            throws JSONException {
        if (StringUtils.isNotBlank(query) || pageable.getPage() > 1) {
            return;
        }
        // First write all invitations + write folders afterwards
        if (prefetchedInvites != null) {
            json.writeInvitations(writer, account, prefetchedInvites);
        } else {
            json.writeInvitations(writer, account);
        }
    }

    /**
     * Builds a test of whether the account holds owner permission on a folder, checked against
     * that folder's permission-tree barriers. It is static and package-visible, so it needs no
     * action instance.
     */
    static Predicate<FolderInfo> ownedBy(
            Account account, Function<FolderInfo, FolderInfo[]> barriers
    ) {
        return folder -> account.hasPermission(
                FolderPermission.owner(folder), barriers.apply(folder));
    }

    /**
         * filter via the account's folder permissions from the permission tree barrier
         */
        private Set<FolderInfo> filterFoldersForDisplay(
                Account account, Set<FolderInfo> folders, String filter,
                Function<FolderInfo, FolderInfo[]> barriers
        ) {
            // Starts as accept-all, so a filter value matching no case returns a copy of all
            // folders.
            Predicate<FolderInfo> test = folder -> true;
            // A null filter returns the input set itself rather than a copy.
            if (filter != null) {
                Predicate<FolderInfo> owned = ownedBy(account, barriers);
                // The server's own folder, used by the admin-only maintenance and withoutMembers
                // views.
                FolderInfo thisServerInfo = getDAOProvider()
                        .getMaintenanceFolderManager().getMaintenanceFolder().getInfo();
                switch (filter) {
                    case OWNED_BY_ME:
                        test = owned;
                        break;
                    case MY_SHARED:
                        // Owned folders count as shared with more than one member or at least one
                        // invitation; the invitation query runs only when the member count is 1 or
                        // less. Example: 1 member and 2 invitations gives true, 1 member and none
                        // gives false.
                        test = owned.and(folder -> {
                            int no = getDAOProvider().getAccountDAO().countWithFolder(folder);
                            if (no > 1) {
                                return true;
                            }
                            Collection<de.prinonor.powerfolder.message.Invitation> invitations
                                    = getDAOProvider().getInvitationDAO().findByFolder(folder);
                            return invitations != null && !invitations.isEmpty();
                        });
                        break;
                    case INVITATIONS:
                        // The invitations view shows no folders; its rows come from
                        // writeInvitationsFirstPage.
                        return new HashSet<>();
                    case SHARED_TO_ME:
                        // Everything the account can see but does not own.
                        test = owned.negate();
                        break;
                    case MAINTENANCE:
                        // Non-admins get an empty set for both admin views.
                        if (!account.hasPermission(AdminPermission.INSTANCE)) {
                            return new HashSet<>();
                        }
                        test = folder -> folder.equals(thisServerInfo);
                        break;
                    case WITHOUT_MEMBERS:
                        if (!account.hasPermission(AdminPermission.INSTANCE)) {
                            return new HashSet<>();
                        }
                        // Keeps folders other than the server's own that have zero members and
                        // zero folder permissions; the permission count runs only when there are
                        // no members.
                        test = folder -> !folder.equals(thisServerInfo)
                                && getDAOProvider().getAccountDAO().countWithFolder(folder) == 0
                                && getDAOProvider().getGroupDAO().countWithFolderPermission(folder) == 0;
                        break;
                }

                return folders.stream()
                        .filter(test)
                        .collect(Collectors.toSet());
            }
            return folders;
        }

    private Set<FolderInfo> resortFolderByName(Set<FolderInfo> folders) {
        // Elements the comparator treats as equal are kept once.
        Set<FolderInfo> set = new TreeSet<>(FolderInfoNameComparator.INSTANCE);
        set.addAll(folders);
        return set;
    }

    /**
     * Builds a map of system archive folder metadata for each folder info in the provided page.
     * The metadata map contains {@code systemArchive=true} and, if the archive path is known,
     * {@code archivePath}, {@code archiveSize} and the resolved {@code ownerAccountId}
     * for folders that are in the archive set.
     */
    private Map<FolderInfo, Map<String, Object>> buildSystemArchiveMetadata(
        List<FolderInfo> pageInfos, Set<FolderInfo> archiveFolders,
        Map<FolderInfo, Path> archivePaths) {
        // Only page folders in the archive set get an entry. Path, size and owner are added only
        // when a path is known, and the owner only when it resolves to an account.
        Map<FolderInfo, Map<String, Object>> meta = new HashMap<>();
        ArchiveManager archiveManager = PowerFolderServerPlugin.getInstance(getController()).getArchiveManager();
        for (FolderInfo fi : pageInfos) {
            if (archiveFolders.contains(fi)) {
                Map<String, Object> m = new HashMap<>();
                m.put("systemArchive", true);
                Path archiveDir = archivePaths.get(fi);
                if (archiveDir != null) {
                    m.put("archivePath", archiveDir.toString());
                    // The archive size is computed separately for each archived folder on this
                    // page.
                    m.put("archiveSize", archiveManager.getFolderArchiveSize(archiveDir));
                    String ownerAccountId = resolveOwnerFromArchivePath(archiveDir);
                    if (ownerAccountId != null) {
                        m.put("ownerAccountId", ownerAccountId);
                    }
                }
                meta.put(fi, m);
            }
        }
        return meta;
    }

    /**
     * Resolves the account OID from an archive directory path, using the
     * name of the account directory as account ID.
     */
    private String resolveOwnerFromArchivePath(Path archiveDir) {
        // A null path, or one without a parent, yields no owner.
        if (archiveDir == null) {
            return null;
        }
        Path parent = archiveDir.getParent();
        if (parent == null) {
            return null;
        }
        String parentName = parent.getFileName().toString();
        String candidateDirName;
        // Example: for /data/a1/f/archive/d the parent is archive, its parent is f, and a1 is
        // taken; for /data/a1/d the parent a1 is taken directly.
        if ("archive".equals(parentName)) {
            // Parent is an "archive" directory — the account dir is two levels above it
            Path grandparent = parent.getParent();
            candidateDirName = (grandparent != null && grandparent.getParent() != null)
                ? grandparent.getParent().getFileName().toString() : null;
        } else {
            // Otherwise the parent is the account dir
            candidateDirName = parentName;
        }
        if (candidateDirName == null) {
            return null;
        }
        // The directory name is looked up as an account ID; no matching account yields null, so no
        // ownerAccountId is written.
        Account account = getDAOProvider().getAccountDAO().getById(candidateDirName);
        return account != null ? account.getOID() : null;
    }
}
