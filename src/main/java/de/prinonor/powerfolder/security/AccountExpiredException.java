/*
 * A login of an account whose subscription is no longer valid (expired or disabled).
 */
package de.prinonor.powerfolder.security;

public class AccountExpiredException extends SecurityException {

    private static final long serialVersionUID = 100L;

    public AccountExpiredException(Account account) {
        super("Account expired: " + (account != null ? account.getUsername() : null));
    }
}
