/*
 * Store of groups (GroupDAOImpl on the database): storing with organization inheritance along the
 * parent links, deleting with the memberships, lookups by organization, directory name and name,
 * the groups holding permissions on folders, parent/child navigation, filtered search and counts.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface GroupDAO extends GenericDAO<Group> {

    @Override
    void store(Group group);

    void store(Group... groups);

    /**
     * Deletes the group, its memberships and the links in which it is a parent.
     */
    @Override
    void delete(Group group);

    /**
     * Deletes every group whose OID starts with the prefix, with its memberships, parent links and
     * permissions.
     *
     * @return the number of groups deleted.
     */
    int deleteByOidPrefix(String oidPrefix);

    Collection<Group> findByOrgID(String organizationOID);

    Group findByLdapDN(String ldapDN);

    List<Group> findByLdapDNSuffix(String ldapDNSuffix);

    /**
     * @return the groups from a directory whose directory name matches the filter.
     */
    List<Group> getLdapGroups(String groupFilter);

    Collection<Group> findByName(String groupname);

    List<Group> getGroups();

    List<Group> getGroups(GroupFilterModel filter);

    int countGroups(GroupFilterModel filter);

    /**
     * @return the groups holding a permission on one of the folders.
     */
    Collection<Group> findWithFolderPermission(Collection<FolderInfo> folders);

    Collection<Group> findWithFolderPermission(FolderInfo folderInfo);

    int countWithFolderPermission(FolderInfo folderInfo);

    Map<FolderInfo, Integer> countWithFolderPermission(Collection<FolderInfo> folders);

    Collection<Group> findChildrenOf(Group parentGroup);

    /**
     * @param maxResults
     *            the most children returned; negative for all.
     */
    Collection<Group> findChildrenOf(Group parentGroup, int maxResults);

    int countChildrenOf(Group parentGroup);

    /**
     * @return the groups the account holds the group admin permission of.
     */
    Collection<Group> findWithGroupAdmin(String accountOID);

    int countGroupsWithOrganization(Organization org);

    /**
     * @return the number of groups from a directory.
     */
    int countWithLdapDN();

    /**
     * @return the given OIDs and those of all groups nested below them.
     */
    Collection<String> withNestedGroupOIDs(Collection<String> groupOIDs);
}
