/*
 * Persistent record of one file transfer. It stores who sent and received it, the folder, file
 * name and path, the size, the start and stop times, the outcome with any fail reason, and whether
 * the file was new or an update. The public constructor fixes the direction and draws a fresh OID
 * from IdGenerator. Every other value is filled through setters and stays null, or zero for the
 * size, until set. The three nested enums are stored by constant name, so renaming a constant
 * changes what is written to and read back from the database.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.util.IdGenerator;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;

/**
 * Persistent log entry of a transfer
 *
 */
@Entity
public class TransferLogEntry {

    public static final String PROPERTYNAME_OID = "oid";
    public static final String PROPERTYNAME_STARTDATETIME = "startdatetime";
    public static final String PROPERTYNAME_STOPDATETIME = "stopdatetime";
    public static final String PROPERTYNAME_STATUS = "status";
    public static final String PROPERTYNAME_TYPE = "type";
    public static final String PROPERTYNAME_NEWUPD = "newupd";
    public static final String PROPERTYNAME_SENDER = "sender";
    public static final String PROPERTYNAME_RECEIVER = "receiver";
    public static final String PROPERTYNAME_FOLDER = "folder";
    public static final String PROPERTYNAME_FILENAME = "filename";
    public static final String PROPERTYNAME_PATH = "path";
    public static final String PROPERTYNAME_SIZE = "size";
    public static final String PROPERTYNAME_FAILREASON = "failreason";

    /**
     * Primary key. The public constructor fills it; with the protected no-argument constructor
     * Hibernate sets it when loading.
     */
    @Id
    private String oid;

    /**
     * Both timestamps stay null until the matching setter is called.
     */
    private Date startdatetime;

    private Date stopdatetime;

    /**
     * Stored as the constant's name rather than its ordinal, so reordering constants leaves
     * existing rows readable.
     */
    @Enumerated(EnumType.STRING)
    private TransferStatus status;

    @Enumerated(EnumType.STRING)
    private TransferType type;

    /**
     * Holds NEW or UPDATE and is exposed through the get/setTransferFlag accessors.
     */
    @Enumerated(EnumType.STRING)
    private TransferFlag newupd;

    private String sender;

    private String receiver;

    private String folder;

    private String filename;

    /**
     * The file path column is widened to 1024 characters.
     */
    @Column(length = 1024)
    private String path;

    /**
     * Primitive, so an entry whose size was never set stores 0.
     */
    private long size;

    /**
     * Free text explaining a failed transfer; null unless set.
     */
    private String failreason;

    // Hibernate Constructor for Hibernate is protected
    protected TransferLogEntry() {
    }

    /**
     * The type is not checked, so passing null leaves the direction empty.
     */
    public TransferLogEntry(TransferType type) {
        this.type = type;
        // Every entry built through this constructor draws its own ID from IdGenerator.
        oid = IdGenerator.makeId();
    }

    public String getOID() {
        return oid;
    }

    public Date getStartDate() {
        return startdatetime;
    }

    public void setStartDate(Date startDate) {
        startdatetime = startDate;
    }

    public Date getStopDate() {
        return stopdatetime;
    }

    public void setStopDate(Date stopDate) {
        stopdatetime = stopDate;
    }

    public void setTransferStatus(TransferStatus status) {
        this.status = status;
    }

    public TransferStatus getTransferStatus() {
        return status;
    }

    public TransferType getTransferType() {
        return type;
    }

    public void setTransferType(TransferType type) {
        this.type = type;
    }

    public TransferFlag getTransferFlag() {
        return newupd;
    }

    public void setTransferFlag(TransferFlag newupd) {
        this.newupd = newupd;
    }

    public String getTransferSender() {
        return sender;
    }

    public void setTransferSender(String sender) {
        this.sender = sender;
    }

    public String getTransferReceiver() {
        return receiver;
    }

    public void setTransferReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getFolderName() {
        return folder;
    }

    public void setFolderName(String folderName) {
        folder = folderName;
    }

    public String getFileName() {
        return filename;
    }

    public void setFileName(String fileName) {
        filename = fileName;
    }

    public String getFilePath() {
        return path;
    }

    public void setFilePath(String filePath) {
        path = filePath;
    }

    public long getTransferSize() {
        return size;
    }

    public void setTransferSize(long size) {
        this.size = size;
    }

    public String getTransferFailreason() {
        return failreason;
    }

    public void setTransferFailreason(String failReason) {
        failreason = failReason;
    }

    /**
     * Marks whether the transferred file was new or an update of an existing one.
     */
    public enum TransferFlag {
        NEW, UPDATE
    };

    public enum TransferType {
        UPLOAD, DOWNLOAD
    };

    /**
     * Outcome of the transfer, written into status.
     */
    public enum TransferStatus {
        SUCCESS, BROKEN, ABORT
    };

}
