/*
 * One TestServer is started for the whole class, with admin two-factor login off and its mail sent
 * to a GreenMail SMTP server on a free port. The static fields hold both servers and a logged-in
 * admin session that every test shares. Each test drives a page through server.request and checks
 * the result twice: in the HTTP response and in the stored state read back through server.db().
 * Tests that switch a server setting on (registration, captcha provider, payment key) set it back
 * in a finally block, because later tests run against the same server.
 */
package de.prinonor.powerfolder.server.web.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.util.LoginUtil;

import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The account pages over HTTP against the whole server, mails through GreenMail. */
class AccountPagesTest {

    /**
     * Content type of every POST body below, each built as a name=value query string.
     */
    private static final String FORM = "application/x-www-form-urlencoded";

    @TempDir
    static Path dir;
    static GreenMail smtp;
    static TestServer server;
    static String adminCookie;
    static Account admin;

    @BeforeAll
    static void start() throws Exception {
        // A dynamic port avoids clashing with a fixed SMTP port; the chosen port reaches the
        // server in "mail.smtp.host" as host:port.
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        server = TestServer.start(dir, Map.of("mfa.admin.required", "false",
            "mail.smtp.host", "127.0.0.1:" + smtp.getSmtp().getPort(),
            "mail.default.from.email", "server@mail.example"));
        // The admin Account object is kept only for its OID; tests read the stored state again
        // with findByOid rather than trusting this object.
        admin = server.createAccount("page-admin", "page-admin-Secret!1", true);
        adminCookie = server.login("page-admin", "page-admin-Secret!1");
    }

    @AfterAll
    static void stop() {
        // The web server is closed before the SMTP server it sends mail to.
        server.close();
        smtp.stop();
    }

    /**
     * Encodes a value for a query string or form body, e.g. "a@b" becomes "a%40b".
     */
    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Test
    void passwordRecoveryMailsAResetLink() throws Exception {
        Account user = server.createAccount("forgetful", "forgetful-Secret!1", false);
        user.addEmail("forgetful@mail.example");
        // The address is added after creation and the account stored again, so the recovery has
        // somewhere to send the mail.
        server.db().getAccountDAO().store(user);
        // No session cookie: recovery is asked for anonymously with just the Username form field.
        HttpURLConnection recover = server.request("POST", "/recover", null,
            "Username=forgetful", FORM);
        assertEquals(302, recover.getResponseCode());
        assertTrue(recover.getHeaderField("Location").contains("/login?error="));
        // Even on success the message comes back in the login page's error parameter; decoded, it
        // must read "has been sent." with its {0} placeholder filled in.
        String told = URLDecoder.decode(recover.getHeaderField("Location"), StandardCharsets.UTF_8);
        assertTrue(told.contains("has been sent.") && !told.contains("{0}"), told);
        // Waits up to 10000 ms for at least one mail to arrive.
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("forgetful@mail.example", mail.getAllRecipients()[0].toString());
        String text = GreenMailUtil.getBody(mail);
        // The mail must carry the absolute URL of the password change page, as server.url builds
        // it.
        assertTrue(text.contains(server.url(PasswordChangePages.PATH)), text);

        // An unknown name still redirects with an error, but no mail goes out, so the count stays
        // at one.
        HttpURLConnection unknown = server.request("POST", "/recover", null, "Username=nobody",
            FORM);
        assertTrue(unknown.getHeaderField("Location").contains("error="));
        assertEquals(1, smtp.getReceivedMessages().length);
    }

