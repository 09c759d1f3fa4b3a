/*
 * Connects the ONLYOFFICE Document Server and the browser editor to files in folders, with every
 * request tied to an OnlyOfficeSession whose ID is the last segment of the request path. A GET or
 * the "download" action streams the session's file, or an archived version of it, to the document
 * server and locks the file for writing sessions. The save callback checks the JWT when a secret
 * is configured, then downloads the edited result from an allowed ONLYOFFICE URL, converts it back
 * to the file's format if needed, and uploads it as a new version. Further actions copy, rename or
 * restore the file and sign editor configs, and each of them first checks that the session exists
 * and is active. A repeating task started in the constructor unlocks the files of expired
 * sessions.
 */
package de.prinonor.powerfolder.server.web.editor;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.FileArchiver;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderException;
import de.prinonor.powerfolder.disk.Lock;
import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.util.AccountException;
import de.prinonor.powerfolder.server.util.FileUploader;
import de.prinonor.powerfolder.server.util.OnlyOfficeTokenSigner;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.core.BaseServlet;
import de.prinonor.powerfolder.server.web.core.RequestFolderContext;
import de.prinonor.powerfolder.server.util.xml.XmlFactories;
import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.Visitor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Servlet for the OnlyOffice web editor.
 */
public class OnlyOfficeServlet extends BaseServlet {
    private static final long SERIAL_VERSION_UID = 7439048289108033962L;

    /** Max attempts to find a free file name for saveAs (copies/duplicates). */
    private static final int MAX_NAME_ATTEMPTS = 99;

    /**
     * openRemoteStream loops with redirect from 0 to this value inclusive, so it makes at most 6
     * requests and follows 5 redirects; a redirect on the sixth request ends in the "Too many
     * redirects" IOException.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Applied to every connection openRemoteStream opens, so each redirect hop gets its own 30
     * second connect limit.
     */
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    /**
     * The 300 second read limit covers every blocking read on the returned stream, so a stalled
     * download fails with an IOException instead of hanging the request thread.
     */
    private static final int READ_TIMEOUT_MS = 300_000;

    /**
     * The only top level keys an editor config may have to get signed. A
     * config with any other key is refused.
     */
    private static final List<String> ALLOWED_CONFIG_KEYS = Arrays.asList(
        "type", "width", "height", "documentType", "document",
        "editorConfig", "events", "token");

