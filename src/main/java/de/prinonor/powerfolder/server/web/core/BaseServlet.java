/*
 * Supplies the shared base for the server's HTTP servlets: a request gate that answers 403 when
 * the request's folder context flags a system path, plus helpers that subclasses call while
 * handling a request. The helpers read the current session account through WebAuth and check its
 * permissions, resolve the folder, file and directory addressed by the request URI, and collect
 * the folders an account may see. They also write responses as JSON envelopes, short HTML notices
 * or container errors. The controller given at construction is the shared state behind every DAO,
 * service, configuration and translator lookup, and the logger is created on first use.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.NotLoggedInException;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.util.AccountDetailsUtils;
import de.prinonor.powerfolder.server.util.Paginator;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.WebSupport;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.compare.FolderInfoIdComparator;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.owasp.encoder.Encode;

/**
 * Base class for all PowerFolder WebServlets
 *
 */
public abstract class BaseServlet extends HttpServlet {

    protected static final int DEFAULT_MAX_RESULTS = 500;
    private final Controller controller;
    /**
     * Built once from the controller in the constructor and shared by every request this servlet
     * instance handles.
     */
    protected final WebSupport.AccountContextBuilder skinManager;
    /**
     * Not final because log() assigns it on first use; until then it stays null, so always go
     * through log().
     */
    private Logger logger;

    public static final String ACTION = "action";

    /**
     * Rejects a null controller up front so every later helper can use it without its own null
     * check.
     */
    protected BaseServlet(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        this.controller = controller;
        this.skinManager = new WebSupport.AccountContextBuilder(controller);
    }

    protected final Controller getController() {
        return controller;
    }

    /**
     * Runs before HttpServlet dispatches to doGet, doPost and the like; only HTTP requests are
     * inspected, anything else goes straight to the default dispatch.
     */
    @Override
    public void service(ServletRequest request, ServletResponse response)
        throws ServletException, IOException {
        // do not serve system paths
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            // The folder context is built from the controller and this request; when it reports a
            // system path the client gets 403, and the return below keeps the subclass handler
            // from ever running.
            RequestFolderContext fc = RequestFolderContext.getInstance(getController(), httpRequest);
            if (fc.isSystemPathInRequest()) {
                httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
        }

        super.service(request, response);
    }

    /**
     * Fetched from the controller on each call rather than held in a field.
     */
    protected final DAOProvider getDAOProvider() {
        return DAOProvider.getInstance(controller);
    }

    /**
     * Looks the service up through ServiceRegistry for this servlet's controller on every call;
     * nothing is cached here.
     */
    protected final <T> T getService(Class<T> Clazz) {
        return ServiceRegistry.getService(getController(), Clazz);
    }

    /**
     * Prefers a FolderService registered for this particular folder and falls back to the general
     * FolderService when the registry has none for it, so callers get the folder-specific one
     * whenever it exists.
     */
    public FolderService getFolderService(FolderInfo folderInfo) {
        FolderService folderService = ServiceRegistry.getFolderService(getController(), folderInfo);
        if (folderService == null) {
            folderService = getService(FolderService.class);
        }
        return folderService;
    }
    /**
     * The logger is named after the runtime subclass, so each concrete servlet logs under its own
     * class name. The lazy assignment has no locking; concurrent first calls may each look it up,
     * and both fetch the logger by the same name.
     */
    protected final Logger log() {
        if (logger == null) {
            // Created lazily on first use.
            String cn = getClass().getName();
            logger = Logger.getLogger(cn);
        }
        return logger;
    }

    protected final void logFiner(String msg) {
        log().finer(msg);
    }

    protected final void logFiner(Throwable t) {
        log().log(Level.FINER, t.toString(), t);
    }

    protected final void logFine(String msg) {
        log().fine(msg);
    }

    protected final void logFine(Throwable t) {
        log().log(Level.FINE, t.toString(), t);
    }

    protected final void logWarning(String msg) {
        log().warning(msg);
    }

