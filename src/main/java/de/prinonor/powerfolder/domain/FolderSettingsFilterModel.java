/*
 * The criteria of a search for folder settings rows (FolderSettingsDAO.findByFilter): a keyword on
 * the folder name or id, top folders only, hosted on a server or not, moderated or not, the
 * organizations the folders belong to, and the largest number of results (0 or less for no limit).
 * The factories start with no organization restriction; setting a member organization narrows the
 * search to that organization (null: folders of no organization), and administered organizations
 * are added to it.
 */
package de.prinonor.powerfolder.domain;

import java.util.ArrayList;
import java.util.List;

public class FolderSettingsFilterModel {

    /** The member organization of a search that is not restricted to one. */
    private static final String NO_ORGANIZATION = "";

    private final int maxResults;
    private String keyword;
    private boolean topFoldersOnly;
    private Boolean inCloud;
    private Boolean moderated;
    private String memberOfOrganizationOID = NO_ORGANIZATION;
    private boolean memberOfAnyOrganization = true;
    private List<String> adminOfOrganizationOIDs;

    private FolderSettingsFilterModel(int maxResults) {
        this.maxResults = maxResults;
    }

    /**
     * @return a search for all folder settings.
     */
    public static FolderSettingsFilterModel all(int maxResults) {
        return new FolderSettingsFilterModel(maxResults);
    }

    /**
     * @return a search for folders whose name contains the keyword, or whose id is the keyword.
     */
    public static FolderSettingsFilterModel byKeyword(String keyword, int maxResults) {
        FolderSettingsFilterModel model = new FolderSettingsFilterModel(maxResults);
        model.keyword = keyword;
        return model;
    }

    /**
     * @return a search for folders hosted on a server.
     */
    public static FolderSettingsFilterModel mountedInCloud(int maxResults) {
        FolderSettingsFilterModel model = new FolderSettingsFilterModel(maxResults);
        model.inCloud = Boolean.TRUE;
        return model;
    }

    /**
     * @return a search for folders no server hosts.
     */
    public static FolderSettingsFilterModel notMountedInCloud(int maxResults) {
        FolderSettingsFilterModel model = new FolderSettingsFilterModel(maxResults);
        model.inCloud = Boolean.FALSE;
        return model;
    }

    public String getKeyword() {
        return keyword;
    }

    public boolean isTopFoldersOnly() {
        return topFoldersOnly;
    }

    public void setTopFoldersOnly(boolean topFoldersOnly) {
        this.topFoldersOnly = topFoldersOnly;
    }

    /**
     * @return TRUE for hosted folders only, FALSE for folders no server hosts, null for both.
     */
    public Boolean getInCloud() {
        return inCloud;
    }

    /**
     * @return TRUE or FALSE to match the moderation flag, null for both.
     */
    public Boolean getModerated() {
        return moderated;
    }

    public void setModerated(Boolean moderated) {
        this.moderated = moderated;
    }

    public String getMemberOfOrganizationOID() {
        return memberOfOrganizationOID;
    }

    /**
     * Restricts the search to the folders of the organization, or to folders of no organization
     * for null.
     */
    public void setMemberOfOrganizationOID(String organizationOID) {
        this.memberOfOrganizationOID = organizationOID;
        this.memberOfAnyOrganization = false;
    }

    /**
     * @return true while the search is not restricted to the folders of one organization.
     */
    public boolean isMemberOfAnyOrganization() {
        return memberOfAnyOrganization;
    }

    /**
     * @return the administered organizations whose folders match too, null if none was added.
     */
    public List<String> getAdminOfOrganizationOIDs() {
        return adminOfOrganizationOIDs;
    }

    public void addAdminOfOrganizationOIDs(String organizationOID) {
        if (adminOfOrganizationOIDs == null) {
            adminOfOrganizationOIDs = new ArrayList<>();
        }
        adminOfOrganizationOIDs.add(organizationOID);
    }

    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public String toString() {
        return "FolderSettingsFilterModel [keyword=" + keyword + ", topFoldersOnly="
            + topFoldersOnly + ", inCloud=" + inCloud + ", moderated=" + moderated
            + ", memberOf=" + (memberOfAnyOrganization ? "any" : memberOfOrganizationOID)
            + ", adminOf=" + adminOfOrganizationOIDs + ", maxResults=" + maxResults + "]";
    }
}
