/*
 * Starts two TestServer instances in one temporary directory and, before any test runs, makes them
 * federation partners, with "here" configured to reach "source" through its web URL and an admin
 * login there. The tests call the accounts, preferences and organizations actions at here over
 * HTTP with the basic credentials of here's admin. They then check the results directly in either
 * server's database through its DAOs. Both servers and the admin header are static and shared by
 * all three tests, so each test works with its own usernames. Here is closed before source.
 */
package de.prinonor.powerfolder.server.web.api;

import static de.prinonor.powerfolder.server.web.api.ApiCalls.basic;
import static de.prinonor.powerfolder.server.web.api.ApiCalls.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.federation.FederationManager;
import de.prinonor.powerfolder.server.invitation.Migrator;
import de.prinonor.powerfolder.server.invitation.Migrator.MigrationStatus;
import de.prinonor.powerfolder.server.web.api.ApiCalls.Answer;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.LoginUtil;

import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The API actions that talk to another server of this program, with two servers on this machine:
 * "here" migrates accounts from "source" (its settings name the source's web URL and an admin
 * login there, the password kept obfuscated as the settings page keeps it), and the two are
 * federation partners (loopback allowed), so accounts of one address at both are found and merged.
 */
class MigrationAndFederationAPITest {

    @TempDir
    static Path dir;
    static TestServer source;
    static TestServer here;
    /**
     * Basic authorization value for the admin "boss" at here, built once in start and sent with
     * every call to here.
     */
    static String admin;

    @BeforeAll
    static void start() throws Exception {
        // Both servers get these same federation flags, so each can accept the other as a partner
        // on the same machine.
        Map<String, String> federation = Map.of("server.federation.enabled", "true",
            "server.federated.sharing", "true", "server.federation.loopback.allowed", "true");
        source = TestServer.start(dir.resolve("source"), federation);
        source.createAccount("migrator", "Mig-Source-Admin-1", true);
        // A mutable copy, since Map.of is immutable and here needs its connection keys on top of
        // the federation flags.
        Map<String, String> settings = new HashMap<>(federation);
        // The web URL is the source's root, and username and password must match the "migrator"
        // admin just created at the source, otherwise the connection test and every copy would
        // fail.
        settings.putAll(Map.of("server.connect", "true", "server.web.url", source.url("/"),
            "server.connect.username", "migrator",
            "server.connect.password", LoginUtil.obfuscate("Mig-Source-Admin-1".toCharArray())));
        here = TestServer.start(dir.resolve("here"), settings);
        here.createAccount("boss", "Mig-Here-Boss-1", true);
        admin = basic("boss", "Mig-Here-Boss-1");

        // Both URLs are normalized the same way as the federation stores them, so the source can
        // look up its record of here by here's normalized URL and confirm it; addService has to
        // run first for that record to exist.
        String urlSource = FederationManager.normalizeUrl(LinkBuilder.getBaseUrl(source.controller()));
        String urlHere = FederationManager.normalizeUrl(LinkBuilder.getBaseUrl(here.controller()));
        assertEquals(201, new FederationManager(here.controller()).addService(urlSource));
        assertEquals(200, new FederationManager(source.controller())
            .confirmFederation(source.db().getServerInfoDAO().findByID(urlHere)));
    }

    @AfterAll
    static void stop() {
        here.close();
        source.close();
    }

    /** An account at the source with a profile the migration takes over. */
    static void atSource(String username, String firstname) {
        // Passwords differ from the ones given to the same usernames at here, so only the profile
        // fields travel with the migration.
        Account account = source.createAccount(username, "Src-" + username + "-1", false);
        account.setFirstname(firstname);
        // The first name and the 5 GB of storage are the values later asserted at here after a
        // copy.
        account.getOSSubscription().setStorageSizeGB(5);
        source.db().getAccountDAO().store(account);
    }

    /**
     * Reads the account freshly from here's database, so assertions see what the API calls stored
     * rather than the Account object createAccount returned earlier.
     */
    static Account reload(String username) {
        return here.db().getAccountDAO().findByUsername(username);
    }

    @Test
    void accountsMigrateFromTheSourceServer() throws Exception {
        // The source itself has no source configured.
        Answer unconfigured = post(source, basic("migrator", "Mig-Source-Admin-1"), "accounts",
            "action", "migrationCopy", "id", "mona");
        // The source has no server.connect settings of its own, so the copy is refused with 412
        // and a "not configured" message.
        assertEquals(412, unconfigured.code(), unconfigured.body());
        assertTrue(unconfigured.body().contains("not configured"), unconfigured.body());
        // The connection test uses the configured source URL and migrator login; a 200 shows they
        // work before any account is copied.
        assertEquals(200, post(here, admin, "preferences", "action",
            "testServiceMigrationConnection").code());

        atSource("mona", "Mona");
        // Mona must already exist at here; migrationCopy addresses her by username, while
        // migrationSetActive later takes her OID.
        Account mona = here.createAccount("mona", "Here-Mona-1", false);
        Answer copy = post(here, admin, "accounts", "action", "migrationCopy", "id", "mona");
        assertEquals(200, copy.code(), copy.body());
        assertEquals("Mona", reload("mona").getFirstname());
        assertEquals(5, reload("mona").getOSSubscription().getStorageSizeGB());
        // After the copy the account is only STARTED; it becomes ACTIVE through
        // migrationSetActive.
        assertEquals(MigrationStatus.STARTED, Migrator.getStatus(reload("mona")));
        Answer update = post(here, admin, "accounts", "action", "updateAll");
        assertEquals(200, update.code(), update.body());

        // Nothing stored at either side: fully synced, the final copy makes it active, once.
        Answer active = post(here, admin, "accounts", "action", "migrationSetActive",
            "id", mona.getOID());
        assertEquals(200, active.code(), active.body());
        assertEquals(MigrationStatus.ACTIVE, Migrator.getStatus(reload("mona")));
        Answer again = post(here, admin, "accounts", "action", "migrationSetActive",
            "id", mona.getOID());
        // Activating an account that is already ACTIVE answers 412 and names its current status.
        assertEquals(412, again.code(), again.body());
        assertTrue(again.body().contains("Already: ACTIVE"), again.body());

        // An account the source does not know fails the copy of all accounts.
        here.createAccount("ghost", "Here-Ghost-1", false);
        // Ghost exists only at here, so copyAll cannot find it at the source and fails as a whole,
        // naming ghost in the reply.
        Answer all = post(here, admin, "accounts", "action", "copyAll");
        assertEquals(412, all.code(), all.body());
        assertTrue(all.body().contains("ghost"), all.body());
    }

