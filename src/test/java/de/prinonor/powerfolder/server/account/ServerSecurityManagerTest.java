/*
 * Starts one TestServer for the whole class and tests ServerSecurityManager through it. The tests
 * cover node logins over SecurityService, throttling with an injected clock, permission decisions
 * that depend on configuration entries, the login hook, account contexts, and organization mails
 * through a local GreenMail SMTP server. The server, its database and the security manager are
 * static and shared by all tests. Each test therefore uses its own account names and puts back any
 * configuration value or clock it changes in a finally block, so the order of the tests does not
 * matter.
 */
package de.prinonor.powerfolder.server.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.LoginHistory;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.AllFoldersAdminPermission;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.util.ClientPlatform;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.server.web.services.ServerOrganizationService;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LoginUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's security manager on the whole server (H2): a desktop node logging in by password,
 * token and one-time password through the client-server security service, what a login leaves
 * behind, the logout; login throttling, permission decisions, the login hook, work run as an
 * account, the organization change mails (GreenMail) and the OAuth credentials of an account.
 */
class ServerSecurityManagerTest {

    /**
     * A static TempDir lives for the whole class and holds the shared server's data.
     */
    @TempDir
    static Path dir;
    /**
     * Started once before all tests and closed after them; every test works on its database.
     */
    private static TestServer server;
    private static ServerSecurityManager security;

