/*
 * Reachability check of the document servers (ONLYOFFICE, WOPI host): an HTTP GET of a status URL
 * through the configured proxy, with short timeouts. A server counts as reachable when it answers
 * with a 2xx status. Results are kept for 30 seconds per URL, so opening many documents does not
 * probe the server each time.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.Controller;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

final class ServerProbe {

    private static final Logger LOG = Logger.getLogger(ServerProbe.class.getName());
    private static final int TIMEOUT_MS = 5000;
    private static final SimpleCache<String, Boolean> RESULTS =
        new SimpleCache<>(30, TimeUnit.SECONDS, 100);

    private ServerProbe() {
    }

    /** @return true when a GET of the URL is answered with a 2xx status within 5 seconds. */
    static boolean isReachable(Controller controller, String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        Boolean known = RESULTS.getValidEntry(url);
        if (known != null) {
            return known;
        }
        boolean reachable;
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS)
            .setSocketTimeout(TIMEOUT_MS).setConnectionRequestTimeout(TIMEOUT_MS).build();
        try (CloseableHttpClient client = Util.createHttpClientBuilder(controller)
            .setDefaultRequestConfig(config).build();
            CloseableHttpResponse response = client.execute(new HttpGet(url)))
        {
            int status = response.getStatusLine().getStatusCode();
            EntityUtils.consumeQuietly(response.getEntity());
            reachable = status / 100 == 2;
            if (!reachable) {
                LOG.fine(url + ": Answered with status " + status);
            }
        } catch (IOException | IllegalArgumentException e) {
            LOG.fine(url + ": Not reachable. " + e);
            reachable = false;
        }
        RESULTS.put(url, reachable);
        return reachable;
    }
}
