/*
 * Runs the repository migration end to end against a child process that serves a local directory
 * tree as the repository, with each top directory acting as one site. Each test builds that tree,
 * starts the process, reads its port from the first output line and starts a server configured
 * with that URL. The dashboard's POST endpoint starts, polls and cancels the run, and a migration
 * owner account must be configured before a start is accepted. Results are checked in the status
 * JSON, in the owner's folders and permissions, and in the report file written to the maintenance
 * folder.
 */
package de.prinonor.powerfolder.server.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.db.MaintenanceFolderManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The repository migration of the whole server, started and followed through its API as the
 * admin dashboard's script does, against the repository stand-in (stubs/cmis/CmisStandIn.java): a site is
 * copied into a folder of the migration owner and shared with the account its permissions allow,
 * an excluded site is left out, and the run leaves a report in the maintenance folder; a cancel
 * ends the site in progress as cancelled.
 */
class MigrationStateTest {

    /**
     * The repository gets two sites: docs, with files, subdirectories and an access list, and
     * team, which is excluded below so it must be skipped.
     */
    @Test
    void runCopiesASiteIntoAFolderSharedAsTheSiteAllowsAndReportsIt() throws Exception {
        // Not under the temp dir: the server's storage guard refuses folder bases there.
        Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target",
            "guarded-dirs").toAbsolutePath()), "migration");
        // The tree lies under the server's test dir, so one directory holds both the repository
        // and the server's config and data.
        Path repository = dir.resolve("repository");
        Files.createDirectories(repository.resolve("docs/Reports/2024"));
        Files.createDirectories(repository.resolve("team"));
        Files.writeString(repository.resolve("docs/readme.txt"), "read me first");
        Files.writeString(repository.resolve("docs/Reports/2024/q1.csv"), "quarter,1\n");
        // The access list of the Reports directory holds one grant per line; carol gets an account
        // below, so her grant resolves, while nobody has no account.
        Files.writeString(repository.resolve("docs/Reports/.acl"),
            "carol SiteCollaborator ALLOWED\nnobody SiteConsumer ALLOWED\n");
        Files.writeString(repository.resolve("team/plan.txt"), "the plan");
        Process standIn = startStandIn(repository);
        // The server is closed by try-with-resources before the finally block ends the repository
        // process.
        try (TestServer server = startServer(dir, standIn)) {
            String cookie = server.login("admin-of-test", "Admin-Pass-1");
            // The dashboard page must load the migration script, and that script must be served to
            // the logged-in admin.
            String page = TestServer.body(server.request("GET", "/admin/cmis-migration-dashboard",
                cookie, null, null));
            assertTrue(page.contains("<script src=\"/js/cmis_migration.js\""), page);
            assertEquals(200, server.request("GET", "/js/cmis_migration.js", cookie, null, null)
                .getResponseCode());
            // A start before any owner is configured is refused with 503 and a message naming the
            // missing setting.
            HttpURLConnection refused = call(server, cookie, "start&site=docs");
            assertEquals(503, refused.getResponseCode(), "no migration owner set");
            assertEquals("cmis.migration.owner.oid names no account",
                new JSONObject(TestServer.body(refused)).getString("message"));
            // The owner and carol are created only after the refused start, so the earlier call
            // really had no owner.
            Account owner = createOwner(server);
            Account carol = server.createAccount("carol", "Carol-Pass-1", false);
            ConfigurationServerEntry.CMIS_MIGRATION_EXCLUDED_SITES.setValue(server.controller(),
                "team");

            // 202 means the run was accepted and goes on in the background; docs is migrated and
            // team is skipped as excluded.
            assertEquals(202, call(server, cookie, "start&site=docs&site=team")
                .getResponseCode());
            JSONObject status = null;
            // Polls up to 300 times at 100 ms, so about 30 seconds; any status other than RUNNING
            // ends the loop.
            for (int i = 0; i < 300; i++) {
                status = new JSONObject(TestServer.body(call(server, cookie, "status")));
                if (!status.getString("status").equals("RUNNING")) {
                    break;
                }
                Thread.sleep(100);
            }
            assertEquals("FINISHED", status.getString("status"), status.toString());
            // Cancel still answers 200 after the run has finished.
            assertEquals(200, call(server, cookie, "cancel").getResponseCode());
            JSONObject docs = status.getJSONObject("stats").getJSONObject("docs");
            assertEquals(2, docs.getLong("downloaded"));
            assertEquals(2, docs.getLong("directories"));
            // 23 bytes is readme.txt at 13 bytes plus q1.csv at 10 bytes, the two downloaded
            // files; the two directories are Reports and Reports/2024.
            assertEquals(23, docs.getLong("bytes"));
            // The nobody line of the access list matches no account, so it is counted as
            // unresolved.
            assertEquals(1, docs.getLong("unresolved"), "nobody has no account here");
            assertEquals(1, status.getJSONObject("stats").getJSONObject("team")
                .getLong("skipped"));

            MigrationState migration = MigrationState.getInstance(server.controller());
            assertNull(migration.getMigrationFolder(), "no folder held after the run");
            // The owner is read again from the database, because the object made before the run
            // does not show the folders and permissions the migration added.
            owner = server.db().getAccountDAO().findByOid(owner.getOID());
            // The migrated folder takes the site's name.
            FolderInfo info = owner.getFolders().stream()
                .filter(f -> f.getName().equals("docs")).findFirst().orElseThrow();
            assertTrue(owner.hasPermission(FolderPermission.owner(info)));
            Folder folder = server.controller().getFolderRepository().getFolder(info);
            // Files keep their path relative to the site root inside the folder.
            assertEquals("quarter,1\n",
                Files.readString(folder.getLocalBase().resolve("Reports/2024/q1.csv")));
            // The copied file is also known to the folder, not only present on disk.
            assertNotNull(folder.getFileInfo("readme.txt"));
            // The SiteCollaborator role in the access list becomes read-write permission on the
            // folder.
            assertTrue(server.db().getAccountDAO().findByOid(carol.getOID())
                .hasPermission(FolderPermission.readWrite(info)));
            assertFalse(owner.getFolders().stream().anyMatch(f -> f.getName().equals("team")));

            Path reports = server.db().getMaintenanceFolderManager().getMaintenanceFolder()
                .getLocalBase().resolve(MaintenanceFolderManager.CMIS_MIGRATION_REPORTS_DIR);
            // Reads the first file in the reports dir, which this run alone wrote.
            try (Stream<Path> files = Files.list(reports)) {
                String report = Files.readString(files.findFirst().orElseThrow());
                assertTrue(report.contains("FINISHED") && report.contains("docs directories=2"),
                    report);
            }
        } finally {
            standIn.destroy();
            standIn.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * The repository process runs in flaky mode so the one site takes long enough to be cancelled
     * while in progress.
     */
    @Test
    void cancelEndsTheSiteInProgressAsCancelled() throws Exception {
        Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target",
            "guarded-dirs").toAbsolutePath()), "cancel");
        Path repository = dir.resolve("repository");
        Files.createDirectories(repository.resolve("docs/Reports"));
        Files.writeString(repository.resolve("docs/readme.txt"), "read me first");
        // Each request fails once and is retried a second later, so the site takes seconds.
        Process standIn = startStandIn(repository, "flaky");
        try (TestServer server = startServer(dir, standIn)) {
            String cookie = server.login("admin-of-test", "Admin-Pass-1");
            createOwner(server);
            assertEquals(202, call(server, cookie, "start&site=docs").getResponseCode());
            // Waits until the status has a stats entry for docs, that is, until the site has
            // started.
            TestServer.awaitTrue(() -> new JSONObject(TestServer.body(call(server, cookie,
                "status"))).getJSONObject("stats").has("docs"), "the site in progress");
            assertEquals(200, call(server, cookie, "cancel").getResponseCode());
            // Polls the status until it leaves RUNNING.
            JSONObject status = TestServer.await(() -> new JSONObject(TestServer.body(
                call(server, cookie, "status"))), s -> !s.getString("status").equals("RUNNING"));
            assertEquals("CANCELLED", status.getString("status"), status.toString());
            JSONArray events = status.getJSONArray("events");
            // The cancel leaves exactly one event, marked cancelled, and the report records the
            // site as cancelled with no failure.
            assertEquals(1, events.length(), events.toString());
            assertEquals("cancelled", events.getJSONObject(0).getString("message"));
            Path reports = server.db().getMaintenanceFolderManager().getMaintenanceFolder()
                .getLocalBase().resolve(MaintenanceFolderManager.CMIS_MIGRATION_REPORTS_DIR);
            try (Stream<Path> files = Files.list(reports)) {
                String report = Files.readString(files.findFirst().orElseThrow());
                assertTrue(report.contains("docs: cancelled") && !report.contains("failed"),
                    report);
            }
        } finally {
            standIn.destroy();
            standIn.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Runs the repository program as a single-file source with the running JDK's java launcher.
     * The arguments are the tree, port 0 for a free port, and the user name and password that
     * startServer configures.
     */
    private static Process startStandIn(Path repository, String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty(
            "java.home"), "bin", "java").toString(), Paths.get("stubs", "cmis",
            "CmisStandIn.java").toString(), repository.toString(), "0", "migrator", "s3cret"));
        command.addAll(List.of(options));
        // Error output is merged so that startServer's first-line read sees either the listening
        // message or the start error.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** A normal account with storage that may create folders, as owner; admins own no folders. */
    private static Account createOwner(TestServer server) {
        // Not an admin, because admins own no folders; the storage quota and folder create
        // permission let the migration make folders for it.
        Account owner = server.createAccount("migration-owner", "Owner-Pass-1", false);
        owner.getOSSubscription().setStorageSizeGB(1);
        owner.grant(FolderCreatePermission.INSTANCE);
        // The account is stored before its OID goes into the configuration, so the migration can
        // look it up by that OID.
        server.db().getAccountDAO().store(owner);
        ConfigurationServerEntry.CMIS_MIGRATION_OWNER_OID.setValue(server.controller(),
            owner.getOID());
        return owner;
    }

    /**
     * Takes the port from the first line the repository process prints, then starts a server that
     * loads the migration plugin and points at that port.
     */
    private static TestServer startServer(Path dir, Process standIn) throws Exception {
        BufferedReader out = new BufferedReader(
            new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        // String.valueOf turns a null line from an exited process into "null", so the assertion
        // fails with its message instead of a NullPointerException.
        Matcher port = Pattern.compile("listening on port (\\d+)").matcher(String.valueOf(line));
        assertTrue(port.find(), "stand-in did not start: " + line);
        // The plugins list names the migration class, so MigrationState is loaded next to the
        // server plugins. mfa.admin.required is set to false for the admin's password-only login
        // in the tests.
        TestServer server = TestServer.start(dir.resolve("server"), Map.of(
            "plugins", String.join(",", List.of("de.prinonor.powerfolder.LicensePlugin",
                "de.prinonor.powerfolder.KeyStorePlugin", "de.prinonor.powerfolder.ServerPlugin",
                MigrationState.class.getName())),
            "cmis.url", "http://127.0.0.1:" + port.group(1),
            "cmis.username", "migrator", "cmis.password", "s3cret", "mfa.admin.required", "false"));
        // The admin is created once the server has started and its database is open.
        server.createAccount("admin-of-test", "Admin-Pass-1", true);
        return server;
    }

    /** A request of the dashboard's script: a POST of the action with the session's CSRF token. */
    private static HttpURLConnection call(TestServer server, String cookie, String action)
        throws Exception
    {
        // The action string is appended as it is, so callers can add further parameters such as
        // site=docs&site=team. The CSRF token must belong to the same session as the cookie.
        return server.request("POST", "/wapi/cmis-migration", cookie, "action=" + action
            + "&CSRFToken=" + server.csrfToken(cookie), "application/x-www-form-urlencoded");
    }
}
