/*
 * The details of an invitation activity: the invited account and the folder permission the
 * invitation offers.
 */
package de.prinonor.powerfolder.activity.domain;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "InvitationActivity")
public class InvitationActivity extends FolderPermissionRecord {

    private static final long serialVersionUID = 100L;

    // For Hibernate
    protected InvitationActivity() {
    }

    InvitationActivity(Account recipient, FolderPermission permission) {
        super(recipient, permission);
    }
}
