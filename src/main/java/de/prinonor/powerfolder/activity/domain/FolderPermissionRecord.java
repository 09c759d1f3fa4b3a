/*
 * The fields the invitation and permission activities share: an account and the folder
 * permission it got or was offered. The permission is kept as its id (as in the permission
 * tables), so the record outlives the folder.
 */
package de.prinonor.powerfolder.activity.domain;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.PermissionConverter;
import de.prinonor.powerfolder.util.IdGenerator;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class FolderPermissionRecord implements Serializable {

    private static final long serialVersionUID = 100L;
    private static final PermissionConverter PERMISSIONS = new PermissionConverter();

    @Id
    private String id;

    @ManyToOne
    @JoinColumn(name = "recipient_oid")
    private Account recipient;

    @Column(length = 1024)
    private String permission;

    // For Hibernate
    protected FolderPermissionRecord() {
    }

    FolderPermissionRecord(Account recipient, FolderPermission permission) {
        this.id = IdGenerator.makeId();
        this.recipient = recipient;
        this.permission = PERMISSIONS.convertToDatabaseColumn(permission);
    }

    public String getId() {
        return id;
    }

    public Account getRecipient() {
        return recipient;
    }

    /**
     * @return the folder permission, null if none was recorded.
     */
    public FolderPermission getPermission() {
        Permission p = PERMISSIONS.convertToEntityAttribute(permission);
        return p instanceof FolderPermission ? (FolderPermission) p : null;
    }

    @Override
    public String toString() {
        return permission + " for " + recipient;
    }
}
