/*
 * Calls a repository REST API over HTTP with basic authentication and JSON bodies, to read data in
 * bulk for a migration. Every request passes through requestWithRetry or download, which retry
 * transient failures with Fibonacci backoff, stop at once on most client errors and on known
 * permanent messages, and poll for cancellation. executeOnce and downloadOnce each perform a
 * single attempt. Typed and JSONObject helpers parse the returned body, and iterate and list page
 * through DataEnvelope results via PageIterator. All instances share one lazily built, pooled
 * HttpClient; the API root is fixed at construction, and credentials are read from the connector
 * on every request.
 */
package de.prinonor.powerfolder.server.cmis;

import com.fasterxml.jackson.core.type.TypeReference;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.server.migration.dto.DataEnvelope;
import de.prinonor.powerfolder.server.web.api.JSONUtil;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CmisMigrationClient extends PFComponent {

    /** Default page size for paged listings. */
    public static final int DEFAULT_PAGE_SIZE =
            Integer.getInteger("powerfolder.cmis.migration.pageSize", 250);

    /** Page size for member listings. */
    public static final int MEMBERS_PAGE_SIZE =
            Integer.getInteger("powerfolder.cmis.migration.membersPageSize", 100);

    /** Page size for file listings. */
    public static final int FILES_PAGE_SIZE =
            Integer.getInteger("powerfolder.cmis.migration.filesPageSize", 250);

    /** Page size for the search endpoint. */
    public static final int SEARCH_PAGE_SIZE =
            Integer.getInteger("powerfolder.cmis.migration.searchPageSize", 250);

    /**
     * The connect timeout also limits the wait for a free pooled connection
     * (setConnectionRequestTimeout below). The socket timeout limits inactivity between received
     * packets, not the total transfer time.
     */
    private static final int CONNECT_TIMEOUT_MS = 50_000;
    private static final int SOCKET_TIMEOUT_MS = 100_000;

    /** Spare connections beyond the configured worker threads. */
    private static final int POOL_SLACK = 16;

    /**
     * Read once from a system property. It serves both as the fallback keep-alive when the server
     * sends none and as the idle time after which pooled connections are evicted.
     */
    private static final long KEEP_ALIVE_MS =
            Long.getLong("powerfolder.cmis.migration.httpKeepAliveMs", 30_000L);

    /**
     * Attempts for requests that fail with transient Alfresco or network errors, spaced as
     * {@link #retryDelayMs(int)}.
     */
    private static final int NETWORK_RETRIES =
            Integer.getInteger("powerfolder.cmis.migration.networkRetries", 12);

    /** Upper bound for one backoff delay between automatic HTTP retries. */
    private static final long RETRY_MAX_DELAY_MS =
            Long.getLong("powerfolder.cmis.migration.networkRetryMaxDelayMs", 60_000L);

    /**
     * Alfresco error messages that indicate a permanent problem rather than a transient
     * outage. Automatic retry is pointless in these cases.
     */
    private static final String[] NON_RETRYABLE_MESSAGES = {
            "namespace prefix is not registered",
    };

    /** Shared pooled client; built lazily via {@link Util#createHttpClientBuilder}. */
    private static volatile CloseableHttpClient httpClient;

    /**
     * Credentials are fetched from the connector on every request, so changed settings apply at
     * once, whereas baseUrl is fixed when the client is built.
     */
    private final CmisConnector connector;
    private final String baseUrl;

    /** Polled before and between retries; {@code true} cancels the request. */
    private volatile BooleanSupplier cancellationCheck = () -> false;

    /**
     * Fibonacci backoff: 1s, 1s, 2s, 3s, 5s, … capped at {@link #RETRY_MAX_DELAY_MS}.
     * Attempt is 1-based.
     */
    private static long retryDelayMs(int attempt) {
        // Trace: attempt 1 gives 1000 ms, 2 gives 1000, 3 gives 2000, 4 gives 3000 and 5 gives
        // 5000. With the default 60 s cap, attempt 11 would reach 89000 and returns 60000 instead.
        // The retry loops sleep after attempts 1 to 11 of the default 12, so with the defaults a
        // request can wait about 203 s in total before it fails.
        long prev = 0;
        long curr = 1_000L;
        for (int i = 1; i < attempt; i++) {
            long next = prev + curr;
            prev = curr;
            curr = next;
            // Returning as soon as the cap is reached stops the sequence from growing further, and
            // keeps the long from overflowing for large attempt numbers.
            if (curr >= RETRY_MAX_DELAY_MS) {
                return RETRY_MAX_DELAY_MS;
            }
        }
        return Math.min(curr, RETRY_MAX_DELAY_MS);
    }

    public CmisMigrationClient(CmisConnector connector) {
        super(connector.getController());
        this.connector = connector;
        // The connector's URL must be non-null when the client is created, because toApiRoot calls
        // indexOf on it; later changes to the configured URL do not reach this instance.
        this.baseUrl = toApiRoot(connector.getRepositoryUrl());
    }

    private int poolSize() {
        int configured = ConfigurationServerEntry.CMIS_MIGRATION_FILE_WORKERS
                .getValueInt(getController())
                + ConfigurationServerEntry.CMIS_MIGRATION_SITE_WORKERS
                .getValueInt(getController());
        // Example: 4 file workers and 2 site workers give 4 + 2 + 16 = 22 connections, with a
        // floor of 8. The value is used both as the total limit and as the per-route limit.
        return Math.max(8, configured + POOL_SLACK);
    }

    private CloseableHttpClient getHttpClient() {
        // Double-checked locking: the static volatile field is read once without a lock, then
        // checked again under the class lock, so only one client is ever built. The first instance
        // to get here fixes the pool size for all later instances.
        CloseableHttpClient client = httpClient;
        if (client == null) {
            synchronized (CmisMigrationClient.class) {
                client = httpClient;
                if (client == null) {
                    int poolSize = poolSize();
                    RequestConfig requestConfig = RequestConfig.custom()
                            .setConnectTimeout(CONNECT_TIMEOUT_MS)
                            .setSocketTimeout(SOCKET_TIMEOUT_MS)
                            .setConnectionRequestTimeout(CONNECT_TIMEOUT_MS)
                            .build();
                    // The builder also starts background eviction of expired connections and of
                    // connections idle longer than KEEP_ALIVE_MS, so stale pooled sockets are
                    // dropped before they are reused.
                    client = Util.createHttpClientBuilder(getController())
                            .setMaxConnTotal(poolSize)
                            .setMaxConnPerRoute(poolSize)
                            .setDefaultRequestConfig(requestConfig)
                            .setKeepAliveStrategy((response, context) -> {
                                // DefaultConnectionKeepAliveStrategy reads the timeout from the
                                // server's Keep-Alive header and returns -1 when there is none,
                                // which falls back to KEEP_ALIVE_MS.
                                long serverKeepAlive = DefaultConnectionKeepAliveStrategy.INSTANCE
                                        .getKeepAliveDuration(response, context);
                                return serverKeepAlive > 0 ? serverKeepAlive : KEEP_ALIVE_MS;
                            })
                            .evictExpiredConnections()
                            .evictIdleConnections(KEEP_ALIVE_MS, TimeUnit.MILLISECONDS)
                            .build();
                    httpClient = client;
                    logInfo("Alfresco HTTP pool initialised (size " + poolSize
                            + ", keepAlive " + KEEP_ALIVE_MS + "ms)");
                }
            }
        }
        return client;
    }

    private String basicAuthHeader() {
        // Built on every request as username:password in UTF-8 and then Base64-encoded; a null
        // setting becomes the text "null" through string concatenation.
        String credentials = connector.getUsername() + ":" + connector.getPassword();
        return Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /** Replaces everything from {@code /api/} on with {@code /api/-default-/public/alfresco/versions/1}. */
    private String toApiRoot(String browserUrl) {
        int idx = browserUrl.indexOf("/api/");
        if (idx < 0) {
            return browserUrl;
        }
        return browserUrl.substring(0, idx) + "/api/-default-/public/alfresco/versions/1";
    }

    /**
     * POSTs a JSON search query to the search endpoint and deserializes the response via the
     * given {@link TypeReference}.
     */
    public <T> T search(String body, TypeReference<T> type) {
        return postObjectAbsolute(searchUrl(), body, type);
    }

    /**
     * Search endpoint for the repository version embedded in
     * {@link #baseUrl} ({@code .../alfresco/versions/1} → {@code .../search/versions/1/search}).
     */
    private String searchUrl() {
        // Example: ".../public/alfresco/versions/1" becomes ".../public/search/versions/1/search";
        // if baseUrl lacks that segment, it is returned unchanged.
        return baseUrl.replace("/alfresco/versions/1", "/search/versions/1/search");
    }

    /** Fetches a single resource as a {@link JSONObject}. Use when you need to inspect dynamic keys. */
    public JSONObject getJsonObject(String relativePath) {
        // Retries cover only the HTTP exchange. A successful response that fails to parse is
        // wrapped in AlfrescoHttpException and is not retried.
        String response = requestWithRetry(baseUrl + relativePath, "GET", null);
        try {
            return new JSONObject(response);
        } catch (Exception e) {
            throw new AlfrescoHttpException(
                    "Failed to parse JSON response from GET " + relativePath, e);
        }
    }

    /** Typed GET — deserialize into any POJO or parametrized type via a {@link TypeReference}. */
    public <T> T getObject(String relativePath, TypeReference<T> type) {
        String response = requestWithRetry(baseUrl + relativePath, "GET", null);
        try {
            // Mapping through the TypeReference keeps generic types such as DataEnvelope<T>
            // intact.
            return JSONUtil.fromJSON(response, type);
        } catch (Exception e) {
            throw new AlfrescoHttpException(
                    "Failed to parse JSON response from GET " + relativePath, e);
        }
    }

    /** POST returning a {@link JSONObject}. Use when you need to read dynamic keys. */
    public JSONObject postJsonObject(String relativePath, String body) {
        String response = requestWithRetry(baseUrl + relativePath, "POST", body);
        try {
            return new JSONObject(response);
        } catch (Exception e) {
            throw new AlfrescoHttpException(
                    "Failed to parse JSON response from POST " + relativePath, e);
        }
    }

    /** Typed POST — deserialize into any POJO or parametrized type via a {@link TypeReference}. */
    public <T> T postObject(String relativePath, String body, TypeReference<T> type) {
        String response = requestWithRetry(baseUrl + relativePath, "POST", body);
        try {
            return JSONUtil.fromJSON(response, type);
        } catch (Exception e) {
            throw new AlfrescoHttpException(
                    "Failed to parse JSON response from POST " + relativePath, e);
        }
    }

    /** POST to an absolute URL instead of a path below the API root. */
    public <T> T postObjectAbsolute(String absoluteUrl, String body, TypeReference<T> type) {
        // Bypasses baseUrl, which is how search reaches the separate search API root.
        String response = requestWithRetry(absoluteUrl, "POST", body);
        try {
            return JSONUtil.fromJSON(response, type);
        } catch (Exception e) {
            throw new AlfrescoHttpException(
                    "Failed to parse JSON response from POST to " + absoluteUrl, e);
        }
    }

    /**
     * Iterates the items of a paged endpoint, fetching one page at a time.
     * Uses {@link #DEFAULT_PAGE_SIZE}.
     */
    public <T> Iterable<T> iterate(String relativePath, TypeReference<DataEnvelope<T>> type) {
        return iteratePages(relativePath, type, DEFAULT_PAGE_SIZE);
    }

    /** Overload that lets callers tune the page size per call (e.g. {@link #MEMBERS_PAGE_SIZE}). */
    public <T> Iterable<T> iteratePages(
            String relativePath, TypeReference<DataEnvelope<T>> type, int pageSize) {
        // The paging parameters are appended with "&" when the path already carries a query, and
        // with "?" otherwise.
        String separator = relativePath.contains("?") ? "&" : "?";
        // Nothing is fetched here. Each call to iterator() on the returned Iterable starts a fresh
        // PageIterator at offset 0, so iterating twice requests every page again.
        return () -> new PageIterator<>(this, relativePath, separator, pageSize, type);
    }

    /** {@link #iterate} materialized as a list. */
    public <T> List<T> list(String relativePath, TypeReference<DataEnvelope<T>> type) {
        return listPages(relativePath, type, DEFAULT_PAGE_SIZE);
    }

    /** {@link #iteratePages} materialized as a list. */
    public <T> List<T> listPages(
            String relativePath, TypeReference<DataEnvelope<T>> type, int pageSize) {
        List<T> result = new ArrayList<>();
        // Pulls every page before returning and holds all the items in memory.
        for (T item : iteratePages(relativePath, type, pageSize)) {
            result.add(item);
        }
        return result;
    }

    /** Sets a hook polled before and between retry attempts; {@code true} aborts the request. */
    public void setCancellationCheck(BooleanSupplier check) {
        // Null means "never cancel".
        this.cancellationCheck = check != null ? check : () -> false;
    }

    /**
     * Streams the content at {@code relativePath} to {@code target}. Returns the size of the
     * written file. Parent directories are created if non-existent. Retries transient failures
     * up to {@link #NETWORK_RETRIES} attempts.
     */
    public long download(String relativePath, Path target) {
        return download(relativePath, target, null);
    }

    /**
     * As {@link #download(String, Path)} but lets the caller cancel mid-stream. {@code cancelled}
     * is polled between read chunks (and before each attempt); on {@code true} the request is
     * aborted.
     */
    public long download(String relativePath, Path target, BooleanSupplier cancelled) {
        // Follows the same retry rules as requestWithRetry, but cancellation comes only from the
        // per-call supplier, which is polled before each attempt and during streaming; the
        // cancellationCheck hook is not consulted.
        String url = baseUrl + relativePath;
        AlfrescoHttpException lastNetworkError = null;
        for (int attempt = 1; attempt <= NETWORK_RETRIES; attempt++) {
            if (cancelled != null && cancelled.getAsBoolean()) {
                throw new DownloadCancelledException();
            }
            try {
                return downloadOnce(url, target, cancelled);
            } catch (AlfrescoHttpException e) {
                lastNetworkError = e;
                // Known permanent messages stop the loop at once, as do 4xx answers other than a
                // 404 that isRetryableNotFound accepts; everything else is retried.
                if (isNonRetryable(e) || (e.isClientError() && !isRetryableNotFound(e))) {
                    throw e;
                }
                logWarning("Alfresco GET " + url + " (download) failed on attempt "
                        + attempt + "/" + NETWORK_RETRIES
                        + " (status=" + e.getStatusCode() + "): " + e.getMessage());
                // There is no sleep after the final attempt; the loop ends and the last error is
                // thrown.
                if (attempt == NETWORK_RETRIES) {
                    break;
                }
                try {
                    Thread.sleep(retryDelayMs(attempt));
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored and retrying stops, so the caller receives
                    // the last HTTP error while the thread is still marked as interrupted.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw lastNetworkError;
    }

    private long downloadOnce(String url, Path target, BooleanSupplier cancelled) {
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("Authorization", "Basic " + basicAuthHeader());
        httpGet.setHeader("Accept", "*/*");

        // Try-with-resources closes the response on every path, which releases its pooled
        // connection.
        try (CloseableHttpResponse response = getHttpClient().execute(httpGet)) {
            int status = response.getStatusLine().getStatusCode();
            // Unlike executeOnce, any status outside 200 to 299 counts as a failure here, so a 3xx
            // response that reaches this point is not written to disk.
            if (status < 200 || status >= 300) {
                String errorBody = readBody(response.getEntity());
                throw toHttpError(status, errorBody);
            }
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new AlfrescoHttpException(status, "empty response body");
            }
            // A relative target without a parent path skips directory creation.
            Path parent = target.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // TRUNCATE_EXISTING makes a retry overwrite whatever a failed attempt left behind
            // instead of appending to it.
            try (InputStream in = entity.getContent();
                 OutputStream out = Files.newOutputStream(target,
                         java.nio.file.StandardOpenOption.CREATE,
                         java.nio.file.StandardOpenOption.TRUNCATE_EXISTING,
                         java.nio.file.StandardOpenOption.WRITE)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked after each 64 KiB read. Aborting the request first stops the
                    // transfer, and DownloadCancelledException is not an AlfrescoHttpException, so
                    // it passes straight through the retry loop in download. The partial file
                    // stays on disk.
                    if (cancelled != null && cancelled.getAsBoolean()) {
                        httpGet.abort();
                        throw new DownloadCancelledException();
                    }
                    out.write(buf, 0, n);
                }
            }
            // The returned size is read back from the file system after both streams are closed.
            return Files.size(target);
        } catch (IOException e) {
            // File-system errors, such as a failed createDirectories or write, land here too and
            // are wrapped like network errors, so download applies the same retry checks to them.
            throw new AlfrescoHttpException("Network error during GET " + url, e);
        }
    }

    /**
     * Maps an HTTP status/body to an {@link AlfrescoHttpException}. A 4xx answer whose body
     * begins with {@code <} (XML/HTML) is reported as {@code 502}; all other statuses are used
     * as-is.
     */
    private AlfrescoHttpException toHttpError(int status, String body) {
        // Example: a 404 whose body starts with "<html>" is reported as 502, while a 404 with a
        // JSON body keeps 404, so only the latter goes through the callers' 404 rules.
        if (status >= 400 && status < 500 && looksLikeXml(body)) {
            return new AlfrescoHttpException(502, body);
        }
        return new AlfrescoHttpException(status, body);
    }

    private boolean looksLikeXml(String body) {
        if (body == null) {
            return false;
        }
        String trimmed = body.trim();
        // Leading whitespace is ignored, and null or blank bodies never count as markup.
        return !trimmed.isEmpty() && trimmed.charAt(0) == '<';
    }

    private String readBody(HttpEntity entity) {
        if (entity == null) {
            return null;
        }
        try {
            return EntityUtils.toString(entity, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A body that cannot be read yields null, so the HTTP status still decides the outcome
            // instead of an I/O error.
            return null;
        }
    }

    /** Signals that a download was cancelled by the caller. */
    public static class DownloadCancelledException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /** Signals that a request was cancelled via the cancellation check. */
    public static class RequestCancelledException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Cancellation is polled before every attempt and again just before each backoff sleep, so a
     * cancel that arrives during a wait takes effect after at most one delay.
     */
    private String requestWithRetry(String url, String method, String body) {
        AlfrescoHttpException lastNetworkError = null;
        for (int attempt = 1; attempt <= NETWORK_RETRIES; attempt++) {
            // The hook is null-safe because setCancellationCheck replaces null with a check that
            // never cancels.
            if (cancellationCheck.getAsBoolean()) {
                throw new RequestCancelledException();
            }
            try {
                return executeOnce(url, method, body);
            } catch (AlfrescoHttpException e) {
                lastNetworkError = e;
                // Permanent messages are matched first, so even a 5xx answer that carries one is
                // not retried.
                if (isNonRetryable(e)) {
                    throw e;
                }
                // Other 4xx answers fail fast, while a 404 that isRetryableNotFound accepts is
                // retried.
                if (e.isClientError() && !isRetryableNotFound(e)) {
                    throw e;
                }
                logWarning("Alfresco " + method + " " + url + " failed on attempt "
                        + attempt + "/" + NETWORK_RETRIES
                        + " (status=" + e.getStatusCode() + "): " + e.getMessage());
                if (attempt == NETWORK_RETRIES) {
                    break;
                }
                if (cancellationCheck.getAsBoolean()) {
                    throw new RequestCancelledException();
                }
                try {
                    Thread.sleep(retryDelayMs(attempt));
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Reached only after the last attempt or after an interrupt; the caller sees the most
        // recent failure.
        throw lastNetworkError;
    }

    /**
     * True for a 404 that may be retried: any 404 except one whose message reports
     * {@code "Unable to locate content"}.
     */
    private boolean isRetryableNotFound(AlfrescoHttpException e) {
        if (e.getStatusCode() != 404) {
            return false;
        }
        String message = e.getMessage();
        // Example: a 404 whose message contains "Unable to locate content" fails at once, while a
        // 404 with any other message, or none, is retried.
        return message == null || !message.contains("Unable to locate content");
    }

    /**
     * True for errors that retrying can never fix: the message of the
     * {@link AlfrescoHttpException} contains one of {@link #NON_RETRYABLE_MESSAGES}.
     */
    private boolean isNonRetryable(AlfrescoHttpException e) {
        String message = e.getMessage();
        if (message == null) {
            return false;
        }
        // Case-sensitive substring match against each listed phrase.
        for (String pattern : NON_RETRYABLE_MESSAGES) {
            if (message.contains(pattern)) {
                return true;
            }
        }
        return false;
    }

    private String executeOnce(String url, String method, String body) {
        // Any method string other than "POST" issues a GET.
        HttpRequestBase request = "POST".equals(method)
                ? new HttpPost(url)
                : new HttpGet(url);
        request.setHeader("Authorization", "Basic " + basicAuthHeader());
        request.setHeader("Accept", "application/json");
        // A body is attached only to a POST and only when it is non-null, and it is sent as JSON.
        if (request instanceof HttpPost && body != null) {
            ((HttpPost) request).setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        }

        try (CloseableHttpResponse response = getHttpClient().execute(request)) {
            int httpStatus = response.getStatusLine().getStatusCode();
            // An error response carries its body into the exception; a failed read of a
            // successful body is reported as a network error below.
            // Only statuses of 400 and above are errors here; any other status, including 3xx,
            // returns its body to the caller.
            if (httpStatus >= 400) {
                throw toHttpError(httpStatus, readBody(response.getEntity()));
            }
            HttpEntity entity = response.getEntity();
            return entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AlfrescoHttpException("Network error during " + method + " " + url, e);
        }
    }
}
