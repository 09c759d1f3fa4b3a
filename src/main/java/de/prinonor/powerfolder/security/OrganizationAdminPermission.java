/*
 * The right to manage one organization: its accounts, groups and settings. The id is
 * "<orgOID>_OP_OrganizationAdminPermission", as stored in the permission tables; two such
 * permissions are equal when they name the same organization.
 *
 * An admin of the organization the account itself belongs to may hold further permissions through
 * ORGANIZATION_PERMISSION_HELPER, which the server sets while its security manager runs (folders
 * and groups of that organization, never folder ownership); while it is null there are none.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.util.Reject;

import java.util.function.BiPredicate;

public final class OrganizationAdminPermission implements Permission {

    private static final long serialVersionUID = 100L;

    /** Separates the organization OID from the class name in the permission id. */
    static final String ID_SEPARATOR = "_OP_";

    /**
     * Decides which other permissions the admin of an account's own organization holds: (admin
     * account, requested permission) to granted. Null means none.
     */
    public static volatile BiPredicate<Account, Permission> ORGANIZATION_PERMISSION_HELPER;

    private final String organizationOID;

    public OrganizationAdminPermission(Organization organization) {
        this(organization != null ? organization.getOID() : null);
    }

    private OrganizationAdminPermission(String organizationOID) {
        Reject.ifBlank(organizationOID, "Organization OID is blank");
        this.organizationOID = organizationOID;
    }

    /**
     * @return the admin permission of the organization with the OID.
     */
    public static OrganizationAdminPermission of(String organizationOID) {
        return new OrganizationAdminPermission(organizationOID);
    }

    public String getOrganizationOID() {
        return organizationOID;
    }

    @Override
    public String getId() {
        return organizationOID + ID_SEPARATOR + OrganizationAdminPermission.class.getSimpleName();
    }

    @Override
    public boolean implies(Permission permission) {
        return equals(permission);
    }

    /**
     * @return true when the admin of its own organization holds the permission through the
     *         server's rule.
     */
    static boolean helperGrants(Account admin, Permission permission) {
        BiPredicate<Account, Permission> helper = ORGANIZATION_PERMISSION_HELPER;
        return helper != null && helper.test(admin, permission);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OrganizationAdminPermission
            && organizationOID.equals(((OrganizationAdminPermission) obj).organizationOID);
    }

    @Override
    public int hashCode() {
        return organizationOID.hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }
}
