/*
 * An open SMB file handle of SmbDiskDriver: the native file it stands for, the folder and the
 * relative name the folder knows it by, the account that opened it, and whether it was changed
 * (written or truncated) since it was opened. The native file is opened on the first read, write
 * or truncation, read-write only when write access was granted, and closed by closeHandle; reads
 * and writes carry their own offsets. Directory handles are marked and never opened.
 */
package de.prinonor.powerfolder.server.smb;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.security.Account;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.filesys.server.filesys.AccessDeniedException;
import org.filesys.server.filesys.FileAttribute;
import org.filesys.server.filesys.NetworkFile;

class FolderNetworkFile extends NetworkFile {

    private Path localPath;
    private Folder folder;
    private String relativePath;
    private Account account;
    private volatile boolean modified;
    private RandomAccessFile handle;

    FolderNetworkFile(String name) {
        super(name);
    }

    Path getLocalPath() {
        return localPath;
    }

    void setLocalPath(Path localPath) {
        this.localPath = localPath;
    }

    Folder getFolder() {
        return folder;
    }

    void setFolder(Folder folder) {
        this.folder = folder;
    }

    String getRelativePath() {
        return relativePath;
    }

    void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    Account getAccount() {
        return account;
    }

    void setAccount(Account account) {
        this.account = account;
    }

    boolean isModified() {
        return modified;
    }

    void setModified(boolean modified) {
        this.modified = modified;
    }

    /** Sets or clears the directory attribute. */
    void markDirectory(boolean directory) {
        int attributes = getFileAttributes();
        setAttributes(directory
            ? attributes | FileAttribute.Directory : attributes & ~FileAttribute.Directory);
    }

    /**
     * @return the number of bytes read into buf at bufPos, 0 at or beyond the end of the file.
     */
    synchronized int readAt(byte[] buf, int bufPos, int size, long fileOffset)
        throws IOException
    {
        int n = open().getChannel().read(ByteBuffer.wrap(buf, bufPos, size), fileOffset);
        incrementReadCount();
        return Math.max(n, 0);
    }

    /** Writes all size bytes from buf at bufPos to the file at fileOffset. */
    synchronized void writeAt(byte[] buf, int bufPos, int size, long fileOffset)
        throws IOException
    {
        checkWritable();
        ByteBuffer data = ByteBuffer.wrap(buf, bufPos, size);
        long position = fileOffset;
        RandomAccessFile file = open();
        while (data.hasRemaining()) {
            position += file.getChannel().write(data, position);
        }
        incrementWriteCount();
        setFileSize(file.length());
        setModifyDate(System.currentTimeMillis());
    }

    /** Closes the native file; a later read or write opens it again. */
    synchronized void closeHandle() throws IOException {
        if (handle != null) {
            try {
                handle.close();
            } finally {
                handle = null;
            }
        }
    }

    @Override
    public void openFile(boolean createFlag) throws IOException {
        synchronized (this) {
            open();
        }
    }

    @Override
    public int readFile(byte[] buf, int len, int pos, long fileOff) throws IOException {
        return readAt(buf, pos, len, fileOff);
    }

    @Override
    public void writeFile(byte[] buf, int len, int pos, long fileOff) throws IOException {
        writeAt(buf, pos, len, fileOff);
    }

    /**
     * Positions are carried by each read and write, so nothing moves here: answers the position
     * asked for, counted from the end of the file for type 2.
     */
    @Override
    public synchronized long seekFile(long pos, int typ) throws IOException {
        return typ == 2 ? open().length() + pos : pos;
    }

    @Override
    public synchronized void flushFile() throws IOException {
        if (handle != null) {
            handle.getChannel().force(false);
        }
    }

    /** Cuts or extends the file to the size. */
    @Override
    public synchronized void truncateFile(long siz) throws IOException {
        checkWritable();
        RandomAccessFile file = open();
        file.setLength(siz);
        setFileSize(siz);
        setModifyDate(System.currentTimeMillis());
    }

    @Override
    public void closeFile() throws IOException {
        closeHandle();
        setClosed(true);
    }

    private RandomAccessFile open() throws IOException {
        if (isDirectory()) {
            throw new AccessDeniedException(getFullName() + " is a directory");
        }
        if (localPath == null) {
            throw new IOException(getFullName() + " has no local file");
        }
        if (handle == null) {
            handle = new RandomAccessFile(localPath.toFile(), isWritable() ? "rw" : "r");
        }
        return handle;
    }

    private boolean isWritable() {
        return getGrantedAccess() == Access.READ_WRITE || getGrantedAccess() == Access.WRITE_ONLY;
    }

    private void checkWritable() throws AccessDeniedException {
        if (!isWritable()) {
            throw new AccessDeniedException(getFullName() + " is not open for writing");
        }
    }
}
