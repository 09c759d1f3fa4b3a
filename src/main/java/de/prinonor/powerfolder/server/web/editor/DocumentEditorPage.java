/*
 * Serves the editor page for a file path. It checks the decoded file name, then picks a backend in
 * order: WOPI, if enabled and its discovery data lists the file's extension; otherwise ONLYOFFICE,
 * if enabled; otherwise a redirect to the download action. Both editor paths resolve the folder
 * and file from RequestFolderContext and combine the account's rights with rights granted by a
 * file link. They may create a missing file from a bundled template and map the file to its top
 * folder when permissions are inherited. Their results reach the editor.vm template as values put
 * into getContext().
 */
package de.prinonor.powerfolder.server.web.editor;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.domain.WOPIToken;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AnonymousAccount;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.db.FileLinkDAO;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.api.folder.GlobalFileSearch;
import de.prinonor.powerfolder.server.web.core.FileLinkPage;
import de.prinonor.powerfolder.server.web.core.PageServlet;
import de.prinonor.powerfolder.server.web.core.RequestFolderContext;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.DiscoveryItem;
import de.prinonor.powerfolder.util.OnlyOfficeLicenser;
import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.WOPIUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet to show the document editor
 */
public class DocumentEditorPage extends PageServlet {
    private static final long REFRESH_DELAY_MILLIS = 100L;
    private static final String TEMPLATE_PATH = "picasso/pages/special/editor.vm";
    /**
     * Used in two forms. It is the relative lifetime passed to WOPIToken.issue, and, added to the
     * current time, the absolute expiry stored as access_token_ttl: 10 × 3600 × 1000 = 36,000,000
     * ms.
     */
    private static final long TOKEN_TTL_MILLIS = 10L * 3600 * 1000; // 10 hours
    /**
     * Upper bound on entries in the recent-documents JSON; buildRecentDocumentsJson stops once the
     * array holds this many, after skipping the current file and unsupported extensions.
     */
    private static final int MAX_RECENT_DOCUMENTS = 10;
    /**
     * Number of recent files fetched from GlobalFileSearch before filtering, which leaves room for
     * the entries the filter drops.
     */
    private static final int RECENT_FILES_LIMIT = 100;
    /**
     * Highest counter tried by findUnusedName: candidates run from the plain name up to "name
     * (99)", and past that the plain name is returned.
     */
    private static final int MAX_NEW_FILE_ATTEMPTS = 99;
    /**
     * Query parameter read with Boolean.parseBoolean, so only "true" in any case enables it;
     * buildRedirectUrl strips it from the forwarded query.
     */
    private static final String NEW_DOCUMENT_PARAM = "newDocument";

