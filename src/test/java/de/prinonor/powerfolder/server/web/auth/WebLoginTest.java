/*
 * Starts one server per class in a temporary directory and drives its web front end over real
 * HTTP, checking status codes, redirect targets and headers for password and TOTP login, logout,
 * recovery, the request filters, CORS, CSP, WebDAV options, both captcha providers, SAML login and
 * login-as. All tests share that server, so each uses its own usernames, and a test that changes a
 * configuration entry sets it back in a finally block. Sessions pass from one request to the next
 * only through the cookie string that sessionCookie cuts out of a response.
 */
package de.prinonor.powerfolder.server.web.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.account.TotpUtils;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.LoginUtil;

import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Login, logout and the filters in front of every request, over HTTP against the whole server
 * (a new installation: local admins must enroll for two-factor authentication).
 */
class WebLoginTest {

    /**
     * Passed as the content type to server.request so the server reads the body as form
     * parameters.
     */
    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * JUnit fills this static field once, before start runs, and removes the directory after the
     * last test.
     */
    @TempDir
    static Path dir;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // Map.of() adds no settings, unlike the second test class, which turns off
        // mfa.admin.required.
        server = TestServer.start(dir, Map.of());
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** An admin with a TOTP secret; such an admin needs no enrollment. */
    private static Account totpAdmin(String username) {
        // The password is always the username plus "-Secret!1", which the tests repeat when they
        // build login forms; true makes the account an admin.
        Account admin = server.createAccount(username, username + "-Secret!1", true);
        // Setting the token changes only this object; the store call below is what makes the
        // server see it at login.
        admin.setTwoFactorAuthenticationToken(TotpUtils.generateSecret());
        server.db().getAccountDAO().store(admin);
        return admin;
    }

    private static HttpURLConnection post(String path, String cookie, String form)
        throws Exception
    {
        // A null cookie sends the request without a session.
        return server.request("POST", path, cookie, form, FORM);
    }

    private static String enc(String value) {
        // Passwords contain '!', which form encoding must escape: "totp-admin-Secret!1" becomes
        // "totp-admin-Secret%211".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String sessionCookie(HttpURLConnection connection) throws Exception {
        // If the response sets no cookie the map has no entry, get returns null and the assertion
        // fails with "cookies".
        List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
        assertNotNull(cookies, "cookies");
        for (String cookie : cookies) {
            // The name is matched by prefix, and the cookie is cut at the first ';' so only
            // "name=value" is returned, without attributes such as Path, ready to send back as a
            // Cookie header.
            if (cookie.startsWith("JSESSIONID_")) {
                return cookie.substring(0, cookie.indexOf(';'));
            }
        }
        throw new AssertionError("no session cookie in " + cookies);
    }

    /**
     * Sends a request over a plain socket (HttpURLConnection drops Origin and Host) and answers
     * the head of the response.
     */
    private static String raw(String method, String path, String... headers) throws Exception {
        int port = Integer.parseInt(server.url("").substring(server.url("").lastIndexOf(':') + 1));
        try (Socket socket = new Socket("127.0.0.1", port)) {
            StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.1\r\n");
            for (String header : headers) {
                request.append(header).append("\r\n");
            }
            // With Connection: close the server ends the connection after one response, so
            // readAllBytes below returns instead of waiting on a kept-alive socket.
            request.append("Connection: close\r\n\r\n");
            // ISO-8859-1 turns each character into exactly one byte, matching how HTTP header text
            // is read.
            socket.getOutputStream().write(
                request.toString().getBytes(StandardCharsets.ISO_8859_1));
            String response = new String(socket.getInputStream().readAllBytes(),
                StandardCharsets.ISO_8859_1);
            // The blank line ends the head; if none is found the whole response is returned.
            int end = response.indexOf("\r\n\r\n");
            return end < 0 ? response : response.substring(0, end);
        }
    }

