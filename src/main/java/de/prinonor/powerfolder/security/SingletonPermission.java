/*
 * Base of the permissions that exist once (AdminPermission.INSTANCE, FolderCreatePermission.INSTANCE
 * ...): the id is the simple class name, and two instances of the same class are equal, also after
 * deserialization.
 */
package de.prinonor.powerfolder.security;

abstract class SingletonPermission implements Permission {

    private static final long serialVersionUID = 100L;

    @Override
    public String getId() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean implies(Permission permission) {
        return equals(permission);
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().getName().hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }
}
