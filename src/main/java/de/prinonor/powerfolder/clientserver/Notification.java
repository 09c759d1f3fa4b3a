/*
 * A notification kept for an account until it is delivered: stored as table Notification with its
 * own OID, the OID of the account and the id of the notification type. NotificationDAO finds them
 * by account and type.
 */
package de.prinonor.powerfolder.clientserver;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "Notification", indexes = @Index(name = "IDX_NOTIFICATION_ACCOUNT",
    columnList = "accountOID,typeId"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Notification implements Serializable {

    private static final long serialVersionUID = 100L;

    @Id
    private String oid;

    private String accountOID;

    private String typeId;

    // For Hibernate
    protected Notification() {
    }

    public String getOID() {
        return oid;
    }

    public String getTypeId() {
        return typeId;
    }

    @Override
    public String toString() {
        return "Notification " + oid + " (" + typeId + ") for " + accountOID;
    }
}
