/*
 * The ClamAV plugin in the whole server (TestServer), scanning against a real clamd (ClamdProcess)
 * and mailing through GreenMail: changed files are scanned before the sweep, an infected file is
 * removed and its owner mailed, and the admin endpoints serve status JSON and the CSV report.
 */
package de.prinonor.clamav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;

import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tests share one clamd, one GreenMail and one server started once for the class, so report
 * rows from one test can still be there in the other; each test matches rows by its own folder
 * name at the start of the row.
 */
class ClamAVPluginTest {

    @TempDir
    static Path dir;
    private static ClamdProcess clamd;
    private static GreenMail smtp;
    private static TestServer server;
    private static ClamAVPlugin plugin;

    @BeforeAll
    static void start() throws Exception {
        // clamd must listen before the server starts, since the server settings below name its
        // port.
        clamd = ClamdProcess.start(Files.createDirectories(dir.resolve("clamd")));
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        // These settings are added to TestServer's defaults or replace them; clamav.remove.malware
        // makes an infected file get removed as well as reported.
        server = TestServer.start(dir.resolve("server"), Map.of(
            "clamav.enabled", "true",
            "clamav.host", "127.0.0.1",
            "clamav.port", String.valueOf(clamd.port),
            "clamav.remove.malware", "true",
            // The scanner waits this many seconds after a change, so a change made right after
            // the sweep was queued is waiting when the scanner runs.
            "folder.watcher.delay", "2",
            "mail.smtp.host", "127.0.0.1:" + smtp.getSmtp().getPort(),
            "mail.default.from.email", "server@mail.example",
            // The admin reads the endpoints without a second factor.
            "mfa.enabled", "false"));
        // The assertNotNull below fails if the server's plugin list did not load the ClamAV
        // plugin.
        plugin = (ClamAVPlugin) AbstractPFPlugin.findPluginByClass(server.controller(),
            ClamAVPlugin.class);
        assertNotNull(plugin);
    }

    @AfterAll
    static void stop() throws Exception {
        // The null checks let stop run after a start that failed partway, closing only what was
        // started; the server closes before the mail server and clamd it was set up to use.
        if (server != null) {
            server.close();
        }
        if (smtp != null) {
            smtp.stop();
        }
        if (clamd != null) {
            clamd.close();
        }
    }

