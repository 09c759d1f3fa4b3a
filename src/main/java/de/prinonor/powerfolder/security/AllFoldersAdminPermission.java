/*
 * Admin access to every folder: implies each folder permission below ownership (read, read/write,
 * admin and deletion) on any folder. The server's own SYSTEM account holds it. Exists once as
 * INSTANCE.
 */
package de.prinonor.powerfolder.security;

public final class AllFoldersAdminPermission extends SingletonPermission {

    private static final long serialVersionUID = 100L;

    public static final AllFoldersAdminPermission INSTANCE = new AllFoldersAdminPermission();

    private AllFoldersAdminPermission() {
    }

    @Override
    public boolean implies(Permission permission) {
        return equals(permission) || permission instanceof FolderPermission
            && !(permission instanceof FolderOwnerPermission);
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
