/*
 * Account usage details on the running server: the stored usage of the folders an account owns
 * plus their archives, and whether it still has to agree to the current terms of service; admins
 * are charged nothing.
 */
package de.prinonor.powerfolder.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccountDetailsUtilsTest {

    @TempDir
    Path dir;

    @Test
    void usageOfOwnedFoldersAndTermsToAgreeTo() throws Exception {
        // The terms version is set to 2, so an account that agreed to version 1 still has to
        // agree.
        try (TestServer server = TestServer.start(dir, Map.of("server.tos.version", "2"))) {
            FolderInfo owned = FolderInfoFactory.newTopFolder("usage-folder-1", "Projects");
            FolderInfo shared = FolderInfoFactory.newTopFolder("usage-folder-2", "Shared");
            for (FolderInfo folder : new FolderInfo[]{owned, shared}) {
                server.db().getFolderInfoDAO().store(folder);
                server.db().getFolderSettingsDAO().store(new FolderSettings(folder));
            }
            // Owned folder: 1000 in the folder and 200 archived, which the check below expects as
            // the sum 1200. The shared folder's 5000 must not count, because the user only gets
            // read-write there, not ownership.
            server.db().getFolderSettingsDAO().updateUsage(owned, 1000, 200, 3);
            server.db().getFolderSettingsDAO().updateUsage(shared, 5000, 0, 1);

            Account user = server.createAccount("usage-user", "Usage-User1!", false);
            user.grant(FolderPermission.owner(owned));
            user.grant(FolderPermission.readWrite(shared));
            // Version 1 is below the server's 2, which is what makes needsToAgreeToS true.
            user.setAgreedToSVersion(1);
            server.db().getAccountDAO().store(user);

            AccountDetails details = AccountDetailsUtils.collectDetails(server.controller(), user);
            assertEquals(1200, details.getSpaceUsed(), "owned folder and its archive");
            assertEquals(200, details.getArchiveSize());
            assertTrue(details.needsToAgreeToS(), "agreed to version 1 of 2");

            // The account is not stored again; the result follows the object passed in.
            user.setAgreedToSVersion(2);
            assertFalse(AccountDetailsUtils.collectDetails(server.controller(), user)
                .needsToAgreeToS());
            // The admin owns the same 1200-unit folder, yet it is charged 0.
            Account admin = server.createAccount("usage-admin", "Usage-Admin1!", true);
            admin.grant(FolderPermission.owner(owned));
            assertEquals(0, AccountDetailsUtils.collectDetails(server.controller(), admin)
                .getSpaceUsed());
        }
    }
}
