/*
 * Declares StoragePath queries: one record by its path string, all storages, the enabled ones and
 * the enabled ones whose path is reachable now.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.List;

/**
 * Access for StoragePaths.
 */
public interface StoragePathDAO extends GenericDAO<StoragePath> {

    StoragePath findByPath(String path);

    /** @return all storage paths */
    List<StoragePath> listAll();

    /** @return the enabled storage paths, ordered by path */
    List<StoragePath> listEnabled();
    /** @return the enabled storage paths that are connected now */
    List<StoragePath> listConnected();
}