    /**
     * The first cleanup run comes one session timeout after construction and then repeats every
     * third of it, so a timeout of 30 units gives runs at 30, 40, 50 and so on. Both values are
     * read only once, here.
     */
    public OnlyOfficeServlet(Controller controller) {
        super(controller);

        // Schedule cleanup of dead onlyoffice sessions and locks
        getController().scheduleAndRepeat(() -> {
            // The timeout is read again on every run, so a changed setting affects which sessions
            // count as expired, though not the schedule itself.
            long timeout = OnlyOfficeUtils.getSessionTimeout(getController());
            try {
                // Each expired session goes to SessionCleanupVisitor, which unmounts its folder
                // and releases its file lock.
                getDAOProvider().getOnlyOfficeSessionDAO().purgeSessions(
                    timeout, new SessionCleanupVisitor());
            } catch (RuntimeException e) {
                // Only stale state errors are swallowed, because another server has already
                // removed the same sessions; any other RuntimeException is rethrown out of this
                // run.
                if (!Util.isStaleStateException(e)) {
                    throw e;
                }
                logFine("Cleanup of ONLYOFFICE sessions already done on other server: " + e.getMessage());
            }
        },
            OnlyOfficeUtils.getSessionTimeout(controller),
            OnlyOfficeUtils.getSessionTimeout(controller) / 3
        );
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // Throws a ServletException naming the config key when no ONLYOFFICE URL is set, before
        // any session lookup happens.
        checkEnabled();

        // Every GET is a download, and the "v" parameter still selects an archived version.
        downloadFile(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        checkEnabled();

        // The action is matched ignoring case. A missing or unknown action falls through every
        // branch and the request gets an empty response.
        String action = req.getParameter("action");
        if ("download".equalsIgnoreCase(action)) {
            downloadFile(req, resp);
        } else if ("touch".equalsIgnoreCase(action)) {
            touchSession(req, resp);
        } else if ("save".equalsIgnoreCase(action)) {
            saveDocument(req, resp);
        } else if ("signConfig".equalsIgnoreCase(action)) {
            signConfig(req, resp);
        } else if ("saveAs".equalsIgnoreCase(action)) {
            saveAs(req, resp);
        } else if ("rename".equalsIgnoreCase(action)) {
            rename(req, resp);
        } else if ("restore".equalsIgnoreCase(action)) {
            restoreVersion(req, resp);
        }
    }

    public void downloadFile(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        // An unknown session ends the request with a SecurityException rather than an HTTP status,
        // unlike touch, saveAs and rename, which answer with 403.
        OnlyOfficeSession session = findSession(req);
        if (session == null) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Session expired/invalid/not found while download: " + getSessionId(req));
        }

        // checkActive may throw as well, so an expired session never gets file content.
        session.checkActive(OnlyOfficeUtils.getSessionTimeout(getController()));

        // The folder comes from the session and must equal the folder named in the request path,
        // so a session ID cannot be used under another folder's URL.
        Folder folder = getController().getFolderRepository().getFolder(session.getFolderID());
        // getFolder(req) is evaluated afresh each time it appears here and in the lines below.
        if (folder == null || getFolder(req) == null) {
            logWarning("Folder not found for ONLYOFFICE session ID: " + session.getId() + ". " + folder + ", " + getFolder(req));
            sendError(req, resp, "Folder not found", HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // On a mismatch the response is 500 rather than 404, because both folders exist.
        if (!folder.equals(getFolder(req))) {
            logWarning("Folder mismatch ONLYOFFICE session ID: " + session.getId()
                + ". Folder: expected: " + folder.getId() + ", actual: " + getFolder(req).getId());
            sendError(req, resp, "Folder mismatch",
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        // A non-blank "v" parameter hands the whole request to downloadVersion, which neither
        // locks the file nor falls back to the current file on a bad version.
        String versionParam = req.getParameter("v");
        if (StringUtils.isNotBlank(versionParam)) {
            downloadVersion(req, resp, session, folder, versionParam);
            return;
        }

        // The disk file is resolved from the session's folder and relative name, so a missing file
        // gives 404 before any lock is set.
        FileInfo fileInfo = session.createFileInfo(getController());
        Path diskFile = folder.getDiskFile(fileInfo);
        if (Files.notExists(diskFile)) {
            logWarning("File not found for ONLYOFFICE session ID: " + session.getId() + ". " + diskFile);
            sendError(req, resp, "File not found", HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // With no local file info in the repository, the lock is placed on the file info built by
        // the session without the controller.
        FileInfo lFileInfo = fileInfo.getLocalFileInfo(getController().getFolderRepository());
        if (lFileInfo == null) {
            lFileInfo = session.createFileInfo();
        }
        // The lock is owned by the session's account when it can still be found; otherwise the
        // lock call gets a null account.
        String accountOID = session.getAccountOID();
        AccountInfo accountInfo = null;
        if (StringUtils.isNotBlank(accountOID)) {
            Account acc = getDAOProvider().getAccountDAO().findByOID(accountOID);
            if (acc != null) {
                accountInfo = acc.createInfo();
            }
        }
        // Only sessions that allow writing take a lock. An existing lock is left alone, whoever
        // holds it, so a second editor does not replace the first editor's lock.
        boolean lockFile = session.getType().isWriteAllowed();
        if (!lFileInfo.isLocked(getController()) && lockFile) {
            lFileInfo.lock(getController(), accountInfo);
        }

        // The bytes are copied straight into the response with no content type or length set here;
        // the lock is already in place before streaming begins.
        Files.copy(diskFile, resp.getOutputStream());

        if (isFine()) {
            logFine("Download to ONLYOFFICE (session ID=" + session.getId() + "): "
                + session.createFileInfo());
        }
    }

    /**
     * Streams the requested version of the session's file, the current one or
     * an archived one.
     */
    private void downloadVersion(HttpServletRequest req, HttpServletResponse resp,
                                 OnlyOfficeSession session, Folder folder, String versionString)
        throws IOException
    {
        // Viewing history is open only to writing sessions, which matches who may restore a
        // version.
        if (!session.getType().isWriteAllowed()) {
            sendMessageWithStatus(req, resp, "Version history not allowed", StatusCode.FORBIDDEN);
            return;
        }

        // The value is trimmed before parsing, so " 3 " is read as 3, while "3a" or an empty value
        // gets 400.
        final int version;
        try {
            version = Integer.parseInt(versionString.trim());
        } catch (NumberFormatException e) {
            sendMessageWithStatus(req, resp, "Cannot parse version", StatusCode.BAD_REQUEST);
            return;
        }
        // Negative numbers are refused, but zero is passed on.
        if (version < 0) {
            sendMessageWithStatus(req, resp, "Illegal version", StatusCode.BAD_REQUEST);
            return;
        }

        // The current version comes from the repository's local file info when there is one,
        // otherwise from the session's own file info.
        FileInfo lFileInfo = session.createFileInfo(getController());
        FileInfo localFileInfo = lFileInfo.getLocalFileInfo(getController().getFolderRepository());
        FileInfo currentFileInfo = localFileInfo != null ? localFileInfo : lFileInfo;

        Path diskFile;
        // The current version number is served from the live file. For example, with current
        // version 5, v=5 reads the disk file and v=3 goes to the archive.
        if (version == currentFileInfo.getVersion()) {
            diskFile = folder.getDiskFile(currentFileInfo);
        } else {
            // hasArchivedFileInfo only tells whether the file has any archive at all; whether the
            // requested version exists is settled by the notExists check below.
            FileArchiver archiver = folder.getFileArchiver();
            if (!archiver.hasArchivedFileInfo(currentFileInfo)) {
                sendMessageWithStatus(req, resp, "Version not found", StatusCode.NOT_FOUND);
                return;
            }
            // The lookup key is built from the current file's metadata with only the version
            // number replaced, so the archiver resolves the path of that archived version.
            diskFile = archiver.getArchivedFile(FileInfoFactory.unmarshallDeletedFile(
                currentFileInfo.getFolderInfo(), currentFileInfo.getRelativeName(),
                currentFileInfo.getOID(), currentFileInfo.getModifiedBy(),
                currentFileInfo.getModifiedByAccount(), currentFileInfo.getModifiedDate(),
                version, currentFileInfo.getHashes(), currentFileInfo.isDiretory(),
                currentFileInfo.getTags()));
        }

        // A null path or a missing file, such as a version higher than the current one that was
        // never archived, gives 404.
        if (diskFile == null || Files.notExists(diskFile)) {
            logWarning(session.getRelativeName() + ": Archived version " + version
                + " not found (ONLYOFFICE session ID: " + session.getId() + ")");
            sendMessageWithStatus(req, resp, "Version not found", StatusCode.NOT_FOUND);
            return;
        }

        // Unlike downloadFile this path takes no lock, because it only serves history for viewing.
        Files.copy(diskFile, resp.getOutputStream());

        if (isFine()) {
            logFine(session.getRelativeName() + ": Version " + version
                + " sent to ONLYOFFICE (session ID: " + session.getId() + ")");
        }
    }

    /**
     * Extends the session's life time and keeps the file locked.
     */
    public void touchSession(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        // Touching an unknown session answers 403 through sendError and leaves the lock state
        // untouched.
        OnlyOfficeSession o = findSession(req);

        if (o == null) {
            if (isFine()) {
                logFine("Invalid: ONLYOFFICE session ID: " + getSessionId(req));
            }
            sendError(req, resp, "Session invalid", HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // The session is touched before the lock checks, so its life time is extended even if
        // locking fails later.
        getDAOProvider().getOnlyOfficeSessionDAO().touchSession(o.getId());

        // The lock checks run only when the repository knows the file locally; otherwise only the
        // session time is extended.
        FileInfo lFileInfo = o.createFileInfo();
        FileInfo localFileInfo = lFileInfo.getLocalFileInfo(getController().getFolderRepository());
        if (localFileInfo != null) {
            // Three cases follow: with no lock, a writing session locks the file for the session's
            // account; with a lock held by another member, a writing session locks it again for
            // that lock's account; a lock of this member, or one without member info, is kept.
            Lock lock = localFileInfo.getLock(getController());
            // The account may be gone by now, and then the lock is taken with a null account.
            if (lock == null) {
                if (o.getType().isWriteAllowed()) {
                    Account acc = getDAOProvider().getAccountDAO().findByOID(o.getAccountOID());
                    AccountInfo accountInfo = acc != null ? acc.createInfo() : null;
                    localFileInfo.lock(getController(), accountInfo);
                }
            } else if (lock.getMemberInfo() != null &&
                !lock.getMemberInfo().equals(getController().getMySelf().getInfo()))
            {
                // Locking again on this member while keeping the lock's account moves the lock
                // here without changing whose edit it is.
                if (o.getType().isWriteAllowed()) {
                    // Locked by another member: lock again for the same account
                    localFileInfo.lock(getController(), lock.getAccountInfo());
                }
            }
        }

        if (isFine()) {
            logFine("Touch: ONLYOFFICE session ID: " + o.getId() + "/" + o.getRelativeName());
        }
    }

    /**
     * The Document Server's JSON callback and a plain form post share the "save" action and are
     * told apart only by content type.
     */
    public void saveDocument(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        // A missing content type, or one that contains "json" such as "application/json;
        // charset=utf-8", goes to the JSON callback; anything else, such as a form post, goes to
        // saveFromUrl.
        if (req.getContentType() != null && !req.getContentType().toLowerCase().contains("json")) {
            saveFromUrl(req, resp);
            return;
        }

        try {
            saveCallback(req, resp);
        } catch (JSONException e) {
            logWarning("Could't save file: " + e, e);
        }
    }

    /**
     * Handles the JSON callback of the Document Server and answers with the
     * error code of the callback protocol.
     */
    private void saveCallback(HttpServletRequest req, HttpServletResponse resp)
        throws IOException, JSONException
    {
        // The writer is taken first because each branch below ends by writing a JSON object whose
        // "error" field is 0 for success or 1 for failure.
        PrintWriter writer = resp.getWriter();
        JSONObject result = new JSONObject();
        // The whole body is read and parsed, then handed to verifyJwtPayload, which returns it
        // unchanged when no secret is set, or the verified claims when one is.
        JSONObject callbackJson = verifyJwtPayload(new JSONObject(readRequestBody(req).toString()),
            req.getHeader("Authorization"), new OnlyOfficeTokenSigner(getController()));
        // Without a valid token the callback is answered with error 1 and nothing else is done.
        if (callbackJson == null) {
            logWarning(getSessionId(req) + ": ONLYOFFICE callback without valid JWT refused. Check the secret in "
                + ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.getConfigKey());
            result.put("error", 1);
            writer.write(String.valueOf(result));
            return;
        }
        // getLong throws a JSONException if "status" is missing, and that happens outside the try
        // below, so it ends in saveDocument's log.
        long status = callbackJson.getLong("status");
        OnlyOfficeSession session = findSession(req);
        // Used for logging only: the logged-in account, else the session's account, else the
        // editor named in the callback.
        Account account = getAccount();
        if (account == null && session != null && StringUtils.isNotBlank(session.getAccountOID())) {
            account = getDAOProvider().getAccountDAO().findByOID(session.getAccountOID());
        }
        // The editor from the callback's "users" list is passed on to downloadAndUpdate, where it
        // is used only when no browser is logged in.
        Account editorAccount = session != null ? resolveEditorAccount(callbackJson, session) : null;
        if (editorAccount != null) {
            account = editorAccount;
        }
        try {
            // Statuses 1 and 4 are answered even when the session is already gone; all others need
            // an existing session and checkActive, which throws on expiry and so gives error 1.
            if (status != 1L && status != 4L) {
                if (session == null) {
                    logWarning(getSessionId(req) + ": Session not found while save. Maybe already closed.");
                    return;
                }
                session.checkActive(OnlyOfficeUtils.getSessionTimeout(getController()));
            }
            // This covers statuses 2 and 3; status 2 carries the result document in "url", while 3
            // is only logged.
            if (status > 1L && status < 4L) {
                String diskPath = getDiskPath(session);
                if (status == 2L) {
                    String url = callbackJson.getString("url");
                    // After status 2 the session is over: on success and on failure alike, the
                    // file is unlocked and the session deleted.
                    if (!downloadAndUpdate(req, resp, session, true, url, editorAccount)) {
                        logWarning(diskPath + ": Save failed during download/update. Account: " + account
                            + ", ONLYOFFICE session ID: " + session.getId() + ", OO-File URL: " + url);
                        // The failure is reported as error 1 and the session is ended, so the
                        // editor cannot keep saving into a dead session.
                        unlockFile(session, true);
                        result.put("error", 1);
                        writer.write(String.valueOf(result));
                        return;
                    }
                    unlockFile(session, true);
                    logInfo(diskPath + ": Save successful. Account: " + account
                        + ", ONLYOFFICE session ID: " + session.getId());
                } else {
                    // Status 3 releases the lock but keeps the session, so the editor may still
                    // send a later callback for it.
                    unlockFile(session, false);
                    logWarning(diskPath + ": DocumentServer error, check the DocumentServer logs. Account: "
                        + account + ", session ID: " + session.getId() + ", response JSON: " + callbackJson);
                }
            } else if (status == 4L) {
                // Status 4 means no changes were made; the file is unlocked and the session kept.
                if (session != null) {
                    unlockFile(session, false);
                    logFine(getDiskPath(session) + ": Save not required, no changes detected. Account: "
                        + account + ", ONLYOFFICE session ID: " + session.getId());
                }
            } else if (status == 6L || status == 7L) {
                // For statuses 6 and 7 the edit goes on, so a successful save keeps both the lock
                // and the session; only a failed save unlocks the file and ends the session.
                String url = callbackJson.getString("url");
                String diskPath = getDiskPath(session);
                if (!downloadAndUpdate(req, resp, session, true, url, editorAccount)) {
                    logWarning(diskPath + ": Auto-save failed during download/update. Account: " + account
                        + ", ONLYOFFICE session ID: " + session.getId() + ", OO-File URL: " + url);
                    unlockFile(session, true);
                    result.put("error", 1);
                    writer.write(String.valueOf(result));
                    return;
                }
                logInfo(diskPath + ": Auto-save successful. Account: " + account
                    + ", ONLYOFFICE session ID: " + session.getId());
            }
            // Any other status, such as 1 or 5, also ends here with error 0 without touching
            // files.
            result.put("error", 0);
        } catch (Exception e) {
            logWarning(session + ": " + e, e);
            result.put("error", 1);
        }
        writer.write(String.valueOf(result));
    }

    /**
     * Saves the result of an editing session from the "url" request parameter.
     */
    private void saveFromUrl(HttpServletRequest req, HttpServletResponse resp) {
        // The form post variant throws on a missing session, like downloadFile, instead of writing
        // a callback result.
        OnlyOfficeSession session = findSession(req);
        if (session == null) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Session expired/invalid/not found while saveV2: " + getSessionId(req));
        }
        session.checkActive(OnlyOfficeUtils.getSessionTimeout(getController()));
        // Unlike the JSON callback, this variant needs a logged-in user who has permission on the
        // session.
        session.checkPermission(requiresLogin());

        // downloadAndUpdate rejects a blank URL with Reject and a URL outside the ONLYOFFICE
        // servers with a SecurityException.
        String url = req.getParameter("url");

        // No editor account is passed, because the logged-in user from requiresLogin is used as
        // the one who made the change.
        if (!downloadAndUpdate(req, resp, session, true, url, null)) {
            logWarning(session.createFileInfo(getController()) + ": Save failed during download/update. Account: "
                + getAccount() + ", ONLYOFFICE session ID: " + session.getId() + ", OO-File URL: " + url);
            // A failed save unlocks the file and deletes the session. On success both stay, so
            // editing can go on.
            unlockFile(session, true);
            return;
        }
        // No response body is written here; the status set by downloadAndUpdate on failure is the
        // only answer.
        logInfo(session.getRelativeName() + ": Save successful. ONLYOFFICE session ID: " + session.getId());
    }

    /**
     * Releases the session's file lock and, if asked, deletes the session. A failed unlock is only
     * logged, so deleting the session goes ahead anyway.
     */
    private void unlockFile(OnlyOfficeSession session, boolean removeSession) {
        FileInfo fileInfo = session.createFileInfo(getController());
        // The unlock works on the file info the session builds with the controller, the same one
        // the cleanup visitor unlocks.
        if (fileInfo.unlock(getController())) {
            logFine("Unlocked local file " + fileInfo + " with ONLYOFFICE session ID "
                + session.getId() + " successful.");
        } else {
            logWarning("Could't unlock local file " + fileInfo + "with ONLYOFFICE session ID " + session.getId());
        }
        if (removeSession) {
            try {
                logInfo("Closing ONLYOFFICE session: ID=" + session.getId() + ". " + session.createFileInfo());
                // Deleting the session makes later requests with its ID fail in findSession.
                getDAOProvider().getOnlyOfficeSessionDAO().deleteSession(session.getId());
            } catch (RuntimeException e) {
                // A stale state error means another server deleted the session first; any other
                // error is rethrown to the caller.
                if (!Util.isStaleStateException(e)) {
                    throw e;
                }
                logFine("Cleanup of ONLYOFFICE session " + session.getId() + " already done on other server: " + e.getMessage());
            }
        }
    }

    /**
     * Reads the body of a conversion service response; readStream uses the response because the
     * request argument is null.
     */
    private StringBuilder readResponseBody(HttpResponse response) throws IOException {
        return readStream(null, response);
    }

    /**
     * Reads the servlet request body, such as the JSON callback.
     */
    private StringBuilder readRequestBody(HttpServletRequest request) throws IOException {
        return readStream(request, null);
    }

    /**
     * Exactly one of the two arguments must be non-null; the request wins if both are given.
     */
    private StringBuilder readStream(HttpServletRequest request, HttpResponse response) throws IOException {
        InputStream in;
        if (request != null) {
            in = request.getInputStream();
        } else {
            in = response.getEntity().getContent();
        }

        // The body is always decoded as UTF-8, whatever charset the headers declare.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder builder = new StringBuilder();

        String line;
        // readLine drops line terminators, so the result is the body joined into one line; this is
        // harmless for the JSON callback and the XML conversion answers read here.
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        // The stream is closed once reading is done and is not reused afterwards.
        in.close();
        return builder;
    }

    /**
     * Picks the editor from the callback's "users" array, which holds account OIDs. For ["a", "b"]
     * it checks "b". It returns null on an empty list, a blank entry, an unknown account or one
     * without permission, so callers fall back to other accounts.
     */
    private Account resolveEditorAccount(JSONObject callbackJson,
                                         OnlyOfficeSession session)
    {
        JSONArray users = callbackJson.optJSONArray("users");
        if (users == null || users.length() == 0) {
            return null;
        }

        // The last reported user is taken as the editor
        String userOID = users.optString(users.length() - 1, null);
        // optString with a null default returns null for a missing entry, and null counts as blank
        // here.
        if (StringUtils.isBlank(userOID)) {
            return null;
        }

        Account acc = getDAOProvider().getAccountDAO().findByOID(userOID);
        if (acc == null) {
            logWarning(session + ": ONLYOFFICE reported unknown account " +
                "as editor: " + userOID);
            return null;
        }

        // checkPermission throws for an account without access to the session, and that exception
        // becomes a null result.
        try {
            session.checkPermission(acc);
            return acc;
        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            logWarning(session + ": ONLYOFFICE reported account without " +
                "write permission as editor: " + acc);
            return null;
        }

    }

    /**
     * Fetches the edited document from the document server, converts it if needed, and stores it
     * as a new version of the session's file. It returns false when a connection or IO
     * problem stops the download or the file is not stored; tryAgainOnConnectException allows one full retry after a
     * ConnectException.
     */
    private boolean downloadAndUpdate(HttpServletRequest request, HttpServletResponse response,
                                      OnlyOfficeSession session, boolean tryAgainOnConnectException,
                                      String downloadUrl, Account editorAccount)
    {
        // A blank URL throws here, before any temporary file is made.
        Reject.ifBlank(downloadUrl, "File URL not found");

        // Throws SecurityException if writing is not allowed anymore
        session.checkWriteAllowed();

        // Set before the try so the finally block below can remove whatever temporary file was
        // made.
        Path tempFile = null;
        try {
            tempFile = Files.createTempFile("onlyoffice_downloadAndUpdateFile", ".temp");

            String oodocServerUrl = OnlyOfficeUtils.getURL(getController());
            // The start URL must be on one of the configured ONLYOFFICE servers; every redirect
            // hop is checked again later in openRemoteStream.
            if (!isOnlyOfficeUrl(downloadUrl)) {
                throw new de.prinonor.powerfolder.security.SecurityException("only ONLYOFFICE URLs allowed. Expected: " + oodocServerUrl + " Got: " + downloadUrl);
            }
            String relativeName = session.getRelativeName();
            // Both formats are the text after the last dot, taken from the whole URL and from the
            // session's file name.
            int extOffset = downloadUrl.lastIndexOf(".");
            String downloadFileFormat = downloadUrl.substring(extOffset + 1, downloadUrl.length());
            extOffset = relativeName.lastIndexOf(".");
            String fileFormat = relativeName.substring(extOffset + 1, relativeName.length());
            // Files named doc, xls or ppt are never converted. Any other type is converted when
            // the formats differ: "Plan.ods" with a URL ending in ".xlsx" is converted from xlsx
            // to ods, while "Plan.docx" with ".docx" is downloaded as it is.
            boolean isFileTypeNeedConverting = (!(fileFormat.equals("doc") || fileFormat.equals("xls") || fileFormat.equals("ppt")));
            if (isFileTypeNeedConverting && !downloadFileFormat.equals(fileFormat)) {
                String downloadConvertUrl = oodocServerUrl + "/ConvertService.ashx";
                try{
                    // Conversion is requested synchronously with a random key, so each request is
                    // converted afresh and the result URL comes back in the same answer.
                    JSONObject downloadBodyJson = new JSONObject();
                    downloadBodyJson.put("async", false);
                    downloadBodyJson.put("filetype", downloadFileFormat);
                    downloadBodyJson.put("key", UUID.randomUUID());
                    downloadBodyJson.put("outputtype", fileFormat);
                    downloadBodyJson.put("title", relativeName);
                    downloadBodyJson.put("url", downloadUrl);
                    // convertDocument returns null on any failure; a null URL then fails the
                    // allowed URL check in openRemoteStream, so the method ends with an
                    // IOException and returns false.
                    downloadUrl = convertDocument(downloadBodyJson);
                    if (downloadUrl == null){
                        logWarning("Failed to handle response from ONLYOFFICE FileConversionService on " + downloadConvertUrl + " for file " + relativeName);
                    }
                } catch (JSONException e) {
                    logWarning("Failed to build json request for ONLYOFFICE FileConversionService on " + downloadConvertUrl + " for file " + relativeName + " " + e);
                }
            }

            // openRemoteStream checks every redirect target against both configured ONLYOFFICE
            // URLs before connecting, and the stream is closed by the try block once copied.
            try (InputStream in = new BufferedInputStream(openRemoteStream(downloadUrl, getAllowedUrls()))) {
                Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
            }

            // The change is credited to the logged-in account first, then to the editor named in
            // the callback, then to the session's account; if none is found, the upload gets a
            // null account.
            Account account = getAccount() != null ? getAccount() : editorAccount;
            AccountInfo accountInfo = account != null ? account.createInfo() : null;
            if (accountInfo == null) {
                if (StringUtils.isNotBlank(session.getAccountOID())) {
                    Account acc = getDAOProvider().getAccountDAO().findByOID(session.getAccountOID());
                    if (acc != null) {
                        accountInfo = acc.createInfo();
                    }
                } else {
                    logWarning("No changer found for file update: " + relativeName + ". " + session);
                }
            }

            // The upload target is the native file name derived from the session's relative name
            // in the session's folder, not the download URL's name.
            String nativeFileName = OnlyOfficeUtils.getNativeFilename(relativeName);
            // The upload target is looked up from the folder ID and name alone, independent of the
            // session's own file info.
            FileInfo fileInfo = FileInfoFactory.lookupInstance(
                FolderInfoFactory.lookupInstance(session.getFolderID()), nativeFileName);

            // Rejections from FileUploader are turned into HTTP statuses below and return false,
            // as the IOException branches do.
            try {
                FileUploader.upload(getController(), fileInfo, accountInfo, tempFile);

            } catch (FolderException e) {
                // The more specific AccountException subtypes are caught before the general
                // AccountException, which is only logged as severe.
                logWarning("Received illegal upload request (Folder not found) from " + request.getRemoteAddr() + " / " + getAccount() + ". " + e);
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Folder not found");
                return false;
            } catch (AccountException.AccessDeniedException2 e) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Account disabled");
                return false;
            } catch (AccountException.AccountLimitException e) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Storage exceeded");
                return false;
            } catch (AccountException.AccountStateException e) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Unable to retrieve storage");
                return false;
            } catch (AccountException e) {
                logSevere(e);
                return false;
            }
        } catch (ConnectException e) {
            // ConnectException is an IOException, so it must be caught first. The retry runs the
            // whole method again once, with retrying turned off and the URL as it stands after any
            // conversion.
            if (tryAgainOnConnectException) {
                return downloadAndUpdate(request, response, session, false, downloadUrl, editorAccount);
            }

            // An error from sendError, for example when the response is already committed, is
            // ignored so that the return value still reaches the caller.
            try {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "IOException: " + e.getMessage());
            } catch (IOException ex) {
            }
            logWarning("Unable to connect to ONLYOFFICE server. session ID: " + session.getId());
            return false;
        } catch (IOException e) {
            // Any other IO problem, including a refused redirect target or a failed copy, sets 500
            // on the response and returns false.
            try {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "IOException: " + e.getMessage());
            } catch (IOException ex) {
            }
            logWarning("Exception: ONLYOFFICE session ID: " + session.getId() + ": " + e.toString(), e);
            return false;
        } finally {
            // The temporary file is removed on every path, including the retry, which made and
            // removed its own.
            try {
                Files.deleteIfExists(tempFile);
            } catch (IOException e) {
            }
        }

        // Reached after the download and a successful upload.
        return true;
    }

    /**
     * Each request to this servlet starts here, so with ONLYOFFICE disabled nothing reaches the
     * session store.
     */
    private void checkEnabled() throws ServletException {
        if (!OnlyOfficeUtils.isEnabled(getController())) {
            throw new ServletException("ONLYOFFICE URL not set. Set it via " +
                InlineViewProvider.ONLYOFFICE.getConfigKey(
                    InlineViewProvider.ConfigEntryType.URL));
        }
    }

    /**
     * Returns null for an unknown or deleted session and leaves the response to the caller; the
     * fine log includes a description of the request.
     */
    private OnlyOfficeSession findSession(HttpServletRequest req) {
        String id = getSessionId(req);
        OnlyOfficeSession o = getDAOProvider().getOnlyOfficeSessionDAO().getById(id);
        if (o == null) {
            logFine("Session expired/invalid/not found: " + id + ".\n" + ServletUtils.describeRequest(req));
        }
        return o;
    }

    /**
     * Takes the path info without its leading slash and, if a slash follows, everything after the
     * first slash. For example "/Zm9sZGVy/abc123" gives "abc123" and "/abc123" gives "abc123".
     * This matches the "/onlyoffice/<folder>/<id>" form built in expectedCallbackUrls.
     */
    private String getSessionId(HttpServletRequest req) {
        String id = req.getPathInfo().substring(1);
        int i = id.indexOf('/');
        if (i > 0) {
            id = id.substring(i + 1);
        }
        // The ID is escaped before it is used in the DAO lookup and in log lines.
        id = VelocityTools.escapeXSite(id);
        return id;
    }

    /**
     * Builds a JSON POST for the document server. With JWT enabled, the header token is signed
     * over the body before "token" is added, and the body then carries its own token, so the
     * server can check either one.
     */
    static HttpPost createSignedPost(String url, JSONObject jsonObject,
                                            OnlyOfficeTokenSigner signer) {
        HttpPost httpPost = new HttpPost(url);
        if (signer.isEnabled()) {
            // signWrappedPayload runs before "token" is put into the object, so the header token
            // does not contain the body token.
            httpPost.addHeader("Authorization", "Bearer " + signer.signWrappedPayload(jsonObject));
            jsonObject.put("token", signer.signRequest(jsonObject));
        }
        // The body is serialized after the token is added, so the posted JSON includes it.
        httpPost.setEntity(new StringEntity(jsonObject.toString(), ContentType.APPLICATION_JSON));
        return httpPost;
    }

    /**
     * Asks the conversion service to convert a document and returns the URL of the result, or null
     * on any failure. The request JSON must carry a "title", which is read for logging.
     */
    private String convertDocument(JSONObject downloadBodyJson)
    {
        String oodocServerUrl = OnlyOfficeUtils.getURL(getController());
        String downloadConvertUrl = oodocServerUrl + "/ConvertService.ashx";

        String title = null;
        // A new HttpClient is built for each conversion.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build())
        {

            HttpPost httpPost;
            try
            {
                // Signing may throw IllegalStateException, for example when the signer cannot
                // sign; then no request is sent and null is returned.
                httpPost = createSignedPost(downloadConvertUrl, downloadBodyJson, new OnlyOfficeTokenSigner(getController()));
            }
            catch(IllegalStateException e)
            {
                logWarning(downloadConvertUrl + ": Conversion request not sent. " + e.getMessage());
                return null;
            }

            HttpResponse convertResponse = httpClient.execute(httpPost);
            // The answer is read as text and parsed as XML below.
            StringBuilder  response        = readResponseBody(convertResponse);
            String stringResponse = response.toString();
            title = downloadBodyJson.getString("title");

            // The DocumentBuilder comes from the project's XmlFactories rather than a plain
            // default factory.
            DocumentBuilder builder = XmlFactories.getDocumentBuilderFactory().newDocumentBuilder();
            Document document       = builder.parse(new InputSource(new StringReader(stringResponse)));
            Element  element        = document.getDocumentElement();
            element.normalize();


            // A missing "Error" element means success, the result is in "FileUrl"
            try{
                // item(0) returns null when the answer has no "Error" element, and the resulting
                // NullPointerException leads to the FileUrl branch below; an answer with an
                // "Error" element is logged and gives null.
                String oodocErrorCode = document.getElementsByTagName("Error").item(0).getTextContent();
                StringBuilder logText = new StringBuilder();
                logText.append("Failed to parse XML response from ONLYOFFICE ConversionService " + downloadConvertUrl + " for file " + title + " with error code ");
                // Codes other than those listed leave the message ending in "with error code" with
                // no text after it.
                switch (oodocErrorCode) {
                    case "-4":
                        logText.append("Error while downloading the document file to be converted");
                        break;
                    case "-8":
                        logText.append("Invalid token");
                        break;
                    case "-2":
                        logText.append("Timeout conversion error");
                        break;
                    case "-1":
                        logText.append("Unknown error");
                        break;
                    case "-6":
                        logText.append("Error while accessing the conversion result database");
                        break;
                    case "-3":
                        logText.append("Conversion error");
                        break;
                    default:
                        break;
                }
                logWarning(logText.toString());
            } catch (NullPointerException e){
                // The text of the first "FileUrl" element is the converted document's URL that
                // downloadAndUpdate downloads next.
                return document.getElementsByTagName("FileUrl").item(0).getTextContent();
            }
        }
        catch(JSONException e)
        {
            logWarning("Failed to build json request for ONLYOFFICE FileConversionService on " + downloadConvertUrl + " " + e);
        }
        catch (ParserConfigurationException | SAXException | IOException e)
        {
            logWarning("Failed to parse XML response from ONLYOFFICE FileConversionService on "
                + downloadConvertUrl + " for file " + title + " " + e);
        }
        // Reached after a logged error code or a failure while building, sending or parsing the
        // request.
        return null;
    }

    /**
     * Gives the disk path of the session's file for log messages, or null when the file info or
     * its disk file cannot be resolved. A null session throws through Reject.
     */
    private String getDiskPath(OnlyOfficeSession session) {
        Reject.ifNull(session, "OnlyOfficeSession");
        FileInfo fInfo = session.createFileInfo();
        if (fInfo != null) {
            Path diskFile = fInfo.getDiskFile(getController().getFolderRepository());
            if (diskFile == null) {
                return null;
            }
            // For encrypted folders the log shows the physical storage location instead of the
            // path inside the encrypted file system.
            if (EncryptedFileSystemUtils.isCryptoInstance(diskFile)) {
                diskFile = EncryptedFileSystemUtils.getPhysicalStorageLocation(diskFile);
            }
            return diskFile.toString();
        } else {
            return null;
        }
    }

    /**
     * The account of the logged-in browser, or else the account bound to the
     * session.
     */
    private Account resolveAccount(OnlyOfficeSession session) {
        // saveAs and rename use this fallback, so a document server request without a browser
        // login still acts as the session's account; restoreVersion instead requires a login.
        Account account = getAccount();
        if (account == null && session != null
            && StringUtils.isNotBlank(session.getAccountOID())) {
            account = getDAOProvider().getAccountDAO().findByOID(session.getAccountOID());
        }
        return account;
    }

    /**
     * Copies the document from the given URL to a new file in the folder of
     * the session's file.
     */
    private void saveAs(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        // A read-only document server setting refuses copies before the session is even looked up.
        if (OnlyOfficeUtils.isReadOnly(getController())) {
            sendMessageWithStatus(req, resp,
                "The document server is read-only", StatusCode.FORBIDDEN);
            return;
        }

        // A missing session is answered with 403; an expired one makes checkActive throw.
        OnlyOfficeSession session = findSession(req);
        if (session == null) {
            sendMessageWithStatus(req, resp,
                "Session invalid", StatusCode.FORBIDDEN);
            return;
        }
        // An expired session throws here, before any account is resolved.
        session.checkActive(OnlyOfficeUtils.getSessionTimeout(getController()));

        // Without a logged-in browser, the copy is made as the account bound to the session.
        Account account = resolveAccount(session);
        if (account == null) {
            sendMessageWithStatus(req, resp,
                "Not logged in", StatusCode.UNAUTHORIZED);
            return;
        }

        // "url" is where the document server offers the document, and "title" is the requested new
        // name.
        String downloadUrl = req.getParameter("url");
        String title = req.getParameter("title");
        if (StringUtils.isBlank(downloadUrl) || StringUtils.isBlank(title)) {
            sendMessageWithStatus(req, resp,
                "Missing url or title", StatusCode.BAD_REQUEST);
            return;
        }
        // A URL outside the configured ONLYOFFICE servers ends the request with a
        // SecurityException instead of a status message.
        if (!isOnlyOfficeUrl(downloadUrl)) {
            throw new de.prinonor.powerfolder.security.SecurityException("only ONLYOFFICE URLs allowed. Expected: "
                + OnlyOfficeUtils.getURL(getController()) + " Got: " + downloadUrl);
        }

        // The copy always goes into the session's folder, next to the original file.
        FolderInfo targetFolder = FolderInfoFactory.lookupInstance(session.getFolderID());
        // The parent path ends with a slash or is empty, so it can be put directly in front of a
        // file name.
        String parentPath = parentDirectory(session.getRelativeName());
        // For example, title "Copy", fileType "docx" and session file "Docs/Report.docx" give
        // "Copy.docx"; a title such as "a/b\\Copy" is cut back to "Copy" first.
        String fileName = buildFileName(title, session.getRelativeName(),
            req.getParameter("fileType"));

        // Validate only after stitching file name together. SECURITY!
        if (PathUtils.containsInvalidChar(fileName)
            || RequestFolderContext.getInstanceFromRequest(req).isSystemPath(fileName)) {
            // 406 is the answer for names with characters that paths may not contain and for
            // system paths.
            sendMessageWithStatus(req, resp,
                "Invalid file name", StatusCode.NOT_ACCEPTABLE);
            return;
        }

        // Write permission is checked on the parent directory, because the copy is a new file
        // there.
        if (!account.hasWritePermissions(targetFolder, parentPath)) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Permission denied for " + account.getUsername());
        }

        // The result includes the parent path, such as "Docs/Copy (2).docx" when "Docs/Copy.docx"
        // exists, and this full relative name is what the JSON response returns.
        fileName = uniqueFileName(targetFolder, parentPath, fileName);

        // Set before the try so the finally block can delete the temporary file after any outcome.
        Path tempFile = null;
        try {
            tempFile = Files.createTempFile("onlyoffice_saveAs", ".temp");

            // The same redirect-checked download as in downloadAndUpdate, though without
            // conversion.
            try (InputStream in = new BufferedInputStream(openRemoteStream(downloadUrl, getAllowedUrls()))) {
                Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
            }

            // The copy is credited to the resolved account, never to the editor reported by the
            // document server.
            FileUploader.upload(getController(),
                FileInfoFactory.lookupInstance(targetFolder, fileName), account.createInfo(), tempFile);
            logInfo(fileName + ": Copy stored for " + account
                + " (ONLYOFFICE session ID: " + session.getId() + ")");

            sendJSONObject(req, resp, new JSONObject().put("name", fileName));
        } catch (AccountException.AccountLimitException e) {
            // The specific AccountException subtypes come first so they get their own messages
            // before the general catch below.
            sendMessageWithStatus(req, resp,
                "Storage exceeded", StatusCode.FORBIDDEN);
        } catch (AccountException.AccessDeniedException2 e) {
            sendMessageWithStatus(req, resp,
                "Account disabled", StatusCode.FORBIDDEN);
        } catch (FolderException | AccountException | IOException e) {
            // Folder, account and IO failures all end in 500 with the failure logged.
            logWarning(fileName + ": Unable to store the copy of " +
                session.getRelativeName() + ". " + e, e);
            sendMessageWithStatus(req, resp, "Unable to store copy",
                StatusCode.INTERNAL_SERVER_ERROR);
        } finally {
            // Only deleted when it was made, because createTempFile can fail before tempFile is
            // set.
            if (tempFile != null) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (IOException e) { }
            }
        }
    }

