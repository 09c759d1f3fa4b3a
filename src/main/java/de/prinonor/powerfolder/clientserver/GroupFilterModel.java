/*
 * What to look for in the groups (GroupDAO.getGroups, countGroups): a query name matched against
 * group name and OID (and, with searchFolders, the names of the folders the group may access),
 * organization scope (member of one organization, of any, or admin of some; the own groups are
 * always in), a list of group OIDs to choose from, structure conditions (without members, with
 * sub groups, top level, without folders) and the page (firstResult, maxResults; 0 for all).
 */
package de.prinonor.powerfolder.clientserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupFilterModel implements Serializable {

    private static final long serialVersionUID = 100L;

    private String queryname;
    private boolean searchFolders;
    private String memberOfOrganizationOID;
    private boolean memberOfAnyOrganization;
    private List<String> adminOfOrganizationOIDs;
    private List<String> ownGroupOIDs;
    private List<String> groupOIDs;
    private boolean withoutMembers;
    private boolean hasSubgroups;
    private boolean topLevel;
    private boolean withoutFolders;
    private int firstResult;
    private int maxResults;

    public String getQueryname() {
        return queryname;
    }

    public void setQueryname(String queryname) {
        this.queryname = queryname;
    }

    /** @return true if the query name matches the folders of the groups as well */
    public boolean isSearchFolders() {
        return searchFolders;
    }

    public void setSearchFolders(boolean searchFolders) {
        this.searchFolders = searchFolders;
    }

    /** @return the organization of the groups; null for groups outside any organization */
    public String getMemberOfOrganizationOID() {
        return memberOfOrganizationOID;
    }

    public void setMemberOfOrganizationOID(String memberOfOrganizationOID) {
        this.memberOfOrganizationOID = memberOfOrganizationOID;
    }

    public boolean isMemberOfAnyOrganization() {
        return memberOfAnyOrganization;
    }

    public void setMemberOfAnyOrganization(boolean memberOfAnyOrganization) {
        this.memberOfAnyOrganization = memberOfAnyOrganization;
    }

    /** @return the organizations whose groups are found as well, null for none */
    public List<String> getAdminOfOrganizationOIDs() {
        return adminOfOrganizationOIDs;
    }

    public void addAdminOfOrganizationOIDs(String organizationOID) {
        if (adminOfOrganizationOIDs == null) {
            adminOfOrganizationOIDs = new ArrayList<>();
        }
        adminOfOrganizationOIDs.add(organizationOID);
    }

    /** @return the groups found whatever their organization, null for none */
    public List<String> getOwnGroupOIDs() {
        return ownGroupOIDs;
    }

    public void setOwnGroupOIDs(List<String> ownGroupOIDs) {
        this.ownGroupOIDs = ownGroupOIDs;
    }

    /** @return the only groups to choose from; null for any, empty for none */
    public List<String> getGroupOIDs() {
        return groupOIDs;
    }

    public void setGroupOIDs(List<String> groupOIDs) {
        this.groupOIDs = groupOIDs;
    }

    public boolean isWithoutMembers() {
        return withoutMembers;
    }

    public void setWithoutMembers(boolean withoutMembers) {
        this.withoutMembers = withoutMembers;
    }

    public boolean isHasSubgroups() {
        return hasSubgroups;
    }

    public void setHasSubgroups(boolean hasSubgroups) {
        this.hasSubgroups = hasSubgroups;
    }

    public boolean isTopLevel() {
        return topLevel;
    }

    public void setTopLevel(boolean topLevel) {
        this.topLevel = topLevel;
    }

    public boolean isWithoutFolders() {
        return withoutFolders;
    }

    public void setWithoutFolders(boolean withoutFolders) {
        this.withoutFolders = withoutFolders;
    }

    public int getFirstResult() {
        return firstResult;
    }

    public void setFirstResult(int firstResult) {
        this.firstResult = firstResult;
    }

    /** @return the most groups to find, 0 or less for all */
    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    @Override
    public String toString() {
        return "GroupFilterModel [query=" + queryname + ", org=" + memberOfOrganizationOID
            + ", first=" + firstResult + ", max=" + maxResults + "]";
    }
}
