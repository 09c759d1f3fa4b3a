/*
 * Drives the accounts API of one running server over HTTP: the admin calls through an HTTP Basic
 * header, and normal accounts call through bearer tokens that the admin issues with
 * createTokenForAccount. start builds the fixtures once for the whole class. These are a GreenMail
 * SMTP server, an in-memory LDAP directory holding one person, the server configured to use both,
 * and the admin account whose Basic header every test reuses. All tests share that server and its
 * database, so each test creates accounts, organizations and folders under names no other test
 * uses. The helpers account, tokenFor, info and folder wrap the common calls and assert their
 * status codes, passing the response body as the failure message.
 */
package de.prinonor.powerfolder.server.web.api;

import static de.prinonor.powerfolder.server.web.api.ApiCalls.basic;
import static de.prinonor.powerfolder.server.web.api.ApiCalls.bearer;
import static de.prinonor.powerfolder.server.web.api.ApiCalls.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.web.account.TotpUtils;
import de.prinonor.powerfolder.server.web.api.ApiCalls.Answer;
import de.prinonor.powerfolder.util.LoginUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The accounts API over HTTP on the whole server: the admin calls with HTTP Basic, normal
 * accounts with tokens the admin created for them through the API (the unlicensed server
 * refuses their login).
 */
class AccountsAPIServletTest {

    /**
     * Static, so JUnit creates one directory for the whole class before start runs; it is handed
     * to TestServer.start.
     */
    @TempDir
    static Path dir;
    static TestServer server;
    /**
     * The Authorization value built by basic for the admin, reused by every admin call in every
     * test.
     */
    static String admin;

    /**
     * Both are started in start and stopped in stop, and all tests share them; smtp catches the
     * mail the server sends, such as the verification mail.
     */
    static GreenMail smtp;
    static InMemoryDirectoryServer ldap;

    @BeforeAll
    static void start() throws Exception {
        // dynamicPort lets GreenMail take a free port, which is read back with getSmtp().getPort()
        // when the server's mail.smtp.host is built.
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        // A directory with one person, and the server's LDAP settings for it.
        InMemoryDirectoryServerConfig directory = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        // The search DN and password that LDAPConfiguration is given below, so the server can bind
        // to the directory as that user.
        directory.addAdditionalBindCredentials("cn=search,dc=example,dc=org", "search-pw");
        // Port 0 lets the listener choose a free port, which getListenPort reports once listening
        // has started.
        directory.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        ldap = new InMemoryDirectoryServer(directory);
        // The base entry is added first because an LDAP entry can only be added under a parent
        // that already exists.
        ldap.add("dn: dc=example,dc=org", "objectClass: top", "objectClass: domain", "dc: example");
        // The one person in the directory; her givenName is the first name that
        // syncsAnAccountFromLdap expects after syncLDAP.
        ldap.add("dn: uid=tina,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: tina",
            "cn: Tina Turner", "givenName: Tina", "sn: Turner", "mail: tina@example.org");
        ldap.startListening();
        // ldapSettings starts empty and is copied into the server settings only after the setters
        // below have run, so the LDAP keys reach the server through this object.
        Properties ldapSettings = new Properties();
        LDAPConfiguration config = new LDAPConfiguration(0, ldapSettings);
        config.setServerURL("ldap://127.0.0.1:" + ldap.getListenPort());
        config.setSearchBase("dc=example,dc=org");
        config.setSearchUsername("cn=search,dc=example,dc=org");
        config.setPasswordObf(LoginUtil.obfuscate("search-pw".toCharArray()));
        // Only inetOrgPerson entries whose uid matches are found, which the sample entry
        // satisfies.
        config.setSearchExpression("(&(objectClass=inetOrgPerson)(uid=$username))");
        Map<String, String> settings = new HashMap<>();
        ldapSettings.forEach((k, v) -> settings.put((String) k, (String) v));
        // mail.smtp.host is host:port of the GreenMail server. merge.accounts.enabled and
        // login.history.keep.hours go with the merge and login-history calls tested below. putAll
        // runs after the LDAP copy, so these values win over any key of the same name.
        settings.putAll(Map.of("mail.smtp.host", "127.0.0.1:" + smtp.getSmtp().getPort(), "merge.accounts.enabled", "true",
            "login.history.keep.hours", "24",
            "security.permissions.server.admin.folder.access", "true"));
        server = TestServer.start(dir, settings);
        // true creates boss as an admin; account passes false for every normal account.
        server.createAccount("boss", "Accounts-Boss-1", true);
        admin = basic("boss", "Accounts-Boss-1");
    }

