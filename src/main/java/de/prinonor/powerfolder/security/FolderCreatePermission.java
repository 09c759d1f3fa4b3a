/*
 * Right to create new folders (granted by default unless permissions are strict). Exists once as
 * INSTANCE; its id is its simple class name.
 */
package de.prinonor.powerfolder.security;

public final class FolderCreatePermission extends SingletonPermission {

    private static final long serialVersionUID = 100L;

    public static final FolderCreatePermission INSTANCE = new FolderCreatePermission();

    private FolderCreatePermission() {
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
