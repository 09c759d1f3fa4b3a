/*
 * The rights a federated invitation gives on this server to accounts that stand for users of a
 * partner server. FEDERATED_OWNER is held by the proxy of the user who shared a folder from its
 * home server: that user owns the folder there, and here, where the folder only comes in through
 * the federation, the proxy gets admin rights, so it can pass the folder on, and is found as the
 * folder's owner when no local account owns it.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.security.AccessMode;

public enum AccountPermission {
    FEDERATED_OWNER(AccessMode.ADMIN);

    private final AccessMode mode;

    AccountPermission(AccessMode mode) {
        this.mode = mode;
    }

    /** @return the folder access level this right grants. */
    public AccessMode getMode() {
        return mode;
    }
}