    @AfterAll
    static void stop() {
        // The server is closed first, while the mail and directory servers it may still use are
        // running.
        server.close();
        smtp.stop();
        ldap.shutDown(true);
    }

    /**
     * Creates a normal account whose password follows the name, e.g. "carl" gets "Secret-carl-1".
     * Such accounts cannot log in on the unlicensed server, so tests reach them through tokenFor.
     */
    static Account account(String username) {
        return server.createAccount(username, "Secret-" + username + "-1", false);
    }

    /**
     * The admin requests a token by account id and must get 201. The token string from the JSON
     * body is wrapped by bearer into an Authorization value. Admin accounts get 403 here, as
     * issuesTokensAndListsDevices shows.
     */
    static String tokenFor(Account account) throws Exception {
        Answer token = post(server, admin, "accounts", "action", "createTokenForAccount",
            "id", account.getOID());
        assertEquals(201, token.code(), token.body());
        return bearer(new JSONObject(token.body()).getString("token"));
    }

    /**
     * Prepends action=getInfo to the given pairs, e.g. info(admin, "id", x) sends action, getInfo,
     * id, x. With no pairs the caller's own account is read. Returns the first entry of
     * ResultSet.Result after asserting 200.
     */
    static JSONObject info(String auth, String... params) throws Exception {
        // Two extra slots hold the leading action pair; the caller's pairs are copied in after it.
        String[] all = new String[params.length + 2];
        all[0] = "action";
        all[1] = "getInfo";
        System.arraycopy(params, 0, all, 2, params.length);
        Answer answer = post(server, auth, "accounts", all);
        assertEquals(200, answer.code(), answer.body());
        return new JSONObject(answer.body()).getJSONObject("ResultSet").getJSONArray("Result")
            .getJSONObject(0);
    }

    @Test
    void readsAndListsAccounts() throws Exception {
        Account carl = account("carl");
        String carlToken = tokenFor(carl);
        // The admin reads carl by id, while carl's token with no parameters reads carl himself.
        assertEquals("carl", info(admin, "id", carl.getOID()).getString("username"));
        assertEquals("carl", info(carlToken).getString("username"));
        // A normal account reads no other account.
        assertEquals(403, post(server, carlToken, "accounts", "action", "getInfo",
            "username", "boss").code());
        // getDetails and exists are checked only for their status.
        assertEquals(200, post(server, admin, "accounts", "action", "getDetails",
            "id", carl.getOID()).code());
        assertEquals(200, post(server, admin, "accounts", "action", "exists",
            "username", "carl").code());

        // The query narrows the list: carl is listed and boss is not.
        Answer all = post(server, admin, "accounts", "action", "getAll", "query", "carl");
        assertEquals(200, all.code(), all.body());
        assertTrue(all.body().contains("\"carl\""), all.body());
        assertFalse(all.body().contains("\"boss\""), all.body());
        // getAll is admin-only.
        assertEquals(403, post(server, carlToken, "accounts", "action", "getAll").code());
    }

