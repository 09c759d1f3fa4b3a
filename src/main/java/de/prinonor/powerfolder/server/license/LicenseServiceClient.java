/*
 * HTTP client of the licence service. Every call sends the service login as Basic auth to the
 * LICENSE_SERVICE_URL address: GET "check" tests the login, GET "key" answers a licence key file
 * that is parsed and checked like a local one. Any answer other than 200, and any failure to
 * connect, counts as refused: no connection, no licence. Reports are POSTed as JSON objects
 * ({"node", "nick", "time", the figures}) to "report/onlyoffice", "report/usage" and
 * "report/statistics"; a 2xx answer means the service took it, anything else that it was not sent.
 */
package de.prinonor.powerfolder.server.license;

import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Keeps the login in two volatile fields, which setCredentials replaces and basicAuth reads for
 * each request. refresh records in licensedByService whether the service licenses this
 * installation, and isStatisticsReportEnabled requires that.
 */
public class LicenseServiceClient extends LicenseService {

    /**
     * Limit for each request to get its answer, on top of the 10 s connect limit. A timeout
     * surfaces as an IOException in send, so it counts as refused.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * With redirects never followed, a 3xx answer is not a 200 or 2xx answer. get then returns
     * null and post returns false, and the Authorization header goes to no other address.
     */
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER).build();
    private volatile String username;
    /**
     * A private copy that setCredentials replaces; an empty array when the caller gave null.
     */
    private volatile char[] password;
    /** True while the last refresh got a valid key from the service. */
    private volatile boolean licensedByService;

    public LicenseServiceClient(String username, char[] password) {
        // Goes through setCredentials, so the constructor's array is copied too and the caller may
        // clear its own.
        setCredentials(username, password);
    }

    @Override
    public void setCredentials(String username, char[] password) {
        this.username = username;
        // The clone keeps later changes to the caller's array out of requests. With null,
        // basicAuth sends the username and a colon only.
        this.password = password == null ? new char[0] : password.clone();
    }

    @Override
    public boolean canConnect() {
        // Any answer but 200, and any failure or missing configuration, makes this false.
        return get("check") != null;
    }

    @Override
    public LicenseKey refresh() {
        // Null for a non-200 answer, a failure or no configuration. Clearing licensedByService
        // then also stops the statistics report.
        String content = get("key");
        if (content == null) {
            licensedByService = false;
            return null;
        }
        LicenseKey key;
        // Malformed content that makes the parser throw counts the same as no key.
        try {
            key = parseFromString(content);
        } catch (RuntimeException e) {
            key = null;
        }
        if (key == null || !key.isValid()) {
            // The logged key may be null when parsing failed.
            logWarning("License service answered no valid key: " + key);
            licensedByService = false;
            return null;
        }
        licensedByService = true;
        return key;
    }

    // Reports ****************************************************************

    @Override
    public boolean sendOnlyOfficeReport(LicenseReportSource database, MemberInfo node) {
        if (!isConfigured()) {
            return false;
        }
        // No server is passed, so this report has no server or webUrl fields.
        JSONObject report = newReport(node, null);
        try {
            Collection<OnlyOfficeSession> sessions =
                database.getOnlyOfficeSessionDAO().getAllSessions();
            // Counts distinct account OIDs. For example, three sessions held by accounts A, A and
            // B give onlyofficeSessions 3 and onlyofficeUsers 2.
            Set<String> accounts = new HashSet<>();
            for (OnlyOfficeSession session : sessions) {
                accounts.add(session.getAccountOID());
            }
            report.put("onlyofficeSessions", sessions.size());
            report.put("onlyofficeUsers", accounts.size());
        } catch (RuntimeException e) {
            // A database failure ends here with false, before the service is contacted.
            logWarning("Unable to collect the ONLYOFFICE report: " + e, e);
            return false;
        }
        return post("report/onlyoffice", report);
    }

    @Override
    public boolean isUsageReportEnabled() {
        return isConfigured();
    }

    @Override
    public boolean sendUsageReport(LicenseReportSource database, MemberInfo node,
        ServerInfo server)
    {
        if (!isConfigured()) {
            return false;
        }
        JSONObject report = newReport(node, server);
        try {
            putUsage(report, database);
        } catch (RuntimeException e) {
            logWarning("Unable to collect the usage report: " + e, e);
            return false;
        }
        return post("report/usage", report);
    }

    @Override
    public boolean isStatisticsReportEnabled() {
        // False until a refresh has returned a valid key, and false again after any refresh that
        // did not.
        return isConfigured() && licensedByService;
    }

    @Override
    public boolean sendStatisticsReport(LicenseReportSource database, MemberInfo node,
        ServerInfo server)
    {
        // Only the configuration is checked here, not licensedByService; isStatisticsReportEnabled
        // holds that rule.
        if (!isConfigured()) {
            return false;
        }
        JSONObject report = newReport(node, server);
        try {
            putUsage(report, database);
        } catch (RuntimeException e) {
            logWarning("Unable to collect the statistics report: " + e, e);
            return false;
        }
        Runtime rt = Runtime.getRuntime();
        report.put("javaVersion", System.getProperty("java.version"));
        report.put("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        report.put("processors", rt.availableProcessors());
        report.put("memoryMax", rt.maxMemory());
        // Heap currently in use: allocated minus free. memoryMax is Long.MAX_VALUE when the JVM
        // has no limit.
        report.put("memoryUsed", rt.totalMemory() - rt.freeMemory());
        return post("report/statistics", report);
    }

    private JSONObject newReport(MemberInfo node, ServerInfo server) {
        JSONObject report = new JSONObject();
        // node and server are optional; their keys are left out of the JSON when null.
        if (node != null) {
            report.put("node", node.getId());
            report.put("nick", node.getNick());
        }
        if (server != null) {
            report.put("server", server.getName());
            report.put("webUrl", server.getWebUrl());
        }
        // Milliseconds since the epoch, taken when the report is built, before the figures are
        // read.
        report.put("time", System.currentTimeMillis());
        return report;
    }

    /** Puts the folders, organizations with their accounts and active servers. */
    private static void putUsage(JSONObject report, LicenseReportSource database) {
        report.put("folders", database.getFolderSettingsDAO().countFolders());
        List<Organization> organizations = database.getOrganizationDAO().findAll();
        // Summed over organizations, so an account counted in two organizations adds to the total
        // twice. Each organization costs one countAccounts call.
        long organizationAccounts = 0;
        for (Organization organization : organizations) {
            organizationAccounts += database.getOrganizationDAO()
                .countAccounts(organization.getOID());
        }
        report.put("organizations", organizations.size());
        report.put("organizationAccounts", organizationAccounts);
        report.put("servers", database.getServerInfoDAO().findActiveServers().size());
    }

    // HTTP *******************************************************************

    private boolean isConfigured() {
        // The password is not checked, so an empty one still sends requests.
        return StringUtils.isNotBlank(getServiceURL()) && StringUtils.isNotBlank(username);
    }

    /** @return the body of a 200 answer to GET base + path, or null when refused or failed. */
    private String get(String path) {
        HttpResponse<String> response = send(path, HttpRequest.newBuilder()
            .header("Accept", "text/plain").GET());
        // Only exactly 200 gives a body, while post accepts any 2xx. A 204 here yields null.
        return response != null && response.statusCode() == 200 ? response.body() : null;
    }

    /** @return true when the service took the JSON body POSTed to base + path (2xx). */
    private boolean post(String path, JSONObject body) {
        HttpResponse<String> response = send(path, HttpRequest.newBuilder()
            .header("Content-Type", "application/json; charset=utf-8")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)));
        // For example, 204 / 100 is 2 and counts as taken, while 302 / 100 is 3 and does not.
        return response != null && response.statusCode() / 100 == 2;
    }

    /** @return the answer, or null when no address or login is set or the service failed. */
    private HttpResponse<String> send(String path, HttpRequest.Builder builder) {
        // The URI below is built from this one read of the address.
        String base = getServiceURL();
        if (!isConfigured()) {
            logFine("No license service address or login set");
            return null;
        }
        try {
            URI uri = URI.create(base.endsWith("/") ? base : base + "/").resolve(path);
            HttpRequest request = builder.uri(uri).timeout(TIMEOUT)
                .header("Authorization", basicAuth()).build();
            HttpResponse<String> response = http.send(request,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() / 100 != 2) {
                // Non-2xx answers are only logged here. The response is still returned so get and
                // post decide what counts.
                logInfo("License service refused " + path + " for " + username + ": HTTP "
                    + response.statusCode() + " " + StringUtils.trim(response.body()));
            }
            return response;
        } catch (IOException | IllegalArgumentException e) {
            // IOException covers connect failures and timeouts; both end as a null answer.
            logInfo("License service not reachable at " + base + ": " + e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the calling thread; the request then counts as
            // failed.
            Thread.currentThread().interrupt();
        }
        return null;
    }

    private String basicAuth() {
        // Joins username, colon and password in a char array, encodes it as UTF-8 and then Base64.
        // For example, user "a" with password "b" gives "Basic YTpi". The password never becomes a
        // String.
        char[] login = new char[username.length() + 1 + password.length];
        username.getChars(0, username.length(), login, 0);
        login[username.length()] = ':';
        System.arraycopy(password, 0, login, username.length() + 1, password.length);
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(login));
        // The encoder's backing array can be longer than the encoded bytes; limit marks where they
        // end.
        byte[] raw = Arrays.copyOf(bytes.array(), bytes.limit());
        // Clears the char array, the encoder buffer and the byte copy once the Base64 text exists.
        Arrays.fill(login, '\0');
        Arrays.fill(bytes.array(), (byte) 0);
        String encoded = Base64.getEncoder().encodeToString(raw);
        Arrays.fill(raw, (byte) 0);
        return "Basic " + encoded;
    }

    @Override
    public String toString() {
        // Shows the username and address, never the password.
        return "LicenseServiceClient [" + username + " at " + getServiceURL() + "]";
    }
}
