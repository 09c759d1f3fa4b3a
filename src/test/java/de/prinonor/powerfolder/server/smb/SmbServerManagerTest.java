/*
 * Starts the SMB server on a free localhost port from a config file written into a per-test
 * directory, then drives the external smbclient program as two database accounts and checks the
 * results on disk and in the folders' file records. The steps run in a fixed order: the config is
 * loaded, the database is initialised, SMB is enabled, three folders and two accounts are created,
 * and the test's own PasswordCheck is set as security manager. Only then are the SMB components
 * initialised and started, so logins go through that check. The finally block stops SMB, then the
 * controller, then the database.
 */
package de.prinonor.powerfolder.server.smb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.SecurityManager;
import de.prinonor.powerfolder.server.db.DAOProvider;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The SMB server on a localhost port with the accounts in the database, tried with Debian's
 * smbclient over SMB1 (the server asks for plain passwords, which Samba sends only when told).
 * The security manager here checks the passwords of the test's accounts; the server's own one
 * needs the whole server plugin.
 */
class SmbServerManagerTest {

    /**
     * Fixed path of the client binary; the test is skipped rather than failed when it is not
     * executable there.
     */
    private static final String SMBCLIENT = "/usr/bin/smbclient";

    /** Not under the temp dir: the server's storage guard refuses folder bases there. */
    private Path dir;

    /**
     * Chosen once per test and used both in the written config and in every smbclient call.
     */
    private int port;

