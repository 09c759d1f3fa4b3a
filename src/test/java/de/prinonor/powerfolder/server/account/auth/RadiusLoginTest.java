/*
 * Starts a tinyradius RadiusServer on a free loopback port and checks RadiusLoginSource against it
 * for each RADIUS method setting. The server answers every client with one shared secret and knows
 * a password for a single user only. It is started once before all tests of the class and stopped
 * after them. Each test builds its login source from a fresh Controller whose settings point at
 * that server, so no state passes between login sources.
 */
package de.prinonor.powerfolder.server.account.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tinyradius.util.RadiusServer;

/**
 * The RADIUS login source against tinyradius's own RadiusServer on localhost, with PAP and CHAP.
 */
class RadiusLoginTest {

    /**
     * The server's getSharedSecret and the client's RADIUS_SHARED_SECRECT setting both use this
     * value, so requests and replies are authenticated with the same secret.
     */
    private static final String SECRET = "testing123";
    private static RadiusServer server;
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        // Binding to port 0 lets the system choose a free UDP port; the socket is closed at once
        // so the RADIUS server can bind that port itself.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        server = new RadiusServer() {
            @Override
            public String getSharedSecret(InetSocketAddress client) {
                return SECRET;
            }

            @Override
            public String getUserPassword(String userName) {
                // Any other name gets null, which the server answers with a reject; "dave" relies
                // on this.
                return "carol".equals(userName) ? "Radius-Pw1" : null;
            }
        };
        server.setListenAddress(InetAddress.getLoopbackAddress());
        server.setAuthPort(port);
        // The first flag starts the authentication listener and the second leaves accounting off;
        // only the auth port is set above.
        server.start(true, false);
        // The listener runs on its own thread, so this pause gives it time to bind before the
        // first request.
        Thread.sleep(200);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private static RadiusLoginSource source(String method) {
        Controller controller = new Controller();
        ConfigurationServerEntry.RADIUS_SERVER.setValue(controller, "127.0.0.1:" + port);
        ConfigurationServerEntry.RADIUS_SHARED_SECRECT.setValue(controller, SECRET);
        ConfigurationServerEntry.RADIUS_METHOD.setValue(controller, method);
        return new RadiusLoginSource(controller);
    }

    @Test
    void serverAcceptsOnlyTheRightPassword() {
        // The same three checks must hold for every method name, and the method is passed as the
        // assertion message so a failure names it.
        for (String method : new String[]{"PAP", "CHAP", "PEAP"}) {
            RadiusLoginSource source = source(method);
            assertTrue(source.checkCredentials("carol", "Radius-Pw1".toCharArray()), method);
            // Only the case differs from the right password, so this shows the comparison is
            // case-sensitive.
            assertFalse(source.checkCredentials("carol", "radius-pw1".toCharArray()), method);
            assertFalse(source.checkCredentials("dave", "Radius-Pw1".toCharArray()), method);
        }
    }

    @Test
    void methodSettingFallsBackToPeap() {
        // " chap" still resolves to CHAP, so the setting is trimmed and read without regard to
        // case; an empty or unknown name such as EAP-TTLS gives PEAP.
        assertEquals(RadiusLoginSource.RadiusMethod.CHAP,
            RadiusLoginSource.RadiusMethod.fromSetting(" chap"));
        assertEquals(RadiusLoginSource.RadiusMethod.PEAP,
            RadiusLoginSource.RadiusMethod.fromSetting(""));
        assertEquals(RadiusLoginSource.RadiusMethod.PEAP,
            RadiusLoginSource.RadiusMethod.fromSetting("EAP-TTLS"));
    }
}
