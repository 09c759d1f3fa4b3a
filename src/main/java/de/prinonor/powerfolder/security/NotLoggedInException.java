/*
 * The action needs a login and the caller has none.
 */
package de.prinonor.powerfolder.security;

public class NotLoggedInException extends SecurityException {

    private static final long serialVersionUID = 100L;

    public NotLoggedInException() {
        super("Not logged in");
    }
}