    /**
     * The message is formatted with String.format before the level is checked, so the formatting
     * cost is paid even when FINE is disabled.
     */
    protected final void logAPI(String format, Object... args) {
        logAPI(Level.FINE, format, args);
    }

    protected final void logAPI(Level level, String format, Object... args) {
        log().log(level, String.format(format, args));
    }

    protected final void logWarning(String msg, Throwable t) {
        log().log(Level.WARNING, msg, t);
    }

    protected final void logInfo(String msg) {
        log().info(msg);
    }

    /**
     * Same as logAPI at INFO: the format string is expanded before the logger sees it.
     */
    protected final void logInfo(String format, Object... args) {
        log().info(String.format(format, args));
    }

    protected final void logSevere(String msg) {
        log().severe(msg);
    }

    protected final void logSevere(Throwable t) {
        log().log(Level.SEVERE, t.toString(), t);
    }

    protected final void logSevere(String msg, Throwable t) {
        log().log(Level.SEVERE, msg, t);
    }

    /**
     * These level guards let callers skip building expensive messages; each one asks the lazily
     * created logger through isLevelLoggable.
     */
    protected final boolean isSevere() {
        return isLevelLoggable(Level.SEVERE);
    }

    protected final boolean isWarning() {
        return isLevelLoggable(Level.WARNING);
    }

    protected final boolean isInfo() {
        return isLevelLoggable(Level.INFO);
    }

    protected final boolean isFine() {
        return isLevelLoggable(Level.FINE);
    }

    protected final boolean isFiner() {
        return isLevelLoggable(Level.FINER);
    }

    private final boolean isLevelLoggable(Level level) {
        return log().isLoggable(level);
    }

    /**
     * Reads the session account via getAccount and throws NotLoggedInException when there is none,
     * so the returned account is never null.
     */
    @Deprecated
    protected final Account requiresLogin() {
        Account account = getAccount();
        if (account == null) {
            throw new NotLoggedInException();
        }
        return account;
    }

    /**
     * Checks the permission on the account object itself, unlike hasPermission, which goes through
     * the controller's security manager. No session account gives NotLoggedInException before any
     * permission test; a missing permission gives SecurityException naming the user.
     */
    protected final Account requiresPermission(Permission permission) {
        Account account = requiresLogin();
        if (!account.hasPermission(permission)) {
            throw new SecurityException("Permission denied for " + getAccount().getUsername());
        }
        return account;
    }

    /**
     * Answers false instead of throwing when nobody is logged in, so it can sit in plain
     * conditions.
     */
    protected final boolean hasServerAdminPermission() {
        Account account = getAccount();

        return account != null &&
                account.hasPermission(AdminPermission.INSTANCE);
    }

    /**
     * True for an administrator of any organization and also for a server admin, who passes
     * through AdminPermission.
     */
    protected final boolean hasOrganizationAdminPermissions() {
        Account account = getAccount();

        return account != null && (account.isAdminOfAnyOrganization() ||
                account.hasPermission(AdminPermission.INSTANCE));
    }

    protected final boolean isLoggedIn() {
        return Objects.nonNull(getAccount());
    }

    protected final boolean hasOrganizationAdminPermission() {
        Account account = getAccount();

        return account != null && (account.isAdminOfAnyOrganization() ||
                account.hasPermission(AdminPermission.INSTANCE));
    }

    /**
     * Throwing counterpart of hasServerAdminPermission: NotLoggedInException without a session
     * account, SecurityException when the account lacks AdminPermission.
     */
    @Deprecated
    protected final Account requiredAdminPermission() {
        Account account = requiresLogin();
        if (!account.hasPermission(AdminPermission.INSTANCE)) {
            throw new SecurityException("Permission denied for " + getAccount().getUsername());
        }
        return account;
    }

    /**
     * Throws SecurityException unless the logged-in account administers at least one organization
     * or holds AdminPermission.
     */
    @Deprecated
    protected final Account requiredOrganizationAdminPermission() {
        Account account = requiresLogin();
        if (!account.isAdminOfAnyOrganization() &&
                !account.hasPermission(AdminPermission.INSTANCE)) {
            throw new SecurityException("Permission denied for " + getAccount().getUsername());
        }
        return account;
    }

