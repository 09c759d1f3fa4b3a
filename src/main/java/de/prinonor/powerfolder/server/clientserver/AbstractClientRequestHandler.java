/*
 * Base for handlers that answer one client request on behalf of a connected member. The caller
 * invokes execute, which refuses callers without an account unless a subclass allows anonymous
 * access. It then runs the subclass's doExecute and turns security exceptions into FORBIDDEN and
 * other runtime exceptions into INTERNAL_SERVER_ERROR. Subclasses supply createReply so the shared
 * reply helpers can build the right reply type. The permission checks and service lookups send
 * their own error reply when they fail, and the error replies from execute, refuse and
 * validateRequest are skipped when the request carries no request code.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.GroupService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.util.PathUtils;

/**
 * The handler of a client server request.
 */
abstract class AbstractClientRequestHandler extends PFComponent {

    /**
     * The connection the request came from; every reply is sent back to it asynchronously.
     */
    protected Member member;
    /**
     * Marks that the lookup already ran, so a null result is cached as well and not looked up
     * again within this handler.
     */
    private boolean accountResolved;
    private Account account;
    /**
     * Each subclass casts this to its own concrete request type.
     */
    protected D2DRequestMessage request;

    AbstractClientRequestHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller);
        this.member = member;
        this.request = request;
    }

    protected DAOProvider getDAOProvider() {
        return DAOProvider.getInstance(getController());
    }

    /**
     * Resolves and returns the account for the current member. Returns
     * {@code null} if no account session exists.
     *
     * @return account or {@code null} if no session
     */
    protected Account resolveAccount() {
        // Only the first call does the lookup; later calls return the cached result, null
        // included, so every check within one request sees the same account.
        if (!accountResolved) {
            ServerSecurityManager ssm = ServerSecurityManager.instance(
                getController());
            // A missing security manager or member yields null, which execute treats as not logged
            // in.
            account = ssm != null && member != null
                ? ssm.accountOf(member)
                : null;
            accountResolved = true;
        }
        return account;
    }

    /**
     * Every request needs an account unless a subclass overrides this to return true.
     */
    boolean allowsAnonymous() { return false; }

    /**
     * Single entry point. Validates the authentication session, then delegates
     * to {@link #doExecute()} where subclasses implement permission checks,
     * business logic and reply dispatch via {@link #replyOk()},
     * {@link #replyWithStatus(StatusCode)}, etc.
     */
    final void execute() {
        // Example: a request without a session gets UNAUTHORIZED if it has a request code; without
        // one it is only logged and dropped.
        if (!allowsAnonymous() && resolveAccount() == null) {
            if (isFine()) {
                logFine(member.getNick() + ": "
                    + request.getClass().getSimpleName()
                    + " refused, not logged in");
            }
            if (request.getRequestCode() != null) {
                replyWithStatus(StatusCode.UNAUTHORIZED);
            }
            return;
        }
        try {
            doExecute();
        } catch (SecurityException | de.prinonor.powerfolder.security.SecurityException e) {
            refuse(StatusCode.FORBIDDEN, e.getMessage());
        } catch (RuntimeException e) {
            logWarning(member.getNick() + ": "
                + request.getClass().getSimpleName() + " failed. " + e, e);
            if (request.getRequestCode() != null) {
                replyInternalError();
            }
        }
    }

    /**
     * Logs the refusal and replies with the given status code if the request
     * expects a reply.
     */
    protected void refuse(StatusCode code, String reason) {
        // The username appears in the log line only when an account has been resolved.
        Account account = resolveAccount();
        logWarning(member.getNick()
            + (account != null ? " (" + account.getUsername() + ")" : "")
            + ": " + request.getClass().getSimpleName()
            + " refused, " + reason);
        if (request.getRequestCode() != null) {
            replyWithStatus(code);
        }
    }

    /**
     * Per-request business logic. Called after the authentication check.
     * Subclasses check permissions, execute, and reply.
     */
    abstract void doExecute();

    /**
     * Builds the subclass's reply type carrying only a status; replyOk, replyInternalError and
     * replyWithStatus all go through it.
     */
    abstract D2DReplyMessage createReply(String requestCode, StatusCode statusCode);

    protected void sendMessage(Message message) {
        member.sendMessagesAsynchron(message);
    }

    protected void replyOk() {
        sendMessage(createReply(request.getRequestCode(), StatusCode.OK));
    }

    protected void replyInternalError() {
        sendMessage(createReply(request.getRequestCode(), StatusCode.INTERNAL_SERVER_ERROR));
    }

    protected void replyWithStatus(StatusCode messageCode) {
        sendMessage(createReply(request.getRequestCode(), messageCode));
    }

    /**
     * Returns false after BAD_REQUEST has already been sent, so the caller only needs to return.
     */
    protected boolean validateRequest() {
        if (!request.isValid()) {
            if (request.getRequestCode() != null) {
                replyWithStatus(StatusCode.BAD_REQUEST);
            }
            return false;
        }
        return true;
    }
    /**
     * Checks if user has admin permissions for the given file link.
     *
     * @param account
     *            the account
     * @param fileLink
     *            the file link
     * @return true if has link admin permissions, else false
     */
    protected boolean hasLinkAdminPermission(Account account, FileLink fileLink) {
        // Checks folder admin rights for the link's relative name; a null account or a link
        // without folder info gives false.
        return account != null
            && fileLink.getFolderInfo() != null
            && account.hasAdminPermission(fileLink.getFolderInfo(), fileLink.getRelativeName());
    }

    protected boolean isAutoCompleteInputValid(String input) {
        int minInputLength = ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_MINIMUM_INPUT_LENGTH.getValueInt(getController());
        // A negative configured minimum is clamped to zero. Example: with a minimum of 3, " ab "
        // trims to 2 characters and fails. A null input always fails.
        return input != null && input.trim().length() >= Math.max(minInputLength, 0);
    }

    protected static boolean isInSystemDirectory(String fileName) {
        return PathUtils.isInSystemSubDir(fileName);
    }

    /**
     * When this returns false, refuse has already replied FORBIDDEN, so callers just return.
     */
    protected boolean checkAdminPermission(FolderInfo folderInfo) {
        Account account = resolveAccount();
        if (account == null || folderInfo == null || !account.hasAdminPermission(folderInfo)) {
            refuse(StatusCode.FORBIDDEN, "no admin permission on " + folderInfo);
            return false;
        }
        return true;
    }

    protected boolean checkReadPermission(FolderInfo folderInfo) {
        // An empty path checks read permission on the folder itself.
        return checkReadPermission(folderInfo, "");
    }

    protected boolean checkReadPermission(FolderInfo folderInfo, String path) {
        Account account = resolveAccount();
        // A null path is treated as the empty path, the same as the one-argument form.
        if (account == null || folderInfo == null
            || !account.hasReadPermissions(folderInfo, path != null ? path : "")) {
            refuse(StatusCode.FORBIDDEN, "no read permission on " + folderInfo + "/" + path);
            return false;
        }
        return true;
    }

    protected AccountService getAccountService() {
        // All the lookups below work the same way: on a missing service they log, reply
        // INTERNAL_SERVER_ERROR and still return null, so callers must check for null before using
        // the result.
        AccountService accountService = ServiceRegistry.getService(getController(),AccountService.class);
        if (accountService == null) {
            logSevere("Cannot get account service");
            replyInternalError();
        }
        return  accountService;
    }

    protected FolderService getFolderService() {
        FolderService folderService = ServiceRegistry.getService(getController(),FolderService.class);
        if (folderService == null) {
            logSevere("Cannot get folder service");
            replyInternalError();
        }
        return  folderService;
    }

    protected FolderService getFolderService(FolderInfo folderInfo) {
        // Uses the folder-specific registry lookup instead of the general one.
        FolderService folderService = ServiceRegistry.getServiceForFolder(getController(), folderInfo, FolderService.class);
        if (folderService == null) {
            logSevere("Cannot get folder service");
            replyInternalError();
        }
        return folderService;
    }

    protected GroupService getGroupService() {
        GroupService groupService = ServiceRegistry.getService(getController(),GroupService.class);
        if (groupService == null) {
            logSevere("Cannot get group service");
            replyInternalError();
        }
        return groupService;
    }

    protected SecurityService getSecurityService() {
        SecurityService securityService = ServiceRegistry.getService(getController(),SecurityService.class);
        if (securityService == null) {
            logSevere("Cannot get security service");
            replyInternalError();
        }
        return securityService;
    }

    protected PowerFolderServerPlugin getServer() {
        PowerFolderServerPlugin server = PowerFolderServerPlugin.getInstance(getController());
        if (server == null) {
            logSevere("Cannot get server");
            replyInternalError();
        }
        return server;
    }
}
