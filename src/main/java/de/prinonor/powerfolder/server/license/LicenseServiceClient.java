/*
 * HTTP client of the licence service. Every call sends the service login as Basic auth to the
 * LICENSE_SERVICE_URL address: GET "check" tests the login, GET "key" answers a licence key file
 * that is parsed and checked like a local one. Any answer other than 200, and any failure to
 * connect, counts as refused: no connection, no licence.
 */
package de.prinonor.powerfolder.server.license;

import de.prinonor.powerfolder.pro.loader.LicenseKey;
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

public class LicenseServiceClient extends LicenseService {

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER).build();
    private volatile String username;
    private volatile char[] password;

    public LicenseServiceClient(String username, char[] password) {
        setCredentials(username, password);
    }

    @Override
    public void setCredentials(String username, char[] password) {
        this.username = username;
        this.password = password == null ? new char[0] : password.clone();
    }

    @Override
    public boolean canConnect() {
        return get("check") != null;
    }

    @Override
    public LicenseKey refresh() {
        String content = get("key");
        if (content == null) {
            return null;
        }
        LicenseKey key;
        try {
            key = parseFromString(content);
        } catch (RuntimeException e) {
            key = null;
        }
        if (key == null || !key.isValid()) {
            logWarning("License service answered no valid key: " + key);
            return null;
        }
        return key;
    }

    /** @return the body of a 200 answer to GET base + path, or null when refused or failed. */
    private String get(String path) {
        String base = getServiceURL();
        if (StringUtils.isBlank(base) || StringUtils.isBlank(username)) {
            logFine("No license service address or login set");
            return null;
        }
        try {
            URI uri = URI.create(base.endsWith("/") ? base : base + "/").resolve(path);
            HttpRequest request = HttpRequest.newBuilder(uri).timeout(TIMEOUT)
                .header("Authorization", basicAuth()).header("Accept", "text/plain").GET()
                .build();
            HttpResponse<String> response = http.send(request,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() == 200) {
                return response.body();
            }
            logInfo("License service refused " + path + " for " + username + ": HTTP "
                + response.statusCode() + " " + StringUtils.trim(response.body()));
        } catch (IOException | IllegalArgumentException e) {
            logInfo("License service not reachable at " + base + ": " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    private String basicAuth() {
        char[] login = new char[username.length() + 1 + password.length];
        username.getChars(0, username.length(), login, 0);
        login[username.length()] = ':';
        System.arraycopy(password, 0, login, username.length() + 1, password.length);
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(login));
        byte[] raw = Arrays.copyOf(bytes.array(), bytes.limit());
        Arrays.fill(login, '\0');
        Arrays.fill(bytes.array(), (byte) 0);
        String encoded = Base64.getEncoder().encodeToString(raw);
        Arrays.fill(raw, (byte) 0);
        return "Basic " + encoded;
    }

    @Override
    public String toString() {
        return "LicenseServiceClient [" + username + " at " + getServiceURL() + "]";
    }
}