    /**
     * Every account lookup in this class goes through here; it takes no request argument, so the
     * account comes from whatever session state WebAuth holds for the current call, and it is null
     * when nobody is logged in.
     */
    protected final Account getAccount() {
        return WebAuth.getSessionAccount();
    }

    /**
     * Passes the possibly null session account to the controller's security manager, which makes
     * the decision for anonymous callers as well.
     */
    protected final boolean hasPermission(Permission permission) {
        return getController().getSecurityManager()
                .hasPermission(getAccount(), permission);
    }

    /**
     * @param accountToUpdate   the account in question
     * @param newOrganizationId the new organization to map Account to.  Pass {@code null} to remove Account from
     *                          organization leaving them as a local user.
     * @return {@code true} if the organization does not change or {@code accountToUpdate} is not member of an
     * organization. Otherwise the current Account needs OrganizationAdminPermission for the current organization
     * and also OrganizationAdminPermission for the new organization, or {@code AdminPermission.INSTANCE} if the
     * new organization is {@code null}.
     */
    protected boolean hasPermissionToChangeOrganization(Account accountToUpdate, String newOrganizationId) {
        // An unchanged organization needs no permission at all, so this returns before the
        // caller's account is even read.
        if (StringUtils.isEqual(accountToUpdate.getOrganizationOID(), newOrganizationId)) {
            return true;
        }

        Account servletRequestAccount = getAccount();
        // Accounts outside any organization can be moved into one with no check here. For members,
        // e.g. moving from org A to org B needs OrganizationAdminPermission for A and for B;
        // moving from A to no organization needs admin of A plus AdminPermission.
        if (accountToUpdate.isMemberOfOrganization()) {
            if (!servletRequestAccount.hasPermission(OrganizationAdminPermission.of(accountToUpdate.getOrganizationOID()))) {
                return false;
            }
            if (newOrganizationId != null) {
                if (!servletRequestAccount.hasPermission(OrganizationAdminPermission.of(newOrganizationId))) {
                    return false;
                }
            } else {
                if (!servletRequestAccount.hasPermission(AdminPermission.INSTANCE)) {
                    return false;
                }
            }
        }
        return true;
    }

    protected final Folder getFolder(HttpServletRequest request) {
        RequestFolderContext context = RequestFolderContext.getInstanceFromRequest(request);
        return context.getFolder2();
    }

    protected final String getFolderID(HttpServletRequest request) {
        RequestFolderContext context = RequestFolderContext.getInstanceFromRequest(request);
        return context.getFolderId();
    }

    /**
     * Returns the file named by the request URI only when it may be read, otherwise null, so
     * callers cannot tell a missing file from a denied one. Access is granted by the first check
     * that passes: folder read permission via the security manager, the session account's own read
     * permission on the file, or a file link in the request whose read check accepts this file and
     * the request host.
     */
    protected final FileInfo getFileInfo(HttpServletRequest request) {
        FileInfo fileInfo = RequestFolderContext.getInstanceFromRequest(request).getLocalFileInfo();
        if (fileInfo == null) return null;
        RequestFolderContext requestContext = RequestFolderContext.getInstanceFromRequest(request);

        // check if the user is properly authenticated
        boolean success = hasPermission(FolderPermission.read(fileInfo.getFolderInfo()));
        if (!success) {
            Account account = getAccount();
            success = account != null && account.hasReadPermissions(fileInfo.getFolderInfo(),
                fileInfo.getRelativeName());
        }
        FileLink link = requestContext.getFileLink();
        if (link != null && !success) {
            String host = ServletUtils.getRequestHost(request);
            success = link.hasReadPermissions(getController(), fileInfo, host);
        }

        if (!success) {
            return null;
        }
        return fileInfo;
    }