    @BeforeEach
    void createDir() throws Exception {
        // Each test gets a fresh directory with a unique "smb" prefix; createDirectories makes the
        // parent on the first run and leaves it in place after that.
        dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target", "guarded-dirs")
            .toAbsolutePath()), "smb");
    }

    @Test
    void accountReachesItsFoldersOnlyAndMayWriteWhereAllowed() throws Exception {
        // Without smbclient, nothing in the test can run.
        assumeTrue(Files.isExecutable(Paths.get(SMBCLIENT)), "smbclient is not installed");
        // Binding port 0 lets the OS pick a free port; closing the socket at once frees it for the
        // SMB server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The folder base and the H2 database both live inside the test's own directory, so runs
        // never share folders or accounts.
        Path config = dir.resolve("smb.config");
        // SMB is off at the server's start, so its own SMB server does not take the port first.
        Files.writeString(config, "net.port=0\nsmb.port=" + port
            + "\nfolders.base.dir=" + slashes(dir.resolve("base"))
            + "\ndatabase.url=jdbc:h2:" + slashes(dir.resolve("accounts")) + "\n");
        Controller controller = new Controller();
        controller.startConfig(config.toString());
        DAOProvider database = new DAOProvider();
        SmbServerManager smb = new SmbServerManager(controller);
        try {
            database.init(controller);
            // Set on the running controller, before the manager's components are initialised.
            ConfigurationServerEntry.SMB_ENABLED.setValue(controller, true);
            FolderInfo docs = FolderInfoFactory.newTopFolder("Docs");
            // The plus, space and percent in this name check that unusual characters survive as a
            // share path; the smbclient commands quote it.
            FolderInfo shared = FolderInfoFactory.newTopFolder("Q+A 100%");
            FolderInfo other = FolderInfoFactory.newTopFolder("Other");
            Folder docsFolder = createFolder(controller, docs, "notes.txt", "first notes");
            createFolder(controller, shared, "faq.txt", "questions");
            // No account is granted this folder, so it shows whether alice can see or write
            // outside her grants.
            createFolder(controller, other, "secret.txt", "not for alice");

            // alice may read and write Docs and only read "Q+A 100%"; carol may only read Docs.
            Account alice = account(database, "alice", FolderPermission.readWrite(docs),
                FolderPermission.read(shared));
            Account carol = account(database, "carol", FolderPermission.read(docs));
            // The same Account objects that were stored are the ones the check compares passwords
            // against.
            controller.setSecurityManager(new PasswordCheck(List.of(alice, carol)));

            smb.initSmbComponents();
            smb.start();
            assertTrue(smb.isStarted());

            Path local = dir.resolve("local");
            Files.createDirectories(local);
            Files.writeString(local.resolve("upload.txt"), "uploaded over smb");
            // All commands run in one session, separated by semicolons. notes.txt is fetched
            // before it is deleted, and upload.txt is put before it is renamed. The commands
            // against Other and the read-only folder are expected to fail, and the checks below
            // judge them by the files they leave.
            String out = smbclient("alice", "ls; get Docs\\notes.txt " + local.resolve("got.txt")
                + "; get \"Q+A 100%\\faq.txt\" " + local.resolve("faq.txt")
                + "; put " + local.resolve("upload.txt") + " Docs\\upload.txt"
                + "; rename Docs\\upload.txt Docs\\renamed.txt; del Docs\\notes.txt"
                + "; ls Other\\*; put " + local.resolve("upload.txt") + " Other\\x.txt"
                + "; put " + local.resolve("upload.txt") + " \"Q+A 100%\\x.txt\"");
            assertTrue(out.contains("Docs") && out.contains("Q+A 100%"), out);
            // The leading and trailing spaces match Other as an entry of the ls listing, not as
            // part of a path such as Other\x.txt that an error line may print.
            assertFalse(out.contains("  Other "), out);
            assertEquals("first notes", Files.readString(local.resolve("got.txt")));
            assertEquals("questions", Files.readString(local.resolve("faq.txt")));
            Path base = dir.resolve("base");
            assertEquals("uploaded over smb", Files.readString(base.resolve("Docs/renamed.txt")));
            assertFalse(Files.exists(base.resolve("Docs/upload.txt")));
            assertFalse(Files.exists(base.resolve("Docs/notes.txt")));
            // The folder's own records follow the SMB changes: the renamed file is known, and
            // notes.txt stays as a record marked deleted.
            assertNotNull(docsFolder.getFileInfo("renamed.txt"));
            assertTrue(docsFolder.getFileInfo("notes.txt").isDeleted());
            // A folder with no grant and a folder with only a read grant both reject writes, so
            // neither file reaches disk.
            assertFalse(Files.exists(base.resolve("Other/x.txt")));
            assertFalse(Files.exists(base.resolve("Q+A 100%/x.txt")));

            // Reading is enough for get, while put needs a write grant that carol lacks.
            out = smbclient("carol", "get Docs\\renamed.txt " + local.resolve("carol.txt")
                + "; put " + local.resolve("upload.txt") + " Docs\\carol.txt");
            assertEquals("uploaded over smb", Files.readString(local.resolve("carol.txt")));
            assertTrue(out.contains("NT_STATUS_ACCESS_DENIED"), out);
            assertFalse(Files.exists(base.resolve("Docs/carol.txt")));

            // A wrong password makes PasswordCheck return null, which smbclient reports as a logon
            // failure.
            assertTrue(smbclientAs("carol%wrong", "ls").contains("NT_STATUS_LOGON_FAILURE"));
        } finally {
            smb.stop();
            controller.shutdown();
            database.shutdown();
        }
        // Checked after the finally block, so it proves stop() really ended the server.
        assertFalse(smb.isStarted());
    }

    private Folder createFolder(Controller controller, FolderInfo info, String file,
        String content) throws Exception
    {
        // The folder sits under the configured folders.base.dir by its name, which is how the
        // assertions above find its files as base/<name>/...
        Path base = dir.resolve("base").resolve(info.getName());
        Folder folder = controller.getFolderRepository().createFolder(info,
            new FolderSettings(base, SyncProfile.AUTOMATIC_SYNCHRONIZATION, 5));
        // The file is written and then scanned, so the folder knows it before SMB touches it; the
        // later getFileInfo("notes.txt") depends on this.
        Files.writeString(base.resolve(file), content);
        folder.scanLocalFiles();
        return folder;
    }

    private static Account account(DAOProvider database, String name,
        Permission... permissions)
    {
        // The password follows the "Pass-<name>-1" pattern that smbclient() rebuilds from the user
        // name alone, and the activation date is set to now.
        Account account = new Account("oid-" + name, name);
        account.setPasswordSalted("Pass-" + name + "-1");
        account.setActivationDate(new Date());
        for (Permission permission : permissions) {
            account.grant(permission);
        }
        database.getAccountDAO().store(account);
        return account;
    }

    private String smbclient(String user, String commands) throws Exception {
        // Builds the user%password form that smbclient's -U option takes.
        return smbclientAs(user + "%Pass-" + user + "-1", commands);
    }

    private String smbclientAs(String credentials, String commands) throws Exception {
        // The options force SMB1 and plaintext passwords, as the class comment explains.
        // redirectErrorStream merges stderr into the output, so NT_STATUS errors show up in the
        // returned text.
        Process process = new ProcessBuilder(SMBCLIENT, "//127.0.0.1/PowerFolder",
            "-p", String.valueOf(port), "-U", credentials,
            "--option=client min protocol=NT1", "--option=client plaintext auth=yes",
            "--option=client ntlmv2 auth=no", "--option=client lanman auth=yes",
            "-c", commands).redirectErrorStream(true).start();
        // Bounds the wait to 60 seconds, so a stuck client fails the test instead of blocking it.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "smbclient hangs");
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String slashes(Path path) {
        // Replaces Windows backslashes so the paths written into the config text carry none; Unix
        // paths pass unchanged.
        return path.toString().replace('\\', '/');
    }

    /** Logs the given accounts in by their passwords and answers their permissions. */
    private static final class PasswordCheck implements SecurityManager {

        /**
         * Keyed by user name; if two accounts share a name, the last one in the list wins.
         */
        private final Map<String, Account> accounts = new HashMap<>();

        PasswordCheck(List<Account> accounts) {
            accounts.forEach(a -> this.accounts.put(a.getUsername(), a));
        }

        @Override
        public Account authenticate(String token) {
            // Token logins always fail here.
            return null;
        }

        @Override
        public Account authenticate(String username, Object credential) {
            Account account = accounts.get(username);
            // Succeeds only for a known user whose credential is a char array matching the salted
            // password; anything else returns null.
            return account != null && credential instanceof char[] password
                && account.passwordMatches(password) ? account : null;
        }

        @Override
        public void processAfterShibbolethLogin(Account account) {
        }

        @Override
        public void logout() {
        }

        @Override
        public boolean hasPermission(MemberInfo node, Permission permission) {
            // Node and AccountInfo checks always deny; only the Account overload below consults
            // grants.
            return false;
        }

        @Override
        public boolean hasPermission(AccountInfo accountInfo, Permission permission) {
            return false;
        }

        @Override
        public boolean hasPermission(Account account, Permission permission) {
            // Answers from the grants stored on the account itself.
            return account.hasPermission(permission);
        }
    }
}
