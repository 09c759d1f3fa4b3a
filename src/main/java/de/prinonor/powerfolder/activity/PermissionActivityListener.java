/*
 * Records changes of folder permissions in the activity stream.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.activity.domain.ActivityType;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;

/**
 * Forwards each permission event unchanged to the activity controller, tagged with the matching
 * activity type. Account is the one who acted, and recipient is the account whose permission was
 * granted, changed or revoked.
 */
class PermissionActivityListener implements PermissionListener {

    /**
     * Used without a null check, so it must be set for every event to be recorded.
     */
    private final ActivityController controller;

    PermissionActivityListener(ActivityController controller) {
        this.controller = controller;
    }

    @Override
    public void permissionGranted(Account account, FolderPermission permission,
        Account recipient)
    {
        controller.storePermissionActivity(ActivityType.PERMISSION_GRANTED, account, permission,
            recipient);
    }

    @Override
    public void permissionChanged(Account account, FolderPermission permission,
        Account recipient)
    {
        controller.storePermissionActivity(ActivityType.PERMISSION_CHANGED, account, permission,
            recipient);
    }

    @Override
    public void permissionRevoked(Account account, FolderPermission permission,
        Account recipient)
    {
        controller.storePermissionActivity(ActivityType.PERMISSION_REVOKED, account, permission,
            recipient);
    }
}
