/*
 * An editing or viewing session of one file in the ONLYOFFICE document server. The id is the key
 * the document server calls back with; the session names the file by folder id and relative name,
 * the account that opened it and the time of its last sign of life (touch), after which expired
 * sessions are purged. Collaborative editing sessions are shared by all editors of a file.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "OnlyOfficeSession", indexes = @Index(name = "IDX_OOSESSION_FOLDER",
    columnList = "folderID"))
public class OnlyOfficeSession implements Serializable {

    private static final long serialVersionUID = 100L;

    /**
     * The kind of session, written to the editor as its mode.
     */
    public enum Type {
        /** Editing, shared by everyone who edits the file at the same time. */
        COLLABORATIVE_EDIT(true),
        /** Viewing only. */
        USER_VIEW(false);

        private final boolean writeAllowed;

        Type(boolean writeAllowed) {
            this.writeAllowed = writeAllowed;
        }

        public boolean isWriteAllowed() {
            return writeAllowed;
        }
    }

    @Id
    @Column(length = 64)
    private String id;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private Type type;

    private String folderID;

    @Column(length = 2048)
    private String relativeName;

    private String accountOID;

    @Temporal(TemporalType.TIMESTAMP)
    private Date touchDate;

    // For Hibernate
    protected OnlyOfficeSession() {
    }

    public OnlyOfficeSession(Type type, FileInfo fileInfo, String accountOID) {
        Reject.ifNull(type, "Type is null");
        Reject.ifNull(fileInfo, "FileInfo is null");
        this.id = IdGenerator.makeId();
        this.type = type;
        this.folderID = fileInfo.getFolderInfo().getId();
        this.relativeName = fileInfo.getRelativeName();
        this.accountOID = accountOID;
        touch();
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getFolderID() {
        return folderID;
    }

    public String getRelativeName() {
        return relativeName;
    }

    /**
     * Follows a rename of the file.
     */
    public void setRelativeName(String relativeName) {
        this.relativeName = relativeName;
    }

    public String getAccountOID() {
        return accountOID;
    }

    public Date getTouchDate() {
        return touchDate;
    }

    /**
     * Keeps the session alive.
     */
    public void touch() {
        this.touchDate = new Date();
    }

    /**
     * @param maxAgeMillis
     *            the time after the last touch at which a session expires.
     * @throws SecurityException
     *             if the session has expired.
     */
    public void checkActive(long maxAgeMillis) {
        if (!isActive(maxAgeMillis)) {
            throw new SecurityException("ONLYOFFICE session " + id + " expired. Last touched "
                + touchDate);
        }
    }

    /**
     * @param maxAgeMillis
     *            the time after the last touch at which a session expires.
     * @return true if the session was touched within that time.
     */
    public boolean isActive(long maxAgeMillis) {
        return touchDate != null
            && touchDate.getTime() >= System.currentTimeMillis() - maxAgeMillis;
    }

    /**
     * @throws SecurityException
     *             if the account may not use the session: it is not the account that opened it and
     *             has no write permission (read permission for viewing) on the file.
     */
    public void checkPermission(Account account) {
        if (account == null) {
            throw new SecurityException("ONLYOFFICE session " + id + ": not logged in");
        }
        if (account.getOID().equals(accountOID)) {
            return;
        }
        FolderInfo folder = FolderInfoFactory.lookupInstance(folderID);
        boolean allowed = type.isWriteAllowed()
            ? account.hasWritePermissions(folder, relativeName)
            : account.hasReadPermissions(folder, relativeName);
        if (!allowed) {
            throw new SecurityException("ONLYOFFICE session " + id + ": " + account.getUsername()
                + " has no access to " + folderID + '/' + relativeName);
        }
    }

    /**
     * @throws SecurityException
     *             if the session may not write the file.
     */
    public void checkWriteAllowed() {
        if (!type.isWriteAllowed()) {
            throw new SecurityException("ONLYOFFICE session " + id + " (" + type
                + ") may not write " + folderID + '/' + relativeName);
        }
    }

    /**
     * @return the file as a lookup instance of folder id and relative name.
     */
    public FileInfo createFileInfo() {
        return FileInfoFactory.lookupInstance(FolderInfoFactory.lookupInstance(folderID),
            relativeName);
    }

    /**
     * @return the file in the folder as mounted here, or a lookup instance if the folder is not
     *         mounted.
     */
    public FileInfo createFileInfo(Controller controller) {
        Folder folder = controller.getFolderRepository().getFolder(folderID);
        if (folder == null) {
            return createFileInfo();
        }
        return FileInfoFactory.lookupInstance(folder.getInfo(), relativeName);
    }

    @Override
    public String toString() {
        return "OnlyOfficeSession " + id + " (" + type + ") " + folderID + '/' + relativeName;
    }
}
