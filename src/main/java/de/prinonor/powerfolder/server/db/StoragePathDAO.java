/*
 * Declares StoragePath queries: one record by its path string, all storages, and the subsets
 * classed as full or empty.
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

    List<StoragePath> findAllStorages();

    List<StoragePath> findFullStorages();
    List<StoragePath> findEmptyStorages();
}
