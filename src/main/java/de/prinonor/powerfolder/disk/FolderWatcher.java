/*
 * Watches the directory tree of a folder for changes (java.nio WatchService) while its sync
 * profile asks for it and ConfigurationEntry.FOLDER_WATCHER_ENABLED is on. Changed names are
 * collected and, FOLDER_WATCHER_DELAY seconds after the first one, scanned by the folder; a
 * directory that appears with content, or lost events, lead to a full scan. While ignoring all
 * (setIngoreAll), events are dropped, e.g. while the program writes files it scans itself. Folders
 * in encrypted vaults cannot be watched; their periodic scans find the changes.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Instances are created per folder, and start and stop are synchronized so they never overlap; one
 * daemon thread reads the events while the shared scheduler runs the delayed scans.
 */
public class FolderWatcher extends Loggable {

    private final Folder folder;
    private final ScheduledExecutorService scheduler;
    /**
     * Maps each registered key to its directory, because a watch event only carries a name
     * relative to that directory.
     */
    private final Map<WatchKey, Path> watchedDirs = new ConcurrentHashMap<>();
    /**
     * Keeps each changed name once, in first-seen order; it is also the lock for flushScheduled
     * and fullScanPending, which are plain fields for that reason.
     */
    private final Set<String> pending = new LinkedHashSet<>();
    private volatile WatchService watchService;
    private volatile Thread thread;
    private volatile boolean ignoreAll;
    private boolean flushScheduled;
    private boolean fullScanPending;

    FolderWatcher(Folder folder, ScheduledExecutorService scheduler) {
        this.folder = folder;
        this.scheduler = scheduler;
    }

    /** @return true while the directory tree is watched. */
    public boolean isWatching() {
        return watchService != null;
    }

    /** Drops (true) or handles again (false) the changes seen from now on. */
    public void setIngoreAll(boolean ignoreAll) {
        this.ignoreAll = ignoreAll;
        // Clearing under the lock means a flush that is already scheduled finds nothing to scan.
        if (ignoreAll) {
            synchronized (pending) {
                pending.clear();
                fullScanPending = false;
            }
        }
    }

