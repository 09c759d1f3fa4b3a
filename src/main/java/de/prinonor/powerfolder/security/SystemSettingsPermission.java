/*
 * Right to change the server-wide settings. Exists once as INSTANCE; its id is its simple class name.
 */
package de.prinonor.powerfolder.security;

public final class SystemSettingsPermission extends SingletonPermission {

    private static final long serialVersionUID = 100L;

    public static final SystemSettingsPermission INSTANCE = new SystemSettingsPermission();

    private SystemSettingsPermission() {
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
