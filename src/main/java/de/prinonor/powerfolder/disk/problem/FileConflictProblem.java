/*
 * A file conflict: a version of the file replaced another account's version while that account
 * held a lock on the file.
 */
package de.prinonor.powerfolder.disk.problem;

import de.prinonor.powerfolder.light.FileInfo;

import java.util.Objects;

public class FileConflictProblem extends Problem {

    private final FileInfo fileInfo;

    /**
     * @param fileInfo
     *            the file record whose version was replaced
     */
    public FileConflictProblem(FileInfo fileInfo) {
        this.fileInfo = Objects.requireNonNull(fileInfo, "FileInfo");
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    @Override
    public String getDescription() {
        return "File conflict on " + fileInfo.getRelativeName()
            + ": a version of another user was replaced while that user held a lock on it.";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileConflictProblem
            && ((FileConflictProblem) o).fileInfo.getRelativeName().equals(fileInfo.getRelativeName())
            && ((FileConflictProblem) o).fileInfo.getVersion() == fileInfo.getVersion();
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileInfo.getRelativeName(), fileInfo.getVersion());
    }
}