    /** Starts watching if the sync profile and the config ask for it. */
    synchronized void start() {
        // A second call while watching does nothing, and only a local base on the default file
        // system is watched.
        if (watchService != null || !folder.getSyncProfile().isWatchingChanges()
            || !Boolean.TRUE.equals(ConfigurationEntry.FOLDER_WATCHER_ENABLED
                .getValueBoolean(folder.getController()))
            || folder.getLocalBase().getFileSystem() != FileSystems.getDefault())
        {
            return;
        }
        try {
            // The service must be set before the walk, because registerTree reads the field and
            // stops the walk when it is null.
            watchService = folder.getLocalBase().getFileSystem().newWatchService();
            registerTree(folder.getLocalBase());
        } catch (IOException | UnsupportedOperationException e) {
            logWarning(folder + ": Unable to watch " + folder.getLocalBase() + ": " + e);
            // Closes a partly created service and drops any keys registered so far, so isWatching
            // stays false.
            stop();
            return;
        }
        thread = new Thread(this::run, "FolderWatcher " + folder.getName());
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops watching. */
    synchronized void stop() {
        WatchService service = watchService;
        watchService = null;
        watchedDirs.clear();
        if (service != null) {
            try {
                service.close();
            } catch (IOException e) {
                logFine(folder + ": Unable to close watch service: " + e);
            }
        }
        // The thread is neither interrupted nor joined; it ends because closing the service makes
        // take throw or the loop's identity check fail.
        thread = null;
    }

    private void registerTree(Path start) throws IOException {
        Files.walkFileTree(start, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                throws IOException
            {
                // The base gets the empty relative name, so the system-directory and exclusion
                // checks also apply to the root.
                String relativeName = dir.equals(folder.getLocalBase()) ? ""
                    : Folder.relativeName(dir, folder.getLocalBase());
                if (Folder.namesSystemSubDir(relativeName)
                    || folder.getDiskItemFilter().isExcluded(relativeName))
                {
                    // Skips the directory and everything beneath it, so excluded trees get no
                    // keys.
                    return FileVisitResult.SKIP_SUBTREE;
                }
                WatchService service = watchService;
                if (service == null) {
                    // Ends the walk when stop ran meanwhile.
                    return FileVisitResult.TERMINATE;
                }
                WatchKey key = dir.register(service, StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
                watchedDirs.put(key, dir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                // An unreadable entry is skipped instead of aborting registration of the rest of
                // the tree.
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void run() {
        WatchService service = watchService;
        // Exits once stop cleared the field or a restart replaced the service, so an old thread
        // never serves a new service.
        while (service != null && service == watchService) {
            WatchKey key;
            try {
                key = service.take();
            } catch (InterruptedException | ClosedWatchServiceException e) {
                return;
            }
            Path dir = watchedDirs.get(key);
            for (WatchEvent<?> event : key.pollEvents()) {
                // Events are still polled while ignoring, so the key is reset and keeps delivering
                // later events.
                if (ignoreAll) {
                    continue;
                }
                // Lost events, or a key whose directory is no longer mapped after stop cleared the
                // map, are queued as null, which requests a full scan.
                if (event.kind() == StandardWatchEventKinds.OVERFLOW || dir == null) {
                    queue(null);
                    continue;
                }
                Path changed = dir.resolve((Path) event.context());
                String relativeName = Folder.relativeName(changed, folder.getLocalBase());
                if (Folder.namesSystemSubDir(relativeName)
                    || folder.getDiskItemFilter().isExcluded(relativeName))
                {
                    continue;
                }
                // A new directory is registered with its whole subtree so later changes inside it
                // are seen; only the directory's own name is queued.
                if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE
                    && Files.isDirectory(changed))
                {
                    try {
                        registerTree(changed);
                    } catch (IOException e) {
                        logFine(folder + ": Unable to watch " + changed + ": " + e);
                    }
                }
                queue(relativeName);
            }
            // A false reset means the key is invalid, for example because its directory was
            // deleted, so its mapping is dropped.
            if (!key.reset()) {
                watchedDirs.remove(key);
            }
        }
    }

    /** Queues a changed name (null for a full scan) and schedules the scan. */
    private void queue(String relativeName) {
        // Only the first call after a flush schedules one; later calls join that batch. With a 10
        // s delay, changes at 0 s and 3 s are both scanned at 10 s.
        synchronized (pending) {
            if (relativeName == null) {
                fullScanPending = true;
            } else {
                pending.add(relativeName);
            }
            if (flushScheduled) {
                return;
            }
            flushScheduled = true;
        }
        // The delay is in seconds; a negative value becomes 0, and an unset value becomes 10.
        Integer delay = ConfigurationEntry.FOLDER_WATCHER_DELAY.getValueInt(folder.getController());
        try {
            scheduler.schedule(this::flush, delay != null ? Math.max(0, delay) : 10,
                TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            // Resetting the flag lets the next change try to schedule again; queued names stay
            // pending until then.
            synchronized (pending) {
                flushScheduled = false;
            }
        }
    }

    private void flush() {
        Set<String> names;
        boolean fullScan;
        synchronized (pending) {
            // Copying and clearing under the lock puts changes that arrive during the scan into
            // the next batch.
            names = new LinkedHashSet<>(pending);
            fullScan = fullScanPending;
            pending.clear();
            fullScanPending = false;
            flushScheduled = false;
        }
        // The batch is dropped while ignoring or after stop.
        if (ignoreAll || watchService == null) {
            return;
        }
        // A full scan covers every name, so the collected names are not scanned separately.
        if (fullScan) {
            folder.getRepository().getFolderScanner().scanFolder(folder);
        } else if (!names.isEmpty()) {
            folder.scanChangedFiles(names);
        }
    }
}
