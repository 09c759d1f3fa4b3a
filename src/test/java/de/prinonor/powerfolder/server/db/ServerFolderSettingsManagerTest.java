/*
 * The folder settings rows on the whole server follow the mounted folders: a created folder gets
 * its row with this server, base, sync profile, versions and its owner's organization; a changed
 * sync profile is written; an unmounted folder releases the server.
 */
package de.prinonor.powerfolder.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.account.AccountContextRunnable;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;

import java.nio.file.Path;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One server with no extra settings serves the whole class. The test creates, changes and unmounts
 * a single folder and watches its settings row after each step.
 */
class ServerFolderSettingsManagerTest {

    @TempDir
    static Path dir;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // The empty map leaves every server setting at its default.
        server = TestServer.start(dir, Map.of());
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void rowFollowsCreatedChangedAndUnmountedFolder() throws Exception {
        // The organization is stored before the account so that anna can be linked to its OID.
        Organization organization = new Organization();
        organization.setName("Example Ltd");
        organization.getOSSubscription().setStorageSizeGB(10);
        server.db().getOrganizationDAO().store(organization);
        // Anna gets the right to create folders, 1 GB of storage and her organization, and is
        // stored before she creates the folder. The row is expected to carry her organization's
        // OID.
        Account anna = server.createAccount("anna", "secret-1", false);
        anna.grant(FolderCreatePermission.INSTANCE);
        anna.getOSSubscription().setStorageSizeGB(1);
        anna.setOrganizationOID(organization.getOID());
        server.db().getAccountDAO().store(anna);
        FolderInfo info = FolderInfoFactory.newTopFolder("Plans");
        FolderService folders = ServiceRegistry.getService(server.controller(), FolderService.class);
        // Runs the creation in anna's account context. The lambda returns null because
        // runAsAccount takes a callable that returns a value.
        AccountContextRunnable.runAsAccount(anna, () -> {
            folders.createFolder(info, SyncProfile.AUTOMATIC_SYNCHRONIZATION);
            return null;
        });
        // The mounted folder is taken from the repository so that its base and archiver can be
        // compared with the row.
        Folder folder = server.controller().getFolderRepository().getFolder(info);

        // The row may lack its server right after creation, so the DAO is polled until one is set.
        FolderSettings row = await(info, r -> r != null && r.getServer() != null);
        assertEquals(PowerFolderServerPlugin.getInstance(server.controller()).getServerInfo(),
            row.getServer());
        assertEquals(folder.getLocalBase(), row.getBasePath());
        assertEquals(SyncProfile.AUTOMATIC_SYNCHRONIZATION.getFieldList(), row.getSyncProfile());
        // The version count stored in the row matches the folder's file archiver.
        assertEquals(folder.getFileArchiver().getVersionsPerFile(), row.getArchiveVersions());
        assertEquals(organization.getOID(), row.getOrganizationOID());

        // The new profile reaches the row after some delay, so the test polls until the row holds
        // the new field list.
        folder.setSyncProfile(SyncProfile.SCAN_EVERY_24_HOURS);
        assertEquals(SyncProfile.SCAN_EVERY_24_HOURS.getFieldList(),
            await(info, r -> SyncProfile.SCAN_EVERY_24_HOURS.getFieldList().equals(r.getSyncProfile()))
                .getSyncProfile());

        // After unmounting, the row still exists (await never returns null), but its server is
        // cleared.
        server.controller().getFolderRepository().removeFolder(folder, false);
        assertNull(await(info, r -> r.getServer() == null).getServer());
    }

    /**
     * Combines a non-null check with the caller's predicate, so every predicate can read the row
     * without testing it for null. The test fails if TestServer.await returns null.
     */
    private static FolderSettings await(FolderInfo info, Predicate<FolderSettings> done)
        throws Exception
    {
        // The row is keyed by the folder's ID.
        FolderSettings row = TestServer.await(() -> server.db().getFolderSettingsDAO()
            .getById(info.getId()), r -> r != null && done.test(r));
        assertNotNull(row);
        return row;
    }
}
