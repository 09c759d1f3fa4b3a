/*
 * Static helpers of the web layer around HttpServletRequest and -Response: a description of a
 * request for the logs (secrets masked), JSON and no-cache responses, request paths, the client
 * address behind trusted proxies, the kind of client, cookies and session cleanup, multipart
 * uploads, request values, a rate limit per client and key, and the file order a request asks for.
 *
 * Client address: the socket peer, unless the peer is a trusted proxy (loopback, an address of the
 * NET_TRUSTED_PROXIES list given to setTrustedProxies - single addresses or CIDR ranges - or a
 * cluster node); then the X-Forwarded-For entries are walked from the right up to the first address
 * that is no trusted proxy.
 * Kind of client: the Android and iOS apps send the headers X-App-Platform ("Android" or "iOS"),
 * X-App-Version and X-Device-Model; browsers are told apart by their User-Agent.
 * File order: the parameters sort (name, date or size) and order (asc or desc).
 */
package de.prinonor.powerfolder.server.util;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public final class ServletUtils {

    private static final Logger LOG = Logger.getLogger(ServletUtils.class.getName());

    private static final String APP_PLATFORM_HEADER = "X-App-Platform";
    private static final String APP_VERSION_HEADER = "X-App-Version";
    private static final String DEVICE_MODEL_HEADER = "X-Device-Model";
    private static final String FORWARDED_FOR_HEADER = "X-Forwarded-For";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final Pattern SECRET_NAME =
        Pattern.compile("(?i).*(password|passwd|token|secret|authorization|cookie|session).*");
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*(%[\\w.]+)?");
    private static final int MAX_BODY_BYTES = 16 * 1024 * 1024;
    private static final int MAX_RATE_LIMIT_KEYS = 10000;

    private static volatile List<AddressRange> trustedProxies = Collections.emptyList();
    private static volatile Predicate<String> clusterAddressCheck = address -> false;
    /** Times of the recent attempts per key and client address, least recently used first. */
    private static final Map<String, Deque<Long>> ATTEMPTS =
        new LinkedHashMap<String, Deque<Long>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Deque<Long>> eldest) {
                return size() > MAX_RATE_LIMIT_KEYS;
            }
        };

    private ServletUtils() {
    }

    // Logging ////////////////////////////////////////////////////////////////

    /**
     * @return method, path, query parameters, client and headers of the request, one per line;
     *         values of passwords, tokens, cookies and credentials masked.
     */
    public static String describeRequest(HttpServletRequest request) {
        if (request == null) {
            return "(no request)";
        }
        StringBuilder b = new StringBuilder();
        b.append(request.getMethod()).append(' ').append(request.getRequestURI());
        String query = request.getQueryString();
        if (StringUtils.isNotBlank(query)) {
            b.append('?');
            boolean first = true;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq >= 0 ? pair.substring(0, eq) : pair;
                b.append(first ? "" : "&").append(name);
                if (eq >= 0) {
                    b.append('=').append(SECRET_NAME.matcher(decode(name)).matches() ? "***" : pair.substring(eq + 1));
                }
                first = false;
            }
        }
        b.append(" from ").append(request.getRemoteAddr());
        Enumeration<String> names = request.getHeaderNames();
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            Enumeration<String> values = request.getHeaders(name);
            while (values != null && values.hasMoreElements()) {
                String value = values.nextElement();
                b.append('\n').append(name).append(": ")
                    .append(SECRET_NAME.matcher(name).matches() ? "***" : value);
            }
        }
        return b.toString();
    }

    /** Logs the description of the request at level FINER. */
    public static void traceRequest(HttpServletRequest request) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer(describeRequest(request));
        }
    }

    // Responses //////////////////////////////////////////////////////////////

    /** Declares the response body as JSON in UTF-8. */
    public static void prepareJSONResponse(HttpServletResponse response) {
        response.setContentType(JSON_CONTENT_TYPE);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
    }

    /** @return true if the response is declared as JSON. */
    public static boolean isJSONResponse(HttpServletResponse response) {
        String type = response != null ? response.getContentType() : null;
        return type != null && type.toLowerCase(Locale.ROOT).startsWith(JSON_CONTENT_TYPE);
    }

    /** Tells browsers and proxies not to keep the response. */
    public static void disableCaching(HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
    }

    // Kind of request ////////////////////////////////////////////////////////

    /**
     * @return true if the caller asks for a JSON answer: an Accept header naming JSON, or the
     *         request attribute "json" set to true by the servlet.
     */
    public static boolean wantsJsonResponse(HttpServletRequest request) {
        if (Boolean.TRUE.equals(request.getAttribute("json"))) {
            return true;
        }
        String accept = request.getHeader("Accept");
        return accept != null && accept.toLowerCase(Locale.ROOT).contains(JSON_CONTENT_TYPE);
    }

    /** @return true for a script request (X-Requested-With: XMLHttpRequest). */
    public static boolean isAjaxRequest(HttpServletRequest request) {
        return request != null && "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"));
    }

    /** @return true for a request to the API (/api and below). */
    public static boolean isApiRequest(HttpServletRequest request) {
        return isPathBelow(getRequestPath(request), "/api");
    }

    /**
     * @return true for a request to the WebDAV tree (/webdav and below) or of a WebDAV client
     *         (Windows' WebDAV redirector and DavClnt, Office), which also probes the root.
     */
    public static boolean isWebDAVRequest(HttpServletRequest request) {
        String agent = getUserAgent(request);
        return isPathBelow(getRequestPath(request), "/webdav") || agent != null
            && (agent.contains("WebDAV") || agent.startsWith("DavClnt")
                || agent.startsWith("Microsoft Office"));
    }

    public static String getUserAgent(HttpServletRequest request) {
        return request != null ? request.getHeader("User-Agent") : null;
    }

    /** @return true for a request of the Android app. */
    public static boolean isAndroid(HttpServletRequest request) {
        return "Android".equalsIgnoreCase(header(request, APP_PLATFORM_HEADER));
    }

    /** @return true for a request of the iOS app. */
    public static boolean isIos(HttpServletRequest request) {
        return "iOS".equalsIgnoreCase(header(request, APP_PLATFORM_HEADER));
    }

    /** @return true for a request of one of the apps. */
    public static boolean isAppRequest(HttpServletRequest request) {
        return isAndroid(request) || isIos(request);
    }

    /** @return true for a request of an app or of a browser on a phone or tablet. */
    public static boolean isMobile(HttpServletRequest request) {
        if (request == null) {
            return false;
        }
        DeviceType device = DeviceType.parse(getUserAgent(request));
        return isAppRequest(request) || device == DeviceType.MOBILE || device == DeviceType.TABLET;
    }

    /** @return the version the app reports, or null. */
    public static String getAppVersion(HttpServletRequest request) {
        return header(request, APP_VERSION_HEADER);
    }

    /** @return the device model the app reports, or null. */
    public static String getDeviceModel(HttpServletRequest request) {
        return header(request, DEVICE_MODEL_HEADER);
    }

    /** @return true for Internet Explorer, which the web interface does not support. */
    public static boolean isUnsupportedBrowser(HttpServletRequest request) {
        String browser = UserAgentBrowser.detectBrowser(request.getHeader("Sec-CH-UA"), getUserAgent(request));
        return browser != null && browser.startsWith("IE");
    }

    /**
     * @return true if the browser says the request comes from a page of this server
     *         (Sec-Fetch-Site, else the host of Origin or Referer).
     */
    public static boolean isSameOriginRequest(HttpServletRequest request) {
        String fetchSite = request.getHeader("Sec-Fetch-Site");
        if (fetchSite != null) {
            return "same-origin".equalsIgnoreCase(fetchSite);
        }
        String origin = request.getHeader("Origin");
        if (StringUtils.isBlank(origin) || "null".equals(origin)) {
            origin = request.getHeader("Referer");
        }
        String host = hostOf(origin);
        return host != null && host.equalsIgnoreCase(getRequestHost(request));
    }

    // Paths //////////////////////////////////////////////////////////////////

    /** @return the path of the request below the context path, without query; "" if none. */
    public static String getRequestPath(HttpServletRequest request) {
        if (request == null || request.getRequestURI() == null) {
            return "";
        }
        String uri = request.getRequestURI();
        String context = request.getContextPath();
        if (StringUtils.isNotBlank(context) && uri.startsWith(context)) {
            uri = uri.substring(context.length());
        }
        return uri;
    }

    /**
     * @return the request path with its first segment replaced by the action, with the query of
     *         the request: "/open/abc/x.txt?v=1" and "download" give "/download/abc/x.txt?v=1".
     */
    public static String getActionPath(HttpServletRequest request, String action) {
        String path = getRequestPath(request);
        String name = action.startsWith("/") ? action.substring(1) : action;
        String rest = path.startsWith("/") ? path.substring(1) : path;
        int slash = rest.indexOf('/');
        StringBuilder b = new StringBuilder("/").append(name);
        if (slash >= 0) {
            b.append(rest.substring(slash));
        }
        if (StringUtils.isNotBlank(request.getQueryString())) {
            b.append('?').append(request.getQueryString());
        }
        return b.toString();
    }

    /**
     * @return the path with "." and empty segments removed and ".." applied (never above the
     *         root); a leading '/' is kept. "/a//b/./c/../d" gives "/a/b/d". Null stays null.
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        String p = path.replace('\\', '/');
        Deque<String> segments = new ArrayDeque<>();
        for (String segment : p.split("/")) {
            if (segment.isEmpty() || ".".equals(segment)) {
                continue;
            }
            if ("..".equals(segment)) {
                segments.pollLast();
            } else {
                segments.addLast(segment);
            }
        }
        String joined = String.join("/", segments);
        return p.startsWith("/") ? "/" + joined : joined;
    }

    /**
     * @return a path inside a folder in relative form: normalized, without leading or trailing
     *         '/'; "" for the folder itself or null.
     */
    public static String normalizeSubPath(String path) {
        if (StringUtils.isBlank(path)) {
            return "";
        }
        String normalized = normalizePath(path.trim());
        return normalized.startsWith("/") ? normalized.substring(1) : normalized;
    }

    /** @return the host the request was sent to (Host header without port), lower case. */
    public static String getRequestHost(HttpServletRequest request) {
        String host = request.getHeader("Host");
        if (StringUtils.isBlank(host)) {
            host = request.getServerName();
        }
        return host != null ? stripPort(host.trim()).toLowerCase(Locale.ROOT) : null;
    }

    /** @return true if the request was sent to the host of the URL; true if the URL is blank. */
    public static boolean hostMatches(HttpServletRequest request, String url) {
        if (StringUtils.isBlank(url)) {
            return true;
        }
        String expected = hostOf(url);
        if (expected == null) {
            LOG.warning("Unable to check the Host header against the invalid URL " + url);
            return true;
        }
        return expected.equalsIgnoreCase(getRequestHost(request));
    }

    // Client address /////////////////////////////////////////////////////////

    /** @param proxies addresses and CIDR ranges, separated by commas or blanks; blank for none. */
    public static void setTrustedProxies(String proxies) {
        trustedProxies = AddressRange.parseList(proxies);
    }

    /** @return true if trusted proxies are set. */
    public static boolean isProxyTrusted() {
        return !trustedProxies.isEmpty();
    }

    /** @param check tells whether an address (as text) belongs to a node of the cluster. */
    public static void setClusterAddressCheck(Predicate<String> check) {
        clusterAddressCheck = check != null ? check : address -> false;
    }

    /** @return the address of the socket peer, which may be a proxy. */
    public static String getRemoteAddress(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    /** @return the X-Forwarded-For headers of the request, joined by ", ", or null. */
    public static String getForwardedFor(HttpServletRequest request) {
        List<String> values = forwardedFor(request);
        return values.isEmpty() ? null : String.join(", ", values);
    }

    /** @return the address of the client, behind trusted proxies; null if unknown. */
    public static String getClientIp(HttpServletRequest request) {
        return getClientIp(request.getRemoteAddr(), forwardedFor(request));
    }

    /**
     * @param remoteIp
     *            the socket peer, may be null
     * @param forwardedFor
     *            the X-Forwarded-For header values, may be null
     * @return the address of the client: the peer, or the entry X-Forwarded-For names before the
     *         trusted proxies; null for a null peer.
     */
    public static String getClientIp(String remoteIp, List<String> forwardedFor) {
        if (remoteIp == null || forwardedFor == null || !isTrustedProxy(remoteIp)) {
            return remoteIp;
        }
        List<String> hops = new ArrayList<>();
        for (String value : forwardedFor) {
            if (value != null) {
                for (String hop : value.split(",")) {
                    if (StringUtils.isNotBlank(hop)) {
                        hops.add(stripPort(hop.trim()));
                    }
                }
            }
        }
        String client = remoteIp;
        for (int i = hops.size() - 1; i >= 0; i--) {
            String hop = hops.get(i);
            if (parseAddress(hop) == null) {
                break;
            }
            client = hop;
            if (!isTrustedProxy(hop)) {
                break;
            }
        }
        return client;
    }

    /** @return the address of the client, behind trusted proxies; null if unknown. */
    public static InetAddress getClientAddress(HttpServletRequest request) {
        return parseAddress(getClientIp(request));
    }

    /** @return the IP address written in the text (no name lookup), or null if it is none. */
    public static InetAddress parseAddress(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String s = text.trim();
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1);
        }
        try {
            if (IPV4.matcher(s).matches()) {
                // Parsed here: an invalid IPv4 text would make getByName look up a name.
                String[] parts = s.split("\\.");
                byte[] bytes = new byte[4];
                for (int i = 0; i < 4; i++) {
                    int part = Integer.parseInt(parts[i]);
                    if (part > 255) {
                        return null;
                    }
                    bytes[i] = (byte) part;
                }
                return InetAddress.getByAddress(bytes);
            }
            // An IPv6 literal (it has a ':') is parsed without a name lookup.
            return IPV6.matcher(s).matches() ? InetAddress.getByName(s) : null;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * @return true if logins from the address need no throttling per address, as it is shared by
     *         many clients: loopback, a trusted proxy of the controller's settings or a cluster
     *         node.
     */
    public static boolean isAllowedAddress(String ip, Controller controller) {
        InetAddress address = parseAddress(ip);
        if (address == null) {
            return false;
        }
        if (address.isLoopbackAddress() || clusterAddressCheck.test(address.getHostAddress())) {
            return true;
        }
        for (AddressRange range : AddressRange.parseList(
            ConfigurationServerEntry.NET_TRUSTED_PROXIES.getValue(controller)))
        {
            if (range.contains(address)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTrustedProxy(String ip) {
        InetAddress address = parseAddress(ip);
        if (address == null) {
            return false;
        }
        if (address.isLoopbackAddress() || clusterAddressCheck.test(address.getHostAddress())) {
            return true;
        }
        for (AddressRange range : trustedProxies) {
            if (range.contains(address)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> forwardedFor(HttpServletRequest request) {
        Enumeration<String> values = request.getHeaders(FORWARDED_FOR_HEADER);
        return values != null ? Collections.list(values) : Collections.emptyList();
    }

    // Cookies and session ////////////////////////////////////////////////////

    /** @return the value of the cookie of that name, or null. */
    public static String getCookieValue(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * @return a cookie for the whole server, hidden from scripts, sent only over https when the
     *         server's URL is https, for the cookie domain of the settings if set.
     */
    public static Cookie createCookie(Controller controller, String name, String value) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        String baseUrl = ConfigurationServerEntry.WEB_BASE_URL.getValue(controller);
        cookie.setSecure(baseUrl != null && baseUrl.trim().toLowerCase(Locale.ROOT).startsWith("https:"));
        if (ConfigurationServerEntry.WEB_COOKIE_DOMAIN.hasNonBlankValue(controller)) {
            cookie.setDomain(ConfigurationServerEntry.WEB_COOKIE_DOMAIN.getValue(controller).trim()
                .toLowerCase(Locale.ROOT));
        }
        return cookie;
    }

    /**
     * Records the current time in the session, so the container counts it as used now and writes
     * it to its session store.
     */
    public static void touchSession(HttpSession session) {
        session.setAttribute("lastTouched", System.currentTimeMillis());
    }

    /** Removes every attribute of the session. @return the number removed. */
    public static int clearSessionAttributes(HttpSession session) {
        List<String> names = Collections.list(session.getAttributeNames());
        for (String name : names) {
            session.removeAttribute(name);
        }
        return names.size();
    }

    // Request values /////////////////////////////////////////////////////////

    /** Reads the parameters as UTF-8 unless the request names its encoding. */
    public static void prepareRequest(HttpServletRequest request) {
        if (request.getCharacterEncoding() == null) {
            try {
                request.setCharacterEncoding(StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** @return the value of the parameter, else of the header, else of the cookie of that name. */
    public static String getRequestValue(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        if (StringUtils.isBlank(value)) {
            value = request.getHeader(name);
        }
        if (StringUtils.isBlank(value)) {
            value = getCookieValue(request, name);
        }
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    /** @return the body of the request as text (in its encoding, default UTF-8). */
    public static String readBody(HttpServletRequest request) throws IOException {
        Charset charset = StandardCharsets.UTF_8;
        if (request.getCharacterEncoding() != null) {
            try {
                charset = Charset.forName(request.getCharacterEncoding());
            } catch (IllegalArgumentException e) {
                // Unknown encoding: read as UTF-8.
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = request.getInputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (out.size() + n > MAX_BODY_BYTES) {
                    throw new IOException("Request body larger than " + MAX_BODY_BYTES + " bytes");
                }
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), charset);
    }

    /** @return the username of HTTP basic authentication, or null. */
    public static String getAuthUsername(HttpServletRequest request) {
        String auth = request.getHeader("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()),
                StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            String username = colon >= 0 ? credentials.substring(0, colon) : credentials;
            return StringUtils.isBlank(username) ? null : username;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** @return the secret of a file link the request brings: its token, else its password. */
    public static String getLinkSecret(HttpServletRequest request) {
        String secret = request.getParameter("fileLinkToken");
        if (StringUtils.isBlank(secret)) {
            secret = request.getParameter("password");
        }
        return StringUtils.isBlank(secret) ? null : secret;
    }

    /** @return true if the request asks to show the file without a download (noDownload=true). */
    public static boolean isDownloadRestricted(HttpServletRequest request) {
        return "true".equalsIgnoreCase(request.getParameter("noDownload"));
    }

    /**
     * Counts an attempt of the request's client under the key.
     *
     * @throws SecurityException
     *             if the client made maxAttempts attempts under the key within the window before.
     */
    public static void checkRateLimit(HttpServletRequest request, String key, int maxAttempts,
        long windowMillis)
    {
        String client = getClientIp(request);
        String entry = key + '|' + (client != null ? client : "unknown");
        long now = System.currentTimeMillis();
        synchronized (ATTEMPTS) {
            Deque<Long> times = ATTEMPTS.computeIfAbsent(entry, k -> new ArrayDeque<>());
            while (!times.isEmpty() && times.peekFirst() <= now - windowMillis) {
                times.pollFirst();
            }
            if (times.size() >= maxAttempts) {
                LOG.warning(client + ": Too many attempts of " + key + " (" + maxAttempts + " within "
                    + windowMillis / 1000 + "s)");
                throw new SecurityException("Too many attempts, please try again later");
            }
            times.addLast(now);
        }
    }

    // Uploads ////////////////////////////////////////////////////////////////

    /** @return a multipart parser that reads field names and file names as UTF-8. */
    public static ServletFileUpload createFileUpload(FileItemFactory factory) {
        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setHeaderEncoding(StandardCharsets.UTF_8.name());
        return upload;
    }

    /** @return the form fields among the items, name to value; the first of a name wins. */
    public static Map<String, String> getFormFields(List<FileItem> items, String encoding) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (FileItem item : items) {
            if (item.isFormField() && !fields.containsKey(item.getFieldName())) {
                String value;
                try {
                    value = item.getString(encoding != null ? encoding : StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException e) {
                    value = new String(item.get(), StandardCharsets.UTF_8);
                }
                fields.put(item.getFieldName(), value);
            }
        }
        return fields;
    }

    /** @return the uploaded files among the items. */
    public static List<FileItem> getFileItems(List<FileItem> items) {
        List<FileItem> files = new ArrayList<>();
        for (FileItem item : items) {
            if (!item.isFormField()) {
                files.add(item);
            }
        }
        return files;
    }

    // File order /////////////////////////////////////////////////////////////

    /** @return true if the request names a known sort field. */
    public static boolean isSortRequested(HttpServletRequest request) {
        return sortFieldOf(request) != null;
    }

    /**
     * @return the order of files: the criteria's sort if it has one, else the request's, else
     *         directories first and then by name. Either argument may be null.
     */
    public static Comparator<FileInfo> sortComparator(HttpServletRequest request, FileInfoCriteria criteria) {
        if (criteria != null && criteria.getComparator() != null) {
            return criteria.getComparator();
        }
        FileInfoCriteria.SortField field = sortFieldOf(request);
        if (field != null) {
            Comparator<FileInfo> comparator = field.comparator().thenComparing(FileInfo::getRelativeName);
            return "desc".equalsIgnoreCase(request.getParameter("order")) ? comparator.reversed() : comparator;
        }
        return Comparator.comparingInt((FileInfo f) -> f.isDiretory() ? 0 : 1)
            .thenComparing(FileInfoCriteria.SortField.NAME.comparator())
            .thenComparing(FileInfo::getRelativeName);
    }

    private static FileInfoCriteria.SortField sortFieldOf(HttpServletRequest request) {
        String sort = request != null ? request.getParameter("sort") : null;
        if (StringUtils.isBlank(sort)) {
            return null;
        }
        try {
            return FileInfoCriteria.SortField.valueOf(sort.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // Internal ///////////////////////////////////////////////////////////////

    private static String header(HttpServletRequest request, String name) {
        String value = request != null ? request.getHeader(name) : null;
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    private static boolean isPathBelow(String path, String prefix) {
        return path != null && (path.equals(prefix) || path.startsWith(prefix + "/"));
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** @return the host of the URL, or null if it has none. */
    private static String hostOf(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        try {
            String host = URI.create(url.trim()).getHost();
            if (host != null && host.startsWith("[") && host.endsWith("]")) {
                host = host.substring(1, host.length() - 1);
            }
            return host;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** "1.2.3.4:80" gives "1.2.3.4", "[::1]:80" and "[::1]" give "::1"; a bare IPv6 stays. */
    private static String stripPort(String hostAndPort) {
        if (hostAndPort.startsWith("[")) {
            int end = hostAndPort.indexOf(']');
            return end > 0 ? hostAndPort.substring(1, end) : hostAndPort;
        }
        int colon = hostAndPort.indexOf(':');
        return colon > 0 && colon == hostAndPort.lastIndexOf(':') ? hostAndPort.substring(0, colon) : hostAndPort;
    }

    /** An address or a CIDR range of addresses. */
    private static final class AddressRange {
        private final byte[] network;
        private final int prefixBits;

        private AddressRange(byte[] network, int prefixBits) {
            this.network = network;
            this.prefixBits = prefixBits;
        }

        static List<AddressRange> parseList(String list) {
            if (StringUtils.isBlank(list)) {
                return Collections.emptyList();
            }
            List<AddressRange> ranges = new ArrayList<>();
            for (String token : list.trim().split("[,\\s]+")) {
                if (token.isEmpty()) {
                    continue;
                }
                int slash = token.indexOf('/');
                InetAddress address = parseAddress(slash >= 0 ? token.substring(0, slash) : token);
                int bits = address != null ? address.getAddress().length * 8 : 0;
                try {
                    if (address != null && slash >= 0) {
                        bits = Math.min(bits, Integer.parseInt(token.substring(slash + 1)));
                    }
                } catch (NumberFormatException e) {
                    address = null;
                }
                if (address == null || bits < 0) {
                    LOG.warning("Invalid address or range in the trusted proxies: " + token);
                    continue;
                }
                ranges.add(new AddressRange(address.getAddress(), bits));
            }
            return Collections.unmodifiableList(ranges);
        }

        boolean contains(InetAddress address) {
            byte[] bytes = address.getAddress();
            if (bytes.length != network.length) {
                return false;
            }
            int fullBytes = prefixBits / 8;
            for (int i = 0; i < fullBytes; i++) {
                if (bytes[i] != network[i]) {
                    return false;
                }
            }
            int restBits = prefixBits % 8;
            if (restBits == 0) {
                return true;
            }
            int mask = (0xFF << (8 - restBits)) & 0xFF;
            return (bytes[fullBytes] & mask) == (network[fullBytes] & mask);
        }
    }
}
