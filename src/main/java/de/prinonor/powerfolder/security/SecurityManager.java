/*
 * The program's authority on logins and permissions, reached through
 * Controller.getSecurityManager(). It authenticates by token or by username and credential, ends
 * the login of the current caller, completes SAML logins, and decides whether a node, account info
 * or account holds a permission.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;

public interface SecurityManager {

    /**
     * @return the account the token (or one-time password) logs in, null for none.
     * @throws SecurityException
     *             when the login is refused.
     */
    Account authenticate(String token);

    /**
     * @param credential
     *            the password as char[], or another credential the login sources accept.
     * @return the logged-in account, null for none.
     * @throws SecurityException
     *             when the login is refused.
     */
    Account authenticate(String username, Object credential);

    /**
     * Completes the login of an account that the SAML identity provider authenticated.
     */
    void processAfterShibbolethLogin(Account account);

    /**
     * Ends the login of the current caller.
     */
    void logout();

    boolean hasPermission(MemberInfo node, Permission permission);

    boolean hasPermission(AccountInfo accountInfo, Permission permission);

    boolean hasPermission(Account account, Permission permission);
}
