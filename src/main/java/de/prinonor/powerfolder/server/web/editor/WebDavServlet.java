/*
 * WebDAV (class 1 and 2) on the folders of the logged-in account, under /webdav: the top lists the
 * account's folders, /webdav/<folder name>/<path> names a directory or file in one of them as
 * RequestFolderContext resolves it. PROPFIND (depth 0 and 1), GET and HEAD, PUT (a new version of
 * the file, the old one goes to the archive as with web uploads), DELETE, MKCOL, MOVE within the
 * folder, LOCK and UNLOCK on the folder's file locks. Reading needs read permission at the path,
 * changing needs write permission; a file locked by another account is answered 423.
 */
package de.prinonor.powerfolder.server.web.editor;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderException;
import de.prinonor.powerfolder.disk.Lock;
import de.prinonor.powerfolder.disk.Locking;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.util.AccountException;
import de.prinonor.powerfolder.server.util.FileUploader;
import de.prinonor.powerfolder.server.web.api.folder.FolderView;
import de.prinonor.powerfolder.server.web.core.BaseServlet;
import de.prinonor.powerfolder.server.web.core.RequestFolderContext;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.PathUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.encoder.Encode;

/**
 * Every handler resolves the request through RequestFolderContext (folderOf, pathOf), checks the
 * account's permission on that path, consults the folder's locks through locking(), and answers
 * with a status or a DAV XML body built by hand. Lock tokens are never stored: lockToken
 * recomputes one from the lock's folder id, relative name and creation time. As a result LOCK,
 * PROPFIND and UNLOCK all produce the same token for the same lock.
 */
public class WebDavServlet extends BaseServlet {

    /**
     * doMove uses this to parse the Destination header, so a destination path must start with this
     * prefix followed by a slash.
     */
    private static final String PREFIX = "/webdav";
    /**
     * WebDAV status codes have no constants in HttpServletResponse, so they are set here by
     * number.
     */
    private static final int MULTI_STATUS = 207;
    private static final int LOCKED = 423;
    private static final int INSUFFICIENT_STORAGE = 507;