    /**
     * Returns the folder-relative directory of the request: the "directory" parameter when it is
     * not blank, otherwise derived from the URI. Example: for /ctx/folder/Charts/test/test.txt the
     * context, folder marker and folder name tokens are skipped, dir becomes test/test.txt, and if
     * that names a readable file the last segment is cut, giving test.
     */
    protected String getDirectoryPathFromRequest(HttpServletRequest req) {
        String dir = req.getParameter("directory");
        if (StringUtils.isBlank(dir)) {
            List<String> dirList;
            dirList = new LinkedList<String>();
            // Normal web access
            // CONTEXTPATH/folder/FolderName2/test/test.txt?inline
            // /%2bfolder%2b/Charts/test/test.txt?inline
            String requestPath = ServletUtils.normalizePath(VelocityTools.URLDecode(req.getRequestURI().replaceAll("\\+", "%2b")));
            StringTokenizer st = new StringTokenizer(requestPath, "/");
            // Needs at least two path segments; a shorter path makes StringTokenizer.nextToken
            // throw NoSuchElementException.
            st.nextToken(); // The context name
            st.nextToken(); // The folder token
            if (st.hasMoreTokens()) {
                st.nextToken(); // Name of folder
            }

            // Is root.
            dirList.add("");

            // Rejoins the remaining segments with '/' and no leading or trailing slash; a URI that
            // stops at the folder name yields the empty string, meaning the folder root.
            if (st.hasMoreTokens()) {
                dir = "";
                while (st.hasMoreTokens()) {
                    String next = st.nextToken();
                    dir += next;
                    dirList.add(next);
                    if (st.hasMoreTokens()) {
                        dir += "/";
                    }
                }
                logFine("Path: " + dir);
            } else {
                logFine("Path: /");
                dir = "";
            }

            // If it's a file request then remove the last path element
            FileInfo fInfo = getFileInfo(req);
            // getFileInfo gives null when the file is missing, unreadable or not resolvable, and
            // then the whole path is kept as the directory.
            try {
                if (fInfo != null && fInfo.isFile()) {
                    if (!dirList.isEmpty()) {
                        dirList.remove(dirList.size() - 1);
                        // The filename is cut only when the path really ends with it. With a slash
                        // present everything after the last slash goes, e.g. test/test.txt becomes
                        // test; at the folder root, e.g. test.txt, replace removes the name and
                        // leaves the empty string.
                        if (dir.endsWith(fInfo.getFilenameOnly())) {
                            int fInfoIdx = dir.lastIndexOf('/');
                            if (fInfoIdx >= 0) {
                                dir = dir.substring(0, fInfoIdx);
                            } else {
                                // file in the root of the folder: simply remove the filename from the dir.
                                dir = dir.replace(fInfo.getFilenameOnly(), "");
                            }
                        }
                    }
                }
            }
            catch (RuntimeException e) {
                // Any runtime failure while trimming is logged and the directory built so far is
                // still returned.
                logWarning("Unable to remove last part of path: " + dir + ". ", e);
            }
        }
        return dir;
    }

    protected final Collection<FolderInfo> getFolders(Account account, boolean onlyMountedInCloud, int maxResults) {
        return getFolders(getController(), account, onlyMountedInCloud, maxResults);
    }

