/*
 * Opens an embedded database through TestServer in a temporary directory and checks how
 * HibernateDatabaseManager scopes sessions and backs the data up. The first test nests
 * beginSession calls, which return the same session, and shows that only the outermost commit
 * closes it. It also shows that an inner rollback makes the outer commit throw while runIsolated
 * work still lands, then reopens the same files and counts what survived. The second test seeds
 * eight old backup folders, invokes the repository's private cleanup by reflection, then polls for
 * today's backup zip and for removal of an old one.
 */
package de.prinonor.powerfolder.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.domain.StoragePath;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipFile;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The database as the server plugin opens it: nested transactions, reopening, nightly backup. */
class HibernateDatabaseManagerTest {

    @TempDir
    Path dir;

    @Test
    void nestedTransactionsCommitOnceAndAnInnerRollbackVetoesTheOuterCommit() throws Exception {
        Controller controller = new Controller();
        DAOProvider database = TestServer.openDatabase(controller, dir);
        try {
            HibernateDatabaseManager manager = database.getDatabaseManager();
            assertTrue(manager.isH2());

            Session outer = manager.beginSession();
            outer.persist(new StoragePath("/data/one", "sp-1"));
            Session inner = manager.beginSession();
            // The nested call hands back the very same session object, not a new one.
            assertSame(outer, inner);
            inner.persist(new StoragePath("/data/two", "sp-2"));
            // The inner commit reports true but leaves the transaction open; only the outer commit
            // ends and closes it, as the next asserts show.
            assertTrue(manager.commit(inner));
            assertTrue(outer.isOpen() && outer.getTransaction().isActive());
            assertTrue(manager.commit(outer));
            assertFalse(outer.isOpen());
            // Two rows, sp-1 and sp-2, both committed by the outer commit.
            assertEquals(2, database.getStoragePathDAO().listAll().size());

            // An inner rollback keeps the session for the outer scope, whose commit then fails.
            outer = manager.beginSession();
            outer.persist(new StoragePath("/data/three", "sp-3"));
            inner = manager.beginSession();
            assertTrue(manager.rollback(inner));
            assertTrue(outer.isOpen());
            // Work run isolated commits on its own, whatever the enclosing scope does.
            manager.runIsolated("test", () -> database.getStoragePathDAO()
                .store(new StoragePath("/data/four", "sp-4")));
            // A separate local is needed because outer is reassigned and the lambda can only
            // capture an effectively final variable.
            Session vetoed = outer;
            assertThrows(RuntimeException.class, () -> manager.commit(vetoed));
            // sp-3 is lost with the vetoed scope, while sp-4 was committed by runIsolated.
            assertNull(database.getStoragePathDAO().getById("sp-3"));
            assertNotNull(database.getStoragePathDAO().getById("sp-4"));
        } finally {
            database.shutdown();
        }
        // After shutdown the manager refuses to open new sessions.
        assertThrows(HibernateException.class,
            () -> database.getDatabaseManager().beginSession());

        // Opened again, the same file holds what was committed.
        DAOProvider again = TestServer.openDatabase(controller, dir);
        try {
            assertEquals("/data/two", again.getStoragePathDAO().getById("sp-2").getPath());
            // Three rows survive: sp-1, sp-2 and sp-4.
            assertEquals(3, again.getStoragePathDAO().listAll().size());
        } finally {
            again.shutdown();
            // The controller is shut down only here, since both opens of the database use it.
            controller.shutdown();
        }
    }

    @Test
    void dailyCleanupBacksTheEmbeddedDatabaseUpAndKeepsSevenDays() throws Exception {
        Controller controller = new Controller();
        DAOProvider database = TestServer.openDatabase(controller, dir);
        try {
            Path backups = Controller.getMiscFilesLocation().resolve("backups");
            // Seeds 2020.01.01 to 2020.01.08; day stays below 10, so "0" + day always gives two
            // digits. With today's folder that makes nine, and the asserts expect 2020.01.02 gone
            // and 2020.01.03 kept.
            for (int day = 1; day <= 8; day++) {
                Path old = backups.resolve("2020.01.0" + day);
                Files.createDirectories(old);
                Files.writeString(old.resolve(DatabaseBackup.BACKUP_FILE_NAME), "old");
            }
            database.getStoragePathDAO().store(new StoragePath("/data/kept", "sp-kept"));
            database.scheduleTasks();

            // The repository's daily cleanup, as its scheduler runs it.
            FolderRepository repository = controller.getFolderRepository();
            // cleanup is private, so it is called through reflection with access enabled.
            Method cleanup = FolderRepository.class.getDeclaredMethod("cleanup");
            cleanup.setAccessible(true);
            cleanup.invoke(repository);

            // Today's folder name uses the local date in the same yyyy.MM.dd form as the seeded
            // names.
            Path today = backups.resolve(new SimpleDateFormat("yyyy.MM.dd").format(new Date()))
                .resolve(DatabaseBackup.BACKUP_FILE_NAME);
            // The backup appears later, not within the invoke call, so this polls up to 100 times
            // 100 ms, about 10 seconds.
            for (int i = 0; i < 100 && !Files.exists(today); i++) {
                Thread.sleep(100);
            }
            try (ZipFile zip = new ZipFile(today.toFile())) {
                // H2 keeps its data in .mv.db files, so a real backup must hold one.
                assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith(".mv.db")));
            }
            // The removal of the old folder's zip is polled with the same 10 second bound; the
            // assert after it checks the outcome either way.
            for (int i = 0; i < 100 && Files.exists(backups.resolve("2020.01.02/Accounts.zip"));
                i++)
            {
                Thread.sleep(100);
            }
            assertFalse(Files.exists(backups.resolve("2020.01.02/Accounts.zip")));
            assertTrue(Files.exists(backups.resolve("2020.01.03/Accounts.zip")));
        } finally {
            database.shutdown();
            controller.shutdown();
        }
    }
}
