/*
 * The support package of the whole server, asked for by an admin on the logs page: the package
 * folder in the maintenance folder gets the debug report and the client profiles, and the admin is
 * sent to a share link of it that lasts 60 days.
 */
package de.prinonor.powerfolder.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupportPackageBuilderTest {

    @TempDir
    Path dir;

    @Test
    void adminGetsLinkToCollectedSupportPackage() throws Exception {
        // Admin two-factor login is off, so the admin logs in with the password alone.
        try (TestServer server = TestServer.start(dir, Map.of("mfa.admin.required", "false"))) {
            server.createAccount("root", "admin-pw-1", true);
            String cookie = server.login("root", "admin-pw-1");
            // An action on the page carries the session's CSRF token.
            String csrf = server.csrfToken(cookie);
            // The action is a GET with its parameters in the query; the CSRF token is URL-encoded
            // before it goes in.
            HttpURLConnection request = server.request("GET",
                "/admin/logs?action=getSupportPackage&CSRFToken="
                    + URLEncoder.encode(csrf, StandardCharsets.UTF_8), cookie, null, null);
            // The answer is a redirect whose Location leads the admin on to the package.
            assertEquals(302, request.getResponseCode());
            assertNotNull(request.getHeaderField("Location"));

            Folder maintenance = server.db().getMaintenanceFolderManager().getMaintenanceFolder();
            Path packageDir;
            try (DirectoryStream<Path> packages = Files.newDirectoryStream(
                maintenance.getLocalBase().resolve("support"))) {
                // Takes the first folder under "support", relying on this fresh server having
                // built only the one package.
                packageDir = packages.iterator().next();
            }
            assertTrue(SupportPackageBuilder.isValidPackageName(
                packageDir.getFileName().toString()));
            // The package folder's FileInfo in the maintenance folder is the key under which its
            // share link is found.
            FileInfo packageInfo = FileInfoFactory.lookupInstance(maintenance, packageDir);
            FileLink link = server.db().getFileLinkDAO().findByFileInfo(packageInfo);
            assertNotNull(link);
            assertTrue(SupportPackageBuilder.isSupportPackage(server.controller(), link));
            // toDays truncates: a 60-day link checked moments after creation has 59 days and some
            // hours left, hence the range 59 to 60.
            long days = TimeUnit.MILLISECONDS.toDays(link.getExpirationDate().getTime()
                - System.currentTimeMillis());
            assertTrue(days >= 59 && days <= 60, "expires in " + days + " days");

            // The redirect can come before the files are written, so the test polls until the
            // builder reports the package idle.
            TestServer.awaitTrue(() -> SupportPackageBuilder.isSupportPackageIdle(
                server.controller(), link), "support package written");
            // The debug report must have content, and the client profile Default.config must be
            // present.
            assertTrue(Files.readString(packageDir.resolve("Debug-report.txt")).length() > 0);
            assertTrue(Files.exists(packageDir.resolve("Default.config")));
        }
    }
}
