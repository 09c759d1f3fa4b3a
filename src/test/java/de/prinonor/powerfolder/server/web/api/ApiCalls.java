package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.TestServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Test helper: calls the web API on /api/... of a started TestServer as the code authenticates it
 * there, with HTTP Basic credentials or a bearer token (the session cookie counts on /wapi/ only).
 * The login cache (AccountAuthCache) is one per JVM, keyed by the Authorization header: each test
 * class gives its admin its own password, so no header brings the account of another test server.
 */
final class ApiCalls {

    record Answer(int code, String body) {
    }

    private ApiCalls() {
    }

    static String basic(String username, String password) {
        return "Basic " + Base64.getEncoder().encodeToString(
            (username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    static String bearer(String token) {
        return "Bearer " + token;
    }

    /** POSTs the parameters (name, value, name, value...) form-encoded to /api/<api>. */
    static Answer post(TestServer server, String authorization, String api, String... params)
        throws IOException
    {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.url("/api/" + api)).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", authorization);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new Answer(c.getResponseCode(), TestServer.body(c));
    }
}
