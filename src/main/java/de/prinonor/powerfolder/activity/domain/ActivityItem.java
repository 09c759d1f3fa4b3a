/*
 * One entry of the activity stream: what happened (type), when, who started it (initiator) and the
 * details of the file, invitation or permission concerned. The detail record is stored before the
 * item (ActivityItemDAOsqlImpl). Built by ActivityItemFactory.
 */
package de.prinonor.powerfolder.activity.domain;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.IdGenerator;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "ActivityItem", indexes = @Index(name = "IDX_ACTIVITY_INITIATOR",
    columnList = "initiator_oid,creationDate"))
public class ActivityItem implements Serializable {

    private static final long serialVersionUID = 100L;

    @Id
    private String id;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private ActivityType type;

    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;

    @ManyToOne
    @JoinColumn(name = "initiator_oid")
    private Account initiator;

    @OneToOne
    @JoinColumn(name = "fileActivity_id")
    private FileActivity fileActivity;

    @OneToOne
    @JoinColumn(name = "invitationActivity_id")
    private InvitationActivity invitationActivity;

    @OneToOne
    @JoinColumn(name = "permissionActivity_id")
    private PermissionActivity permissionActivity;

    // For Hibernate
    protected ActivityItem() {
    }

    ActivityItem(ActivityType type, Account initiator, FileActivity fileActivity,
        InvitationActivity invitationActivity, PermissionActivity permissionActivity)
    {
        this.id = IdGenerator.makeId();
        this.type = type;
        this.creationDate = new Date();
        this.initiator = initiator;
        this.fileActivity = fileActivity;
        this.invitationActivity = invitationActivity;
        this.permissionActivity = permissionActivity;
    }

    public String getId() {
        return id;
    }

    public ActivityType getType() {
        return type;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Account getInitiator() {
        return initiator;
    }

    /**
     * @return the details of a file activity, null for other types.
     */
    public FileActivity getFileActivity() {
        return fileActivity;
    }

    /**
     * @return the details of an invitation activity, null for other types.
     */
    public InvitationActivity getInvitationActivity() {
        return invitationActivity;
    }

    /**
     * @return the details of a permission activity, null for other types.
     */
    public PermissionActivity getPermissionActivity() {
        return permissionActivity;
    }

    @Override
    public String toString() {
        Object details = fileActivity != null ? fileActivity
            : invitationActivity != null ? invitationActivity : permissionActivity;
        return "ActivityItem " + type + " " + creationDate + " by " + initiator + ": " + details;
    }
}
