/*
 * Adds one lookup of TransferLogEntry records by file name to the generic DAO.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.domain.TransferLogEntry;
import de.prinonor.powerfolder.util.db.GenericDAO;

/**
 * CRUD access to TransferLogEntry.
 *
 */
public interface TransferLogEntryDAO extends GenericDAO<TransferLogEntry> {
    TransferLogEntry findByFilename(String filename);
}
