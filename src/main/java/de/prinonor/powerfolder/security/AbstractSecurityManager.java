/*
 * Base of the security managers: holds the controller, lets listeners register for changes of the
 * login state of nodes, and keeps the caches of authenticated accounts in step with permission
 * changes. Accounts logged in by web session or token are cached with their permissions
 * (AccountAuthCache); clearing the permission cache drops them, so the next request loads the
 * stored account with its current permissions.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.server.account.AccountAuthCache;

public abstract class AbstractSecurityManager extends PFComponent implements SecurityManager {

    protected AbstractSecurityManager(Controller controller) {
        super(controller);
    }

    /**
     * Prepares the manager before it is registered and started: no account cached before it
     * counts.
     */
    public void init() {
        clearPermissionCache();
    }

    /**
     * @return the account the node is logged in with, null when it is not logged in.
     */
    public abstract AccountInfo getAccountInfo(Member node);

    /**
     * Handles a change of the node's login state (login, logout, connect, disconnect) and tells
     * the listeners.
     *
     * @param syncFolders
     *            true to synchronize the node's folder memberships afterwards.
     */
    public abstract void nodeAccountStateChanged(Member node, boolean syncFolders);

    public abstract void addListener(SecurityManagerListener listener);

    public abstract void removeListener(SecurityManagerListener listener);

    /**
     * Drops every cached account, so all permissions are read anew.
     */
    public void clearPermissionCache() {
        AccountAuthCache.invalidateEverything();
    }

    /**
     * Drops the cached account the node is logged in with, so its permissions are read anew.
     */
    public void clearPermissionCache(Member node) {
        AccountInfo accountInfo = node != null ? getAccountInfo(node) : null;
        if (accountInfo != null && accountInfo.getOID() != null) {
            AccountAuthCache.invalidateAccount(accountInfo.getOID());
        }
    }
}
