/*
 * Declares queries over stored ServerDetails: all records, one record's last-seen date by OID, and
 * whether any record exists.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.domain.ServerDetails;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Date;
import java.util.List;

/**
 * Access object for server details.
 */
public interface ServerDetailsDAO extends GenericDAO<ServerDetails> {
    List<ServerDetails> findAllDetails();
    Date findLastSeen(String oid);
    boolean hasDetails();
}