    @Test
    void passwordAndTotpLoginThenLogout() throws Exception {
        Account admin = totpAdmin("totp-admin");
        // The hashed phrase is stored now for the recovery step at the end of the test.
        admin.setEncodedRecoveryPhrase(LoginUtil.hashAndSalt("apple banana cherry".toCharArray()));
        server.db().getAccountDAO().store(admin);
        String form = "Username=totp-admin&Password=" + enc("totp-admin-Secret!1");

        // A wrong password is refused with 401 before any code is asked for.
        HttpURLConnection wrongPassword = post("/login", null, "Username=totp-admin&Password=x");
        assertEquals(401, wrongPassword.getResponseCode());

        // The password alone is the first step: the page asks for the code.
        HttpURLConnection firstStep = post("/login", null, form);
        // A right password without Totp answers with a page, not a redirect.
        String page = TestServer.body(firstStep);
        assertTrue(page.contains("name=\"Totp\""), page);
        assertTrue(firstStep.getHeaderField("Location") == null);

        // A malformed code is rejected with 400, distinct from the 401 of a wrong password.
        HttpURLConnection wrongCode = post("/login", null, form + "&Totp=000000x");
        assertEquals(400, wrongCode.getResponseCode());

        // The code comes from the same secret the server holds, so it matches as long as both use
        // the same clock window.
        String code = TotpUtils.currentCode(admin.getTwoFactorAuthenticationToken());
        HttpURLConnection login = post("/login", null, form + "&Totp=" + code);
        assertEquals(302, login.getResponseCode());
        assertTrue(login.getHeaderField("Location").endsWith("/admin/dashboard"),
            login.getHeaderField("Location"));
        String cookie = sessionCookie(login);
        assertEquals(200, server.request("GET", "/admin/dashboard", cookie, null, null)
            .getResponseCode());

        // After logout the same cookie no longer authenticates: the dashboard sends it to
        // /activation like a visitor without a session.
        HttpURLConnection logout = server.request("GET", "/logout", cookie, null, null);
        assertEquals(302, logout.getResponseCode());
        assertTrue(logout.getHeaderField("Location").contains("/login"));
        HttpURLConnection after = server.request("GET", "/admin/dashboard", cookie, null, null);
        assertEquals(302, after.getResponseCode());
        assertTrue(after.getHeaderField("Location").endsWith("/activation"),
            after.getHeaderField("Location"));

        // The two-factor step leads to the recovery, where the phrase turns two-factor off.
        assertTrue(page.contains("href=\"/account/recover?Username=totp-admin\""), page);
        // The recovery page fills the username from the query string into its form.
        String recover = TestServer.body(server.request("GET",
            "/account/recover?Username=totp-admin", null, null, null));
        assertTrue(recover.contains("value=\"totp-admin\""), recover);
        // These field names are lowercase, unlike the login form; '+' stands for the spaces of the
        // phrase.
        assertEquals(200, post("/account/recover", null,
            "username=totp-admin&recoveryPhrase=apple+banana+cherry").getResponseCode());
        // Password alone now gives a redirect instead of the code page, which shows two-factor was
        // turned off.
        assertEquals(302, post("/login", null, form).getResponseCode());
    }

    @Test
    void authenticationGate() throws Exception {
        HttpURLConnection files = server.request("GET", "/files", null, null, null);
        assertEquals(302, files.getResponseCode());
        // The unlicensed server sends every visitor to the activation page.
        assertTrue(files.getHeaderField("Location").endsWith("/activation"),
            files.getHeaderField("Location"));
        // The API answers an anonymous call with 401 instead of redirecting it.
        assertEquals(401, server.request("GET", "/api/accounts", null, null, null)
            .getResponseCode());
        // TRACE is refused with 405 even on a public page.
        assertEquals(405, server.request("TRACE", "/login", null, null, null)
            .getResponseCode());
        // An encoded dot-dot segment is rejected with 400 instead of resolving to /admin/logs.
        assertEquals(400, server.request("GET", "/login/%2e%2e/admin/logs", null, null, null)
            .getResponseCode());

        // A logged-in session posts only with its CSRF token.
        Account admin = totpAdmin("csrf-admin");
        // Password and current code in one post complete the login at once.
        HttpURLConnection login = post("/login", null, "Username=csrf-admin&Password="
            + enc("csrf-admin-Secret!1") + "&Totp="
            + TotpUtils.currentCode(admin.getTwoFactorAuthenticationToken()));
        String cookie = sessionCookie(login);
        // A post on a logged-in session without CSRFToken is refused with 403.
        assertEquals(403, post("/myaccount", cookie, "x=1").getResponseCode());
        // The expected token is read from the server side of the session that this cookie names.
        String csrf = server.csrfToken(cookie);
        // Only the absence of 403 is checked; what /myaccount does with the form is not.
        assertTrue(post("/myaccount", cookie, "CSRFToken=" + enc(csrf)).getResponseCode() != 403);
    }

    @Test
    void twoFactorGateSendsAdminsToEnrollment() throws Exception {
        // This admin has no TOTP secret, so the server treats it as not yet enrolled.
        server.createAccount("plain-admin", "plain-admin-Secret!1", true);
        HttpURLConnection login = post("/login", null,
            "Username=plain-admin&Password=" + enc("plain-admin-Secret!1"));
        // The password login succeeds but goes to enrollment rather than the dashboard.
        assertEquals(302, login.getResponseCode());
        assertTrue(login.getHeaderField("Location").endsWith("/myaccount?mfaRequired=true"));
        String cookie = sessionCookie(login);
        // Admin pages keep redirecting to enrollment, while /myaccount itself answers 200 so
        // enrollment stays reachable.
        HttpURLConnection logs = server.request("GET", "/admin/logs", cookie, null, null);
        assertEquals(302, logs.getResponseCode());
        assertTrue(logs.getHeaderField("Location").endsWith("/myaccount?mfaRequired=true"));
        assertEquals(200, server.request("GET", "/myaccount", cookie, null, null)
            .getResponseCode());
    }

