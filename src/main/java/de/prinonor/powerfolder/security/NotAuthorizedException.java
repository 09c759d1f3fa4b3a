/*
 * A logged-in caller (or an anonymous one, where a login would not help) asked for something its
 * permissions do not allow.
 */
package de.prinonor.powerfolder.security;

public class NotAuthorizedException extends SecurityException {

    private static final long serialVersionUID = 100L;

    public NotAuthorizedException() {
        super("Not authorized");
    }
}
