/*
 * Servlet filter that adds CORS response headers to HTTP requests and answers browser preflight
 * requests itself. doFilter passes non-HTTP requests and paths under /webdav, /rpc, /download and
 * /dl straight on. For all other requests it calls setCorsHeaders, then either ends an OPTIONS
 * request with status 200 or continues the chain. The static helpers isPreflight and
 * applyCorsUnlessExempt let other code apply the same exemption and header rules outside the
 * filter.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpMethod;

/**
 * CORS filter for cross-origin requests from local clients.
 * <p>
 * Reflects the request's Origin only for local or private-network origins (e.g. localhost),
 * otherwise allows https://localhost.
 * <p>
 * Requests to /webdav, /rpc, /download and /dl are passed on without CORS headers.
 */
public class CorsFilter extends PFComponent implements Filter {

    /**
     * Read once in the constructor, so a later change of the web dump setting is not seen by this
     * instance; it only controls logging of preflight requests.
     */
    private boolean dumpRequests;

    public CorsFilter(Controller controller) {
        super(controller);
        dumpRequests = ConfigurationServerEntry.WEB_DUMP_REQUESTS.getValueBoolean(controller);
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // No initialization needed
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {

        // A non-HTTP request carries no Origin header or HTTP method, so it passes through
        // untouched.
        if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
            chain.doFilter(request, response);
            return;
        }

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // Skip filtering for exempt paths
        if (isExemptPath(httpRequest)) {
            chain.doFilter(request, response);
            return;
        }

        // Headers are set before the preflight return so the 200 reply carries them, and before
        // the chain so they are on the response before a later handler commits it.
        setCorsHeaders(httpRequest, httpResponse);

        // Handle preflight OPTIONS requests
        if (HttpMethod.OPTIONS.is(httpRequest.getMethod())) {
            if (dumpRequests && isInfo()) {
                logInfo(httpRequest.getRequestURI() + "\n" + ServletUtils.describeRequest(httpRequest));
            }
            // Return 200 OK for OPTIONS (Preflight request)
            httpResponse.setStatus(200);
            // The chain is never called for a preflight, so no servlet sees OPTIONS on a
            // non-exempt path.
            return; // Stop processing here for preflight
        }

        chain.doFilter(request, response);
    }

    /**
     * Matches the case in which doFilter answers a request itself. For example, OPTIONS on /api/x
     * gives true, while OPTIONS on /webdav/x gives false.
     */
    public static boolean isPreflight(HttpServletRequest httpRequest) {
        return !isExemptPath(httpRequest) && HttpMethod.OPTIONS.is(httpRequest.getMethod());
    }

    /**
     * Check if the request path is exempt from CORS filtering
     */
    private static boolean isExemptPath(HttpServletRequest request) {
        String path = ServletUtils.getRequestPath(request);
        return path.startsWith("/webdav") || path.startsWith("/rpc") || path.startsWith("/download") || path.startsWith("/dl");
    }

    /**
     * Applies the CORS headers unless the request path is exempt.
     */
    public static void applyCorsUnlessExempt(HttpServletRequest request, HttpServletResponse response) {
        if (isExemptPath(request)) {
            return;
        }
        setCorsHeaders(request, response);
    }

    /**
     * Check if origin is an allowed local/private network origin.
     * <p>
     * Allows:
     * <ul>
     *   <li>https://localhost, http://localhost, file://</li>
     *   <li>Any port on localhost</li>
     *   <li>Any site-local or loopback IP address</li>
     * </ul>
     */
    private static boolean isAllowedOrigin(String origin) {
        return "https://localhost".equals(origin)
            || "http://localhost".equals(origin)
            || "file://".equals(origin)
            || origin.startsWith("https://localhost:")
            || origin.startsWith("http://localhost:")
            || isLocalUri(origin);
    }

    private static boolean isLocalUri(String uri) {
        try {
            URI uriObj = new URI(uri);
            String host = uriObj.getHost();
            if (host == null) {
                return false;
            }
            if ("localhost".equalsIgnoreCase(host)) {
                return true;
            }
            // Only IP literals reach InetAddress.getByName, which then parses the address instead
            // of doing a DNS lookup. A hostname such as intranet.example is refused without being
            // resolved.
            if (!isIpLiteral(host)) {
                return false;
            }
            InetAddress address = InetAddress.getByName(host);
            return address.isSiteLocalAddress() || address.isLoopbackAddress();
        } catch (URISyntaxException | UnknownHostException e) {
            return false;
        }
    }

    private static boolean isIpLiteral(String host) {
        return host.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)")
            || (host.startsWith("[") && host.endsWith("]"));
    }

    /**
     * Set CORS headers for an HTTP request/response pair.
     */
    private static void setCorsHeaders(HttpServletRequest request, HttpServletResponse response) {
        String origin = request.getHeader("Origin");
        // A missing, blank or foreign Origin is never echoed back. The fixed fallback then does
        // not match the calling page's origin, so the browser will not expose the response to that
        // page.
        if (StringUtils.isNotBlank(origin) && isAllowedOrigin(origin)) {
            // Return the specific allowed origin (cannot use wildcard with credentials)
            response.setHeader("Access-Control-Allow-Origin", origin);
        } else {
            // Otherwise fall back to HTTPS localhost
            response.setHeader("Access-Control-Allow-Origin", "https://localhost");
        }

        // Let caches/proxies and the browser treat responses as origin-specific
        response.setHeader("Vary", "Origin");
        // Allow credentials so session cookies can be used, on the preflight and on the actual
        // response alike
        response.setHeader("Access-Control-Allow-Credentials", "true");

        // Add headers needed for preflight requests
        if (HttpMethod.OPTIONS.is(request.getMethod())) {
            // Methods and allowed headers are only added on OPTIONS responses.
            response.setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");

            // Do not overwrite headers set earlier.
            if (!response.containsHeader("Access-Control-Allow-Headers")) {
                response.setHeader("Access-Control-Allow-Headers", "Content-Type, Authorization, X-Requested-With, X-CSRFToken, Token, App-Version");
            }
        }
    }

    @Override
    public void destroy() {
        // No servlet resources to release
    }
}
