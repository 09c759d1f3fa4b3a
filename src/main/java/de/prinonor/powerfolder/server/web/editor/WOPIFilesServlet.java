/*
 * The WOPI host endpoint at /wopi/files/<token id>, called by the WOPI client (the Office online
 * server) that DocumentEditorPage opens a document in. Each request carries the access_token that
 * page handed out (WOPIToken); it names the file, the account or file link and whether writing is
 * allowed, and its id must be the one in the path. The rights are checked again on every request
 * (the account's folder permissions, or the link still existing with the same password).
 *   GET  /wopi/files/<id>            CheckFileInfo: JSON with name, size, version, rights
 *   GET  /wopi/files/<id>/contents   GetFile: the file's content
 *   POST /wopi/files/<id>/contents   PutFile (X-WOPI-Override: PUT): stores the new content
 *   POST /wopi/files/<id>            X-WOPI-Override LOCK, GET_LOCK, REFRESH_LOCK, UNLOCK
 * Locks are the client's lock strings, held in memory for 30 minutes unless refreshed; a request
 * with another lock than the file's gets 409 and the current lock in X-WOPI-Lock.
 */
package de.prinonor.powerfolder.server.web.editor;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderException;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.WOPIToken;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.util.AccountException;
import de.prinonor.powerfolder.server.util.FileUploader;
import de.prinonor.powerfolder.server.web.core.BaseServlet;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.WOPIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Every GET and POST first passes resolve. resolve checks that WOPI is enabled and that the
 * token's id is the one in the path, finds or mounts the folder, and works out the read and write
 * rights from the account or the file link; on failure it answers and the request stops there. GET
 * returns either the file info JSON or the file's content. A POST to the contents path always
 * stores the file; any other POST is dispatched on X-WOPI-Override to the lock operations. Locks
 * live in a map owned by this servlet instance, keyed by folder and file. They expire lazily in
 * currentLock and change only through atomic map calls, so two concurrent LOCKs cannot both win.
 */
public class WOPIFilesServlet extends BaseServlet {

    private static final String OVERRIDE_HEADER = "X-WOPI-Override";
    private static final String LOCK_HEADER = "X-WOPI-Lock";
    private static final String OLD_LOCK_HEADER = "X-WOPI-OldLock";
    /**
     * Each LOCK or REFRESH_LOCK stores a new WopiLock, which restarts this period.
     */
    private static final long LOCK_EXPIRY_MS = TimeUnit.MINUTES.toMillis(30);

    /** A client's lock on a file and when it expires. */
    private static final class WopiLock {
        final String value;
        final long expires;

        WopiLock(String value) {
            this.value = value;
            // The expiry is fixed when the lock is created; refreshing replaces the whole object.
            this.expires = System.currentTimeMillis() + LOCK_EXPIRY_MS;
        }
    }

    /** Folder id + "/" + relative name to the lock of the file. */
    private final Map<String, WopiLock> locks = new ConcurrentHashMap<>();

    /** What a request may reach: the file, its folder, the account (null for a link). */
    private static final class Target {
        WOPIToken token;
        Folder folder;
        FileInfo fileInfo;
        Path diskFile;
        Account account;
        /**
         * This is the account's or link's right combined with the token's write flag and the WOPI
         * read-only setting.
         */
        boolean canWrite;
    }

