/*
 * Serves the folder part of the HTTP API. It locks and unlocks files, creates sub-directories,
 * renames, creates, deletes, blocks and moves folders, manages upload forms, permissions and
 * archive versions, and reports upload storage. doGet and doPost both hand every request to
 * callAction. Most handlers come in pairs: a boolean ...Allowed method decides access from the
 * session account and the request's RequestFolderContext, and a void method of the same base name
 * writes the reply. Further actions are registered as objects in the constructor. One pair shares
 * state: purgeAllowed stores an archive path in a request attribute, and purge reads it back, so
 * purgeAllowed must run first within the same request.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.SyncStatus;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.disk.Lock;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.archive.ArchiveManager;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.clientserver.ServerFolderService;
import de.prinonor.powerfolder.server.db.FileLinkDAO;
import de.prinonor.powerfolder.server.db.FolderSettingsDAO;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.auth.HtmlSanitizer;
import de.prinonor.powerfolder.server.web.api.folder.GetAllAction;
import de.prinonor.powerfolder.server.web.api.folder.GetFilesAction;
import de.prinonor.powerfolder.server.web.api.folder.GetMembersAction;
import de.prinonor.powerfolder.server.web.api.folder.InheritanceStatusAction;
import de.prinonor.powerfolder.server.web.api.folder.InterruptInheritanceAction;
import de.prinonor.powerfolder.server.web.api.folder.InviteAction;
import de.prinonor.powerfolder.server.web.api.folder.MoveAction;
import de.prinonor.powerfolder.server.web.api.folder.RebuildIndexAction;
import de.prinonor.powerfolder.server.web.api.folder.RestoreAction;
import de.prinonor.powerfolder.server.web.api.folder.RestoreAllAction;
import de.prinonor.powerfolder.server.web.api.folder.RestoreInheritanceAction;
import de.prinonor.powerfolder.server.web.api.folder.ScanAction;
import de.prinonor.powerfolder.server.web.api.folder.SearchSchemaAction;
import de.prinonor.powerfolder.server.web.api.folder.SearchSuggestAction;
import de.prinonor.powerfolder.server.web.api.folder.SetModeratedAction;
import de.prinonor.powerfolder.server.web.api.folder.SetPermissionAction;
import de.prinonor.powerfolder.server.web.api.folder.SetTagsAction;
import de.prinonor.powerfolder.server.web.api.folder.ShareAction;
import de.prinonor.powerfolder.server.web.api.folder.SubFolderNavigation;
import de.prinonor.powerfolder.server.web.api.folder.TagSuggestAction;
import de.prinonor.powerfolder.server.web.api.folder.TagSuggestAllAction;
import de.prinonor.powerfolder.server.web.api.folder.UnshareAction;
import de.prinonor.powerfolder.server.web.core.RequestFolderContext;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.compare.FolderInfoNameComparator;
import de.prinonor.powerfolder.util.json.FileInfoJSONConverter;
import de.prinonor.powerfolder.util.json.FolderJSONConverter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * Servlet responsible for the handling of the folder related API.
 */
public class FoldersAPIServlet extends AbstractAPIServlet {
    /**
     * The values equal the names of the removeFolder and leave handler methods declared below.
     */
    public static final String ACTION_REMOVE_FOLDER = "removeFolder";
    public static final String ACTION_LEAVE_FOLDER = "leave";

    /**
     * JSON key for the optional expiry date of an upload form. storeForm writes it and
     * getUploadForm reads it back to hide expired forms.
     */
    private static final String EXPIRATION_DATE = "expiration_date";
    /**
     * Matches the "ID" request parameter that create reads as the optional id for a new folder.
     */
    private static final String FOLDER_ID_PARAM_NAME = "ID";

    /**
     * Message keys, translated per request through t(request, key) before they are sent back with
     * a status code.
     */
    private static final String API_FOLDER_NOT_FOUND = "api.folder_not_found";
    private static final String API_ILLEGAL_CHARACTERS = "api.illegal_characters";
    private static final String API_PERMISSION_DENIED = "api.permission_denied";
    private static final String API_SERVER_NOT_FOUND = "api.server_not_found";
    private static final String API_PERMISSION_NOT_FOUND = "api.permission_not_found";
    private static final String API_FILE_NOT_FOUND = "api.file_not_found";
    /**
     * Sent as the success message by block and unblock.
     */
    private static final String API_FOLDER_BLOCKED = "api.folder_blocked";
    private static final String API_FOLDER_UNBLOCKED = "api.folder_unblocked";

    private static final String API_NOT_ALLOWED = "api.not_allowed";
    /**
     * Sent by unlock when the lock belongs to a server and so cannot be removed through this API.
     */
    private static final String API_LOCK_NOT_REMOVABLE = "api.lock_not_removable_editing";

    /**
     * Request attribute key. resolveArchivedFolder, called from purgeAllowed, stores the archive
     * Path under it, and purgeArchivedFolder reads it in the same request.
     */
    public static final String ARCHIVED_FOLDER_PATH = "archivedFolderPath";
    public static final String OWNED_BY_ME = "ownedbyme";



    /**
     * Folder settings DAO, fetched once at construction and used for statistics in getInfo and for
     * settings lookups in block and unblock.
     */
    private final FolderSettingsDAO fsDAO;

    private final SecurityService securityService;

    /**
     * Fetches the DAO and the security service once, then registers action objects that serve
     * actions beyond the methods declared in this class. All of them share the same controller.
     */
    public FoldersAPIServlet(Controller controller) {
        super(controller);
        fsDAO = getDAOProvider().getFolderSettingsDAO();
        securityService = getService(SecurityService.class);

        addAction(new GetAllAction(getController()));
        addAction(new GetFilesAction(getController()));
        addAction(new RebuildIndexAction(getController()));
        addAction(new ScanAction(getController()));
        addAction(new GetMembersAction(controller));
        addAction(new RestoreAction(getController()));
        addAction(new RestoreAllAction(getController()));
        addAction(new ShareAction(getController()));
        addAction(new UnshareAction(getController()));
        addAction(new InterruptInheritanceAction(getController()));
        addAction(new RestoreInheritanceAction(getController()));
        addAction(new InheritanceStatusAction(getController()));
        addAction(new SetTagsAction(getController()));
        addAction(new TagSuggestAction(getController()));
        addAction(new TagSuggestAllAction(getController()));
        addAction(new SearchSchemaAction(getController()));
        addAction(new SearchSuggestAction(getController()));
        addAction(new SetPermissionAction(getController()));
        addAction(new InviteAction(getController()));
        addAction(new SetModeratedAction(getController()));
        addAction(new MoveAction(getController()));
    }

    // Resources **************************************************************

