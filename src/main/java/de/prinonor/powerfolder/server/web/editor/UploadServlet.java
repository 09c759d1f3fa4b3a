/*
 * Receives multipart HTTP uploads and stores each uploaded file in a server folder, either for the
 * logged-in account or through a file link taken from the request context. service turns away
 * anything that is not multipart, then handleUpload parses the body into a temp directory and
 * validates it. It then checks the target path, folder, link rules, permissions and file names,
 * and hands each file to a FileUploader. Before each file is stored, ensureDirectoriesScanned
 * enters its target directories in the folder database. All temp files go to one
 * TempFileCleaningTracker shared by every request, which is cleaned on an IO thread after each
 * file.
 */
package de.prinonor.powerfolder.server.web.editor;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.FileLinkPasswordPolicy;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderException;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.event.api.UploadedFileWeb;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderReadWritePermission;
import de.prinonor.powerfolder.server.accounts.OrganizationReindexer;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.StorageGuard;
import de.prinonor.powerfolder.server.util.AccountException;
import de.prinonor.powerfolder.server.util.FileUploader;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.auth.HtmlSanitizer;
import de.prinonor.powerfolder.server.web.core.BaseServlet;
import de.prinonor.powerfolder.server.web.core.RequestFolderContext;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileCountLimitExceededException;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.jetbrains.annotations.NotNull;

public class UploadServlet extends BaseServlet {

    /**
     * Localized message key answered when the target file is locked for editing.
     */
    private static final String API_NOT_ALLOWED_KEY = "api.not_allowed";
    public static final String PATH_SEPARATOR = "/";

    /**
     * Shared by every request on this servlet instance. The upload factory registers its temp
     * files here, and handleUpload marks each file's temp copy for cleanup once that file's upload
     * attempt ends.
     */
    private final TempFileCleaningTracker fileCleaningTracker = new TempFileCleaningTracker();
    private final UploadNotifier uploadNotifier;
    /**
     * Used only to find the account's storage base path, which decides where the upload temp
     * directory goes.
     */
    private final StorageGuard accountStorage;
    /**
     * Form field names of the uploader's name and mail. The notification uses them only for file
     * link uploads, and shouldUseUploadName checks whether the upload name field is present.
     */
    private static final String UPLOAD_NAME_PARAM = "uploadName";
    private static final String UPLOAD_MAIL_PARAM = "uploadMail";

    /**
     * The share service is fetched once here, so the server plugin must already be available from
     * the controller when the servlet is built.
     */
    public UploadServlet(Controller controller) {
        super(controller);
        uploadNotifier = new UploadNotifier(controller);
        accountStorage = PowerFolderServerPlugin
                .getInstance(getController()).getStorageGuard();
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Non-multipart requests get 400 before any directory is created or any byte of the body
        // is read.
        if (!ServletFileUpload.isMultipartContent(req)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No file selected");
        } else {
            handleUpload(req, resp);
        }
    }

