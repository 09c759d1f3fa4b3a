/*
 * The account batch tasks on the whole server: the daily maintenance removes the folders of
 * accounts expired long ago and reports each in the day's report, copies last logins into the CRM
 * stand-in (stubs/crm, a child process); the login clean-up removes cloud folders never synced;
 * the plugin's auto-remove task drops folders no account has.
 */
package de.prinonor.powerfolder.server.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.account.AccountContextRunnable;
import de.prinonor.powerfolder.server.invitation.ServerMaintenance;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.shop.CrmClient;
import de.prinonor.powerfolder.server.shop.CrmLead;
import de.prinonor.powerfolder.util.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * All tests share one server, one CRM child process and one temporary directory, all started once
 * and stopped after the last test. Accounts and folders made by one test stay visible to the
 * others.
 */
class AccountTasksTest {

    @TempDir
    static Path dir;
    static Process crm;
    static String crmUrl;
    static TestServer server;
    /**
     * STRAY is created in start() without any account holding a permission for it, which makes it
     * the target of the auto-remove task.
     */
    static final FolderInfo STRAY = FolderInfoFactory.newTopFolder("Stray");

    @BeforeAll
    static void start() throws Exception {
        // The java launcher of the JVM running the tests runs the CRM source file directly as a
        // child process.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        crm = new ProcessBuilder(java, "stubs/crm/CrmStandIn.java", "0").redirectErrorStream(true)
            .start();
        // The child's first output line carries its address; stderr is merged into stdout, so an
        // error message would be read here instead.
        String line = new BufferedReader(new InputStreamReader(crm.getInputStream(),
            StandardCharsets.UTF_8)).readLine();
        crmUrl = line.substring(line.indexOf("http://")).trim();
        // The server gets the CRM URL so its maintenance can write to it, and auto.remove.folders
        // turns on the task that the last test waits for.
        server = TestServer.start(dir, Map.of("auto.remove.folders", "true", "crm.url", crmUrl));
        // A folder no account has, for the auto-remove task's first run 20 s after the start.
        server.controller().getFolderRepository().createFolder(STRAY, new FolderSettings(
            dir.resolve("folders/nobody/Stray"), SyncProfile.AUTOMATIC_SYNCHRONIZATION, 1));
    }

    @AfterAll
    static void stop() {
        // The server is closed before the CRM process is ended.
        server.close();
        crm.destroy();
    }

    @Test
    void dailyMaintenanceRemovesExpiredAccountsFoldersReportsThemAndUpdatesCrm() throws Exception {
        Controller controller = server.controller();
        // Olga and otto expired 200 days ago and nina 100 days ago; only the first two lose their
        // folders, so the removal cut-off lies between those two ages.
        Date longAgo = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(200));
        FolderInfo oldPhotos = FolderInfoFactory.newTopFolder("Old photos");
        Account olga = owner("olga", oldPhotos);
        olga.getOSSubscription().setValidTill(longAgo);
        FolderInfo oldMails = FolderInfoFactory.newTopFolder("Old mails");
        Account otto = owner("otto", oldMails);
        otto.getOSSubscription().setValidTill(longAgo);
        FolderInfo current = FolderInfoFactory.newTopFolder("Current");
        Account nina = owner("nina", current);
        nina.getOSSubscription().setValidTill(new Date(System.currentTimeMillis()
            - TimeUnit.DAYS.toMillis(100)));
        CrmLead lead = new CrmLead();
        lead.setEmail("nina@mail.example");
        // createLead gives the lead an id, and custom3 links nina's account to it so the
        // maintenance run can find the lead to update.
        CrmClient.login(controller).createLead(lead);
        nina.setCustom3(lead.getId());
        // This gives nina a last login date, which the CRM lead must carry after the run.
        nina.setLastLoginFrom(null);
        // owner() stored each account before the changes made above, so each is stored again
        // before the maintenance run reads them.
        for (Account account : List.of(olga, otto, nina)) {
            server.db().getAccountDAO().store(account);
        }

        // runDaily finishes before returning, so its effects are checked right after it without
        // waiting.
        new ServerMaintenance(controller).runDaily();

