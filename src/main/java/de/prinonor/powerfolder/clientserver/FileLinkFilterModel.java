/*
 * What to look for in the public file links (FileLinkDAO.findByFilter, FolderService.getAll): the
 * folders the links are in (null for all, empty for none) and a query matched against the linked
 * file names ('*' as wildcard).
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.light.FolderInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class FileLinkFilterModel implements Serializable {

    private static final long serialVersionUID = 100L;

    private Collection<FolderInfo> folders;
    private String query;

    public Collection<FolderInfo> getFolders() {
        return folders;
    }

    public void setFolders(Collection<FolderInfo> folders) {
        this.folders = folders != null ? new ArrayList<>(folders) : null;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public String toString() {
        return "FileLinkFilterModel [folders=" + folders + ", query=" + query + "]";
    }
}