    @Test
    void storesAccountsDetailsAndEmails() throws Exception {
        // store without an id creates the account and answers 201; spaceAllowed is 1073741824
        // bytes, i.e. 1024³ or 1 GiB, which getInfo reports back as a long.
        Answer created = post(server, admin, "accounts", "action", "store",
            "username", "newbie", "password", "Newbie-Secret-99", "spaceAllowed", "1073741824");
        assertEquals(201, created.code(), created.body());
        // A second store with a username that already exists and no id answers 409.
        assertEquals(409, post(server, admin, "accounts", "action", "store",
            "username", "newbie").code());
        JSONObject newbie = info(admin, "username", "newbie");
        assertEquals(1073741824L, newbie.getLong("spaceAllowed"));

        // The emails[] name sends the addresses as an array. When the admin sets an address it
        // answers 200 and getEmails lists it at once, unlike the 202 an account gets for its own
        // address in verifiesAddedEmailAddresses.
        Answer emails = post(server, admin, "accounts", "action", "setEmails",
            "id", newbie.getString("ID"), "emails[]", "newbie@example.com");
        assertEquals(200, emails.code(), emails.body());
        Answer read = post(server, admin, "accounts", "action", "getEmails",
            "id", newbie.getString("ID"));
        assertTrue(read.body().contains("newbie@example.com"), read.body());

        // The account object is read from the database because the store answer above is not
        // parsed for it.
        String token = tokenFor(server.db().getAccountDAO().findByUsername("newbie"));
        // Without an id, setDetails changes the token's own account; accountFirstName is read back
        // from getInfo as firstname.
        assertEquals(200, post(server, token, "accounts", "action", "setDetails",
            "accountFirstName", "Nina").code());
        assertEquals("Nina", info(token).getString("firstname"));
    }

    @Test
    void issuesTokensAndListsDevices() throws Exception {
        String dave = tokenFor(account("dave"));
        // validitySeconds 600 asks for a token valid for ten minutes; the answer carries a
        // webdavUrl ending in /webdav/.
        Answer webdav = post(server, dave, "accounts", "action", "createWebDAVToken",
            "validitySeconds", "600");
        assertEquals(200, webdav.code(), webdav.body());
        assertTrue(new JSONObject(webdav.body()).getString("webdavUrl").endsWith("/webdav/"));
        Answer devices = post(server, dave, "accounts", "action", "getDeviceList");
        assertEquals(200, devices.code(), devices.body());
        // After the WebDAV token was made, the device list names a WEBDAV entry.
        assertTrue(devices.body().contains("WEBDAV"), devices.body());
        // The login history is written in the background: 204 until it is there.
        Answer history = TestServer.await(() -> post(server, dave, "accounts", "action",
            "getLoginHistory"), answer -> answer.code() != 204);
        assertEquals(200, history.code(), history.body());
        // dave authenticates with a bearer token, so the history records TOKEN as the auth method.
        assertTrue(history.body().contains("\"authMethod\":\"TOKEN\""), history.body());
        // No token is made for an admin account, and a normal account makes none.
        assertEquals(403, post(server, admin, "accounts", "action", "createTokenForAccount",
            "username", "boss").code());
        assertEquals(403, post(server, dave, "accounts", "action", "createTokenForAccount",
            "username", "dave").code());
    }

    @Test
    void setsUpAndResetsTwoFactorAuthentication() throws Exception {
        Account erin = account("erin");
        String token = tokenFor(erin);
        // setup2fa only hands out the secret, the recovery phrase in plain and encoded form, and
        // the otpauth URL; two-factor stays off until toggle2fa is sent with a valid TOTP.
        Answer setup = post(server, token, "accounts", "action", "setup2fa");
        assertEquals(200, setup.code(), setup.body());
        JSONObject secret = new JSONObject(setup.body());
        // The label is "Cloud:erin" with the colon percent-encoded as %3A.
        assertTrue(secret.getString("OtpAuthUrl").startsWith("otpauth://totp/Cloud%3Aerin?"));
        String code = TotpUtils.currentCode(secret.getString("secret"));
        // A code sure to differ from the valid one: 000000, or 111111 when the valid code happens
        // to be 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";
        // A wrong TOTP answers 406 and leaves two-factor off; the same call with the right code
        // answers 200 and turns it on.
        assertEquals(406, post(server, token, "accounts", "action", "toggle2fa", "tfaEnabled", "true",
            "secret", secret.getString("secret"), "encodedRecoveryPhrase",
            secret.getString("encodedRecoveryPhrase"), "totp", wrong).code());
        assertEquals(200, post(server, token, "accounts", "action", "toggle2fa", "tfaEnabled", "true",
            "secret", secret.getString("secret"), "encodedRecoveryPhrase",
            secret.getString("encodedRecoveryPhrase"), "totp", code).code());
        assertTrue(info(admin, "id", erin.getOID()).getBoolean("tfaEnabled"));
        // The phrase setup2fa showed turns two-factor authentication off at the recovery page.
        assertEquals(200, server.request("POST", "/account/recover", null, "username=erin&recoveryPhrase="
            + URLEncoder.encode(secret.getString("recoveryPhrase"), StandardCharsets.UTF_8),
            "application/x-www-form-urlencoded").getResponseCode());
        assertFalse(info(admin, "id", erin.getOID()).getBoolean("tfaEnabled"));
        // Turned on again with the same secret and code, so that the admin's reset2fa can be shown
        // to turn it off.
        assertEquals(200, post(server, token, "accounts", "action", "toggle2fa", "tfaEnabled", "true",
            "secret", secret.getString("secret"), "encodedRecoveryPhrase",
            secret.getString("encodedRecoveryPhrase"), "totp", code).code());
        assertEquals(200, post(server, admin, "accounts", "action", "reset2fa",
            "id", erin.getOID()).code());
        assertFalse(info(admin, "id", erin.getOID()).getBoolean("tfaEnabled"));
    }

