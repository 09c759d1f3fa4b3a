/*
 * The details of a file activity: which file of which folder. Kept as plain values, so the record
 * outlives the folder and the file.
 */
package de.prinonor.powerfolder.activity.domain;

import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.util.IdGenerator;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "FileActivity")
public class FileActivity implements Serializable {

    private static final long serialVersionUID = 100L;

    @Id
    private String id;

    private String folderId;

    private String folderName;

    @Column(length = 2048)
    private String relativeName;

    // For Hibernate
    protected FileActivity() {
    }

    FileActivity(FileInfo fileInfo) {
        this.id = IdGenerator.makeId();
        this.folderId = fileInfo.getFolderInfo().getId();
        this.folderName = fileInfo.getFolderInfo().getName();
        this.relativeName = fileInfo.getRelativeName();
    }

    public String getId() {
        return id;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getRelativeName() {
        return relativeName;
    }

    @Override
    public String toString() {
        return folderName + '/' + relativeName;
    }
}
