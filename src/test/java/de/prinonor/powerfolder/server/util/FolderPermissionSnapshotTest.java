/*
 * Folder permission snapshots on the whole server: a permission change writes the folder's
 * snapshot to its system directory; removing the folder with its files keeps the snapshot as the
 * archive's record, and the restore gives the members their permissions back.
 */
package de.prinonor.powerfolder.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.account.AccountContextRunnable;
import de.prinonor.powerfolder.server.archive.ArchiveManager;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FolderPermissionSnapshotTest {

    @TempDir
    Path dir;

    @Test
    void snapshotFollowsGrantsAndBringsThemBackOnRestore() throws Exception {
        // With archiving on and deletion of contents enabled, removing the folder archives it
        // instead of just dropping it.
        try (TestServer server = TestServer.start(dir, Map.of("user.archive.enabled", "true",
            "folders.delete.contents", "true")))
        {
            Account anna = server.createAccount("anna", "secret-1", false);
            // anna may create folders and has a 1 GB subscription; she is stored so the services
            // see these grants.
            anna.grant(FolderCreatePermission.INSTANCE);
            anna.getOSSubscription().setStorageSizeGB(1);
            server.db().getAccountDAO().store(anna);
            Account bert = server.createAccount("bert", "secret-2", false);
            FolderInfo info = FolderInfoFactory.newTopFolder("Minutes");
            FolderService folders = ServiceRegistry.getService(server.controller(),
                FolderService.class);
            SecurityService security = ServiceRegistry.getService(server.controller(),
                SecurityService.class);
            // The services act as anna, which makes her the folder's owner, as the snapshot later
            // shows.
            AccountContextRunnable.runAsAccount(anna, () -> {
                folders.createFolder(info, SyncProfile.AUTOMATIC_SYNCHRONIZATION);
                // This permission change is what writes the snapshot checked below.
                security.setFolderPermission(bert.createInfo(), info, FolderPermission.read(info));
                return null;
            });
            Folder folder = server.controller().getFolderRepository().getFolder(info);
            assertTrue(Files.exists(folder.getSystemSubDir()
                .resolve(FolderPermissionSnapshot.DB_FILENAME)));
            FolderPermissionSnapshot snapshot = FolderPermissionSnapshot.load(server.controller(),
                info);
            // The loaded snapshot gives bert READ and the creator anna OWNER.
            assertEquals(AccessMode.READ, snapshot.archivedModeOf(bert));
            assertEquals(AccessMode.OWNER, snapshot.archivedModeOf(anna));

            AccountContextRunnable.runAsAccount(anna, () -> {
                folders.removeFolder(info, true, true);
                return null;
            });
            // Removing the folder takes bert's grant out of the stored account.
            assertFalse(server.db().getAccountDAO().findByUsername("bert")
                .hasPermission(FolderPermission.read(info)));
            ArchiveManager archives = PowerFolderServerPlugin.getInstance(server.controller())
                .getArchiveManager();
            // The archive is made first, its record (the grants the restore reads) saved after it.
            Path records = Controller.getMiscFilesLocation().resolve("FolderArchiveRecords");
            // Polls until the archive is listed and at least one .db record exists, because the
            // record is saved after the archive.
            Map<FolderInfo, Path> found = TestServer.await(() -> archives.findArchives(anna, null),
                archived -> !archived.isEmpty() && Files.isDirectory(records)
                    && records.toFile().list((d, name) -> name.endsWith(".db")).length > 0);
            // Restoring returns the folder's info, and reading both accounts fresh from the
            // database shows the grants came back from the record.
            assertEquals(info, archives.restoreFolder(found.get(info), anna, anna));
            assertTrue(server.db().getAccountDAO().findByUsername("bert")
                .hasPermission(FolderPermission.read(info)));
            assertTrue(server.db().getAccountDAO().findByUsername("anna")
                .hasPermission(FolderPermission.owner(info)));
        }
    }
}
