/*
 * Told when an account grants, changes or revokes the folder permission of another account.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;

public interface PermissionListener {

    void permissionGranted(Account account, FolderPermission permission, Account recipient);

    void permissionChanged(Account account, FolderPermission permission, Account recipient);

    void permissionRevoked(Account account, FolderPermission permission, Account recipient);
}
