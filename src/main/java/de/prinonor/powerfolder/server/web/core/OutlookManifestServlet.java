/*
 * Serves an XML manifest built from a classpath template by replacing every ${BASE} placeholder
 * with the public base URL of the current request. doGet loads the template once and caches it. It
 * then resolves the base URL from forwarded headers, the Host header, the server name or the
 * configured web URL, in that order. Finally it escapes the URL for XML and writes the result with
 * caching disabled, while a missing template answers 404.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the Outlook add-in manifest ({@code /outlook/manifest.xml}): the
 * template at {@code web-resources/outlook/manifest.template.xml} with the
 * deployment base URL substituted.
 */
public class OutlookManifestServlet extends BaseServlet {

    /** Mount point of the manifest. */
    public static final String MANIFEST_PATH = "/outlook/manifest.xml";

    /** Classpath resource holding the manifest template. */
    static final String TEMPLATE_PATH =
        "web-resources/outlook/manifest.template.xml";

    /** Template, loaded lazily. */
    private volatile String cachedTemplate;

    public OutlookManifestServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        // A null template is not cached, so every request repeats the classpath lookup and logs a
        // warning until the resource appears.
        String template = loadTemplate();
        if (template == null) {
            logWarning(TEMPLATE_PATH + ": not in the classpath, "
                + "Outlook manifest not available");
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String baseUrl = resolveBaseUrl(request,
            ConfigurationEntry.SERVER_WEB_URL.getValue(getController()));
        String manifest = applyBaseUrl(template, baseUrl);

        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/xml");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-Disposition",
            "inline;filename=\"vendor-outlook-manifest.xml\"");
        // The body depends on each request's headers, so no-store keeps clients and proxies from
        // reusing a manifest built for another host.
        response.setHeader("Cache-Control", "no-store");
        try (PrintWriter writer = response.getWriter()) {
            writer.write(manifest);
        }
    }

    private String loadTemplate() throws IOException {
        // Two first requests may both read the resource; both store the same text in the volatile
        // field, so later reads see a complete string.
        String template = cachedTemplate;
        if (template == null) {
            try (InputStream in = Thread.currentThread()
                .getContextClassLoader().getResourceAsStream(TEMPLATE_PATH))
            {
                if (in == null) {
                    return null;
                }
                template = new String(in.readAllBytes(),
                    StandardCharsets.UTF_8);
            }
            cachedTemplate = template;
        }
        return template;
    }

    /**
     * Replaces the {@code ${BASE}} placeholder with the deployment base URL.
     *
     * @param template
     *            the manifest template, placeholders intact.
     * @param baseUrl
     *            the deployment base URL; may be blank.
     * @return the manifest ready for delivery.
     */
    static String applyBaseUrl(String template, String baseUrl) {
        // Replaces every occurrence; a blank base URL leaves empty values, e.g. "${BASE}/icon.png"
        // becomes "/icon.png".
        return template.replace("${BASE}", escapeXml(baseUrl));
    }

    /**
     * Determines the public base URL (scheme://host[:port]).
     *
     * <p>Scheme via X-Forwarded-Proto, else https; host via
     * X-Forwarded-Host, else the Host header, else server name plus port.
     * Without any host the configured URL is used.</p>
     */
    static String resolveBaseUrl(HttpServletRequest request,
        String configuredUrl)
    {
        // Only the first comma-separated entry of a forwarded header is used; a missing scheme
        // defaults to https even when the request itself arrived over plain HTTP.
        String scheme = getFirstHeaderValue(request, "X-Forwarded-Proto");
        if (StringUtils.isBlank(scheme)) {
            scheme = "https"; // Default to HTTPS
        }
        String host = getFirstHeaderValue(request, "X-Forwarded-Host");
        if (StringUtils.isBlank(host)) {
            host = request.getHeader("Host");
        }
        // For example, server name "host" with port 8080 gives "host:8080", while ports 80 and 443
        // and non-positive ports are left out.
        if (StringUtils.isBlank(host) && StringUtils.isNotBlank(request.getServerName())) {
            int port = request.getServerPort();
            host = request.getServerName()
                + (port == 80 || port == 443 || port <= 0 ? ""
                    : (":" + port));
        }
        if (StringUtils.isNotBlank(host)) {
            return stripTrailingSlashes(scheme + "://" + host.trim());
        }
        return StringUtils.isNotBlank(configuredUrl)
            ? stripTrailingSlashes(configuredUrl.trim()) : "";
    }

    private static String getFirstHeaderValue(HttpServletRequest request,
        String name)
    {
        String value = request.getHeader(name);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // "https, http" -> "https"
        int comma = value.indexOf(',');
        return (comma >= 0 ? value.substring(0, comma) : value).trim();
    }

    private static String stripTrailingSlashes(String url) {
        int end = url.length();
        while (end > 0 && url.charAt(end - 1) == '/') {
            end--;
        }
        return url.substring(0, end);
    }

    /**
     * Escapes the five XML special characters, e.g. "a&b" becomes "a&amp;b", so a header-derived
     * value stays text inside the manifest's elements and attributes.
     */
    private static String escapeXml(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }
}