    @Test
    void changedFilesGoBeforeTheSweepAndMalwareIsRemovedAndMailed() throws Exception {
        FolderInfo info = FolderInfoFactory.newTopFolder("Uploads");
        // This account owns the folder, so it receives the infected-file mail checked at the end.
        Account owner = server.createAccount("owner@mail.example", "Secret-pass-1", false);
        owner.grant(FolderPermission.owner(info));
        server.db().getAccountDAO().store(owner);
        Folder folder = createFolder(info);
        Files.writeString(folder.getLocalBase().resolve("old.txt"), "An old clean file.\n");
        // Waiting for exactly one CLEAN row for old.txt records it before the sweep is queued, so
        // the sweep's scan of it gives the second row.
        folder.scanLocalFiles();
        waitForRows(rows -> count(rows, "Uploads,old.txt,CLEAN,") == 1);

        // The sweep is queued first, then a changed file: the changed file is scanned first.
        plugin.queueForScanAllFolders();
        Path sample = folder.getLocalBase().resolve("sample.txt");
        Files.writeString(sample, ClamdProcess.SAMPLE_CONTENT);
        folder.scanLocalFiles();
        // The sweep rescans old.txt, so a second CLEAN row shows the sweep got that far; by then
        // sample.txt must already have its row.
        List<String> rows = waitForRows(r -> count(r, "Uploads,old.txt,CLEAN,") == 2);
        // The row text after the time column is folder, file, outcome and then the detail, which
        // for an infected file is the signature name.
        int infected = lastIndexOf(rows, "Uploads,sample.txt,INFECTED," + ClamdProcess.SAMPLE_SIGNATURE + ",");
        // A smaller index means an earlier report row, so sample.txt was scanned before the sweep
        // reached old.txt; the message shows the whole report when this fails.
        assertTrue(infected >= 0 && infected < lastIndexOf(rows, "Uploads,old.txt,CLEAN,"), rows.toString());

        // Removal is on: the file is gone (archived) and the owner got a mail. Findings are
        // handled after the scanned chunk is recorded.
        TestServer.awaitTrue(() -> folder.getFileInfo("sample.txt").isDeleted(), "sample removed");
        assertFalse(Files.exists(sample));
        assertTrue(Files.exists(folder.getLocalBase().resolve("old.txt")));
        // Waits up to 20 s for one mail; the recipient and body then show it went to the owner and
        // names the removed file.
        assertTrue(smtp.waitForIncomingEmail(20_000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("owner@mail.example", ((InternetAddress) mail.getAllRecipients()[0]).getAddress());
        assertTrue(String.valueOf(mail.getContent()).contains("sample.txt"), String.valueOf(mail.getContent()));
    }

    @Test
    void adminReadsStatusAndReport() throws Exception {
        Folder folder = createFolder(FolderInfoFactory.newTopFolder("Reports"));
        // A name starting with '=' is written to the report with a leading apostrophe, as the
        // expected row shows, so a spreadsheet does not read it as a formula.
        Files.writeString(folder.getLocalBase().resolve("=cmd.txt"), "Formula-looking name.\n");
        folder.scanLocalFiles();
        // Waiting for the row means at least one scan finished before scansOK is read below.
        waitForRows(rows -> count(rows, "Reports,'=cmd.txt,CLEAN,") >= 1);

        // Without a session the web server's auth filter sends the browser away.
        assertEquals(302, server.request("GET", ClamAVPlugin.STATUS_URI, null, null, null).getResponseCode());
        assertEquals(302, server.request("GET", ClamAVPlugin.REPORT_URI, null, null, null).getResponseCode());

        server.createAccount("cmp-admin", "Admin-pass-1", true);
        String cookie = server.login("cmp-admin", "Admin-pass-1");
        HttpURLConnection status = server.request("GET", ClamAVPlugin.STATUS_URI, cookie, null, null);
        assertEquals(200, status.getResponseCode());
        JSONObject json = new JSONObject(TestServer.body(status));
        assertTrue(json.getBoolean("running"));
        assertTrue(json.getBoolean("engineReachable"));
        assertEquals(clamd.port, json.getInt("port"));
        assertTrue(json.getInt("scansOK") >= 1);
        assertEquals(0, json.getInt("errors"));
        assertFalse(json.getString("lastResult").isEmpty());

        HttpURLConnection report = server.request("GET", ClamAVPlugin.REPORT_URI, cookie, null, null);
        assertEquals(200, report.getResponseCode());
        assertTrue(report.getContentType().startsWith("text/csv"));
        String csv = TestServer.body(report);
        // The header row ends in CRLF, the line end waitForRows splits on.
        assertTrue(csv.startsWith("Time,Folder,File,Outcome,Detail,Duration (ms)\r\n"), csv);
        // The leading comma is the end of the time column; the empty field after CLEAN is the
        // detail of a clean file.
        assertTrue(csv.contains(",Reports,'=cmd.txt,CLEAN,,"), csv);
    }

    private static Folder createFolder(FolderInfo info) {
        // The path matches TestServer's folders.base.dir under dir/server, so the folder lies in
        // the server's own folder tree.
        Path base = dir.resolve("server").resolve("folders").resolve(info.getName());
        return server.controller().getFolderRepository().createFolder(info,
            new FolderSettings(base, SyncProfile.AUTOMATIC_SYNCHRONIZATION, 5));
    }

    /** The report rows (time column cut off) once they satisfy the condition. */
    private static List<String> waitForRows(Predicate<List<String>> condition) throws Exception {
        List<String> rows = new ArrayList<>();
        // 300 tries 100 ms apart give the scanner about 30 s.
        for (int i = 0; i < 300; i++) {
            StringWriter out = new StringWriter();
            plugin.writeReportCsv(out);
            rows.clear();
            for (String line : out.toString().split("\r\n")) {
                // Cuts up to and including the first comma, the time column, so rows start with
                // the folder name; the header row becomes "Folder,File,...".
                rows.add(line.substring(line.indexOf(',') + 1));
            }
            if (condition.test(rows)) {
                return rows;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("report never got there: " + rows);
    }

    private static long count(List<String> rows, String prefix) {
        return rows.stream().filter(row -> row.startsWith(prefix)).count();
    }

    private static int lastIndexOf(List<String> rows, String prefix) {
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).startsWith(prefix)) {
                return i;
            }
        }
        // No match gives -1, which makes the order check in the first test fail.
        return -1;
    }
}
