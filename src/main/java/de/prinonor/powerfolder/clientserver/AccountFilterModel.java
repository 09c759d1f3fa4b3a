/*
 * What to look for in the accounts (AccountDAO.findByFilter): a query name matched against
 * username, names and emails, a username prefix, organization scope (member of one organization,
 * of any, or admin of some), permission names, activation, expiry, pro and disabled flags,
 * sorting and the page (page number counts from 1; maxResults is the page size and holds the
 * number of matches after a search). applyFromQuery reads the search tokens of a query text:
 * "username:<prefix>", "pro:true", "disabled:true", "organization:any"; the other words become
 * the query name.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AccountFilterModel implements Serializable {

    private static final long serialVersionUID = 100L;

    private String queryname;
    private String username;
    private String memberOfOrganizationOID;
    private boolean memberOfAnyOrganization;
    private List<String> adminOfOrganizationOIDs;
    private boolean reseller;
    private String[] filterByPermission;
    private Boolean activatedOnly;
    private Boolean expiredOnly;
    private boolean proUsersOnly;
    private boolean disabledOnly;
    private String sortingProperty;
    private boolean sortingAscending = true;
    private int maxResults;
    private int pageNumber = 1;

    /**
     * Takes the search tokens out of the query text and the remaining words as query name.
     */
    public void applyFromQuery(String query) {
        if (query == null) {
            return;
        }
        List<String> words = new ArrayList<>();
        for (String word : query.trim().split("\\s+")) {
            String lower = word.toLowerCase();
            if (lower.startsWith("username:") && lower.length() > "username:".length()) {
                username = word.substring("username:".length());
            } else if (lower.equals("pro:true")) {
                proUsersOnly = true;
            } else if (lower.equals("disabled:true")) {
                disabledOnly = true;
            } else if (lower.equals("organization:any")) {
                memberOfAnyOrganization = true;
            } else if (!word.isEmpty()) {
                words.add(word);
            }
        }
        queryname = words.isEmpty() ? null : String.join(" ", words);
    }

    public String getQueryname() {
        return queryname;
    }

    public void setQueryname(String queryname) {
        this.queryname = queryname;
    }

    /** @return the start of the usernames to find, null for any */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /** @return the organization the accounts belong to; "" for none; null for no restriction */
    public String getMemberOfOrganizationOID() {
        return memberOfOrganizationOID;
    }

    public void setMemberOfOrganizationOID(String memberOfOrganizationOID) {
        this.memberOfOrganizationOID = memberOfOrganizationOID;
    }

    /** @return true for accounts of any organization */
    public boolean isMemberOfAnyOrganization() {
        return memberOfAnyOrganization;
    }

    public void setMemberOfAnyOrganization(boolean memberOfAnyOrganization) {
        this.memberOfAnyOrganization = memberOfAnyOrganization;
    }

    /** @return the organizations whose accounts are found as well, null for none */
    public List<String> getAdminOfOrganizationOIDs() {
        return adminOfOrganizationOIDs;
    }

    public void addAdminOfOrganizationOIDs(String organizationOID) {
        if (adminOfOrganizationOIDs == null) {
            adminOfOrganizationOIDs = new ArrayList<>();
        }
        adminOfOrganizationOIDs.add(organizationOID);
    }

    /** @return true when searched for a reseller: the accounts of the organizations it made */
    public boolean isReseller() {
        return reseller;
    }

    public void setReseller(boolean reseller) {
        this.reseller = reseller;
    }

    /** @return the names of permissions the accounts must have; null entries are ignored */
    public String[] getFilterByPermission() {
        return filterByPermission;
    }

    public void setFilterByPermission(String[] filterByPermission) {
        this.filterByPermission = filterByPermission;
    }

    /** @return true for activated accounts only, false for not activated ones, null for both */
    public Boolean getActivatedOnly() {
        return activatedOnly;
    }

    public void setActivatedOnly(Boolean activatedOnly) {
        this.activatedOnly = activatedOnly;
    }

    /** @return true for expired accounts only, false for valid ones, null for both */
    public Boolean getExpiredOnly() {
        return expiredOnly;
    }

    public void setExpiredOnly(Boolean expiredOnly) {
        this.expiredOnly = expiredOnly;
    }

    public boolean isProUsersOnly() {
        return proUsersOnly;
    }

    public boolean isDisabledOnly() {
        return disabledOnly;
    }

    /** @return the account property to sort by, null for the default order */
    public String getSortingProperty() {
        return sortingProperty;
    }

    public void setSortingProperty(String sortingProperty) {
        this.sortingProperty = sortingProperty;
    }

    public boolean isSortingAscending() {
        return sortingAscending;
    }

    public void setSortingAscending(boolean sortingAscending) {
        this.sortingAscending = sortingAscending;
    }

    /** @return the page size, 0 or less for all; after a search the number of matches */
    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    /** @return the page, counted from 1 */
    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    /** @return the index of the first account of the page */
    public int getOffset() {
        return Math.max(0, (pageNumber - 1) * Math.max(maxResults, 0));
    }

    @Override
    public String toString() {
        return "AccountFilterModel [query=" + queryname
            + (StringUtils.isNotBlank(username) ? ", username=" + username : "")
            + (memberOfOrganizationOID != null ? ", org=" + memberOfOrganizationOID : "")
            + ", page=" + pageNumber + ", max=" + maxResults + "]";
    }
}
