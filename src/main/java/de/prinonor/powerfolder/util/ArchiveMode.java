/*
 * How a folder's archive keeps the old versions of its files. The server keeps every version up
 * to the folder's number of versions per file (FULL_BACKUP).
 */
package de.prinonor.powerfolder.util;

public enum ArchiveMode {
    /** Every replaced or deleted version is kept, up to the versions per file. */
    FULL_BACKUP
}
