/*
 * An invitation to a folder, stored as table Invitation and sent between nodes and servers. It
 * offers the recipient (a username or email address) a permission on the folder from the sender
 * (a username). A join request is the other way round: the requester, named as recipient, asks the
 * folder admins for access. Invitations from a federated service name that service as server.
 * The folder is not a column of its own: the permission column ("<folderId>_FP_<kind>") names it,
 * and the stores fill the public folder field from the permission after loading. The sender device
 * and the suggested sync profile travel only with sent invitations. Two invitations are equal when
 * their OIDs are.
 */
package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AuditFields;
import de.prinonor.powerfolder.security.Auditable;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.PermissionConverter;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "Invitation", indexes = {
    @Index(name = "IDX_INV_RECIPIENT", columnList = "recipient"),
    @Index(name = "IDX_INV_SENDER", columnList = "sender"),
    @Index(name = "IDX_INV_PERMISSION", columnList = "permission") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Invitation extends Message implements Auditable {

    private static final long serialVersionUID = 100L;

    private static final int TEXT_LENGTH = 4000;

    @Id
    private String oid;

    /** The folder of the permission. Filled from the permission; treat as read-only. */
    @Transient
    public FolderInfo folder;

    @Convert(converter = PermissionConverter.class)
    private Permission permission;

    private String sender;

    private String recipient;

    private boolean joinRequest;

    // The federated service the invitation came from or goes to; null for this cluster.
    @ManyToOne
    @JoinColumn(name = "serviceInfo_id")
    private ServerInfo server;

    @Column(length = TEXT_LENGTH)
    private String invitationText;

    @Embedded
    private AuditFields auditFields = new AuditFields();

    @Transient
    private MemberInfo senderDevice;

    // Field list of the suggested sync profile (SyncProfile itself is not serializable).
    @Transient
    private String suggestedSyncProfile;

    // For Hibernate.
    protected Invitation() {
    }

    /**
     * A new invitation with a fresh OID offering the permission.
     */
    public Invitation(FolderPermission permission) {
        this(permission, IdGenerator.makeId());
    }

    /**
     * An invitation with the given OID (e.g. one known at a federated service).
     */
    public Invitation(FolderPermission permission, String oid) {
        Reject.ifNull(permission, "Permission is null");
        Reject.ifBlank(oid, "OID is blank");
        this.oid = oid;
        setPermission(permission);
    }

    /**
     * A copy of the invitation under a fresh OID.
     */
    public Invitation(Invitation original) {
        this(original.getPermission());
        this.sender = original.sender;
        this.recipient = original.recipient;
        this.joinRequest = original.joinRequest;
        this.server = original.server;
        this.invitationText = original.invitationText;
        this.senderDevice = original.senderDevice;
        this.suggestedSyncProfile = original.suggestedSyncProfile;
    }

    /**
     * @return a join request: the requester asks for read access to the folder.
     */
    public static Invitation joinRequest(FolderInfo folder, String requester) {
        Invitation request = new Invitation(FolderPermission.read(folder));
        request.recipient = requester;
        request.joinRequest = true;
        return request;
    }

    public String getOID() {
        return oid;
    }

    public FolderPermission getPermission() {
        return (FolderPermission) permission;
    }

    /**
     * Sets the permission and the folder with it.
     */
    public void setPermission(FolderPermission permission) {
        this.permission = permission;
        this.folder = permission != null ? permission.getFolder() : null;
    }

    /**
     * Fills the folder from the permission, after the invitation was loaded from the database.
     */
    public void populateFolderInfoFromPermission() {
        folder = permission instanceof FolderPermission
            ? ((FolderPermission) permission).getFolder()
            : null;
    }

    /** @return the username of the sender */
    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    /** @return the username or email address of the recipient; the requester of a join request */
    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public boolean isJoinRequest() {
        return joinRequest;
    }

    /** @return the federated service of the invitation, null for this cluster */
    public ServerInfo getServer() {
        return server;
    }

    public void setServer(ServerInfo server) {
        this.server = server;
    }

    /** @return the personal text of the sender (or requester), null if none */
    public String getInvitationText() {
        return invitationText;
    }

    public void setInvitationText(String invitationText) {
        this.invitationText = invitationText;
    }

    /** @return the node the invitation was sent from, null if unknown */
    public MemberInfo getSenderDevice() {
        return senderDevice;
    }

    public void setSenderDevice(MemberInfo senderDevice) {
        this.senderDevice = senderDevice;
    }

    /** @return the sync profile the sender suggests for the folder, null for the default */
    public SyncProfile getSuggestedSyncProfile() {
        return suggestedSyncProfile != null
            ? SyncProfile.getSyncProfileByFieldList(suggestedSyncProfile)
            : null;
    }

    public void setSuggestedSyncProfile(SyncProfile syncProfile) {
        this.suggestedSyncProfile = syncProfile != null ? syncProfile.getFieldList() : null;
    }

    /**
     * Records the creation; a creator also becomes the sender when none is set yet.
     */
    @Override
    public void setCreatedNowBy(Account createdBy) {
        auditFields().setCreatedNowBy(createdBy);
        if (sender == null && createdBy != null) {
            sender = createdBy.getUsername();
        }
    }

    @Override
    public void setModifiedNowBy(Account modifiedBy) {
        auditFields().setModifiedNowBy(modifiedBy);
    }

    private AuditFields auditFields() {
        if (auditFields == null) {
            auditFields = new AuditFields();
        }
        return auditFields;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof Invitation && oid != null && oid.equals(((Invitation) obj).oid);
    }

    @Override
    public int hashCode() {
        return oid != null ? oid.hashCode() : 0;
    }

    @Override
    public String toString() {
        return (joinRequest ? "Join request " : "Invitation ") + oid + " from " + sender + " to "
            + recipient + ": " + permission;
    }
}
