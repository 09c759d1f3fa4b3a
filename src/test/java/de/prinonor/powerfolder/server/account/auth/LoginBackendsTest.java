/*
 * Runs whole logins through ServerSecurityManager on one server started for the class. The server
 * gets a temp directory, the test LDAP directory written into its settings, and a RADIUS server on
 * the loopback address. Each test switches the back-end through settings on the shared controller,
 * and the after-each hook removes those settings so the next test starts from the default chain.
 * Accounts are created in or stored to the server database, which the password, token and one-time
 * password logins then read.
 */
package de.prinonor.powerfolder.server.account.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tinyradius.util.RadiusServer;

/**
 * Password, token and one-time password logins through the server's security manager with the
 * back-end its settings choose: LDAP in the authenticator chain (UnboundID's in-memory directory
 * with the test LDIF, configured in the server config), RADIUS (tinyradius's server on localhost)
 * and the database without password check. The whole server on H2.
 */
class LoginBackendsTest {

    /**
     * The RADIUS server gives this secret to every client, and the same value is set in the
     * server's RADIUS settings.
     */
    private static final String RADIUS_SECRET = "testing123";

    @TempDir
    static Path dir;
    private static TestDirectory directory;
    private static RadiusServer radius;
    private static int radiusPort;
    private static TestServer server;
    private static ServerSecurityManager security;

    @BeforeAll
    static void start() throws Exception {
        directory = new TestDirectory();
        // Binding port 0 lets the system pick a free UDP port; the socket is closed so the RADIUS
        // server can take it.
        try (DatagramSocket free = new DatagramSocket(0)) {
            radiusPort = free.getLocalPort();
        }
        // The RADIUS server knows one user, carol; for any other name it returns no password.
        radius = new RadiusServer() {
            @Override
            public String getSharedSecret(InetSocketAddress client) {
                return RADIUS_SECRET;
            }

            @Override
            public String getUserPassword(String userName) {
                return "carol".equals(userName) ? "Radius-Pw1" : null;
            }
        };
        radius.setListenAddress(InetAddress.getLoopbackAddress());
        radius.setAuthPort(radiusPort);
        // Listens for authentication only, not accounting.
        radius.start(true, false);

        // The directory as the first LDAP configuration of the server config
        Properties ldap = new Properties();
        directory.configuration(ldap);
        Map<String, String> settings = new HashMap<>();
        // The properties are copied into a string map because the server start takes its settings
        // in that form.
        ldap.stringPropertyNames().forEach(key -> settings.put(key, ldap.getProperty(key)));
        server = TestServer.start(dir, settings);
        security = ServerSecurityManager.instance(server.controller());
    }

    @AfterAll
    static void stop() {
        server.close();
        radius.stop();
        directory.stop();
    }

    @AfterEach
    void defaultBackend() {
        // Each test sets some of these three on the shared controller; removing them restores the
        // default back-end.
        Controller controller = server.controller();
        ConfigurationServerEntry.AUTHENTICATOR_CHAIN.removeValue(controller);
        ConfigurationServerEntry.RADIUS_SERVER.removeValue(controller);
        ConfigurationEntry.SERVER_CONNECT_NO_PASSWORD_ALLOWED.removeValue(controller);
    }

    @Test
    void directoryUserLogsInByPasswordAndByTokenWhileTheDirectoryFindsIt() {
        Controller controller = server.controller();
        // LDAP first, then the database.
        ConfigurationServerEntry.AUTHENTICATOR_CHAIN.setValue(controller, "ldap,database");
        Account alice = security.authenticate("alice", "Wonder1and!".toCharArray());
        assertTrue(alice.authByLDAP());
        assertEquals("uid=alice,ou=people," + TestDirectory.BASE, alice.getLdapDN());
        assertEquals("alice@example.org", alice.getEmail());
        // The directory login stores the account in the database with its DN and e-mail.
        assertEquals(alice, server.db().getAccountDAO().findByUsername("alice"));
        assertThrows(AuthenticationFailedException.class,
            () -> security.authenticate("alice", "wonder1and!".toCharArray()));
        // The database stays in the chain for its own accounts
        server.createAccount("dan", "Dan-Pw1!", false);
        assertNotNull(security.authenticate("dan", "Dan-Pw1!".toCharArray()));

        // A 60-second token; only its secret, returned by generateSecret, is sent at login.
        Token token = Token.newAccessToken(60_000, alice.createInfo(), null);
        String secret = token.generateSecret();
        server.db().getTokenDAO().store(token);
        assertEquals(alice, security.authenticate(secret));
        // A token of a user the directory's search no longer finds is refused
        LDAPConfiguration config = PowerFolderServerPlugin.getInstance(controller)
            .getLdapConfiguration(0);
        String expression = config.getSearchExpression();
        // Requiring title=Boss makes the search miss alice, so her token is refused; the finally
        // block restores the expression because the server and its configuration outlive this
        // test.
        config.setSearchExpression("(&(objectClass=inetOrgPerson)(uid=$username)(title=Boss))");
        try {
            assertThrows(AuthenticationFailedException.class, () -> security.authenticate(secret));
        } finally {
            config.setSearchExpression(expression);
        }
    }

    @Test
    void radiusUserLogsInByPasswordAndOneTimePassword() {
        Controller controller = server.controller();
        // Setting a RADIUS server with no chain puts RADIUS in the database's place, so carol is
        // checked by RADIUS over PAP.
        ConfigurationServerEntry.RADIUS_SERVER.setValue(controller, "127.0.0.1:" + radiusPort);
        ConfigurationServerEntry.RADIUS_SHARED_SECRECT.setValue(controller, RADIUS_SECRET);
        ConfigurationServerEntry.RADIUS_METHOD.setValue(controller, "PAP");
        Account carol = security.authenticate("carol", "Radius-Pw1".toCharArray());
        assertTrue(carol.authByRADIUS());
        assertThrows(AuthenticationFailedException.class,
            () -> security.authenticate("carol", "radius-pw1".toCharArray()));

        // The one-time password is stored with the account and then works once; the second login
        // with it fails.
        String otp = carol.generateAndSetOTP();
        server.db().getAccountDAO().store(carol);
        assertEquals(carol, security.authenticate(otp));
        assertThrows(AuthenticationFailedException.class, () -> security.authenticate(otp));
    }

    @Test
    void withoutPasswordCheckOnlyAdminsNeedTheirPassword() {
        // Without password check, erin gets in with any password, while boss, created with true,
        // still needs the stored one.
        ConfigurationEntry.SERVER_CONNECT_NO_PASSWORD_ALLOWED.setValue(server.controller(), "true");
        Account erin = server.createAccount("erin", "Erin-Pw1!", false);
        server.createAccount("boss", "Boss-Pw1!", true);
        assertEquals(erin, security.authenticate("erin", "anything".toCharArray()));
        assertNotNull(security.authenticate("boss", "Boss-Pw1!".toCharArray()));
        assertThrows(AuthenticationFailedException.class,
            () -> security.authenticate("boss", "anything".toCharArray()));
    }
}