    @Test
    void organizationsMigrateWithTheirMembers() throws Exception {
        atSource("otto", "Otto");
        assertEquals(201, post(here, admin, "organizations", "action", "store",
            "name", "Globex").code());
        // Looked up by name because the store reply is not parsed for the new organization's OID.
        Organization globex = here.db().getOrganizationDAO().findByName("Globex");
        assertEquals(200, post(here, admin, "organizations", "action", "changeSize",
            "id", globex.getOID(), "storageSizeGB", "100").code());
        Account otto = here.createAccount("otto", "Here-Otto-1", false);
        // Joining Otto to Globex is what lets the organization's copy reach his account at the
        // source.
        otto.setOrganizationOID(globex.getOID());
        here.db().getAccountDAO().store(otto);

        // Not yet started: not made active.
        assertEquals(412, post(here, admin, "organizations", "action", "migrationSetActive",
            "id", globex.getOID()).code());
        Answer copy = post(here, admin, "organizations", "action", "migrationCopy",
            "id", globex.getOID());
        assertEquals(200, copy.code(), copy.body());
        assertEquals("Otto", reload("otto").getFirstname());
        assertEquals(MigrationStatus.STARTED, Migrator.getMigrationStatus(
            here.db().getOrganizationDAO().findByName("Globex")));
        Answer active = post(here, admin, "organizations", "action", "migrationSetActive",
            "id", globex.getOID());
        assertEquals(200, active.code(), active.body());
        // Activating the organization also makes its member Otto ACTIVE.
        assertEquals(MigrationStatus.ACTIVE, Migrator.getStatus(reload("otto")));
        assertEquals(MigrationStatus.ACTIVE, Migrator.getMigrationStatus(
            here.db().getOrganizationDAO().findByName("Globex")));
        Answer all = post(here, admin, "organizations", "action", "copyAll");
        assertEquals(200, all.code(), all.body());
    }

    @Test
    void accountsOfOneAddressAtBothPartnersAreFoundAndMerged() throws Exception {
        // dora has an older account at the source with a folder there, and a newer one here.
        String email = "dora@example.test";
        Account doraThere = new Account();
        doraThere.setUsername(email);
        doraThere.addEmail(email);
        // 86,400,000 ms is 24 hours, so the source's account is one day older than the one here,
        // registered now.
        doraThere.setRegisterDate(new Date(System.currentTimeMillis() - 86_400_000L));
        FolderInfo folder = FolderInfoFactory.newTopFolder("migration-api-folder", "Dora's");
        // The folder is stored only in the source's database and granted read-write to the
        // source's account.
        source.db().getFolderInfoDAO().store(folder);
        doraThere.grant(FolderPermission.readWrite(folder));
        source.db().getAccountDAO().store(doraThere);
        Account doraHere = here.createAccount(email, "Here-Dora-1", false);
        doraHere.addEmail(email);
        doraHere.setRegisterDate(new Date());
        here.db().getAccountDAO().store(doraHere);

        Answer duplicates = post(here, admin, "accounts", "action",
            "findDuplicateAccountsInFederation");
        assertEquals(200, duplicates.code(), duplicates.body());
        String urlSource = FederationManager.normalizeUrl(LinkBuilder.getBaseUrl(source.controller()));
        // The reply is keyed by address; the entry for Dora's address lists the source's
        // normalized URL as a partner that also holds an account for it.
        assertTrue(new JSONObject(duplicates.body()).getJSONArray(email).toString()
            .contains(urlSource), duplicates.body());

        // Here was used last, so here hosts dora from now on; the source keeps a proxy of her.
        Answer merge = post(here, admin, "accounts", "action", "mergeAccountInFederation",
            "id", doraHere.getOID());
        assertEquals(200, merge.code(), merge.body());
        Account atSource = source.db().getAccountDAO().findByLogin(email);
        // After the merge, the source's account for the address is marked as federated instead of
        // being the hosting one.
        assertTrue(atSource.isFederatedAccount(), "the source hands dora over");
        // The read-write grant made only at the source is now held by the account here.
        assertTrue(reload(email).hasPermission(FolderPermission.readWrite(folder)));
        FolderSettings settings = here.db().getFolderSettingsDAO().getById(folder.getId());
        ServerInfo host = settings.getServer();
        // Here's settings for the folder name the source as the hosting server, so the merge moved
        // the account but not the folder.
        assertEquals(urlSource, host.getId(), "the folder stays at the source");
    }
}