    public WOPIFilesServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Target target = resolve(req, resp);
        if (target == null) {
            return;
        }
        if (isContentsRequest(req)) {
            getFile(target, resp);
        } else {
            checkFileInfo(target, resp);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Target target = resolve(req, resp);
        if (target == null) {
            return;
        }
        // A missing or blank header becomes "". Outside the contents path that falls to the
        // default branch and gets 501.
        String override = StringUtils.isBlank(req.getHeader(OVERRIDE_HEADER)) ? ""
            : req.getHeader(OVERRIDE_HEADER).trim().toUpperCase();
        // A contents POST goes to putFile whatever the override header says.
        if (isContentsRequest(req)) {
            putFile(target, req, resp);
            return;
        }
        switch (override) {
            case "LOCK":
                lock(target, req, resp);
                break;
            case "REFRESH_LOCK":
                refreshLock(target, req, resp);
                break;
            case "UNLOCK":
                unlock(target, req, resp);
                break;
            case "GET_LOCK":
                // GET_LOCK answers 200 in every case, with an empty X-WOPI-Lock when no unexpired
                // lock is held.
                WopiLock current = currentLock(target);
                resp.setHeader(LOCK_HEADER, current != null ? current.value : "");
                resp.setStatus(HttpServletResponse.SC_OK);
                break;
            default:
                resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED,
                    "Unsupported WOPI operation " + override);
        }
    }

    // Operations ////////////////////////////////////////////////////////////

    private void checkFileInfo(Target target, HttpServletResponse resp) throws IOException {
        // This is the folder's own record of the file. The version reads 0 while the folder does
        // not know the file yet.
        FileInfo known = target.folder.getFile(target.fileInfo);
        // A file missing on disk is reported with size 0 rather than an error.
        long size = Files.isRegularFile(target.diskFile) ? Files.size(target.diskFile) : 0;
        Account owner = getDAOProvider().getAccountDAO()
            .findOwnerOfFolder(target.folder.getInfo().getTopFolder());
        JSONObject info = new JSONObject();
        info.put("BaseFileName", target.fileInfo.getFilenameOnly());
        info.put("Size", size);
        info.put("Version", String.valueOf(known != null ? known.getVersion() : 0));
        info.put("OwnerId", owner != null ? owner.getOID() : "");
        // Access through a link is reported as the user "anonymous" with the name "Guest".
        info.put("UserId", target.account != null ? target.account.getOID() : "anonymous");
        info.put("UserFriendlyName", target.account != null
            ? target.account.getDisplayName() : "Guest");
        info.put("UserCanWrite", target.canWrite);
        info.put("ReadOnly", !target.canWrite);
        info.put("SupportsUpdate", true);
        info.put("SupportsLocks", true);
        info.put("SupportsGetLock", true);
        // doPost has no PutRelativeFile branch, and such a request would get 501.
        info.put("UserCanNotWriteRelative", true);
        if (Files.exists(target.diskFile)) {
            info.put("LastModifiedTime",
                Files.getLastModifiedTime(target.diskFile).toInstant().toString());
        }
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(info.toString());
    }

    private void getFile(Target target, HttpServletResponse resp) throws IOException {
        // The 404 is sent before any header or content is written.
        if (!Files.isRegularFile(target.diskFile)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
            return;
        }
        FileInfo known = target.folder.getFile(target.fileInfo);
        if (known != null) {
            resp.setHeader("X-WOPI-ItemVersion", String.valueOf(known.getVersion()));
        }
        resp.setContentType("application/octet-stream");
        resp.setContentLengthLong(Files.size(target.diskFile));
        Files.copy(target.diskFile, resp.getOutputStream());
    }

    private void putFile(Target target, HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        // Writing without write rights gets 401, while LOCK answers 409 in that case.
        if (!target.canWrite) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "No write access");
            return;
        }
        String requested = req.getHeader(LOCK_HEADER);
        WopiLock current = currentLock(target);
        // When a lock is held, the request's X-WOPI-Lock must equal it. When none is held, the put
        // is allowed only without a lock header and into a missing or empty file. For example,
        // with no lock, a 0-byte file and no header the put is stored; with a 10-byte file it gets
        // 409 and an empty X-WOPI-Lock.
        if (current == null ? StringUtils.isNotBlank(requested) || fileHasContent(target)
            : !current.value.equals(requested))
        {
            conflict(resp, current);
            return;
        }
        // The body goes to a temporary file first, so a failed read throws before FileUploader
        // ever touches the stored file.
        Path tempFile = Files.createTempFile("wopi_put", ".temp");
        try {
            try (InputStream in = req.getInputStream()) {
                Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
            }
            // Saves through a file link pass null as the uploader.
            AccountInfo by = target.account != null ? target.account.createInfo() : null;
            FileUploader.upload(getController(), target.fileInfo, by, tempFile);
            // The version is read again after the upload, so the header reports the stored
            // version.
            FileInfo stored = target.folder.getFile(target.fileInfo);
            if (stored != null) {
                resp.setHeader("X-WOPI-ItemVersion", String.valueOf(stored.getVersion()));
            }
            logInfo(target.fileInfo.getRelativeName() + ": Saved by the WOPI client for "
                + (target.account != null ? target.account.getUsername() : "a file link"));
            resp.setStatus(HttpServletResponse.SC_OK);
        } catch (AccountException.AccountLimitException e) {
            // AccountLimitException must be caught before its superclass AccountException, or the
            // 413 would never be sent.
            resp.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "Storage exceeded");
        } catch (AccountException e) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Account disabled");
        } catch (FolderException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Folder not found");
        } finally {
            // The temporary file is deleted on success and on every failure.
            Files.deleteIfExists(tempFile);
        }
    }

    private void lock(Target target, HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        String requested = req.getHeader(LOCK_HEADER);
        // A missing lock header answers 400, checked before the write rights.
        if (StringUtils.isBlank(requested)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "X-WOPI-Lock missing");
            return;
        }
        if (!target.canWrite) {
            conflict(resp, currentLock(target));
            return;
        }
        String oldLock = req.getHeader(OLD_LOCK_HEADER);
        WopiLock current = currentLock(target);
        // LOCK with X-WOPI-OldLock is "unlock and relock": the old lock must be the current one.
        String expected = oldLock != null ? oldLock : requested;
        // Here the current lock must be OldLock if that header was sent, else the requested lock.
        // For example, with "A" held: LOCK "A" stores a fresh "A", which extends its expiry; LOCK
        // "B" with OldLock "A" swaps to "B"; LOCK "B" without OldLock gets 409 with "A".
        if (current != null && !current.value.equals(expected)) {
            conflict(resp, current);
            return;
        }
        // An OldLock sent while no lock is held gets 409 with an empty lock.
        if (current == null && oldLock != null) {
            conflict(resp, null);
            return;
        }
        WopiLock fresh = new WopiLock(requested);
        // putIfAbsent and the three-argument replace fail if another request changed the entry
        // since currentLock read it. The answer is then 409 with the lock now held.
        boolean stored = current == null ? locks.putIfAbsent(lockKey(target), fresh) == null
            : locks.replace(lockKey(target), current, fresh);
        if (!stored) {
            conflict(resp, currentLock(target));
            return;
        }
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    private void refreshLock(Target target, HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        WopiLock current = currentLock(target);
        // A missing header never equals the lock, so it gets 409.
        if (current == null || !current.value.equals(req.getHeader(LOCK_HEADER))) {
            conflict(resp, current);
            return;
        }
        // The value stays the same and only the expiry restarts.
        locks.put(lockKey(target), new WopiLock(current.value));
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    private void unlock(Target target, HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        WopiLock current = currentLock(target);
        if (current == null || !current.value.equals(req.getHeader(LOCK_HEADER))) {
            conflict(resp, current);
            return;
        }
        locks.remove(lockKey(target));
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    // Internals /////////////////////////////////////////////////////////////

    /**
     * @return the file the request's token grants, null after answering the request when the
     *         token is missing, invalid or not for this path (401) or the file is gone (404).
     */
    private Target resolve(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A disabled WOPI answers 404, not 401.
        if (!WOPIUtils.isEnabled(getController())) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "WOPI is not enabled");
            return null;
        }
        WOPIToken token = WOPIToken.resolve(getController(), req);
        // The token's id must equal the first path segment, so a token only works under its own
        // URL.
        if (token == null || !token.getId().equals(getTokenIdFromPath(req))) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid access token");
            return null;
        }
        Target target = new Target();
        target.token = token;
        FolderInfo folderInfo = FolderInfoFactory.lookupInstance(token.getFolderId());
        target.folder = folderInfo.getFolder(getController());
        if (target.folder == null) {
            PowerFolderServerPlugin plugin = PowerFolderServerPlugin.getInstance(getController());
            // A folder that is not loaded is mounted through the server plugin if one is running,
            // then looked up again.
            if (plugin != null && plugin.getFolderMounter().mount(folderInfo)) {
                target.folder = folderInfo.getFolder(getController());
            }
        }
        if (target.folder == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Folder not found");
            return null;
        }
        target.fileInfo = FileInfoFactory.lookupInstance(target.folder.getInfo(),
            token.getRelativeFileName());
        try {
            target.diskFile = target.folder.getDiskFile(target.fileInfo);
        } catch (IllegalArgumentException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
            return null;
        }

        boolean canRead = false;
        boolean canWrite = false;
        // Account and link rights are combined with OR: either one can grant read, and either one
        // can grant write.
        if (StringUtils.isNotBlank(token.getUserId())) {
            target.account = getDAOProvider().getAccountDAO().findByOID(token.getUserId());
            if (target.account != null) {
                String path = token.getRelativeFileName();
                canRead = target.account.hasReadPermissions(target.folder.getInfo(), path);
                canWrite = target.account.hasWritePermissions(target.folder.getInfo(), path);
            }
        }
        if (StringUtils.isNotBlank(token.getFileLinkId())) {
            FileLink link = getDAOProvider().getFileLinkDAO().findByID(token.getFileLinkId());
            // The token was issued to a user who knew the link's password: it stays good while
            // the password is the same.
            if (link != null && Objects.equals(link.getPasswordFingerprint(),
                token.getLinkPasswordFingerprint())
                && link.hasReadPermissions(getController(), target.fileInfo, req.getServerName()))
            {
                canRead = true;
                FolderPermission permission = link.getPublicPermission();
                // Modes declared at or after READ_WRITE in AccessMode grant write through the
                // link.
                canWrite |= permission != null
                    && permission.getMode().ordinal() >= AccessMode.READ_WRITE.ordinal();
            }
        }
        // If neither source grants read, the answer is 401. This happens, for example, when the
        // account lost its permission after the token was issued.
        if (!canRead) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Access revoked");
            return null;
        }
        // Write needs all three: a source that allows it, a token issued with write, and WOPI not
        // set to read-only.
        target.canWrite = canWrite && token.isUserCanWrite()
            && !WOPIUtils.isReadOnly(getController());
        return target;
    }

    /** @return the path segment after /wopi/files/, e.g. the id of /wopi/files/abc/contents. */
    private static String getTokenIdFromPath(HttpServletRequest req) {
        String path = req.getPathInfo();
        if (path == null) {
            return null;
        }
        // For example, "//abc/contents" becomes "abc/contents" and gives "abc". A path of "/"
        // gives "", which no token id equals.
        String[] parts = path.replaceAll("^/+", "").split("/");
        return parts.length > 0 ? parts[0] : null;
    }

    private static boolean isContentsRequest(HttpServletRequest req) {
        String path = req.getPathInfo();
        // Trailing slashes are ignored, so "/abc/contents/" also counts as a contents request.
        return path != null && path.replaceAll("/+$", "").endsWith("/contents");
    }

    private static String lockKey(Target target) {
        // The key names the file only, so every token for the same file shares one lock entry.
        return target.folder.getId() + "/" + target.fileInfo.getRelativeName();
    }

    /** @return the unexpired lock of the file, null if none. */
    private WopiLock currentLock(Target target) {
        WopiLock lock = locks.get(lockKey(target));
        if (lock != null && lock.expires < System.currentTimeMillis()) {
            // The expired lock is removed lazily. remove(key, lock) deletes only that exact
            // object, so a lock stored meanwhile survives.
            locks.remove(lockKey(target), lock);
            return null;
        }
        return lock;
    }

    private static boolean fileHasContent(Target target) throws IOException {
        return Files.isRegularFile(target.diskFile) && Files.size(target.diskFile) > 0;
    }

    private static void conflict(HttpServletResponse resp, WopiLock current) throws IOException {
        // The header is set before sendError and is empty when no lock is held.
        resp.setHeader(LOCK_HEADER, current != null ? current.value : "");
        resp.sendError(HttpServletResponse.SC_CONFLICT, "Lock mismatch");
    }
}
