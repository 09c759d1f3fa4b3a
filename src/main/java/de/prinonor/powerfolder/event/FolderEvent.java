/*
 * Event of one folder: the folder, and depending on the kind the committed scan result or the
 * files that changed or were deleted.
 */
package de.prinonor.powerfolder.event;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.ScanResult;
import de.prinonor.powerfolder.light.FileInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;

public class FolderEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient ScanResult scanResult;
    private final transient Collection<FileInfo> scannedFileInfos;

    public FolderEvent(Folder source) {
        this(source, null, Collections.emptyList());
    }

    public FolderEvent(Folder source, ScanResult scanResult) {
        this(source, scanResult, Collections.emptyList());
    }

    public FolderEvent(Folder source, Collection<FileInfo> scannedFileInfos) {
        this(source, null, scannedFileInfos);
    }

    private FolderEvent(Folder source, ScanResult scanResult,
        Collection<FileInfo> scannedFileInfos)
    {
        super(source);
        this.scanResult = scanResult;
        this.scannedFileInfos = Collections.unmodifiableCollection(scannedFileInfos);
    }

    public Folder getFolder() {
        return (Folder) getSource();
    }

    /** @return the committed scan result, null for events of other kinds. */
    public ScanResult getScanResult() {
        return scanResult;
    }

    /** @return the files that changed or were deleted, empty for events of other kinds. */
    public Collection<FileInfo> getScannedFileInfos() {
        return scannedFileInfos;
    }
}