    @Override
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response)
            throws ServletException, IOException {

        // GET and POST are handled the same way, so every action can be reached with either
        // method.
        callAction(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response)
            throws IOException, ServletException {

        // Same dispatch as doGet.
        callAction(request, response);
    }

    // *** Lock Status

    public boolean getLockStatusAllowed(HttpServletRequest request,
                                        HttpServletResponse response) {
        // Reading lock status needs only READ access to the folder at the request path.
        return isLoggedInAndHasAccess(request, AccessMode.READ);
    }

    /**
     * Looks up the file and answers {"Result":[...]} with at most one entry. The entry's status is
     * "edit" for a lock held by a server, "locked" for any other lock, and "syncing" while the
     * file syncs. When none of these applies, the array is empty.
     */
    public void getLockStatus(HttpServletRequest request,
                              HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Folder folder = getFolder(request);
        if (folder == null) {
            notFound(request, response, "Folder");
            return;
        }
        String fileName = request.getParameter("fileName");
        // The optional directory path is joined with the file name using "/". For example,
        // directory "docs" and file "a.txt" give "docs/a.txt". A blank directory leaves the name
        // as given.
        String parentName = getDirectoryPathFromRequest(request);
        if (StringUtils.isNotBlank(parentName)) {
            fileName = parentName + "/" + fileName;
        }
        // Resolves the name to the local file record. The result is null when the folder holds no
        // such file locally, which leads to a 404.
        FileInfo localFileInfo = FileInfoFactory.lookupInstance(
                folder.getInfo(), fileName).getLocalFileInfo(
                                                    getController().getFolderRepository());
        if (localFileInfo == null) {
            notFound(request, response, "File");
            return;
        }
        // Directories carry no lock status here and are answered as not found.
        if (localFileInfo.isDiretory()) {
            notFound(request, response, "File is directory");
            return;
        }

        try {
            // The writer opens the result array before the status is known, so a file that is
            // neither locked nor syncing still gets a valid reply with an empty array.
            JSONWriter jw = new JSONWriter(response.getWriter()).object().key("Result")
                    .array();

            String lockStatus = null;
            boolean serverLock = false;
            // Lock is checked before sync state, so a file that is both locked and syncing reports
            // the lock.
            if (localFileInfo.isLocked(getController())) {
                Lock lock = localFileInfo.getLock(getController());
                // isLocked can be true while getLock returns null. In that case serverLock stays
                // false and the status becomes "locked".
                serverLock = lock != null && isServerLock(lock);
                lockStatus = serverLock ? "edit" : "locked";
            } else {
                SyncStatus syncStatus = SyncStatus.of(getController(),
                        localFileInfo);
                if (syncStatus == SyncStatus.SYNCING) {
                    lockStatus = "syncing";
                }
            }

            if (lockStatus != null) {

                jw.object().key("relativeName")
                        .value(localFileInfo.getRelativeName()).key(
                                        "webSyncStatus").value(lockStatus);

                // Lock is fetched again here because the syncing path did not load it.
                Lock lock = localFileInfo.getLock(getController());
                if (lock != null) {
                    // The last argument grants admin-level lock detail to server admins or to
                    // accounts with admin permission on this folder.
                    FileInfoJSONConverter.writeLockFields(jw, lock,
                                    serverLock,
                                    hasServerAdminPermission()
                                            || (account != null && account
                                                    .hasPermission(FolderPermission
                                                            .admin(folder
                                                                    .getInfo()))));
                } else if ("locked".equals(lockStatus)) {
                    jw.key("lockRemovable").value(true);
                }
                // canRemoveLock is only written for lock states and never for "syncing". It uses
                // the same rule that unlock enforces.
                if ("locked".equals(lockStatus)
                        || "edit".equals(lockStatus)) {
                    jw.key("canRemoveLock").value(
                            mayRemoveLock(account, folder, serverLock));
                }
                jw.endObject();
            }

            // The array and object are always closed, whether or not an entry was written.
            jw.endArray().endObject();
            response.flushBuffer();

        } catch (JSONException e) {
            // A JSON failure is answered with 500 and a translated server error message.
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    // *** Unlock

    public boolean unlockAllowed(HttpServletRequest request,
            HttpServletResponse response) {
        // Only READ is required here. The real rule for removing someone's lock is checked inside
        // unlock through mayRemoveLock.
        return isLoggedInAndHasAccess(request, AccessMode.READ);
    }

    /**
     * Removes a client's lock on a file. Missing files or directories give 404, unlocked files
     * give OK, server locks give METHOD_NOT_ALLOWED, and missing rights give FORBIDDEN. Only after
     * these checks is the lock released and logged.
     */
    public void unlock(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Folder folder = getFolder(request);
        if (folder == null) {
            notFound(request, response, "Folder");
            return;
        }
        String fileName = request.getParameter("fileName");
        String parentName = getDirectoryPathFromRequest(request);

        if (StringUtils.isNotBlank(parentName)) {
            fileName = parentName + "/" + fileName;
        }

        FileInfo localFileInfo = FileInfoFactory.lookupInstance(
                folder.getInfo(), fileName).getLocalFileInfo(
                                                    getController().getFolderRepository());
        if (localFileInfo == null || localFileInfo.isDiretory()) {
            notFound(request, response, "File");
            return;
        }

        // A file that is already unlocked is answered as updated, so repeating an unlock request
        // gives the same reply.
        if (!localFileInfo.isLocked(getController())) {
            sendMessageWithStatus(request, response,
                    t(request, "api.data_updated"), StatusCode.OK);
            return;
        }

        Lock lock = localFileInfo.getLock(getController());
        boolean serverLock = lock != null && isServerLock(lock);
        // Locks held by this or another known server are never released through this endpoint.
        if (serverLock) {
            sendMessageWithStatus(request, response,
                    t(request, API_LOCK_NOT_REMOVABLE),
                    StatusCode.METHOD_NOT_ALLOWED);
            return;
        }

        // Passes false because the server-lock case has already returned above.
        if (!mayRemoveLock(account, folder, false)) {
            sendMessageWithStatus(request, response,
                    t(request, API_PERMISSION_DENIED),
                    StatusCode.FORBIDDEN);
            return;
        }

        // Owner names are read before unlocking so the log line can still name the former holder.
        // Unknown parts become "?".
        String lockUsername = lock != null && lock.getAccountInfo() != null ? lock
                .getAccountInfo().getUsername() : "?";
        String lockDisplayname = lock != null && lock.getMemberInfo() != null ? lock
                .getMemberInfo().getNick() : "?";

        // The caller's account info is passed as the one removing the lock, or null without an
        // account.
        boolean ok = localFileInfo.unlock(getController(),
                account != null ? account.createInfo() : null);
        // A false result from unlock is reported as a server error and nothing is logged as
        // removed.
        if (!ok) {
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }

        logInfo(localFileInfo.toDetailString() + ": lock of " + lockUsername
                + "/" + lockDisplayname + " removed by "
                + (account != null ? account.getUsername() : "?"));

        sendMessageWithStatus(request, response,
                t(request, "api.data_updated"), StatusCode.OK);
    }

    /**
     * @param account
     * @param folder
     * @param isServerLock
     * @return true if the lock of given file info may be removed.
     */
    private boolean mayRemoveLock(Account account, Folder folder,
            boolean isServerLock) {
        // True only when there is an account, the lock is not a server lock, and the account is a
        // server admin or can read the folder. Example: a reader facing a client lock gets true,
        // while the same reader facing a server lock gets false.
        return account != null
                && !isServerLock
                && (hasServerAdminPermission() || account
                        .hasPermission(FolderPermission.read(folder.getInfo())));
    }

    /**
     * @param lock
     *            the lock to check
     * @return true if this server or another known server holds the lock
     */
    private boolean isServerLock(Lock lock) {
        // Checks three sources in order: this node, then connected nodes flagged as servers, then
        // stored cluster server entries. A lock without member info counts as a client lock.
        MemberInfo lockedByMInfo = lock.getMemberInfo();
        if (lockedByMInfo == null) {
            return false;
        }
        if (lockedByMInfo.equals(getController().getMySelf().getInfo())) {
            return true;
        }
        // Only nodes currently known to the node manager are checked here. Servers that are not
        // connected are covered by the stored server list below.
        for (Member n : getController().getNodeManager().getNodesAsCollection()) {
            if (n.isServer() && n.getInfo().equals(lockedByMInfo)) {
                return true;
            }
        }

        // Compares the locking member's id with each stored cluster server's id, so a lock from a
        // cluster server is recognised even when that server is offline.
        for (ServerInfo sInfo : getDAOProvider().getServerInfoDAO()
                .findAllServers())
        {
            if (sInfo.isClusterServer() && lockedByMInfo.id
                    .equals(sInfo.getId()))
            {
                return true;
            }
        }
        return false;
    }

    // *** Create directory

    public boolean createSubdirAllowed(HttpServletRequest request,
            HttpServletResponse response) {
        // Creating a directory needs READ_WRITE on the folder at the request path.
        return isLoggedInAndHasAccess(request, AccessMode.READ_WRITE);
    }

    /**
     * Validates the name, builds the target path under the requested directory, mounts an
     * enclosing sub-folder if needed, creates and scans the directory, and answers 201 with the
     * new entry. An existing directory gives 409.
     */
    public void createSubdir(HttpServletRequest request,
            HttpServletResponse response) throws IOException {

        Account account = getAccount();
        Folder folder = getFolder(request);
        String dirName = request.getParameter("dirName");

        // The folder is checked first, so a missing folder gives 404 even when the name is also
        // missing.
        if (folder == null) {
            sendMessageWithStatus(request, response, t(request, API_FOLDER_NOT_FOUND),
                    StatusCode.NOT_FOUND);
            return;
        }

        if (StringUtils.isBlank(dirName)) {
            sendMessageWithStatus(request, response, t(request, "api.missing_parameters"),
                    StatusCode.BAD_REQUEST);
            return;
        }

        // Names with characters that PathUtils rejects give 406 rather than being silently
        // cleaned. The later removeInvalidFilenameChars call therefore only runs on names that
        // already passed this check.
        if (PathUtils.containsInvalidChar(dirName)) {
            sendMessageWithStatus(request, response,
                    t(request, API_ILLEGAL_CHARACTERS),
                    StatusCode.NOT_ACCEPTABLE);
            return;
        }

        RequestFolderContext requestContext =
                RequestFolderContext.getInstanceFromRequest(request);
        // Reserved system paths of the folder cannot be created by clients and give 403.
        if (requestContext.isSystemPath(dirName)) {
            sendMessageWithStatus(request, response,
                    t(request, API_PERMISSION_DENIED),
                    StatusCode.FORBIDDEN);
            return;
        }

        // The log names the account, or "no account", together with the remote address, new name
        // and folder.
        logAPI("FoldersAPI#createSubDir - called by [" +
                (account != null ? account.getDisplayName() : "no account" ) +
                " @ " + request.getRemoteAddr() + "] created Subdir with Name: "
                + dirName + " in Folder: " + folder.getName());


        //if account is valid - use this account, otherwise no account
        AccountInfo finalAccount = (account != null && account.isValid()) ? account.createInfo() : null;
        // Looks up the record of the parent directory the request points at. Without it there is
        // no disk location to create in, so the method answers 404.
        FileInfo fileInfo = getFileInfo(request);
        if (fileInfo == null) {
            sendMessageWithStatus(request, response,
                    "File not found", StatusCode.NOT_FOUND);
            return;
        }

        // it have to be created in the real path, not considering
        // mount point relations (mount/unmount might occur)
        Path diskFile = fileInfo.getDiskFile(
                getController().getFolderRepository())
                .resolve(PathUtils.removeInvalidFilenameChars(dirName));

        // Resolve target folder & directory in a (potential)
        // /dir/mountpoint/subfolder/path
        // style by trying to mount a subfolder first
        mountSubFolderHolding(request, folder);
        // Read after mountSubFolderHolding, so that when the path lies inside a sub-folder the new
        // entry is recorded in that sub-folder and not in the addressed top folder.
        Folder folderAtRequestPath =
                RequestFolderContext.getInstanceFromRequest(request).getFolderAtRequestPath();

        // Builds the directory record for the new path, with this node as creator and the caller's
        // account when it is valid.
        DirectoryInfo newDirectoryFileInfo = (DirectoryInfo) FileInfoFactory
                .newFile(folderAtRequestPath, diskFile, null,
                        getController().getMySelf().getInfo(), finalAccount, null, true,
                        null);

        // Only a path that does not exist yet is created. createDirectories also creates any
        // missing parents. An existing file or directory gives 409 CONFLICT.
        if (Files.notExists(diskFile)) {
            // create dir
            Files.createDirectories(diskFile);

            // directly scan in to avoid delays
            folderAtRequestPath.scanDirectory(newDirectoryFileInfo, diskFile);

            // After the direct scan the folder should hold a record for the new directory. If it
            // does not, a warning is logged, but the reply is still 201.
            if (folderAtRequestPath.getFile(newDirectoryFileInfo) == null) {
                logWarning(folderAtRequestPath + ": created " + diskFile + " on disk, but no row was stored for it - it will not appear in any listing. Addressed folder: " + folder);
            } else if (isInfo()) {
                logInfo(folderAtRequestPath + ": created directory " + newDirectoryFileInfo.getRelativeName()
                        + (folderAtRequestPath.equals(folder) ? "" : ", addressed through " + folder));
            }
        } else {
            sendMessageWithStatus(request, response,
                    t(request, "api.already_exists"), StatusCode.CONFLICT);
            return;
        }

        // The body is a JSON object with message, statusCode, statusName and the new directory
        // under "file", sent with status 201.
        try {
            ServletUtils.prepareJSONResponse(response);
            // Reply new folder info.
            response.setStatus(StatusCode.CREATED.getCode());

            FileInfoJSONConverter fic = new FileInfoJSONConverter(getController());
            JSONWriter jsonWriter = new JSONWriter(response.getWriter())
                    .object().key("message")
                    .value(t(request, "api.data_created"))
                    .key("statusCode").value(StatusCode.CREATED.getCode())
                    .key("statusName").value(StatusCode.CREATED.name())
                    .key("file");
            // The converter writes the directory entry as the value of the open "file" key, and
            // endObject closes the outer object.
            fic.write(jsonWriter, newDirectoryFileInfo);
            jsonWriter
                    .endObject();

            response.flushBuffer();

        } catch (JSONException e) {
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Mounts the sub-folder enclosing the requested path, if it is not the given top folder.
     * @param request     the request holding the path to mount
     * @param topFolder   the top folder
     */
    private void mountSubFolderHolding(HttpServletRequest request,
                                       Folder topFolder) {

        // Does nothing when there is no top folder or the request path is blank. Otherwise it
        // mounts the sub-folder that encloses the request path, unless that sub-folder is the top
        // folder itself.
        RequestFolderContext ctx =
                RequestFolderContext.getInstanceFromRequest(request);
        String req = ctx.getRequestRelativePath();
        if (topFolder == null || StringUtils.isBlank(req)) {
            return;
        }

        // Searches from the top folder's info along the request-relative path, with no extra
        // candidate list.
        FolderInfo possibleMountPoint =
                FolderInfo.findEnclosingSubFolder(Collections.emptyList(),
                                                  topFolder.getInfo(), req);
        if (possibleMountPoint != null &&
            !possibleMountPoint.equals(topFolder.getInfo())) {

            // Mounting goes through the server plugin's folder mounter for this controller.
            PowerFolderServerPlugin.getInstance(
                    getController())
                    .getFolderMounter()
                    .mount(possibleMountPoint);
        }
    }

    // *** Rename folder

    public boolean renameAllowed(HttpServletRequest request,
            HttpServletResponse response) {
        // Only READ is checked here. The folder service decides the actual right to rename and
        // throws SecurityException to refuse it.
        return isLoggedInAndHasAccess(request, AccessMode.READ);
    }

    /**
     * Rejects "$" folders, blank names and illegal characters, then asks the folder service to
     * rename. When the service returns false, it maps the failure to a status code.
     */
    public void rename(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        Folder folder = getFolder(request);
        logInfo("FoldersAPI#rename - called by [Account : " + getAccount().getDisplayName()
                + " @ " + request.getRemoteAddr() + "] ID : " + folder.getId() + " new name: "
                + quoted(request.getParameter("newName")));

        // Folders whose name starts with "$" cannot be renamed and give 403.
        if (folder.getName().startsWith("$")) {
            sendMessageWithStatus(request, response,
                    t(request, "api.action_not_allowed"), StatusCode.FORBIDDEN);
            return;
        }

        String newName = request.getParameter("newName");
        // The name is trimmed before the checks, so "  Reports " is stored as "Reports" and a name
        // of only spaces counts as missing.
        newName = newName != null ? newName.trim() : null;
        if (StringUtils.isBlank(newName)) {
            sendMessageWithStatus(request, response,
                    t(request, "api.missing_parameters"),
                    StatusCode.BAD_REQUEST);
            return;
        }

        // Rejects characters PathUtils considers invalid and any ISO control character, such as a
        // newline or tab, with 406.
        if (PathUtils.containsInvalidChar(newName) || newName.chars().anyMatch(Character::isISOControl)) {
            sendMessageWithStatus(request, response,
                    t(request, API_ILLEGAL_CHARACTERS),
                    StatusCode.NOT_ACCEPTABLE);
            return;
        }

        boolean success;
        try {
            FolderService folderService = getService(FolderService.class);
            success = folderService.renameFolder(folder.getInfo(), newName);

        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            logWarning(folder.getInfo() + ": Refused to rename to " + quoted(newName) + " for " + getAccount().getUsername());
            sendMessageWithStatus(request, response,
                    t(request, API_PERMISSION_DENIED), StatusCode.FORBIDDEN);

            return;
        }

        if (!success) {
            // Lookup a better error response code
            StatusCode sc = ServerFolderService.renameFailure(getController(), folder.getInfo(), newName);
            logWarning(folder.getInfo() + ": Not renamed to " + quoted(newName) + " - " + sc);
            sendMessageWithStatus(request, response,
                    t(request,
                            folder.getInfo().isSubFolder() && sc == StatusCode.CONFLICT
                                    ? "api.already_exists" : "api.server_error"), sc);
            return;
        }

        sendMessageWithStatus(request, response,
                t(request, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Log-quotes a value: null becomes the word null, and every control character is replaced by
     * "?". For example, a\nb becomes "a?b", so one value cannot split a log line.
     */
    private static String quoted(String s) {
        return s == null ? "null" : '"' + s.replaceAll("\\p{Cntrl}", "?") + '"';
    }

    // *** Get folder info
    public boolean getInfoAllowed(HttpServletRequest request,
                                  HttpServletResponse response) {
        // Readers of the folder pass, and so do accounts that only have navigation access through
        // sub-folders they hold.
        if (isLoggedInAndHasAccess(request, AccessMode.READ)) {
            return true;
        }
        return hasNavigationAccess(request);
    }

    /**
     * Needs both an account and a resolved folder. SubFolderNavigation then decides whether the
     * account may see the folder for navigation.
     */
    private boolean hasNavigationAccess(HttpServletRequest request) {
        Account account = getAccount();
        Folder folder = getFolder(request);
        return account != null &&
                folder != null &&
                SubFolderNavigation.hasNavigationAccess(
                        getController(), account, folder.getInfo());
    }

    /**
     * Writes one folder description, including statistics loaded for this single folder, as seen
     * by the current account. Without a folder the method answers 404.
     */
    public void getInfo(HttpServletRequest request,
                        HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Folder folder = getFolder(request);
        if (folder == null) {
            sendMessageWithStatus(request, response,
                    t(request, API_FOLDER_NOT_FOUND), StatusCode.NOT_FOUND);
            return;
        }

        logAPI("FoldersAPI#getInfo - called by [Account : " + getAccount().getDisplayName()
                + " @ " + request.getRemoteAddr() + "] ID : " + folder.getId());

        try {
            // Statistics are loaded in one batch call, here with a single-element list.
            Map statsMap =
                    fsDAO.loadStatistics(
                            Arrays.asList(folder.getInfo()));


            FolderJSONConverter folderJSONConverter = new FolderJSONConverter(
                            getController());

            folderJSONConverter.writeSingle(
                            new JSONWriter(response.getWriter()), folder.getInfo(),
                            account, statsMap);
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException instead of being answered with a status
            // message.
            throw new IOException(e);
        }
        // The writer is closed after the converter writes, then the buffer is flushed.
        response.getWriter().close();
        response.flushBuffer();
    }

    public boolean createUploadFormAllowed(final HttpServletRequest request,
                                     final HttpServletResponse response) {
        // All upload form operations require ADMIN on the folder.
        return isLoggedInAndHasAccess(request, AccessMode.ADMIN);
    }

    public void createUploadForm(final HttpServletRequest request,
                           final HttpServletResponse response) throws IOException {
        // Creating and updating both go through storeForm, which overwrites the whole stored form.
        storeForm(request, response);
    }

    public boolean updateUploadFormAllowed(final HttpServletRequest request,
                                           final HttpServletResponse response) {
        return isLoggedInAndHasAccess(request, AccessMode.ADMIN);
    }

    public void updateUploadForm(final HttpServletRequest request,
                                 final HttpServletResponse response) throws IOException {
        storeForm(request, response);
    }

    // *** Get upload form

    public boolean getUploadFormAllowed(HttpServletRequest request,
                                  HttpServletResponse response) {
        return isLoggedInAndHasAccess(request, AccessMode.ADMIN);
    }

    /**
     * Returns the stored upload form of the folder. The form is read only when the feature flag is
     * on and the file exists, otherwise the reply is an empty object. A form whose expiry date has
     * passed is also answered as empty.
     */
    public void getUploadForm(HttpServletRequest request,
                        HttpServletResponse response) throws IOException {

        Account account = getAccount();
        Folder folder = getFolder(request);
        logAPI("FoldersAPI#getUploadForm - called by [Account : %s @ %s], Folder : %s", account.getDisplayName(),
                request.getRemoteAddr(), folder);

        try {
            JSONObject formAttributes = new JSONObject();

            if(ConfigurationServerEntry.FOLDER_UPLOAD_FORM_ENABLED.getValueBoolean(getController())) {
                Path systemSubDir = folder.getSystemSubDir();
                // The form lives in the folder's system sub-directory as "lp" + folder id +
                // ".json". For example, id "abc" gives lpabc.json.
                Path jsonFilePath = systemSubDir.resolve("lp" + folder.getId() + ".json");
                if (Files.exists(jsonFilePath)) {

                    String json = new String(Files.readAllBytes(jsonFilePath), StandardCharsets.UTF_8);

                    // Malformed JSON in the file raises JSONException, which is answered with 500
                    // after a warning.
                    formAttributes = new JSONObject(json);
                }
            }

            // The expiry is parsed with the canonical date format. When it cannot be parsed, the
            // form is still returned unchanged.
            if (formAttributes.has(EXPIRATION_DATE)) {
                Date now = new Date(System.currentTimeMillis());
                Date validTill = null;

                try {
                    validTill = Format.parseDateCanonical(formAttributes.get(EXPIRATION_DATE).toString());
                } catch(JSONException | ParseException ignore) {
                    //ignore date parse exception and show just last sent data
                }
                // Only a parsed date strictly before now hides the form. A missing or unparsable
                // date keeps it visible.
                if (validTill != null && validTill.before(now)) {
                    // An expired upload form is no longer offered.
                    formAttributes = new JSONObject();
                }
            }

            sendResultSet(request, response, formAttributes);
        } catch (JSONException e) {
            logWarning("Failed to read JSON file for folder upload form. " +
                    "Folder: " + folder.getName() + "/" + folder.getId() +
                            ". " + e,
                    e);
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    // *** Remove upload form information
    public boolean removeUploadFormAllowed(HttpServletRequest request,
                                                 HttpServletResponse response) {
        return isLoggedInAndHasAccess(request, AccessMode.ADMIN);
    }

    /**
     * Deletes every file link of the folder, then the form file. Links are removed even if
     * deleting the file later fails, and a form file that does not exist still counts as success.
     */
    public void removeUploadForm(HttpServletRequest request,
                           HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Folder folder = getFolder(request);

        Path systemSubDir = folder.getSystemSubDir();
        Path jsonFilePath = systemSubDir.resolve("lp" + folder.getId() + ".json");
        FileLinkDAO fileLinkDAO = getDAOProvider().getFileLinkDAO();
        // Each file link is deleted one by one. The count is logged only when there were any.
        Collection<FileLink> servedFileLinks = fileLinkDAO.findByFolder(folder.getInfo());
        for (FileLink servedFileLink : servedFileLinks) {
            fileLinkDAO.delete(servedFileLink);
        }
        if (!servedFileLinks.isEmpty()) {
            logInfo("FoldersAPI#removeUploadForm - " + folder.getName() + ": Deleted " + servedFileLinks.size()
                    + " file link(s) of the folder by [" + account + " @ " + request.getRemoteAddr() + "]");
        }
        try {
            // deleteIfExists does not fail on a missing file. Any other IOException is logged and
            // answered with 500.
            Files.deleteIfExists(jsonFilePath);
            logInfo("FoldersAPI#removeUploadForm - upload form deleted by [Account: %s @ %s] for Folder: %s/%s",
                    account.getDisplayName(), request.getRemoteAddr(), folder.getName(), folder.getId());
            sendMessageWithStatus(request, response, t(request, "api.data_deleted"), StatusCode.OK);
        } catch (IOException e) {
            logWarning("Failed to delete upload form meta data file " + jsonFilePath, e);
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    // *** Get account permissions
    public boolean getAccountsAllowed(HttpServletRequest request,
                                 HttpServletResponse response) {
        // Listing account permissions needs READ on the folder.
        return isLoggedInAndHasAccess(request, AccessMode.READ);
    }

    public void getAccounts(HttpServletRequest request,
                              HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Folder folder = getFolder(request);
        // For a folder that is not mounted, server admins fall back to the blocked folder recorded
        // in the request context. Everyone else gets 404.
        FolderInfo folderInfo = folder != null ? folder.getInfo() :
                hasServerAdminPermission() ?
                        RequestFolderContext.getInstanceFromRequest(request).getBlockedFolderInfo() :
                        null;
        if (folderInfo == null) {
            sendMessageWithStatus(request, response,
                                  t(request, API_FOLDER_NOT_FOUND), StatusCode.NOT_FOUND);
            return;
        }

        logAPI("FolderAPI#getAccounts - called by [Account : %s @ %s], Folder : %s",
                account.getDisplayName(), request.getRemoteAddr(), folderInfo);

        try {
            JSONWriter jsonWriter =
                    new JSONWriter(response.getWriter());

            FolderJSONConverter folderJSONConverter =
                    new FolderJSONConverter(getController());

            // Writes the accounts and their permissions on the folder, then closes and flushes the
            // response.
            folderJSONConverter.writeAccountPermissions(jsonWriter, folderInfo);
            response.getWriter().close();
            response.flushBuffer();

        } catch (JSONException e) {
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    // *** Remove all Accounts
    @Deprecated
    public boolean removeAllAccountsAllowed(final HttpServletRequest request,
                                            final HttpServletResponse response)
    {
        // Revoking everyone's access needs ADMIN on the folder.
        return isLoggedInAndHasAccess(request, AccessMode.ADMIN);
    }

    /**
     * Revokes all permissions on this folder from every account that holds it, then stores all
     * changed accounts in one call. The success status is sent as the plain number 200.
     */
    public void removeAllAccounts(HttpServletRequest request,
                              HttpServletResponse response) throws IOException {
        Folder folder = getFolder(request);
        Account account = getAccount();
        logAPI("FolderAPI#removeAllAccounts - called by [Account : %s @ %s], Folder : %s",
               account.getDisplayName(), request.getRemoteAddr(), folder);

        Collection<Account> accounts = getDAOProvider().getAccountDAO().findAllWithFolder(folder.getInfo());

        for (Account accountToRemoveFolderFrom : accounts) {
            accountToRemoveFolderFrom.revokeAllFolderPermission(folder.getInfo());
        }

        getDAOProvider().getAccountDAO().store(accounts.toArray(new Account[0]));
        sendMessageWithStatus(request, response,
                              t(request, "api.data_deleted"), 200);
    }

    /** Determine permission to change file archive */
    private AccessMode changeArchiveAccessMode() {
        // Reads the configured access mode needed to change a folder's file archive. The setting's
        // default value is passed as the fallback for fromString.
        return AccessMode.fromString(ConfigurationServerEntry.SECURITY_FOLDER_CHANGE_ARCHIVE_PERMISSION.getValue(getController()),
                                        ConfigurationServerEntry.SECURITY_FOLDER_CHANGE_ARCHIVE_PERMISSION.getDefaultValue());
    }

    /**
     * For a mounted folder, the account must be a server admin or hold the configured archive
     * permission on it. Otherwise the folder id is looked up among archived folders, which also
     * stores the archive path for purge.
     */
    public boolean purgeAllowed(HttpServletRequest request,
                                HttpServletResponse response) {
        Account account = getAccount();
        if (account == null) {
            return false;
        }
        Folder folder = getFolder(request);
        if (folder != null) {
            // Purge entire file archive
            return account.hasPermission(AdminPermission.INSTANCE)
            || account.hasPermission(FolderPermission.get(folder.getInfo(), changeArchiveAccessMode()));

        } else {
            // Purge an already deleted folder
            String folderId = getFolderID(request);
            return resolveArchivedFolder(request, folderId, account);
        }
    }

    /**
     * A blank id gives false. Admins search every archive with that id, while other accounts only
     * search archives found for their own account. The first entry whose folder id matches is
     * stored in the request and gives true.
     */
    private boolean resolveArchivedFolder(HttpServletRequest request,
                                          String folderId, Account account)
    {
        if (StringUtils.isBlank(folderId)) {
            return false;
        }
        boolean admin = account.hasPermission(AdminPermission.INSTANCE);
        Map<FolderInfo, Path> archEntries =
                admin
                ? getFolderArchiver().findAllArchives(folderId)
                : getFolderArchiver().findArchives(account, folderId);

        for (Map.Entry<FolderInfo, Path> entry : archEntries.entrySet()) {
            if (folderId.equals(entry.getKey().getId())) {
                // purgeArchivedFolder reads this attribute, so the purge handler depends on this
                // check having run earlier in the same request.
                request.setAttribute(ARCHIVED_FOLDER_PATH, entry.getValue());
                return true;
            }
        }
        return false;
    }

    // *** Purge file archive
    public void purge(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        // A mounted folder has its archive purged through the folder service. Without a mounted
        // folder, the archive found during the permission check is deleted.
        Account account = getAccount();
        Folder folder = getFolder(request);

        if (folder != null) {
            // Purge entire file archive
            purgeFileArchive(request, response, folder, account);

        } else {
            // Purge an already deleted folder
            purgeArchivedFolder(request, response, account);
        }
    }

    /**
     * Purges the whole file archive through the service responsible for the folder. A failed
     * remote call is logged and answered with 500.
     */
    private void purgeFileArchive(HttpServletRequest request,
                                  HttpServletResponse response, Folder folder,
                                  Account account) throws IOException
    {
        logAPI("FolderAPI#purge - called by [Account : %s @ %s], Folder : %s", account.getDisplayName(),
               request.getRemoteAddr(), folder);

        try {
            getFolderService(folder.getInfo()).purgeArchive(folder.getInfo());
            sendMessageWithStatus(request, response,
                                  t(request, "api.data_deleted"), StatusCode.OK);

        } catch (RemoteCallException e) {
            logAPI("Cannot purge folder %s", folder);
            sendMessageWithStatus(request, response,
                                  t(request, "api.server_error"),
                                  StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    private void purgeArchivedFolder(HttpServletRequest request,
                                     HttpServletResponse response,
                                     Account account) throws IOException
    {
        // Without the attribute set by purgeAllowed there is nothing to delete, and the reply is
        // 404.
        Path archiveToDelete = (Path) request.getAttribute(ARCHIVED_FOLDER_PATH);
        if (archiveToDelete == null) {
            notFound(request, response, "folder");
            return;
        }
        logAPI("FolderAPI#purge - called by [Account : %s @ %s], Archive : %s", account.getDisplayName(),
               request.getRemoteAddr(), archiveToDelete);

        // The archive manager reports success as a boolean, and false is answered with 500.
        if (getFolderArchiver().purgeArchive(archiveToDelete)) {
            sendMessageWithStatus(request, response,
                                  t(request, "api.data_deleted"), StatusCode.OK);
        } else {
            sendMessageWithStatus(request, response,
                                  t(request, "api.server_error"),
                                  StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * @return an instance of the folder archiver
     */
    private ArchiveManager getFolderArchiver() {
        // Resolves the archive manager from the server plugin instance for this controller on
        // every call.
        return PowerFolderServerPlugin.getInstance(
                getController()).getArchiveManager();
    }

    // *** Set versions
    public boolean setVersionsAllowed(HttpServletRequest request,
                                      HttpServletResponse response) {

        // Server admins may always change versions. Other accounts need the configured archive
        // access mode on the folder.
        Account account = getAccount();
        if (account != null && account.hasPermission(AdminPermission.INSTANCE)) {
            return true;
        }
        return isLoggedInAndHasAccess(request, changeArchiveAccessMode());
    }

    /**
     * Parses the versions parameter and sets the folder's archive mode through the folder service.
     */
    public void setVersions(HttpServletRequest request,
                              HttpServletResponse response) throws IOException {

        Folder folder = getFolder(request);
        Account account = getAccount();
        logAPI("FolderAPI#setVersions - called by [Account : %s @ %s], Folder : %s", account.getDisplayName(),
               request.getRemoteAddr(), folder);

        Integer numberOfVersions;
        try {
            // A missing value or a non-number such as "abc" makes Integer.valueOf throw, which is
            // answered with 400 naming the versions parameter.
            numberOfVersions =
                    Integer.valueOf(request.getParameter("versions"));
        } catch (RuntimeException e) {
            sendMessageWithStatus(request, response,
                                  t(request, "api.missing_parameters", "versions"), StatusCode.BAD_REQUEST);
            return;
        }

        try {
            // The count is passed unchanged to the service responsible for the folder.
            getFolderService(folder.getInfo()).setArchiveMode(folder.getInfo(),
                    numberOfVersions);
            sendMessageWithStatus(request, response,
                                  t(request, "api.data_updated"), StatusCode.OK);

        } catch (RemoteCallException e) {
            logAPI("Cannot set versions for folder %s", folder);
            sendMessageWithStatus(request, response,
                                  t(request, "api.server_error"),
                                  StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    // *** Delete folder
    public boolean deleteAllowed(HttpServletRequest request,
                                 HttpServletResponse response) {
        // Deleting needs READ_WRITE on the folder.
        return isLoggedInAndHasAccess(request, AccessMode.READ_WRITE);
    }

    /**
     * Removes the folder on this node, or on the node named by serverID. An unknown node, or a
     * node that is neither this node nor fully connected, is answered with a "server not found"
     * message and status 200.
     */
    public void delete(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        Folder folder = getFolder(request);
        Account account = getAccount();

        String serverID = request.getParameter("serverID");
        Member node = getController().getMySelf();

        if (StringUtils.isNotBlank(serverID)) {
            node = getController().getNodeManager().getNode(serverID);
        }

        if (null==node || (!node.isMySelf() && !node.isCompletelyConnected())) {
            sendMessageWithStatus(request, response,
                    t(request, API_SERVER_NOT_FOUND), StatusCode.OK);
            return;
        }

        logAPI("FolderAPI#delete - called by [Account : %s @ %s], Folder : %s",
                account.getDisplayName(), request.getRemoteAddr(), folder);

        try {
            // The removal is delegated to that node's folder service, which may be remote.
            FolderService fs = ServiceRegistry.getRemoteService(getController(),
                                                                node,
                                                                FolderService.class);

            // Data is deleted unless deleteData is exactly "0". Absent, "1" or "false" all give
            // true.
            boolean deleteData = request.getParameter("deleteData") == null ||
                    !request.getParameter("deleteData").equals("0");

            fs.removeFolder(folder.getInfo(), deleteData, true);
        } catch (RemoteCallException e) {
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }

        sendMessageWithStatus(request, response,
                t(request, "api.data_deleted"), StatusCode.OK);
    }

    // *** Block folder
    public boolean blockAllowed(HttpServletRequest request,
                                HttpServletResponse response) {
        // Blocking and unblocking are limited to server admins.
        return hasServerAdminPermission();
    }

    public void block(HttpServletRequest request,
                      HttpServletResponse response) throws IOException {
        Account account = getAccount();
        // Only works when folders are mounted dynamically. Otherwise the call ends with an error
        // message.
        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            sendError(request, response, "This call is only supported when folders.mount.dynamic=true is set in config");
            return;
        }
        String folderID = getFolderID(request);

        // Settings are looked up by folder id, so a folder that is not mounted can still be
        // blocked. An unknown id gives 404.
        FolderSettings folderSettings = fsDAO.getById(folderID);
        if(folderSettings == null) {
            sendError(request, response, "Not found", StatusCode.NOT_FOUND.getCode());
            return;
        }

        // Only top folders can be blocked
        if(folderSettings.getFolder() != null &&
           folderSettings.getFolder().isSubFolder()) {

            sendError(request, response, "Only a top folder can be blocked", StatusCode.BAD_REQUEST.getCode());
            return;
        }

        // The block is stored before unmounting, so the folder is already recorded as blocked when
        // the unmount happens.
        folderSettings.block();
        fsDAO.store(folderSettings);

        // Only a currently mounted folder resolves here and is unmounted. An unmounted one only
        // gets the stored block.
        Folder folder = getFolder(request);
        if (folder != null) {
            PowerFolderServerPlugin.getInstance(getController()).getFolderMounter()
                    .unmount(folder); // unmount this folder
        }

        logInfo(account + ": Blocked access (" + folderSettings.getBlocks() + ") to " +
                folderSettings.getFolder());

        sendMessageWithStatus(request, response, t(request, API_FOLDER_BLOCKED), StatusCode.OK);
    }

    public boolean unblockAllowed(HttpServletRequest request,
                                   HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    public void unblock(HttpServletRequest request,
                      HttpServletResponse response) throws IOException {
        Account account = getAccount();
        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            sendError(request, response, "This call is only supported when folders.mount.dynamic=true is set in config");
            return;
        }

        String folderID = getFolderID(request);

        FolderSettings folderSettings = fsDAO.getById(folderID);
        if(folderSettings == null) {
            sendError(request, response, "Not found", StatusCode.NOT_FOUND.getCode());
            return;
        }

        // Only a blocked folder is changed and stored. Unblocking an unblocked folder writes
        // nothing but gets the same success reply.
        if (folderSettings.isBlocked()) {
            folderSettings.unblock();
            fsDAO.store(folderSettings);
            logInfo(account + ": Unblocked access (" + folderSettings.getBlocks() + ") to " +
                    folderSettings.getFolder());
        }

        sendMessageWithStatus(request, response, t(request, API_FOLDER_UNBLOCKED), StatusCode.OK);
    }

    // *** Create folder
    public boolean createAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Requires an account. Without admin rights, a folder may only be created on this server
        // and without a chosen disk path.
        Account account = getAccount();

        if (null==account) {
            return false;
        }

        String serverID = request.getParameter("serverID");
        // A serverID equal to this node's id counts as not given, so naming the local server needs
        // no admin rights.
        boolean isServerIDGiven = StringUtils.isNotBlank(serverID) && !serverID.equals(getController().getMySelf().getId());
        boolean offeredPath = StringUtils.isNotBlank(request.getParameter("path"));

        // Evaluates as (no remote server and no path) or admin.
        return !isServerIDGiven && !offeredPath || account.hasPermission(AdminPermission.INSTANCE);
    }

    /**
     * Validates the request, picks the target node, rejects duplicates, creates the folder there
     * and answers 201 with the folder description. Tracking happens only after a successful reply.
     */
    public void create(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        Account account = getAccount();
        String folderName = request.getParameter("name");
        String id = request.getParameter("ID");
        String path = request.getParameter("path");
        String serverID = request.getParameter("serverID");
        String encrypted = request.getParameter("encrypted");

        RequestFolderContext ctx = RequestFolderContext.getInstanceFromRequest(request);

        // Reserved system paths and system folder ids are refused with 403 before any other check.
        if (ctx.isSystemPath(path) || ctx.isSystemFolder(id)) {
            sendMessageWithStatus(request, response,
                    t(request, "api.permission_denied"), StatusCode.FORBIDDEN);
            return;
        }

        Member node = getController().getMySelf();

        // Accounts whose subscription has no storage cannot create folders and get 400 "storage
        // exceeded". This is checked before the node lookup.
        if (!canCreatFolder(account)) {
            sendMessageWithStatus(request, response,
                                  t(request, "api.storage_exceeded"), StatusCode.BAD_REQUEST);

            return;
        }
        if(StringUtils.isNotBlank(serverID)){
            node = getController().getNodeManager().getNode(serverID);
        }

        // Same node rule as delete: the target must be this node or a fully connected one.
        if(null==node || (!node.isMySelf() && !node.isCompletelyConnected())){
            sendMessageWithStatus(request, response,
                     t(request, API_SERVER_NOT_FOUND), StatusCode.OK);
            return;
        }

        if (StringUtils.isBlank(folderName)) {
            sendMessageWithStatus(request, response,
                    t(request, "api.missing_parameters"),
                    StatusCode.BAD_REQUEST);
            return;
        }

        if(PathUtils.containsInvalidChar(folderName)) {
            sendMessageWithStatus(request, response,
                    t(request, API_ILLEGAL_CHARACTERS),
                    StatusCode.NOT_ACCEPTABLE);
            return;
        }
        // The name is trimmed only after the character check, and the trimmed name is used from
        // here on.
        folderName = folderName.trim();
        logAPI("FolderAPI#create - called by [Account : %s @ %s], Name : %s",
                account.getDisplayName(), request.getRemoteAddr(), folderName);

        // With the duplicate-avoidance setting on, an existing folder of the same name gives 409
        // along with that folder's id.
        if (ConfigurationEntry.FOLDER_CREATE_AVOID_DUPES.getValueBoolean(getController())) {
            Folder existing = getController().getFolderRepository().findExistingFolder(folderName);
            FolderInfo existingInfo = existing != null ? existing.getInfo() : null;
            if (existingInfo != null) {
                // No second folder of the same name: the existing one is named instead.
                sendMessageWithStatusAndID(request, response,
                        t(request, "api.already_exists"), existingInfo.getId(),
                        StatusCode.CONFLICT);
                return;
            }
        }

        FolderInfo foInfo;
        // A blank id makes the factory generate one. Otherwise the caller's id is used with the
        // given name.
        if (StringUtils.isBlank(id)) {
            // No id - make up
            foInfo = FolderInfoFactory.newTopFolder(folderName);
        } else {
            foInfo = FolderInfoFactory.newTopFolder(id, folderName);
        }

        try {
            logAPI("Creating folder:" + foInfo + " by " + getAccount().getUsername());
            // Boolean.parseBoolean treats only "true", in any case, as true. Anything else, or no
            // value, gives false.
            boolean createIncluded = Boolean.parseBoolean(encrypted);

            FolderService fs = ServiceRegistry.getRemoteService(getController(), node, FolderService.class);

            // Whether the folder already exists is asked locally for this node, or through the
            // remote service for another node. Either way an existing folder gives 409.
            if(node.isMySelf() ?
                   ServerFolderService.hostedOnThisService(getController(), foInfo) : fs.isHostedOnThisService(foInfo)) {
                sendMessageWithStatus(request, response,
                        t(request, "api.already_exists"), StatusCode.CONFLICT);
                return;
            }

            // The folder is created with the default sync profile and the optional path.
            fs.createFolder(foInfo, SyncProfile.getDefault(
                            getController()), path, createIncluded);

        } catch (IllegalStateException | IllegalArgumentException e) {
            // Argument or state errors from creation are answered as "already exists" with 409.
            sendMessageWithStatus(request, response,
                    t(request, "api.already_exists"), StatusCode.CONFLICT);
            return;
        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            sendMessageWithStatus(request, response,
                    t(request, API_PERMISSION_DENIED), StatusCode.FORBIDDEN);
            return;
        } catch (RemoteCallException e) {
            logWarning(foInfo + ": " + e, e);
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }

        try {
            // Reply is 201 with message, the new id, status fields and the folder description
            // under "folder".
            ServletUtils.prepareJSONResponse(response);

            // Reply new folder info.
            response.setStatus(StatusCode.CREATED.getCode());

            FolderJSONConverter folderJSONConverter =
                    new FolderJSONConverter(getController());

            Map statsMap = getDAOProvider().getFolderSettingsDAO()
                    .loadStatistics(Collections.singletonList(foInfo));

            JSONWriter jsonWriter =
                    new JSONWriter(response.getWriter()).object().key("message")
                            .value(t(request, "api.data_created"))
                            .key("id").value(foInfo.id)
                            .key("statusCode").value(StatusCode.CREATED.getCode())
                            .key("statusName").value(StatusCode.CREATED.name())
                            .key("folder");
            // The stored copy of the account is preferred for writing the description. The
            // in-memory account is used when no stored copy is found.
            Account currentAccountInfo =
                    getDAOProvider().getAccountDAO().findByOID(account.getOID());
            folderJSONConverter.writeSingle(jsonWriter, foInfo,
                    currentAccountInfo != null ? currentAccountInfo : account,
                    statsMap);
            jsonWriter.endObject();

            response.flushBuffer();

        } catch (JSONException e) {
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }

        // Reached only after the reply has been sent. Every error path above returns before it.
        AmplitudeTracker.getInstance().track(getAccount(), "folder_created");
    }

    // *** Get linked groups
    public boolean getGroupsAllowed(HttpServletRequest request,
                                    HttpServletResponse response) {
        // Reading linked groups needs READ on the folder.
        return isLoggedInAndHasAccess(request, AccessMode.READ);
    }

    public void getGroups(HttpServletRequest request,
                          HttpServletResponse response) throws IOException {
        Folder folder = getFolder(request);
        getAccount();
        logAPI("FoldersAPI#getGroups - called by [" + getAccount().getDisplayName() + " @ "
                + request.getRemoteAddr() + "] ID : " + folder.getId()
                + ", Folder Name : " + folder.getName());

        try {
            // The converter builds the group list, and sendResultSet sends it.
            sendResultSet(request, response,
                    new FolderJSONConverter(getController()).getGroups(folder.getInfo()));
        } catch (JSONException e) {
            logWarning("Failed to create JSON response for FoldersAPI#getGroups: " + e.getMessage());
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    // *** Remove folder by folder id
    public boolean removeFolderAllowed(HttpServletRequest request,
                                      HttpServletResponse response) {
        // The folder service checks the caller's rights on the folder; anonymous callers are
        // refused here.
        return isLoggedIn();
    }

    /**
     * Removes a folder by id. A blank id gives 404. leave and removePermission are true only for
     * "true" in any case, and both are passed to the folder service.
     */
    public void removeFolder(HttpServletRequest request,
                                    HttpServletResponse response) throws IOException {

        String folderID = getFolderID(request);

        if (StringUtils.isEmpty(folderID)) {
            notFound(request, response, "Folder");
            return;
        }

        // Determine FolderInfo
        FolderInfo folderInfo = getDAOProvider().getFolderInfoDAO().findByID(folderID);
        if (folderInfo == null) {
            // If the DAO has no record for the id, a folder info is built from the id alone, so
            // the service is still called.
            folderInfo = FolderInfoFactory.lookupInstance(folderID);
        }

        Account account = getAccount();

        logAPI("FoldersAPI#removeFolder - called by [Account : %s @ %s] Folder : %s", account.getDisplayName(),
                request.getRemoteAddr(), folderInfo);

        boolean undoAutoCreatePermission = "true".equalsIgnoreCase(request.getParameter("leave"));
        boolean alsoRemovePermission = "true".equalsIgnoreCase(request.getParameter("removePermission"));
        FolderService folderService = getService(FolderService.class);
        folderService.removeFolder(folderInfo, undoAutoCreatePermission, alsoRemovePermission);
        sendMessageWithStatus(request, response,
                t(request, "api.data_deleted"), StatusCode.OK);
    }

    // *** Leave folder
    public boolean leaveAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Readers may leave. Otherwise only top folders reached through navigation access qualify.
        if (isLoggedInAndHasAccess(request, AccessMode.READ)) return true;
        Folder folder = getFolder(request);
        return folder != null && folder.getInfo().isTopFolder() && hasNavigationAccess(request);
    }

    /**
     * Leaves a folder that is mounted or known only by id. A missing folder gives 404, and owners
     * are refused with 400 because they may not leave their own folder.
     */
    public void leave(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Folder folder = getFolder(request);
        FolderInfo folderInfo = folder != null ? folder.getInfo() : getDAOProvider().getFolderInfoDAO().findByID(getFolderID(request));
        Account account = getAccount();
        if (folderInfo == null) {
            notFound(request, response, "Folder");
            return;
        }
        logInfo(MessageFormat.format("FoldersAPI#leave - called by [Account : {0} @ {1}] Folder : {2}",
                account.getDisplayName(), request.getRemoteAddr(), folderInfo));
        if (account.hasOwnerPermission(folderInfo)) {
            logWarning(folderInfo + ": Owner (" + account + ") not allowed to leave folder.");
            sendMessageWithStatus(request, response,
                    t(request, API_NOT_ALLOWED),
                    StatusCode.BAD_REQUEST);
            return;
        }
        FolderService folderService = getService(FolderService.class);
        // The folder service applies the leave for the current caller.
        folderService.leaveFolder(folderInfo);
        sendMessageWithStatus(request, response,
                t(request, "api.data_deleted"), StatusCode.OK);
    }

    // *** Set base path for folder
    public boolean setBasePathAllowed(final HttpServletRequest request,
                                      final HttpServletResponse response)
    {
        // Changing a folder's disk location is limited to server admins.
        return hasServerAdminPermission();
    }

    public void setBasePath(HttpServletRequest request,
                            HttpServletResponse response) throws IOException {


        // Resolves the requested base path, cleans invalid filename characters from it, and sends
        // the request to the handler for a mounted folder or for a folder known only by id.
        String basePath = request.getParameter("basePath");

        if (StringUtils.isBlank(basePath)) {
            sendMessageWithStatus(request, response,
                                  t(request, "api.missing_parameters"), StatusCode.BAD_REQUEST);
            return;
        }

        Path path;
        // relative paths are resolved against the folders base directory
        if (basePath.startsWith("/") || basePath.startsWith("\\") || basePath.contains(":")) {
            path = Paths.get(basePath);
        } else {
            path = getController().getFolderRepository().getFoldersBasedir().resolve(basePath);
        }


        // Ensure no bad characters
        path = PathUtils.removeInvalidFilenameChars(path);

        Folder folder = getFolder(request);
        String folderId = getFolderID(request);
        // A mounted folder is moved on disk through setBasePath0. An unmounted one only has its
        // stored setting changed through setBasePath1. Neither present gives 400.
        if (folder != null) {
            setBasePath0(request, response, folder, path);
        } else if (StringUtils.isNotBlank(folderId)) {
            setBasePath1(request, response, folderId, path);
        } else {
            sendMessageWithStatus(request, response,
                    t(request, "api.missing_parameters"), StatusCode.BAD_REQUEST);
        }
    }

    public boolean getAvailableUploadStorageAllowed(HttpServletRequest request,
                               HttpServletResponse response) {
        // Needs an account. A folder that does not exist yet is allowed. Otherwise the account
        // needs write permission on the folder or on one of its sub-folders.
        Account acc = getAccount();
        if(acc == null) {
            return false;
        }
        // The folderId parameter is turned into a folder info without checking whether it is
        // blank.
        FolderInfo targetFolder = FolderInfoFactory.lookupInstance(request.getParameter("folderId"));
        if(targetFolder.getFolder(getController()) == null) {
            // Folder is not yet created.
            return true;
        }
        if(acc.hasWritePermissions(targetFolder)) {
            return true;
        }
        // Write permission on a sub-folder of the target folder is sufficient
        for(FolderInfo accFolder: acc.getFolders()) {
            // The loop only counts sub-folders whose top folder is the requested one, so write
            // access inside the folder is enough.
            if(accFolder.isSubFolder() && targetFolder.equals(accFolder.getTopFolder()) &&
               acc.hasWritePermissions(accFolder)) {

                return true;
            }
        }
        return false;
    }

    // get folders account storage info for web app
    public void getAvailableUploadStorage(
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, JSONException {

        // Reports storage counted against the folder owner: total, used and available bytes, plus
        // whether the caller owns the folder and the owner's display name.
        Account account = getAccount();
        String requestParameter = request.getParameter("folderId");
        FolderInfo targetFolder = FolderInfoFactory.lookupInstance(requestParameter);
        boolean autoMounted = getDAOProvider().getFolderSettingsDAO()
                                              .isAutoMounted(targetFolder);

        // Answers 404 when there is no account, or when the folder is neither auto-mounted nor
        // given by id.
        if (account == null || !(autoMounted || StringUtils.isNotEmpty(requestParameter))) {
            notFound(request, response, "Folder or account");
            return;
        }

        long availableStorageSize;
        AccountDetails accountDetails;
        boolean isOwner = account.hasOwnerPermission(targetFolder);
        String folderOwnerName = null;

        long totalStorage;
        long usedStorage = 0;
        // An owner sees their own subscription. Other callers see the owner's subscription, and a
        // folder with no owner yet is reported as unlimited.
        if (isOwner) {
            accountDetails = collectAccountDetails(account);
            totalStorage = account.getOSSubscription().getStorageSize();
            usedStorage = accountDetails.getSpaceUsed();
            availableStorageSize = 0;
            folderOwnerName = account.getDisplayName();

        } else {
            Account owner = getDAOProvider().getAccountDAO()
                                        .findOwnerOfFolder(targetFolder);

            // owner not yet present means available storage is unlimited
            if (owner == null) {
                // Long.MAX_VALUE marks unlimited storage. It is kept as is by the check below, and
                // the owner name stays null.
                totalStorage = Long.MAX_VALUE;
                availableStorageSize = Long.MAX_VALUE;
            } else {
                accountDetails = collectAccountDetails(owner);
                totalStorage = owner.getOSSubscription().getStorageSize();
                usedStorage += accountDetails.getSpaceUsed();
                availableStorageSize = 0;
                folderOwnerName = owner.getDisplayName();
            }
        }

        // Available space is total minus used, never below 0. For example, total 10,000,000,000
        // with used 4,000,000,000 gives 6,000,000,000, and used 12,000,000,000 gives 0.
        if(availableStorageSize != Long.MAX_VALUE) {
            availableStorageSize = Math.max(0, totalStorage - usedStorage);
        }
        JSONObject result = new JSONObject();
        // The reply keys are available, used and total bytes, the owner flag and the owner name.
        result.put("availableStorageBytes", availableStorageSize);
        result.put("usedStorageBytes", usedStorage);
        result.put("totalStorageBytes", totalStorage);
        result.put("isFolderOwner", isOwner);
        result.put("folderOwnerName", folderOwnerName);
        sendJSONObject(request, response, result);
    }

    /**
     * Logs the message and writes {"ID":..., "message":...} for the folder. A JSON error is only
     * logged at fine level.
     */
    @Deprecated
    private void sendResponse(HttpServletResponse response, FolderInfo folderInfo, String message) throws IOException
    {
        try {
            logInfo(message);
            JSONWriter writer = new JSONWriter(response.getWriter());
            writer.object();
            {
                writer.key("ID").value(folderInfo.id);
                writer.key("message").value(message);
            }
            writer.endObject();
        } catch (JSONException e) {
            // Just for debugging
            logFine("Problem sending response message '" + message + "': " + e);
        }
    }

    /**
     * Checks if the given base dir is already used by another folder.
     * @param foInfo the one that should be located there
     * @param newBaseDir the target location
     * @param repository the repository with connected folders (including this folder)
     * @return true if the given "newBaseDir" is already occupied
     */
    private boolean isLocationOccupied(FolderInfo foInfo,
                                              Path newBaseDir,
                                              FolderRepository repository) {

        // First checks stored settings for a different folder that already uses the base path,
        // then checks every mounted folder except this one for the same local base. Either match
        // logs a warning and gives true.
        FolderSettings fs =
                getDAOProvider().getFolderSettingsDAO().findByBasePath(newBaseDir.toString());
        // A stored entry for the same folder does not count as occupied.
        if(fs != null && !fs.getFolder().equals(foInfo)) {
            logWarning(
                    "Unable to move " + foInfo + " to new base dir " + newBaseDir +
                            ": Already occupied by folder " + fs.getFolder());
            return true;
        }

        // check every other mounted folder
        return repository.getFolders(true).stream().filter(f -> !f.getInfo().equals(foInfo)).anyMatch(f -> {
            boolean sameTarget = f.getLocalBase().equals(newBaseDir);
            if(sameTarget) {
                logWarning("Unable to move " + foInfo + " to new base dir " + newBaseDir +
                        ": Already occupied by folder " + f);
            }
            return sameTarget;
        });
    }

    /**
     * Moves a mounted folder in four steps: remove it from the repository, build settings for the
     * new base, create it again under a copy of its folder info, and re-add its patterns. Removal
     * happens first. Any exception is logged and gives false.
     */
    private boolean transferFolder(Folder toMove, FolderRepository fr, Path newBaseFolder) {
        try {
            fr.removeFolder(toMove, true);

            Path localCommitDir = null;
            // For folders with a commit directory, the requested path becomes the commit directory
            // and the working base becomes its ".temp-dir" child. On Windows that child gets
            // special attributes.
            if (toMove.getCommitDir() != null) {
                localCommitDir = newBaseFolder;
                newBaseFolder = newBaseFolder.resolve(".temp-dir");
                PathUtils.setAttributesOnWindows(newBaseFolder, true, true);
            }
            // The new settings carry over the sync profile, download script, versions per file,
            // pattern sync flag and sync warning time.
            de.prinonor.powerfolder.disk.FolderSettings fs2 = new de.prinonor.powerfolder.disk.FolderSettings(newBaseFolder,
                    toMove.getSyncProfile(),
                    toMove.getDownloadScript(),
                    // Preserve archive mode
                    toMove.getFileArchiver().getVersionsPerFile(),
                    toMove.isSyncPatterns(),
                    localCommitDir,
                    toMove.getSyncWarnSeconds());

            // Create the folder at the new location and copy the patterns of the old one
            toMove.getDiskItemFilter()
                    .getPatterns()
                    .forEach(fr.createFolder(
                            FolderInfoFactory.copyFrom(toMove), fs2)::addPattern);

        } catch (Exception e) {
            logWarning("Unable to move " + toMove + " to new base dir " + newBaseFolder +
                    ": " + e);
            return false;
        }
        return true;
    }

    /**
     * Returns a new TreeSet ordered by folder name. Folders the name comparator treats as equal
     * collapse into one entry.
     */
    private Set<FolderInfo> resortFolderByName(Set<FolderInfo> input) {
        // sort by folder name
        TreeSet<FolderInfo> sorted = new TreeSet<>(FolderInfoNameComparator.INSTANCE);
        sorted.addAll(input);
        return sorted;
    }

    /**
     * Searches this node's records under the file's path, recursively and including deleted
     * entries. Returns true when at least one deleted entry is found.
     */
    private boolean hasDeletedFiles(Folder folder, FileInfo fileInfo) {
        FileInfoCriteria criteria = new FileInfoCriteria();
        criteria.addMySelf(folder);
        criteria.setPath(fileInfo.getRelativeName());
        criteria.setRecursive(true);
        criteria.setIncludeDeleted(true);
        return !folder.getDAO().findFiles(criteria).stream()
                .filter(f -> f.isDeleted())
                .collect(Collectors.toList())
                .isEmpty();
    }

    /**
     * Only a subscription with a storage size above 0 allows creating folders. A size of 0 gives
     * false.
     */
    private boolean canCreatFolder(Account account) {
        return account.getOSSubscription().getStorageSize() > 0;
    }

    /**
     * Gives null without a lock, "edit" for a lock held by a server, and "locked" for any other
     * lock, the same labels getLockStatus writes.
     */
    private String getLockStatus(FileInfo fileInfo) {
        Lock lock = fileInfo.getLock(getController());
        if (lock == null) {
            return null;
        }
        return isServerLock(lock) ? "edit" : "locked";
    }

    /**
     * Changes the stored base path of a folder that is not mounted. Unknown or federation-stored
     * settings give 404 and an unchanged path gives OK. A path the storage guard refuses gives
     * 403, and an occupied path gives 409.
     */
    private void setBasePath1(HttpServletRequest request, HttpServletResponse response, String folderId, Path path) throws IOException {
        FolderSettingsDAO settingsDAO = getDAOProvider().getFolderSettingsDAO();
        FolderSettings folderSettings = settingsDAO.getById(folderId);

        if (folderSettings == null || folderSettings.isStoredInFederation()) {
            sendMessageWithStatus(request, response,
                    t(request, API_FOLDER_NOT_FOUND),
                    StatusCode.NOT_FOUND);
            return;
        }

        String storagePathAsString = folderSettings.getStoragePathAsString();
        // Compares the stored path string with the new path's string form, so only the exact same
        // spelling counts as unchanged.
        if (storagePathAsString != null && storagePathAsString
                .equals(path.toString()))
                {
            sendMessageWithStatus(request, response,
                    t(request, "api.data_unchanged"), StatusCode.OK);
            return;
        }

        if (!PowerFolderServerPlugin.getInstance(getController()).
                getStorageGuard().isBaseAllowed(
                folderSettings.getFolder(),
                path))
        {
            sendMessageWithStatus(request, response,
                    t(request,
                            "folder.unable_change_physical_path",
                            path.toString()),
                    StatusCode.FORBIDDEN);
            return;
        }

        if (isLocationOccupied(folderSettings.getFolder(), path,
                getController().getFolderRepository()))
        {
            sendMessageWithStatus(request, response,
                    t(request,
                            "folder.unable_change_physical_path",
                            path.toString()),
                    StatusCode.CONFLICT);
            return;
        }

        // Only the settings record changes here. Nothing on disk is moved for an unmounted folder.
        folderSettings.setBasePath(path.toString());
        getDAOProvider().getFolderSettingsDAO().store(folderSettings);
        sendMessageWithStatus(request, response,
                t(request, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Moves a mounted folder. An unchanged absolute location gives OK, a path the guard refuses
     * gives 403 and an occupied one gives 409. Otherwise transferFolder runs, and its failure is
     * answered with 400.
     */
    private void setBasePath0(HttpServletRequest request, HttpServletResponse response, Folder folder, Path path) throws IOException {
        //completed connected folder

        if (folder.getPhysicalDir().toAbsolutePath().toString().equals(path.toString())) {
            sendMessageWithStatus(request, response,
                    t(request, "api.data_unchanged"), StatusCode.OK);
            return;
        }

        if (!PowerFolderServerPlugin.getInstance(getController()).
                getStorageGuard().isBaseAllowed(
                folder.getInfo(),
                        path)) {
            sendMessageWithStatus(request, response,
                    t(request,
                            "folder.unable_change_physical_path",
                            path.toString()),
                    StatusCode.FORBIDDEN);
            return;
        }

        FolderRepository fr = getController().getFolderRepository();
        if(isLocationOccupied(folder.getInfo(),
                                      path,
                                      fr)) {

            sendMessageWithStatus(request, response,
                    t(request,
                            "folder.unable_change_physical_path",
                            path.toString()),
                    StatusCode.CONFLICT);
            return;
        }

        // transferFolder reports failure as false, so a move that throws is answered with 400 and
        // the path instead of an exception.
        if(transferFolder(folder, fr, path)) {
            sendMessageWithStatus(request, response,
                    t(request, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(request, response,
                    t(request,
                            "folder.unable_change_physical_path",
                            path.toString()),
                    StatusCode.BAD_REQUEST);
        }
    }

    /**
     * Builds the upload form from request parameters and writes it as JSON to lp<folder id>.json
     * in the system sub-directory, replacing any earlier form. The stored object is returned as
     * the result.
     */
    private void storeForm(final HttpServletRequest request,
                           final HttpServletResponse response) throws IOException {
        Folder folder = getFolder(request);
        Account account = getAccount();

        logAPI("FoldersAPI#storeUploadForm - called by [Account : %s : %s] Folder : %s", account.getDisplayName(),
                request.getRemoteAddr(), folder);

        String heading = request.getParameter("heading");
        String description = request.getParameter("description");
        String recipients = request.getParameter("mails");
        String password = request.getParameter("password");
        // parseBoolean makes each notify flag true only for "true" in any case.
        boolean notifyOwner = Boolean.parseBoolean(request.getParameter("notifyOwner"));
        boolean notifyAdmins = Boolean.parseBoolean(request.getParameter("notifyAdmins"));
        boolean notifyRecipients = Boolean.parseBoolean(request.getParameter("notifyAdditional"));
        String confirmationMail = "", validTillStr = "";
        validTillStr = request.getParameter("validTill");
        try {
            Path systemSubDir = folder.getSystemSubDir();
            Path jsonFilePath = systemSubDir.resolve("lp" + folder.getId() + ".json");
            // Whether the file already existed only decides whether the log says created or
            // updated.
            boolean update = Files.exists(jsonFilePath);

            // The form URL points to preparefilelink with this folder's id.
            String url = getURL("preparefilelink?folderID=" + folder.getId());

            JSONObject formAttributes = new JSONObject();

            formAttributes.put("folderID", folder.getId());
            formAttributes.put("heading", heading);
            // The description is passed through HtmlSanitizer before storing. The heading and
            // other fields are stored as sent.
            formAttributes.put("description", HtmlSanitizer.sanitize(description));
            formAttributes.put("url", url);
            formAttributes.put("mails", recipients);
            formAttributes.put("password", password);
            formAttributes.put("notifyOwner", notifyOwner);
            formAttributes.put("notifyAdmins", notifyAdmins);
            formAttributes.put("notifyAdditional", notifyRecipients);
            // The expiry is stored only when validTill is non-blank, so a form saved without it
            // never expires in getUploadForm.
            if (StringUtils.isNotBlank(validTillStr)) {
                formAttributes.put(EXPIRATION_DATE, validTillStr);
            }
            // Files.write with no options creates the file or truncates an existing one, so fields
            // left out of this request are dropped.
            Files.write(jsonFilePath, formAttributes.toString().getBytes(StandardCharsets.UTF_8));

            sendResultSet(request, response, formAttributes);

            logInfo("FoldersAPI#storeUploadForm - upload form %s by [Account: %s @ %s] for Folder: %s/%s",
                    update ? "updated" : "created", account.getDisplayName(), request.getRemoteAddr(),
                    folder.getName(), folder.getId());
        } catch (JSONException e) {
            // A JSON error is logged and answered with 500.
            logAPI("Failed to write JSON file for folder upload form. Folder: %s", folder);
            sendMessageWithStatus(request, response,
                                  t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     *
     * @param request
     * @param requestedPermission               access mode to check for
     * @return                                  true if account has access
     */
    private boolean isLoggedInAndHasAccess(HttpServletRequest request,
                                           AccessMode requestedPermission) {
        // Denies without an account, without a request path, or when the sub-directory path does
        // not match. Otherwise it checks the requested mode on the folder at the request path.
        // With dynamic mounting and no mounted folder, it falls back to the folder info stored for
        // the id.
        Account acc = getAccount();
        if (acc == null) {
            return false;
        }
        RequestFolderContext requestFolderContext =
                RequestFolderContext.getInstanceFromRequest(request);
        if (requestFolderContext.getRequestPath() == null ||
                requestFolderContext.isSubDirPathMismatch()) {
            return false;
        }

        // A mounted folder at the request path, which may be a sub-folder, decides access even
        // when a top folder was addressed.
        Folder folderFromContext = requestFolderContext.getFolderAtRequestPath();
        if (folderFromContext != null) {
            FolderPermission resolvedFolderPermission =
                    FolderPermission.get(folderFromContext.getInfo(), requestedPermission);
            return acc.hasPermission(resolvedFolderPermission);
        }

        // Only dynamic mounting allows access checks on folders that are known but not mounted.
        if(ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            FolderInfo fi = getDAOProvider().getFolderInfoDAO().findByID(
                    getFolderID(request));
            if(fi != null) {
                FolderPermission resolvedFolderPermission =
                        FolderPermission.get(fi, requestedPermission);
                return acc.hasPermission(resolvedFolderPermission);
            }
        }
        return false;
    }
}
