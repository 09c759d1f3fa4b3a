/*
 * Right to remove folders from the own account (granted by default unless permissions are strict).
 * Exists once as INSTANCE; its id is its simple class name.
 */
package de.prinonor.powerfolder.security;

public final class FolderRemovePermission extends SingletonPermission {

    private static final long serialVersionUID = 100L;

    public static final FolderRemovePermission INSTANCE = new FolderRemovePermission();

    private FolderRemovePermission() {
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
