/*
 * Stores and deletes the details of permission activities (PermissionActivity).
 */
package de.prinonor.powerfolder.activity.db;

import de.prinonor.powerfolder.activity.domain.PermissionActivity;

public interface PermissionActivityDAO {

    void store(PermissionActivity permissionActivity);

    void delete(PermissionActivity permissionActivity);

    /**
     * @return the PermissionActivity with the id.
     */
    Object findPermissionActivityById(String id);
}
