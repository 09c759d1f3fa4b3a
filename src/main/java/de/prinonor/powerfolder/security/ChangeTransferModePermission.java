/*
 * Right to change the transfer mode of the client (granted by default unless permissions are strict). Exists once as INSTANCE; its id is its simple class name.
 */
package de.prinonor.powerfolder.security;

public final class ChangeTransferModePermission extends SingletonPermission {

    private static final long serialVersionUID = 100L;

    public static final ChangeTransferModePermission INSTANCE = new ChangeTransferModePermission();

    private ChangeTransferModePermission() {
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
