/*
 * A login of an account that is not activated yet (e.g. the registration mail was not confirmed)
 * or is locked.
 */
package de.prinonor.powerfolder.security;

public class AccountNotActiveException extends SecurityException {

    private static final long serialVersionUID = 100L;

    public AccountNotActiveException() {
        super("Account not activated");
    }
}
