/*
 * A right that accounts and groups hold. Each permission has a stable id: the text stored for it in
 * the permission tables (Account_permissions, AGroup_permissions; see PermissionConverter). A held
 * permission implies another when it grants at least what the other asks for.
 */
package de.prinonor.powerfolder.security;

import java.io.Serializable;

public interface Permission extends Serializable {

    /**
     * @return the stable id of the permission, e.g. "AdminPermission" or
     *         "&lt;folderId&gt;_FP_FolderReadPermission".
     */
    String getId();

    /**
     * @return true when holding this permission also grants the given one (equal permissions
     *         included).
     */
    boolean implies(Permission permission);
}
