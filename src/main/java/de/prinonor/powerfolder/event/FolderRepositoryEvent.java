/*
 * Event of the folder repository: the folder concerned and, for a move, the folder object and the
 * location path it had before.
 */
package de.prinonor.powerfolder.event;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.light.FolderInfo;

import java.util.EventObject;

public class FolderRepositoryEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient Folder folder;
    private final transient Folder oldFolder;
    private final String oldLocationPath;

    /** Event without a folder, e.g. of the cleanup. */
    public FolderRepositoryEvent(FolderRepository source) {
        this(source, null, null, null);
    }

    public FolderRepositoryEvent(FolderRepository source, Folder folder) {
        this(source, folder, null, null);
    }

    /**
     * @param oldFolder
     *            the folder object before a move (may be the same object)
     * @param oldLocationPath
     *            the location path in the top folder before a move, null if the folder did not
     *            come from another location
     */
    public FolderRepositoryEvent(FolderRepository source, Folder folder, Folder oldFolder,
        String oldLocationPath)
    {
        super(source);
        this.folder = folder;
        this.oldFolder = oldFolder;
        this.oldLocationPath = oldLocationPath;
    }

    public Folder getFolder() {
        return folder;
    }

    public FolderInfo getFolderInfo() {
        return folder != null ? folder.getInfo() : null;
    }

    /** @return the folder object before the move, the folder itself for other events. */
    public Folder getOldFolder() {
        return oldFolder != null ? oldFolder : folder;
    }

    /** @return the location path before the move, null if the folder has no old location. */
    public String getOldLocationPath() {
        return oldLocationPath;
    }
}