    @Test
    void grantsRevokesAndSavesFolders() throws Exception {
        Account fred = account("fred");
        Account gina = account("gina");
        String fredToken = tokenFor(fred);
        String ginaToken = tokenFor(gina);
        // store with an id updates the account; both accounts get 1 GiB before they create
        // folders, and the answers are not checked.
        for (Account a : new Account[] { fred, gina }) {
            post(server, admin, "accounts", "action", "store", "id", a.getOID(),
                "spaceAllowed", "1073741824");
        }
        String fredsFolder = folder(fredToken, "Fred's");
        String ginasFolder = folder(ginaToken, "Gina's");

        // Granting READ on another account's folder answers 201 and makes the folder appear in
        // getFolders; revokeAll removes it again.
        Answer grant = post(server, admin, "accounts", "action", "grant", "id", fred.getOID(),
            "folderID", ginasFolder, "permission", "READ");
        assertEquals(201, grant.code(), grant.body());
        assertTrue(post(server, admin, "accounts", "action", "getFolders", "id", fred.getOID()).body()
            .contains(ginasFolder));
        assertEquals(200, post(server, admin, "accounts", "action", "revokeAll",
            "id", fred.getOID(), "folderID", ginasFolder).code());
        assertFalse(post(server, admin, "accounts", "action", "getFolders", "id", fred.getOID()).body()
            .contains(ginasFolder));

        // The admin saves Fred's folders as Gina's alone: Fred keeps the folder he owns.
        Answer saved = post(server, admin, "accounts", "action", "saveFoldersToAccount",
            "id", fred.getOID(), "folders",
            "[{\"folderID\":\"" + ginasFolder + "\",\"permission\":\"READ_WRITE\"}]");
        // Both folders are listed afterwards: Gina's from the saved list, and Fred's own although
        // it was not in that list.
        assertEquals(200, saved.code(), saved.body());
        String fredsFolders = post(server, admin, "accounts", "action", "getFolders", "id", fred.getOID()).body();
        assertTrue(fredsFolders.contains(ginasFolder), fredsFolders);
        assertTrue(fredsFolders.contains(fredsFolder), fredsFolders);
    }