    @BeforeAll
    static void startServer() throws Exception {
        server = TestServer.start(dir, Map.of());
        // Fetched once for the server's controller; tests set its clock field directly.
        security = ServerSecurityManager.instance(server.controller());
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    /**
     * Each call makes a new random node id, so every nick stands for a distinct device.
     */
    private static Member node(String nick) {
        return new MemberInfo(nick, IdGenerator.makeId(), null).getNode(server.controller(), true);
    }

    @Test
    void nodeLogsInByPasswordTokenAndOneTimePasswordAndOut() throws Exception {
        // Login history must be kept for the history checks further down.
        ConfigurationServerEntry.LOGIN_HISTORY_KEEP_HOURS.setValue(server.controller(), 24);
        // An account from before Argon2: its SHA-256 hash is replaced at the next login
        LoginUtil.setArgon2Enabled(false);
        Account nora;
        try {
            nora = server.createAccount("nora", "Nora-Pw1!", false);
        } finally {
            LoginUtil.setArgon2Enabled(true);
        }
        // Confirms that the stored hash is the old kind before the first login.
        assertTrue(LoginUtil.isLegacyHash(nora.getPassword()));
        Member laptop = node("nora-laptop");
        SecurityService service = ServiceRegistry.getService(server.controller(),
            SecurityService.class);
        MemberSessionDAO sessions = server.db().getSessionDAO();
        // Service calls act for the current member set here, and finally clears it so that later
        // tests do not inherit the node.
        ServiceRegistry.setCurrentMember(laptop);
        try {
            // A wrong password makes the service return false rather than throw, and it binds no
            // session.
            assertFalse(service.login("nora", "wrong".toCharArray()));
            assertNull(sessions.findActiveAccountOID(laptop.getInfo()));

            assertTrue(service.login("nora", "Nora-Pw1!".toCharArray()));
            // The node is bound to the account, the login stamped and the password rehashed
            assertEquals(nora.getOID(), sessions.findActiveAccountOID(laptop.getInfo()));
            assertEquals(nora, security.accountOf(laptop));
            assertTrue(service.isLoggedIn());
            assertTrue(security.hasPermission(laptop.getInfo(), FolderCreatePermission.INSTANCE));
            Account stored = server.db().getAccountDAO().findByOid(nora.getOID());
            assertNotNull(stored.getLastLoginDate());
            assertEquals(laptop.getInfo(), stored.getLastLoginFrom());
            // The login replaced the legacy hash with a new one that still matches the same
            // password.
            assertFalse(LoginUtil.isLegacyHash(stored.getPassword()));
            assertTrue(stored.passwordMatches("Nora-Pw1!".toCharArray()));
            // The history entry may appear only later, so it is polled for.
            List<LoginHistory> history = waitForLogins(nora, 1);
            assertEquals(ClientPlatform.DESKTOP.getPlatformName(), history.get(0).getPlatform());
            assertEquals("DATABASE", history.get(0).getAuthMethod());
            assertEquals(laptop.getInfo(), history.get(0).getNodeInfo());

            // A token for this device, and a one-time password
            String token = service.requestToken();
            String otp = service.requestOTP();
            // Logout unbinds the node from the account and takes away the permissions the login
            // gave it.
            service.logout();
            assertNull(sessions.findActiveAccountOID(laptop.getInfo()));
            assertNull(security.accountOf(laptop));
            assertFalse(service.isLoggedIn());
            assertFalse(security.hasPermission(laptop.getInfo(), FolderCreatePermission.INSTANCE));

            // The token logs the same node back in without a password.
            assertTrue(service.login(token));
            assertEquals(nora.getOID(), sessions.findActiveAccountOID(laptop.getInfo()));
            service.logout();
            // The token is bound to the laptop
            ServiceRegistry.setCurrentMember(node("other-pc"));
            assertFalse(service.login(token));

            // The one-time password, e.g. from the browser the client opened
            ServiceRegistry.setCurrentMember(null);
            // With no current member set, the one-time password still logs in.
            assertTrue(service.login(otp));
            assertFalse(service.login(otp), "a one-time password works once");
        } finally {
            ServiceRegistry.setCurrentMember(null);
        }
    }

    @Test
    void repeatedWrongPasswordsBlockTheLoginForAWhile() {
        server.createAccount("tom", "Tom-Pw1!", false);
        // The threshold is read from the configuration, so the loop follows whatever the server
        // uses.
        int threshold = ConfigurationServerEntry.SECURITY_LOGIN_THROTTLE_ACCOUNT
            .getValueInt(server.controller());
        AtomicLong now = new AtomicLong(System.currentTimeMillis());
        // Swapping the manager's clock lets the block be waited out without sleeping; finally puts
        // back the real clock for the other tests.
        security.clock = now::get;
        try {
            for (int i = 0; i < threshold; i++) {
                // Unlike service.login, authenticate throws on a wrong password.
                assertThrows(AuthenticationFailedException.class,
                    () -> security.authenticate("tom", "wrong".toCharArray()));
            }
            // Even the right password is refused while blocked
            assertThrows(AuthenticationFailedException.class,
                () -> security.authenticate("tom", "Tom-Pw1!".toCharArray()));
            // A minute later the block has run out and the right password is accepted again.
            now.addAndGet(60_000);
            assertNotNull(security.authenticate("tom", "Tom-Pw1!".toCharArray()));
        } finally {
            security.clock = System::currentTimeMillis;
        }
    }

    @Test
    void permissionsFollowTheServerRulesForAdminsAndOrganizationAdmins() {
        Controller controller = server.controller();
        DAOProvider db = server.db();
        // The maintenance folder's id comes from the configuration, so this is the folder the
        // server treats as its own.
        FolderInfo maintenance = FolderInfoFactory.newTopFolder(
            ConfigurationServerEntry.MAINTENANCE_FOLDER_ID.getValue(controller), "Maintenance");
        FolderInfo docs = FolderInfoFactory.newTopFolder("Docs");
        Account admin = server.createAccount("admin2", "Admin2-Pw!", true);
        Account user = server.createAccount("user2", "User2-Pw!", false);

        // Acme owns the Docs folder and the Team group, while Foreign belongs to no organization.
        Organization acme = new Organization();
        acme.setName("Acme");
        db.getOrganizationDAO().store(acme);
        FolderSettings docsSettings = new FolderSettings(docs);
        docsSettings.setOrganizationOID(acme.getOID());
        db.getFolderSettingsDAO().store(docsSettings);
        Group team = new Group("Team");
        team.setOrganizationOID(acme.getOID());
        Group foreign = new Group("Foreign");
        db.getGroupDAO().store(team, foreign);
        // The organization admin is stored with its OrganizationAdminPermission and no password,
        // since it never logs in.
        Account acmeAdmin = new Account();
        acmeAdmin.setUsername("acme-admin");
        acmeAdmin.setOrganizationOID(acme.getOID());
        acmeAdmin.grant(new OrganizationAdminPermission(acme));
        db.getAccountDAO().store(acmeAdmin);

        // Decided on the stored accounts
        AccountInfo root = admin.createInfo();
        AccountInfo orgAdmin = acmeAdmin.createInfo();
        AccountInfo other = user.createInfo();
        try {
            // Server admins: the maintenance folder and deleting, other folders only if allowed
            assertTrue(security.hasPermission(root, FolderPermission.admin(maintenance)));
            assertTrue(security.hasPermission(root, FolderPermission.delete(docs)));
            // Without the admin folder access setting, a server admin may delete Docs but may not
            // read it.
            assertFalse(security.hasPermission(root, FolderPermission.read(docs)));
            ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS.setValue(
                controller, true);
            assertTrue(security.hasPermission(root, FolderPermission.read(docs)));

            // Organization admins: groups and (if allowed) folders of their organization
            assertTrue(security.hasPermission(orgAdmin, new GroupAdminPermission(team)));
            assertFalse(security.hasPermission(orgAdmin, new GroupAdminPermission(foreign)));
            assertTrue(security.hasPermission(orgAdmin, FolderPermission.delete(docs)));
            // Like a server admin, an organization admin may delete the organization's folder but
            // may not read it until folder access is allowed.
            assertFalse(security.hasPermission(orgAdmin, FolderPermission.read(docs)));
            ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS.setValue(
                controller, true);
            // Folder access gives admin rights on the organization's folder but not ownership.
            assertTrue(security.hasPermission(orgAdmin, FolderPermission.admin(docs)));
            assertFalse(security.hasPermission(orgAdmin, FolderPermission.owner(docs)));
            // A folder with no stored organization stays out of reach.
            assertFalse(security.hasPermission(orgAdmin,
                FolderPermission.read(FolderInfoFactory.newTopFolder("Elsewhere"))));

            // Other accounts may create folders unless the permissions are strict
            assertTrue(security.hasPermission(other, FolderCreatePermission.INSTANCE));
            assertFalse(security.hasPermission(other, FolderPermission.read(docs)));
            // This entry takes a string, unlike the boolean server entries above.
            ConfigurationEntry.SECURITY_PERMISSIONS_STRICT.setValue(controller, "true");
            assertFalse(security.hasPermission(other, FolderCreatePermission.INSTANCE));
        } finally {
            // removeValue returns each entry to its default so that later tests see the defaults.
            ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS.removeValue(
                controller);
            ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS.removeValue(
                controller);
            ConfigurationEntry.SECURITY_PERMISSIONS_STRICT.removeValue(controller);
        }
    }

    @Test
    void loginHookCallsTheUrlOrRunsAScriptOnlyFromASafePlace() throws Exception {
        Controller controller = server.controller();
        server.createAccount("hugo", "Hugo-Pw1!", false);
        List<String> calls = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port on loopback, and the handler records each raw
        // query string.
        HttpServer hookServer = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        hookServer.createContext("/hook", exchange -> {
            calls.add(exchange.getRequestURI().getRawQuery());
            // The length 2 matches the two bytes of "ok" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        hookServer.start();
        Path safeDir = Files.createDirectories(Paths.get("target", "login-hook").toAbsolutePath());
        Path out = safeDir.resolve("out.txt");
        Files.deleteIfExists(out);
        // The script writes its arguments into out, so the file shows whether it ran and with
        // what.
        String script = "#!/bin/sh\necho \"$@\" > " + out + "\n";
        try {
            // Set so that the hook's effects can be checked right after authenticate returns.
            ConfigurationServerEntry.LOGIN_SCRIPT_WAIT.setValue(controller, true);
            ConfigurationServerEntry.LOGIN_SCRIPT.setValue(controller,
                "http://127.0.0.1:" + hookServer.getAddress().getPort() + "/hook");
            assertNotNull(security.authenticate("hugo", "Hugo-Pw1!".toCharArray()));
            // The URL hook gets the action, the username and firstLogin as query parameters, and
            // hugo had not logged in before.
            assertEquals(List.of("action=login&Username=hugo&firstLogin=true"), calls);

            // A script in a temp directory could be swapped by others: not run
            Path unsafe = dir.resolve("hook.sh");
            Files.writeString(unsafe, script);
            Files.setPosixFilePermissions(unsafe, PosixFilePermissions.fromString("rwxr-xr-x"));
            ConfigurationServerEntry.LOGIN_SCRIPT.setValue(controller, unsafe.toString());
            // The login still succeeds; only the script is skipped, and out is never written.
            assertNotNull(security.authenticate("hugo", "Hugo-Pw1!".toCharArray()));
            assertFalse(Files.exists(out));

            // Only a service running as root may run a script it could itself change
            assumeTrue("root".equals(System.getProperty("user.name")));
            Path safe = safeDir.resolve("hook.sh");
            Files.writeString(safe, script);
            Files.setPosixFilePermissions(safe, PosixFilePermissions.fromString("rwxr-xr-x"));
            // If the build directory itself fails the guard, the script is moved into a fresh
            // directory under root's home.
            if (ExecutablePathGuard.findExecutableInTempDir(List.of(safe.toString())) != null) {
                // The build directory lies where others can write: root's own home is safe
                safe = Files.createTempDirectory(Paths.get("/root"), "login-hook").resolve("hook.sh");
                Files.writeString(safe, script);
                Files.setPosixFilePermissions(safe, PosixFilePermissions.fromString("rwxr-xr-x"));
            }
            // The words after the path are passed to the script before the hook's own arguments.
            ConfigurationServerEntry.LOGIN_SCRIPT.setValue(controller, safe + " -v");
            assertNotNull(security.authenticate("hugo", "Hugo-Pw1!".toCharArray()));
            // The configured -v comes first, then the arguments the hook adds, ending in false now
            // that hugo has logged in before.
            assertEquals("-v login hugo - false", Files.readString(out).trim());
        } finally {
            ConfigurationServerEntry.LOGIN_SCRIPT.removeValue(controller);
            ConfigurationServerEntry.LOGIN_SCRIPT_WAIT.removeValue(controller);
            hookServer.stop(0);
        }
    }

    @Test
    void workRunsAsTheGivenAccount() {
        Controller controller = server.controller();
        Account ada = new Account("oid-ada", "ada");
        AtomicReference<Account> seen = new AtomicReference<>();
        // The runnable sets the given account as current for the run and clears it afterwards, as
        // checked below.
        new AccountContextRunnable(ada,
            () -> seen.set(ServerSecurityManager.currentAccount(controller))).run();
        assertSame(ada, seen.get());
        assertNull(ServerSecurityManager.currentAccount(controller));

        // Nested: the server's own account, then the outer account again
        Account after = AccountContextRunnable.runAsAccount(ada, () -> {
            Account system = AccountContextRunnable.runAsServerAccount(controller,
                () -> ServerSecurityManager.currentAccount(controller));
            assertSame(security.systemAccountOf(), system);
            // The server's own account holds the admin permission on all folders.
            assertTrue(security.hasPermission(system, AllFoldersAdminPermission.INSTANCE));
            return ServerSecurityManager.currentAccount(controller);
        });
        assertSame(ada, after);
        assertNull(ServerSecurityManager.currentAccount(controller));
    }

    @Test
    void organizationChangesAreMailedUnlessAnAdminMadeThem() throws Exception {
        Controller controller = server.controller();
        // A dynamic port avoids clashes with anything already listening.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try {
            ConfigurationServerEntry.MAIL_SMTP_HOST.setValue(controller,
                "127.0.0.1:" + smtp.getSmtp().getPort());
            ConfigurationServerEntry.MAIL_DEFAULT_FROM_EMAIL.setValue(controller,
                "server@mail.example");
            // reloadSettings makes the sender pick up the host and the address just set.
            MailSender.getInstance(controller).reloadSettings();
            OrganizationChangeNotifier notifier = new OrganizationChangeNotifier(controller);
            Account reseller = new Account("oid-rita", "rita");
            Account admin = new Account("oid-root", "root");
            admin.grant(AdminPermission.INSTANCE);
            Organization beta = new Organization();
            beta.setName("Beta");
            beta.setMaxUsers(5);

            // Off by default
            notifier.notifyOrganizationCreated(reseller, beta);
            ConfigurationServerEntry.ORGANIZATION_CHANGES_SEND_MAIL.setValue(controller, true);
            // With mail on, changes made by a server admin are not mailed, and neither is this
            // max-users notice with a null count, so still no mail arrives.
            notifier.notifyOrganizationCreated(admin, beta);
            notifier.notifyMaxUsersChanged(reseller, beta, 5, null);
            assertEquals(0, smtp.getReceivedMessages().length);

            notifier.notifyOrganizationCreated(reseller, beta);
            // The reseller raises the users through the organization service
            server.db().getOrganizationDAO().store(beta);
            reseller.grant(new OrganizationAdminPermission(beta));
            ServerOrganizationService organizations = new ServerOrganizationService(controller);
            // Runs as rita, a non-admin, so the user count change made through the service is
            // mailed.
            AccountContextRunnable.runAsAccount(reseller, () -> {
                organizations.changeMaxUsers(beta.getOID(), 5, 8);
                return null;
            });
            notifier.notifyCancelled(beta, null,
                CancellationReason.parse("price_too_high", "too much", true));
            MimeMessage[] mails = smtp.getReceivedMessages();
            // Three mails arrive in order: the creation, the user count change and the
            // cancellation.
            assertEquals(3, mails.length);
            assertEquals("rita created the organization Beta", mails[0].getSubject());
            assertEquals("server@mail.example",
                ((InternetAddress) mails[0].getAllRecipients()[0]).getAddress());
            String created = (String) mails[0].getContent();
            assertTrue(created.contains("Organization: Beta"), created);
            assertTrue(created.contains("Changed by: rita"), created);
            assertTrue(created.contains("The organization was created."), created);
            assertTrue(((String) mails[1].getContent()).contains(
                "The number of users changed to 8 (was 5)."));
            String cancelled = (String) mails[2].getContent();
            // The code price_too_high is shown as "Too expensive", with the free text in brackets
            // after it.
            assertTrue(cancelled.contains("Reason: Too expensive (too much)"), cancelled);
        } finally {
            ConfigurationServerEntry.ORGANIZATION_CHANGES_SEND_MAIL.removeValue(controller);
            smtp.stop();
        }
    }

    /**
     * Polls the login history through TestServer.await until it holds at least count entries, and
     * fails the test if it still falls short.
     */
    private static List<LoginHistory> waitForLogins(Account account, int count)
        throws Exception
    {
        List<LoginHistory> history = TestServer.await(() -> server.db().getLoginHistoryDAO()
            .findLoginHistories(account.getOID(), null, null, 0, 0), h -> h.size() >= count);
        if (history.size() < count) {
            throw new AssertionError("no login history of " + account);
        }
        return history;
    }
}