    /**
     * Restores an archived version of the session's file as new current
     * version and returns the new version number.
     */
    private void restoreVersion(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        // Unlike the other actions there is no read-only check here; a missing session answers 403
        // and an expired one throws.
        OnlyOfficeSession session = findSession(req);
        if (session == null) {
            sendMessageWithStatus(req, resp,
                "Session invalid", StatusCode.FORBIDDEN);
            return;
        }
        session.checkActive(OnlyOfficeUtils.getSessionTimeout(getController()));

        // Restoring needs a logged-in browser; the session's account is not used as a fallback.
        Account account = requiresLogin();

        // The version must be given. Unlike downloadVersion, negative numbers are not refused
        // here; findArchivedVersion decides what they match.
        String versionParam = req.getParameter("version");
        if (StringUtils.isBlank(versionParam)) {
            sendMessageWithStatus(req, resp,
                "Missing version", StatusCode.BAD_REQUEST);
            return;
        }

        // Parsing follows the same rules as downloadVersion: the value is trimmed and must be a
        // whole int.
        final int version;
        try {
            version = Integer.parseInt(versionParam.trim());
        } catch (NumberFormatException e) {
            sendMessageWithStatus(req, resp,
                "Invalid version", StatusCode.BAD_REQUEST);
            return;
        }

        String relativeName = session.getRelativeName();
        FolderInfo folderInfo = FolderInfoFactory.lookupInstance(session.getFolderID());
        // Write permission is checked on the file itself, not only on its directory.
        if (!account.hasWritePermissions(folderInfo, relativeName)) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Permission denied for " + account.getUsername());
        }

