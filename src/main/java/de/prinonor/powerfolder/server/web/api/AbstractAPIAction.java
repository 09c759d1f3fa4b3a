/*
 * Base for web API actions. Subclasses put their access checks in checkPermissions and their work
 * in execute, using the helpers here. These helpers cover the session account and folder
 * permission checks through WebAuth and RequestFolderContext, and subfolder lookup in the local
 * repository with a database fallback. They also cover service lookup, lock status, and JSON
 * replies for error messages and DTOs with HTTP caching disabled. sendMessageWithStatus is the
 * shared path for the error helpers: it sanitizes and translates the message, then writes the JSON
 * body, sets the status and flushes.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.Lock;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.api.folder.SubFolderNavigation;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.server.web.core.RequestFolderContext;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract API Action class to extend from for additional API actions.
 */
public abstract class AbstractAPIAction extends PFComponent {

    protected AbstractAPIAction(Controller controller) {
        super(controller);
    }

    /**
     * Implement to allow the action to execute. This is the point where
     * permissions must be checked. However action author must check them
     * by themselves via methods see for example:{@link #isLoggedInAndHasAccess(HttpServletRequest, AccessMode)}
     *
     * @param req  where to get request parameters from but also to redirect too.
     * @param resp Set the resp parameters and write to {@link HttpServletResponse#getWriter()} a JSONObject
     * @return false if you failed to check the permissions. True otherwise.
     */
    public abstract boolean checkPermissions(HttpServletRequest req, HttpServletResponse resp) throws IOException;

    /**
     * Implement to allow the action to execute.
     *
     * @param req  where to get request parameters from but also to redirect too.
     * @param resp Set the resp parameters and write to {@link HttpServletResponse#getWriter()} a JSONObject
     */
    public abstract void execute(HttpServletRequest req, HttpServletResponse resp) throws IOException, JSONException;

    /*
     * Methods below allow easier access via the derived <code>Action</code>
     */

    /**
     * @return the account of the current session.
     */
    protected final Account getAccount() {
        // The account comes from the WebAuth session, not from any request passed in.
        return WebAuth.getSessionAccount();
    }

    /**
     * @return true if the current action knows a valid account.
     */
    protected final boolean isLoggedIn() {
        return getAccount() != null;
    }

    protected boolean isLoggedInAndHasAccess(HttpServletRequest request, AccessMode accessMode) {
        Account account = getAccount();
        if (account == null) {
            return false;
        }

        // No access if the requested sub directory path does not match the folder.
        RequestFolderContext ff = RequestFolderContext.getInstanceFromRequest(request);
        // A sub-directory path mismatch is treated like a missing folder, so access is denied.
        Folder folder = ff.isSubDirPathMismatch() ? null : ff.getFolderAtRequestPath();

        if (folder == null) {
            return false;
        }

        // Access means the account holds the FolderPermission of the given mode on the folder at
        // the request path.
        FolderPermission perm = FolderPermission.get(folder.getInfo(), accessMode);
        return account.hasPermission(perm);
    }

    protected boolean hasSubFolderNavigationAccess(HttpServletRequest request) {
        Account account = getAccount();

        if (account == null) {
            return false;
        }

        RequestFolderContext folder = RequestFolderContext.getInstanceFromRequest(request);
        // Navigation rights are checked on the navigation root folder, not on the folder at the
        // request path.
        Folder rootFolder = folder.getFolder2();
        if (rootFolder == null) {
            return false;
        }

        return SubFolderNavigation.hasNavigationAccess(
                getController(), account, rootFolder.getInfo());
    }

    /**
     * Finds a subfolder at a specific path.
     *
     * @param path   is assumed to be not null
     */
    protected final FolderInfo subFolderAt(FolderInfo parent, String path) {
        DirectoryInfo dInfo = FileInfoFactory.lookupDirectory(parent, path);
        // A subfolder known to the local repository is used directly; otherwise the database is
        // searched under the top folder, with the path mapped to the top folder first when parent
        // is itself a subfolder.
        Folder local = getController().getFolderRepository().findSubFolder(dInfo);
        if (local != null) {
            return local.getInfo();
        } else {
            FolderInfo rootFolder = parent.isSubFolder() ? parent.getTopFolder() : parent;
            String subPath = parent.isSubFolder() ?
                    FileInfoFactory.mapToTopFolder(dInfo).getRelativeName() : dInfo.getRelativeName();
            return getDAOProvider().getFolderInfoDAO().findSubFolder(rootFolder, subPath);
        }
    }

    public static boolean isWebUI(HttpServletRequest request) {
        return isWebUI(request.getRequestURI());
    }

    public static boolean isWebUI(String requestURI) {
        // A null URI gives false; only paths starting with "/wapi/" count, so "/api/files" does
        // not.
        return requestURI != null && requestURI.startsWith("/wapi/");
    }

    protected final boolean hasServerAdminPermission() {
        Account account = getAccount();
        if (account == null) {
            return false;
        }
        return account.hasPermission(AdminPermission.INSTANCE);
    }

    protected final boolean hasOrganizationAdminPermissions() {
        Account account = getAccount();
        if (account == null) {
            return false;
        }

        // Server admins pass even when they administer no organization.
        return account.isAdminOfAnyOrganization() || hasServerAdminPermission();
    }

    /**
     * @return the database access object providing provider.
     */
    protected final DAOProvider getDAOProvider() {
        return DAOProvider.getInstance(getController());
    }

    protected final <T> T getService(Class<T> clazz) {
        return ServiceRegistry.getService(getController(), clazz);
    }