        assertNull(controller.getFolderRepository().getFolder(oldPhotos));
        assertNull(controller.getFolderRepository().getFolder(oldMails));
        assertNotNull(controller.getFolderRepository().getFolder(current));
        String text = Files.readString(report());
        assertTrue(text.contains("Removed 1 folders of olga"), text);
        assertTrue(text.contains("Removed 1 folders of otto"), text);

        // The lead is fetched from the CRM process over plain HTTP, as the JSON the server stored
        // there.
        HttpResponse<String> stored = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create(crmUrl + "/leads/" + lead.getId())).build(),
            HttpResponse.BodyHandlers.ofString());
        // The CRM keeps the date in Instant.toString form, an ISO-8601 UTC timestamp, and the test
        // expects the exact string.
        assertEquals(nina.getLastLoginDate().toInstant().toString(),
            new JSONObject(stored.body()).getString("lastLoginDate"));
    }

    @Test
    void loginCleanUpRemovesOnlyCloudFoldersNotSyncedHere() throws Exception {
        Controller controller = server.controller();
        FolderInfo synced = FolderInfoFactory.newTopFolder("Synced");
        // "Synced" is created through the folder service, so it exists on the server; "Phone
        // uploads" is only granted as a permission and has no folder here.
        Account paul = owner("paul", synced);
        FolderInfo neverSynced = FolderInfoFactory.newTopFolder("Phone uploads");
        paul.grant(FolderPermission.owner(neverSynced));
        server.db().getAccountDAO().store(paul);
        CloudFolderCleaner cleaner = new CloudFolderCleaner(controller);
        // With SERVER_SYNC_MANDATORY off, cleanUp returns false and the test expects nothing
        // removed.
        assertFalse(AccountContextRunnable.runAsAccount(paul, () -> cleaner.cleanUp(paul)));

        ConfigurationEntry.SERVER_SYNC_MANDATORY.setValue(controller, true);
        try {
            assertTrue(AccountContextRunnable.runAsAccount(paul, () -> cleaner.cleanUp(paul)));
        } finally {
            // The setting is reset in finally because the server is shared with the other tests of
            // the class.
            ConfigurationEntry.SERVER_SYNC_MANDATORY.setValue(controller, false);
        }
        // The account is read back from the database because cleanUp stores its changes there, not
        // in the paul object held here.
        Account stored = server.db().getAccountDAO().findByUsername("paul");
        assertFalse(stored.hasPermission(FolderPermission.owner(neverSynced)));
        assertTrue(stored.hasPermission(FolderPermission.owner(synced)));
        assertNotNull(controller.getFolderRepository().getFolder(synced));
    }

    @Test
    void autoRemoveTaskRemovesFoldersNoAccountHasAndReportsThem() throws Exception {
        // The folder is removed first, the report line appended after it.
        TestServer.awaitTrue(() -> Files.exists(report())
            && Files.readString(report()).contains("Folder 'Stray': Deconfigured"), "report line");
        // The folder is gone from the repository while its directory stays on disk, so the task
        // deconfigures the folder without deleting its files.
        assertNull(server.controller().getFolderRepository().getFolder(STRAY));
        assertTrue(Files.exists(dir.resolve("folders/nobody/Stray")));
    }

    private static Path report() {
        // The report name carries today's date in yyyy-MM-dd form in the JVM's time zone, so the
        // file checked is the one written today.
        return LoggingManager.getDebugDir().resolve("ReportAccountsRemove-"
            + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "-log.txt");
    }

    /** An account with quota that created the folder as its owner. */
    private static Account owner(String name, FolderInfo folder) {
        // Folder creation as an owner needs the create permission granted below and a storage
        // quota, set here to 1 GB.
        Account account = server.createAccount(name, "secret-1", false);
        account.grant(FolderCreatePermission.INSTANCE);
        account.getOSSubscription().setStorageSizeGB(1);
        server.db().getAccountDAO().store(account);
        FolderService folders = ServiceRegistry.getService(server.controller(), FolderService.class);
        // Running inside the account's context makes the folder service create the folder on
        // behalf of this account, which grants it the owner permission.
        AccountContextRunnable.runAsAccount(account, () -> {
            folders.createFolder(folder, SyncProfile.AUTOMATIC_SYNCHRONIZATION);
            return null;
        });
        // The account is reloaded so the returned object includes the owner permission that folder
        // creation stored.
        return server.db().getAccountDAO().findByUsername(name);
    }
}
