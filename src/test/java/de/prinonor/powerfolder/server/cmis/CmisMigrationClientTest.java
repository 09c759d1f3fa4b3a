/*
 * Starts a CMIS repository server as a child Java process over a temporary directory tree, reads
 * its port from its first output line, and points each test's Controller configuration at it. One
 * test checks connection tests and sessions over the browser and AtomPub bindings, including
 * rejection of a wrong password. The other pages through the sites, copies each document library
 * recursively to disk, then checks a folder search, the permissions of one folder and a failed
 * download. The server is started once for the class and destroyed after all tests, so both tests
 * share it.
 */
package de.prinonor.powerfolder.server.cmis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.migration.dto.DataEnvelope;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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

import org.apache.chemistry.opencmis.client.api.Session;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CMIS connector and the migration client against the repository stand-in
 * (stubs/cmis/CmisStandIn.java), started as a child process in its flaky mode: every REST
 * request fails once, so each read goes through the client's retry.
 */
class CmisMigrationClientTest {

    static {
        // Short backoff between the retries; read once when the client class loads.
        System.setProperty("powerfolder.cmis.migration.networkRetryMaxDelayMs", "20");
    }

    /**
     * Type for the paged JSON envelopes whose entries are read as plain maps; used both for the
     * site pages and for the children listing in copy.
     */
    private static final TypeReference<DataEnvelope<Map<String, Object>>> ITEMS =
        new TypeReference<>() {};

    @TempDir
    static Path dir;
    private static Process standIn;
    private static String url;