    @Test
    void organizationAdminsSaveOnlyFoldersTheyMayShare() throws Exception {
        // The organization's id is read from the database by name, since the store answer is not
        // parsed.
        assertEquals(201, post(server, admin, "organizations", "action", "store",
            "name", "Beta").code());
        String orgId = server.db().getOrganizationDAO().findByName("Beta").getOID();
        Account olga = account("olga");
        Account mia = account("mia");
        Account nora = account("nora");
        // olga becomes a member and organization admin, mia only a member, and nora stays outside
        // the organization.
        assertEquals(200, post(server, admin, "accounts", "action", "addOrganizationToAccount",
            "id", olga.getOID(), "organizationID", orgId, "isMember", "true", "isOrgAdmin", "true")
            .code());
        assertEquals(200, post(server, admin, "accounts", "action", "addOrganizationToAccount",
            "id", mia.getOID(), "organizationID", orgId, "isMember", "true").code());
        // Only olga and nora get space, as they are the ones who create folders.
        for (Account a : new Account[] { olga, nora }) {
            post(server, admin, "accounts", "action", "store", "id", a.getOID(),
                "spaceAllowed", "1073741824");
        }
        String olgaToken = tokenFor(olga);
        String olgasFolder = folder(olgaToken, "Olga's");
        String norasFolder = folder(tokenFor(nora), "Nora's");

        // The organization admin shares her own folder with Mia, but not Nora's.
        Answer saved = post(server, olgaToken, "accounts", "action", "saveFoldersToAccount",
            "id", mia.getOID(), "folders", "[{\"folderID\":\"" + olgasFolder
                + "\",\"permission\":\"READ\"},{\"folderID\":\"" + norasFolder
                + "\",\"permission\":\"READ\"}]");
        // The call answers 200 although Nora's folder is refused: that entry is left out rather
        // than failing the whole save.
        assertEquals(200, saved.code(), saved.body());
        String miasFolders = post(server, admin, "accounts", "action", "getFolders",
            "id", mia.getOID()).body();
        assertTrue(miasFolders.contains(olgasFolder), miasFolders);
        assertFalse(miasFolders.contains(norasFolder), miasFolders);
    }

    /**
     * Creates a folder as the given caller, must get 201, and returns the new folder's id from the
     * JSON body.
     */
    static String folder(String auth, String name) throws Exception {
        Answer created = post(server, auth, "folders", "action", "create", "name", name);
        assertEquals(201, created.code(), created.body());
        return new JSONObject(created.body()).getString("id");
    }

    @Test
    void joinsGroupsAndOrganizations() throws Exception {
        Account hank = account("hank");
        // A new group made for him, him its admin; then saved without groups.
        Answer group = post(server, admin, "accounts", "action", "saveGroupsToAccount",
            "id", hank.getOID(), "groupName[]", "Builders", "isGroupAdmin[]", "true");
        assertEquals(200, group.code(), group.body());
        Answer groups = post(server, admin, "accounts", "action", "getGroups", "id", hank.getOID());
        assertTrue(groups.body().contains("Builders"), groups.body());
        // Saving with no groupName[] entries leaves hank in no group.
        assertEquals(200, post(server, admin, "accounts", "action", "saveGroupsToAccount",
            "id", hank.getOID()).code());
        assertFalse(post(server, admin, "accounts", "action", "getGroups", "id", hank.getOID())
            .body().contains("Builders"));

        assertEquals(201, post(server, admin, "organizations", "action", "store",
            "name", "Acme").code());
        String orgId = server.db().getOrganizationDAO().findByName("Acme").getOID();
        Answer added = post(server, admin, "accounts", "action", "addOrganizationToAccount",
            "id", hank.getOID(), "organizationID", orgId, "isMember", "true");
        assertEquals(200, added.code(), added.body());
        // getInfo's organizationID follows membership; after removal it is an empty string rather
        // than a missing key, since getString would throw on a missing key.
        assertEquals(orgId, info(admin, "id", hank.getOID()).getString("organizationID"));
        Answer orgs = post(server, admin, "accounts", "action", "getOrganizations",
            "id", hank.getOID());
        assertTrue(orgs.body().contains("Acme"), orgs.body());
        assertEquals(200, post(server, admin, "accounts", "action", "removeOrganizationFromAccount",
            "id", hank.getOID(), "organizationID", orgId).code());
        assertEquals("", info(admin, "id", hank.getOID()).getString("organizationID"));
    }

    @Test
    void expiresMergesAndDeletesAccounts() throws Exception {
        Account ivan = account("ivan");
        Account jill = account("jill");
        Account kurt = account("kurt");
        // setExpired and unsetExpired flip the expired flag that getInfo reports.
        assertEquals(200, post(server, admin, "accounts", "action", "setExpired",
            "id", ivan.getOID()).code());
        assertTrue(info(admin, "id", ivan.getOID()).getBoolean("expired"));
        assertEquals(200, post(server, admin, "accounts", "action", "unsetExpired",
            "id", ivan.getOID()).code());
        assertFalse(info(admin, "id", ivan.getOID()).getBoolean("expired"));

        // ivan is kept and jill, given as mergeID, no longer exists afterwards.
        Answer merge = post(server, admin, "accounts", "action", "merge", "id", ivan.getOID(),
            "mergeID", jill.getOID());
        assertEquals(200, merge.code(), merge.body());
        assertNull(server.db().getAccountDAO().findByUsername("jill"));

        assertEquals(200, post(server, admin, "accounts", "action", "delete",
            "id", kurt.getOID()).code());
        assertNull(server.db().getAccountDAO().findByUsername("kurt"));
    }

