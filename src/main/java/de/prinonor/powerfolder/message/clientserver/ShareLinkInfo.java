/*
 * A public share link as the clients see it: its id, the folder and path it shares, its address,
 * when it expires, how often it may be downloaded, its password (as stored, i.e. hashed, when it
 * comes from the server) and whether it accepts uploads.
 */
package de.prinonor.powerfolder.message.clientserver;

import java.io.Serializable;
import java.util.Date;

public class ShareLinkInfo implements Serializable {

    private static final long serialVersionUID = 100L;

    private final String id;
    private final String folderId;
    private final String fileRelativePath;
    private final String url;
    private final Date expirationDate;
    private final int maxDownloads;
    private final String password;
    private final boolean uploadEnabled;

    /**
     * @param id
     *            the id of the link, null for a link still to be made
     * @param folderId
     *            the id of the folder
     * @param fileRelativePath
     *            the path of the file or directory in the folder, "" for the whole folder
     * @param url
     *            the address of the link, null for a link still to be made
     * @param expirationDate
     *            when the link expires, null for never
     * @param maxDownloads
     *            how often the link may be downloaded, 0 for no limit
     * @param password
     *            the password of the link, null for none
     * @param uploadEnabled
     *            true when the link accepts uploads
     */
    public ShareLinkInfo(String id, String folderId, String fileRelativePath, String url,
        Date expirationDate, int maxDownloads, String password, boolean uploadEnabled)
    {
        this.id = id;
        this.folderId = folderId;
        this.fileRelativePath = fileRelativePath;
        this.url = url;
        this.expirationDate = expirationDate;
        this.maxDownloads = maxDownloads;
        this.password = password;
        this.uploadEnabled = uploadEnabled;
    }

    public String getId() {
        return id;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getFileRelativePath() {
        return fileRelativePath;
    }

    public String getUrl() {
        return url;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public int getMaxDownloads() {
        return maxDownloads;
    }

    public String getPassword() {
        return password;
    }

    public boolean isUploadEnabled() {
        return uploadEnabled;
    }

    @Override
    public String toString() {
        return "ShareLink " + id + " of " + folderId + "/" + fileRelativePath;
    }
}
