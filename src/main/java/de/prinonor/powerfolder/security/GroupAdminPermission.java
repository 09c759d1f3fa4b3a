/*
 * The right to manage one group: its members and its folder permissions. The id is
 * "<groupOID>_GP_GroupAdminPermission", as stored in the permission tables; two such permissions
 * are equal when they name the same group.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.util.Reject;

public final class GroupAdminPermission implements Permission {

    private static final long serialVersionUID = 100L;

    /** Separates the group OID from the class name in the permission id. */
    static final String ID_SEPARATOR = "_GP_";

    private final String groupOID;

    public GroupAdminPermission(Group group) {
        this(group != null ? group.getOID() : null);
    }

    GroupAdminPermission(String groupOID) {
        Reject.ifBlank(groupOID, "Group OID is blank");
        this.groupOID = groupOID;
    }

    public String getGroupOID() {
        return groupOID;
    }

    @Override
    public String getId() {
        return groupOID + ID_SEPARATOR + GroupAdminPermission.class.getSimpleName();
    }

    @Override
    public boolean implies(Permission permission) {
        return equals(permission);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GroupAdminPermission
            && groupOID.equals(((GroupAdminPermission) obj).groupOID);
    }

    @Override
    public int hashCode() {
        return groupOID.hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }
}
