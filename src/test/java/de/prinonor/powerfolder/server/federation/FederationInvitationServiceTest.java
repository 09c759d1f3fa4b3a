/*
 * A folder invitation across the federation, two servers of this program on this machine: the
 * owner at A invites an account of B; B takes the invitation in, with the proxy of the owner
 * holding the federated owner's right on the folder and the invitation waiting for the recipient.
 */
package de.prinonor.powerfolder.server.federation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.account.AccountContextRunnable;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts two servers, a and b, in subdirectories of its own temporary directory.
 */
class FederationInvitationServiceTest {

    @TempDir
    Path dir;

    @Test
    void invitationOfPartnersAccountArrivesThere() throws Exception {
        // Try-with-resources closes b first, then a, even if an assertion fails.
        try (TestServer a = start("a"); TestServer b = start("b")) {
            // Both base URLs are normalized the way the federation manager normalizes them. A's
            // URL is the ID of A's server record at B.
            String urlA = normalizeUrl(a);
            String urlB = normalizeUrl(b);
            // A adds B as a service and gets 201. B then confirms the record of A it now holds and
            // gets 200. Both steps happen before any invitation is sent.
            assertEquals(201, new FederationManager(a.controller()).addService(urlB));
            ServerInfo aAtB = b.db().getServerInfoDAO().findByID(urlA);
            assertEquals(200, new FederationManager(b.controller()).confirmFederation(aAtB));

            // Bob exists only at B, with his email stored, so the invitation address resolves to
            // him there.
            Account bob = b.createAccount("bob@example.test", "secret-2", false);
            bob.addEmail("bob@example.test");
            b.db().getAccountDAO().store(bob);
            // Anna needs the right to create folders and some storage to create the folder at A.
            Account anna = a.createAccount("anna@example.test", "secret-1", false);
            anna.addEmail("anna@example.test");
            anna.grant(FolderCreatePermission.INSTANCE);
            anna.getOSSubscription().setStorageSizeGB(1);
            a.db().getAccountDAO().store(anna);
            FolderInfo folder = FolderInfoFactory.newTopFolder("Shared");
            FolderService folders = ServiceRegistry.getService(a.controller(), FolderService.class);
            // The invitation carries read-write permission and names only bob's address, which has
            // no account at A.
            Invitation invitation = new Invitation(FolderPermission.readWrite(folder));
            invitation.setRecipient("bob@example.test");
            // Creating and inviting run in anna's account context, in that order, so the folder
            // exists when the invitation is sent.
            AccountContextRunnable.runAsAccount(anna, () -> {
                folders.createFolder(folder, SyncProfile.AUTOMATIC_SYNCHRONIZATION);
                folders.sendInvitation(invitation, true);
                return null;
            });

            // At B the proxy of anna administers the folder, hosted at A, and bob's
            // invitation waits for his agreement.
            Account annaAtB = b.db().getAccountDAO().findByOid(anna.getOID());
            assertTrue(annaAtB.hasPermission(FolderPermission.admin(folder)));
            // At B, the folder's settings row names A's server record as its host.
            assertEquals(aAtB, b.db().getFolderSettingsDAO().getById(folder.getId()).getServer());
            // Bob is looked up again by username at B, and the result is copied into a list so it
            // can be read by index.
            List<Invitation> waiting = List.copyOf(b.db().getInvitationDAO()
                .findByRecipient(b.db().getAccountDAO().findByUsername("bob@example.test")));
            assertEquals(1, waiting.size());
            assertEquals(FolderPermission.readWrite(folder), waiting.get(0).getPermission());
        }
    }

    /**
     * Applies the federation's normalization to the server's base URL.
     */
    private static String normalizeUrl(TestServer server) {
        return FederationManager.normalizeUrl(LinkBuilder.getBaseUrl(server.controller()));
    }

    private TestServer start(String name) throws Exception {
        // Both servers get the same three settings, which switch on federation, federated sharing
        // and loopback addresses.
        TestServer server = TestServer.start(dir.resolve(name), Map.of(
            "server.federation.enabled", "true", "server.federated.sharing", "true",
            "server.federation.loopback.allowed", "true"));
        return server;
    }
}
