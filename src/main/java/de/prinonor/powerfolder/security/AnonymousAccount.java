/*
 * An account that stands for no stored user: the caller without a login (e.g. a file link visitor
 * in the editor) or the server's in-memory SYSTEM account. It is never valid, so it is neither
 * stored nor treated as a logged-in user; it holds only the permissions granted to it in memory.
 */
package de.prinonor.powerfolder.security;

public class AnonymousAccount extends Account {

    private static final long serialVersionUID = 100L;

    @Override
    public boolean isValid() {
        return false;
    }
}
