/*
 * Refuses a new folder for an account that already has as many folders as its folder limit
 * (Account.getMaxFolders) allows. A SecurityException, so callers answer it like a missing
 * permission.
 */
package de.prinonor.powerfolder.server.invitation.quota;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.SecurityException;

public class MaxFoldersExceededException extends SecurityException {

    private static final long serialVersionUID = 100L;

    public MaxFoldersExceededException(Account account) {
        super(account.getUsername() + " reached the limit of " + account.getMaxFolders()
            + " folders");
    }
}
