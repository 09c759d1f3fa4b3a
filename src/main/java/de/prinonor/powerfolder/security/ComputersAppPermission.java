/*
 * Right to list and manage the client profiles (computers app). Exists once as INSTANCE; its id is its simple class name.
 */
package de.prinonor.powerfolder.security;

public final class ComputersAppPermission extends SingletonPermission {

    private static final long serialVersionUID = 100L;

    public static final ComputersAppPermission INSTANCE = new ComputersAppPermission();

    private ComputersAppPermission() {
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
