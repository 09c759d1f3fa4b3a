/*
 * Right to change the client preferences (granted by default unless permissions are strict). Exists once as INSTANCE; its id is its simple class name.
 */
package de.prinonor.powerfolder.security;

public final class ChangePreferencesPermission extends SingletonPermission {

    private static final long serialVersionUID = 100L;

    public static final ChangePreferencesPermission INSTANCE = new ChangePreferencesPermission();

    private ChangePreferencesPermission() {
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
