/*
 * Keeps folders from being deleted automatically (e.g. when their last member leaves) while an
 * operation works on them: the operation takes a guard for the folder and closes it when done.
 * Guards nest; a folder stays guarded until its last guard is closed. Process-wide.
 */
package de.prinonor.powerfolder.server.folder.guard;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.util.Reject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FolderDeletionGuard implements AutoCloseable {

    private static final Map<FolderInfo, Integer> GUARDS = new ConcurrentHashMap<>();

    private final FolderInfo folder;
    private boolean closed;

    private FolderDeletionGuard(FolderInfo folder) {
        this.folder = folder;
    }

    /**
     * Guards the folder until the returned guard is closed.
     */
    public static FolderDeletionGuard guard(FolderInfo folder) {
        Reject.ifNull(folder, "Folder is null");
        GUARDS.merge(folder, 1, Integer::sum);
        return new FolderDeletionGuard(folder);
    }

    /** @return true while a guard of the folder is open */
    public static boolean isGuarded(FolderInfo folder) {
        return folder != null && GUARDS.containsKey(folder);
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        GUARDS.computeIfPresent(folder, (f, count) -> count > 1 ? count - 1 : null);
    }
}