        // The file must be known to the folder; a folder that is not loaded also gives 404.
        Folder folder = getController().getFolderRepository().getFolder(folderInfo);
        FileInfo fileInfo = folder != null
            ? folder.getFile(FileInfoFactory.lookupInstance(folderInfo, relativeName))
            : null;
        if (fileInfo == null) {
            sendMessageWithStatus(req, resp,
                "File not found", StatusCode.NOT_FOUND);
            return;
        }

        // findArchivedVersion may return a higher version than the one asked for, and that is the
        // one restored.
        FileInfo archivedFileInfo = findArchivedVersion(folder, fileInfo, version);
        if (archivedFileInfo == null) {
            sendMessageWithStatus(req, resp,
                "Version not found", StatusCode.NOT_FOUND);
            return;
        }

        // Unlock during the restore, lock again afterwards
        boolean wasLocked = fileInfo.isLocked(getController());
        // The lock is released so the restore can write the file, and the finally block below sets
        // it again.
        if (wasLocked) {
            fileInfo.unlock(getController());
        }
        // Assigned inside the try; the early return after a failed restore leaves it unset but
        // never reaches its use.
        FileInfo restoredFileInfo;
        try {
            // The path is resolved before the checks, since checkRestoreTarget validates this
            // exact target.
            Path diskFile = fileInfo.getDiskFile(getController().getFolderRepository());
            try {
                // Both checks throw the java.lang SecurityException, which is caught here and
                // turned into the project's SecurityException without the details, which go to the
                // log.
                folder.checkRestoreSource(archivedFileInfo);
                folder.checkRestoreTarget(diskFile);
            } catch (SecurityException e) {
                logWarning(folder + ": Restore by " + account + " refused. " + e.getMessage());
                // The client only sees "Restore not allowed"; the folder's message is logged.
                throw new de.prinonor.powerfolder.security.SecurityException("Restore not allowed");
            }
            // A false result from the archiver answers 500, and the finally block still sets the
            // lock again.
            if (!folder.getFileArchiver().restore(
                archivedFileInfo, folder.getFile(fileInfo), diskFile))
            {
                sendMessageWithStatus(req, resp,
                    "Unable to restore", StatusCode.INTERNAL_SERVER_ERROR);
                return;
            }
            // Scanning the changed file and its parent directories records the restored content as
            // a new version credited to the logged-in account.
            folder.scanChangedFile(account.createInfo(), fileInfo);
            folder.scanAllParentDirectories(account.createInfo(), fileInfo);
            // Looked up again after the scan so the response can report the version number the
            // restore produced.
            restoredFileInfo = folder.getFile(
                FileInfoFactory.lookupInstance(folderInfo, relativeName));
        } finally {
            // Lock again, on the local file info if there is one
            if (wasLocked) {
                // The lock goes back on the local file info if the repository has one, and it now
                // belongs to the restoring account, whoever held it before.
                FileInfo lockFileInfo = FileInfoFactory.lookupInstance(folderInfo, relativeName);
                FileInfo localLockFileInfo = lockFileInfo.getLocalFileInfo(
                    getController().getFolderRepository());
                (localLockFileInfo != null ? localLockFileInfo : lockFileInfo)
                    .lock(getController(), account.createInfo());
            }
        }

