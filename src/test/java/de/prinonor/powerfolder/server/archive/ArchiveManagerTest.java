/*
 * Runs one whole server for the class with user archives on and content deletion for removed
 * folders. The helpers make an account with the folder-create permission and a 1 GB quota, create
 * a folder as that owner, write one file into it and remove the folder with its files. Each
 * removal leaves two copies, one in the owner's archive beside the owner's folders and one under
 * BACKUP_REMOVE. The tests check where those copies land, who may restore them, and how the user
 * and system purges remove them separately.
 */
package de.prinonor.powerfolder.server.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.account.AccountContextRunnable;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The folder archive of the whole server: removing a folder with its files moves it into the
 * owner's archive and the system archive; the owner restores it; old archives are purged.
 */
class ArchiveManagerTest {

    @TempDir
    static Path dir;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // user.archive.enabled turns on the owner's archive, and folders.delete.contents makes
        // removal take the files with it, which the archive copies need.
        server = TestServer.start(dir, Map.of("user.archive.enabled", "true",
            "folders.delete.contents", "true"));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void deletedFolderGoesToUserAndSystemArchiveAndIsRestored() throws Exception {
        Account anna = account("anna");
        FolderInfo info = FolderInfoFactory.newTopFolder("Reports");
        Path base = createAndRemove(anna, info, "q1.txt");
        // With base at dir/folders/anna/Reports, the user archive is
        // dir/folders/anna/.system/archive/Reports.
        Path userArchive = base.getParent().resolve(".system/archive/Reports");
        // Two levels up from base is dir/folders, so the system copy is
        // dir/folders/BACKUP_REMOVE/anna/Reports.
        Path systemArchive = base.getParent().getParent().resolve("BACKUP_REMOVE/anna/Reports");
        // findArchives maps each archived folder's info to its archive path; with null as the
        // second argument, all of anna's archives are returned.
        assertEquals(Map.of(info, userArchive), archives().findArchives(anna, null));
        assertEquals("numbers", Files.readString(userArchive.resolve("q1.txt")));
        assertEquals("numbers", Files.readString(systemArchive.resolve("q1.txt")));
        assertFalse(Files.exists(base));
        // The owner is found from the archive path alone.
        assertEquals(anna, archives().findArchiveOwner(userArchive));

        // Another account cannot take it; the owner gets the folder back with its owner right.
        assertNull(archives().restoreFolder(userArchive, account("bert"), anna));
        assertEquals(info, archives().restoreFolder(userArchive, anna, anna));
        Folder restored = server.controller().getFolderRepository().getFolder(info);
        assertEquals("numbers", Files.readString(restored.getLocalBase().resolve("q1.txt")));
        assertTrue(server.db().getAccountDAO().findByUsername("anna")
            .hasPermission(FolderPermission.owner(info)));
        // A restored archive no longer counts as one of anna's archives.
        assertTrue(archives().findArchives(anna, null).isEmpty());
    }

    @Test
    void archivesOlderThanTheDateArePurged() throws Exception {
        Account carl = account("carl");
        Path base = createAndRemove(carl, FolderInfoFactory.newTopFolder("Old"), "a.txt");
        Path systemArchive = base.getParent().getParent().resolve("BACKUP_REMOVE/carl/Old");
        Path userArchive = base.getParent().resolve(".system/archive/Old");
        // Both archives were written moments ago, so a cut-off one hour in the past keeps them.
        Date past = new Date(System.currentTimeMillis() - 3_600_000L);
        archives().purgeUserArchivesBefore(carl, past);
        archives().purgeSystemArchivesBefore(past);
        assertTrue(Files.exists(userArchive));
        assertTrue(Files.exists(systemArchive));

        Date future = new Date(System.currentTimeMillis() + 3_600_000L);
        // A cut-off one hour ahead removes the user archive only; the system copy stays until
        // purgeSystemArchivesBefore runs.
        archives().purgeUserArchivesBefore(carl, future);
        assertFalse(Files.exists(userArchive));
        assertTrue(Files.exists(systemArchive));
        archives().purgeSystemArchivesBefore(future);
        assertFalse(Files.exists(systemArchive));
        assertTrue(archives().findArchives(carl, null).isEmpty());
    }

    private static ArchiveManager archives() {
        // The archive manager is held by the server plugin bound to this controller.
        return PowerFolderServerPlugin.getInstance(server.controller()).getArchiveManager();
    }

    private static Account account(String name) {
        Account account = server.createAccount(name, "secret-1", false);
        account.grant(FolderCreatePermission.INSTANCE);
        account.getOSSubscription().setStorageSizeGB(1);
        server.db().getAccountDAO().store(account);
        return account;
    }

    /** Creates the folder as its owner, puts a file in it and removes it with its files. */
    private static Path createAndRemove(Account owner, FolderInfo info, String file)
        throws Exception
    {
        FolderService folders = ServiceRegistry.getService(server.controller(), FolderService.class);
        AccountContextRunnable.runAsAccount(owner, () -> {
            folders.createFolder(info, SyncProfile.AUTOMATIC_SYNCHRONIZATION);
            return null;
        });
        Folder folder = server.controller().getFolderRepository().getFolder(info);
        Path base = folder.getLocalBase();
        // Folders of an account are laid out as folders/<username>/<folder name> under the server
        // directory, and the archive paths in the tests depend on that.
        assertEquals(Path.of(dir.toString(), "folders", owner.getUsername(), info.getName()), base);
        Files.writeString(base.resolve(file), "numbers");
        // The scan must register the file before removal so the archives contain it; true means it
        // found a change.
        assertTrue(folder.scanLocalFiles());
        AccountContextRunnable.runAsAccount(owner, () -> {
            // Both flags are true, as the class's content deletion setting expects, so the folder
            // is removed together with its files.
            folders.removeFolder(info, true, true);
            return null;
        });
        // Archiving happens after removeFolder returns, so this polls up to 100 times at 100 ms,
        // about 10 s; on timeout the loop ends quietly and the caller's assertions fail instead.
        for (int i = 0; i < 100 && archives().findArchives(owner, null).isEmpty(); i++) {
            Thread.sleep(100);
        }
        return base;
    }
}