    @BeforeAll
    static void startStandIn() throws Exception {
        // The tree holds two top-level folders, docs and team, which the test later expects as the
        // two sites; docs/Reports gets an .acl file with one group entry and inheritance switched
        // off.
        Path repository = dir.resolve("repository");
        Files.createDirectories(repository.resolve("docs/Reports/2024"));
        Files.createDirectories(repository.resolve("team"));
        Files.writeString(repository.resolve("docs/readme.txt"), "read me first");
        Files.writeString(repository.resolve("docs/Reports/2024/q1.csv"), "quarter,1\n");
        Files.writeString(repository.resolve("team/plan.txt"), "the plan");
        Files.writeString(repository.resolve("docs/Reports/.acl"),
            "GROUP_site_docs_SiteConsumer SiteConsumer ALLOWED\ninherit false\n");
        // Runs the single-file source with the JVM running the tests; the arguments are the
        // repository root, port 0, the user name, the password and the mode. With port 0 the real
        // port is read back from the output, and merging stderr lets a startup error become the
        // line checked below.
        standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java")
            .toString(), Paths.get("stubs", "cmis", "CmisStandIn.java").toString(),
            repository.toString(), "0", "migrator", "s3cret", "flaky")
            .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(
            new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8));
        // Only the first line is read; if the process ends before writing, readLine returns null
        // and String.valueOf turns it into "null", so the matcher still runs and the assertion
        // message shows it.
        String line = out.readLine();
        Matcher port = Pattern.compile("listening on port (\\d+)").matcher(String.valueOf(line));
        assertTrue(port.find(), "stand-in did not start: " + line);
        url = "http://127.0.0.1:" + port.group(1);
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        // standIn stays null if starting the process threw, so there is nothing to stop.
        if (standIn != null) {
            standIn.destroy();
            // Waits at most 10 seconds for the process to exit.
            standIn.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Each call builds a new Controller whose config points at the shared URL as user migrator;
     * the tests pass "browser" or "atompub" as the binding.
     */
    private static Controller controller(String binding, String password) {
        Controller controller = new Controller();
        controller.getConfig().setProperty("cmis.url", url);
        controller.getConfig().setProperty("cmis.username", "migrator");
        controller.getConfig().setProperty("cmis.password", password);
        controller.getConfig().setProperty("cmis.binding", binding);
        return controller;
    }

    @Test
    void connectionTestAndSessionOverBothBindings() throws Exception {
        CmisConnector browser = new CmisConnector(controller("browser", "s3cret"));
        // testConnection takes explicit credentials, so the wrong password on the next line fails
        // although the config holds the right one.
        browser.testConnection(url, "migrator", "s3cret");
        assertThrows(CmisException.class, () -> browser.testConnection(url, "migrator", "wrong"));
        Session session = browser.getSession();
        assertEquals("-default-", session.getRepositoryInfo().getId());
        browser.closeSession();

        CmisConnector atom = new CmisConnector(controller("atompub", "s3cret"));
        // With the atompub binding the repository URL ends in the CMIS 1.1 AtomPub path.
        assertTrue(atom.getRepositoryUrl().endsWith("/cmis/versions/1.1/atom"));
        assertEquals("-default-", atom.connect().getRepositoryInfo().getId());
        atom.closeSession();

        // Here the wrong password sits in the config, so connect itself throws.
        assertThrows(CmisException.class,
            () -> new CmisConnector(controller("browser", "wrong")).connect());
    }

    @Test
    void migrationClientCopiesSitesFoldersPermissionsAndContentWithRetries() throws Exception {
        CmisMigrationClient client =
            new CmisMigrationClient(new CmisConnector(controller("browser", "s3cret")));
        Path target = dir.resolve("copy");
        List<String> sites = new ArrayList<>();
        // Page size 1: the two sites come in two pages.
        for (Map<String, Object> site : client.iteratePages("/sites", ITEMS, 1)) {
            // A site entry carries the site name under "id", which then forms the path of its
            // document library container.
            String name = (String) site.get("id");
            sites.add(name);
            String library = client.getJsonObject("/sites/" + name
                + "/containers/documentLibrary").getJSONObject("entry").getString("id");
            copy(client, library, target.resolve(name));
        }
        assertEquals(List.of("docs", "team"), sites);
        assertEquals("read me first", Files.readString(target.resolve("docs/readme.txt")));
        assertEquals("quarter,1\n", Files.readString(target.resolve("docs/Reports/2024/q1.csv")));
        assertEquals("the plan", Files.readString(target.resolve("team/plan.txt")));
        // Eight paths are expected: copy, docs, docs/readme.txt, docs/Reports, docs/Reports/2024,
        // q1.csv, team and team/plan.txt; the .acl file is not among them.
        try (Stream<Path> files = Files.walk(target)) {
            assertEquals(8, files.count());
        }

        String library = client.getJsonObject("/sites/docs/containers/documentLibrary")
            .getJSONObject("entry").getString("id");
        // Asks for folders below the docs library, links excluded, with permissions included, up
        // to 250 from the start; the two hits expected are Reports and 2024, with Reports first.
        Map<String, Object> found = client.search("{\"query\":{\"query\":\"ANCESTOR:\\\"workspace"
            + "://SpacesStore/" + library + "\\\" AND TYPE:\\\"cm:folder\\\" AND NOT TYPE:"
            + "\\\"cm:link\\\"\"},\"paging\":{\"maxItems\":250,\"skipCount\":0},"
            + "\"include\":[\"permissions\"]}", new TypeReference<Map<String, Object>>() {});
        JSONArray folders = new JSONObject(found).getJSONObject("list").getJSONArray("entries");
        assertEquals(2, folders.length());
        JSONObject reports = folders.getJSONObject(0).getJSONObject("entry");
        assertEquals("Reports", reports.getString("name"));
        // Permissions are read again for the single node with include=permissions; the .acl
        // written in setup appears as inheritance disabled and one locally set group.
        JSONObject permissions = client.getJsonObject("/nodes/" + reports.getString("id")
            + "?include=permissions").getJSONObject("entry").getJSONObject("permissions");
        assertFalse(permissions.getBoolean("isInheritanceEnabled"));
        assertEquals("GROUP_site_docs_SiteConsumer", permissions.getJSONArray("locallySet")
            .getJSONObject(0).getString("authorityId"));

        // Asking for the content of the library folder node yields status 404, which download
        // throws as an AlfrescoHttpException that keeps the status code.
        AlfrescoHttpException missing = assertThrows(AlfrescoHttpException.class,
            () -> client.download("/nodes/" + library + "/content", target.resolve("x")));
        assertEquals(404, missing.getStatusCode());
    }

    /** Copies the children of the node into the directory, folders recursively. */
    private static void copy(CmisMigrationClient client, String nodeId, Path directory)
        throws Exception
    {
        // Created before listing, so a folder without children still appears in the copy.
        Files.createDirectories(directory);
        for (Map<String, Object> child : client.list("/nodes/" + nodeId + "/children", ITEMS)) {
            String id = (String) child.get("id");
            Path target = directory.resolve((String) child.get("name"));
            // Boolean.TRUE.equals treats a missing or null isFolder as a file.
            if (Boolean.TRUE.equals(child.get("isFolder"))) {
                copy(client, id, target);
            } else {
                // download returns the number of bytes written, compared with sizeInBytes from the
                // listing; for team/plan.txt both are 8.
                long size = client.download("/nodes/" + id + "/content", target);
                assertEquals(((Number) ((Map<?, ?>) child.get("content")).get("sizeInBytes"))
                    .longValue(), size);
            }
        }
    }
}
