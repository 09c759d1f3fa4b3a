/*
 * Conflict mails in the whole server (TestServer) with the conflict notifier plugin named in the
 * plugin list and GreenMail as SMTP: a file Alice wrote and locked is overwritten by Bob's upload;
 * Alice gets a mail with a link to her archived version, and the conflict leaves the folder.
 */
package de.prinonor.powerfolder.pro.conflict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.disk.problem.FileConflictProblem;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.util.FileUploader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConflictNotificationListenerTest {

    @TempDir
    Path dir;

    @Test
    void overwrittenLockedVersionIsMailedToItsAuthor() throws Exception {
        // GreenMail listens on a free port picked at start, and that port is passed into the
        // server's mail.smtp.host below, so the server's mail reaches this in-test SMTP server.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        // The server is closed by the try-with-resources before the finally block stops the SMTP
        // server, and smtp.stop() still runs if the server fails to start.
        try (TestServer server = TestServer.start(dir.resolve("server"), Map.of(
            "plugins", "de.prinonor.powerfolder.LicensePlugin,de.prinonor.powerfolder.KeyStorePlugin,"
                + "de.prinonor.powerfolder.ServerPlugin,de.prinonor.powerfolder.DefaultConflictNotifierPlugin",
            "conflict.notifier.type", "pf",
            "mail.smtp.host", "127.0.0.1:" + smtp.getSmtp().getPort(),
            "mail.default.from.email", "server@mail.example")))
        {
            // Bob gets no email address, so the one expected mail can only be addressed to Alice.
            Account alice = server.createAccount("alice", "Alice-pass-1", false);
            alice.addEmail("alice@mail.example");
            // addEmail changes the account after createAccount, so it is stored again to put the
            // address into the database.
            server.db().getAccountDAO().store(alice);
            Account bob = server.createAccount("bob", "Bob-pass-1", false);
            FolderInfo info = FolderInfoFactory.newTopFolder("Team");
            // The folder lives under the server directory with automatic synchronization, so
            // uploads land in it directly.
            Folder folder = server.controller().getFolderRepository().createFolder(info,
                new FolderSettings(dir.resolve("server/folders/Team"),
                    SyncProfile.AUTOMATIC_SYNCHRONIZATION, 5));
            // Both uploads below use this same FileInfo, so Bob's upload targets the file Alice
            // wrote.
            FileInfo report = FileInfoFactory.lookupInstance(info, "report.txt");

            // Alice's upload makes the first version, the one the mail later links to as v=0.
            FileUploader.upload(server.controller(), report, alice.createInfo(),
                Files.writeString(dir.resolve("alice.txt"), "Alice's figures"));
            // The lock is taken after Alice's upload and before Bob's, so Bob's upload overwrites
            // a file Alice holds locked.
            server.controller().getFolderRepository().getLocking().lock(
                folder.getFile(report), alice.createInfo());
            FileUploader.upload(server.controller(), report, bob.createInfo(),
                Files.writeString(dir.resolve("bob.txt"), "Bob's figures"));

            // Waits up to 20 seconds for at least one message and returns false on timeout, which
            // fails the test instead of hanging.
            assertTrue(smtp.waitForIncomingEmail(20_000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("alice@mail.example",
                ((InternetAddress) mail.getAllRecipients()[0]).getAddress());
            // String.valueOf accepts any content type getContent returns, so a non-text body fails
            // the assertions below rather than a cast.
            String body = String.valueOf(mail.getContent());
            assertTrue(body.contains("report.txt") && body.contains("Team"), body);
            // v=0 is the version number of Alice's archived first upload.
            assertTrue(body.contains("?v=0"), body);
            // Polls at most 50 times, 100 ms apart (about 5 seconds), and stops early once the
            // folder has no problems left.
            for (int i = 0; i < 50 && !folder.getProblems().isEmpty(); i++) {
                Thread.sleep(100);
            }
            // Only a FileConflictProblem must be gone, so other problems left after the polling
            // loop do not fail the test.
            assertTrue(folder.getProblems().stream().noneMatch(p -> p instanceof FileConflictProblem));
        } finally {
            smtp.stop();
        }
    }
}
