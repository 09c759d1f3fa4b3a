/*
 * The outcome of one scan of a folder: the records of new, changed, deleted and restored files,
 * the files that moved (old record to new record), how many files were looked at and whether the
 * scan ran to its end.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.light.FileInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScanResult {

    /** How a scan ended. */
    public enum ResultState {
        /** The whole folder was scanned. */
        SCANNED,
        /** The scan was aborted; nothing was committed. */
        USER_ABORT,
        /** The base directory of the folder is missing; nothing was committed. */
        BASE_DIR_MISSING
    }

    private final ResultState resultState;
    private final List<FileInfo> newFiles = new ArrayList<>();
    private final List<FileInfo> changedFiles = new ArrayList<>();
    private final List<FileInfo> deletedFiles = new ArrayList<>();
    private final List<FileInfo> restoredFiles = new ArrayList<>();
    private final Map<FileInfo, FileInfo> movedFiles = new LinkedHashMap<>();
    private int totalFilesCount;

    public ScanResult(ResultState resultState) {
        this.resultState = resultState;
    }

    public ResultState getResultState() {
        return resultState;
    }

    /** @return true if the scan found anything new, changed, deleted, restored or moved. */
    public boolean isChangeDetected() {
        return !newFiles.isEmpty() || !changedFiles.isEmpty() || !deletedFiles.isEmpty()
            || !restoredFiles.isEmpty() || !movedFiles.isEmpty();
    }

    public List<FileInfo> getNewFiles() {
        return Collections.unmodifiableList(newFiles);
    }

    public List<FileInfo> getChangedFiles() {
        return Collections.unmodifiableList(changedFiles);
    }

    public List<FileInfo> getDeletedFiles() {
        return Collections.unmodifiableList(deletedFiles);
    }

    public List<FileInfo> getRestoredFiles() {
        return Collections.unmodifiableList(restoredFiles);
    }

    /** @return the moved files: the (deleted) record at the old place to the new record. */
    public Map<FileInfo, FileInfo> getMovedFiles() {
        return Collections.unmodifiableMap(movedFiles);
    }

    /** @return the number of files and directories the scan looked at. */
    public int getTotalFilesCount() {
        return totalFilesCount;
    }

    void addNew(FileInfo fileInfo) {
        newFiles.add(fileInfo);
    }

    void addChanged(FileInfo fileInfo) {
        changedFiles.add(fileInfo);
    }

    void addDeleted(FileInfo fileInfo) {
        deletedFiles.add(fileInfo);
    }

    void addRestored(FileInfo fileInfo) {
        restoredFiles.add(fileInfo);
    }

    void addMoved(FileInfo from, FileInfo to) {
        movedFiles.put(from, to);
    }

    void setTotalFilesCount(int totalFilesCount) {
        this.totalFilesCount = totalFilesCount;
    }

    @Override
    public String toString() {
        return "ScanResult[" + resultState + ", files " + totalFilesCount + ", new "
            + newFiles.size() + ", changed " + changedFiles.size() + ", deleted "
            + deletedFiles.size() + ", restored " + restoredFiles.size() + ", moved "
            + movedFiles.size() + "]";
    }
}