    @Test
    void deletesAnAccountWithActivities() throws Exception {
        Account lara = account("lara");
        String laraToken = tokenFor(lara);
        post(server, admin, "accounts", "action", "store", "id", lara.getOID(),
            "spaceAllowed", "1073741824");
        String larasFolder = folder(laraToken, "Lara's");
        Account carol = account("carol");
        // Granting and revoking leaves permission activities that name Carol.
        assertEquals(201, post(server, admin, "accounts", "action", "grant", "id", carol.getOID(),
            "folderID", larasFolder, "permission", "READ").code());
        assertEquals(200, post(server, admin, "accounts", "action", "revokeAll",
            "id", carol.getOID(), "folderID", larasFolder).code());
        // The delete answers 200 even though permission activities still name carol.
        assertEquals(200, post(server, admin, "accounts", "action", "delete",
            "id", carol.getOID()).code());
        assertNull(server.db().getAccountDAO().findByUsername("carol"));
    }

    @Test
    void importsAccountsFromCsv() throws Exception {
        assertEquals(201, post(server, admin, "organizations", "action", "store",
            "name", "Initech").code());
        String orgId = server.db().getOrganizationDAO().findByName("Initech").getOID();
        // The organization gets 100 GB of storage before the import asks for 5 for its new
        // account.
        assertEquals(200, post(server, admin, "organizations", "action", "changeSize",
            "id", orgId, "storageSizeGB", "100").code());
        // A header row and one data row; the username is an e-mail address and the organization is
        // given by name.
        String csv = "username,firstname,lastname,organization,storage\n"
            + "quinn@example.com,Quinn,Quest,Initech,5\n";
        // The multipart body is built by hand: each part opens with "--" plus the boundary, the
        // closing boundary ends with "--", and lines end in CRLF.
        String boundary = "----csvboundary";
        String body = "--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"file\"; filename=\"accounts.csv\"\r\n"
            + "Content-Type: text/csv\r\n\r\n" + csv + "\r\n--" + boundary + "--\r\n";
        // The upload goes through HttpURLConnection so that the body can be multipart with its own
        // Content-Type.
        HttpURLConnection c = (HttpURLConnection) new URL(
            server.url("/api/accounts?action=importAccountCSV")).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", admin);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // setDoOutput must be set before getOutputStream, or no body can be written.
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request; the response body is the failure message.
        assertEquals(201, c.getResponseCode(), TestServer.body(c));
        // The organization column names the organization.
        JSONObject quinn = info(admin, "username", "quinn@example.com");
        assertEquals("Quinn", quinn.getString("firstname"));
        assertEquals(orgId, quinn.getString("organizationID"));
    }

    @Test
    void verifiesAddedEmailAddresses() throws Exception {
        Account rosa = account("rosa");
        String token = tokenFor(rosa);
        // An account adding its own address gets 202: the address waits for verification, so
        // getEmails does not list it yet.
        Answer set = post(server, token, "accounts", "action", "setEmails",
            "emails[]", "rosa@example.com");
        assertEquals(202, set.code(), set.body());
        assertFalse(post(server, token, "accounts", "action", "getEmails").body()
            .contains("rosa@example.com"));
        // Waits up to 10000 ms for one message to arrive.
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessagesForDomain("example.com")[0];
        // &amp; is turned back into & and quoted-printable soft line breaks (=\r\n) are removed,
        // otherwise the link would carry &amp; or be cut. The capture stops at a quote, a < or
        // whitespace.
        Matcher link = Pattern.compile("(/wapi/accounts\\?action=verify[^\"<\\s]*)")
            .matcher(GreenMailUtil.getBody(mail).replace("&amp;", "&").replace("=\r\n", ""));
        assertTrue(link.find(), GreenMailUtil.getBody(mail));
        HttpURLConnection verify = (HttpURLConnection) new URL(server.url(link.group(1)))
            .openConnection();
        // Redirects are not followed, so that the 302 and its Location header can be checked;
        // afterwards getEmails lists the address.
        verify.setInstanceFollowRedirects(false);
        verify.setRequestProperty("Authorization", token);
        assertEquals(302, verify.getResponseCode(), TestServer.body(verify));
        assertTrue(verify.getHeaderField("Location").endsWith("/verify_email"));
        assertTrue(post(server, token, "accounts", "action", "getEmails").body()
            .contains("rosa@example.com"));
    }

