/*
 * The federation account merge between two servers of this program on this machine: an account
 * registered at both is merged into the server where it was used last, which takes over the
 * other's folder permissions, their server assignment and an access token there, while the other
 * server hands the account over. An account only the asked server hosts is not handed over.
 */
package de.prinonor.powerfolder.server.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.federation.FederationAccountClient;
import de.prinonor.powerfolder.server.federation.FederationManager;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;

import java.nio.file.Path;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FederationAccountMergerTest {

    @TempDir
    Path dir;

    @Test
    void accountAtTwoServersIsMergedIntoTheOneUsedLast() throws Exception {
        try (TestServer a = start("a"); TestServer b = start("b")) {
            String urlA = FederationManager.normalizeUrl(LinkBuilder.getBaseUrl(a.controller()));
            String urlB = FederationManager.normalizeUrl(LinkBuilder.getBaseUrl(b.controller()));
            assertEquals(201, new FederationManager(a.controller()).addService(urlB));
            ServerInfo aAtB = b.db().getServerInfoDAO().findByID(urlA);
            assertEquals(200, new FederationManager(b.controller()).confirmFederation(aAtB));
            ServerInfo bAtA = a.db().getServerInfoDAO().findByID(urlB);

            // Carl registered at B first, with a folder there; at A he logged in since.
            FolderInfo folder = FolderInfoFactory.newTopFolder("Carl at B");
            b.db().getFolderInfoDAO().store(folder);
            Account carlAtB = account(b.db(), "carl@example.test");
            carlAtB.grant(FolderPermission.readWrite(folder));
            b.db().getAccountDAO().store(carlAtB);
            Thread.sleep(20);
            Account carlAtA = account(a.db(), "carl@example.test");
            carlAtA.setLastLoginFrom(null);
            a.db().getAccountDAO().store(carlAtA);
            Account dana = account(a.db(), "dana@example.test");

            FederationAccountMerger merger = FederationAccountMerger.create(a.controller());
            assertFalse(merger.cleanUp(dana), "an account only A knows is left alone");
            assertTrue(merger.cleanUp(carlAtA));

            Account merged = a.db().getAccountDAO().findByUsername("carl@example.test");
            assertTrue(merged.hasPermission(FolderPermission.readWrite(folder)));
            assertEquals(bAtA, a.db().getFolderSettingsDAO().getById(folder.getId()).getServer());
            assertNotNull(merged.getToken(bAtA));
            assertEquals(aAtB, b.db().getAccountDAO().findByUsername("carl@example.test")
                .getServer());

            // An account only the asked server hosts is not handed over.
            Account erin = account(b.db(), "erin@example.test");
            assertNull(new FederationAccountClient(a.controller())
                .mergeAccount(bAtA, erin.getUsername(), erin.getOID()));
            assertFalse(b.db().getAccountDAO().findByOid(erin.getOID()).isFederatedAccount());
        }
    }

    private static Account account(DAOProvider db, String email) {
        Account account = new Account();
        account.setUsername(email);
        account.addEmail(email);
        account.setRegisterDate(new Date());
        db.getAccountDAO().store(account);
        return account;
    }

    private TestServer start(String name) throws Exception {
        TestServer server = TestServer.start(dir.resolve(name), Map.of(
            "server.federation.enabled", "true", "server.federated.sharing", "true",
            "server.federation.loopback.allowed", "true"));
        return server;
    }
}
