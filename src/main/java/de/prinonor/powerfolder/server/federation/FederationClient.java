/*
 * Sends authenticated HTTP requests from this server to other federated services and checks tokens
 * those services present. Each public send path builds a short-lived request token for the target
 * `ServerInfo`. `secureRequest` puts the token secret, this server's base URL and a protocol
 * version into headers. `executeRequest` runs the request with Apache HttpClient, and the
 * `finally` block deletes the token again. Every failure, whether the service is not federated, is
 * offline, the URI is bad or there is an I/O or runtime error, is logged and reported as a `null`
 * response. Subclasses use `validateRequestToken` for incoming secrets and `sendValidationRequest`
 * to ask a remote service to check one of ours.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Keeps no state of its own; tokens live in the token DAO reached through the controller.
 */
public abstract class FederationClient extends PFComponent {

    public FederationClient(Controller controller) {
        super(controller);
    }

    /**
     * Passing a null secret makes `sendGetWithToken` generate and store a fresh secret for this
     * request.
     */
    HttpResponse sendGet(@NotNull FederationUrlBuilder urlBuilder) {
        return sendGetWithToken(urlBuilder, null);
    }

    /**
     * Unlike `sendPostWithBody`, only requires the target to be a federated service, not a
     * validated one. This lets validation itself run over this path.
     */
    HttpResponse sendGetWithToken(@NotNull FederationUrlBuilder urlBuilder,
            String secret) {
        ServerInfo server = urlBuilder.getServiceInfo();
        if (!server.isFederatedService()) {
            // No federation support, do not send request
            logWarning("Invalid service " + server.getWebUrl()
                    + ". Not sending federation request.");
            return null;
        }

        // Check server reachability, unless this is a GET request.
        if (!urlBuilder.isGet() && !FederationManager.isOnline(server)) {
            return null;
        }

        // The token is created for every call, so the `finally` block below always has one to
        // delete.
        Token token = createRequestToken(server);
        if (StringUtils.isBlank(secret)) {
            // No secret given: store the new request token and use its secret
            secret = generateAndStoreSecret(token);
        }

        try {
            // The cast holds because `secureRequest` returns the request object it was given, or
            // `null` when the URI cannot be built.
            HttpGet get = (HttpGet) secureRequest(new HttpGet(), urlBuilder,
                    secret);
            if (get == null) {
                logWarning("Failed to secure GET request to " + urlBuilder);
                return null;
            }
            return executeRequest(get, urlBuilder);
        } catch (RuntimeException e) {
            logWarning(urlBuilder + ": Request failed. " + e, e);
            return null;
        } finally {
            // Runs on success, `null` and exception alike, so a request token exists only for the
            // duration of one request.
            DAOProvider.getInstance(getController()).getTokenDAO()
                    .delete(token);
        }
    }

    public HttpResponse sendPost(@NotNull FederationUrlBuilder urlBuilder) {
        return sendPostWithBody(urlBuilder, null);
    }

    /**
     * Sends only to services that are both federated and validated. A `null` body sends a POST
     * with no entity.
     */
    HttpResponse sendPostWithBody(@NotNull FederationUrlBuilder urlBuilder,
            JSONObject body) {
        ServerInfo server = urlBuilder.getServiceInfo();
        if (!server.isFederatedService() || !server.isValidated()) {
            // Not a validated federation service, do not send request
            logWarning("Unvalidated federation service " + server.getWebUrl()
                    + ". Not sending federation request.");
            return null;
        }

        // Check server reachability.
        if (!FederationManager.isOnline(server)) {
            return null;
        }

        Token token = createRequestToken(server);
        // POSTs never reuse a caller's secret; each one stores a new token and sends its secret.
        String secret = generateAndStoreSecret(token);

        try {
            HttpPost post = (HttpPost) secureRequest(new HttpPost(), urlBuilder,
                    secret);
            if (post == null) {
                logWarning("Failed to secure POST request to " + urlBuilder);
                return null;
            }
            if (body != null) {
                post.setEntity(new StringEntity(body.toString(),
                        ContentType.APPLICATION_JSON));
            }
            return executeRequest(post, urlBuilder);
        } catch (RuntimeException e) {
            logWarning(urlBuilder + ": Request failed. " + e, e);
            return null;
        } finally {
            DAOProvider.getInstance(getController()).getTokenDAO()
                    .delete(token);
        }
    }

