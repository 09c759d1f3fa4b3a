/*
 * Login with the password stored (hashed) in the account: the account is found by its login name
 * or one of its e-mail addresses. Accounts that log in elsewhere (LDAP, SAML, RADIUS, a federated
 * server) are not known to this source.
 */
package de.prinonor.powerfolder.server.account.auth;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

public class DatabaseLoginSource implements AuthenticationSource {

    private final AccountDAO accountDAO;

    public DatabaseLoginSource(AccountDAO accountDAO) {
        Reject.ifNull(accountDAO, "Account DAO is null");
        this.accountDAO = accountDAO;
    }

    @Override
    public Account authenticate(String username, Object credential) {
        Account account = findDatabaseAccount(username);
        if (account == null) {
            return null;
        }
        char[] password = AuthenticationSource.passwordOf(credential);
        try {
            if (password == null || !account.passwordMatches(password)) {
                throw new AuthenticationFailedException("Wrong username or password");
            }
            return account;
        } finally {
            if (password != credential) {
                LoginUtil.clear(password);
            }
        }
    }

    /**
     * @return the account of this login name or e-mail address if it logs in with a local
     *         password, else null.
     */
    Account findDatabaseAccount(String username) {
        if (StringUtils.isBlank(username)) {
            return null;
        }
        Account account = accountDAO.findByLogin(username.trim());
        return account != null && account.authByDatabase() ? account : null;
    }

    @Override
    public String toString() {
        return "database";
    }
}
