/*
 * Stores activity items and finds those an account started.
 */
package de.prinonor.powerfolder.activity.db;

import de.prinonor.powerfolder.activity.domain.ActivityItem;
import de.prinonor.powerfolder.activity.domain.ActivityType;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Date;
import java.util.List;

public interface ActivityItemDAO extends GenericDAO<ActivityItem> {

    /**
     * @return the items the account started at or after the date.
     */
    List<ActivityItem> findSince(Account account, Date date);

    /**
     * @return the items of the given types the account started.
     */
    List<ActivityItem> findByType(Account account, ActivityType... types);

    /**
     * @return all items the account started.
     */
    List<ActivityItem> findByInitiator(Account account);

    /**
     * Deletes the items the account started and drops it from the records naming it as recipient.
     */
    void deleteByAccount(Account account);
}