    /**
     * Builds a new HTTP client per call from the controller's settings. Returns `null` on
     * `IOException`; runtime exceptions propagate to the `catch` blocks of the send methods.
     */
    private HttpResponse executeRequest(@NotNull HttpRequestBase request,
            @NotNull FederationUrlBuilder urlBuilder) {
        boolean isGet = urlBuilder.isGet();
        try {
            HttpClientBuilder cb = Util.createHttpClientBuilder(getController());
            // GET-mode requests resolve their host through a resolver from `FederationManager`,
            // built for this URI's host name.
            if (isGet) {
                cb.setDnsResolver(
                        FederationManager.createResolver(request.getURI().getHost()));
            }
            HttpClient client = cb.build();
            RequestConfig.Builder rb = RequestConfig.custom();
            // TODO Add to constant
            rb.setConnectionRequestTimeout(60000);
            rb.setConnectTimeout(60000);
            rb.setSocketTimeout(60000);
            // Redirects are followed for normal requests but not in GET mode.
            rb.setRedirectsEnabled(!isGet);
            RequestConfig config = rb.build();
            request.setConfig(config);
            return client.execute(request);
        } catch (IOException e) {
            logFine("Exception during request to " + request.getURI() +
                    ". " + e);
            return null;
        }
    }

    /**
     * Sets the headers before the URI, so a `URISyntaxException` still leaves the headers on the
     * discarded request. A null secret is passed through as the header value.
     */
    private HttpRequestBase secureRequest(@NotNull HttpRequestBase requestBase,
                                          @NotNull FederationUrlBuilder urlBuilder,
                                          String secret) {
        Reject.ifNull(requestBase, "requestBase");
        Reject.ifNull(urlBuilder, "urlBuilder");

        String uiURL = LinkBuilder.getBaseUrl(getController());

        requestBase.setHeader("serviceRequestToken", secret);
        requestBase.setHeader("serviceURL", uiURL);
        requestBase.setHeader("serviceVersion", "30.0");
        try {
            requestBase.setURI(urlBuilder.toUrl().toURI());
        } catch (URISyntaxException e) {
            logWarning("Failed to build URI for sending request to "
                    + urlBuilder.getServiceInfo() + ". Reason: "
                    + e.getMessage());
            return null;
        }
        return requestBase;
    }

    /**
     * The secret is generated before the token is stored, so the stored token is the one that can
     * later validate that secret.
     */
    private String generateAndStoreSecret(@NotNull Token token) {
        String secret = token.generateSecret();
        DAOProvider provider = DAOProvider.getInstance(getController());
        provider.getTokenDAO().store(token);
        return secret;
    }

    private Token createRequestToken(@NotNull ServerInfo server) {
        return Token.newRequestToken(server);
    }

    /**
     * Returns `true` only when the secret yields a non-blank id, a stored token has that id, that
     * token has service info, and the token accepts the secret; any missing piece gives `false`.
     */
    protected boolean validateRequestToken(@NotNull String secret) {
        String id = Token.extractId(secret);
        if (StringUtils.isBlank(id)) {
            return false;
        }
        DAOProvider databaseManager = DAOProvider.getInstance(getController());
        Token tokenEntry = databaseManager.getTokenDAO().getById(id);
        if (tokenEntry == null) {
            return false;
        }

        ServerInfo targetInfo = tokenEntry.getServiceInfo();
        if (targetInfo == null) {
            return false;
        }
        return tokenEntry.validate(secret);
    }

    /**
     * Asks the remote service to check `secret` by calling its federation service path with
     * `validate=true`. Returns `true` only for HTTP 200; `null` responses and any other status
     * give `false`.
     */
    protected boolean sendValidationRequest(@NotNull ServerInfo server,
            @NotNull String secret) {
        // Build validation URL
        FederationUrlBuilder urlBuilder = new FederationUrlBuilder(
                server, "federationServicePath")
            .withParameter("validate", "true");
        if (urlBuilder == null) {
            logWarning(
                    "Failed to build URL for sending federated request. Not sending request! Federated version: "
                            + server.getFederationVersion() + ". " + server);
            return false;
        }
        // Until `FederationManager` records a validation as sent for this server, the request goes
        // in GET mode: no online check, the custom resolver, and no redirects.
        if (!FederationManager.hasValidationSent(server)) {
            urlBuilder.enableGet();
        }
        // Uses the caller's secret, so no new token secret is generated here. The request token
        // created inside is still deleted afterwards.
        HttpResponse httpResponse = sendGetWithToken(urlBuilder, secret);
        // Reading the entity to its end releases the underlying connection; only the status line
        // is used.
        if (httpResponse != null) {
            EntityUtils.consumeQuietly(httpResponse.getEntity());
        }
        if (httpResponse != null
                && httpResponse.getStatusLine().getStatusCode() == 200) {
            return true;
        }
        if (httpResponse != null && isFine()) {
            logFine(
                    "Unexpected response while validating request token to "
                            + server + urlBuilder.getPath() + " . Status code: "
                            + httpResponse.getStatusLine().getStatusCode()
                            + " Reason: " + httpResponse.getStatusLine().getReasonPhrase());
        }

        return false;
    }

}
