/*
 * Persists one session per node, keyed by that node's ID, and holds an optional account, an active
 * flag and the time of the last touch. The public constructor requires a node, copies its ID as
 * the primary key and stamps the touch date. setNodeInfo later accepts only node info with that
 * same ID, so the key and the stored node never diverge.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.util.Reject;

import java.util.Date;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Persistent session of a member instance.
 * 
 */
@Entity
@Table(
        name = "Session",
        indexes = @Index(
                name = "IDX_ACCOUNT_OID",
                columnList = "oid"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Session {

    public static final String PROPERTYNAME_ACTIVE = "active";
    public static final String PROPERTYNAME_ACCOUNT_INFO = "accountInfo";
    public static final String PROPERTYNAME_NODE_INFO = "nodeInfo";

    /**
     * Primary key, always equal to nodeInfo.id as long as the public constructor and setNodeInfo
     * are used.
     */
    @Id
    private String id;

    /**
     * Set only by touch(); the public constructor calls it, so sessions built that way start with
     * a non-null date.
     */
    private Date touchDate;

    private boolean active;

    /**
     * Reference to the node, stored through the join column nodeInfo_id.
     */
    @ManyToOne
    @JoinColumn(name = "nodeInfo_id")
    private MemberInfo nodeInfo;

    /**
     * Account columns are embedded in the session row; the value may be null because neither the
     * constructor nor the setter rejects it.
     */
    @Embedded
    @Fetch(value = FetchMode.JOIN)
    private AccountInfo accountInfo;

    // Hibernate Constructor for Hibernate is private.
    @SuppressWarnings("unused")
    private Session() {
    }

    public Session(MemberInfo nodeInfo, AccountInfo accountInfo) {
        Reject.ifNull(nodeInfo, "Node is null");
        this.nodeInfo = nodeInfo;
        this.accountInfo = accountInfo;
        // The node's ID becomes the session key, so a node maps to at most one stored session.
        this.id = nodeInfo.id;
        touch();
    }

    /**
     * @return the ID of this session.
     */
    public String getID() {
        return id;
    }

    /**
     * @return the member/node this session is attached to.
     */
    public MemberInfo getNodeInfo() {
        return nodeInfo;
    }

    public void setNodeInfo(MemberInfo newNodeInfo) {
        Reject.ifNull(newNodeInfo, "NodeInfo");
        // Replacing the node with one of a different ID would break the key/node pairing, so that
        // is rejected with an exception.
        Reject.ifFalse(id.equals(newNodeInfo.id), "Node ID mismatch");
        this.nodeInfo = newNodeInfo;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * @return the account this session is attached to, if any.
     */
    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public void setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    public Date getTouchDate() {
        return touchDate;
    }

    /**
     * Touches this session in order to keep it alive/valid
     */
    public void touch() {
        // Overwrites the date with the current time on every call.
        this.touchDate = new Date();
    }

    @Override
    public String toString() {
        return "Session [active=" + active + ", nodeInfo=" + nodeInfo
            + ", accountInfo=" + accountInfo + ", touchDate=" + touchDate + "]";
    }

}
