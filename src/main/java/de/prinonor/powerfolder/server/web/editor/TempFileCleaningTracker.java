/*
 * Removes the temporary files of web uploads: those the upload library tracks are deleted once
 * it no longer uses them (the base class), those marked here are deleted by the next cleanup;
 * a file that cannot be deleted yet stays marked for the one after.
 */
package de.prinonor.powerfolder.server.web.editor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.apache.commons.io.FileCleaningTracker;

public class TempFileCleaningTracker extends FileCleaningTracker {

    private static final Logger LOG = Logger.getLogger(TempFileCleaningTracker.class.getName());

    private final Set<Path> marked = ConcurrentHashMap.newKeySet();

    /** The file is deleted by the next cleanup. */
    public void markForCleanup(Path file) {
        if (file != null) {
            marked.add(file);
        }
    }

    /** Deletes the marked files. */
    public void cleanup() {
        for (Path file : marked) {
            try {
                Files.deleteIfExists(file);
                marked.remove(file);
            } catch (IOException e) {
                LOG.fine("Temporary upload " + file + " not deleted yet: " + e);
            }
        }
    }

    /** @return the number of files marked and not deleted yet. */
    public int getMarkedCount() {
        return marked.size();
    }
}
