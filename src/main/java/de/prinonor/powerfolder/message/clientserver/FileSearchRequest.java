/*
 * Asks for the files whose name or content matches the keyword, in one folder or in all folders
 * the caller may read.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

public class FileSearchRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String keyword;
    private final String folderId;
    private final int maxResults;

    public FileSearchRequest(String keyword, String folderId, int maxResults) {
        this.keyword = keyword;
        this.folderId = folderId;
        this.maxResults = maxResults;
    }

    /** @return what to look for */
    public String getKeyword() {
        return keyword;
    }

    /** @return the id of the folder to search, null for all */
    public String getFolderId() {
        return folderId;
    }

    /** @return the most files wanted */
    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public boolean isValid() {
        return keyword != null && !keyword.isBlank() && maxResults > 0;
    }
}
