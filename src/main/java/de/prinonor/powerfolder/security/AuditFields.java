/*
 * Creation and last modification of a stored object: the time and the OID of the account that did
 * it (null when no account was known). Embedded in the rows of accounts, organizations and folder
 * settings as the columns creationDate, creationAccount, modifiedDate and modifiedAccount; also
 * serialized with invoices.
 */
package de.prinonor.powerfolder.security;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Embeddable
public class AuditFields implements Serializable, Auditable {

    private static final long serialVersionUID = 100L;

    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;

    private String creationAccount;

    @Temporal(TemporalType.TIMESTAMP)
    private Date modifiedDate;

    private String modifiedAccount;

    @Override
    public void setCreatedNowBy(Account createdBy) {
        creationDate = new Date();
        creationAccount = createdBy != null ? createdBy.getOID() : null;
    }

    @Override
    public void setModifiedNowBy(Account modifiedBy) {
        modifiedDate = new Date();
        modifiedAccount = modifiedBy != null ? modifiedBy.getOID() : null;
    }

    @Override
    public String toString() {
        return "created " + creationDate + " by " + creationAccount + ", modified " + modifiedDate
            + " by " + modifiedAccount;
    }
}
