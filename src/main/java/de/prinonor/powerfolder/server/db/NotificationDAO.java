/*
 * Data access for Notification entities, adding a lookup by account id combined with a
 * notification key.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.clientserver.Notification;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;

public interface NotificationDAO extends GenericDAO<Notification> {

    /**
     * Finds all Notifications by accountId AND matching a custom notificationKey
     */
    Collection<Notification> findByKeys(String accountId, String notificationKey);
}
