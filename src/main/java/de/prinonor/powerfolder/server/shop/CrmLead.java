/*
 * A lead in the outside CRM: a person the server knows of (an invited address, an account), with
 * where it came from, who referred it, its status and when it last logged in. Only the fields set
 * are sent; the CRM gives the id when the lead is created, and accounts keep it (custom field 3)
 * to update the lead later.
 */
package de.prinonor.powerfolder.server.shop;

import java.util.Date;

import org.json.JSONObject;

public class CrmLead {

    private String id;
    private String email;
    private String lastName;
    private String status;
    private String leadSource;
    private String leadSourceDescription;
    private String referredBy;
    private Boolean invited;
    private Boolean active;
    private Date lastLoginDate;

    /** @return the CRM's id of the lead, null before it is created. */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /** @param status the CRM status, e.g. "New" or "Dead" */
    public void setStatus(String status) {
        this.status = status;
    }

    /** @param leadSource where the lead came from, e.g. "Invitation" */
    public void setLeadSource(String leadSource) {
        this.leadSource = leadSource;
    }

    public void setLeadSourceDescription(String leadSourceDescription) {
        this.leadSourceDescription = leadSourceDescription;
    }

    /** @param referredBy the username of the account that brought the lead */
    public void setReferredBy(String referredBy) {
        this.referredBy = referredBy;
    }

    /** @param invited true if the lead was invited by an existing user */
    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    /** @param active true if the lead is to be followed up in the CRM */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setLastLoginDate(Date lastLoginDate) {
        this.lastLoginDate = lastLoginDate != null ? new Date(lastLoginDate.getTime()) : null;
    }

    /** @return the fields set, as the CRM takes them; dates in ISO 8601 (UTC). */
    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.putOpt("email", email);
        json.putOpt("lastName", lastName);
        json.putOpt("status", status);
        json.putOpt("leadSource", leadSource);
        json.putOpt("leadSourceDescription", leadSourceDescription);
        json.putOpt("referredBy", referredBy);
        json.putOpt("invited", invited);
        json.putOpt("active", active);
        json.putOpt("lastLoginDate", lastLoginDate != null ? lastLoginDate.toInstant().toString() : null);
        return json;
    }

    @Override
    public String toString() {
        return "CrmLead{" + id + ", " + email + "}";
    }
}
