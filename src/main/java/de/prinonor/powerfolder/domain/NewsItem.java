/*
 * One entry of the news feed: the files one account changed in one folder within a short time
 * window, dated at the newest of those changes. NewsItemFactory builds them; they travel between
 * the servers of a cluster. The natural order is newest first; items of the same time, folder and
 * account are the same news, so sorted sets merged from several servers keep it once.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NewsItem implements Comparable<NewsItem>, Serializable {

    private static final long serialVersionUID = 100L;

    private Date date;
    /** Null for changes of an unknown account. */
    private final AccountInfo actor;
    private final FolderInfo folderInfo;
    private final List<FileInfo> files = new ArrayList<>();

    public NewsItem(Date date, AccountInfo actor, FolderInfo folderInfo) {
        this.date = date;
        this.actor = actor;
        this.folderInfo = folderInfo;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public AccountInfo getActor() {
        return actor;
    }

    public FolderInfo getFolderInfo() {
        return folderInfo;
    }

    public List<FileInfo> getFiles() {
        return Collections.unmodifiableList(files);
    }

    public void addFile(FileInfo fileInfo) {
        files.add(fileInfo);
    }

    @Override
    public int compareTo(NewsItem other) {
        int c = other.date.compareTo(date);
        if (c == 0) {
            c = compare(folderInfo != null ? folderInfo.getId() : null,
                other.folderInfo != null ? other.folderInfo.getId() : null);
        }
        if (c == 0) {
            c = compare(actor != null ? actor.getOID() : null,
                other.actor != null ? other.actor.getOID() : null);
        }
        return c;
    }

    private static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NewsItem && compareTo((NewsItem) obj) == 0;
    }

    @Override
    public int hashCode() {
        return date.hashCode() * 31 + (folderInfo != null ? folderInfo.getId().hashCode() : 0);
    }

    @Override
    public String toString() {
        return "NewsItem " + date + " " + actor + " in " + folderInfo + ": " + files.size()
            + " files";
    }
}
