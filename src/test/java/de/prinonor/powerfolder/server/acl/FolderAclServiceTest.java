/*
 * Builds a small site repository as directories and .acl files, starts the repository program from
 * stubs/cmis on it as a child process, and resolves the site's permissions through
 * FolderAclService. The child prints its port on its first output line; a fresh Controller's
 * cmis.* settings are pointed at that port and its credentials. One ApiSession, wrapping a
 * CmisMigrationClient and a CancelFlag, is passed to every resolveSite call. After the first
 * result is checked, the test covers the per-site cache and its eviction, a site that does not
 * exist, and a repository that can no longer be reached. The child process is destroyed in finally
 * whatever the outcome.
 */
package de.prinonor.powerfolder.server.acl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.cmis.AlfrescoHttpException;
import de.prinonor.powerfolder.server.cmis.CmisConnector;
import de.prinonor.powerfolder.server.cmis.CmisMigrationClient;
import de.prinonor.powerfolder.server.migration.dto.NodeDetails;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The folder permissions of a site, read through the migration client from the repository
 * stand-in (stubs/cmis/CmisStandIn.java): the folders of the document library, their locally set
 * permissions, and the allowed accounts and roles.
 */
class FolderAclServiceTest {

    static {
        // Short backoff for the retried 404 of a missing site; read when the client class loads.
        System.setProperty("powerfolder.cmis.migration.networkRetryMaxDelayMs", "20");
    }

    @TempDir
    Path dir;

    @Test
    void siteAclCollectsAllowedAccountsAndRolesOfItsFolders() throws Exception {
        Path repository = dir.resolve("repository");
        // createDirectories also makes docs/Reports, so the site holds Reports, Reports/2024,
        // Public and the hidden .hidden directory.
        Files.createDirectories(repository.resolve("docs/Reports/2024"));
        Files.createDirectories(repository.resolve("docs/Public"));
        Files.createDirectories(repository.resolve("docs/.hidden"));
        // Each line names an authority, a role and ALLOWED or DENIED, and the last line sets
        // inherit to false for Reports.
        Files.writeString(repository.resolve("docs/Reports/.acl"), String.join("\n",
            "GROUP_site_docs_SiteConsumer SiteConsumer ALLOWED", "carol SiteCollaborator ALLOWED",
            "dave SiteCollaborator DENIED", "GROUP_M_ROLE_audit SiteManager ALLOWED",
            "ROLE_ADMINISTRATOR SiteManager ALLOWED", "inherit false"));
        // erin's status is lowercase "allowed", yet erin ends up among the allowed accounts, so
        // the status is read regardless of case.
        Files.writeString(repository.resolve("docs/Public/.acl"),
            "carol SiteConsumer ALLOWED\nerin SiteConsumer allowed\n");
        // The arguments are the repository directory, a port of 0, and the user name and password
        // the client must log in with.
        Process standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin",
            "java").toString(), Paths.get("stubs", "cmis", "CmisStandIn.java").toString(),
            repository.toString(), "0", "migrator", "s3cret").redirectErrorStream(true).start();
        try {
            // String.valueOf turns a missing first line (the child exited early) into "null", so
            // find() fails with the message below instead of a NullPointerException.
            Matcher port = Pattern.compile("listening on port (\\d+)").matcher(String.valueOf(
                new BufferedReader(new InputStreamReader(standIn.getInputStream(),
                    StandardCharsets.UTF_8)).readLine()));
            assertTrue(port.find(), "stand-in did not start");
            Controller controller = new Controller();
            controller.getConfig().setProperty("cmis.url", "http://127.0.0.1:" + port.group(1));
            controller.getConfig().setProperty("cmis.username", "migrator");
            controller.getConfig().setProperty("cmis.password", "s3cret");
            CmisConnector cmis = new CmisConnector(controller);
            FolderAclService service = new FolderAclService(controller, cmis);
            ApiSession session = new ApiSession(new CmisMigrationClient(cmis), new CancelFlag());

            FolderAclService.SiteAcl docs = service.resolveSite("docs", session);
            assertEquals(3, docs.getFolderCount(), "Reports, Reports/2024, Public; no hidden one");
            // Reports, whose .acl sets inherit false, is the only marked folder, while Public,
            // which keeps inheritance, is the only restricted one.
            assertEquals(List.of("Reports"),
                docs.getMarkedFolders().stream().map(NodeDetails::getName).toList());
            assertEquals(List.of("Public"),
                docs.getRestrictedFolders().stream().map(NodeDetails::getName).toList());
            // dave is left out because his entry is DENIED; of the groups and roles, only
            // GROUP_site_docs_SiteConsumer counts as a role id.
            assertEquals(Set.of("carol", "erin"), docs.getAccountIds());
            assertEquals(Set.of("GROUP_site_docs_SiteConsumer"), docs.getRoleIds());
            // Each note is the folder name followed by the role in brackets, listed by folder
            // name, so Public comes before Reports.
            assertEquals(List.of("Public (SiteConsumer)", "Reports (SiteCollaborator)"),
                docs.getNotesFor("carol"));

            // A second resolve without eviction returns the same object; after evict("docs") a new
            // one is built.
            assertSame(docs, service.resolveSite("docs", session), "cached per site");
            service.evict("docs");
            assertNotSame(docs, service.resolveSite("docs", session));

            // The missing site's 404 is retried with the short backoff set in the static block,
            // then treated as an empty result with no site name rather than thrown.
            FolderAclService.SiteAcl missing = service.resolveSite("nosite", session);
            assertTrue(missing.isEmpty());
            assertNull(missing.getSiteName());

            // A repository that cannot be reached is an error, not a site without folders.
            standIn.destroy();
            standIn.waitFor(10, TimeUnit.SECONDS);
            service.evict("docs");
            assertThrows(AlfrescoHttpException.class, () -> service.resolveSite("docs", session));
        } finally {
            // Destroying an already ended process has no further effect, so this cleanup is
            // harmless after the earlier destroy.
            standIn.destroy();
            standIn.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
