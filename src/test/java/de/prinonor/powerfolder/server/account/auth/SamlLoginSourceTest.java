/*
 * Checks which request values SamlLoginSource takes for the session id, persistent id, e-mail and
 * eppn, and that its enabled state follows the SHIBBOLETH_ENABLED setting. Requests are dynamic
 * proxies of HttpServletRequest built over two maps, one for attributes and one for headers. The
 * e-mail lookup is run twice: first under its usual name, then after a custom header name is
 * configured.
 */
package de.prinonor.powerfolder.server.account.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * What the sign-in service in front of the server hands over: request attributes (AJP) or
 * headers, under the configured or the usual names, several values separated by ';'.
 */
class SamlLoginSourceTest {

    private static HttpServletRequest request(Map<String, String> attributes,
        Map<String, String> headers)
    {
        // getAttribute and getHeader look up their maps, getRemoteAddr gives the loopback address,
        // and every other method returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(
            SamlLoginSourceTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "getAttribute" -> attributes.get((String) args[0]);
                case "getHeader" -> headers.get((String) args[0]);
                case "getRemoteAddr" -> "127.0.0.1";
                default -> null;
            });
    }

    @Test
    void attributesComeFromTheSignInService() {
        Controller controller = new Controller();
        SamlLoginSource source = new SamlLoginSource(controller);
        // The source is built before the setting is changed and still reports the change, so
        // isEnabled reads the setting on each call rather than at construction.
        assertFalse(source.isEnabled());
        ConfigurationServerEntry.SHIBBOLETH_ENABLED.setValue(controller, true);
        assertTrue(source.isEnabled());

        // Session and persistent ids are given only as attributes and mail and eppn only as
        // headers, so passing all four shows that both sources are searched.
        HttpServletRequest request = request(
            Map.of("Shib-Session-ID", "_a1b2", "persistent-id", "idp!sp!xyz"),
            Map.of("mail", "Alice@Example.org;alice@other.org", "eppn", "alice@example.org"));
        assertEquals("_a1b2", source.getSessionId(request));
        assertEquals("idp!sp!xyz", source.getPersistentId(request));
        assertEquals("Alice@Example.org", source.getEmail(request));
        assertEquals("alice@example.org", source.getEppn(request));

        // Names set in the settings
        ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_MAIL.setValue(controller, "X-Mail");
        // Once X-Mail is configured the "mail" header is no longer read, so the same request now
        // has no e-mail.
        assertNull(source.getEmail(request));
        assertEquals("bob@example.org",
            source.getEmail(request(Map.of(), Map.of("X-Mail", " bob@example.org "))));
    }
}
