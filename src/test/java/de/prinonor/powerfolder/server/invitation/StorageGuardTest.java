/*
 * The storage guard of the whole server: where folder bases, account bases, the folders base dir
 * and storage roots may lie, the folder repository refusing bases outside the storage roots, and
 * the storage table kept through the storage API with its last-enabled and primary rules.
 */
package de.prinonor.powerfolder.server.invitation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both tests share one server and one temp dir, which are made once for the class and closed after
 * the last test.
 */
class StorageGuardTest {

    @TempDir
    static Path dir;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // The folders base lies outside the server's config dir, which the guard protects.
        server = TestServer.start(dir.resolve("server"),
            Map.of("folders.base.dir", dir.resolve("data").toString()));
    }

    /**
     * Closes the server, which also ends the storage changes the second test made.
     */
    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Checks each guard rule directly, then checks that the folder repository applies the folder
     * base rule itself.
     */
    @Test
    void pathRulesForFolderAccountAndStorageBases() {
        // The guard is reached through the plugin bound to the running server's controller, so it
        // sees the configured folders base dir.
        StorageGuard guard = PowerFolderServerPlugin.getInstance(server.controller())
            .getStorageGuard();
        Path base = dir.resolve("data");
        FolderInfo info = FolderInfoFactory.newTopFolder("Docs");
        // A folder base one level or more below the folders base dir is accepted.
        assertTrue(guard.isBaseAllowed(info, base.resolve("anna/Docs")));
        assertFalse(guard.isBaseAllowed(info, base));
        // A path beside the folders base, under the same temp dir, lies in no storage root and is
        // refused.
        assertFalse(guard.isBaseAllowed(info, dir.resolve("outside/Docs")));
        // Creating the folder through the repository with that outside base must fail with
        // SecurityException, not only the guard's boolean check.
        assertThrows(SecurityException.class, () -> server.controller().getFolderRepository()
            .createFolder(info, new FolderSettings(dir.resolve("outside/Docs"),
                SyncProfile.AUTOMATIC_SYNCHRONIZATION, 1)));

        // An account base may be the folders base dir itself or any directory below it.
        assertTrue(guard.isAccountBaseAllowed(base.toString()));
        assertTrue(guard.isAccountBaseAllowed(base.resolve("anna").toString()));
        assertFalse(guard.isAccountBaseAllowed(dir.resolve("outside").toString()));

        // The configured folders base dir passes; the three system locations after it are refused.
        assertTrue(guard.isFoldersBaseDirAllowed(base.toString()));
        assertFalse(guard.isFoldersBaseDirAllowed("/etc"));
        assertFalse(guard.isFoldersBaseDirAllowed(System.getProperty("java.io.tmpdir")));
        assertFalse(guard.isFoldersBaseDirAllowed(System.getProperty("java.home")));

        // A new directory under the test dir passes as a storage root, while system directories do
        // not.
        assertTrue(guard.isStorageRootAllowed(dir.resolve("store2").toString()));
        assertFalse(guard.isStorageRootAllowed("/usr/lib"));
        assertFalse(guard.isStorageRootAllowed("/etc"));
    }

    /**
     * Walks the storage table through create, enable, disable and delete, and checks that the
     * server never ends up without an enabled storage or without a primary.
     */
    @Test
    void storageTableKeepsOnePrimaryAndOneEnabledStorage() throws Exception {
        StorageGuard guard = PowerFolderServerPlugin.getInstance(server.controller())
            .getStorageGuard();
        // An admin account, because the storage API needs one.
        Account root = server.createAccount("root", "admin-pw-1", true);
        // The token lives 3,600,000 ms, which is one hour, and carries the admin's account info.
        Token token = Token.newAccessToken(3_600_000L, root.createInfo(), null);
        String authorization = "Bearer " + token.generateSecret();
        // The token is stored so the server can find it when the Bearer header arrives; the secret
        // was taken from the same token object first.
        server.db().getTokenDAO().store(token);
        // At start the table holds exactly one storage, enabled and primary, made from the folders
        // base dir.
        List<StoragePath> storages = server.db().getStoragePathDAO().listAll();
        assertEquals(1, storages.size());
        StoragePath primary = storages.get(0);
        assertTrue(primary.isEnabled());
        assertTrue(primary.isPrimary(server.controller()));

        // A storage under a system directory is refused with 403, the same rule as
        // isStorageRootAllowed("/etc").
        assertEquals(403, storageApi(authorization, "create", "/etc").getResponseCode());
        Path store2 = dir.resolve("store2");
        // Creating a storage also creates its directory on disk.
        assertEquals(200, storageApi(authorization, "create", store2.toString()).getResponseCode());
        assertTrue(Files.isDirectory(store2));
        StoragePath second = guard.findStorage(store2.toString());
        // A newly created storage starts disabled.
        assertFalse(second.isEnabled());
        // Even while disabled, the new storage already counts as a root for folder bases.
        assertTrue(guard.isBaseAllowed(FolderInfoFactory.newTopFolder("Docs"),
            store2.resolve("anna/Docs")));

        // The primary is the only enabled storage, so disabling it is refused and the guard
        // returns the message key instead of null.
        assertEquals(StorageGuard.DISABLE_LAST_ENABLED_KEY, guard.disableStorage(primary.getID()));
        // Deleting the primary is refused with its own key.
        assertEquals(StorageGuard.DELETE_PRIMARY_KEY, guard.deleteStorage(primary.getID()));

        // With the second storage enabled, disabling the primary moves the primary there.
        assertEquals(200, storageApi(authorization, "enable", store2.toString()).getResponseCode());
        // Null means the disable succeeded, and the primary moved to store2, as the folders base
        // dir on the next line shows.
        assertNull(guard.disableStorage(primary.getID()));
        assertEquals(store2, server.controller().getFolderRepository().getFoldersBasedir());
        // Now the second storage is the last enabled one and the primary, so both refusals apply
        // to it.
        assertEquals(StorageGuard.DISABLE_LAST_ENABLED_KEY, guard.disableStorage(second.getID()));
        assertEquals(StorageGuard.DELETE_PRIMARY_KEY, guard.deleteStorage(second.getID()));

        // Back again: the first storage enabled, the second disabled and deleted.
        assertEquals(200, storageApi(authorization, "enable", primary.getPath()).getResponseCode());
        // Disabling the second storage moves the primary back to the first, whose path becomes the
        // folders base dir again.
        assertNull(guard.disableStorage(second.getID()));
        assertEquals(dir.resolve("data"), server.controller().getFolderRepository()
            .getFoldersBasedir());
        // The second storage is now neither enabled nor primary, so it can be deleted, which
        // leaves only the original storage.
        assertNull(guard.deleteStorage(second.getID()));
        assertEquals(List.of(primary.getID()), server.db().getStoragePathDAO().listAll().stream()
            .map(StoragePath::getID).toList());
    }

    /** A call of the storage API, which takes a token. */
    private static HttpURLConnection storageApi(String authorization, String action, String path)
        throws Exception
    {
        // The path is URL-encoded so slashes and Windows separators survive in the query, and no
        // cookie or body is sent because the token authorizes the call.
        HttpURLConnection connection = server.request("GET", "/api/storage?action=" + action
            + "&path=" + URLEncoder.encode(path, StandardCharsets.UTF_8), null, null, null);
        // The header is set before the caller reads the response code, which is the point where
        // the connection opens.
        connection.setRequestProperty("Authorization", authorization);
        return connection;
    }
}
