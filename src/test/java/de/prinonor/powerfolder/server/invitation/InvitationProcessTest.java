/*
 * Folder invitations on the whole server, mails going to GreenMail: an existing account gets the
 * folder at once, a new recipient is registered and the invitation stored for agreement, and a
 * second invitation of the same address is refused; an invitation arriving from a device creates
 * the folder for the device's account.
 */
package de.prinonor.powerfolder.server.invitation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.account.AccountContextRunnable;

import java.nio.file.Path;
import java.util.Map;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mail server and the server are shared by both tests and live for the whole class.
 */
class InvitationProcessTest {

    @TempDir
    static Path dir;
    static GreenMail smtp;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // GreenMail takes a free port, and the server is started afterwards so its SMTP host can
        // point at that port.
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        // Agreement starts switched off, so the first invitation is applied at once; the first
        // test switches it on later. Inviting unknown addresses is switched on so that carla can
        // be registered.
        server = TestServer.start(dir, Map.of(
            "mail.smtp.host", "127.0.0.1:" + smtp.getSmtp().getPort(),
            "mail.default.from.email", "server@mail.example",
            "folder.agree.invitation.enabled", "false",
            "server.invite.new.users.enabled", "true"));
    }

    @AfterAll
    static void stop() {
        // The server is closed before the mail server it sends to.
        server.close();
        smtp.stop();
    }

    @Test
    void invitesExistingAccountAndNewRecipientOnceEach() throws Exception {
        Account anna = server.createAccount("anna@mail.example", "secret-1", false);
        anna.grant(FolderCreatePermission.INSTANCE);
        anna.getOSSubscription().setStorageSizeGB(1);
        server.db().getAccountDAO().store(anna);
        // bert has no storage of his own, which is why the invitation below leaves him with read
        // only.
        server.createAccount("bert@mail.example", "secret-2", false);
        FolderInfo folder = FolderInfoFactory.newTopFolder("Holiday");
        FolderService folders = ServiceRegistry.getService(server.controller(), FolderService.class);
        AccountContextRunnable.runAsAccount(anna, () -> {
            folders.createFolder(folder, SyncProfile.AUTOMATIC_SYNCHRONIZATION);
            return null;
        });

        // The existing account gets the permission at once, as an account without quota only
        // read, and a mail.
        send(anna, folder, "bert@mail.example");
        Account bert = server.db().getAccountDAO().findByUsername("bert@mail.example");
        // The invitation asked for read-write, but bert ends up with read and not read-write.
        assertTrue(bert.hasPermission(FolderPermission.read(folder)));
        assertFalse(bert.hasPermission(FolderPermission.readWrite(folder)));
        // waitForIncomingEmail counts every mail received so far, so 1 here and 2 below mean one
        // new mail at each step.
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("bert@mail.example",
            ((InternetAddress) mail.getAllRecipients()[0]).getAddress());
        // The subject is passed as the failure message, so a mismatch shows what was actually
        // sent.
        assertTrue(mail.getSubject().contains("Holiday"), mail.getSubject());

        // A new recipient is registered; with agreement on, the invitation waits in the database.
        server.controller().getConfig().setProperty("folder.agree.invitation.enabled", "true");
        send(anna, folder, "carla@mail.example");
        Account carla = server.db().getAccountDAO().findByUsername("carla@mail.example");
        assertNotNull(carla);
        assertTrue(server.db().getInvitationDAO().hasInvitation(folder, "carla@mail.example"));
        assertTrue(smtp.waitForIncomingEmail(10000, 2));
        // Index 1 is the second mail received, which is carla's.
        assertEquals("carla@mail.example", ((InternetAddress) smtp.getReceivedMessages()[1]
            .getAllRecipients()[0]).getAddress());
        // A second invitation to the same address is refused; the SecurityException passes out of
        // runAsAccount through send.
        assertThrows(SecurityException.class, () -> send(anna, folder, "carla@mail.example"));
    }

    @Test
    void receivedInvitationCreatesTheFolderForTheInvitingDevicesAccount() throws Exception {
        Account dora = server.createAccount("dora@mail.example", "secret-3", false);
        dora.grant(FolderCreatePermission.INSTANCE);
        dora.getOSSubscription().setStorageSizeGB(1);
        server.db().getAccountDAO().store(dora);
        // The device carries the server's own network id; it is resolved to a node and bound to
        // dora's account, which is how the receiver finds the account behind the device.
        MemberInfo device = new MemberInfo("doras-laptop", "DORA-DEVICE-1",
            server.controller().getMySelf().getInfo().networkId);
        device.getNode(server.controller(), true);
        server.db().getSessionDAO().bindMemberToAccount(device, dora.createInfo());
        FolderInfo folder = FolderInfoFactory.newTopFolder("Received");
        Invitation invitation = new Invitation(FolderPermission.readWrite(folder));
        invitation.setSuggestedSyncProfile(SyncProfile.AUTOMATIC_SYNCHRONIZATION);

        // Without an inviting device nothing is created.
        InvitationReceiver receiver = new InvitationReceiver(server.controller());
        // This invitation has no sender device yet, so no folder may appear.
        receiver.gotInvitation(invitation);
        assertNull(server.controller().getFolderRepository().getFolder(folder));

        invitation.setSenderDevice(device);
        receiver.gotInvitation(invitation);
        // The folder is placed under folders/<username>/<folder name> in the test directory.
        assertEquals(dir.resolve("folders/dora@mail.example/Received"),
            server.controller().getFolderRepository().getFolder(folder).getLocalBase());
        // dora becomes owner even though the invitation only carried read-write.
        assertTrue(server.db().getAccountDAO().findByUsername("dora@mail.example")
            .hasPermission(FolderPermission.owner(folder)));
    }

    /**
     * Each call builds a new read-write invitation and sends it as the sender, so exceptions from
     * the service reach the caller.
     */
    private static void send(Account sender, FolderInfo folder, String recipient) {
        Invitation invitation = new Invitation(FolderPermission.readWrite(folder));
        invitation.setRecipient(recipient);
        FolderService folders = ServiceRegistry.getService(server.controller(), FolderService.class);
        AccountContextRunnable.runAsAccount(sender, () -> {
            folders.sendInvitation(invitation, true);
            return null;
        });
    }
}
