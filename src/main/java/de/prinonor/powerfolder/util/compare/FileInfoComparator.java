/*
 * Orders of file descriptions, chosen by number. BY_FOLDER_AND_PATH (6) orders by folder id and
 * then relative name; two infos compare equal exactly when they describe the same file (the
 * FileInfo equality), so a sorted map keyed by it holds each file once whatever its version.
 */
package de.prinonor.powerfolder.util.compare;

import de.prinonor.powerfolder.light.FileInfo;

import java.util.Comparator;

public final class FileInfoComparator {

    /** Folder id, then relative name: one entry per file. */
    public static final int BY_FOLDER_AND_PATH = 6;

    private static final Comparator<FileInfo> FOLDER_AND_PATH =
        Comparator.comparing((FileInfo f) -> f.getFolderInfo().getId())
            .thenComparing(FileInfo::getRelativeName);

    private FileInfoComparator() {
    }

    /**
     * @return the order of the given number.
     * @throws IllegalArgumentException for a number that names no order.
     */
    public static Comparator<FileInfo> getComparator(int type) {
        if (type == BY_FOLDER_AND_PATH) {
            return FOLDER_AND_PATH;
        }
        throw new IllegalArgumentException("No file order of type " + type);
    }
}
