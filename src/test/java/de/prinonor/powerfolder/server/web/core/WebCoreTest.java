/*
 * Runs one TestServer in a temporary directory for the whole class and checks three behaviours of
 * the web core over HTTP. It serves files from the maintenance folder, with conditional GET and a
 * no-content answer for missing branding. It renders the manifest with the base URL taken from
 * forwarded headers. It maps exceptions thrown by servlets to status codes. The server, the admin
 * account and its session cookie are made once in start, shared by every test and released in
 * stop. The exception test adds ThrowingServlet to the running controller, so it relies on
 * servlets being registrable after start.
 */
package de.prinonor.powerfolder.server.web.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.server.invitation.limit.LimitExceededException;
import de.prinonor.powerfolder.util.Translator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Static downloads, the Outlook manifest and the exception mapping over HTTP. */
class WebCoreTest {

    @TempDir
    static Path dir;
    static TestServer server;
    static String cookie;

    @BeforeAll
    static void start() throws Exception {
        // Switches off the admin MFA requirement in config, since the admin below logs in with a
        // password only.
        server = TestServer.start(dir, Map.of("mfa.admin.required", "false"));
        server.createAccount("core-admin", "core-admin-Secret!1", true);
        // The session cookie is reused by get for the exception test; the download and manifest
        // requests go out without it.
        cookie = server.login("core-admin", "core-admin-Secret!1");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void staticDownloadsFromTheConfigFolder() throws Exception {
        // Files under the maintenance folder's local base are served as static content.
        // client_deployment/x is served at /client_deployment/x and resources/branding/x at
        // /branding/x.
        Path base = server.db().getMaintenanceFolderManager().getMaintenanceFolder().getLocalBase();
        Path file = base.resolve("client_deployment/setup.txt");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "installer");
        HttpURLConnection download = server.request("GET", "/client_deployment/setup.txt", null,
            null, null);
        assertEquals(200, download.getResponseCode());
        assertEquals("installer", TestServer.body(download));
        // The first answer's Last-Modified is sent back as If-Modified-Since, so the unchanged
        // file must answer 304.
        String lastModified = download.getHeaderField("Last-Modified");
        HttpURLConnection again = server.request("GET", "/client_deployment/setup.txt", null,
            null, null);
        // The header can still be set after request returns because the connection is only sent
        // when getResponseCode is called.
        again.setRequestProperty("If-Modified-Since", lastModified);
        assertEquals(304, again.getResponseCode());
        // A missing download is a plain 404, unlike missing branding below.
        assertEquals(404, server.request("GET", "/client_deployment/missing.txt", null, null,
            null).getResponseCode());

        Path logo = base.resolve("resources/branding/logo.svg");
        Files.createDirectories(logo.getParent());
        Files.writeString(logo, "<svg/>");
        assertEquals("<svg/>", TestServer.body(server.request("GET", "/branding/logo.svg", null,
            null, null)));
        // Branding that is not there answers no content, so pages fall back to their defaults.
        assertEquals(204, server.request("GET", "/branding/missing.png", null, null, null)
            .getResponseCode());
    }

    @Test
    void outlookManifestCarriesTheForwardedBaseUrl() throws Exception {
        HttpURLConnection manifest = server.request("GET", "/outlook/manifest.xml", null, null,
            null);
        // Set before the body is read, so the headers go out with the request.
        manifest.setRequestProperty("X-Forwarded-Proto", "https");
        manifest.setRequestProperty("X-Forwarded-Host", "cloud.example.org");
        String xml = TestServer.body(manifest);
        assertEquals(200, manifest.getResponseCode(), xml);
        // The ${BASE} placeholder must be replaced by scheme and host from the forwarded headers,
        // not by the server's own address.
        assertTrue(xml.contains("<AppDomain>https://cloud.example.org</AppDomain>"), xml);
        assertTrue(!xml.contains("${BASE}"), xml);
    }

    /** Throws what the request names, as servlets below the filter do. */
    static class ThrowingServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
        {
            // Every request of the test sends throw. Without it getParameter gives null and
            // switching on a null String throws a NullPointerException.
            switch (req.getParameter("throw")) {
                case "security":
                    throw new de.prinonor.powerfolder.security.SecurityException("not yours");
                case "limit":
                    // An anonymous subclass that overrides translatedMessage, so the exception
                    // carries a fixed text without a Translator lookup.
                    throw new LimitExceededException() {
                        @Override
                        public String translatedMessage(Translator translator) {
                            return "Limit of accounts reached";
                        }
                    };
                case "argument":
                    throw new IllegalArgumentException("bad value");
                case "template":
                    // The 404 expected below shows that the mapping looks through the
                    // ServletException to its template cause.
                    throw new ServletException(new ResourceNotFoundException("no.vm"));
                default:
                    throw new IllegalStateException("unexpected");
            }
        }
    }

    @Test
    void exceptionsBecomeHttpStatuses() throws Exception {
        // Registers the servlet on the live controller at /throwing, behind the same filter as the
        // real pages.
        LinkBuilder.forController(server.controller()).addServlet(new ThrowingServlet(),
            "/throwing");
        // The expected mapping is: SecurityException to 403, LimitExceededException to 412,
        // IllegalArgumentException to 400, a missing template to 404, and anything else to 500.
        assertEquals(403, get("/throwing?throw=security"));
        assertEquals(412, get("/throwing?throw=limit"));
        assertEquals(400, get("/throwing?throw=argument"));
        assertEquals(404, get("/throwing?throw=template"));
        assertEquals(500, get("/throwing?throw=other"));
    }

    /**
     * Sends the admin's cookie so the request passes login and reaches the servlet; only the
     * status code is returned.
     */
    private static int get(String path) throws Exception {
        return server.request("GET", path, cookie, null, null).getResponseCode();
    }
}
