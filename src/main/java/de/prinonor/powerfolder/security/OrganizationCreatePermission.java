/*
 * Right to create and manage organizations (resellers hold it). Exists once as INSTANCE; its id is its simple class name.
 */
package de.prinonor.powerfolder.security;

public final class OrganizationCreatePermission extends SingletonPermission {

    private static final long serialVersionUID = 100L;

    public static final OrganizationCreatePermission INSTANCE = new OrganizationCreatePermission();

    private OrganizationCreatePermission() {
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