    /**
     * Collects up to maxResults folders visible to the account. The first pass takes the account's
     * own folders, the second adds folders an admin may observe from folder settings and the local
     * repository, and a last step may add the system folder. Folders past the limit are dropped
     * silently.
     */
    public static final Collection<FolderInfo> getFolders(
            Controller controller, Account account, boolean onlyMountedInCloud, int maxResults)
    {
        // Sorted and deduplicated by FolderInfoIdComparator, so a folder found in several passes
        // is stored and counted toward the limit only once.
        Set<FolderInfo> result = new TreeSet<>(FolderInfoIdComparator.INSTANCE);

        // Zero or a negative limit means no limit.
        if (maxResults <= 0) {
            maxResults = Integer.MAX_VALUE;
        }
        DAOProvider w = DAOProvider.getInstance(controller);

        // first pass: all folders the account has access to
        boolean permissionsStrict = ConfigurationEntry.SECURITY_PERMISSIONS_STRICT.getValueBoolean(controller);
        // With strict permissions configured, the account's own folders are listed only while
        // getOSSubscription() is valid; without strict permissions they are always listed.
        if (!permissionsStrict || account.getOSSubscription().isValid()) {
            List<FolderInfo> accountFolders = account.getFolders();
            for (FolderInfo folderInfo : accountFolders) {
                // With onlyMountedInCloud, a folder joined by this server's repository passes
                // directly; any other folder must be marked mounted in cloud in its folder
                // settings.
                if (onlyMountedInCloud) {
                    if (!controller.getFolderRepository().hasJoinedFolder(folderInfo)) {
                        if (!w.getFolderSettingsDAO().isAutoMounted(folderInfo)) {
                            // folder not mounted in cloud
                            continue;
                        }
                    }
                    if (result.size() < maxResults) {
                        result.add(folderInfo);
                    }
                } else {
                    if (result.size() < maxResults) {
                        result.add(folderInfo);
                    }
                }
            }
        }

        // second pass: all folders that interest server admin (and maybe even org admin...)
        Boolean serverAdminFolderAccess = ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS
                .getValueBoolean(controller);
        // The second pass runs for a server admin when server-admin folder access is configured,
        // or for an organization admin when org-admin folder access is configured.
        Boolean orgAdminFolderAccess = ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS
                .getValueBoolean(controller);
        boolean accountIsObservably = (account.hasPermission(AdminPermission.INSTANCE) && serverAdminFolderAccess) ||
                (account.isAdminOfAnyOrganization() && orgAdminFolderAccess);

        if (accountIsObservably) {
            // The filter carries the same limit and cloud restriction as the first pass.
            FolderSettingsFilterModel model = onlyMountedInCloud ?
                    FolderSettingsFilterModel.mountedInCloud(maxResults) : FolderSettingsFilterModel.all(maxResults);
            // Server admins query without organization filters; organization admins who are not
            // server admins are narrowed to their own organization membership and the
            // organizations they administer.
            if (!account.hasPermission(AdminPermission.INSTANCE) && account.isAdminOfAnyOrganization()) {
                // if user has admin permission for specific organizations, filter by those organizations
                // otherwise, do not apply these filter since user is e.g. server admin, but not ordinary member of organization
                if (account.isMemberOfOrganization()) {
                    model.setMemberOfOrganizationOID(account.getOrganizationOID());
                }

                // filter by all organizations the account is admin for,
                // falling back to the empty organization ID if none was added
                for (Permission p : account.getPermissions()) {
                    // Each OrganizationAdminPermission contributes its organization ID to the
                    // filter.
                    if (p instanceof OrganizationAdminPermission) {
                        OrganizationAdminPermission oap = (OrganizationAdminPermission) p;
                        model.addAdminOfOrganizationOIDs(oap.getOrganizationOID());
                    }
                    if (model.getAdminOfOrganizationOIDs() == null) {
                        model.addAdminOfOrganizationOIDs("");
                    }
                }
            }

            // Each matching settings row contributes its folder while room remains under the
            // limit.
            List<FolderSettings> folderSettingsList = w.getFolderSettingsDAO().findByFilter(model);
            for (FolderSettings settings : folderSettingsList) {
                if (result.size() < maxResults) {
                    result.add(settings.getFolder());
                }
            }
            
            // Also adds folders of this server's repository that the account can read, whether or
            // not the settings query returned them.
            for (Folder f : controller.getFolderRepository().getFolders()) {
                // TODO: look at implications!! 
                if (result.size() < maxResults) {
                    // e.g. a just joined folder might not yet be listed in the account
                    if (account.hasReadPermissions(f.getInfo())) {
                        result.add(f.getInfo());
                    }
                }
            }

        }

        // When server admins get no general folder access, a server admin still receives the
        // system folder, provided the limit leaves room.
        if (!serverAdminFolderAccess && account.hasPermission(AdminPermission.INSTANCE)
                && result.size() < maxResults) {
            result.add(w.getMaintenanceFolderManager().getMaintenanceFolder().getInfo());
        }
        return result;
    }