    public DocumentEditorPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return TEMPLATE_PATH;
    }

    @Override
    public void doRequest(HttpServletRequest request,
                             HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html");
        // Validation runs before any backend is chosen, and a false result means a 406 response
        // has already been sent.
        if (!validateFileName(request, response)) {
            return;
        }

        // The extension keeps its case as written in the name, e.g. "Report.DOCX" gives "DOCX",
        // and is looked up as is in the discovery map.
        String fileName = getDocumentName(request.getRequestURI());
        String fileExtension = getFileExtension(fileName);

        boolean wopiEnabled = WOPIUtils.isEnabled(getController());
        boolean onlyOfficeEnabled = OnlyOfficeUtils.isEnabled(getController());

        if (wopiEnabled) {
            // A null discovery map disables WOPI for this request instead of throwing, so the
            // request falls through to ONLYOFFICE or the download redirect.
            Map<String, Map<String, DiscoveryItem>> filesActionsMap = PowerFolderServerPlugin.getInstance(getController()).getDiscoveryInfo().getFilesActionsMap();
            wopiEnabled = filesActionsMap != null && filesActionsMap.containsKey(fileExtension);
        }

        // WOPI takes precedence over ONLYOFFICE when both are enabled and the extension is listed;
        // an unreachable editor server yields 503 rather than a fallback to another backend.
        if (wopiEnabled) {
            if (!WOPIUtils.isReachable(getController())) {
                logWarning("WOPI server not reachable at " + WOPIUtils.getURL(getController())
                        + ". Refusing to open document: " + fileName
                        + " (Account: " + getAccount() + ")");
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                        "Document editing is temporarily unavailable. The editor server is not reachable.");
                return;
            }
            openWopiEditor(request, response);
            if (!response.isCommitted()) {
                AmplitudeTracker.getInstance().track(getAccount(), "file_opened");
            }
        } else if (onlyOfficeEnabled) {
            if (!OnlyOfficeUtils.isReachable(getController())) {
                logWarning("ONLYOFFICE server not reachable at "
                        + OnlyOfficeUtils.getURL(getController())
                        + ". Refusing to open document: " + fileName
                        + " (Account: " + getAccount() + ")");
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                        "Document editing is temporarily unavailable. The editor server is not reachable.");
                return;
            }
            openOnlyOffice(request, response);

            // A committed response means openOnlyOffice already sent an error or redirect, so the
            // event is tracked only when the editor page is about to render.
            if (!response.isCommitted()) {
                AmplitudeTracker.getInstance().track(getAccount(), "file_opened");
            }
        } else {
            // Without an editor the file is downloaded; inline=true is joined with & or ?, e.g.
            // ".../download?x=1" becomes ".../download?x=1&inline=true".
            String contextURL = getURL(ServletUtils.getActionPath(request, "download"));
            if (isInlineViewable(fileExtension)) {
                contextURL += (contextURL.contains("?") ? "&" : "?");
                contextURL += "inline=true";
            }
            response.sendRedirect(contextURL);
        }
    }

    /**
     * Validates the filename before editing
     *
     * @return true if valid
     */
    private boolean validateFileName(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Decodes the name with the same getDocumentName used later, so the check covers exactly
        // the name that is looked up or created.
        String fileName = getDocumentName(request.getRequestURI());
        boolean isValidFileName = !PathUtils.containsInvalidChar(fileName);
         if (!isValidFileName) {
             logWarning(fileName + ": Invalid file name for a document");
             response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE,
                     t(request, "notification_error_illegal_chars"));
         }
         return isValidFileName;
    }

    /**
     * Resolves the target file (creating it from a template if needed), permission-checks it against
     * the target folder, mints a wopi access token and prepares the iframe action URL.
     */
    private void openWopiEditor(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Callers who are not logged in get an AnonymousAccount, so the permission checks below
        // never see null; such an account reaches the editor only if a file link grants read.
        Account account = currentAccount();
        String fileName = getDocumentName(request.getRequestURI());

        Folder requestFolder = getRequestFolder(request, response);
        if (requestFolder == null) {
            return;
        }

        RequestFolderContext context = RequestFolderContext.getInstanceFromRequest(request);
        FileInfo requestFileInfo = context.getFileInfo();
        FileLink fileLink = findFileLink(request, requestFileInfo);
        // When the context has no FileInfo, one is looked up from the request's relative path, so
        // permissions can still be checked against that path.
        FileInfo requestedFileInfo = (requestFileInfo != null)
                ? requestFileInfo
                : FileInfoFactory.lookupInstance(requestFolder.getInfo(), context.getRequestRelativePath());
        String relativePath = requestedFileInfo.getRelativeName();

        // Account rights and link rights are OR-combined: either source alone is enough to read or
        // to write.
        boolean canRead = account.hasReadPermissions(requestFolder.getInfo(), relativePath);
        boolean canWrite = account.hasWritePermissions(requestFolder.getInfo(), relativePath);

        // Kept separately because a link goes into the token only when it grants read; otherwise
        // null is passed.
        boolean fileLinkAllowsRead = false;
        if (fileLink != null) {
            String secret = ServletUtils.getLinkSecret(request);
            // Reading through a link needs its password too, as on the link page.
            fileLinkAllowsRead = FileLinkPage.admits(getController(), fileLink, request)
                && fileLink.hasReadPermissions(getController(), requestedFileInfo, secret);
            canRead |= fileLinkAllowsRead;
            canWrite |= fileLink.hasWritePermissions(getController(), requestedFileInfo, secret);
        }

        // Read-only mode revokes editing
        boolean readOnly = WOPIUtils.isReadOnly(getController());
        if (readOnly) {
            canWrite = false;
        }

        // Read permission is checked before resolveOrCreateFile, so a refused request never leaves
        // a new file on disk.
        if (!canRead) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // In read-only mode a missing file cannot be created from a template, so the request ends
        // with 403 instead of reaching resolveOrCreateFile.
        if (readOnly
                && findExistingFile(requestFolder, requestFileInfo, fileName) == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "The document server is read-only");
            return;
        }

        // May create the file, and throws SecurityException when the account itself lacks write
        // permission on the parent directory; that check does not consult link rights.
        FileInfo fileInfo = resolveOrCreateFile(requestFolder, requestFileInfo, fileName, account);
        // A null result means a 404 has already been sent, so the method only returns.
        Folder rootFolder = resolveTopFolder(requestFolder, response);
        if (rootFolder == null) {
            return;
        }
        // The token names the file relative to the resolved root folder, matching the rootFolder
        // id passed alongside it.
        FileInfo rootFileInfo = FileInfoFactory.mapToTopFolder(fileInfo);

        // A token needs an owner: either a valid account, whose OID is passed, or a link granting
        // read. With neither, the request ends with 403.
        if (!account.isValid() && !fileLinkAllowsRead) {
            logWarning(rootFileInfo + ": Unable to open in the WOPI editor. "
                    + "Neither an account nor a link grants it");
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Absolute expiry in epoch milliseconds for the template, while issue() receives the
        // relative TOKEN_TTL_MILLIS.
        long accessTokenTTL = System.currentTimeMillis() + TOKEN_TTL_MILLIS;
        String accessTokenValue;
        try {
            // An IllegalArgumentException from issue is logged with its message and reported to
            // the client as a too-long file name with 400.
            accessTokenValue = WOPIToken.issue(
                getController(),
                account.isValid() ? account.getOID() : null,
                fileLinkAllowsRead ? fileLink : null,
                rootFolder.getId(),
                rootFileInfo.getRelativeName(),
                canWrite,
                TOKEN_TTL_MILLIS
            );
        } catch (IllegalArgumentException e) {
            logWarning(rootFileInfo + ": Unable to open in the WOPI editor. " + e.getMessage());
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "The file name is too long for the editor");
            return;
        }

        // The full token value goes into the template as access_token, while only its extracted id
        // becomes the WOPISrc path segment via putActionUrl.
        putAccessToken(accessTokenValue, accessTokenTTL);
        // canWrite selects between the edit and view actions; if discovery has no entry for the
        // extension, the action and therefore actionUrl are null.
        DiscoveryItem action = findDiscoveryItem(request, rootFolder, fileName, canWrite);
        putActionUrl(action, Token.extractId(accessTokenValue));
    }

    private FileLink findFileLink(HttpServletRequest request, FileInfo requestFileInfo) {
        // Plain folder requests never consult the link DAO; only a file-link request or a
        // fileLinkId parameter triggers the lookup.
        if (hasFileLinkRequest(request)) {
            return lookupFileLink(requestFileInfo, request);
        }
        return null;
    }

    private FileLink lookupFileLink(FileInfo fileInfo, HttpServletRequest request) {
        FileLinkDAO fileLinkDAO = getDAOProvider().getFileLinkDAO();
        // The link found for the file wins; the fileLinkId parameter is only a fallback when no
        // link exists for the file itself.
        FileLink fileLink = fileLinkDAO.findByFileInfo(fileInfo);

        if (Objects.isNull(fileLink) && Objects.nonNull(request.getParameter("fileLinkId"))) {
            fileLink = fileLinkDAO.findByID(request.getParameter("fileLinkId"));
        }
        return fileLink;
    }

    private boolean hasFileLinkRequest(HttpServletRequest request) {
        return RequestFolderContext.getInstanceFromRequest(request).isFileLinkRequest()
                || Objects.nonNull(request.getParameter("fileLinkId"));
    }

    /** Returns the current account or anonymous if not logged in */
    private Account currentAccount() {
        Account account = getAccount();
        return account != null ? account : new AnonymousAccount();
    }

    /**
     * Takes the last path element of the raw URI, trims it, URL-decodes it as UTF-8 and cuts again
     * after the last slash. An encoded %2F therefore also acts as a separator: "My%20Doc%2Fx.docx"
     * decodes to "My Doc/x.docx" and yields "x.docx". URLDecoder also turns '+' into a space.
     */
    static String getDocumentName(String uriPath) {
        Path path = Paths.get(uriPath);
        String rawName = path.getFileName().toString().trim();
        String decoded = URLDecoder.decode(rawName, StandardCharsets.UTF_8);
        return decoded.substring(decoded.lastIndexOf('/') + 1);
    }

    /**
     * Text after the last dot, case preserved: "a.tar.gz" gives "gz", "README" gives "" and
     * ".docx" gives "docx".
     */
    private String getFileExtension(String fileName) {
        int index = fileName.lastIndexOf(".");
        return index != -1 ? fileName.substring(index + 1) : "";
    }

    /**
     * Decides whether download redirects get inline=true: true if either the browser or the
     * gallery viewer handles the extension.
     */
    private boolean isInlineViewable(String fileExtension) {
        return InlineViewProvider.BROWSER.handlesExtension(fileExtension, getController()) ||
               InlineViewProvider.GALLERY.handlesExtension(fileExtension, getController());
    }

    private Folder getRequestFolder(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Sends 404 itself when the context has no folder; callers return on null without writing
        // anything else.
        Folder folder = RequestFolderContext.getInstanceFromRequest(request).getFolder2();
        if (folder == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        return folder;
    }

    /**
     * Returns the FileInfo of the target file, creating an empty file from a resource template
     * when no such file exists yet.
     */
    private FileInfo resolveOrCreateFile(Folder folder, FileInfo requestFileInfo, String fileName, Account account) throws IOException {
        // An existing file is returned untouched. For a new file the parent is the requested
        // file's directory or, without one, the folder's base directory. The steps then run in
        // order: build the FileInfo, write the template only when nothing is on disk, set the
        // modified time to now, and finally scanChangedFile so the folder picks up the file.
        Reject.ifNull(folder, "Folder");
        FileInfo fileInfo = findExistingFile(folder, requestFileInfo, fileName);
        if (fileInfo == null) {
            DirectoryInfo parentDir = null != requestFileInfo
                ? requestFileInfo.getDirectory()
                : folder.getBaseDirectoryInfo();

            if (!account.hasWritePermissions(folder.getInfo(), parentDir.getRelativeName())) {
                throw new de.prinonor.powerfolder.security.SecurityException("Permission denied for "
                        + account.getUsername());
            }

            String basePath = Util.removeLastSlashFromURI(parentDir.getRelativeName());
            // A blank basePath at the root keeps the prefix empty, so the name never gets a
            // leading slash: "docs" gives "docs/Plan.docx", and the root gives "Plan.docx".
            String prefix = StringUtils.isNotBlank(basePath) ? (basePath + "/") : basePath;

            fileInfo = createFileInfo(folder, prefix + fileName, account);
            if (!Files.exists(fileInfo.getDiskFile(getController().getFolderRepository()))) {
                createNewFile(fileInfo.getDiskFile(getController().getFolderRepository()));
            }
            touchFile(fileInfo.getDiskFile(getController().getFolderRepository()));
            folder.scanChangedFile(fileInfo);
        }
        return fileInfo;
    }

    private FileInfo findExistingFile(Folder folder, FileInfo parentFileInfo, String fileName) {
        String basePath = getParentPathPrefix(parentFileInfo, folder);
        // Existence is tested on disk with Files.exists, so a file present on disk counts even
        // before a scan has registered it.
        FileInfo candidate = FileInfoFactory.lookupInstance(folder.getInfo(), basePath + fileName);
        return Files.exists(candidate.getDiskFile(getController().getFolderRepository()))
            ? candidate : null;
    }

    /**
     * Returns the parent directory prefix (relative, trailing slash, or empty string for folder root)
     */
    private String getParentPathPrefix(FileInfo parentFileInfo, Folder folder)  {
        // Example: a requested file "docs/a.docx" has directory "docs", giving "docs/"; a blank
        // directory path gives "".
        String parentRelativePath = (parentFileInfo != null)
            ? Util.removeLastSlashFromURI(parentFileInfo.getDirectory().getRelativeName())
            : folder.getBaseDirectoryInfo().getRelativeName();
        return StringUtils.isNotBlank(parentRelativePath) ? (parentRelativePath + "/") : "";
    }

    private FileInfo createFileInfo(Folder folder, String fullPath, Account account) {
        // The looked-up FileInfo supplies the disk location, OID, hashes and tags; the new entry
        // adds the local member's info and the account's info.
        FileInfo templateInfo = FileInfoFactory.lookupInstance(folder.getInfo(), fullPath);
        return FileInfoFactory.newFile(folder, templateInfo.getDiskFile(getController().getFolderRepository()),
                templateInfo.getOID(), getController().getMySelf().getInfo(),
                account.createInfo(), templateInfo.getHashes(), false, templateInfo.getTags());
    }

    /** Copies the bundled template for the file extension to the target path; falls back to an empty file. */
    private void createNewFile(Path filePath) throws IOException {
        // The template resource is named after the lower-cased extension: "Plan.XLSX" reads
        // "documents/new.xlsx".
        Util.copyResourceTo("documents/new." + getFileExtension(filePath.getFileName().toString()).toLowerCase(),
            null, filePath, false, false);
        if (!Files.exists(filePath)) {
            Files.createFile(filePath);
        }
    }

    private void touchFile(Path filePath) throws IOException {
        // Called after any template copy and before scanChangedFile, so the new file carries the
        // current time.
        Files.setLastModifiedTime(filePath, FileTime.fromMillis(System.currentTimeMillis()));
    }

    /**
     * Returns the top-level folder in case inheritance applies, otherwise the given folder itself.
     * Returns null after sending a 404 response when the top folder is unavailable.
     */
    private Folder resolveTopFolder(Folder folder, HttpServletResponse response) throws IOException {
        // Only subfolders that inherit permissions are mapped upward; a subfolder with its own
        // permissions is used as is.
        if (folder.isSubFolder() && folder.getInfo().inheritsPermissions()) {
            Folder topFolder = folder.getTopFolder();
            if (topFolder == null) {
                logWarning("Folder " + folder.getInfo() + " is a subfolder of " + folder.getInfo().getTopFolder() + ", but the top folder is unavailable.");
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return null;
            }
            return topFolder;
        }
        return folder;
    }

    private DiscoveryItem findDiscoveryItem(HttpServletRequest request, Folder folder, String filename, boolean allowFileEdit) {
        // Chooses among four action entries: edit or mobileEdit only when the caller may write and
        // the map holds a non-null edit entry, otherwise view or mobileView; mobile requests are
        // detected by ServletUtils.isMobile.
        Map<String, Map<String, DiscoveryItem>> filesActionsMap = PowerFolderServerPlugin.getInstance(getController()).getDiscoveryInfo().getFilesActionsMap();
        String fileExtension = getFileExtension(filename);
        if (filesActionsMap.containsKey(fileExtension)) {
            Map<String, DiscoveryItem> map = filesActionsMap.get(fileExtension);
            boolean supportFileEdit = map.containsKey("edit") && Objects.nonNull(map.get("edit"));
            if (ServletUtils.isMobile(request)) {
                return allowFileEdit && supportFileEdit ? map.get("mobileEdit") : map.get("mobileView");
            } else {
                return allowFileEdit && supportFileEdit ? map.get("edit") : map.get("view");
            }
        }
        return null;
    }

    private void putAccessToken(String accessTokenValue, long ttl) {
        getContext().put("access_token", accessTokenValue);
        // The value stored is the absolute expiry computed by the caller, not a duration.
        getContext().put("access_token_ttl", ttl);
    }

    private void putActionUrl(DiscoveryItem action, String wopiSrcValue) {
        getContext().put("actionUrl", buildActionUrl(action, wopiSrcValue));
    }

    /**
     * Creates actionUrl by combining the urlsrc value from wopi discoveryInfo
     * and sets the URL parameters
     */
    public String buildActionUrl(DiscoveryItem action, String wopiSrcValue) {
        // Keeps urlSrc up to and including its first '?' and rebuilds the query from
        // createUrlParams, so of urlSrc's own parameters only mobile=1 is carried over. If urlSrc
        // has no '?', indexOf gives -1 and the prefix is empty. A null action gives a null result.
        String actionUrl = null;
        if (action != null) {
            String urlSrc = action.getActionUrlSrc();
            actionUrl = urlSrc.substring(0, urlSrc.indexOf('?') + 1);
            Map<String, String> urlParams = createUrlParams(wopiSrcValue);
            if (urlSrc.contains("mobile=1")) {
                urlParams.put("mobile", "1");
            }
            // Entries created with null values are dropped here, leaving WOPISrc, ui and possibly
            // mobile. HashMap iteration has no fixed order, so the parameter order in the URL is
            // not guaranteed.
            urlParams.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue().isEmpty());
            StringBuilder sb = new StringBuilder(actionUrl);
            for (Map.Entry<String, String> entry : urlParams.entrySet()) {
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
            int len = sb.length();
            if (len >= 1 && sb.substring(len - 1).equals("&")) {
                // remove the trailing "&"
                sb.delete(len - 1, len);
            }
            // build the final actionUrl
            actionUrl = sb.toString();
        }
        return actionUrl;
    }

    /**
     * Creates values for url params
     */
    private Map<String, String> createUrlParams(String wopiSrcValue) {
        Map<String, String> params = new HashMap<>();
        params.put("rs", null);
        params.put("dchat", null);
        params.put("embed", null);
        params.put("fs", null);
        params.put("hid", null);
        params.put("rec", null);
        params.put("sc", null);
        params.put("thm", null);
        // WOPISrc points at this server's /wopi/files/<token id> under the configured
        // WEB_BASE_URL; the keys set to null above are all removed by buildActionUrl.
        params.put("WOPISrc", getWebBaseUrl() + "/wopi/files/" + wopiSrcValue);
        params.put("ui", "en");
        return params;
    }

    private String getWebBaseUrl() {
        return ConfigurationServerEntry.WEB_BASE_URL.getValue(getController());
    }

    private void openOnlyOffice(HttpServletRequest request,
                                HttpServletResponse response)
            throws IOException {
        // The extension is taken before the name is cut to its base: "Budget.xls" gives "xls" and
        // "Budget". The editor works on the native extension from getNativeExtension, so the
        // resolved file may carry a different extension than the one requested.
        response.setContentType("text/html");

        Account account = currentAccount();
        String fileName = getDocumentName(request.getRequestURI());
        String fileExtension = getFileExtension(fileName);
        if (fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.lastIndexOf('.'));
        }
        // Support for the extension is checked here as well; anything ONLYOFFICE does not handle
        // falls back to a download redirect.
        if (OnlyOfficeUtils.isEnabled(getController())
            && InlineViewProvider.ONLYOFFICE.handlesExtension(fileExtension, getController())) {

            String extension = OnlyOfficeUtils.getNativeExtension(fileExtension);
            prepareOnlyOfficeEditor(request, response, account, fileName, extension);

        } else {
            // The fallback requires login. Federated accounts are redirected to their own server's
            // download action, without the inline flag.
            requiresLogin();
            String contextURL = "";
            if (account.isFederatedAccount()) {
                contextURL = account.getServer().getURL(ServletUtils.getActionPath(request, "download"));
            } else {
                contextURL = getURL(ServletUtils.getActionPath(request, "download"));
                if (isInlineViewable(fileExtension)) {
                    contextURL += (contextURL.contains("?") ? "&" : "?");
                    contextURL += "inline=true";
                }
            }
            response.sendRedirect(contextURL);
        }
        response.addHeader("Access-Control-Allow-Headers", "*");
    }

    /**
     * Resolves the target OnlyOffice-native file in the directory of the requested file,
     * creating it from a template if it does not exist yet.
     *
     * @return the FileInfo, or null if the file does not exist and the document server is read-only
     *         or the file could not be created.
     */
    private FileInfo resolveOnlyOfficeFile(Folder folder, FileInfo parentFileInfo, String fileName, String extension, Account account) {
        // The target is prefix + base name + '.' + native extension. An existing disk file is
        // returned even in read-only mode or without write permission, so viewing stays possible.
        Reject.ifNull(folder, "Folder");
        FileInfo parentDir = null != parentFileInfo
            ? parentFileInfo.getDirectory()
            : folder.getBaseDirectoryInfo();
        String basePath = Util.removeLastSlashFromURI(parentDir.getRelativeName());
        String prefix = StringUtils.isNotBlank(basePath) ? (basePath + "/") : basePath;

        FileInfo fileInfo = FileInfoFactory.lookupInstance(
                folder.getInfo(), prefix + fileName + '.' + extension);
        Path file = fileInfo.getDiskFile(getController().getFolderRepository());
        if (Files.exists(file)) {
            return fileInfo;
        }

        // Read-only mode returns null before the write check, which the caller turns into 403
        // rather than a thrown SecurityException.
        if (OnlyOfficeUtils.isReadOnly(getController())) {
            return null;
        }
        // Write permission is checked on the parent directory, not on the new file; a failure
        // throws SecurityException out of prepareOnlyOfficeEditor.
        if (!account.hasWritePermissions(folder.getInfo(), parentDir.getRelativeName())) {
            throw new de.prinonor.powerfolder.security.SecurityException("Permission denied for "
                    + account.getUsername());
        }

        // The new FileInfo is built before the template is copied, but it is registered with
        // scanChangedFile only after the disk file exists and has been touched.
        FileInfo newFileInfo = FileInfoFactory.newFile(folder, file,
                fileInfo.getOID(), getController().getMySelf().getInfo(),
                account.createInfo(), fileInfo.getHashes(), false,
                fileInfo.getTags());

        // Copy a template document to the new file
        Util.copyResourceTo("documents/new." + extension.toLowerCase(), null, file, false, false);
        // If no template was copied, an empty file is created instead. An IOException while
        // creating or touching the file is logged and returns null, which the caller reports as
        // 404.
        try {
            if (!Files.exists(file)) {
                Files.createFile(file);
            }
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis()));
        } catch (IOException ex) {
            logWarning(folder + ": Unable to create new file " + fileInfo + ". " + ex);
            return null;
        }
        folder.scanChangedFile(newFileInfo);
        return newFileInfo;
    }

    private void prepareOnlyOfficeEditor(HttpServletRequest request, HttpServletResponse response,
                                         Account account, String fileName, String extension)
            throws IOException {
        // Update the OnlyOffice license file in the background
        if (account.isValid()) {
            // Only valid accounts trigger the licence update; the task is handed to the IO
            // provider and not awaited here.
            getController().getIOProvider().startIO(
                    () -> new OnlyOfficeLicenser(getController()).updateOnlyOfficeLicenseFile(account));
        }

        RequestFolderContext context = RequestFolderContext.getInstanceFromRequest(request);
        Folder folder = context.getFolder2();
        FileInfo requestFileInfo = context.getFileInfo();
        if (folder == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Permission resolution mirrors openWopiEditor: account rights are OR-combined with
        // file-link rights.
        FileLink fileLink = findFileLink(request, requestFileInfo);
        FileInfo requestedFileInfo = (requestFileInfo != null)
                ? requestFileInfo
                : FileInfoFactory.lookupInstance(
                        folder.getInfo(), context.getRequestRelativePath()
                );
        String relativePath = requestedFileInfo.getRelativeName();

        boolean canRead = account.hasReadPermissions(folder.getInfo(), relativePath);
        boolean canWrite = account.hasWritePermissions(folder.getInfo(), relativePath);
        if (fileLink != null) {
            String secret = ServletUtils.getLinkSecret(request);
            canRead |= FileLinkPage.admits(getController(), fileLink, request)
                && fileLink.hasReadPermissions(getController(), requestedFileInfo, secret);
            canWrite |= fileLink.hasWritePermissions(getController(), requestedFileInfo, secret);
            // A link whose download limit is zero hides the download option; without a link
            // downloads are allowed unless restricted just below.
            getContext().put("fileDownload", fileLink.getMaxDownloads() != 0);
        } else {
            getContext().put("fileDownload", true);
        }

        boolean isWebDAVRequest = ServletUtils.isWebDAVRequest(request);
        // A WebDAV request carrying a Token parameter counts as a shared URL. Like a restricted
        // download, it forces fileDownload to false, overriding any value from the link.
        boolean isSharedURL = isWebDAVRequest && request.getParameter("Token") != null;
        if (ServletUtils.isDownloadRestricted(request) || isSharedURL) {
            getContext().put("fileDownload", false);
        }

        // Read-only mode revokes editing
        if (OnlyOfficeUtils.isReadOnly(getController())) {
            canWrite = false;
        }
        // 403 is sent before any file is resolved or created.
        if (!canRead) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Check if the new document name has already been used and, if so, change the filename
        boolean isNewDoc = Boolean.parseBoolean(request.getParameter(NEW_DOCUMENT_PARAM));
        // Only new-document requests get a unique name. For example, if "Doc.docx" and "Doc
        // (2).docx" exist, the new file is "Doc (3).docx". Other requests use the name as given,
        // creating the file if it is missing.
        String newName = isNewDoc ? findUnusedName(folder, requestFileInfo, fileName, extension) : fileName;

        FileInfo fileInfo = resolveOnlyOfficeFile(folder, requestFileInfo, newName, extension, account);
        // Null means either read-only mode with no existing file, or a failed create; read-only
        // mode is checked again to choose 403 over 404.
        if (null == fileInfo) {
            if (OnlyOfficeUtils.isReadOnly(getController())) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                        "The document server is read-only");
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
            return;
        }

        Folder rootFolder = resolveTopFolder(folder, response);
        if (rootFolder == null) {
            return;
        }
        FileInfo rootFileInfo = FileInfoFactory.mapToTopFolder(fileInfo);

        // Files with unique names are not opened yet. Add request parameters and redirect the user
        if (isNewDoc) {
            // The browser is sent to the file's /open URL without newDocument, so the follow-up
            // request opens the now existing file instead of creating another numbered copy.
            response.sendRedirect(buildRedirectUrl(request, rootFileInfo));
            return;
        }

        // Editor session for the file
        OnlyOfficeSession.Type sessionType = canWrite
                ? OnlyOfficeSession.Type.COLLABORATIVE_EDIT
                : OnlyOfficeSession.Type.USER_VIEW;
        // canWrite already includes link rights and the read-only override, so a read-only server
        // always gets a USER_VIEW session.
        OnlyOfficeSession session = getDAOProvider().getOnlyOfficeSessionDAO()
                .createSession(sessionType, account, rootFileInfo);

        // Passing required data to the template
        if (account.isFederatedAccount()) {
            // Federated accounts get their home server's web URL as baseURL, plus the CSRF and
            // federation tokens; for other accounts ooBackendUrl uses whatever baseURL the context
            // already holds.
            getContext().put("baseURL", account.getServer().getWebUrl());
            getContext().put("CSRFToken", request.getParameter("CSRFToken"));
            getContext().put("federatedToken", request.getHeader("Token"));
        }
        getContext().put("token", request.getParameter("Token"));
        getContext().put("provider", "OnlyOffice");
        getContext().put("ooSessionId", session.getId());
        getContext().put("ooSessionTimeout", OnlyOfficeUtils.getSessionTimeout(getController()));
        getContext().put("ooUrl", OnlyOfficeUtils.getURL(getController(), account));
        // Format: <baseURL>/onlyoffice/<base64 root folder id>/<session id>.
        String ooBackendUrl = String.format("%s/onlyoffice/%s/%s",
            getContext().get("baseURL"),
            VelocityTools.base64Encode(rootFolder.getId()),
            session.getId());
        getContext().put("ooBackendUrl", ooBackendUrl);
        getContext().put("ooEditorMode", session.getType().toString());
        getContext().put("ooShowTrackedChanges", OnlyOfficeUtils.showTrackedChanges(getController()));
        getContext().put("fileEdit", canWrite);

        // Item menu functions. Only for registered users
        getContext().put("account", account);
        getContext().put("fileName", rootFileInfo.getFilenameOnly());
        getContext().put("fileExt", extension);
        // Avatar
        String ooUserImage = "";
        // Create button
        String ooCreateUrl = "";
        String ooVersionsUrl = "";
        String ooRecent = "[]";
        String ooSharingSettings = "[]";
        String ooShareUrl = "";
        // The avatar, recent list, sharing list, share link, create link and versions link are
        // built only for valid local accounts; others keep the empty defaults "" and "[]". The
        // share link needs admin permission on the folder, while create and versions need write.
        if (account.isValid() && !account.isFederatedAccount()) {
            ooUserImage = getURL("/avatars/" + account.getOID());
            ooRecent = buildRecentDocumentsJson(account, rootFileInfo);
            ooSharingSettings = buildSharingSettingsJson(rootFileInfo);
            if (account.hasPermission(FolderPermission.admin(rootFileInfo.getFolderInfo()))) {
                ooShareUrl = buildShareUrl(rootFileInfo);
            }
            if (canWrite) {
                ooCreateUrl = buildCreateUrl(rootFileInfo);
                String folderId = VelocityTools.base64Encode(rootFileInfo.getFolderInfo().id);
                String relPath = VelocityTools.URLEncode(rootFileInfo.getRelativeName());
                ooVersionsUrl = getURL("/wapi/files/" + folderId + "/" + relPath);
            }
        }
        getContext().put("ooUserImage", ooUserImage);
        getContext().put("ooCreateUrl", ooCreateUrl);
        getContext().put("ooVersionsUrl", ooVersionsUrl);
        getContext().put("ooRecent", ooRecent);
        getContext().put("ooSharingSettings", ooSharingSettings);
        getContext().put("ooShareUrl", ooShareUrl);
        FileInfo version = rootFileInfo;
        // The local FileInfo from the folder repository is preferred for describing the current
        // version; the mapped FileInfo is used when none is known.
        FileInfo versionedFileInfo = version.getLocalFileInfo(getController().getFolderRepository());
        if (versionedFileInfo != null) {
            version = versionedFileInfo;
        }
        getContext().put("ooCurrentVersion", describeCurrentVersion(version));

        Boolean openDocFormat = ConfigurationServerEntry.WEB_ONLINE_EDITOR_OPEN_DOCUMENT_FORMAT
                .getValueBoolean(getController());

        getContext().put("openDocumentFormat", openDocFormat);
    }

    /**
     * Check existing files and choose unique name.
     *
     * Tries the original name first, then "file (2)", "file (3)", etc. up to 99,
     * looking up each candidate with ".{extension}" appended.
     * Returns the first unused name (without path or extension).
     */
    private String findUnusedName(Folder folder, FileInfo parentFileInfo, String fileName, String extension) {
        // The counter starts at 1 for the bare name, so the first suffix is " (2)". If all 99
        // candidates exist, the original name is returned, and resolveOnlyOfficeFile then opens
        // that existing file.
        String basePath = getParentPathPrefix(parentFileInfo, folder);
        for (int i = 1; i <= MAX_NEW_FILE_ATTEMPTS; i++) {
            String candidate = (i == 1) ? fileName : fileName + " (" + i + ")";
            FileInfo fileInfo = FileInfoFactory.lookupInstance(
                    folder.getInfo(), basePath + candidate + '.' + extension);
            var file = fileInfo.getDiskFile(getController().getFolderRepository());
            // Files.notExists returns false when existence cannot be determined, so such a
            // candidate is treated as taken.
            if (Files.notExists(file)) {
                return candidate;
            }
        }
        return fileName; // Fallback: the original name
    }

    /**
     * Returns a JSON array string with the user's recent documents, excluding the current one.
     */
    private String buildRecentDocumentsJson(Account account, FileInfo currentFile) {
        // Walks at most RECENT_FILES_LIMIT recent files in the order GlobalFileSearch returns
        // them. It skips the open file, matched by folder and relative path, and any extension
        // ONLYOFFICE does not handle, until MAX_RECENT_DOCUMENTS entries are collected. Any
        // exception discards the partial list and yields "[]".
        JSONArray array = new JSONArray();
        try {
            boolean admin = ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS.getValueBoolean(getController());
            boolean orgAdmin = ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS.getValueBoolean(getController());
            var search = new GlobalFileSearch(getController());
            for (FileInfo fi : search.recentFiles(account, RECENT_FILES_LIMIT)) {
                if (array.length() >= MAX_RECENT_DOCUMENTS) {
                    break;
                }
                if (fi.getFolderInfo().equals(currentFile.getFolderInfo())
                        && fi.getRelativeName().equals(currentFile.getRelativeName())) {
                    continue;
                }
                String ext = getFileExtension(fi.getFilenameOnly()).toLowerCase();
                if (!InlineViewProvider.ONLYOFFICE.handlesExtension(ext, getController())) {
                    continue;
                }
                // Each entry links to the file's /open URL, the same form that buildOpenUrl
                // builds.
                String url = getURL("/open/" + VelocityTools.base64Encode(fi.getFolderInfo().id)
                        + "/" + VelocityTools.URLEncode(fi.getRelativeName()));
                array.put(new JSONObject()
                        .put("folder", fi.getFolderInfo().getLocalizedName())
                        .put("title", fi.getFilenameOnly())
                        .put("url", url));
            }
        } catch (Exception ex) {
            logWarning(account + ": Unable to collect the recent documents for the editor. " + ex);
            return "[]";
        }
        return VelocityTools.jsonInScript(array.toString());
    }

    private String buildSharingSettingsJson(FileInfo fileInfo) {
        FolderInfo folderInfo = fileInfo.getFolderInfo();
        JSONArray array = new JSONArray();
        try {
            // Accounts are listed first, then groups; an entry is added only for a non-null mode
            // other than NO_ACCESS. Groups reuse the "user" key for their display name, and the
            // permission is the AccessMode enum name.
            for (Account candidate : getDAOProvider().getAccountDAO().findAllWithFolder(folderInfo)) {
                AccessMode mode = candidate.getAllowedAccess(folderInfo);
                if (mode != null && !AccessMode.NO_ACCESS.equals(mode)) {
                    array.put(new JSONObject()
                            .put("user", candidate.getDisplayName())
                            .put("permission", mode.name()));
                }
            }
            for (Group group : getDAOProvider().getGroupDAO().findWithFolderPermission(folderInfo)) {
                AccessMode mode = group.getAllowedAccess(folderInfo);
                if (mode != null && !AccessMode.NO_ACCESS.equals(mode)) {
                    array.put(new JSONObject()
                            .put("user", group.getDisplayName())
                            .put("permission", mode.name()));
                }
            }
            return VelocityTools.jsonInScript(array.toString());
        } catch (Exception ex) {
            logWarning(fileInfo + ": Unable to list the access rights for the editor. " + ex);
            return "[]";
        }
    }

    private String buildShareUrl(FileInfo fileInfo) {
        // Builds /files/<base64 folder id>/<encoded directory segments>?share=<encoded file name>.
        // For example, "a/b/c.docx" gives /files/<id>/a/b?share=c.docx. slash > 0 leaves out the
        // directory part for root files, and blank segments from doubled slashes are dropped.
        String relPath = fileInfo.getRelativeName();
        int slash = relPath.lastIndexOf('/');
        StringBuilder path = new StringBuilder("/files/").append(VelocityTools.base64Encode(fileInfo.getFolderInfo().id));
        if (slash > 0) {
            for (String segment : relPath.substring(0, slash).split("/")) {
                if (StringUtils.isNotBlank(segment)) {
                    path.append('/').append(VelocityTools.URLEncode(segment));
                }
            }
        }
        path.append("?share=").append(VelocityTools.URLEncode(fileInfo.getFilenameOnly()));
        return getURL(path.toString());
    }

    private String describeCurrentVersion(FileInfo fileInfo) {
        try {
            // A missing modified date becomes 0 and a missing modifier an empty user name; any
            // exception while building the JSON yields "{}".
            return VelocityTools.jsonInScript(new JSONObject()
                    .put("version", fileInfo.getVersion())
                    .put("created", fileInfo.getModifiedDate() != null ? fileInfo.getModifiedDate().getTime() : 0L)
                    .put("user", fileInfo.getModifiedByAccount() != null ? fileInfo.getModifiedByAccount().getDisplayName() : "")
                    .toString());
        } catch (Exception ex) {
            logWarning(fileInfo + ": Unable to describe the current version for the editor. " + ex);
            return "{}";
        }
    }

    /** Returns the URL where the user should create a new document */
    private String buildCreateUrl(FileInfo fileInfo) {
        // Points at the directory holding the file: "docs/x.docx" gives /open/<id>/docs, and a
        // root file gives /open/<id>.
        String url = "/open/" + VelocityTools.base64Encode(fileInfo.getFolderInfo().id);
        FileInfo directory = fileInfo.getDirectory();
        String dirPath = Util.removeLastSlashFromURI(directory.getRelativeName());
        if (StringUtils.isNotBlank(dirPath)) {
            url += "/" + VelocityTools.URLEncode(dirPath);
        }
        return getURL(url);
    }

    /**
     * Returns the open URL of the file with the request parameters except newDocument.
     */
    private String buildRedirectUrl(HttpServletRequest request, FileInfo fileInfo) {
        // Filters the raw query string token by token, dropping both a bare newDocument and
        // newDocument=..., and keeps every other parameter verbatim. For example,
        // "newDocument=true&Token=x" yields "<openUrl>?Token=x"; if only newDocument was present,
        // the bare open URL is returned.
        String openUrl = buildOpenUrl(fileInfo);
        String queryString = request.getQueryString();
        if (StringUtils.isBlank(queryString)) {
            return openUrl;
        }
        StringBuilder url = new StringBuilder();
        for (String param : queryString.split("&")) {
            if (param.equals(NEW_DOCUMENT_PARAM) || param.startsWith(NEW_DOCUMENT_PARAM + '=')) {
                continue;
            }
            url.append(url.length() == 0 ? "?" : "&")
                    .append(param);
        }
        return openUrl + url;
    }

    /** Returns the /open/{folder}/{relative path} URL of the file */
    private String buildOpenUrl(FileInfo fileInfo) {
        String folderId = VelocityTools.base64Encode(fileInfo.getFolderInfo().id);
        String relPath = VelocityTools.URLEncode(fileInfo.getRelativeName());
        return getURL("/open/" + folderId + "/" + relPath);
    }

    /**
     * putIframeContent replaces %SRC% as plain text with the viewer URL.
     */
    private static final String IFRAME_TEMPLATE =
            "<iframe id='view' src='%SRC%' width='100%' style='border: none;'></iframe>";

    /**
     * Puts an iframe showing the file through the given viewer URL template into the template context.
     */
    private void putIframeContent(HttpServletRequest request, String urlTemplate) {
        // The download link from FolderService is substituted for %URL% in the viewer template;
        // when there is no local file, the folder's base directory is linked instead.
        RequestFolderContext rfc = RequestFolderContext.getInstanceFromRequest(request);
        Folder folder = rfc.getFolder2();
        FileInfo fileInfo = rfc.getLocalFileInfo();
        if (fileInfo == null) {
            fileInfo = folder.getBaseDirectoryInfo();
        }
        FolderService fs = getService(FolderService.class);
        String url = fs.getDownloadLink(fileInfo);
        getContext().put("content", IFRAME_TEMPLATE.replace(
                "%SRC%", urlTemplate.replace("%URL%", url)));
    }

    private void showMsOffice(HttpServletRequest request) {
        // Reads the MS_OFFICE viewer URL template from configuration and renders it through
        // putIframeContent.
        putIframeContent(request, InlineViewProvider.MS_OFFICE
                .getConfigValue(getController(), InlineViewProvider.ConfigEntryType.URL));
    }

    private void showGoogleDocs(HttpServletRequest request) {
        // Same as showMsOffice, but with the GOOGLE_DOCS viewer URL template.
        putIframeContent(request, InlineViewProvider.GOOGLE_DOCS
                .getConfigValue(getController(), InlineViewProvider.ConfigEntryType.URL));
    }
}
