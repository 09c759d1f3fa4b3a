/*
 * What to look for in the organizations (OrganizationDAO.search): a name (or OID), the
 * organizations an account administers (by OID or username), a list of organization OIDs to
 * choose from, expiry, and the page (offset, maxResults; 0 for all).
 */
package de.prinonor.powerfolder.clientserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrganizationFilterModel implements Serializable {

    private static final long serialVersionUID = 100L;

    private String name;
    private String adminAccountOID;
    private String adminAccountUsername;
    private List<String> orgOIDs;
    private Boolean expiredOnly;
    private int offset;
    private int maxResults;

    /** @return the name (or OID) to look for, null for any */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** @return the account whose organizations are found, null for any */
    public String getAdminAccountOID() {
        return adminAccountOID;
    }

    public void setAdminAccountOID(String adminAccountOID) {
        this.adminAccountOID = adminAccountOID;
    }

    /** @return the username (or email) of the account whose organizations are found */
    public String getAdminAccountUsername() {
        return adminAccountUsername;
    }

    public void setAdminAccountUsername(String adminAccountUsername) {
        this.adminAccountUsername = adminAccountUsername;
    }

    /** @return the only organizations to choose from, null for any */
    public List<String> getOrgOIDs() {
        return orgOIDs;
    }

    public void setOrgOIDs(List<String> orgOIDs) {
        this.orgOIDs = orgOIDs != null ? new ArrayList<>(orgOIDs) : null;
    }

    public void addOrgOID(String orgOID) {
        if (orgOIDs == null) {
            orgOIDs = new ArrayList<>();
        }
        orgOIDs.add(orgOID);
    }

    /** @return true for expired organizations only, false for valid ones, null for both */
    public Boolean getExpiredOnly() {
        return expiredOnly;
    }

    public void setExpiredOnly(Boolean expiredOnly) {
        this.expiredOnly = expiredOnly;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /** @return the most organizations to find, 0 or less for all */
    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    @Override
    public String toString() {
        return "OrganizationFilterModel [name=" + name + ", admin=" + adminAccountOID
            + ", orgs=" + orgOIDs + "]";
    }
}
