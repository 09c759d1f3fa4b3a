/*
 * Persists one referral per referred target id, with the referring party's id, who confirmed it,
 * and a status from unconfirmed through used. The property-name constants match the field names
 * for use in queries.
 */
package de.prinonor.powerfolder.domain;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * Models a referral.
 */
@Entity
@Table(indexes = {
        @Index(name = "IDX_BY_OID", columnList = "byOID"),
        @Index(name = "IDX_CONFIRMED_BY", columnList = "confirmedBy")
})
public class Referral {

    public static final String CONFIRMED_BY_NODE_ID_PREFIX = "NODEID:";
    public static final String PROPERTYNAME_CONFIRMED_BY = "confirmedBy";
    public static final String PROPERTYNAME_BY_OID = "byOID";
    public static final String PROPERTYNAME_STATUS = "status";

    public enum Status {
        // Just referred
        UNCONFIRMED,
        // Confirmed, but did not use for some reasons, e.g. expired
        CONFIRMED,
        // Confirmed and refered has used opportunity
        USED;
    }

    // The referred target is the primary key, so each target can have at most one referral row.
    @Id
    private String targetOID;

    // Full OID
    private String byOID;

    private String confirmedBy;

    // Stored by constant name, so renaming a Status constant would no longer match rows already
    // saved.
    @Enumerated(EnumType.STRING)
    private Status status;

    // Protected no-arg constructor for the persistence layer; application code creates referrals
    // through the targetOID constructor.
    protected Referral() {
    }

    public Referral(String targetOID) {
        this.targetOID = targetOID;
    }

    public String getTargetOID() {
        return targetOID;
    }

    public String getByOID() {
        return byOID;
    }

    public void setByOID(String byOID) {
        this.byOID = byOID;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getConfirmedBy() {
        return confirmedBy;
    }

    public void setConfirmedBy(String confirmedBy) {
        this.confirmedBy = confirmedBy;
    }
}
