/*
 * Adds one lookup of TransferLogEntry records by a string key to the generic DAO.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.domain.TransferLogEntry;
import de.prinonor.powerfolder.util.db.GenericDAO;

/**
 * CRUD access to TransferLogEntry.
 *
 */
public interface TransferLogEntryDAO extends GenericDAO<TransferLogEntry> {
    TransferLogEntry findByKey(String key);
}