    @Test
    void verifyOfAMergeLinkWhoseAccountIsGoneAnswersNotFound() throws Exception {
        Account sam = account("sam");
        String auth = tokenFor(sam);
        // A merge link as the verification token info holds it, naming an account that is gone.
        Token token = Token.newVerificationToken(3600_000L, sam);
        String secret = token.generateSecret();
        server.db().getTokenDAO().store(token);
        JSONObject data = sam.getJSONObject();
        // The entry ties the token's id to a merge with an account id that has no account; storing
        // sam persists it before verify reads it.
        data.put("token_info", new JSONArray().put(new JSONObject().put("token", token.getId())
            .put("type", "merge").put("account", "GONE0000000000000000000000000000")));
        sam.setJSONObject(data);
        server.db().getAccountDAO().store(sam);
        // verify with the token's secret must answer 404 because the account to merge is gone.
        Answer verify = post(server, auth, "accounts", "action", "verify", "token", secret,
            "email", "sam@example.com");
        assertEquals(404, verify.code(), verify.body());
    }

    @Test
    void syncsAnAccountFromLdap() throws Exception {
        // store with an ldapDN creates the account linked to that entry; its first name stays
        // empty until syncLDAP copies it from the directory.
        Answer created = post(server, admin, "accounts", "action", "store", "username", "tina",
            "ldapDN", "uid=tina,dc=example,dc=org");
        assertEquals(201, created.code(), created.body());
        JSONObject tina = info(admin, "username", "tina");
        assertEquals("", tina.getString("firstname"));
        Answer sync = post(server, admin, "accounts", "action", "syncLDAP", "id", tina.getString("ID"));
        assertEquals(200, sync.code(), sync.body());
        assertEquals("Tina", info(admin, "username", "tina").getString("firstname"));
    }

    @Test
    void webPagesCallTheApiOnWapiWithTheSessionAndItsCsrfToken() throws Exception {
        // /api/ takes HTTP Basic or a token; the session cookie of the web pages counts on /wapi/,
        // together with the CSRF token the page carries.
        String cookie = server.login("boss", "Accounts-Boss-1");
        // /api/ ignores the session cookie, so the same call answers 401 there.
        assertEquals(401, server.request("GET", "/api/accounts?action=getDetails", cookie, null,
            null).getResponseCode());
        // On /wapi/ the cookie alone, without the CSRF token, answers 403.
        assertEquals(403, server.request("GET", "/wapi/accounts?action=getDetails", cookie, null,
            null).getResponseCode());
        // The CSRF token is taken from the hidden form field of the /myaccount page and then sent
        // as a query parameter.
        Matcher csrf = Pattern.compile("name=\"CSRFToken\" value=\"([^\"]+)\"")
            .matcher(TestServer.body(server.request("GET", "/myaccount", cookie, null, null)));
        assertTrue(csrf.find());
        HttpURLConnection details = server.request("GET",
            "/wapi/accounts?action=getDetails&CSRFToken=" + csrf.group(1), cookie, null, null);
        assertEquals(200, details.getResponseCode());
        assertTrue(TestServer.body(details).contains("\"boss\""));
        // The admin still has to set up two-factor authentication: the session reaches only the
        // enrolment calls of the API until then.
        assertEquals(403, server.request("GET",
            "/wapi/accounts?action=getAll&CSRFToken=" + csrf.group(1), cookie, null, null)
            .getResponseCode());
    }
}