    public FolderService getFolderService(FolderInfo fi) {
        // A folder-specific service is preferred, and the general FolderService from the registry
        // is the fallback.
        FolderService fs = ServiceRegistry.getFolderService(getController(), fi);
        if (fs == null) {
            fs = getService(FolderService.class);
        }
        return fs;
    }

    /**
     * @return if file is locked returns the status "edit" or "locked", null otherwise
     */
    protected final String lockStatusOf(FileInfo fInfo) {
        Lock lock = fInfo.getLock(getController());
        if (lock == null) {
            return null;
        }

        // A lock held by this node counts as editable.
        if (lock.getMemberInfo().equals(getController().getMySelf().getInfo())) {
            return "edit";
        }

        // A lock held by any known server node is also "edit"; a lock held by any other member is
        // "locked".
        return getController().getNodeManager().getNodesAsCollection().stream()
                .filter(Member::isServer)
                .anyMatch(n -> n.getInfo().equals(lock.getMemberInfo())) ? "edit" : "locked";
    }

    /**
     * @return the request folder information of the web page currently executing.
     */
    protected final RequestFolderContext ra(HttpServletRequest request) {
        return RequestFolderContext.getInstanceFromRequest(request);
    }

    /**
     * Sets the HTTP status code to 404 NOT_FOUND and sends the error message.
     */
    protected final void notFound(HttpServletRequest request, HttpServletResponse response,
                                  String msg) throws IOException {
        // msg is passed as the message key, so it is translated if the translator knows it and
        // otherwise sent as the message text.
        sendMessageWithStatus(request, response, HttpServletResponse.SC_NOT_FOUND,
                VelocityTools.removeScriptTags(msg));
    }

    /**
     * Sets the HTTP status code to 400 BAD_REQUEST and sends the error message.
     */
    protected final void missingParameters(HttpServletRequest request,
                                           HttpServletResponse response, String msg) throws IOException {
        // msg becomes the parameter of the "api.parameter_missing" text; if the translator lacks
        // that key, the key string itself is sent as the message.
        sendMessageWithStatus(request, response, HttpServletResponse.SC_BAD_REQUEST,
                "api.parameter_missing", VelocityTools.removeScriptTags(msg));
    }

    /**
     * Sets the HTTP status code and sends a message or a message identified by the
     * translation key with optional statusCode.
     */
    protected final void sendMessageWithStatus(HttpServletRequest request,
                                               HttpServletResponse response,
                                               int httpStatus, String msgKey,
                                               String... parameters) throws IOException {
        ServletUtils.disableCaching(response);
        // Every parameter has script tags removed before translation; null parameters stay null.
        String[] sanitizedParameters = new String[0];
        if (parameters != null && parameters.length > 0) {
            sanitizedParameters = new String[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                sanitizedParameters[i] = parameters[i] != null ?
                        VelocityTools.removeScriptTags(parameters[i]) : null;
            }
        }
        Translator t;
        String message = null;
        // Translation happens only with a request, a key and a matching translation. Otherwise the
        // raw key, with script tags removed, is the message, and a null key leaves only statusCode
        // in the body.
        if (request != null && msgKey != null) {
            t = getTranslator(request);
            if (t.has(msgKey)) {
                message = t.get(msgKey, sanitizedParameters);
            }
        }
        try {
            JSONObject jsonObject = new JSONObject();
            if (message != null) {
                jsonObject.put("messageKey", msgKey);
                jsonObject.put("message", message);
            } else if (msgKey != null) {
                jsonObject.put("message", VelocityTools.removeScriptTags(msgKey));
            }
            // A missing-parameter reply looks like
            // {"messageKey":"api.parameter_missing","message":"...","statusCode":400}.
            jsonObject.put("statusCode", httpStatus);
            jsonObject.write(response.getWriter());
            // The status is set before flushBuffer, which commits the response.
            response.setStatus(httpStatus);
            response.flushBuffer();
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, matching the method's declared exception.
            throw new IOException(e);
        }
    }

    protected final void sendDTO(HttpServletResponse response, Object dto) throws IOException {
        sendDTO(response, dto, HttpServletResponse.SC_OK);
    }

    protected final void sendDTO(HttpServletResponse response, Object dto, int statusCode) throws IOException {
        ServletUtils.disableCaching(response);
        // The status is set before the body is written, so it stands even when serialization fails
        // below.
        response.setStatus(statusCode);
        try {
            String json = JSONUtil.toJSON(dto);
            response.getWriter().write(json);
            response.flushBuffer();
        } catch (Exception e) {
            logSevere("Failed to serialize DTO to JSON: " + e.getMessage(), e);
            throw new IOException("Failed to serialize response", e);
        }
    }

    /**
     * @return the translator of the current user doing requests.
     */
    protected final Translator getTranslator(HttpServletRequest request) {
        // The translator depends on the request, the server's default locale and the session
        // account, which may be null.
        return Translator.findOrCreate(request, getDAOProvider().getMaintenanceFolderManager().getResourcesClassLoader(), getAccount());
    }

    protected final void logAPI(String format, Object... args) {
        logAPI(Level.FINE, format, args);
    }

    protected final void logAPI(Level level, String format, Object... args) {
        // format must be a String.format pattern, so a literal percent sign has to be written as
        // %%.
        logIt(level, String.format(format, args), null);
    }

    @Override
    protected final void logInfo(String format, Object... args) {
        // Redirected so info messages are formatted with String.format like logAPI; final keeps
        // subclasses from changing this.
        logIt(Level.INFO, String.format(format, args), null);
    }
}
