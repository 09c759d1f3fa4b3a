/*
 * Wraps a non-null Account as a java.security.Principal whose name is the account's username, and
 * exposes its OID and the Account itself for code that only receives a Principal.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Reject;

import java.security.Principal;

public final class AccountPrincipal implements Principal {
    private Account account;

    public AccountPrincipal(Account account) {
        Reject.ifNull(account, "Account");
        this.account = account;
    }

    @Override
    public String getName() {
        return account != null ? account.getUsername() : null;
    }

    public String getOid() {
        return account != null ? account.getOID() : null;
    }

    public Account getAccount() {
        return account;
    }

}
