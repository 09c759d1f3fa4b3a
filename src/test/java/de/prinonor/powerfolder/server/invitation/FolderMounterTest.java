/*
 * Dynamic folder mounting on the whole server: the plugin starts the mounter, a folder tree
 * unmounted as a whole is mounted again as a whole from its stored settings, and an unused tree
 * is unmounted by the mounter's sweep once the keep time passed.
 */
package de.prinonor.powerfolder.server.invitation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.server.account.AccountContextRunnable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server is started once for the class, so the keep time set here and the mounter state are
 * the same for every step of the single test.
 */
class FolderMounterTest {

    @TempDir
    static Path dir;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // A keep time of 2 seconds lets the sweep unmount the released tree within the polling
        // window at the end of the test.
        server = TestServer.start(dir, Map.of("folders.mount.dynamic", "true",
            "folders.mount.keep.seconds", "2"));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void treesAreUnmountedAndMountedWholeAndUnusedOnesSwept() throws Exception {
        FolderMountPolicy mounter = PowerFolderServerPlugin.getInstance(server.controller())
            .getFolderMounter();
        // Checks that, with dynamic mounting switched on, the plugin hands out a FolderMounter as
        // its mount policy.
        assertTrue(mounter instanceof FolderMounter);
        FolderRepository repository = server.controller().getFolderRepository();
        Account anna = server.createAccount("anna", "secret-1", false);
        // The create permission and storage are set before the store, so the account the folder
        // service runs as already carries them.
        anna.grant(FolderCreatePermission.INSTANCE);
        anna.getOSSubscription().setStorageSizeGB(1);
        server.db().getAccountDAO().store(anna);
        FolderInfo top = FolderInfoFactory.newTopFolder("Projects");
        FolderService folders = ServiceRegistry.getService(server.controller(), FolderService.class);
        AccountContextRunnable.runAsAccount(anna, () -> {
            folders.createFolder(top, SyncProfile.AUTOMATIC_SYNCHRONIZATION);
            return null;
        });
        Folder folder = repository.getFolder(top);
        // The tree stays pinned until releaseForUnmount at the end, so the 2-second sweep cannot
        // take it while the sub folder is built.
        mounter.keepMounted(top);
        Files.createDirectories(folder.getLocalBase().resolve("alpha"));
        Files.writeString(folder.getLocalBase().resolve("alpha/spec.txt"), "spec");
        // The scan has to pick up alpha and spec.txt first, or lookupInstance could not resolve
        // alpha as a DirectoryInfo to share.
        assertTrue(folder.scanLocalFiles());
        Folder sub = folder.share((DirectoryInfo) FileInfoFactory.lookupInstance(folder,
            folder.getLocalBase().resolve("alpha")));
        FolderInfo subInfo = sub.getInfo();

        // Only the top folder is unmounted, yet both lookups below must come back empty, because
        // the tree goes as a whole.
        assertTrue(mounter.unmount(folder));
        assertNull(repository.getFolder(top));
        assertNull(repository.getFolder(subInfo));

        // Asking for the sub folder brings the whole tree back from the stored settings.
        mounter.mount(subInfo);
        assertNotNull(repository.getFolder(top));
        // An equal local base shows that the top folder was rebuilt from its stored settings, not
        // created anew.
        assertEquals(folder.getLocalBase(), repository.getFolder(top).getLocalBase());
        assertNotNull(repository.getFolder(subInfo));
        // The sub folder's base is alpha, so spec.txt is found there without its directory prefix.
        assertNotNull(repository.getFolder(subInfo).getFileInfo("spec.txt"));

        // Released and unused, the tree goes with the next sweep.
        mounter.releaseForUnmount(top);
        // The loop polls up to 100 times at 100 ms, about 10 seconds, and stops early once the top
        // folder is gone; on a timeout the assertions below fail.
        for (int i = 0; i < 100 && repository.getFolder(top) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(repository.getFolder(top));
        assertNull(repository.getFolder(subInfo));
    }
}
