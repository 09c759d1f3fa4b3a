/*
 * Persistent record of one storage location: an ID that is given or generated, the path text, an
 * enabled flag and admin notes. Location checks go through placeOf, which turns text or a Path
 * into a normalized absolute Path or null, so isAt and isPrimary never match relative text or
 * malformed paths. isConnected, getFreeSpace and getUsedSpace query the file system afresh on
 * every call. The two space methods log and return -1 when the total space reads as zero.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Persistent/management view of a storage path of the
 * {@link de.prinonor.powerfolder.Controller}.
 * 
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StoragePath {

    private static final Logger LOG = Logger.getLogger(StoragePath.class
        .getName());

    public static final String PROPERTYNAME_ID = "id";
    public static final String PROPERTYNAME_PATH = "path";
    public static final String PROPERTYNAME_ENABLED = "enabled";

    @Id
    private String id;

    /**
     * Path text of up to 512 characters.
     */
    @Column(length = 512)
    private String path;

    private boolean enabled;

    // Free text notes for admin
    @Column(length = 2048)
    private String notes;

    // Hibernate Constructor for Hibernate is private.
    @SuppressWarnings("unused")
    private StoragePath() {
    }

    public StoragePath(String path, String id) {
        Reject.ifBlank(path, "Path is blank");
        // A blank path throws before this point; a null id is replaced by a fresh one from
        // IdGenerator.
        this.id = id != null ? id : IdGenerator.makeId();
        this.path = path;
    }

    public StoragePath(String path) {
        this(path, null);
    }

    public String getID() {
        return id;
    }

    public Path getPathObject() {
        return Paths.get(path);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String newPath) {
        this.path = newPath;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDisabled() {
        return !enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isPrimary(Controller controller) {
        Reject.ifNull(controller, "Controller");
        // Primary means this path resolves to the same place as the folder repository's base
        // directory.
        return isAt(controller.getFolderRepository().getFoldersBasedir());
    }

    public boolean isAt(Path path) {
        Path ownPlace = placeOf(this.path);
        // A stored path that is relative or invalid gives null here and so always yields false,
        // even when the argument is unresolvable too. Example: "/data/x/../y" and "/data/y" both
        // normalize to "/data/y" and match.
        return ownPlace != null  &&  ownPlace.equals(placeOf(path));
    }

    public static Path placeOf(String pathText) {
        try {
            Path path = pathText != null  ?  Paths.get(pathText) : null;
            // Relative text such as "data/f" yields null, not a path resolved against the working
            // directory.
            return path == null  ||  !path.isAbsolute() ? null
                : path.normalize();
        } catch (InvalidPathException e) {
            // Text that the file system cannot parse yields null instead of propagating the
            // exception.
            return null;
        }
    }

    public static Path placeOf(Path path) {
        // Unlike the String overload, a relative Path is first made absolute against the working
        // directory, so it can still match.
        return path != null  ?  placeOf(path.toAbsolutePath().toString()) : null;
    }

    public boolean isConnected() {
        Path path = Paths.get(this.path);
        // True only when the path exists and is a directory.
        return Files.exists(path)  &&  Files.isDirectory(path);
    }

    public long getFreeSpace() {
        File file = new File(path);
        // File reports a total space of 0 when the size cannot be read, which turns into the -1
        // result.
        return file.getTotalSpace() > 0  ?
                  file.getUsableSpace() :
                  unreadable("free space");
    }

    public long getUsedSpace() {
        File file = new File(path);
        long totalSpace = file.getTotalSpace();
        // Used space is total minus usable; for example 100 GB total with 30 GB usable gives 70
        // GB.
        return totalSpace > 0  ?
                  totalSpace - file.getUsableSpace() :
                  unreadable("used space");
    }

    /**
     * Logs at FINE level and returns -1 as the marker callers see for an unreadable value.
     */
    private long unreadable(String what) {
        LOG.fine(path + ": Unable to read " + what);
        return -1;
    }

    @Override
    public String toString() {
        return "StoragePath [path=" + path + ", enabled=" + enabled + "]";
    }

}