    public WebDavServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // CORS preflights pass the authentication gate without an account.
        if (getAccount() == null && !"OPTIONS".equals(req.getMethod())) {
            // Any method other than OPTIONS is refused with 401 before dispatch when no account is
            // logged in.
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // HttpServlet.service only dispatches the standard HTTP methods, so the WebDAV methods are
        // routed here by hand. OPTIONS, GET, HEAD, PUT and DELETE fall through to super, which
        // calls the matching doX method; HEAD runs doGet with the body discarded.
        switch (req.getMethod()) {
            case "PROPFIND":
                doPropfind(req, resp);
                break;
            case "MKCOL":
                doMkcol(req, resp);
                break;
            case "MOVE":
                doMove(req, resp);
                break;
            case "LOCK":
                doLock(req, resp);
                break;
            case "UNLOCK":
                doUnlock(req, resp);
                break;
            default:
                super.service(req, resp);
        }
    }

    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) {
        // "1, 2" advertises class 1 and class 2 compliance, and class 2 means locking.
        // MS-Author-Via lets Windows clients pick DAV for authoring.
        resp.setHeader("DAV", "1, 2");
        resp.setHeader("Allow", "OPTIONS, GET, HEAD, PUT, DELETE, PROPFIND, MKCOL, MOVE, LOCK, UNLOCK");
        resp.setHeader("MS-Author-Via", "DAV");
    }

    /** @return the folder the request names, null for the top or an unknown folder. */
    private Folder folderOf(HttpServletRequest req) {
        // Callers treat null as 404; the servlet itself does not check read or write permission
        // here.
        return RequestFolderContext.getInstance(getController(), req).getFolder2();
    }

    /** @return the path in the folder the request names, null if it leaves it or is a system path. */
    private String pathOf(HttpServletRequest req) {
        RequestFolderContext context = RequestFolderContext.getInstance(getController(), req);
        String path = context.getRequestPath();
        // An empty string names the folder root, while null means the path must be refused;
        // callers rely on that difference.
        return path == null || context.isSystemPath(path) ? null : path;
    }

    private boolean isTop(HttpServletRequest req) {
        // The top is /webdav itself, with or without a trailing slash.
        return req.getPathInfo() == null || "/".equals(req.getPathInfo());
    }

    private Locking locking() {
        return getController().getFolderRepository().getLocking();
    }

    /**
     * A lock with no account info counts as held by another account, so no one can override it
     * through WebDAV. The account's own lock returns false, which lets the holder write, move and
     * relock.
     */
    private boolean lockedByOther(FileInfo fileInfo, Account account) {
        Lock lock = locking().getLock(fileInfo);
        return lock != null && (lock.getAccountInfo() == null
            || !account.getOID().equals(lock.getAccountInfo().getOID()));
    }

    private static String lockToken(Lock lock) {
        FileInfo fileInfo = lock.getFileInfo();
        // nameUUIDFromBytes yields the same UUID for the same bytes, so the token stays stable
        // while the lock exists. After an unlock and a relock the new creation time gives a new
        // token.
        return "opaquelocktoken:" + UUID.nameUUIDFromBytes((fileInfo.getFolderInfo().getId() + '/'
            + fileInfo.getRelativeName() + '/' + lock.getCreated().getTime())
            .getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(String segment) {
        // URLEncoder does form encoding and turns spaces into "+", which a URL path would read as
        // a literal plus; a real "+" in the name is already encoded as %2B. For example, "my
        // file+1" becomes "my%20file%2B1".
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String xml(String text) {
        // Hrefs and display names go into XML text, so markup characters in file names are escaped
        // here.
        return Encode.forXml(text);
    }

    private void doPropfind(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount();
        // A missing Depth header, "1" and "infinity" all list children one level deep; only "0"
        // limits the answer to the resource itself.
        boolean children = !"0".equals(req.getHeader("Depth"));
        // Collections get a trailing slash so that child hrefs can be built as href plus encoded
        // name.
        String href = req.getRequestURI().endsWith("/") ? req.getRequestURI()
            : req.getRequestURI() + '/';
        StringBuilder xml = new StringBuilder(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
        if (isTop(req)) {
            appendResponse(xml, href, "", null, null);
            if (children) {
                // Each folder is listed as a collection; the display name keeps the folder's real
                // name.
                for (FolderInfo folderInfo : getFolders(account, false, 0)) {
                    // The name as the folder's WebDAV URL gives it to its owner
                    String name = folderInfo.getName().replace(" ", "_").replace("\\", "_").trim();
                    appendResponse(xml, href + encode(name) + '/', folderInfo.getName(), null, null);
                }
            }
        } else {
            Folder folder = folderOf(req);
            String path = pathOf(req);
            // An unreadable path answers 404, just like a missing one. An empty path stands for
            // the folder root and uses its base directory info.
            FileInfo fileInfo = folder == null || path == null
                || !account.hasReadPermissions(folder.getInfo(), path) ? null
                : path.isEmpty() ? folder.getBaseDirectoryInfo() : folder.getFileInfo(path);
            if (fileInfo == null || fileInfo.isDeleted()) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // A file keeps the request URI unchanged, with no trailing slash. Only files carry a
            // lockdiscovery entry; directories are always passed a null lock.
            if (!fileInfo.isDiretory()) {
                appendResponse(xml, req.getRequestURI(), fileInfo.getFilenameOnly(), fileInfo,
                    locking().getLock(fileInfo));
            } else {
                appendResponse(xml, href, path.isEmpty() ? folder.getName()
                    : fileInfo.getFilenameOnly(), fileInfo, null);
                if (children) {
                    // Entries marked deleted are left out, so removed files do not show up in a
                    // client's listing.
                    for (FileInfo entry : FolderView.of(folder, account)
                        .list(path, null, false, false, null, null).getEntries())
                    {
                        if (!entry.isDeleted()) {
                            appendResponse(xml, href + encode(entry.getFilenameOnly())
                                + (entry.isDiretory() ? "/" : ""), entry.getFilenameOnly(), entry,
                                locking().getLock(entry));
                        }
                    }
                }
            }
        }
        xml.append("</D:multistatus>\n");
        // The 207 status and content type are set before the body is written.
        resp.setStatus(MULTI_STATUS);
        resp.setContentType("application/xml; charset=utf-8");
        resp.getOutputStream().write(xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Appends the properties of a collection (fileInfo null or a directory) or file. */
    private void appendResponse(StringBuilder xml, String href, String name, FileInfo fileInfo,
        Lock lock)
    {
        xml.append("<D:response><D:href>").append(xml(href))
            .append("</D:href><D:propstat><D:prop><D:displayname>").append(xml(name))
            .append("</D:displayname>");
        // The top level and its folder entries pass a null fileInfo, so they appear as collections
        // without size or date.
        if (fileInfo == null || fileInfo.isDiretory()) {
            xml.append("<D:resourcetype><D:collection/></D:resourcetype>");
        } else {
            // The MIME type is looked up from the name, with application/octet-stream as the
            // fallback.
            String type = getServletContext().getMimeType(name);
            xml.append("<D:resourcetype/><D:getcontentlength>").append(fileInfo.getSize())
                .append("</D:getcontentlength><D:getcontenttype>")
                .append(xml(type != null ? type : "application/octet-stream"))
                .append("</D:getcontenttype>");
        }
        // The date is formatted as RFC 1123 in UTC, which is the getlastmodified format HTTP uses.
        if (fileInfo != null && fileInfo.getModifiedDate() != null) {
            xml.append("<D:getlastmodified>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(
                fileInfo.getModifiedDate().toInstant().atZone(ZoneOffset.UTC)))
                .append("</D:getlastmodified>");
        }
        // Every response advertises exclusive write locks. lockdiscovery stays empty when no lock
        // was passed.
        xml.append("<D:supportedlock><D:lockentry><D:lockscope><D:exclusive/></D:lockscope>"
            + "<D:locktype><D:write/></D:locktype></D:lockentry></D:supportedlock><D:lockdiscovery>")
            .append(lock != null ? activeLock(lock) : "")
            .append("</D:lockdiscovery></D:prop><D:status>HTTP/1.1 200 OK</D:status>"
                + "</D:propstat></D:response>\n");
    }

    private static String activeLock(Lock lock) {
        // Locks are always reported with depth 0 and an infinite timeout. String.valueOf turns a
        // missing display name into the text "null" instead of failing.
        return "<D:activelock><D:locktype><D:write/></D:locktype><D:lockscope><D:exclusive/>"
            + "</D:lockscope><D:depth>0</D:depth><D:owner>"
            + xml(String.valueOf(lock.getAccountDisplayName()))
            + "</D:owner><D:timeout>Infinite</D:timeout><D:locktoken><D:href>" + lockToken(lock)
            + "</D:href></D:locktoken></D:activelock>";
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The top, an unresolved path, a deleted entry and anything that is not a regular file on
        // disk, including a directory, all answer 404.
        FileInfo fileInfo = isTop(req) ? null : getFileInfo(req);
        Folder folder = fileInfo != null ? folderOf(req) : null;
        Path file = folder != null && !fileInfo.isDeleted() ? folder.getDiskFile(fileInfo) : null;
        if (file == null || !Files.isRegularFile(file)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String type = getServletContext().getMimeType(fileInfo.getFilenameOnly());
        resp.setContentType(type != null ? type : "application/octet-stream");
        // The length and date come from the file on disk, not from the FileInfo's recorded size.
        resp.setContentLengthLong(Files.size(file));
        resp.setDateHeader("Last-Modified", Files.getLastModifiedTime(file).toMillis());
        Files.copy(file, resp.getOutputStream());
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount();
        Folder folder = isTop(req) ? null : folderOf(req);
        String path = folder != null ? pathOf(req) : null;
        // PUT needs a file path inside a folder, so the top and the folder root both answer 404.
        if (path == null || path.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // This is also used for paths that do not exist yet, so a PUT can create a new file.
        FileInfo fileInfo = FileInfoFactory.lookupInstance(folder.getInfo(), path);
        Path target = folder.getDiskFile(fileInfo);
        // The checks run in a fixed order: no write permission gives 403, another account's lock
        // gives 423, a directory at the target gives 405, and a missing parent directory gives
        // 409.
        if (!account.hasWritePermissions(folder.getInfo(), path)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else if (lockedByOther(fileInfo, account)) {
            resp.sendError(LOCKED);
        } else if (Files.isDirectory(target)) {
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        } else if (!Files.isDirectory(target.getParent())) {
            resp.sendError(HttpServletResponse.SC_CONFLICT);
        } else {
            // Whether the target existed is read before the upload, to choose 204 (replaced) or
            // 201 (created).
            boolean existed = Files.exists(target);
            // The request body is first copied to a temporary file in the folder's system
            // subdirectory, and FileUploader then stores it as the new version. The finally block
            // removes the temp file on every path; deleteIfExists does nothing if the upload
            // already took it away.
            Path temp = folder.getSystemSubDir().resolve("upload" + IdGenerator.makeFileId() + ".temp");
            try {
                Files.copy(req.getInputStream(), temp);
                new FileUploader(getController(), folder.getInfo()).upload(fileInfo,
                    account.createInfo(), temp, null);
                resp.setStatus(existed ? HttpServletResponse.SC_NO_CONTENT
                    : HttpServletResponse.SC_CREATED);
            } catch (AccountException.AccountLimitException e) {
                // The quota case is caught before the general AccountException, so it answers 507
                // instead of 403.
                resp.sendError(INSUFFICIENT_STORAGE, "Quota exceeded for folder " + folder.getName());
            } catch (AccountException e) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Account disabled");
            } catch (FolderException e) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            } finally {
                Files.deleteIfExists(temp);
            }
        }
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount();
        Folder folder = isTop(req) ? null : folderOf(req);
        String path = folder != null ? pathOf(req) : null;
        // The folder root can never be deleted, and only known entries that are not deleted can
        // be; anything else answers 404.
        FileInfo known = path != null && !path.isEmpty() ? folder.getFileInfo(path) : null;
        if (known == null || known.isDeleted()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else if (!account.hasWritePermissions(folder.getInfo(), path)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else if (lockedByOther(known, account)) {
            resp.sendError(LOCKED);
        } else {
            folder.removeFilesLocal(account.createInfo(), known);
            // After the removal, the deleting account's lock on the path is released so it does
            // not outlive the file.
            locking().unlock(known, account.createInfo());
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    private void doMkcol(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount();
        Folder folder = isTop(req) ? null : folderOf(req);
        String path = folder != null ? pathOf(req) : null;
        // Only an unresolved request answers 404 here. The root's empty path passes this check and
        // is refused as 405 below.
        if (path == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        DirectoryInfo dirInfo = FileInfoFactory.lookupDirectory(folder.getInfo(), path);
        Path dir = folder.getDiskFile(dirInfo);
        if (!account.hasWritePermissions(folder.getInfo(), path)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else if (path.isEmpty() || Files.exists(dir)) {
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        } else {
            try {
                // createDirectory throws NoSuchFileException when the parent is missing, which
                // answers 409. Other I/O errors are not caught here.
                Files.createDirectory(dir);
            } catch (NoSuchFileException e) {
                resp.sendError(HttpServletResponse.SC_CONFLICT);
                return;
            }
            // The new directory is scanned so the folder records it under the creating account.
            folder.scanChangedFile(account.createInfo(), dirInfo);
            resp.setStatus(HttpServletResponse.SC_CREATED);
        }
    }

    /**
     * Moves or renames a file or directory within its folder; a destination in another folder is
     * answered 502.
     */
    private void doMove(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount();
        Folder folder = isTop(req) ? null : folderOf(req);
        String path = folder != null ? pathOf(req) : null;
        // As with DELETE, the source must be a known, non-deleted entry below the root.
        FileInfo known = path != null && !path.isEmpty() ? folder.getFileInfo(path) : null;
        if (known == null || known.isDeleted()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Destination: [scheme://host]/webdav/<folder name>/<path>
        String destination = req.getHeader("Destination");
        // URI.create throws IllegalArgumentException for a malformed header, and that exception is
        // not caught here.
        String rawPath = destination != null ? URI.create(destination).getRawPath() : null;
        if (rawPath == null || !rawPath.startsWith(PREFIX + '/')) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // For example, "/webdav/My_Docs/a/b.txt" gives rest "My_Docs/a/b.txt", slash 7, folder
        // name "My_Docs" and destination path "a/b.txt".
        String rest = rawPath.substring(PREFIX.length() + 1);
        int slash = rest.indexOf('/');
        String folderName = URLDecoder.decode(slash < 0 ? rest : rest.substring(0, slash),
            StandardCharsets.UTF_8);
        // The destination folder is resolved by name for this account and must be the request's
        // own folder; any other folder, or an unknown one, answers 502.
        if (!folder.getInfo().equals(RequestFolderContext.findFolderInfo(getController(), account,
            folderName)))
        {
            resp.sendError(HttpServletResponse.SC_BAD_GATEWAY);
            return;
        }
        // "+" is escaped before decoding because URLDecoder turns "+" into a space, while a "+" in
        // a path is literal. For example, "a+b.txt" stays "a+b.txt". A destination naming only the
        // folder yields null.
        String destPath = slash < 0 ? null : PathUtils.normalizePath(URLDecoder.decode(
            rest.substring(slash + 1).replace("+", "%2b"), StandardCharsets.UTF_8));
        // Refused with 403: the root, system paths, the source itself, and a directory moved
        // inside itself, such as "docs" to "docs/sub".
        if (destPath == null || destPath.isEmpty()
            || RequestFolderContext.getInstance(getController(), req).isSystemPath(destPath)
            || destPath.equals(path) || destPath.startsWith(path + '/'))
        {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        FileInfo destInfo = FileInfoFactory.lookupInstance(folder.getInfo(), destPath);
        Path from = folder.getDiskFile(known);
        Path to = folder.getDiskFile(destInfo);
        // Whether the destination existed is read before anything changes; it decides both the
        // overwrite checks and 204 versus 201.
        boolean existed = Files.exists(to);
        if (!account.hasWritePermissions(folder.getInfo(), path)
            || !account.hasWritePermissions(folder.getInfo(), destPath))
        {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else if (lockedByOther(known, account) || lockedByOther(destInfo, account)) {
            resp.sendError(LOCKED);
        } else if (existed && "F".equalsIgnoreCase(req.getHeader("Overwrite"))) {
            resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
        } else if (!Files.isDirectory(to.getParent())) {
            resp.sendError(HttpServletResponse.SC_CONFLICT);
        } else {
            AccountInfo by = account.createInfo();
            if (existed) {
                // An existing target is removed through the folder before the move, because
                // Files.move is given no replace option.
                folder.removeFilesLocal(by, destInfo);
            }
            Files.move(from, to);
            // A moved directory is rescanned as a whole. For a file, the old path is scanned as
            // changed (it is now gone) and a new FileInfo at the target is recorded with the same
            // hashes.
            if (known instanceof DirectoryInfo) {
                folder.scanMovedDirectory(by, (DirectoryInfo) known, to);
            } else {
                folder.scanChangedFile(by, known);
                folder.scanChangedFile(by, FileInfoFactory.modifiedFile(known, folder, to,
                    getController().getMySelf().getInfo(), by, known.getHashes()));
            }
            // The lock stays on the old path's FileInfo, so it is released there.
            locking().unlock(known, by);
            resp.setStatus(existed ? HttpServletResponse.SC_NO_CONTENT
                : HttpServletResponse.SC_CREATED);
        }
    }

    /** Locks the file for the account (a refresh answers the lock it holds). */
    private void doLock(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount();
        Folder folder = isTop(req) ? null : folderOf(req);
        String path = folder != null ? pathOf(req) : null;
        // Only files inside a folder can be locked; the top and the folder root answer 404.
        if (path == null || path.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        FileInfo fileInfo = FileInfoFactory.lookupInstance(folder.getInfo(), path);
        if (!account.hasWritePermissions(folder.getInfo(), path)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // If the account already holds the lock, this is a refresh: no new lock is created and the
        // existing one is reported.
        if (lockedByOther(fileInfo, account)) {
            resp.sendError(LOCKED);
            return;
        }
        if (locking().getLock(fileInfo) == null) {
            locking().lock(fileInfo, account.createInfo());
        }
        // The lock is read back after creation because its stored creation time determines the
        // token returned here.
        Lock lock = locking().getLock(fileInfo);
        // Lock-Token carries the token as a Coded-URL, which means it is wrapped in angle
        // brackets.
        resp.setHeader("Lock-Token", "<" + lockToken(lock) + ">");
        resp.setContentType("application/xml; charset=utf-8");
        // No status is set, so the answer is 200 with a lockdiscovery body.
        resp.getOutputStream().write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<D:prop xmlns:D=\"DAV:\"><D:lockdiscovery>" + activeLock(lock)
            + "</D:lockdiscovery></D:prop>\n").getBytes(StandardCharsets.UTF_8));
    }

    private void doUnlock(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount();
        Folder folder = isTop(req) ? null : folderOf(req);
        String path = folder != null ? pathOf(req) : null;
        FileInfo fileInfo = path != null ? FileInfoFactory.lookupInstance(folder.getInfo(), path)
            : null;
        Lock lock = fileInfo != null ? locking().getLock(fileInfo) : null;
        String token = req.getHeader("Lock-Token");
        // Every failure answers 409: no lock, another account's lock, or a missing or non-matching
        // token. contains() accepts the token whether or not the client wrapped it in angle
        // brackets.
        if (lock == null || lockedByOther(fileInfo, account) || token == null
            || !token.contains(lockToken(lock)))
        {
            resp.sendError(HttpServletResponse.SC_CONFLICT);
            return;
        }
        locking().unlock(fileInfo, account.createInfo());
        // A successful unlock answers 204 with no body.
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }
}