    /**
     * Rejects a null account, then requires some logged-in caller before AccountDetailsUtils
     * assembles the details.
     */
    protected final AccountDetails collectAccountDetails(Account account) {
        Reject.ifNull(account, "Account");
        requiresLogin();
        AccountDetails details = AccountDetailsUtils.collectDetails(getController(),
                account);
        return details;
    }

    /**
     * Chooses the reply form from the text: text starting with '{' is written unchanged as JSON;
     * for AJAX requests or responses already marked as JSON it is wrapped as {"message": text};
     * anything else becomes an HTML notice with status 200. Example: "Saved" after a plain browser
     * form post yields the HTML page.
     */
    @Deprecated
    protected final void sendSuccess(HttpServletRequest req,
                                     HttpServletResponse res, String plaintext) throws IOException {
        boolean isAjax = ServletUtils.isAjaxRequest(req) || ServletUtils.isJSONResponse(res);
        if (plaintext.startsWith("{")) {
            // JSON already.

            ServletUtils.prepareJSONResponse(res);
            res.getWriter().write(plaintext);
            res.flushBuffer();

        } else if (isAjax) {
            // send JSON.
            try {
                JSONObject json = new JSONObject();
                json.put("message", plaintext);

                sendSuccess(req, res, json);
            } catch (JSONException e) {
                throw new IOException();
            }
        } else {
            // Send HTML message to non-ajax requesters.
            sendHtmlMessage(res, HttpServletResponse.SC_OK, plaintext);
        }
    }

