/*
 * Account creation with the registration defaults, as the server's account service registers a
 * new address (whole server, TestServer; the node protocol that carries such requests is off on
 * the unlicensed server, so the service is called below it): quota, trial end, folder limit,
 * licence renewal, strict-permission grants and the home server come from the register.account.*
 * settings. An archived copy keeps the account id it is matched by.
 */
package de.prinonor.powerfolder.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccountFactoryTest {

    private static final long DAY = 24L * 3600 * 1000;

    @TempDir
    Path dir;

    @Test
    void registeredAccountGetsTheRegistrationDefaults() throws Exception {
        try (TestServer server = TestServer.start(dir, Map.of(
            "server.register.enabled", "true",
            "security.permissions.strict", "true",
            "register.account.os.mb", "100",
            "register.account.os.days", "30",
            "register.account.max.folders", "3",
            "register.account.license.computers", "2")))
        {
            AccountService service = ServiceRegistry.getService(server.controller(), AccountService.class);
            service.register("new.user@mail.example", "New-pass-1".toCharArray());
            Account stored = server.db().getAccountDAO().findByUsername("new.user@mail.example");
            assertNotNull(stored);
            assertEquals(100L * 1024 * 1024, stored.getOSSubscription().getStorageSize());
            long trialLeft = stored.getOSSubscription().getValidTill().getTime() - System.currentTimeMillis();
            assertTrue(trialLeft > 29 * DAY && trialLeft <= 30 * DAY, String.valueOf(trialLeft));
            assertFalse(stored.isProUser());
            assertEquals(3, stored.getMaxFolders());
            assertEquals(2, stored.getAutoRenewDevices());
            assertTrue(stored.hasPermission(FolderCreatePermission.INSTANCE));
            assertTrue(stored.hasPermission(FolderRemovePermission.INSTANCE));
            assertNotNull(stored.getServer());
            assertNotNull(stored.getRegisterDate());
        }

        FolderPermission read = FolderPermission.read(FolderInfoFactory.newTopFolder("Old"));
        Account copy = AccountFactory.archivedCopy("OID-OF-ARCHIVED", "gone", read);
        assertEquals("OID-OF-ARCHIVED", copy.getOID());
        assertTrue(copy.hasPermission(read));
    }
}
