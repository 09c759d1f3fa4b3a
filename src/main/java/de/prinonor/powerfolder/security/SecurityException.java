/*
 * Base of the refusals of the security layer: a login that failed, an action the caller is not
 * allowed to do, a permission that is capped. Unchecked; the message says why and may be shown to
 * the user.
 */
package de.prinonor.powerfolder.security;

public class SecurityException extends RuntimeException {

    private static final long serialVersionUID = 100L;

    public SecurityException(String message) {
        super(message);
    }
}
