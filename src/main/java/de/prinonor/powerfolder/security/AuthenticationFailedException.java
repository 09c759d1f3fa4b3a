/*
 * A login failed: unknown user, wrong password or token, or a login the account is not allowed to
 * use. The message says why.
 */
package de.prinonor.powerfolder.security;

public class AuthenticationFailedException extends SecurityException {

    private static final long serialVersionUID = 100L;

    public AuthenticationFailedException(String message) {
        super(message);
    }
}
