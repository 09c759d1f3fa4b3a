/*
 * Gives server-side services shared access to the calling member, the security manager, the DAO
 * provider and other registered services, plus guard methods for authentication. The calling
 * member and account are looked up again on every call and never stored in the service.
 * requiresPermission and requiredAdminPermission both start with requiresLogin, so a caller
 * without a login always gets NotLoggedInException before any permission is checked.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.NotLoggedInException;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.security.SecurityManager;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractServerService extends PFComponent {

    public AbstractServerService(Controller controller) {
        super(controller);
    }

    protected Member getCallSource() {
        return ServiceRegistry.getCurrentMember();
    }

    /**
     * True only when a current member exists and reports itself as a server; a call with no
     * current member counts as not coming from a server.
     */
    protected boolean callFromServerNode() {
        Member memberNode = getCallSource();
        return memberNode != null && memberNode.isServer();
    }

    /**
     * Either admin or organization-create permission is enough; the account is asked directly, not
     * through the security manager that requiresPermission uses.
     */
    protected static boolean isPrivileged(@NotNull Account account) {
        return account.hasPermission(AdminPermission.INSTANCE)
            || account.hasPermission(OrganizationCreatePermission.INSTANCE);
    }

    protected SecurityManager getSecurityManager() {
        return getController().getSecurityManager();
    }

    protected DAOProvider getDAOProvider() {
        return DAOProvider.getInstance(getController());
    }

    protected <T> T getService(Class<T> type) {
        return ServiceRegistry.getService(getController(), type);
    }

    //////////////////////////
    // Common authentication /
    //////////////////////////

    /**
     * @return The account behind the requester or null if caller is not logged in.
     */
    @Nullable
    public Account getAccount() {
        // No account is cached here, so each call resolves it again through ServerSecurityManager.
        return ServerSecurityManager.currentAccount(getController());
    }

    /**
     * @return The requesting account.
     * @throws NotLoggedInException
     *  if caller is not logged in.
     */
    @NotNull
    public Account requiresLogin() throws SecurityException {
        var account = getAccount();
        if (account == null) {
            throw new NotLoggedInException();
        }
        return account;
    }

    /**
     * @return The requesting account if the caller's account has the given permission.
     * @throws SecurityException
     *  if the caller is not logged on or lacks the permission.
     */
    @NotNull
    public Account requiresPermission(Permission permission) throws SecurityException {
        var account = requiresLogin();
        // The controller's security manager decides, and the denial message names both the user
        // and the requested permission.
        if (!getSecurityManager().hasPermission(account, permission)) {
            throw new SecurityException("Permission denied to " + account.getUsername() + ". " + permission);
        }
        return account;
    }

    /**
     * @return If the caller is logged in as an administrator.
     * @throws SecurityException   if the caller is not logged on or not an admin
     */
    @NotNull
    public Account requiredAdminPermission() throws SecurityException {
        var account = requiresLogin();
        // Only AdminPermission counts here, asked of the account itself; organization-create
        // permission is not enough, unlike in isPrivileged.
        if (!account.hasPermission(AdminPermission.INSTANCE)) {
            throw new SecurityException("Permission denied for " + account.getUsername());
        }
        return account;
    }
}
