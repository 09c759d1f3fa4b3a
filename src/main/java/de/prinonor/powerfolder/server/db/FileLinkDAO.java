/*
 * Declares storage operations for FileLink records, looked up by file, folder, folder plus file
 * name, account or filter model, and deleted in bulk by collection, account, folder or file.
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
    void deleteAll(Collection<FileLink> folderLinks);

    FileLink findByFileInfo(FileInfo fileInfo);
    Collection<FileLink> findByFolder(FolderInfo foInfo);
    Collection<FileLink> findByFolderAndName(FolderInfo foInfoFile, String filename);
    /**
     * Returns a single link, where the other folder lookups return collections.
     */
    FileLink findAnyInFolder(FolderInfo foInfo);

    void deleteByAccount(Account accountOID);

    void deleteByFolder(FolderInfo foInfo);

    void deleteByFileInfo(FileInfo fileInfo);

    Collection<FileLink> findByAccount(Account accountId);

    List<FileLink> findByFilter(FileLinkFilterModel filterModel);
}