    private void handleUpload(HttpServletRequest request,
                              HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // Set before parsing, so the later getCharacterEncoding call that decodes the form
            // fields returns UTF-8.
            request.setCharacterEncoding(StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            // Try anyway.
        }

        // Null for anonymous requests, which can only succeed through a file link (see the
        // permission check further down).
        Account account = getAccount();
        Path tempDir;
        // All three branches end in the same web_upload_temp subdirectory below the system subdir.
        // Only the base differs: the account's resolved storage path if there is one, otherwise
        // the repository's folders base directory.
        if (account != null) {
            // Upload using account
            String accountBase = accountStorage.resolveBasePath(account);
            if (accountBase != null) {
                tempDir = Paths.get(accountBase).resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR)
                        .resolve("web_upload_temp");
            } else {
                tempDir = getController().getFolderRepository().getFoldersBasedir()
                        .resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR)
                        .resolve("web_upload_temp");
            }
        } else {
            tempDir = getController().getFolderRepository().getFoldersBasedir()
                    .resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR)
                    .resolve("web_upload_temp");
        }

        try {
            // The temp directory is created on demand. If it cannot be created, the request is
            // answered with 500 before the body is parsed.
            if (Files.notExists(tempDir)) {
                Files.createDirectories(tempDir);
            }
        } catch (IOException e) {
            logSevere("Unable to create temp directory for temporary "
                    + "web uploads " + tempDir + ". " + e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        // Items up to 10 * 1024 = 10240 bytes stay in memory and larger ones are written to
        // tempDir. This decides later whether a file's own store location can be reused or must be
        // copied.
        DiskFileItemFactory factory = new DiskFileItemFactory(
                10 * 1024, tempDir.toFile());
        // The library's own temp files then go through the same tracker as the copies made further
        // down.
        factory.setFileCleaningTracker(fileCleaningTracker);
        // Create a new file upload handler
        ServletFileUpload upload = ServletUtils.createFileUpload(factory);
        try {
            // The raw input is wrapped so that, once parsing ends, the number of boundaries seen
            // can be compared with the number of parts the parser returned.
            BoundaryInputStream boundary = new BoundaryInputStream(
                    request.getInputStream(), request.getContentType());
            @SuppressWarnings("unchecked")
            // Parse the request; guard the stream against boundary spoofing.
            List<FileItem> fileItems = upload.parseRequest(
                    new ServletRequestContext(request) {
                        @Override
                        public InputStream getInputStream() {
                            return boundary;
                        }
                    }
            );
            // The body is refused if drain() reports true or if more boundaries were counted than
            // parts plus one. For example, 3 parsed items allow at most 4 boundaries, so 5 means
            // refusal. Every parsed item is deleted first so its temp data does not linger.
            if (boundary.drain() || boundary.getBoundaryCount() > fileItems.size() + 1) {
                fileItems.forEach(FileItem::delete);
                logWarning(request.getRemoteAddr() + ": Upload refused, the "
                        + "boundary occurs inside a file of the multipart body. "
                        + "The file would be stored incomplete");
                // sendErrorSafely is used because the response may already be committed or the
                // connection gone after a long parse.
                sendErrorSafely(request, response, HttpServletResponse.SC_BAD_REQUEST,
                        "Upload could not be read");
                return;
            }

            // Form fields and file items are split from one parsed list. Only the file list is
            // walked below, yet each item is still tested with isFormField.
            Map<String, String> params = ServletUtils.getFormFields(fileItems,
                    request.getCharacterEncoding());
            List<FileItem> files = ServletUtils.getFileItems(fileItems);
            // The path comes from the form field, then from the query parameter, and falls back to
            // the empty string, which means the folder root.
            String relativePath = params.get("path");
            if (StringUtils.isBlank(relativePath)) {
                relativePath = request.getParameter("path");
                if (StringUtils.isBlank(relativePath)) {
                    relativePath = "";
                }
            }
            // As sent, before the normalization below turns "/" (the folder root) into "".
            String requestedPath = relativePath.trim();
            // Normalizes the path to have no leading slash and, when not blank, a trailing slash.
            // For example "/docs" becomes "docs/", and "" stays "". Later code builds file names
            // as relativePath + name.
            if (relativePath.startsWith(PATH_SEPARATOR)) {
                relativePath = relativePath.substring(1);
            }
            if (StringUtils.isNotBlank(relativePath) && !relativePath.endsWith("/")) {
                relativePath += "/";
            }
            // The client-supplied relative path joins folder-relative names, so
            // reject anything that is absolute or escapes the folder.
            if (!FileInfo.isSafeRelativeName(relativePath)) {
                // Control characters are replaced before logging, so a client value cannot split
                // or forge log lines.
                logWarning(escapeControlChars(relativePath) + ": Upload path leaves the "
                        + "folder. From " + request.getRemoteAddr());
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Illegal path");
                return;
            }

            // May be null. In that case the folderID form field is used further down, and a
            // missing value there ends in a ServletException.
            String folderId = RequestFolderContext.getInstanceFromRequest(request)
                    .getFolderId();

            // When true, the account permission check is skipped, and each file is instead checked
            // against the link's own write permission inside the loop.
            boolean usingFileLink = false;
            if (RequestFolderContext.getInstanceFromRequest(request)
                    .getFileLink() != null) {
                boolean uploadsAllowed = ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS
                        .getValueBoolean(getController());
                boolean uploadFormEnabled = ConfigurationServerEntry.FOLDER_UPLOAD_FORM_ENABLED
                        .getValueBoolean(getController());
                // Link uploads are refused only when both settings are off. Either one alone
                // enables them.
                if (!uploadsAllowed && !uploadFormEnabled) {
                    logWarning("Server doesn't support FileLink uploads. Upload aborted!");
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "FileLink uploads not supported by this server.");
                    return;
                }
                FileLink fileLink = RequestFolderContext.getInstanceFromRequest(request).getFileLink();
                // The link's public permission must be a read-write permission. A read-only link
                // cannot upload at all.
                if (!(fileLink.getPublicPermission() instanceof FolderReadWritePermission)) {
                    sendError(request, response, "File Link with ID " + fileLink.getId()
                            + " got no write permission on folder with ID "
                            + folderId);
                    return;
                }
                // If passwords are required and the link has none, deny access
                FileLinkPasswordPolicy passwordPolicy = FileLinkPasswordPolicy.valueOf(
                        ConfigurationServerEntry.FILE_LINK_PASSWORD_POLICY.getValue(getController()));
                if (passwordPolicy == FileLinkPasswordPolicy.REQUIRED && !fileLink.isPasswordProtected()) {
                    sendError(request, response, "File Link with ID "
                            + fileLink.getId() + " has no password. Passwords are required. "
                            + "Folder: " + fileLink.getFolderInfo().getLocalizedName()
                            + "/" + folderId);
                    return;
                }
                // A null expiration date never expires. Otherwise the link is refused once the
                // current time is past that date.
                if (fileLink.getExpirationDate() != null
                        && new Date().after(fileLink.getExpirationDate())) {
                    sendMessageWithStatus(request, response,
                            t(request, "file_link.expired"), StatusCode.FORBIDDEN);
                    return;
                }
                // Password-protected links need a matching uploadPassword or fileLinkToken field.
                // The one-second pause before the 403 slows down repeated guessing.
                if (fileLink.isPasswordProtected()
                        && !authenticateFileLink(fileLink, params, request,
                        response)) {
                    logInfo("Authentication failed from "
                            + request.getRemoteAddr() + " for " + fileLink);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    sendError(request, response, "Authentication required",
                            HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
                // Resolve relativName, if it is upploading to a specific folder file link
                if (StringUtils.isNotBlank(fileLink.getRelativeName()) && fileLink.getFileInfo(getController()).isDiretory()) {
                    if (requestedPath.equals(PATH_SEPARATOR)) {
                        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "FileLink uploads to parent folder no allowed by this server.");
                        return;
                    } else if (shouldUseUploadName(params, uploadFormEnabled)) {
                        relativePath = fileLink.getRelativeName() + PATH_SEPARATOR + relativePath;
                    }
                }
                usingFileLink = true;
            }
            if (folderId == null) {
                folderId = params.get("folderID");
                if (folderId == null) {
                    logWarning("Received illegal upload request (folder "
                            + "missing) from " + request.getRemoteAddr());
                    throw new ServletException("Received illegal upload "
                            + "request from " + request.getRemoteAddr());
                }
            }
            // The folder DAO is asked first, and the factory lookup by id is the fallback. The
            // folder is mounted before getFolder, so an unmounted but known folder can still be
            // found. A null result is answered with 404.
            FolderInfo fi = getDAOProvider().getFolderInfoDAO().findByID(folderId);
            if (fi == null) {
                fi = FolderInfoFactory.lookupInstance(folderId);
            }
            // Make sure the folder is mounted.
            PowerFolderServerPlugin.getInstance(getController())
                    .getFolderMounter().mount(fi);
            Folder folder = fi.getFolder(getController());
            if (folder == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND,
                        "Folder not found on this server.");
                return;
            }

            // Both the system folder itself and system paths inside a normal folder are refused.
            // File names get the same system-path check further down.
            if (RequestFolderContext.getInstanceFromRequest(request)
                    .isSystemFolder(fi.getId())
                    || RequestFolderContext.getInstanceFromRequest(request)
                    .isSystemPath(relativePath)) {
                logWarning(fi + ": Upload into the system directory refused. From "
                        + request.getRemoteAddr());
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Illegal path");
                return;
            }

            // Refuse while out of contact with the cluster.
            if (PowerFolderServerPlugin.getInstance(getController())
                    .getClusterService().isOutOfContact()) {
                logWarning("Upload to " + fi + "/" + relativePath + " refused: out of "
                        + "contact with the cluster, so this node cannot be sure it "
                        + "still serves the folder");
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                        "This server cannot reach the rest of the cluster right now. "
                                + "Please try the upload again in a moment.");
                return;
            }

            // Additional sanity check
            boolean allowed = usingFileLink || account != null
                    && account.hasWritePermissions(fi, relativePath);
            if (!allowed) {
                logWarning("Write access denied to " + fi + "/"
                        + relativePath + ". "
                        + getAccount() + " from " + request.getRemoteAddr());
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                        "Write access denied to " + fi);
                return;
            }

            // A nested local folder may hold this path. Upload into it.
            Folder enclosingFolder = resolveEnclosingSubfolder(folder, relativePath);
            if (enclosingFolder != null) {
                relativePath = stripFolderPrefix(folder, enclosingFolder, relativePath);
                fi = enclosingFolder.getInfo();
                folder = enclosingFolder;
            }

            // Calculate destination path
            Path p = null;
            // p is the target directory on disk and stays null for the folder root. The trailing
            // slash is stripped for the directory lookup, so "docs/" becomes "docs". getDiskFile
            // throws SecurityException for a path outside the folder, answered with 403.
            if (StringUtils.isNotBlank(relativePath)) {
                try {
                    p = folder.getDiskFile(FileInfoFactory.lookupDirectory(fi, relativePath.endsWith("/") ? relativePath.substring(0, relativePath.length() - 1) : relativePath));
                } catch (SecurityException e) {
                    logWarning(escapeControlChars(e.getMessage()) + ". Upload refused. From " + request.getRemoteAddr());
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Illegal path");
                    return;
                }
            }

            // Refuse unsafe file names and names in the system directory.
            for (FileItem fileItem : files) {
                if (!fileItem.isFormField() && StringUtils.isNotBlank(fileItem.getName())) {
                    String sanitized = sanitizeFileName(fileItem.getName());
                    if (sanitized == null || RequestFolderContext.getInstanceFromRequest(request).isSystemPath(sanitized)) {
                        logWarning(escapeControlChars(fileItem.getName()) + ": Illegal upload file name. From " + request.getRemoteAddr());
                        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Illegal file name");
                        return;
                    }
                }
            }

            // ajax values "1" or "true", in any case, mark the request with a json attribute for
            // the send methods that answer it.
            if ("1".equalsIgnoreCase(params.get("ajax"))
                    || "true".equalsIgnoreCase(params.get("ajax"))) {
                request.setAttribute("json", Boolean.TRUE);
            }

            FileUploader fileUploader;
            try {
                // The uploader is bound to the folder resolved above, which may be the nested one.
                // Account problems found while creating it are answered with 403.
                fileUploader = new FileUploader(getController(), fi);
            } catch (AccountException.AccessDeniedException2 e) {
                logFine("Account " + e.getAccount().getUsername()
                        + " disabled. Canceled file upload request from "
                        + request.getRemoteAddr());
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Account disabled");
                return;
            } catch (AccountException.AccountStateException e) {
                logWarning("Unable to retrieve current storage for "
                        + e.getAccount() + ". Canceled file upload request from "
                        + request.getRemoteAddr());
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                        "Unable to retrieve current storage");
                return;
            }

            // errorMessage is replaced only by the quota message. fileNumber counts every item,
            // including form fields and blank names, so the 409 or default error status depends on
            // whether any item was present at all.
            String errorMessage = "No file selected";
            boolean success = false;
            int fileNumber = 0;
            for (FileItem fileItem : files) {
                fileNumber++;
                if (fileItem.isFormField()) {
                    continue;
                }

                String s = fileItem.getName();
                if (StringUtils.isBlank(s)) {
                    continue;
                }

                // Keep only the base name as the reported client path may carry
                // a folder or a traversal sequence.
                s = sanitizeFileName(s);
                // Timestamp generic image names so uploads do not overwrite each other.
                if ("image.jpg".equals(s)) {
                    String dateTime = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
                    s = "image-" + dateTime + ".jpg";
                }

                Path tempUploadFile = null;
                // A disk-backed item larger than the 10240-byte threshold already has a store
                // file, which is reused directly. In-memory items, or store files that have
                // vanished, are copied to a new upload<id>.temp in the folder's system subdir.
                if (fileItem instanceof DiskFileItem && !fileItem.isInMemory()) {
                    tempUploadFile = ((DiskFileItem) fileItem).getStoreLocation().toPath();
                    if (tempUploadFile != null && Files.notExists(tempUploadFile)) {
                        tempUploadFile = null;
                    }
                }
                if (tempUploadFile == null) {
                    tempUploadFile = folder.getSystemSubDir()
                            .resolve("upload" + IdGenerator.makeFileId() + ".temp");
                    Files.copy(fileItem.getInputStream(), tempUploadFile);
                }
                // Null for anonymous or invalid accounts. The same value is recorded on the
                // directories entered for this file.
                AccountInfo uploadBy = account == null || !account.isValid()
                        ? null : account.createInfo();
                if (p != null) {
                    // The target directories are entered in the folder database before the file is
                    // stored, so the file has a known parent. This repeats for every file of the
                    // request.
                    ensureDirectoriesScanned(folder, p, uploadBy);
                }
                Date lm = null;
                // lastModified is read as milliseconds since the epoch. A value that does not
                // parse is logged and ignored, leaving lm null.
                if (StringUtils.isNotBlank(params.get("lastModified"))) {
                    try {
                        lm = new Date(Long.parseLong(params.get("lastModified").trim()));
                    } catch (NumberFormatException nfe) {
                        logFine("Ignoring invalid lastModified parameter: " + params.get("lastModified"));
                    }
                }
                // The file path is the normalized directory plus the base name, for example
                // "docs/" + "a.txt" gives "docs/a.txt".
                FileInfo fInfo = FileInfoFactory.lookupInstance(fi, relativePath + s);
                // A file locked for editing stops the whole request with 405. Files stored earlier
                // in the loop stay stored.
                if (getController().getFolderRepository().getLocking().isEditing(fInfo)) {
                    sendMessageWithStatus(request, response, t(request, API_NOT_ALLOWED_KEY), StatusCode.METHOD_NOT_ALLOWED);
                    return;
                }
                // A file link upload must be covered by the file link.
                if (usingFileLink && !hasFileLinkWritePermission(request, params, fInfo)) {
                    logWarning("Upload denied to " + fInfo + " - the file link "
                            + "is not issued for it. From " + request.getRemoteAddr());
                    response.sendError(HttpServletResponse.SC_FORBIDDEN,
                            "Write access denied to " + fi);
                    return;
                }
                logFine("Upload file '" + s + "' (path: " + relativePath
                        + ") to " + fInfo);

                try {
                    // Link uploads are stored with no uploading account. A notification is
                    // scheduled only when both the uploader's name and mail are non-blank, and all
                    // three values are sanitized first.
                    if (usingFileLink) {
                        if (RequestFolderContext.getInstanceFromRequest(request)
                                .getFileLink() != null) {
                            fileUploader.upload(fInfo, null, tempUploadFile, lm);
                        }

                        // only notify for file link uploads.
                        String uploadMail = params.get(UPLOAD_MAIL_PARAM) != null
                                ? HtmlSanitizer.sanitize(params.get(UPLOAD_MAIL_PARAM))
                                : null;
                        String uploadName = params.get(UPLOAD_NAME_PARAM) != null
                                ? HtmlSanitizer.sanitize(params.get(UPLOAD_NAME_PARAM))
                                : null;
                        if (StringUtils.isNotBlank(uploadName) && StringUtils
                                .isNotBlank(uploadMail)) {
                            uploadNotifier.scheduleNotification(
                                    RequestFolderContext.getInstanceFromRequest(request)
                                            .getFileLink().getId(),
                                    uploadMail, uploadName,
                                    HtmlSanitizer.sanitize(s));
                        }
                    } else {
                        fileUploader.upload(fInfo, uploadBy, tempUploadFile,
                                lm);
                    }

                    // Submit "UploadedFileWeb" event.
                    if (ConfigurationEntry.EVENT_API_URL_UPLOADED_FILE_WEB
                            .hasNonBlankValue(getController())) {
                        FileInfo local = fInfo.getLocalFileInfo(getController()
                                .getFolderRepository());
                        new UploadedFileWeb(getController())
                                .of(local == null ? fInfo : local)
                                .fromRemote(account)
                                .fromRemote(request.getRemoteAddr())
                                .happened(true);
                    }
                } catch (FolderException e) {
                    logWarning("Received illegal upload request (Folder not found) from "
                            + request.getRemoteAddr() + " / " + getAccount());
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "Folder not found");
                    return;
                } catch (AccountException.AccountLimitException e) {
                    new OrganizationReindexer(getController())
                            .reindex(getDAOProvider().getAccountDAO().findOwnerOfFolder(fi));
                    errorMessage = "Quota exceeded for Folder " + fi.getName();
                    break;
                } finally {
                    fileCleaningTracker.markForCleanup(tempUploadFile);
                    getController().getIOProvider().startIO(this.fileCleaningTracker::cleanup);
                }

                // The log shows "version n" when the local entry has a nonzero version, otherwise
                // "new".
                FileInfo local = fInfo.getLocalFileInfo(getController()
                        .getFolderRepository());
                if (usingFileLink) {
                    log().info("Received file upload ("
                            + (local != null && local.getVersion() != 0
                            ? "version " + local.getVersion() : "new")
                            + "): " + fInfo
                            + " of " + fInfo.getDirectory().getFilenameOnly()
                            + " from " + request.getRemoteAddr());
                } else {
                    // getAccount() is non-null on this branch, because without a file link the
                    // permission check above requires an account.
                    log().info("Received file upload ("
                            + (local != null && local.getVersion() != 0
                            ? "version " + local.getVersion() : "new")
                            + "): " + fInfo
                            + " of " + getAccount().getUsername()
                            + " from " + request.getRemoteAddr());
                }
                success = true;
            }

            // Even if no file content was uploaded, the target directory is
            // entered.
            if (files.isEmpty() && relativePath != null) {
                if (p != null) {
                    ensureDirectoriesScanned(folder, p, account == null || !account.isValid()
                            ? null : account.createInfo());
                }
                success = true;
            }

            // A request with no items answers with the default error. One that had items but
            // stored none answers with 409 and errorMessage, for example the quota message.
            if (!success) {
                // No file upload succeeded: report it to the caller.
                if (fileNumber == 0) {
                    sendError(request, response, errorMessage);
                } else {
                    sendError(request, response, errorMessage,
                            HttpServletResponse.SC_CONFLICT);
                }
                return;
            }

            sendSuccess(request, response, t(request, "us.file_uploaded"));

        } catch (AccountException e) {
            logWarning("Account exception of '" + (getAccount() != null
                    ? getAccount().getUsername() : "file link upload")
                    + "' while upload of file: " + e);
            sendErrorSafely(request, response, HttpServletResponse.SC_FORBIDDEN,
                    "Upload refused");
        } catch (FileUploadException e) {
            // A premature end of stream is only logged at fine level.
            if ((e.getMessage() != null) && (e.getMessage().toUpperCase().contains("EOF"))) {
                logFine(request.getRemoteAddr() + ": Upload could not be read. " + e);
            } else {
                logWarning(request.getRemoteAddr() + ": Upload could not be read. " + e);
            }
            // Size and count limits map to 413. Every other parse failure maps to 400.
            if (isSizeLimitExceeded(e)) {
                sendErrorSafely(request, response,
                        HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
                        "Upload too large");
            } else {
                sendErrorSafely(request, response,
                        HttpServletResponse.SC_BAD_REQUEST,
                        "Upload could not be read");
            }
        } catch (IOException | RuntimeException e) {
            // Also catch any stray runtime failure (malformed content, null
            // data) so an odd upload cannot take the whole servlet container
            // down.
            logWarning(request.getRemoteAddr() + ": Upload failed. " + e, e);
            sendErrorSafely(request, response,
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Upload failed");
        }
    }

    /**
     * Answers an error without letting a failure on the response (broken
     * connection, already committed) propagate as an uncaught exception.
     */
    private void sendErrorSafely(HttpServletRequest request,
                                 HttpServletResponse response,
                                 int status, String message) {
        // A committed response cannot take an error status, so nothing is sent. Write failures are
        // only logged, so they never escape from the catch blocks that call this.
        if (response.isCommitted()) {
            return;
        }
        try {
            response.sendError(status, message);
        } catch (IOException | IllegalStateException e) {
            logFine(request.getRemoteAddr()
                    + ": Upload failure could not be answered. " + e);
        }
    }

    /**
     * True if the upload failed because a size or count limit was exceeded.
     * A {@link FileUploadBase.SizeLimitExceededException} with a permitted size
     * of 16384 does not count.
     */
    private static boolean isSizeLimitExceeded(FileUploadException e) {
        // A SizeLimitExceededException whose permitted size equals 16384 returns false, so it is
        // answered with 400 like any other read error.
        if (e instanceof FileUploadBase.SizeLimitExceededException) {
            return ((FileUploadBase.SizeLimitExceededException) e).getPermittedSize() != 16384L;
        }
        return e instanceof FileUploadBase.FileSizeLimitExceededException
                || e instanceof FileCountLimitExceededException;
    }

    /**
     * Resolves which folder holds the last segment of the upload path. The
     * toplevel folder's file list only lists its own files, yet a nested local
     * folder can hold the path.
     */
    private Folder resolveEnclosingSubfolder(Folder toplevelFolder, String relativePath) {
        // An empty list is passed as the first argument. A null result, or the toplevel folder
        // itself, means no nested folder holds the path.
        FolderInfo deepest = FolderInfo.findEnclosingSubFolder(Collections.emptyList(),
                toplevelFolder.getInfo(), relativePath);
        if (deepest == null || deepest.equals(toplevelFolder.getInfo())) {
            return null;
        }
        // The subfolder is mounted before getFolder, just as the toplevel folder is in
        // handleUpload.
        PowerFolderServerPlugin.getInstance(getController())
                .getFolderMounter().mount(deepest);
        Folder subFolder = deepest.getFolder(getController());
        if (subFolder == null) {
            logWarning("Upload to " + relativePath + ": the subfolder that holds it "
                    + "is not available here (" + deepest.getLocalizedName() + ")");
            return null;
        }
        // The path must start with the subfolder's base relative to the toplevel folder. Otherwise
        // null keeps the upload in the toplevel folder.
        if (!relativePath.startsWith(relativeBasePath(toplevelFolder, subFolder))) {
            // The deepest subfolder is on a different branch.
            return null;
        }
        logInfo("Upload to " + relativePath + " goes to the subfolder that holds "
                + "it: " + deepest.getLocalizedName());
        return subFolder;
    }

    /** Checks the file link's write access to the file. */
    private boolean hasFileLinkWritePermission(HttpServletRequest request,
                                               Map<String, String> parameters,
                                               FileInfo fileInfo) {
        // Without a link in the request context, permission is always false. The password field is
        // used when set, and the token otherwise.
        FileLink fileLink = RequestFolderContext.getInstanceFromRequest(request)
                .getFileLink();
        if (fileLink == null) {
            return false;
        }
        String password = parameters.get("uploadPassword");
        if (StringUtils.isBlank(password)) {
            password = parameters.get("fileLinkToken");
        }
        return fileLink.hasWritePermissions(getController(), fileInfo, password);
    }

    /** Strips the toplevel folder prefix, leaving the path relative to subFolder. */
    private String stripFolderPrefix(Folder toplevelFolder, Folder subFolder, String relativePath) {
        // Only called once resolveEnclosingSubfolder has confirmed the path starts with this
        // prefix, so the substring never runs past the end.
        return relativePath.substring(relativeBasePath(toplevelFolder, subFolder).length());
    }

    private String relativeBasePath(Folder toplevelFolder, Folder subFolder) {
        StringBuilder base = new StringBuilder();
        // Joins each name element of the relative path with "/", whatever the platform separator.
        // For example, /data/A against /data/A/x/y gives "x/y/".
        for (Path part : toplevelFolder.getLocalBase().relativize(subFolder.getLocalBase())) {
            base.append(part.getFileName()).append("/");
        }
        return base.toString();
    }

    /**
     * Both must hold. With the form disabled, or without the upload name field, the link's
     * relative name is not prefixed.
     */
    private static boolean shouldUseUploadName(Map<String, String> params, boolean uploadFormEnabled) {
        // Only when enabled, and only if the upload form has the upload name param.
        return uploadFormEnabled && params.containsKey(UPLOAD_NAME_PARAM);
    }

    /**
     * @return true if successful
     */
    private boolean authenticateFileLink(FileLink fileLink,
                                         Map<String, String> parameters,
                                         HttpServletRequest httpRequest,
                                         HttpServletResponse httpResponse)
            throws IOException {
        // Either a matching uploadPassword or a matching fileLinkToken succeeds. Blank values are
        // skipped without calling the link.
        String passwordHash = parameters.get("uploadPassword");
        String securityToken = parameters.get("fileLinkToken");
        if (StringUtils.isNotBlank(passwordHash) && fileLink
                .isCorrectPassword(passwordHash)) {
            return true;
        }
        if (StringUtils.isNotBlank(securityToken) && fileLink
                .isCorrectToken(securityToken)) {
            return true;

        } else {
            return false;
        }
    }

    private static String sanitizeFileName(String clientName) {
        // Keep literal plus signs from turning into spaces.
        String name = VelocityTools.URLDecode(clientName.replaceAll("\\+", "%2b"));
        // Only the part after the last forward or back slash is kept, so "dir\x.txt" and
        // "../x.txt" both become "x.txt".
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        // Returns null for a blank name, for ".", or for any name isSafeRelativeName rejects.
        // Callers treat null as an illegal file name.
        if (StringUtils.isBlank(name) || ".".equals(name) || !FileInfo.isSafeRelativeName(name)) {
            return null;
        }
        return name;
    }

    private static String escapeControlChars(String value) {
        // Each control character becomes "?", so a name holding a newline is logged on one line.
        return value == null ? null : value.replaceAll("\\p{Cntrl}", "?");
    }

    /**
     * Enters each new or deleted directory of the path in the folder database.
     *
     * @param folder
     *            the folder the directory belongs to.
     * @param dir
     *            the directory on disk.
     * @param accountInfo
     *            the uploading account, may be null for anonymous uploads.
     */
    private void ensureDirectoriesScanned(@NotNull Folder folder, @NotNull Path dir,
                                          AccountInfo accountInfo) {
        Path path = dir;
        // A failure to create the directory is ignored. The database walk below still runs.
        if (Files.notExists(path)) {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                // No real harm done.
            }
        }

        // Walks from the target directory up to the folder's base directory. Unknown directories
        // are entered as new and deleted ones as restored, and each is scanned. Known, existing
        // entries are passed over without change.
        FileInfo dirInfo = FileInfoFactory.lookupInstance(folder, path);
        // Upper bound, to stop looping over a corrupted folder database.
        int depth = 0;
        try {
            // depth caps the walk at 100000 steps, so a parent chain that never reaches the base
            // directory cannot loop forever.
            while (dirInfo != null && !dirInfo.equals(folder.getBaseDirectoryInfo())
                    && depth < 100000) {
                depth++;
                FileInfo knownInfo = folder.getFile(dirInfo);
                if (knownInfo == null) {
                    Path diskFile = folder.getDiskFile(dirInfo);
                    dirInfo = FileInfoFactory.newFile(folder, diskFile, null,
                            getController().getMySelf().getInfo(), accountInfo,
                            null, true, null);
                    folder.scanDirectory(dirInfo, diskFile);
                    logInfo("Received directory (new): " + dirInfo);
                } else if (knownInfo.isDeleted()) {
                    Path diskFile = folder.getDiskFile(dirInfo);
                    dirInfo = FileInfoFactory.modifiedFile(knownInfo, folder, diskFile,
                            getController().getMySelf().getInfo(), accountInfo, null);
                    folder.scanDirectory(dirInfo, diskFile);
                    logInfo("Received directory (restored): " + dirInfo);
                }
                // Moves on to the parent of the possibly newly created entry.
                dirInfo = dirInfo.getDirectory();
            }
        } catch (Exception e) {
            logWarning("Unable to scan directories of " + dirInfo.toDetailString()
                    + ": " + e, e);
        }
    }
}