    @Test
    void corsCspAndWebDavOptions() throws Exception {
        // A hand-written HTTP/1.1 request must carry Host itself.
        String host = "Host: 127.0.0.1";
        // A preflight from a private-network origin gets 200 and its own origin echoed back.
        String lan = raw("OPTIONS", "/api/accounts", host, "Origin: http://192.168.1.20:8080",
            "Access-Control-Request-Method: POST");
        assertTrue(lan.startsWith("HTTP/1.1 200"), lan);
        assertTrue(lan.contains("Access-Control-Allow-Origin: http://192.168.1.20:8080"), lan);
        String foreign = raw("OPTIONS", "/api/accounts", host,
            "Origin: https://elsewhere.example", "Access-Control-Request-Method: POST");
        assertTrue(foreign.contains("Access-Control-Allow-Origin: https://localhost"), foreign);
        // The real request, not only the preflight, carries Allow-Credentials.
        String actual = raw("GET", "/api/accounts", host, "Origin: http://192.168.1.20:8080");
        assertTrue(actual.contains("Access-Control-Allow-Credentials: true"), actual);

        HttpURLConnection page = server.request("GET", "/login", null, null, null);
        String csp = page.getHeaderField("Content-Security-Policy");
        assertNotNull(csp, "CSP header");
        assertTrue(csp.contains("'nonce-") && csp.contains("report-uri /csp-report"), csp);
        // Adding 7 skips the seven characters of "'nonce-"; the nonce runs up to the next single
        // quote.
        int start = csp.indexOf("'nonce-") + 7;
        String nonce = csp.substring(start, csp.indexOf('\'', start));
        // The page body must carry the same nonce as the header.
        assertTrue(TestServer.body(page).contains("nonce=\"" + nonce + "\""));

        String agent = "User-Agent: Microsoft-WebDAV-MiniRedir/10.0.19045";
        String dav = raw("OPTIONS", "/", host, agent);
        // OPTIONS on the root advertises WebDAV classes 1 and 2 to this client.
        assertTrue(dav.contains("DAV: 1, 2") && dav.contains("MS-Author-Via: DAV"), dav);
        // The _vti_inf.html probe of this client is answered with 404.
        assertTrue(raw("OPTIONS", "/_vti_inf.html", host, agent).startsWith("HTTP/1.1 404"));
    }

    @Test
    void localCaptchaGuardsTheLogin() throws Exception {
        Account admin = totpAdmin("captcha-admin");
        String form = "Username=captcha-admin&Password=" + enc("captcha-admin-Secret!1");
        // The provider is set back to "none" in finally so later tests log in without a captcha.
        ConfigurationServerEntry.SERVER_CAPTCHA_PROVIDER.setValue(server.controller(), "local");
        try {
            // Without a captcha answer the login fails with 412.
            assertEquals(412, post("/login", null, form).getResponseCode());

            // Fetching the image opens a session holding the answer; the login must reuse its
            // cookie.
            HttpURLConnection image = server.request("GET", "/captcha", null, null, null);
            assertEquals(200, image.getResponseCode());
            assertEquals("image/png", image.getContentType());
            String cookie = sessionCookie(image);
            // The session id is the cookie value after '='; the expected answer is read straight
            // from the server's session.
            HttpSession session = LinkBuilder.sessionById(server.controller(),
                cookie.substring(cookie.indexOf('=') + 1));
            String answer = (String) session.getAttribute(LocalCaptcha.ANSWER_SESSION_KEY);
            Thread.sleep(800); // answers faster than a human are refused
            // Same cookie, right answer and current code together yield the dashboard redirect.
            HttpURLConnection login = post("/login", cookie, form + "&captcha-answer="
                + enc(answer) + "&Totp=" + TotpUtils.currentCode(
                    admin.getTwoFactorAuthenticationToken()));
            assertEquals(302, login.getResponseCode());
            assertTrue(login.getHeaderField("Location").endsWith("/admin/dashboard"));
        } finally {
            ConfigurationServerEntry.SERVER_CAPTCHA_PROVIDER.setValue(server.controller(), "none");
        }
    }