    @Test
    void mfaRecoveryByPhraseClearsTheSecondFactor() throws Exception {
        Account user = server.createAccount("lost-phone", "lost-phone-Secret!1", false);
        // A TOTP secret and a salted hash of the phrase give the account a second factor and a way
        // to recover from losing it.
        user.setTwoFactorAuthenticationToken(TotpUtils.generateSecret());
        user.setEncodedRecoveryPhrase(LoginUtil.hashAndSalt("apple banana cherry".toCharArray()));
        server.db().getAccountDAO().store(user);

        String page = TestServer.body(server.request("GET", "/account/recover?Username=lost-phone",
            null, null, null));
        assertTrue(page.contains("lost-phone"), page);
        // This form uses lowercase field names, unlike /recover. A wrong phrase answers 400 and
        // the second factor stays in place.
        assertEquals(400, server.request("POST", "/account/recover", null,
            "username=lost-phone&recoveryPhrase=wrong+words", FORM).getResponseCode());
        assertTrue(server.db().getAccountDAO().findByOid(user.getOID())
            .hasTwoFactorAuthenticationToken());
        // In form encoding "+" is a space, so the posted phrase is exactly "apple banana cherry";
        // it matches, and the stored account loses its second factor.
        assertEquals(200, server.request("POST", "/account/recover", null,
            "username=lost-phone&recoveryPhrase=apple+banana+cherry", FORM).getResponseCode());
        assertFalse(server.db().getAccountDAO().findByOid(user.getOID())
            .hasTwoFactorAuthenticationToken());
    }

    @Test
    void termsOfServiceShownAcceptedAndDeclined() throws Exception {
        // The terms text is the file client_deployment/tos.html in the maintenance folder; the
        // folder is rescanned after writing so it knows the new file.
        Folder config = server.db().getMaintenanceFolderManager().getMaintenanceFolder();
        Path tos = config.getLocalBase().resolve("client_deployment/tos.html");
        Files.createDirectories(tos.getParent());
        Files.writeString(tos, "<p>Be nice to the server.</p>");
        config.scanLocalFiles();
        // The version is configured as the text "3"; accepting stores it on the account as the
        // number 3.
        ConfigurationServerEntry.SERVER_TOS_VERSION.setValue(server.controller(), "3");

        HttpURLConnection show = server.request("GET", "/tos?originalURI=/myaccount",
            adminCookie, null, null);
        String page = TestServer.body(show);
        assertEquals(200, show.getResponseCode(), page);
        assertTrue(page.contains("Be nice to the server."), page);

        // The accept carries originalURI, so the redirect leads back to /myaccount.
        HttpURLConnection accept = server.request("POST", "/tos", adminCookie,
            "action=accept&originalURI=/myaccount&CSRFToken=" + enc(server.csrfToken(adminCookie)),
            FORM);
        assertEquals(302, accept.getResponseCode());
        assertTrue(accept.getHeaderField("Location").endsWith("/myaccount"));
        assertEquals(3, server.db().getAccountDAO().findByOid(admin.getOID())
            .getAgreedToSVersion());

        // A second session with its own CSRF token carries the decline, leaving adminCookie for
        // the other tests.
        String cookie = server.login("page-admin", "page-admin-Secret!1");
        HttpURLConnection decline = server.request("POST", "/tos", cookie,
            "action=decline&CSRFToken=" + enc(server.csrfToken(cookie)), FORM);
        assertTrue(decline.getHeaderField("Location").endsWith("logout"));
        // Declining stores -1 as the agreed version and sends the user to logout.
        assertEquals(-1, server.db().getAccountDAO().findByOid(admin.getOID())
            .getAgreedToSVersion());
    }

    @Test
    void profilePageShowsTheAccount() throws Exception {
        HttpURLConnection profile = server.request("GET", "/myaccount", adminCookie, null, null);
        String page = TestServer.body(profile);
        assertEquals(200, profile.getResponseCode(), page);
        assertTrue(page.contains("page-admin"), page);
        // The profile offers two-factor setup through an element whose data-api points at
        // /wapi/accounts.
        assertTrue(page.contains("<div id=\"mfaSetup\" data-api=\"/wapi/accounts\""),
            "two-factor login can be set up");
    }

