/*
 * Lists the entries of one folder, or of a sub path inside it, for the folders API. The request
 * selects query, recursion, deleted entries, a files-only or directories-only type and a sort
 * order, and FolderView builds the listing for the account. The result is paged and written as a
 * ResultSet with directory and file flags, federation URLs, the effective folder permission, a
 * navigation-only flag, paging data and the entries. Entries that are the directories of sub
 * folders carry that sub folder's info and the account's access mask on it.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.util.Paginator;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.json.FileInfoJSONConverter;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONWriter;

public class GetFilesAction extends AbstractAPIAction {

    private static final String FILES_ONLY = "filesOnly";
    private static final String DIRECTORIES_ONLY = "directoriesOnly";

    public GetFilesAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest req, HttpServletResponse res) {
        // Either read access on the folder or sub-folder navigation access admits the request.
        return isLoggedInAndHasAccess(req, AccessMode.READ) || hasSubFolderNavigationAccess(req);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException {

        if (!checkPermissions(request, response)) {
            return;
        }

        Account account = getAccount();
        Folder folder = ra(request).getFolder2();
        Reject.ifNull(folder, "Folder");

        // Only the text true, in any letter case, turns on deleted entries; any other value or a
        // missing parameter means false.
        boolean deletedOnly = "true".equalsIgnoreCase(request.getParameter("deletedOnly"));

        // Boolean.parseBoolean gives the same rule: anything but true, ignoring case, is false.
        boolean recursive = Boolean.parseBoolean(request.getParameter("recursive"));
        String query = request.getParameter("query");
        String filter = request.getParameter("filter");
        // A missing or unknown filter value leaves fileType null.
        FileInfoCriteria.Type fileType = null;
        if (FILES_ONLY.equals(filter)) {
            fileType = FileInfoCriteria.Type.FILES_ONLY;
        } else if (DIRECTORIES_ONLY.equals(filter)) {
            fileType = FileInfoCriteria.Type.DIRECTORIES_ONLY;
        }

        logAPI("FoldersAPI#getFiles - called by " +
                        "[Account : %s @ %s], Folder : %s, Query : %s",
                account.getDisplayName(), request.getRemoteAddr(), folder, query);

        String subPath = ra(request).getValidatedSubDirPath();

        // Use the request's sort order, if one is given.
        Comparator<FileInfo> defaultOrder = GlobalFileSearch.searchOrder(
                FileInfoCriteriaFactory.global(query),
                ServletUtils.isSortRequested(request)
                        ? ServletUtils.sortComparator(request, null) : null);

        FolderListing listing = FolderView.of(folder, account)
                .list(subPath, query, recursive, deletedOnly, fileType, defaultOrder);

        // The directory and file flags come from the whole listing, before paging.
        List<FileInfo> fileInfos = listing.getEntries();
        boolean hasDirectories = listing.hasDirectories();
        boolean hasFiles = listing.hasFiles();

        Paginator<FileInfo> pageable = new Paginator(fileInfos);

        // Add paging and page size
        if (request.getParameterMap().containsKey("page")) {
            pageable.applyParams(request.getParameter("page"),
                    request.getParameter("size"));
        } else {
            // Without a page parameter all entries go out on one page.
            pageable.setPageSize(Integer.MAX_VALUE);
        }

        final JSONWriter writer = new JSONWriter(response.getWriter())
                .object().key("ResultSet").object();

        writer.key("hasDirectories").value(hasDirectories);
        writer.key("hasFiles").value(hasFiles);

        // Add federation services if any.
        addFederatedServices(writer);

        // Effective permission on the folder itself
        writer.key("permission").value(listing.getPermission().name());
        // navigationOnly comes from the same listing as the permission written above.
        writer.key("navigationOnly").value(listing.isNavigationOnly());

        writer.key("Pageable").value(pageable.toJson());

        // Finally write out the page
        writer.key("Result").array();

        // Maps each sub folder's directory relative name to its FolderInfo; null values and
        // folders that are not sub folders are skipped.
        Map<DirectoryInfo, Folder> subfolderMap = getController().getFolderRepository().getSubFolders(folder);
        Map<String, FolderInfo> subFolderInfoMap = new HashMap<>();
        for (Map.Entry<DirectoryInfo, Folder> dirEntry : subfolderMap.entrySet()) {
            Folder subFolder = dirEntry.getValue();
            if (subFolder == null || !subFolder.isSubFolder()) {
                continue;
            }
            subFolderInfoMap.put(dirEntry.getKey().getRelativeName(), subFolder.getInfo());
        }


        FileInfoJSONConverter fileJson = new FileInfoJSONConverter(getController());
        for (FileInfo fileInfo : pageable.getItems()) {
            // Entries are matched to sub folders by relative name; a match gets the account's
            // allowed access on that sub folder, otherwise both mask and sub folder info are null.
            FolderInfo subFolderInfo = subFolderInfoMap.get(fileInfo.getRelativeName());
            AccessMode accessMask = subFolderInfo != null ? account.getAllowedAccess(subFolderInfo) : null;
            fileJson.write(writer, fileInfo, accessMask, subFolderInfo);
        }
        writer.endArray();

        writer.endObject();
        writer.endObject();
    }

    /**
     * Writes this cluster server's own web URL first, then every federated server with a non-blank
     * web URL; with no federated servers, fedServices is left out. Unlike GetAllAction, no
     * federation setting is checked here.
     */
    private void addFederatedServices(JSONWriter writer) throws JSONException {
        Collection<ServerInfo> fedServices = getDAOProvider().getServerInfoDAO().
                findFederatedServices();
        if (!fedServices.isEmpty()) {
            writer.key("fedServices");
            writer.array();
            ClusterService clusterService = getService(ClusterService.class);
            writer.value(clusterService.getServerInfo().getWebUrl());
            for (ServerInfo fedService : fedServices) {
                if (StringUtils.isNotBlank(fedService.getWebUrl())) {
                    writer.value(fedService.getWebUrl());
                }
            }
            writer.endArray();
        }
    }
}
