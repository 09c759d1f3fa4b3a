/*
 * Declares storage operations for FileLink records, looked up by id, file, folder, folder plus
 * name query, account or filter model, stored as a collection and deleted in bulk by account,
 * folder or file.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.clientserver.FileLinkFilterModel;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;
import java.util.List;

public interface FileLinkDAO extends GenericDAO<FileLink> {
    /**
     * Stores all links in one transaction.
     */
    void storeAll(Collection<FileLink> fileLinks);

    /**
     * @return the link with the id, null if there is none.
     */
    FileLink findByID(String id);

    FileLink findByFileInfo(FileInfo fileInfo);
    Collection<FileLink> findByFolder(FolderInfo foInfo);
    /**
     * @return the links of the folder whose relative name starts with the query (case
     *         insensitive, '*' as wildcard); all links of the folder for a blank query.
     */
    Collection<FileLink> findByFolderAndQuery(FolderInfo foInfoFile, String query);
    /**
     * @return the link on the whole folder (relative name ""), null if there is none.
     */
    FileLink findRootByFolder(FolderInfo foInfo);

    void deleteByAccount(Account accountOID);

    void deleteByFolder(FolderInfo foInfo);

    void deleteByFileInfo(FileInfo fileInfo);

    Collection<FileLink> findByAccount(Account accountId);

    List<FileLink> findByFilter(FileLinkFilterModel filterModel);

    /**
     * Deletes the links whose expiration date has passed.
     *
     * @return the number of deleted links.
     */
    int removeExpired();
}
