/*
 * Builds the searches (filter models) for accounts, groups and folder settings that one account
 * may run, e.g. for suggestions while sharing. Server admins search everything. Others may be
 * limited to their organization scope: the organization they belong to and those they administer;
 * an account of no organization then sees only the accounts and groups of no organization. Own
 * groups are always visible.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AccountFilterFactory {

    /** Member organization of a search that matches no organization by itself. */
    private static final String NO_ORGANIZATION = "";

    /**
     * @param organizationLimit
     *            true to limit a non server admin to its organization scope
     * @param queryName
     *            the text to find in usernames, names and emails, null for any
     * @param organizationOID
     *            the organization the account belongs to, null to take it from the account
     * @return the account search for the account
     */
    public AccountFilterModel createAccountFilter(Account account, boolean organizationLimit,
        String queryName, String organizationOID, int maxResults)
    {
        Reject.ifNull(account, "Account");
        AccountFilterModel model = new AccountFilterModel();
        if (StringUtils.isNotBlank(queryName)) {
            model.setQueryname(queryName.trim());
        }
        model.setMaxResults(maxResults);
        if (!organizationLimit || isServerAdmin(account)) {
            model.setMemberOfOrganizationOID(NO_ORGANIZATION);
            model.setMemberOfAnyOrganization(true);
            return model;
        }
        String memberOf = organizationOID != null ? organizationOID : account.getOrganizationOID();
        List<String> administered = getAdministeredOrganizations(account);
        if (StringUtils.isNotBlank(memberOf)) {
            model.setMemberOfOrganizationOID(memberOf);
        } else if (!administered.isEmpty()) {
            model.setMemberOfOrganizationOID(NO_ORGANIZATION);
        }
        for (String oid : administered) {
            model.addAdminOfOrganizationOIDs(oid);
        }
        return model;
    }

    /**
     * @return the group search for the account: server admins find every group, others the groups
     *         of their organization scope and their own groups.
     */
    public GroupFilterModel createGroupFilter(Account account, String queryName) {
        Reject.ifNull(account, "Account");
        GroupFilterModel model = new GroupFilterModel();
        if (StringUtils.isNotBlank(queryName)) {
            model.setQueryname(queryName.trim());
        }
        if (isServerAdmin(account)) {
            model.setMemberOfOrganizationOID(NO_ORGANIZATION);
            model.setMemberOfAnyOrganization(true);
            return model;
        }
        List<String> ownGroups = new ArrayList<>();
        for (Group group : account.getGroups()) {
            ownGroups.add(group.getOID());
        }
        model.setOwnGroupOIDs(ownGroups);
        List<String> administered = getAdministeredOrganizations(account);
        if (account.isMemberOfOrganization()) {
            model.setMemberOfOrganizationOID(account.getOrganizationOID());
        } else if (!administered.isEmpty()) {
            model.setMemberOfOrganizationOID(NO_ORGANIZATION);
        }
        for (String oid : administered) {
            model.addAdminOfOrganizationOIDs(oid);
        }
        return model;
    }

    /**
     * @return true if the account may pick the group (e.g. to share a folder with it): always
     *         when not limited to organizations, else when the group is its own or lies in its
     *         organization scope, as createGroupFilter finds it.
     */
    public boolean allowsGroup(Account account, boolean onlyOrganizationGroups, Group group) {
        Reject.ifNull(account, "Account");
        if (group == null) {
            return false;
        }
        if (!onlyOrganizationGroups || isServerAdmin(account)
            || account.getGroups().contains(group))
        {
            return true;
        }
        String groupOrganization = group.getOrganizationOID();
        List<String> administered = getAdministeredOrganizations(account);
        if (StringUtils.isNotBlank(groupOrganization)
            && administered.contains(groupOrganization))
        {
            return true;
        }
        if (account.isMemberOfOrganization()) {
            return Objects.equals(account.getOrganizationOID(), groupOrganization);
        }
        return administered.isEmpty() && StringUtils.isBlank(groupOrganization);
    }

    /**
     * @param filter
     *            text in the folder name (or the folder id), null or blank for any
     * @return the search for folder settings the account may administer: all for a server admin,
     *         else those of its organization and the organizations it administers.
     */
    public FolderSettingsFilterModel createFolderSettingsFilter(Account account, String filter,
        int maxResults)
    {
        Reject.ifNull(account, "Account");
        FolderSettingsFilterModel model = StringUtils.isBlank(filter)
            ? FolderSettingsFilterModel.all(maxResults)
            : FolderSettingsFilterModel.byKeyword(filter.trim(), maxResults);
        if (isServerAdmin(account)) {
            return model;
        }
        if (account.isMemberOfOrganization()) {
            model.setMemberOfOrganizationOID(account.getOrganizationOID());
        }
        List<String> administered = getAdministeredOrganizations(account);
        for (String oid : administered) {
            model.addAdminOfOrganizationOIDs(oid);
        }
        if (administered.isEmpty()) {
            model.addAdminOfOrganizationOIDs(NO_ORGANIZATION);
        }
        return model;
    }

    private static boolean isServerAdmin(Account account) {
        return account.hasPermission(AdminPermission.INSTANCE);
    }

    private static List<String> getAdministeredOrganizations(Account account) {
        List<String> oids = new ArrayList<>();
        for (Permission permission : account.getPermissions()) {
            if (permission instanceof OrganizationAdminPermission) {
                String oid = ((OrganizationAdminPermission) permission).getOrganizationOID();
                if (StringUtils.isNotBlank(oid) && !oids.contains(oid)) {
                    oids.add(oid);
                }
            }
        }
        return oids;
    }
}
