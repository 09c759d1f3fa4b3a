/*
 * Writes a compressed copy of the embedded H2 account database into a dated folder under the misc
 * files location, keeping the last seven of them. scheduleNightlyBackup only registers a
 * folder-repository listener, and only when the configured Hibernate URL names an embedded H2
 * database. Each cleanupStarted event then calls backupDatabase followed by removeOldBackups on
 * the same `backups` root. The one-per-day limit comes from backupDatabase skipping work when
 * today's file already exists, not from the listener's timing.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.server.db.migration.H2DatabaseUtils;
import de.prinonor.powerfolder.util.OwnerOnlyFiles;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps daily backup copies of the embedded H2 account database in the miscellaneous files location
 * provided by the controller ({@link Controller#getMiscFilesLocation()}) under a `backups`
 * subdirectory.
 */
public class DatabaseBackup extends PFComponent {

    /** The file name of a database backup. */
    static final String BACKUP_FILE_NAME = "Accounts.zip";
    /** The count of retained backups in the `backups` directory. */
    static final int RETENTION_COUNT = 7;

    /**
     * Supplies the Hibernate session in which H2's BACKUP statement runs; backupDatabase commits
     * that session when it is done.
     */
    private final HibernateDatabaseManager database;


    /** For backups, we need database and controller. */
    public DatabaseBackup(Controller controller, HibernateDatabaseManager databaseManager) {
        super(controller);
        database = databaseManager;
    }


    /**
     * Schedules nightly backups of the embedded H2 database.
     *
     * @implNote Registers the backup listener if needed. Does nothing if the database is not an embedded H2 database.
     */
    public void scheduleNightlyBackup() {
        // A null result from the URL parser means a server or non-H2 database, which the BACKUP
        // statement cannot serve, so no listener is added.
        if (H2DatabaseUtils.parseEmbeddedH2Path(ConfigurationServerEntry.HIBERNATE_URL.getValue(getController())) == null) {
            logFine("Database: No nightly backup, not an embedded H2 database");
            return;
        }
        getController().getFolderRepository().addFolderRepositoryListener(
                new FolderRepositoryAdapter() {
                    @Override
                    public void cleanupStarted(FolderRepositoryEvent event) {
                        // The root is resolved on every event, so a changed misc files location is
                        // picked up by the next backup.
                        Path backupRoot = Controller.getMiscFilesLocation().resolve("backups");
                        backupDatabase(backupRoot);
                        removeOldBackups(backupRoot, RETENTION_COUNT);
                    }

                    // Returning false keeps the backup and deletion work off the event dispatch
                    // thread, since both block on disk and database I/O.
                    @Override
                    public boolean fireInEventDispatchThread() {
                        return false;
                    }
                });
    }


    /**
     * Creates the database backup at most once a day.
     *
     * @param backupRoot the backup root directory. The corresponding file is `${yyyy.MM.dd}/Accounts.zip`.
     * @return the backup file of today or {@code null} if the backup failed
     */
    @Nullable Path backupDatabase(Path backupRoot) {
        // The folder name is built from today's local date, for example `2024.03.05`, so repeated
        // cleanup runs on one day map to the same file.
        Path backupPath = backupRoot.resolve(
                new SimpleDateFormat("yyyy.MM.dd").format(new Date())
        ).resolve(BACKUP_FILE_NAME).toAbsolutePath();
        if (Files.exists(backupPath)) {
            return backupPath;
        }

        // H2 writes into a temporary sibling first, so a half-written backup never carries the
        // final name that the existence check above and removeOldBackups look for.
        Path tempPath = backupPath.resolveSibling(BACKUP_FILE_NAME + ".tmp");
        try {
            Files.createDirectories(backupPath.getParent());

            // A leftover temporary file from an earlier failed run is removed so the BACKUP
            // statement starts from an empty path.
            Files.deleteIfExists(tempPath);
            OwnerOnlyFiles.createIfPosix(tempPath);

            long started = System.currentTimeMillis();
            Session session = database.beginSession();
            try {
                session.doWork(connection -> {
                    try (Statement backup = connection.createStatement()) {
                        backup.execute("BACKUP TO '" + H2DatabaseUtils.toSqlPath(tempPath) + "'");
                    }
                });
            } finally {
                // The commit is in a finally block, so the session is ended even when the BACKUP
                // statement throws.
                database.commit(session);
            }
            try {
                // If the file system cannot rename atomically, a plain move that replaces an
                // existing target is used instead.
                Files.move(tempPath, backupPath, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tempPath, backupPath, StandardCopyOption.REPLACE_EXISTING);
            }
            OwnerOnlyFiles.restrictIfPosix(backupPath);
            logInfo(backupPath + ": Database backed up in " + (System.currentTimeMillis() - started) + "ms");
            return backupPath;
        } catch (IOException | RuntimeException e) {
            logWarning(backupPath + ": Not backed up. " + describeException(e));
            try {
                Files.deleteIfExists(tempPath);
            } catch (IOException ioException) {
                logFine(tempPath + ": Unable to remove the incomplete backup. " + ioException);
            }
        }
        return null;
    }

    /**
     * Removes all but the newest {@code keep} daily backups.
     */
    void removeOldBackups(Path backupRoot, int keep) {
        // No backup root yet means nothing has been backed up, so there is nothing to prune.
        if (Files.notExists(backupRoot)) {
            return;
        }

        List<Path> backups = new ArrayList<>();
        // Only directories named in the `yyyy.MM.dd` pattern are considered, and only when they
        // contain a backup file, so unrelated entries are never deleted.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(backupRoot, entry ->
                Files.isDirectory(entry) && entry.getFileName().toString().matches("\\d{4}\\.\\d{2}\\.\\d{2}"))) {
            for (Path directory : files) {
                Path backupFile = directory.resolve(BACKUP_FILE_NAME);
                if (Files.exists(backupFile)) {
                    backups.add(backupFile);
                }
            }
        } catch (IOException | RuntimeException e) {
            logWarning(backupRoot + ": Old database backups not removed. " + e);
            return;
        }

        // Dotted zero-padded dates sort lexically in date order, so a reverse sort puts the newest
        // first; with 9 backups and keep 7, entries 7 and 8, the two oldest, are deleted.
        backups.sort(Collections.reverseOrder());
        // The minimum stops subList from failing when there are fewer backups than keep, which
        // leaves an empty list to delete.
        int retain = Math.min(keep, backups.size());
        for (Path backup : backups.subList(retain, backups.size())) {
            try {
                // Only the Accounts.zip file is deleted; a failure is logged and the loop goes on
                // with the next one.
                Files.delete(backup);
            } catch (IOException e) {
                logWarning(backup + ": Old database backup not removed. " + e);
            }
        }
    }

    /** Describes the exception together with its chain of causes. */
    private static String describeException(Throwable throwable) {
        StringBuilder sb = new StringBuilder(String.valueOf(throwable));
        // Walks the cause chain, stopping at null or where a throwable is its own cause, giving
        // for example `SQLException <- IOException`.
        for (Throwable cause = throwable.getCause(), previous = throwable;
             cause != null && cause != previous; previous = cause, cause = cause.getCause()) {
            sb.append(" <- ").append(cause);
        }
        return sb.toString();
    }
}