    @Test
    void licenceKeyEndpointAnswersWithBasicAuth() throws Exception {
        server.createAccount("reseller", "reseller-Secret!1", false);
        String basic = "Basic " + Base64.getEncoder().encodeToString(
            "reseller:reseller-Secret!1".getBytes(StandardCharsets.UTF_8));
        // No cookie: this endpoint authenticates by Basic auth. The header is set after
        // server.request returns and before the body is read, because HttpURLConnection only sends
        // the request on that first read.
        HttpURLConnection test = server.request("GET", "/licensekey?action=testConnection",
            null, null, null);
        test.setRequestProperty("Authorization", basic);
        assertEquals("SUCCESS", TestServer.body(test).trim());
        HttpURLConnection credits = server.request("GET",
            "/licensekey?action=getCreditsProLicenses", null, null, null);
        credits.setRequestProperty("Authorization", basic);
        // For this server the credits answer is the plain text 999999999.
        assertEquals("999999999", TestServer.body(credits).trim());

        HttpURLConnection wrong = server.request("GET", "/licensekey?action=testConnection",
            null, null, null);
        wrong.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
            .encodeToString("reseller:wrong".getBytes(StandardCharsets.UTF_8)));
        // A wrong password answers 401 with a challenge beginning "BASIC realm=".
        assertEquals(401, wrong.getResponseCode());
        assertTrue(wrong.getHeaderField("WWW-Authenticate").startsWith("BASIC realm="));
    }

    /** Follows an address verification link of the admin's session to the page it leads to. */
    private static String verify(String address, String linkAddress) throws Exception {
        Account account = server.db().getAccountDAO().findByOid(admin.getOID());
        // The token is valid for 3600_000 ms, one hour. Only the generated secret goes into the
        // link; the token itself is stored by its id.
        Token token = Token.newVerificationToken(3600_000L, account);
        String secret = token.generateSecret();
        server.db().getTokenDAO().store(token);
        JSONObject data = account.getJSONObject();
        // The account's JSON records which token confirms which address ("addEmail"). The page
        // compares this entry with the address in the link, so address and linkAddress decide the
        // outcome.
        data.put("token_info", new JSONArray().put(new JSONObject().put("token", token.getId())
            .put("type", "addEmail").put("account", address)));
        account.setJSONObject(data);
        server.db().getAccountDAO().store(account);
        HttpURLConnection link = server.request("GET", "/wapi/accounts?action=verify&token="
            + enc(secret) + "&email=" + enc(linkAddress), adminCookie, null, null);
        // The link answers with a redirect, and the outcome is shown by a second GET on the same
        // session.
        assertEquals(302, link.getResponseCode(), TestServer.body(link));
        assertTrue(link.getHeaderField("Location").endsWith("/verify_email"));
        HttpURLConnection page = server.request("GET", "/verify_email", adminCookie, null, null);
        assertEquals(200, page.getResponseCode());
        return TestServer.body(page);
    }

    @Test
    void verifyEmailPageShowsTheOutcomeOfTheLink() throws Exception {
        // A link naming a different address than the pending one is refused; the matching one then
        // adds the address.
        String refused = verify("new@mail.example", "other@mail.example");
        assertTrue(refused.contains("class=\"error\">The information does not match"), refused);
        String verified = verify("new@mail.example", "new@mail.example");
        assertTrue(verified.contains("class=\"notice\">The email address has been added"),
            verified);
        assertTrue(server.db().getAccountDAO().findByOid(admin.getOID()).getEmails()
            .contains("new@mail.example"));
    }

    @Test
    void registrationMakesAnAccountWithTheRegistrationDefaults() throws Exception {
        String form = "username=newbie&email=newbie%40mail.example&password=Newbie-Secret-1";
        // Registration is off by default, so even the form page answers 403.
        assertEquals(403, server.request("GET", "/register", null, null, null).getResponseCode());
        ConfigurationEntry.SERVER_REGISTER_ENABLED.setValue(server.controller(), true);
        ConfigurationServerEntry.SERVER_CAPTCHA_PROVIDER.setValue(server.controller(), "local");
        try {
            // With the "local" captcha on and no captcha answer in the form, the registration is
            // refused with 412.
            assertEquals(412, server.request("POST", "/register", null, form, FORM)
                .getResponseCode());
            ConfigurationServerEntry.SERVER_CAPTCHA_PROVIDER.setValue(server.controller(), "none");
            HttpURLConnection register = server.request("POST", "/register", null, form, FORM);
            String page = TestServer.body(register);
            assertEquals(200, register.getResponseCode(), page);
            assertTrue(page.contains("class=\"notice\">Your account has been created"), page);
            Account newbie = server.db().getAccountDAO().findByLogin("newbie");
            assertEquals(List.of("newbie@mail.example"), newbie.getEmails());
            assertTrue(newbie.passwordMatches("Newbie-Secret-1".toCharArray()));
            // The account is created without an activation date; the date is set only when the
            // mailed link is followed.
            assertNull(newbie.getActivationDate());
            assertEquals(AccountFactory.defaultStorageSize(server.controller()),
                newbie.getOSSubscription().getStorageSize());
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            assertEquals("newbie@mail.example",
                smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
            // The activation link is found in the mail as "/activate?token=" followed by non-space
            // characters; link.group() is a path and query that server.request resolves against
            // the server.
            Matcher link = Pattern.compile("/activate\\?token=\\S+")
                .matcher(smtp.getReceivedMessages()[0].getContent().toString());
            assertTrue(link.find(), smtp.getReceivedMessages()[0].getContent().toString());
            HttpURLConnection activate = server.request("GET", link.group(), null, null, null);
            String activated = TestServer.body(activate);
            assertEquals(200, activate.getResponseCode(), activated);
            assertTrue(activated.contains("class=\"notice\">Your account has been activated"),
                activated);
            assertNotNull(server.db().getAccountDAO().findByLogin("newbie").getActivationDate());
            // Once activated, the account's name and password work for Basic auth on the API.
            HttpURLConnection api = server.request("GET", "/api/accounts?action=getDetails", null,
                null, null);
            api.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString("newbie:Newbie-Secret-1".getBytes(StandardCharsets.UTF_8)));
            assertEquals(200, api.getResponseCode());
            // The same link a second time answers 404: the token works only once.
            assertEquals(404, server.request("GET", link.group(), null, null, null)
                .getResponseCode());
            // The mailbox is emptied, and registering the same form again answers 409 because the
            // name is taken.
            smtp.purgeEmailFromAllMailboxes();
            assertEquals(409, server.request("POST", "/register", null, form, FORM)
                .getResponseCode());
        } finally {
            // Captcha and registration are reset even when an assertion fails, since the server is
            // shared.
            ConfigurationServerEntry.SERVER_CAPTCHA_PROVIDER.setValue(server.controller(), "none");
            ConfigurationEntry.SERVER_REGISTER_ENABLED.setValue(server.controller(), false);
        }
    }

    @Test
    void pricingPageShowsThePlanTableAndTheCheckoutOutcome() throws Exception {
        // Without a payment secret key the pricing page does not exist (404).
        assertEquals(404, server.request("GET", "/pricing", adminCookie, null, null)
            .getResponseCode());
        ConfigurationServerEntry.STRIPE_API_SECRET_KEY.setValue(server.controller(), "sk_page");
        try {
            // canceled=true shows the canceled notice; a session_id shows the thank-you text
            // instead of it.
            String canceled = TestServer.body(server.request("GET", "/pricing?canceled=true",
                adminCookie, null, null));
            assertTrue(canceled.contains("data-api=\"/wapi/pricing\""), canceled);
            assertTrue(canceled.contains("The checkout was canceled"), canceled);
            String paid = TestServer.body(server.request("GET", "/pricing?session_id=cs_1",
                adminCookie, null, null));
            assertTrue(paid.contains("Thank you for your order"), paid);
            assertFalse(paid.contains("The checkout was canceled"), paid);
        } finally {
            // The key is removed, not set empty, so later tests see the same state as before this
            // test.
            ConfigurationServerEntry.STRIPE_API_SECRET_KEY.removeValue(server.controller());
        }
    }
}
