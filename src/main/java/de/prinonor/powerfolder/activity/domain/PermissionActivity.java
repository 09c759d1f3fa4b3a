/*
 * The details of a permission activity: the account whose folder permission changed and the
 * permission.
 */
package de.prinonor.powerfolder.activity.domain;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "PermissionActivity")
public class PermissionActivity extends FolderPermissionRecord {

    private static final long serialVersionUID = 100L;

    // For Hibernate
    protected PermissionActivity() {
    }

    PermissionActivity(Account recipient, FolderPermission permission) {
        super(recipient, permission);
    }
}
