/*
 * The server admin right. It implies every permission that is not about a folder. Folder
 * permissions follow from it only as far as ADMIN_PERMISSION_FOLDER_IMPLICATION allows: the server
 * sets that rule when its security manager starts (maintenance folder, folder deletion, or every
 * folder when server admins get folder access); while it is null, admins get no folder access from
 * this permission. Exists once as INSTANCE.
 */
package de.prinonor.powerfolder.security;

import java.util.function.BiPredicate;

public final class AdminPermission extends SingletonPermission {

    private static final long serialVersionUID = 100L;

    public static final AdminPermission INSTANCE = new AdminPermission();

    /**
     * Decides which folder permissions an admin account holds by being admin: (admin account,
     * requested folder permission) to granted. Null means none.
     */
    public static volatile BiPredicate<Account, FolderPermission> ADMIN_PERMISSION_FOLDER_IMPLICATION;

    private AdminPermission() {
    }

    @Override
    public boolean implies(Permission permission) {
        return permission != null && !(permission instanceof FolderPermission);
    }

    /**
     * @return true when the admin account holds the folder permission through the server's rule.
     */
    static boolean impliesFolderPermission(Account admin, FolderPermission permission) {
        BiPredicate<Account, FolderPermission> rule = ADMIN_PERMISSION_FOLDER_IMPLICATION;
        return rule != null && rule.test(admin, permission);
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