        // If the restored file cannot be found, the response falls back to the requested version
        // number.
        int newVersion = restoredFileInfo != null ? restoredFileInfo.getVersion() : version;
        logInfo(relativeName + ": Restored version " + version + " as version "
            + newVersion + " by " + account
            + " (ONLYOFFICE session ID: " + session.getId() + ")");

        // The JSON answer holds the new current version, for example {"version": 7} after
        // restoring version 3 of a file at version 6.
        sendJSONObject(req, resp, new JSONObject().put("version", newVersion));
    }

    /**
     * Searches the archive for a version number. Returns the archived file
     * info of that version, else the last one found with a higher version.
     *
     * @return null if no such version was found.
     */
    private FileInfo findArchivedVersion(Folder folder, FileInfo fileInfo, int version) {
        // Walks the archive and keeps every entry whose version is at least the requested one,
        // stopping on an exact match. The result therefore depends on the archiver's order: with
        // [2, 4, 6] and version 3 it gives 6, with [6, 4, 2] it gives 4, and with version 4 both
        // give 4.
        FileInfo fileInfoToRestore = null;
        // getArchivedFilesInfos supplies the entries and their order.
        for (FileInfo deletedFileInfo : folder.getFileArchiver().getArchivedFilesInfos(fileInfo)) {
            // Entries below the requested version are skipped, so a request above every archived
            // version returns null.
            if (version <= deletedFileInfo.getVersion()) {
                fileInfoToRestore = deletedFileInfo;
                // An exact match ends the search at once, whatever comes after it.
                if (version == deletedFileInfo.getVersion()) {
                    break;
                }
            }
        }
        // Returns null when no archived version reaches the requested number.
        return fileInfoToRestore;
    }

    /**
     * Renames the session's file within its folder.
     */
    private void rename(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        // Like saveAs, renaming is refused while the document server is set to read-only.
        if (OnlyOfficeUtils.isReadOnly(getController())) {
            sendMessageWithStatus(req, resp,
                "The document server is read-only", StatusCode.FORBIDDEN);
            return;
        }

        // Session and account handling is the same as in saveAs: 403 for an unknown session, a
        // throw for an expired one, and the session's account as fallback.
        OnlyOfficeSession session = findSession(req);
        if (session == null) {
            sendMessageWithStatus(req, resp,
                "Session invalid", StatusCode.FORBIDDEN);
            return;
        }
        session.checkActive(OnlyOfficeUtils.getSessionTimeout(getController()));

        // The rename is credited to this account and the lock is set again for it.
        Account account = resolveAccount(session);
        if (account == null) {
            sendMessageWithStatus(req, resp,
                "Not logged in", StatusCode.UNAUTHORIZED);
            return;
        }

        // The title is the new name without a path; it is required and trimmed by appendExtension.
        String title = req.getParameter("title");
        if (StringUtils.isBlank(title)) {
            sendMessageWithStatus(req, resp,
                "Missing title", StatusCode.BAD_REQUEST);
            return;
        }

        // The old relative name is kept for the permission check and for moving the sessions over
        // at the end.
        String relativeName = session.getRelativeName();
        // appendExtension keeps slashes, so the explicit slash and backslash checks below are what
        // keep the new name inside the same directory.
        String fileName = appendExtension(title, relativeName);
        // Validate only after stitching file name together. SECURITY!
        if (fileName.contains("/") || fileName.contains("\\")
            || PathUtils.containsInvalidChar(fileName)
            || RequestFolderContext.getInstanceFromRequest(req).isSystemPath(fileName)) {
            sendMessageWithStatus(req, resp,
                "Invalid file name", StatusCode.NOT_ACCEPTABLE);
            return;
        }
        // The new name stays in the old directory; for example "Docs/Plan.docx" with title
        // "Budget" becomes "Docs/Budget.docx".
        String newRelativeName = parentDirectory(relativeName) + fileName;

        // The folder comes from the session, so a rename never moves a file to another folder.
        FolderInfo folderInfo = FolderInfoFactory.lookupInstance(session.getFolderID());
        // Permission is checked on the old relative name only.
        if (!account.hasWritePermissions(folderInfo, relativeName)) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Permission denied for " + account.getUsername());
        }

        // Same lookup as in restoreVersion: a folder that is not loaded or an unknown file gives
        // 404.
        Folder folder = getController().getFolderRepository().getFolder(folderInfo);
        FileInfo fileInfo = folder != null
            ? folder.getFile(FileInfoFactory.lookupInstance(folderInfo, relativeName))
            : null;
        if (fileInfo == null) {
            sendMessageWithStatus(req, resp,
                "File not found", StatusCode.NOT_FOUND);
            return;
        }

        // The rename works on the disk paths: the target is the new name in the same directory as
        // the current file.
        Path fromFile = fileInfo.getDiskFile(getController().getFolderRepository());
        Path toFile = fromFile.toAbsolutePath().getParent().resolve(fileName);
        // An existing target is never overwritten and gives 409.
        if (Files.exists(toFile)) {
            sendMessageWithStatus(req, resp,
                "Already exists", StatusCode.CONFLICT);
            return;
        }

        // Unlock during the rename, lock the renamed file again afterwards
        boolean wasLocked = fileInfo.isLocked(getController());
        // The lock on the old name is released before the move and, if the move succeeds, set on
        // the new name afterwards.
        if (wasLocked) {
            fileInfo.unlock(getController());
        }
        FileInfo newFileInfo;
        try {
            try {
                // If the move fails, a copy and a delete are tried; an IOException from those
                // reaches the catch below.
                Files.move(fromFile, toFile);
            } catch (IOException e) {
                Files.copy(fromFile, toFile);
                Files.delete(fromFile);
            }
            // The renamed file gets a new file info built from the old one and its hashes,
            // credited to this member and account.
            newFileInfo = FileInfoFactory.modifiedFile(fileInfo, folder, toFile,
                getController().getMySelf().getInfo(), account.createInfo(), fileInfo.getHashes());
            // Both names are scanned, so the folder records the old one as gone and the new one as
            // present.
            folder.scanChangedFile(account.createInfo(), fileInfo);
            folder.scanChangedFile(newFileInfo);
        } catch (IOException e) {
            logWarning(fileInfo + ": Unable to rename to " + newRelativeName + ". " + e, e);
            // After a failed rename the lock goes back on the old name for the renaming account.
            if (wasLocked) {
                fileInfo.lock(getController(), account.createInfo());
            }
            sendMessageWithStatus(req, resp, "Unable to rename",
                StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }
        // The new lock uses the local file info when the repository has one, as in restoreVersion.
        if (wasLocked) {
            FileInfo localNewFileInfo = newFileInfo.getLocalFileInfo(
                getController().getFolderRepository());
            (localNewFileInfo != null ? localNewFileInfo : newFileInfo)
                .lock(getController(), account.createInfo());
        }

        // Point the ONLYOFFICE sessions of the file to the new name
        int renamed = getDAOProvider().getOnlyOfficeSessionDAO().renameFileSessions(
            session.getFolderID(), relativeName, newRelativeName);
        // Every session on the old name is moved to the new one, not only this session, so other
        // open editors keep working; the count is logged.
        logInfo(newRelativeName + ": Renamed from " + relativeName + " by " + account
            + " in " + renamed + " ONLYOFFICE session(s) (session ID: " + session.getId() + ")");

        // Unlike saveAs, the response holds only the file name without the parent path.
        sendJSONObject(req, resp, new JSONObject().put("name", fileName));
    }

    /**
     * Adds the old file's extension to the trimmed title unless it already ends with it, ignoring
     * case. For example, " Budget " with "Docs/Plan.xlsx" gives "Budget.xlsx", and "Budget.XLSX"
     * stays as it is. A name without a dot after its first character adds nothing.
     */
    private String appendExtension(String title, String relativeName) {
        String name = title.trim();
        int dot = relativeName.lastIndexOf('.');
        // dot > 0 means a name that starts with its only dot, such as ".hidden", is treated as
        // having no extension.
        String ext = dot > 0 ? relativeName.substring(dot + 1) : "";
        if (StringUtils.isNotBlank(ext)
            && !name.toLowerCase().endsWith("." + ext.toLowerCase()))
        {
            name += "." + ext;
        }
        return name;
    }

    /**
     * Checks the given URL against both configured ONLYOFFICE URLs, using the same test as
     * openRemoteStream.
     */
    private boolean isOnlyOfficeUrl(String url) {
        return isAllowedUrl(url, getAllowedUrls());
    }

    /**
     * Either configured URL may be blank or unset; parseHttpUrl then gives null and isAllowedUrl
     * skips it.
     */
    private String[] getAllowedUrls() {
        return new String[]{ OnlyOfficeUtils.getURL(getController()), OnlyOfficeUtils.getFreeURL(getController()) };
    }

    /**
     * @return {@code true} if the URL is an http/https URL on the same host
     * and effective port as one of the allowed URLs.
     * @implNote Structural URL check instead of a simple prefix match: The
     * path of the URL must lie under the path of an allowed URL (e.g.
     * "/ppserver"), not only start with the same string - otherwise sibling
     * paths like "/ppserver-backup" would pass. User info and dot segments
     * are rejected.
     */
    static boolean isAllowedUrl(String url, String... allowedUrls) {
        // The URL is refused before any comparison if it is not http(s) with a host, has user
        // info, or has a "." or ".." path segment, even an encoded one.
        URL downloadUrl = parseHttpUrl(url);
        if (downloadUrl == null || downloadUrl.getUserInfo() != null || hasDotSegment(downloadUrl.getPath())) {
            return false;
        }
        // The first allowed URL that matches wins; an allowed URL that cannot be parsed is
        // skipped.
        for (String allowedUrl : allowedUrls) {
            URL allowed = parseHttpUrl(allowedUrl);
            if (allowed == null) {
                continue;
            }
            // Protocol and host are compared ignoring case, and ports after defaults are filled
            // in, so an http URL without a port equals the same URL with ":80".
            if (allowed.getProtocol().equalsIgnoreCase(downloadUrl.getProtocol())
                && allowed.getHost().equalsIgnoreCase(downloadUrl.getHost())
                && effectivePort(allowed) == effectivePort(downloadUrl)
                && isPathUnder(downloadUrl.getPath(), allowed.getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the parsed URL only for http or https with a non-blank host; blank input, other
     * protocols and malformed text all give null.
     */
    private static URL parseHttpUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        try {
            URL parsed = new URL(url);
            String protocol = parsed.getProtocol().toLowerCase();
            if (("http".equals(protocol) || "https".equals(protocol))
                && StringUtils.isNotBlank(parsed.getHost())) {
                return parsed;
            }
            return null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Fills in the protocol's default port when none is given, so 80 for http and 443 for https.
     */
    private static int effectivePort(URL url) {
        return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
    }

    private static boolean hasDotSegment(String path) {
        // Decode encoded dots and slashes before splitting
        String decoded = path.toLowerCase().replace("%2e", ".").replace("%2f", "/")
            .replace("%5c", "/").replace('\\', '/');
        // For example "/a/%2E%2E/b" is lowercased and decoded to "/a/../b" and refused, while
        // "/a/..b/c" passes because no segment is exactly "." or "..".
        for (String element : decoded.split("/")) {
            if (".".equals(element) || "..".equals(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the path equals the base or lies below it as a whole segment. With base
     * "/ppserver/", "/ppserver/cache/x" passes and "/ppserver-backup/x" fails. An empty base, or
     * "/", allows every path.
     */
    private static boolean isPathUnder(String path, String basePath) {
        String base = basePath.endsWith("/")
            ? basePath.substring(0, basePath.length() - 1) : basePath;
        return base.isEmpty() || path.equals(base) || path.startsWith(base + "/");
    }

    /**
     * Opens a stream to the given http(s) URL following redirects manually,
     * validating every target against the allowed ONLYOFFICE URLs.
     *
     * @throws IOException on illegal URL targets, too many redirects or
     *         connection problems.
     */
    static InputStream openRemoteStream(String downloadUrl, String... allowedUrls)
        throws IOException
    {
        // The caller must close the returned stream; it is the input stream of the last
        // connection, which is not disconnected here.
        String currentUrl = downloadUrl;
        for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
            // Every hop, including the first, must pass isAllowedUrl, so a redirect cannot lead
            // away from the ONLYOFFICE servers.
            if (!isAllowedUrl(currentUrl, allowedUrls)) {
                throw new IOException(currentUrl + ": Not a URL of the ONLYOFFICE Document Server, refused");
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(currentUrl).openConnection();
            // Automatic redirects are turned off, otherwise the connection would follow them
            // without the check above.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            int status = conn.getResponseCode();
            // Any 3xx status counts as a redirect and needs a Location header.
            if (status >= 300 && status < 400) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (StringUtils.isBlank(location)) {
                    throw new IOException(currentUrl + ": Redirect without location");
                }
                // A relative Location is resolved against the current URL; for example "../x" from
                // "/ppserver/a/b" becomes "/ppserver/x", and that result is checked on the next
                // pass.
                currentUrl = new URL(new URL(currentUrl), location).toString();
                continue;
            }
            // For a 4xx or 5xx status HttpURLConnection throws an IOException from getInputStream,
            // so only a readable answer reaches the caller.
            return conn.getInputStream();
        }
        // Reached only after the last allowed hop was also a redirect.
        throw new IOException(downloadUrl + ": Too many redirects");
    }

    /**
     * Verifies JWT signed callback bodies: The "token" JSON body entry or, as
     * fallback, the "Authorization: Bearer" header, whose claims may wrap the
     * body in "payload".
     *
     * @return the verified callback JSON object, or null if the body is not
     *         properly signed with the configured secret.
     */
    static JSONObject verifyJwtPayload(JSONObject body, String authorizationHeader,
                                       OnlyOfficeTokenSigner signer) {
        // With JWT disabled the body is trusted as it is and returned unchanged.
        if (!signer.isEnabled()) {
            return body;
        }
        // A "token" entry in the body takes precedence, and its verified claims are returned
        // directly; the header is not looked at then.
        String token = body.optString("token", null);
        if (StringUtils.isNotBlank(token)) {
            return signer.verifyToken(token);
        }
        // The "Bearer " prefix is matched ignoring case, so "bearer " works too.
        String bearerPrefix = "Bearer ";
        if (authorizationHeader != null
            && authorizationHeader.regionMatches(true, 0, bearerPrefix, 0, bearerPrefix.length())) {
            // A header token that fails verification gives null and the callback is refused.
            JSONObject token1 = signer.verifyToken(authorizationHeader.substring(bearerPrefix.length()));
            if (token1 == null) {
                return null;
            }
            // When the claims wrap the callback in a "payload" object that object is returned,
            // otherwise the claims themselves.
            JSONObject payload = token1.optJSONObject("payload");
            return payload != null ? payload : token1;
        }
        return null;
    }

    /**
     * Returns the directory part including its trailing slash: "Docs/Sub/Plan.docx" gives
     * "Docs/Sub/", while "Plan.docx" gives "". A name whose only slash is at the start also gives
     * "".
     */
    private String parentDirectory(String relativeName) {
        int slash = relativeName.lastIndexOf('/');
        return slash > 0 ? relativeName.substring(0, slash + 1) : "";
    }

    /**
     * Builds a file name from the requested title.
     *
     * @param sourceRelativeName
     *            relative name of the copied file, used for fallbacks
     * @param fileTypeFromUrl
     *            "fileType" request parameter, expected extension
     * @return the file name including extension.
     */
    private String buildFileName(String title, String sourceRelativeName, String fileTypeFromUrl) {
        // The title is trimmed and cut back to its last path element, first on "/" then on "\\";
        // for example "a/b\\Memo" becomes "Memo".
        String fileName = title.trim();
        // Cutting the path here lets saveAs check the name after it is complete and still be sure
        // it has no directory part.
        if (fileName.contains("/")) {
            fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        }
        if (fileName.contains("\\")) {
            fileName = fileName.substring(fileName.lastIndexOf('\\') + 1);
        }
        // The "fileType" parameter wins over the source file's extension; with no fileType, "Memo"
        // and "Docs/Plan.docx" give "Memo.docx".
        String ext = StringUtils.isNotBlank(fileTypeFromUrl)
            ? fileTypeFromUrl.trim()
            : sourceRelativeName.substring(sourceRelativeName.lastIndexOf('.') + 1);
        // The test ignores case, so "Memo.DOCX" with type "docx" keeps its name.
        if (!fileName.toLowerCase().endsWith("." + ext.toLowerCase())) {
            fileName += "." + ext;
        }
        return fileName;
    }

    /**
     * Returns parentPath plus the first name whose disk file does not exist, so the result is a
     * full relative name. The base name is tried first, then " (2)" up to " (99)" is put before
     * the extension, for example "Docs/Report (2).docx".
     */
    private String uniqueFileName(FolderInfo folderInfo, String parentPath, String baseName) {
        int dot = baseName.lastIndexOf('.');
        String name = dot > 0 ? baseName.substring(0, dot) : baseName;
        String ext = dot > 0 ? baseName.substring(dot) : "";
        // The counter starts at 1 so the first attempt is the plain base name and the numbers
        // shown start at 2.
        for (int n = 1; n <= MAX_NAME_ATTEMPTS; n++) {
            // The number is added before the extension, so "Report.docx" becomes "Report
            // (2).docx", not "Report.docx (2)".
            String candidate = parentPath + (n == 1 ? baseName : name + " (" + n + ")" + ext);
            FileInfo fileInfo = FileInfoFactory.lookupInstance(folderInfo, candidate);
            Path diskFile = fileInfo.getDiskFile(getController().getFolderRepository());
            if (Files.notExists(diskFile)) {
                return candidate;
            }
        }
        // If all 99 names are taken, the base name is returned anyway even though that file
        // exists, and the upload writes to it.
        return parentPath + baseName;
    }

    /**
     * Signs an editor config for the frontend. Answers with an empty object
     * if JWT is not enabled.
     */
    private void signConfig(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        // The config comes as a JSON string in the "configJson" request parameter.
        String configJson = req.getParameter("configJson");
        if (StringUtils.isBlank(configJson)) {
            logWarning("Signing error: Missing configJson");
            sendMessageWithStatus(req, resp, "Missing configJson", StatusCode.BAD_REQUEST);
            return;
        }

        // Restrict signing to active ONLYOFFICE sessions
        OnlyOfficeSession session = findSession(req);
        // isActive is used here instead of checkActive, so an expired session gives 403 rather
        // than an exception.
        if (session == null
            || !session.isActive(OnlyOfficeUtils.getSessionTimeout(getController())))
        {
            sendMessageWithStatus(req, resp, "Session invalid", StatusCode.FORBIDDEN);
            return;
        }

        // Any failure in parsing, checking or signing ends in 400 with the message logged.
        try {
            OnlyOfficeTokenSigner signer = new OnlyOfficeTokenSigner(getController());
            // With JWT disabled the answer is an empty JSON object, and the frontend gets no
            // token.
            if (signer.isEnabled()) {
                JSONObject config = new JSONObject(configJson);
                // Sign only configs with known keys whose document URL and
                // callbackUrl point to the session of this request
                List<String> expectedUrls = expectedCallbackUrls(session);
                // Only configs whose keys are all allowed and whose document and callback URLs
                // lead to this session's path are signed, so a signed config cannot be reused for
                // another session or file.
                if (!isConfigValid(config, expectedUrls)) {
                    logWarning(session.getId() + ": Editor config not signed, it does not point to this session. "
                        + describeConfigMismatch(config, expectedUrls));
                    sendMessageWithStatus(req, resp, "Invalid config", StatusCode.FORBIDDEN);
                    return;
                }
                // The token is signed over the config exactly as it was sent.
                String token = signer.signRequest(config);
                sendJSONObject(req, resp, new JSONObject().put("token", token));
            } else {
                sendJSONObject(req, resp, new JSONObject());
            }
        } catch (Exception e) {
            logWarning("Signing error: " + e.getMessage());
            sendMessageWithStatus(req, resp,
                    "Error signing OnlyOffice config", StatusCode.BAD_REQUEST);
        }
    }

    /**
     * @return the callback URLs of the session: the local server URL and the
     * web url of the hosting server for federated accounts.
     */
    private List<String> expectedCallbackUrls(OnlyOfficeSession session) {
        // The path has the form "/onlyoffice/<base64 folder ID>/<session ID>", which getSessionId
        // reads back as the last segment.
        String path = "/onlyoffice/" + VelocityTools.base64Encode(session.getFolderID())
            + "/" + session.getId();
        List<String> urls = new ArrayList<>();
        // A trailing slash is cut off the local base URL so the joined URL has exactly one slash
        // before "onlyoffice".
        String localUrl = getURL("/");
        if (localUrl != null) {
            urls.add((localUrl.endsWith("/") ? localUrl.substring(0, localUrl.length() - 1) : localUrl) + path);
        }
        // The account comes from resolveAccount, so the session's account counts when no browser
        // is logged in.
        Account account = resolveAccount(session);
        if (account != null && account.isFederatedAccount()
            && account.getServer() != null
            && StringUtils.isNotBlank(account.getServer().getWebUrl())) {
            // For federated accounts the hosting server's web URL is allowed as well; it is joined
            // without trimming a trailing slash.
            urls.add(account.getServer().getWebUrl() + path);
        }
        return urls;
    }

    /**
     * Builds the log text for a refused config: keys outside the allowed list, the document and
     * callback URLs without their query, and the expected URLs.
     */
    static String describeConfigMismatch(JSONObject config, List<String> expectedUrls) {
        // A copy of the key set is changed, so the config itself stays untouched.
        List<String> unknownKeys = new ArrayList<>(config.keySet());
        unknownKeys.removeAll(ALLOWED_CONFIG_KEYS);
        JSONObject document = config.optJSONObject("document");
        JSONObject editorConfig = config.optJSONObject("editorConfig");
        return "Unknown keys: " + unknownKeys
            + ", document.url: " + stripQuery(document != null ? document.optString("url", null) : null)
            + ", editorConfig.callbackUrl: " + stripQuery(editorConfig != null ? editorConfig.optString("callbackUrl", null) : null)
            + ", expected: " + expectedUrls;
    }

    /** Cuts off the query of a URL for logging. */
    private static String stripQuery(String url) {
        // Everything after the first "?" is replaced by "…" so tokens in the query do not reach
        // the log; for example "/x?token=1" gives "/x?…", and null stays null.
        int q = url != null ? url.indexOf('?') : -1;
        return q >= 0 ? url.substring(0, q) + "?…" : url;
    }

    /**
     * Returns true only when every top level key is allowed, "document" and "editorConfig" are
     * both objects, and both "document.url" and "editorConfig.callbackUrl" begin with one of the
     * expected URLs followed by "?". An empty expected list makes every config fail.
     */
    static boolean isConfigValid(JSONObject config, List<String> expectedUrls) {
        for (String key : config.keySet()) {
            if (!ALLOWED_CONFIG_KEYS.contains(key)) {
                return false;
            }
        }
        // optJSONObject returns null for a missing entry or one that is not an object, and either
        // case fails the check.
        JSONObject document = config.optJSONObject("document");
        JSONObject editorConfig = config.optJSONObject("editorConfig");
        if (document == null || editorConfig == null) {
            return false;
        }
        // A URL exactly equal to an expected URL, without a query, fails.
        return startsWithAny(document.optString("url", null), expectedUrls)
            && startsWithAny(editorConfig.optString("callbackUrl", null), expectedUrls);
    }

    /**
     * Requiring the "?" right after the expected URL ends the match at the session ID, so
     * "<expected>0?x" or "<expected>/x?y" does not pass.
     */
    private static boolean startsWithAny(String url, List<String> expectedUrls) {
        if (url == null) {
            return false;
        }
        for (String expected : expectedUrls) {
            if (url.startsWith(expected + "?")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by visitExpired in the cleanup task once for each expired session. The session's
     * folder is unmounted and its file unlocked.
     */
    private class SessionCleanupVisitor implements Visitor<OnlyOfficeSession> {
        @Override
        public boolean visit(OnlyOfficeSession o) {
            // The file info is built the same way as in unlockFile, so the same lock is released.
            FileInfo fileInfo = o.createFileInfo(getController());

            if (isFine()) {
                logFine(fileInfo + ": Timeout of ONLYOFFICE session ID " + o.getId());
            }

            // The folder is unmounted through the server plugin's folder mounter before the
            // unlock, whatever the unlock result.
            Folder folder = fileInfo.getFolderInfo().getFolder(getController());
            if (folder != null) {
                PowerFolderServerPlugin.getInstance(getController()).getFolderMounter()
                    .unmount(folder);
            }

            // The session is not deleted here; the unlock result is the value returned to
            // visitExpired.
            if (fileInfo.unlock(getController())) {
                if (isFine()) {
                    logFine("Auto unlocked file edited with ONLYOFFICE: " + fileInfo);
                }
                return true;
            }
            // false is returned when the unlock did not succeed.
            return false;
        }
    }
}