    /**
     * The message is HTML-encoded before insertion; the page sends the browser to the site root
     * after 5 seconds through the Refresh meta tag and offers an OK link for an immediate return.
     */
    private static void sendHtmlMessage(HttpServletResponse res, int status, String message) throws IOException {
        StringBuilder html = new StringBuilder(20);
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta http-equiv=\"Refresh\" content=\"5;url=/\">")
                .append("</head><body>")
                .append("<h3>")
                .append(Encode.forHtml(message))
                .append("</h3>")
                .append("<br><a href=\"/\">OK</a></body></html>");
        res.setStatus(status);
        res.setContentType("text/html; charset=UTF-8");
        res.getWriter().write(html.toString());
        res.flushBuffer();
    }

    /**
     * Writes the object with ServletUtils' JSON response settings and leaves the status as it was.
     */
    @Deprecated
    protected final void sendSuccess(HttpServletRequest req,
                                     HttpServletResponse res, JSONObject json) throws IOException {
        ServletUtils.prepareJSONResponse(res);
        try {
            json.write(res.getWriter());
            res.flushBuffer();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Body carries message and the numeric statusCode; the status is set after the body is written
     * but before flushBuffer commits the response.
     */
    @Deprecated
    protected final void sendMessageWithStatus(HttpServletRequest req,
                                               HttpServletResponse res, String message, int statusCode) throws IOException {
        ServletUtils.prepareJSONResponse(res);
        try {
            JSONObject json = new JSONObject();
            json.put("message", message);
            json.put("statusCode", statusCode);
            json.write(res.getWriter());
            res.setStatus(statusCode);
            res.flushBuffer();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Same envelope plus statusName, the enum constant name, so clients get both the numeric and
     * the symbolic code; e.g. StatusCode.NOT_FOUND gives its getCode() value and "NOT_FOUND".
     */
    protected final void sendMessageWithStatus(HttpServletRequest req,
                                               HttpServletResponse res, String message, @NotNull StatusCode statusCode) throws IOException {
        ServletUtils.prepareJSONResponse(res);
        try {
            JSONObject json = new JSONObject();
            json.put("message", message);
            json.put("statusCode", statusCode.getCode());
            json.put("statusName", statusCode.name());
            json.write(res.getWriter());
            res.setStatus(statusCode.getCode());
            res.flushBuffer();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    protected final void sendMessageWithStatusAndID(HttpServletRequest req,
                                                    HttpServletResponse res, String message, String id, @NotNull StatusCode statusCode)
            throws IOException {
        sendMessageWithStatusAndID(req, res, message, id, statusCode, null);
    }

    /**
     * Copies every key of add first, then sets message, id, statusCode and statusName, so those
     * four always override same-named keys from add. A null add just skips the copy.
     */
    protected final void sendMessageWithStatusAndID(HttpServletRequest req,
                                                    HttpServletResponse res, String message, String id,
                                                    @NotNull StatusCode statusCode, JSONObject add) throws IOException {
        ServletUtils.prepareJSONResponse(res);
        try {
            JSONObject json = new JSONObject();
            String[] addKeys = add != null ? JSONObject.getNames(add) : null;
            for (int i = 0; addKeys != null && i < addKeys.length; i++) {
                Object value = add.get(addKeys[i]);
                json.put(addKeys[i], value);
            }
            json.put("message", message);
            json.put("id", id);
            json.put("statusCode", statusCode.getCode());
            json.put("statusName", statusCode.name());
            json.write(res.getWriter());
            res.setStatus(statusCode.getCode());
            res.flushBuffer();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * An empty object produces an empty array and therefore a 204 reply; a non-empty one is sent
     * as a one-element Result array.
     */
    protected final void sendResultSet(HttpServletRequest req, HttpServletResponse res, JSONObject response)
            throws IOException
    {
        JSONArray resultArray = new JSONArray();
        if (0 < response.length()) {
            resultArray.put(response);
        }
        sendResultSetWithPageable(req, res, resultArray, null);
    }


    protected final void sendResultSet( HttpServletRequest req, HttpServletResponse res, JSONArray array)
        throws IOException
    {
        sendResultSetWithPageable( req, res, array, null );
    }
    
    /**
     * Wraps the array as {"ResultSet": {"Result": [...], "Pageable": ...}}, with Pageable present
     * only when a paginator is given. An empty array produces 204 No Content with no body, so
     * clients must handle an empty response rather than an empty list.
     */
    public static final void sendResultSetWithPageable(HttpServletRequest req, HttpServletResponse res, JSONArray array,
                                                       Paginator pageable) throws IOException {
        ServletUtils.prepareJSONResponse(res);
        if (array.length() > 0) {
            try {
                JSONObject rs = new JSONObject();
                JSONObject result = new JSONObject();
                result.put("Result", array);
                rs.put("ResultSet", result);
                if (null != pageable) {
                    result.put("Pageable", pageable.toJson());
                }
                rs.write(res.getWriter());
                res.flushBuffer();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else {
            res.setStatus(HttpServletResponse.SC_NO_CONTENT); // =>no data
            res.flushBuffer();
        }
    }

    /**
     * Same envelope with Pageable built from the four numbers; e.g. curPage 2, maxPages 5,
     * pageSize 20, totalSize 93 appear unchanged under Pageable. An empty array still returns 204
     * and the numbers are not sent.
     */
    public static final void sendResultSetWithPageable(HttpServletRequest req, HttpServletResponse res, JSONArray array,
                                                       int curPage, int maxPages, int pageSize, int totalSize) throws IOException {
        ServletUtils.prepareJSONResponse(res);
        if (array.length() > 0) {
            try {
                JSONObject rs = new JSONObject();
                JSONObject result = new JSONObject();
                result.put("Result", array);
                rs.put("ResultSet", result);

                JSONObject pageable = new JSONObject();
                pageable.put("curPage", curPage);
                pageable.put("maxPages", maxPages);
                pageable.put("pageSize", pageSize);
                pageable.put("totalSize", totalSize);
                result.put("Pageable", pageable);

                rs.write(res.getWriter());
                res.flushBuffer();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else {
            res.setStatus(HttpServletResponse.SC_NO_CONTENT); // =>no data
            res.flushBuffer();
        }
    }

    /**
     * The status is set before anything is written, so it is in place when the body goes out; a
     * null result sends only the status and headers with an empty body.
     */
    protected final void sendJSONObject(HttpServletRequest req, HttpServletResponse res, @Nullable JSONObject result,
                                        int statusCode) throws IOException {
        ServletUtils.prepareJSONResponse(res);
        res.setStatus(statusCode);
        try {
            if (null != result) {
                result.write(res.getWriter());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        res.flushBuffer();
    }

    protected final void sendJSONObject(HttpServletRequest req, HttpServletResponse res, JSONObject result)
            throws IOException {
        sendJSONObject(req, res, result, StatusCode.OK.getCode());
    }

    /**
     * Script tags are stripped from the message before it is echoed back in the 404 JSON body.
     */
    protected final void notFound(HttpServletRequest req, HttpServletResponse res, String message) throws IOException {
        sendMessageWithStatus(req, res, VelocityTools.removeScriptTags(message), StatusCode.NOT_FOUND);
    }

    /**
     * Defaults the status to 400 Bad Request.
     */
    @Deprecated
    protected final void sendError(HttpServletRequest req,
                                   HttpServletResponse res, String plaintext) throws IOException {
        sendError(req, res, plaintext, HttpServletResponse.SC_BAD_REQUEST);
    }

    /**
     * Like sendSuccess, the form depends on the text: JSON text is stored as the errorMessage
     * request attribute and also given to sendError; AJAX callers get {"error": text} through the
     * five-argument sendError; others get the container's plain error response.
     */
    @Deprecated
    protected final void sendError(HttpServletRequest req,
                                   HttpServletResponse res, String plaintext, int errorCode) throws IOException {
        boolean isAjax = ServletUtils.isAjaxRequest(req) || ServletUtils.isJSONResponse(res);

        if (plaintext.startsWith("{")) {
            // JSON already.

            ServletUtils.prepareJSONResponse(res);
            req.setAttribute("errorMessage", plaintext);
            res.sendError(errorCode, plaintext);

        } else if (isAjax) {
            // send JSON.
            try {
                JSONObject json = new JSONObject();
                json.put("error", plaintext);

                sendError(req, res, errorCode, json, plaintext);
            } catch (JSONException e) {
                throw new IOException();
            }
        } else {
            // Send plain error to non-ajax requesters.
            res.sendError(errorCode, plaintext);
        }
    }

    /**
     * Stores the JSON object as the errorMessage request attribute, then hands off to the
     * container's sendError, passing the plain text only when it is not blank.
     */
    @Deprecated
    protected final void sendError(HttpServletRequest req,
                                   HttpServletResponse res, int errorCode, JSONObject json, String plaintext) throws IOException {
        ServletUtils.prepareJSONResponse(res);
        req.setAttribute("errorMessage", json);
        if (StringUtils.isNotBlank(plaintext)) {
            res.sendError(errorCode, plaintext);
        } else {
            res.sendError(errorCode);
        }
    }

    protected final String changeURIStart(HttpServletRequest request, String uri) {
        return ServletUtils.getActionPath(request, uri);
    }

    /**
     * @return the url for the given url
     */
    protected final String getURL(String url) {
        return LinkBuilder.buildUrl(getController(), url);
    }

    /**
     * Resolves the key through the translator chosen by getTranslator for this request.
     */
    protected final String t(HttpServletRequest request, String key) {
        getDAOProvider().getMaintenanceFolderManager().getResourcesClassLoader();
        return getTranslator(request).get(key);
    }

    /**
     * Same lookup, with params filled into the translated text's placeholders.
     */
    protected final String t(HttpServletRequest request, String key, String... params) {
        getDAOProvider().getMaintenanceFolderManager().getResourcesClassLoader();
        return getTranslator(request).get(key, params);
    }

    /**
     * Combines the request, the server settings read through the DAO and the current session
     * account, which may be null, to choose the translator.
     */
    protected final Translator getTranslator(HttpServletRequest request) {
        return Translator.findOrCreate(request, getDAOProvider().getMaintenanceFolderManager().getResourcesClassLoader(),
                getAccount());
    }
}