    @Test
    void samlLoginAsksForTheTotpCodeThenLogsIn() throws Exception {
        Account admin = totpAdmin("saml-admin");
        // The persistent ID matches the header sent below, which ties the SAML identity to this
        // account.
        admin.setShibbolethPersistentID("idp!sp!saml-admin");
        server.db().getAccountDAO().store(admin);
        ConfigurationServerEntry.SHIBBOLETH_ENABLED.setValue(server.controller(), true);
        try {
            // Headers can still be set after this call because the request is sent only at
            // getResponseCode.
            HttpURLConnection saml = server.request("GET", "/login/shibboleth", null, null, null);
            saml.setRequestProperty("Shib-Session-ID", "_session1");
            saml.setRequestProperty("persistent-id", "idp!sp!saml-admin");
            saml.setRequestProperty("eppn", "saml-admin");
            // The SAML step ends on /login, where the session waits for the code.
            assertEquals(302, saml.getResponseCode());
            assertTrue(saml.getHeaderField("Location").endsWith("/login"));
            String cookie = sessionCookie(saml);
            String prompt = TestServer.body(server.request("GET", "/login", cookie, null, null));
            // The prompt offers a cancel button for the pending SAML login.
            assertTrue(prompt.contains("name=\"samlTotpCancel\""), prompt);

            // Only the code is posted; the account comes from the session the SAML step opened.
            HttpURLConnection code = post("/login", cookie, "Totp="
                + TotpUtils.currentCode(admin.getTwoFactorAuthenticationToken()));
            assertEquals(302, code.getResponseCode());
            assertTrue(code.getHeaderField("Location").endsWith("/admin/dashboard"),
                code.getHeaderField("Location"));
        } finally {
            ConfigurationServerEntry.SHIBBOLETH_ENABLED.setValue(server.controller(), false);
        }
    }

    @Test
    void loginAsAnotherAdminIsRefusedAndEnds() throws Exception {
        Account admin = totpAdmin("masking-admin");
        Account other = totpAdmin("other-admin");
        HttpURLConnection login = post("/login", null, "Username=masking-admin&Password="
            + enc("masking-admin-Secret!1") + "&Totp="
            + TotpUtils.currentCode(admin.getTwoFactorAuthenticationToken()));
        String cookie = sessionCookie(login);
        // Admin folder access is turned on for this test only and reset in finally.
        ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS.setValue(
            server.controller(), true);
        try {
            // Asking to log in as another admin is refused with 403 and no redirect.
            HttpURLConnection loginAs = server.request("GET", "/login?loginAs=" + other.getOID(),
                cookie, null, null);
            assertEquals(403, loginAs.getResponseCode());
            assertEquals(null, loginAs.getHeaderField("Location"));
            // The first admin's own session keeps working afterwards.
            assertEquals(200, server.request("GET", "/admin/dashboard", cookie, null, null)
                .getResponseCode());
        } finally {
            ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS.setValue(
                server.controller(), false);
        }
    }

    @Test
    void recaptchaLoginAsksTheVerificationService() throws Exception {
        // The java launcher of the running JVM can run a single .java source file directly.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Standard error is merged into standard output so the first line read is the process's
        // announcement.
        Process recaptcha = new ProcessBuilder(java, "stubs/recaptcha/RecaptchaStandIn.java", "0",
            "captcha-secret").redirectErrorStream(true).start();
        try {
            String line = new java.io.BufferedReader(new java.io.InputStreamReader(
                recaptcha.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // That first line must announce where the process listens.
            assertTrue(line != null && line.startsWith("reCAPTCHA stand-in listening on "), line);
            // The verify URL is the last word of that line.
            String verifyUrl = line.substring(line.lastIndexOf(' ') + 1);
            var c = server.controller();
            ConfigurationServerEntry.SERVER_RECAPTCHA_VERIFY_URL.setValue(c, verifyUrl);
            ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SITE_KEY.setValue(c, "site-key");
            ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SECRET_KEY.setValue(c,
                "captcha-secret");
            // The provider is switched on only after the URL and keys are in place.
            ConfigurationServerEntry.SERVER_CAPTCHA_PROVIDER.setValue(c, "recaptcha");
            Account admin = totpAdmin("robot-admin");
            String form = "Username=robot-admin&Password=" + enc("robot-admin-Secret!1")
                + "&Totp=" + TotpUtils.currentCode(admin.getTwoFactorAuthenticationToken());
            // The response "robot" makes the login fail with 412, while "pass-human" is accepted,
            // as decided by the process queried at the verify URL.
            assertEquals(412, post("/login", null, form + "&g-recaptcha-response=robot")
                .getResponseCode());
            HttpURLConnection human = post("/login", null, form
                + "&g-recaptcha-response=pass-human");
            assertEquals(302, human.getResponseCode());
        } finally {
            // Resetting the provider and destroying the process run even when an assertion fails.
            ConfigurationServerEntry.SERVER_CAPTCHA_PROVIDER.setValue(server.controller(), "none");
            recaptcha.destroy();
        }
    }
}
