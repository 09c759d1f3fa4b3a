package de.prinonor.powerfolder.server.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.domain.LoginHistory;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.util.ClientPlatform;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LoginUtil;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Logins through the server's security manager on the whole server (H2): a desktop node logging
 * in by password, token and one-time password through the client-server security service, what a
 * login leaves behind, and the logout.
 */
class ServerSecurityManagerTest {

    @TempDir
    static Path dir;
    private static TestServer server;
    private static ServerSecurityManager security;

    @BeforeAll
    static void startServer() throws Exception {
        server = TestServer.start(dir, Map.of());
        security = ServerSecurityManager.instance(server.controller());
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    private static Member node(String nick) {
        return new MemberInfo(nick, IdGenerator.makeId(), null).getNode(server.controller(), true);
    }

    @Test
    void nodeLogsInByPasswordTokenAndOneTimePasswordAndOut() throws Exception {
        ConfigurationServerEntry.LOGIN_HISTORY_KEEP_HOURS.setValue(server.controller(), 24);
        // An account from before Argon2: its SHA-256 hash is replaced at the next login
        LoginUtil.setArgon2Enabled(false);
        Account nora;
        try {
            nora = server.createAccount("nora", "Nora-Pw1!", false);
        } finally {
            LoginUtil.setArgon2Enabled(true);
        }
        assertTrue(LoginUtil.isLegacyHash(nora.getPassword()));
        Member laptop = node("nora-laptop");
        SecurityService service = ServiceRegistry.getService(server.controller(),
            SecurityService.class);
        MemberSessionDAO sessions = server.db().getSessionDAO();
        ServiceRegistry.setCurrentMember(laptop);
        try {
            assertFalse(service.login("nora", "wrong".toCharArray()));
            assertNull(sessions.getMemberAddress(laptop.getInfo()));

            assertTrue(service.login("nora", "Nora-Pw1!".toCharArray()));
            // The node is bound to the account, the login stamped and the password rehashed
            assertEquals(nora.getOID(), sessions.getMemberAddress(laptop.getInfo()));
            assertEquals(nora, security.accountOf(laptop));
            assertTrue(service.isLoggedIn());
            Account stored = server.db().getAccountDAO().findByOid(nora.getOID());
            assertNotNull(stored.getLastLoginDate());
            assertEquals(laptop.getInfo(), stored.getLastLoginFrom());
            assertFalse(LoginUtil.isLegacyHash(stored.getPassword()));
            assertTrue(stored.passwordMatches("Nora-Pw1!".toCharArray()));
            List<LoginHistory> history = waitForLogins(nora, 1);
            assertEquals(ClientPlatform.DESKTOP.getPlatformName(), history.get(0).getPlatform());
            assertEquals("DATABASE", history.get(0).getAuthMethod());
            assertEquals(laptop.getInfo(), history.get(0).getNodeInfo());

            // A token for this device, and a one-time password
            String token = service.requestToken();
            String otp = service.requestOTP();
            service.logout();
            assertNull(sessions.getMemberAddress(laptop.getInfo()));
            assertNull(security.accountOf(laptop));
            assertFalse(service.isLoggedIn());

            assertTrue(service.login(token));
            assertEquals(nora.getOID(), sessions.getMemberAddress(laptop.getInfo()));
            service.logout();
            // The token is bound to the laptop
            ServiceRegistry.setCurrentMember(node("other-pc"));
            assertFalse(service.login(token));

            assertTrue(service.login(otp));
            assertFalse(service.login(otp), "a one-time password works once");
        } finally {
            ServiceRegistry.setCurrentMember(null);
        }
    }

    private static List<LoginHistory> waitForLogins(Account account, int count)
        throws InterruptedException
    {
        for (int i = 0; i < 100; i++) {
            List<LoginHistory> history = server.db().getLoginHistoryDAO()
                .findLoginHistories(account.getOID(), null, null, 0, 0);
            if (history.size() >= count) {
                return history;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no login history of " + account);
    }
}
