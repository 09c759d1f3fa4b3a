/*
 * Works out, from one HTTP request's URI and parameters, which folder, subfolder, file link, file,
 * group or office session the request names. One instance is stored as a request attribute, so the
 * values it fills in lazily (folder id, file link, file info) are resolved once and shared by
 * later calls on the same request. Most lookups start at getFolderId, which tries file links,
 * OnlyOffice sessions, WOPI tokens, API parameters and URI path segments in turn. getFolder2 then
 * mounts the folder it finds, and the path helpers derive relative paths inside it and check them.
 * Paths and folders in the system directory are refused, and each refusal is logged as a warning.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.domain.WOPIToken;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.web.routing.ReverseProxyFilter;
import de.prinonor.powerfolder.server.web.auth.AuthenticationFilter;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.server.web.api.folder.SubFolderNavigation;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class RequestFolderContext extends PFComponent {
    /**
     * Request attribute key for the cached instance; being the class name, it keeps the instance
     * apart from other attributes on the request.
     */
    private static final String CONTEXT_ATTRIBUTE_KEY = RequestFolderContext.class
        .getName();
    private static final String API_PREFIX = "api";
    private static final String WAPI_PREFIX = "wapi";
    private static final String ID_PARAM = "ID";

    /**
     * Names a directory inside the folder; its value is only used after checking it against the
     * request path.
     */
    public static final String SUB_DIR_PATH_PARAM = "subDirPath";

    private HttpServletRequest request;
    /**
     * Once this is non-blank, resolveFolderId returns it without parsing the URI again.
     */
    private String folderId;
    /**
     * Set by the first refused subDirPath, so later refusals on the same request are not logged
     * again.
     */
    private boolean refusalLogged;
    private boolean fileLinkNoticeLogged;
    private FileInfo fileInfo;
    /**
     * Tells "looked up and found nothing" apart from "not looked up yet", so a failed lookup is
     * not repeated.
     */
    private boolean fileInfoResolved;
    private FileLink fileLink;
    private boolean fileLinkResolved;

    private RequestFolderContext(Controller c, HttpServletRequest request) {
        super(c);
        this.request = request;
    }

    /**
     * Clears the folder id, file info and file link so the next calls resolve them again;
     * fileInfoResolved and the log flags keep their values.
     */
    public void reset() {
        this.folderId = null;
        this.fileInfo = null;

        this.fileLink = null;
        this.fileLinkResolved = false;
    }

    /**
     * Returns the instance cached on the request, or creates and stores one; the controller is
     * only checked when an instance is created.
     */
    public static RequestFolderContext getInstance(Controller controller,
                                                   HttpServletRequest request) {
        RequestFolderContext i = (RequestFolderContext) request
            .getAttribute(CONTEXT_ATTRIBUTE_KEY);
        if (i == null) {
            Reject
                .ifNull(controller,
                    "Controller not found on request as attribute "
                        + "SessionFilter.CONTROLLER_ATTRIBUTE_NAME");
            i = new RequestFolderContext(controller, request);
            request.setAttribute(CONTEXT_ATTRIBUTE_KEY, i);
        }
        return i;
    }

    /**
     * Works like getInstance, but takes the controller from the attribute that
     * AuthenticationFilter put on the request.
     */
    public static RequestFolderContext getInstanceFromRequest(
        HttpServletRequest request) {
        RequestFolderContext i = (RequestFolderContext) request
            .getAttribute(CONTEXT_ATTRIBUTE_KEY);
        if (i == null) {
            Controller controller = AuthenticationFilter
                .getRequestController(request);
            Reject
                .ifNull(controller,
                    "Controller not found on request as attribute "
                        + "SessionFilter.CONTROLLER_ATTRIBUTE_NAME");
            i = new RequestFolderContext(controller, request);
            request.setAttribute(CONTEXT_ATTRIBUTE_KEY, i);
        }
        return i;
    }

    /**
     * Null when there is no folder, or when a file link replaces the request path; otherwise the
     * innermost subfolder that holds the path, or the folder itself.
     */
    public final Folder getFolderAtRequestPath() {
        Folder folder = getFolder2();
        String path = folder != null ? getRequestPath() : null;
        return path != null ? resolveSubFolder(folder, path) : null;
    }

    /**
     * Like getFolderAtRequestPath, but uses the checked subDirPath, so a refused parameter yields
     * null.
     */
    public final Folder getFolderAtSubDirParam() {
        Folder folder = getFolder2();
        if (folder == null) {
            return null;
        }
        String scrubbed = getValidatedSubDirPath();
        return scrubbed != null ? resolveSubFolder(folder, scrubbed) : null;
    }

    /**
     * Falls back to the top folder when the path is blank, when subfolder sharing is turned off,
     * or when no enclosing subfolder is registered.
     */
    private Folder resolveSubFolder(Folder topFolder, String relativePath) {
        if (StringUtils.isBlank(relativePath)
            || !ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED
                .getValueBoolean(getController())) {
            return topFolder;
        }
        Folder s = getController().getFolderRepository()
            .findEnclosingSubFolder(topFolder.getInfo(), relativePath);
        return s != null ? s : topFolder;
    }

    /**
     * Returns null for a file link request, logging that once at fine level; "" for a top-level
     * API request; otherwise the normalized relative path, which normalizePath may also turn into
     * null.
     */
    public final String getRequestPath() {
        if (getFileLink() != null) {
            if (!fileLinkNoticeLogged && isFine()) {
                logFine(getRequestRelativePath() + ": No path of the "
                    + "request, a file link takes its place");
            }
            fileLinkNoticeLogged = true;
            return null;
        }
        return isTopLevelApiRequest() ? "" : PathUtils.normalizePath(
            getRequestRelativePath());
    }

    /**
     * True when subDirPath is given and differs from the request path. For file link requests the
     * answer is given without logging; otherwise the refusal is logged once.
     */
    public final boolean isSubDirPathMismatch() {
        String claimed = request.getParameter(SUB_DIR_PATH_PARAM);
        if (StringUtils.isBlank(claimed)) {
            return false;
        }
        String actual = getRequestPath();
        if (actual != null && actual.equals(PathUtils.normalizePath(claimed))) {
            return false;
        }
        if (actual == null && getFileLink() != null) {
            return true;
        }
        refuseOnce(claimed, "not the path of " + "the request");
        return true;
    }

    /**
     * @return the directory the request names in the folder: the subDirPath parameter when it
     *         lies at or below the path of the request, else the path of the request; null if
     *         the parameter is refused or a file link takes the place of the path.
     */
    public final String getValidatedSubDirPath() {
        // Example: with a request path of "docs", the claim "docs/reports" is accepted and "other"
        // is refused; with a top-level request path of "", any claim that normalizes is accepted.
        String actual = getRequestPath();
        String claimed = request.getParameter(SUB_DIR_PATH_PARAM);
        if (StringUtils.isBlank(claimed) || actual == null) {
            return actual;
        }
        String normalized = PathUtils.normalizePath(claimed);
        if (normalized == null || (!actual.isEmpty()
            && !normalized.equals(actual)
            && !normalized.startsWith(actual + '/'))) {
            refuseOnce(claimed, "not at or below " + "the path of the request");
            return null;
        }
        return normalized;
    }

    /**
     * Logs only the first refusal for this request.
     */
    private void refuseOnce(String claimed, String reason) {
        if (refusalLogged) {
            return;
        }
        refusalLogged = true;
        logRefusal(claimed, reason);
    }

    /**
     * Control characters in the client-supplied text become '?', so the text cannot split or forge
     * log lines; the session user is named, or "anonymous".
     */
    private void logRefusal(String activity, String reason) {
        Account account = WebAuth.getSessionAccount();
        logWarning(activity.replaceAll("\\p{Cntrl}",
            "?") + ": Refused for " + (account != null ? account.getUsername() : "anonymous") + ", " + reason);
    }

    /**
     * Mounts the folder through the plugin's folder mounter on every call, before the caller uses
     * it.
     */
    public final Folder getFolder2() {
        Folder folder = findFolder(getFolderId());
        if (folder != null) {
            PowerFolderServerPlugin.getInstance(getController())
                .getFolderMounter().mount(folder.getInfo());
        }
        return folder;
    }

    /**
     * For a blocked folder, returns its info from the settings or, if the settings hold none, from
     * the folder info DAO; otherwise null.
     */
    public final FolderInfo getBlockedFolderInfo() {
        String folderId = getFolderId();
        if (StringUtils.isBlank(folderId)) {
            return null;
        }
        DAOProvider provider = DAOProvider.getInstance(getController());
        FolderSettings settings = provider.getFolderSettingsDAO().getById(folderId);
        if (settings != null && settings.isBlocked()) {
            return settings.getFolder() != null
                ? settings.getFolder()
                : provider.getFolderInfoDAO().findByID(folderId);
        }
        return null;
    }

    /**
     * With no path below the folder, returns the folder only if it is itself a subfolder.
     * Otherwise it looks for a registered subfolder whose relative name equals the path. If
     * allowed, it then shares the directory as a new subfolder of the top folder.
     */
    public final Folder getSubFolder(boolean allowNonTopParent) {
        Folder parentFolder = getFolder2();
        if (parentFolder == null) {
            return null;
        }
        String path = getValidatedSubDirPath();
        if (path == null) {
            return null;
        }
        if (StringUtils.isBlank(path)) {
            return parentFolder.isSubFolder() ? parentFolder : null;
        }
        // Directories in the system directory are never returned as subfolders.
        if (isSystemPath(path)) {
            return null;
        }

        Map<DirectoryInfo, Folder> subFolders = getController().getFolderRepository()
            .getSubFolders(parentFolder);
        for (Map.Entry<DirectoryInfo, Folder> entry : subFolders
            .entrySet()) {
            // Exact match only: "docs/a" does not match a subfolder registered as "docs".
            if (path.equals(entry.getKey().getRelativeName())) {
                return entry.getValue();
            }
        }

        if (!allowNonTopParent) {
            return null;
        }
        // The directory may sit inside a deeper subfolder than parentFolder, so it is looked up in
        // the folder that encloses the checked path.
        Folder enclosingFolder = getFolderAtSubDirParam();
        if (enclosingFolder == null) {
            return null;
        }
        String relative = path;
        if (!enclosingFolder.equals(parentFolder)) {
            // The path is relative to parentFolder; relativeNameIn gives it as seen from the
            // enclosing folder, and a null result ends the lookup.
            relative = FolderInfo.relativeNameIn(enclosingFolder
                .getInfo(), parentFolder.getInfo(), path);
            if (relative == null) {
                return null;
            }
        }
        FileInfo dir = enclosingFolder.getFileInfo(relative);
        if (dir == null || !dir.isDiretory()) {
            return null;
        }

        // share is called on the top folder, so a subfolder parent is swapped for its registered
        // top folder, and the directory is mapped to a path relative to that top folder.
        Folder parent = parentFolder.isTopFolder()
            ? parentFolder
            : getController().getFolderRepository().getFolder(parentFolder
            .getInfo().getTopFolder());
        if (parent == null) {
            return null;
        }
        return parent.share(FileInfoFactory.mapToTopFolder((DirectoryInfo) dir));
    }

    /**
     * Logs the URI-to-id mapping at finer level, except for blank ids and ids starting with "[".
     */
    public final String getFolderId() {
        String s = resolveFolderId();
        if (isFiner() && StringUtils.isNotBlank(s)
            && !s.startsWith("[")) {
            logFiner(request.getRequestURI() + " => " + s);
        }
        return s;
    }

    /**
     * Order: the cached id, then the file link, the OnlyOffice session, the WOPI token, the ID
     * parameter on /api/folders, the base64 folderID on /wapi/folders, then URI segments and the
     * plain parameters.
     */
    private String resolveFolderId() {
        if (StringUtils.isNotBlank(folderId)) {
            return folderId;
        }
        if (isFileLinkRequest()) {
            FileLink fl = getFileLink();
            if (isFiner()) {
                logFiner("Got filelink: " + fileLink);
            }
            if (fl != null) {
                folderId = fl.getFolderInfo().getId();
                return folderId;
            }
        }
        if (isOnlyOfficeRequest()) {
            OnlyOfficeSession onSession = getOnlyOfficeSession();
            if (onSession != null) {
                folderId = onSession.getFolderID();
                return folderId;
            }
        }

        // The token id is not returned here; it is returned at the next blank check unless a
        // bypass path or an admin or account path returns null first.
        if (isWopiRequest()) {
            WOPIToken token = WOPIToken.resolve(getController(), request);
            folderId = token != null ? token.getFolderId() : null;
        }

        String s = request.getRequestURI();

        for (String bps : ReverseProxyFilter.bypassPaths) {
            if (s.startsWith(bps)) {
                // These paths never carry a folder id
                return null;
            }
        }
        // Admin and account pages carry no folder id, so the URI is not parsed for one.
        if (s.startsWith("/admin/log")
            || s.startsWith("/admin/dashboard")
            || s.startsWith("/admin/account")
            || s.startsWith("/admin/account.edit")
            || s.startsWith("/admin/folder")
            || s.startsWith("/admin/license")
            || s.startsWith("/admin/preferences")
            || s.startsWith("/api/accounts")
            || s.startsWith("/wapi/accounts")) {
            return null;
        }

        if (s.startsWith("/api/folders")) {
            folderId = request.getParameter(ID_PARAM);
        }

        if (StringUtils.isNotBlank(folderId)) {
            return folderId;
        }

        if (s.startsWith("/wapi/folders")) {
            // Wapi
            String base64FolderId = request.getParameter("folderID");
            if (StringUtils.isNotBlank(base64FolderId)) {
                this.folderId = VelocityTools.base64Decode(base64FolderId);
            }
        }

        if (StringUtils.isNotBlank(folderId)) {
            return folderId;
        }

        String base64FolderId = null;
        // Skips a leading "m" plus the segment after it, or a leading "api" or "wapi" plus the
        // segment after it. Example: for "/files/<token>/a.txt" the first token "files" is
        // consumed, and "<token>" is then decoded.
        StringTokenizer nizer = new StringTokenizer(s, "/");
        if (nizer.hasMoreTokens()) {
            String token = nizer.nextToken();

            // skip the token after a leading /m/
            boolean anonymous = "m".equalsIgnoreCase(token);
            if (anonymous) {
                if (nizer.hasMoreTokens()) {
                    nizer.nextToken();
                }
            }
            if (API_PREFIX.equalsIgnoreCase(token)
                || WAPI_PREFIX.equalsIgnoreCase(token)) {
                if (nizer.hasMoreTokens()) {
                    nizer.nextToken();
                }
            }
        }

        if (nizer.hasMoreTokens()) {
            String token = nizer.nextToken();
            // The "webdav" segment is consumed above. The next segment is URL-decoded and used as
            // is when the repository knows it as an id. Otherwise, if the DAO has no settings for
            // it and a user is logged in, it is matched by name among the user's folders.
            if (s.startsWith("/webdav")) {
                boolean isWebDAVFolderId;

                // check if we got a uncoded name
                String decoded;
                try {
                    decoded = URLDecoder.decode(token, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    decoded = token;
                }
                isWebDAVFolderId = getController()
                    .getFolderRepository().getFolder(decoded) != null;
                base64FolderId = isWebDAVFolderId ? decoded : null;
                if (!isWebDAVFolderId) {
                    DAOProvider provider = DAOProvider.getInstance(getController());
                    FolderInfo fInfo = provider.getFolderInfoDAO()
                        .findByID(decoded);
                    if ((fInfo != null
                        ? provider.getFolderSettingsDAO().getById(fInfo.getId())
                        : null) == null && WebAuth.getSessionAccount() != null) {
                        // Look the name up among the account's folders
                        fInfo = findFolderInfo(getController(),
                            WebAuth.getSessionAccount(), decoded);
                        base64FolderId = fInfo != null ? fInfo.getId() : null;
                    }
                }
            } else {
                base64FolderId = VelocityTools.base64DecodeFolderId(token);
            }
        }

        // Falls back to the folderID parameter, then to FolderID.
        folderId = base64FolderId;
        if (StringUtils.isBlank(folderId)) {
            folderId = request.getParameter("folderID");
        }
        if (StringUtils.isBlank(folderId)) {
            folderId = request.getParameter("FolderID");
        }
        return folderId;
    }

    /**
     * Matches a cached link, a /dl or /getlink prefix, or "/fi" anywhere in the URI, which covers
     * /api/filelink and /wapi/filelink as well.
     */
    public boolean isFileLinkRequest() {
        if (fileLink != null) {
            return true;
        }
        return request.getRequestURI().startsWith("/dl") || request
            .getRequestURI().startsWith("/getlink") || request
            .getRequestURI().contains("/fi");
    }

    /**
     * The lookup runs once per request, and a miss leaves null. Example: for "/dl/abc/file.txt",
     * p1 = 3 and p2 = 7, giving the id "abc".
     */
    public FileLink getFileLink() {
        if (fileLink != null) {
            return fileLink;
        }
        if (isFileLinkRequest() && !fileLinkResolved) {
            fileLinkResolved = true;
            String s = request.getRequestURI();
            String fileLinkId;
            if (s.startsWith("/api/filelink")) {
                fileLinkId = s.replace("/api/" + "filelink/", "");
            } else {
                int p1 = s.indexOf("/", 2);
                int p2 = s.indexOf("/", p1 + 1);
                if (p2 < 0) {
                    p2 = s.length();
                }
                fileLinkId = s.substring(p1 + 1, p2);
            }
            // Values that are not link ids, including the bare word "filelink" left by
            // "/api/filelink", are replaced by the fileLinkId or ID parameter.
            if (!IdGenerator.isFileLinkId(fileLinkId)
                || fileLinkId.equals("filelink")) {
                // fallback if filelink is given as parameter
                fileLinkId = getFileLinkIdParam();
            }
            if (!IdGenerator.isFileLinkId(fileLinkId)) {
                return null;
            }
            fileLink = DAOProvider.getInstance(getController())
                .getFileLinkDAO().findByID(fileLinkId);
        }
        return fileLink;
    }

    /**
     * Prefers fileLinkId, then ID.
     */
    private String getFileLinkIdParam() {
        String fileLinkId = request.getParameter("fileLinkId");
        if (StringUtils.isBlank(fileLinkId)) {
            fileLinkId = request.getParameter(ID_PARAM);
        }
        return fileLinkId;
    }

    /**
     * @return true for a file link API request naming a folder, whose folder must be mounted
     * before a link into it can be made.
     */
    public boolean isFileLinkMountRequest() {
        // getFolderId may itself resolve the link or parse the URI, so calling this fills the
        // cached folder id.
        String uri = request.getRequestURI();
        return (uri.startsWith("/api/filelink") || uri.startsWith("/wapi/filelink"))
            && StringUtils.isNotBlank(getFolderId());
    }

    /**
     * @return the group a group page or API request names by its groupID (or ID) parameter,
     * null for other requests.
     */
    public Group getGroup() {
        String uri = request.getRequestURI();
        if (!uri.startsWith("/groups") && !uri.startsWith("/api/groups")
            && !uri.startsWith("/wapi/groups")) {
            return null;
        }
        // Prefers groupID, then ID.
        String groupId = request.getParameter("groupID");
        if (StringUtils.isBlank(groupId)) {
            groupId = request.getParameter(ID_PARAM);
        }
        return StringUtils.isNotBlank(groupId)
            ? DAOProvider.getInstance(getController()).getGroupDAO().getById(groupId)
            : null;
    }

    public boolean isOnlyOfficeRequest() {
        return request.getRequestURI().startsWith("/onlyoffice");

    }

    public boolean isWopiRequest() {
        return request.getRequestURI().startsWith("/wopi/files");
    }

    /**
     * Looks the session up by the key at the end of the request's path info.
     */
    private OnlyOfficeSession getOnlyOfficeSession() {
        if (!isOnlyOfficeRequest()) {
            return null;
        }
        String s = extractSessionKey(request);
        return DAOProvider.getInstance(getController())
            .getOnlyOfficeSessionDAO().getById(s);
    }

    private String extractSessionKey(HttpServletRequest req) {
        // Drops the leading slash, and also the first segment when a slash follows it.
        String s = req.getPathInfo().substring(1);
        int pos = s.indexOf('/');
        if (pos > 0) {
            s = s.substring(pos + 1);
        }
        // 1/d4249704-96f8-4220-9299-b88f480c57ef => d4249704-96f8-4220-9299-b88f480c57ef
        return s;
    }

    /**
     * @return the file info from the local folder or
     * <code>null</code> if file info could not be found or not been
     * a local
     */
    public final FileInfo getLocalFileInfo() {
        // Resolves the file through getFileInfo, then asks the repository for the folder's own
        // record of that file.
        Folder folder = getFolder2();
        if (folder == null) {
            return null;
        }
        FileInfo fileInfo = getFileInfo();
        if (fileInfo == null) {
            return null;
        }
        if (fileInfo.getRelativeName().isEmpty()) {
            // The folder keeps no record of its base directory
            return folder.getBaseDirectoryInfo();
        }
        return fileInfo.getLocalFileInfo(getController().getFolderRepository());
    }

    /**
     * The request path and subDirPath are checked for the system directory before any lookup.
     * lookupFileInfo caches what it finds; a result inside the system directory is dropped and
     * marked as resolved. A null result is not marked, so the next call looks up again.
     */
    public final FileInfo getFileInfo() {
        if (fileInfo == null && !fileInfoResolved) {
            if (isSystemPath(getRequestRelativePath())
                || isSystemPath(
                    request.getParameter(SUB_DIR_PATH_PARAM))) {
                fileInfoResolved = true;
                return null;
            }
            FileInfo resolved = lookupFileInfo();
            if (resolved != null
                && isSystemPath(resolved.getRelativeName())) {
                fileInfoResolved = true;
                fileInfo = null;
                return null;
            }
            return resolved;
        }
        return fileInfo;
    }

    /**
     * @return whether the path lies in the system directory; a refusal is
     * logged if so.
     */
    public boolean isSystemPath(String path) {
        if (!PathUtils.isInSystemSubDir(path)) {
            return false;
        }
        logRefusal(path, "names the system directory");
        return true;
    }

    /**
     * @return whether the request URI or any query parameter value names
     * the system directory.
     */
    public boolean isSystemPathInRequest() {
        if (isSystemPath(request.getRequestURI())) {
            return true;
        }
        String query = request.getQueryString();
        if (StringUtils.isBlank(query)) {
            return false;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq >= 0
                && isSystemPath(decodeQueryValue(pair.substring(eq + 1)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A malformed percent escape throws IllegalArgumentException; the value is then only turned
     * from '+' into spaces.
     */
    private static String decodeQueryValue(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value.replace('+', ' ');
        }
    }

    /**
     * First phase: file link requests, whose failures are logged before the plain folder phase
     * runs. Second phase: a path inside the requested folder, whose failures are thrown as
     * RuntimeException. A link request that fits neither branch of the first phase falls through
     * to the second.
     */
    private FileInfo lookupFileInfo() {
        try {
            if (isFileLinkRequest()) {
                FileLink fileLink = getFileLink();
                if (isFiner()) {
                    logFiner("Got filelink: " + fileLink);
                }
                // The link is used as it stands when its relative name ends with the request path,
                // or when the request path ends with ".dir".
                if (fileLink != null && (linkNamesRequestPath(fileLink)
                    || isDirectoryPath(getRequestRelativePath()))) {
                    // The link itself names the requested file or directory
                    fileInfo = fileLink.getFileInfo(getController());
                    return fileInfo;
                }
                else if (StringUtils.isNotBlank(getRequestRelativePath())
                    && !isDirectoryPath(getRequestRelativePath())) {
                    // A path within the folder, possibly below the link
                    String p = getRequestRelativePath();
                    if (fileLink != null) {
                        String linkRelativeName = fileLink
                            .getRelativeName();
                        // Use the link's own path unless the request path
                        // lies at or below it
                        String np = PathUtils.normalizePath(p);
                        if (!StringUtils.isBlank(linkRelativeName)
                            && np != null
                            && !np.equals(linkRelativeName)
                            && !np.startsWith(linkRelativeName + '/')) {
                            // Example: a link to "docs/a" with a request for "docs/a/b.txt" keeps
                            // the request path; a request for "x.txt" is replaced by "docs/a".
                            p = linkRelativeName;
                        }
                    }
                    String pn = PathUtils.normalizePath(p);
                    if (pn == null) {
                        logFine("Invalid path (escape attempt) in " + "request: "
                            + request.getRequestURI());
                        return null;
                    }

                    // The folder comes from the link, or else from getFolder2, which mounts it on
                    // each of its two calls.
                    FolderInfo folderInfo = fileLink != null
                        ? fileLink.getFolderInfo()
                        : getFolder2() != null
                        ? getFolder2().getInfo()
                        : null;
                    if (folderInfo == null) {
                        logFine("Folder not found: "
                            + request.getRequestURI());
                        return null;
                    }
                    fileInfo = FileInfoFactory.lookupInstance(folderInfo, pn);
                    return fileInfo;
                }
            }
        } catch (Exception e) {
            logWarning("Problem with filelink @ "
                + request.getRequestURI() + ": " + e, e);
        }

        try {
            Folder folder = getFolder2();
            if (folder == null) {
                logFine("Folder not found: " + request.getRequestURI());
                return null;
            }
            // A top level API request (api/folders?ID=...) names the base directory
            String pn = isTopLevelApiRequest() ? "" : PathUtils.normalizePath(
                getRequestRelativePath());
            if (pn == null) {
                logFine("Invalid path (escape attempt) in " + "request: "
                    + request.getRequestURI());
                return null;
            }
            fileInfo = FileInfoFactory.lookupInstance(folder.getInfo(), pn);
            return fileInfo;
        } catch (Exception e) {
            throw new RuntimeException(
                "Problems while getting"
                    + " file for URI: " + request.getRequestURI() + ". " + e);
        }
    }

    /**
     * A suffix match: a link to "docs/report.pdf" matches the request path "report.pdf".
     */
    private boolean linkNamesRequestPath(FileLink fileLink) {
        return StringUtils.isNotBlank(fileLink.getRelativeName())
            && fileLink.getRelativeName().endsWith(getRequestRelativePath());
    }

    private boolean isDirectoryPath(String p) {
        return p.endsWith(".dir");
    }

    /**
     * Example: "api/folders" has no second '/', so it is top level; "api/folders/x" is not.
     */
    private boolean isTopLevelApiRequest() {
        String uri = request.getRequestURI();
        if (uri.startsWith("/")) {
            uri = uri.substring(1);
        }
        if (!uri.startsWith(API_PREFIX) && !uri.startsWith(WAPI_PREFIX)) {
            return false;
        }
        // top level if there is no second '/'
        return uri.indexOf('/', uri.indexOf('/') + 1) < 0;
    }

    public String getRequestRelativePath() {
        // A literal '+' becomes "%2b" so that URLDecoder keeps it as '+' instead of turning it
        // into a space.
        String requestURI = request.getRequestURI().replaceAll("\\+", "%2b");
        if (requestURI.startsWith("/")) {
            requestURI = requestURI.substring(1);
        }
        // Example: for "files/ID/a/b.txt", firstPart = 6 and start = 9, giving "a/b.txt"; for
        // "api/folders/ID/a.txt", the extra step moves firstPart to 12 and start becomes 15,
        // giving "a.txt".
        int firstPart = requestURI.indexOf('/') + 1;

        // api and wapi paths carry one more leading segment
        if (requestURI.startsWith(API_PREFIX)
            || requestURI.startsWith(WAPI_PREFIX)) {
            firstPart = requestURI.indexOf('/', firstPart + 1) + 1;
        }
        int start = requestURI.indexOf('/', firstPart + 1) + 1;
        // With no segment after the id, the path is empty.
        if (start == 0) {
            start = requestURI.length();
        }

        int end = requestURI.lastIndexOf('?');
        if (end == -1) {
            end = requestURI.length();
        }
        try {
            return URLDecoder.decode(requestURI.substring(start, end), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Meta folders and folders in the system directory are never returned.
     */
    private Folder findFolder(String folderId) {
        if (StringUtils.isBlank(folderId)) {
            return null;
        }
        if (isSystemFolder(folderId)) {
            return null;
        }
        return getController().getFolderRepository().getFolder(folderId);
    }

    /**
     * @return whether the id names a meta folder or a folder located in the
     * system directory; a refusal is logged if so.
     */
    public boolean isSystemFolder(String folderId) {
        if (StringUtils.isBlank(folderId)) {
            return false;
        }
        if (!FolderInfoFactory.lookupInstance(folderId).isMetaFolder()) {
            Folder resolved = getController().getFolderRepository().getFolder(folderId);
            FolderInfo fi = resolved != null ? resolved.getInfo() : null;
            if (fi == null || !PathUtils.isInSystemSubDir(fi.locationPath())) {
                return false;
            }
        }
        logRefusal(folderId, "a folder in the system directory");
        return true;
    }

    /**
     * Tries to find a folder by matching provided folder name with folder.getName
     * values
     */
    public static FolderInfo findFolderInfo(Controller controller,
                                            Account account, String folderX) {
        Reject.ifNull(account, "Account is null");

        folderX = folderX.replace("//", "/");
        if (folderX.endsWith("/")) {
            folderX = folderX.substring(0, folderX.length() - 1);
        }

        // Decode folder
        String base64decodedFolderX = "";
        try {
            // A value that is not valid base64 is only matched by name.
            base64decodedFolderX = Base64.decodeString(folderX);
        } catch (Exception e) {
            // ignore
        }

        // Readable folders of this server first
        for (Folder folder : controller.getFolderRepository()
            .getFolders()) {
            if (matchesFolderName(folderX, folder.getInfo())
                || folder.getId().equals(base64decodedFolderX)) {
                if (account.hasReadPermissions(folder.getInfo())) {
                    return folder.getInfo();
                }
            }
        }
        // Then the folders of the account
        for (FolderInfo foInfo : account.getFolders()) {
            if (matchesFolderName(folderX, foInfo)
                || foInfo.getId().equals(base64decodedFolderX)) {
                return foInfo;
            }
        }

        // Then the top folders of the account's subfolders
        if (SubFolderNavigation.isNavigationView(controller)) {
            for (FolderInfo foInfo : account.getFolders()) {
                FolderInfo parentInfo = foInfo.isSubFolder()
                    ? foInfo.getTopFolder() : null;
                if (parentInfo != null && (matchesFolderName(folderX, parentInfo)
                    || parentInfo.getId().equals(base64decodedFolderX))) {
                    return parentInfo;
                }
            }
        }

        return null;
    }

    /**
     * Matches on either the plain or the localized name, each trimmed.
     */
    private static boolean matchesFolderName(String name, FolderInfo folderInfo) {
        return namesMatch(name, folderInfo.getName().trim())
            || namesMatch(name, folderInfo.getLocalizedName().trim());
    }

    /**
     * Both names have '+', spaces, backslashes and "//" turned into '_', are trimmed and lose a
     * trailing slash, and are then compared ignoring case. Example: "My Docs/" matches "my_docs".
     */
    private static boolean namesMatch(String folderXName, String folderYName) {
        Reject.ifNull(folderXName, "folderXName");
        Reject.ifNull(folderYName, "folderYName");

        // Replace for x
        folderXName = StringUtils.replaceIfNecessary(folderXName, "+", "_");
        folderXName = StringUtils.replaceIfNecessary(folderXName, " ", "_");
        folderXName = StringUtils.replaceIfNecessary(folderXName, "\\", "_");
        folderXName = StringUtils.replaceIfNecessary(folderXName, "//", "_");
        folderXName = folderXName.trim();
        if (folderXName.endsWith("/")) {
            folderXName = folderXName.substring(0, folderXName.length() - 1);
        }

        // Replace for y

        folderYName = StringUtils.replaceIfNecessary(folderYName, "+", "_");
        folderYName = StringUtils.replaceIfNecessary(folderYName, " ", "_");
        folderYName = StringUtils.replaceIfNecessary(folderYName, "\\", "_");
        folderYName = StringUtils.replaceIfNecessary(folderYName, "//", "_");
        folderYName = folderYName.trim();
        if (folderYName.endsWith("/")) {
            folderYName = folderYName.substring(0, folderYName.length() - 1);
        }

        return folderXName.equalsIgnoreCase(folderYName);
    }

}
