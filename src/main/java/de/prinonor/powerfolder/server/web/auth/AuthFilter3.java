/*
 * Authenticates every servlet request before it reaches the rest of the chain, and keeps admin
 * sessions tied to the client they logged in from. doFilter first rejects TRACE requests and
 * ambiguous URIs. When admin session binding or admin address ranges are configured, it checks the
 * cookie session and any session handed over by jsessionid, then checks the Host header. It then
 * routes by path prefix: secured paths need basic or token credentials, public paths pass (so do
 * uploads through a file link), visitor paths pass requests without a login, and all others need
 * an authenticated session or request credentials plus action-token and CSRF checks.
 * The static helpers bindSession, clientAddress, computeBinding and bindingMatches build and
 * compare the binding hash that checkSessionBinding judges on each request.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.account.TokenDAO;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.server.web.core.RequestFolderContext;
import de.prinonor.powerfolder.pro.loader.LicenseLimits;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Web API Authentication Filter
 */
public class AuthFilter3 extends PFComponent implements Filter {

    /**
     * The requested URI.
     */
    public static final String ORIGINAL_URI_ATTRIBUTE = "originalURI";

    /**
     * Flag that this request was authenticated.
     */
    public static final String AUTHENTICATED_ATTRIBUTE = "AuthFilter.authenticated";

    /**
     * Sets the authenticated user.
     */
    public static final String USER_ATTRIBUTE = "AuthFilter.user";

    /**
     * Sets the admin logged into another user account.
     */
    public static final String LOGIN_AS_ADMIN_ATTRIBUTE = "AuthFilter.loginAsAdmin";

    /**
     * Is the requested URI secured
     */
    public static final String SECURED_URI_ATTRIBUTE = "AuthFilter.isSecuredURI";
    /**
     * Session attribute read by validateCsrfToken; a missing or blank value makes every CSRF check
     * fail.
     */
    public static final String CSRF_TOKEN_ATTRIBUTE = "AuthFilter.CSRFToken";

    /**
     * The session attribute holding the client binding (hash of session id, client
     * address and user agent).
     */
    public static final String CLIENT_BINDING_ATTRIBUTE = "AuthFilter.clientBinding";

    public static final String SECOND_FACTOR_ATTRIBUTE = "AuthFilter.secondFactor";

    public static final String LOGIN_AS_ADMIN_SECOND_FACTOR_ATTRIBUTE = "AuthFilter.loginAsAdminSecondFactor";

    public static final String CODE_CHECKED_ATTRIBUTE = "AuthFilter.codeChecked";

    public static final String LOGIN_AS_ADMIN_CODE_CHECKED_ATTRIBUTE = "AuthFilter.loginAsAdminCodeChecked";

    public static final String LOGIN_AS_ADMIN_TOKEN_AUTH_ATTRIBUTE = "AuthFilter.loginAsAdminTokenAuth";

    /**
     * Caps the user agent written by describeClient, so a 300-character agent is logged as its
     * first 200 characters.
     */
    private static final int MAX_CLIENT_INFO_LENGTH = 200;
    /**
     * Static logger for the static helpers, which have no PFComponent instance to log through.
     */
    private static final Logger LOG = Logger.getLogger(AuthFilter3.class.getName());

    /** Set once the reverse-proxy warning was printed, see {@link #warnIfBehindProxy}. */
    private static final AtomicBoolean proxyWarned = new AtomicBoolean();

    /**
     * Replaces loopback client addresses in {@link #computeBinding}.
     */
    static final String LOOPBACK = "loopback";

    /**
     * paths that need no authentication.
     */
    private final Set<String> publicPaths;

    /**
     * paths that require HTTP basic authentication.
     */
    private final Set<String> securedPaths;

    /**
     * paths open to visitors: a request without a login passes, a logged-in one is checked as
     * any other.
     */
    private final Set<String> visitorPaths;

    /**
     * Read once in the constructor, so changing the setting later does not affect an existing
     * filter instance.
     */
    private boolean dumpRequests = false;

    public AuthFilter3(Controller controller) {
        super(controller);
        publicPaths = new HashSet<String>();
        securedPaths = new HashSet<String>();
        visitorPaths = new HashSet<String>();
        // The path sets start empty; nothing is public or basic-auth secured until addPublicPath
        // or addSecuredPath is called.
        dumpRequests = ConfigurationServerEntry.WEB_DUMP_REQUESTS.getValueBoolean(controller);
    }

    /**
     * Looked up through DAOProvider on each call rather than held in a field.
     */
    private TokenDAO tokenStore() {
        return DAOProvider.getInstance(getController()).getTokenDAO();
    }

    /**
     * The checks run in a fixed order: method, URI shape, session binding, Host header, secured
     * prefixes, public prefixes, then session authentication, action token and CSRF. An earlier
     * check that answers the request ends it before any later one runs.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain)
            throws IOException, ServletException
    {
        // Guards the casts to the HTTP request and response types on the following lines.
        Reject.ifFalse(request instanceof HttpServletRequest, "Unable to " +
                "authenticate request, invalid request");
        Reject.ifFalse(response instanceof HttpServletResponse, "Unable to " +
                "authenticate request, invalid response");

        HttpServletResponse httpResponse = (HttpServletResponse) response;
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        // URIs containing rpc or api/logs are dumped at finer level, so with info logging only the
        // other requests appear.
        if (dumpRequests && isInfo()) {
            String requestURI = httpRequest.getRequestURI();
            if (requestURI.contains("rpc") || requestURI.contains("api/logs")) {
                logFiner(requestURI + "\n" + ServletUtils.describeRequest(httpRequest));
            } else {
                logInfo(requestURI + "\n" + ServletUtils.describeRequest(httpRequest));
            }
        }

        // Rejected before any path matching, so TRACE is refused even on public paths.
        if (HttpMethod.TRACE.is(httpRequest.getMethod())) {
            // The HTTP TRACE method is not allowed.
            httpResponse.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }

        // Runs on the raw URI before any prefix match, so a spelling like /public/../admin cannot
        // pass a public prefix and then resolve to another path.
        if (isAmbiguousUri(httpRequest.getRequestURI())) {
            logFine(httpRequest.getRequestURI() + ": Rejected ambiguous request URI");
            httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        String path = ServletUtils.getRequestPath(httpRequest);

        // Admin sessions can be bound to the client they logged in from and
        // restricted to admin address ranges. Both are checked on every request.
        boolean bindClient = ConfigurationServerEntry
                .SECURITY_ADMIN_SESSION_BIND_CLIENT.getValueBoolean(getController());
        String adminIpList = ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST
                .getValue(getController());
        // Sessions are only judged here when client binding is on or admin address ranges are set;
        // otherwise this whole block is skipped.
        if (bindClient || StringUtils.isNotBlank(adminIpList)) {
            // getSession(false) so that no session is created just to be checked.
            HttpSession session = httpRequest.getSession(false);
            String violation = checkSessionBinding(httpRequest, session, bindClient,
                    adminIpList);
            if (violation != null) {
                logWarning(getSessionUser(session) + ": Admin session used "
                        + violation + " - session invalidated. "
                        + httpRequest.getRequestURI());
                // The request itself is not rejected here. It continues without the invalidated
                // session, so unless its path is public or it carries credentials it ends up in
                // the login handling below.
                invalidateSession(session);
            }

            // A session id handed over as parameter is checked as well. A rejected
            // handover is not answered with an error, the request is treated as if
            // the jsessionid were not there.
            String jsessionId = httpRequest.getParameter("jsessionid");
            // A handed-over session is held to the same binding and address rules as the cookie
            // session.
            HttpSession handedSession = jsessionId != null
                    ? LinkBuilder.sessionById(getController(), jsessionId)
                    : null;
            violation = checkSessionBinding(httpRequest, handedSession, bindClient,
                    adminIpList);
            if (violation != null) {
                logWarning(getSessionUser(handedSession) + ": Admin session handed "
                        + "over by jsessionid " + violation + " - not accepted. "
                        + httpRequest.getRequestURI());
                // Both variables are replaced so that the chain and all later code see the
                // wrapper. getParameter("jsessionid") then returns null when the session is looked
                // up below, and the parameter is also left out of the preserved original URI.
                httpRequest = new StrippedSessionRequest(httpRequest);
                request = httpRequest;
            }
        }

        if (ConfigurationServerEntry.SECURITY_HOSTHEADER_CHECK_ENABLED
                .getValueBoolean(getController()))
        {
            // The expected host comes from this node's web URL in the cluster server info; a
            // mismatch is answered with 400 before any authentication.
            String webUrl = PowerFolderServerPlugin.getServerInfo(getController()).getWebUrl();
            if (!ServletUtils.hostMatches(httpRequest, webUrl)) {
                logWarning("Host header invalid - should contain web base URL: "
                        + webUrl + ". Request: " + ServletUtils.describeRequest(httpRequest));
                httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "Host header invalid - should contain web base URL");
                return;
            }
        }

        // Secured prefixes are tried before public ones, so a path under both needs
        // authentication. Matching is by plain string prefix, so "/api" covers "/api/x" and also
        // "/apix".
        for (String securedPath : securedPaths) {
            if (path.startsWith(securedPath)) {
                try {
                    // Basic credentials are tried first; token authentication only runs if they
                    // yield no account.
                    Account account = WebAuth.authenticateBasic(getController(), httpRequest);
                    if (account == null) {
                        account = WebAuth.authenticateToken(getController(), httpRequest);
                    }
                    if (account != null) {
                        request.setAttribute(SECURED_URI_ATTRIBUTE, Boolean.TRUE);
                        chain.doFilter(request, response);
                        return;
                    }

                    // Checked before preflight and the 401, so a refused password change is
                    // answered by WebAuth instead of a basic-auth challenge.
                    if (handleLoginRequest(httpRequest, httpResponse)) {
                        return;
                    }

                    if (CorsFilter.isPreflight(httpRequest)) {
                        // Preflight requests pass without authentication.
                        chain.doFilter(request, response);
                        return;
                    }

                    // Applied before the 401 so the error carries CORS headers unless the request
                    // is exempt.
                    CorsFilter.applyCorsUnlessExempt(httpRequest, httpResponse);

                    // The realm shown in the browser's login prompt is the configured web title.
                    httpResponse.setHeader("WWW-Authenticate",
                            "BASIC realm=\""
                                    + ConfigurationServerEntry.WEB_TITLE.getValue(getController())
                                    + "\"");
                    // Basic auth requested in subsequent request.
                    httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                } finally {
                    // Clear the session account set during authentication.
                    WebAuth.clearSessionAccount();
                }
                // Any matching secured prefix ends the filter here, whether the request passed or
                // was answered with an error.
                return;
            }
        }

        // File link uploads are checked by the upload servlet against the link alone, whoever
        // sends them.
        boolean publicURI = isFileLinkUpload(httpRequest);
        for (String publicPath : publicPaths) {
            if (path.startsWith(publicPath)) {
                publicURI = true;
                break;
            }
        }

        // Public paths are marked as not secured and skip session authentication, action-token and
        // CSRF checks entirely.
        if (publicURI) {
            request.setAttribute(SECURED_URI_ATTRIBUTE, Boolean.FALSE);
            chain.doFilter(request, response);
            return;
        }

        // Set default
        request.setAttribute(SECURED_URI_ATTRIBUTE, Boolean.TRUE);

        // Need HTTP session auth?
        // Get requested session
        Boolean authenticated = null;
        // A jsessionid parameter replaces the cookie session with whatever LinkBuilder.sessionById
        // returns for it, including null.
        HttpSession session = httpRequest.getSession(false);
        if (request.getParameter("jsessionid") != null) {
            String jsessionId = request.getParameter("jsessionid");
            session = LinkBuilder.sessionById(getController(), jsessionId);
        }
        if (session != null) {
            authenticated = (Boolean) session.getAttribute(AUTHENTICATED_ATTRIBUTE);
        }
        try {
            // Without a session flag that is true, the request's own credentials are tried, and
            // the result counts only if the account is also valid.
            if (authenticated == null || !authenticated) {
                // Well, try to auth via this requests
                Account account = WebAuth.authenticate2(getController(), httpRequest);
                authenticated = account != null && account.isValid();
            }

            if (!authenticated) {

                if (handleLoginRequest(httpRequest, httpResponse)) {
                    return;
                }

                if (CorsFilter.isPreflight(httpRequest)) {
                    // Preflight requests pass without authentication.
                    chain.doFilter(request, response);
                    return;
                }

                for (String visitorPath : visitorPaths) {
                    if (path.startsWith(visitorPath)) {
                        request.setAttribute(SECURED_URI_ATTRIBUTE, Boolean.FALSE);
                        chain.doFilter(request, response);
                        return;
                    }
                }

                CorsFilter.applyCorsUnlessExempt(httpRequest, httpResponse);

                // Ajax callers get a plain 401 after prepareAjaxResponse instead of a redirect to
                // the login page.
                if (ServletUtils.isAjaxRequest(httpRequest)) {
                    ServletUtils.prepareJSONResponse(httpResponse);
                    httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }

                // The leading slash is dropped and parameters are appended in getParameterNames
                // order. For example, "/files/a" with x=1 and y=2 becomes "files/a?x=1&y=2". Only
                // the first value of a multi-valued parameter is kept, because getParameter is
                // used.
                String requestURI = httpRequest.getRequestURI();
                if (requestURI.startsWith("/")) {
                    requestURI = requestURI.substring(1);
                }

                // For the root URI the stripped string is empty, so no parameters are collected
                // and the redirect carries no original URI.
                if (StringUtils.isNotBlank(requestURI)) {
                    logFine("Preserving original URI from request: '" + requestURI + "'");
                    boolean first = true;
                    Enumeration<String> parameterNames = request.getParameterNames();
                    while (parameterNames.hasMoreElements()) {
                        String parameterName = parameterNames.nextElement();
                        requestURI += first ? '?' : '&';
                        requestURI += parameterName + "="
                                + Util.encodeForURL(request.getParameter(parameterName));
                        first = false;
                    }
                }

                // Not activated? Take to activation page.
                if (!getController().getNodeManager().isStarted() && !LicenseLimits.getInstance(getController()).isValid()) {
                    httpResponse.sendRedirect(LinkBuilder.buildUrl(getController(), "/activation"));
                    return;
                }

                if (ServletUtils.isAjaxRequest(httpRequest)) {
                    // No redirect for ajax requests.
                    httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }

                // For example, the login page URL plus "?originalURI=" plus the URL-encoded
                // "files/a?x=1".
                String redirect = LinkBuilder.loginPageUrl(getController());
                if (StringUtils.isNotBlank(requestURI)) {
                    redirect += "?" + ORIGINAL_URI_ATTRIBUTE + "="
                            + VelocityTools.URLEncode(requestURI);
                }
                // HTTP 302 response, so browser requests URL and gets
                // actual page.
                httpResponse.sendRedirect(redirect);
                return;
            }

            // Runs only after authentication. A verify request whose token is unknown, expired or
            // revoked gets 400 rather than reaching the resource.
            if (isConsumedOrExpiredAction(httpRequest)) {
                // The action token is spent or expired and cannot be redeemed again.
                httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "Already completed action or request expired.");
                return;
            }

            // Only requests that requiresCsrfCheck selects must carry the session's CSRF token.
            if (requiresCsrfCheck(httpRequest) && !validateCsrfToken(httpRequest)) {
                httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN,
                        "Unable to validate CSRFToken. Please re-login.");
                return;
            }

            // Now authenticated. Through.
            chain.doFilter(request, response);
        } finally {
            // Clear the session account set during authentication.
            WebAuth.clearSessionAccount();
        }
    }

    /**
     * Answers the request if {@link WebAuth#isPasswordChangeRefused} applies to it.
     *
     * @return if the request was answered.
     */
    private boolean handleLoginRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!WebAuth.isPasswordChangeRefused(request)) {
            return false;
        }
        CorsFilter.applyCorsUnlessExempt(request, response);
        WebAuth.sendPasswordChangeRequired(getController(), request, response);
        return true;
    }

    /**
     * Pins an admin session to the client it logged in from.
     */
    public static void bindSession(HttpSession session, HttpServletRequest request) {
        session.setAttribute(CLIENT_BINDING_ATTRIBUTE,
                computeBinding(session.getId(), clientAddress(request),
                        ServletUtils.getUserAgent(request)));
    }

    /** Used for binding and judging sessions, see {@link #proxyWarned}. */
    static String clientAddress(HttpServletRequest request) {
        warnIfBehindProxy(request);
        String remoteAddress = ServletUtils.isProxyTrusted()
                ? ServletUtils.getClientIp(request)
                : ServletUtils.getRemoteAddress(request);
        // Loopback is decided on the parsed address, not on its spelling.
        InetAddress inetAddress = ServletUtils.parseAddress(remoteAddress);
        if (inetAddress != null && inetAddress.isLoopbackAddress()) {
            return LOOPBACK;
        }
        return inetAddress != null ? inetAddress.getHostAddress() : remoteAddress;
    }

    /**
     * Warns once if a request carries an X-Forwarded-For header while
     * {@link ServletUtils#isProxyTrusted()} is not enabled.
     */
    private static void warnIfBehindProxy(HttpServletRequest request) {
        if (ServletUtils.isProxyTrusted()) {
            proxyWarned.set(false);
            return;
        }
        if (request.getHeader("X-Forwarded-For") != null && proxyWarned.compareAndSet(false, true)) {
            LOG.warning(ServletUtils.getRemoteAddress(request)
                    + ": Admin sessions behind this proxy are bound to the proxy, not the client, and '"
                    + ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST.getConfigKey()
                    + "' judges the proxy address unless the proxy runs on this host. Set '"
                    + ConfigurationServerEntry.NET_TRUSTED_PROXIES.getConfigKey()
                    + "' to the reverse proxies");
        }
    }

    /**
     * Checks a session and the request accessing it. Unbound sessions pass.
     *
     * @return what the session is rejected for, or {@code null} if it is in order.
     */
    private String checkSessionBinding(HttpServletRequest request, HttpSession session,
            boolean bindClient, String adminIpList)
    {
        if (session == null) {
            return null;
        }
        try {
            String binding = (String) session.getAttribute(CLIENT_BINDING_ATTRIBUTE);
            if (binding == null) {
                return null;
            }
            // With binding off, every client matches, and only the address range check can reject
            // the session.
            boolean clientMatches = !bindClient
                    || bindingMatches(binding, session.getId(), clientAddress(request),
                            ServletUtils.getUserAgent(request));
            // Checked before the client match and not exempted for cluster nodes, so a relayed
            // request from outside the ranges is still rejected.
            if (!isAllowedAddress(adminIpList, request)) {
                return "from an address outside '"
                        + ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST.getConfigKey()
                        + "' (" + describeClient(request) + ")";
            }
            // A client mismatch is accepted when a cluster node relays the request for a client it
            // verified.
            if (clientMatches || isClusterNode(request)) {
                return null;
            }
            return "from another client (" + describeClient(request) + ")"
                    + " than it logged in from";
        } catch (IllegalStateException e) {
            // Session was concurrently invalidated.
            return null;
        }
    }

    /**
     * Is the requesting address allowed by the configured admin address ranges?
     *
     * @return {@code true} if no ranges are configured or the address matches one.
     */
    static boolean isAllowedAddress(String ipList, HttpServletRequest request) {
        if (StringUtils.isBlank(ipList)) {
            return true;
        }
        warnIfBehindProxy(request);
        InetAddress address = ServletUtils.getClientAddress(request);
        return address != null && ServerSecurityManager.isInAddressRanges(ipList, address);
    }

    /**
     * SHA-256 over session id, address and user agent joined by newlines, then Base64 encoded. A
     * null user agent hashes as empty, so an absent and an empty agent give the same binding.
     */
    static String computeBinding(String sessionId, String clientAddress, String userAgent) {
        return Base64.encodeBytes(DigestUtils.sha256(sessionId + '\n' + clientAddress
                + '\n' + (userAgent != null ? userAgent : "")));
    }

    /**
     * A null binding matches anything. Otherwise MessageDigest.isEqual compares the encoded bytes
     * in time that does not depend on where they first differ.
     */
    static boolean bindingMatches(String binding, String sessionId, String clientAddress,
            String userAgent)
    {
        if (binding == null) {
            return true;
        }
        return MessageDigest.isEqual(
                binding.getBytes(StandardCharsets.UTF_8),
                computeBinding(sessionId, clientAddress, userAgent).getBytes(
                        StandardCharsets.UTF_8));
    }

    /**
     * Is the request relayed by a cluster node for a client it verified?
     */
    static boolean isClusterNode(HttpServletRequest request) {
        return Boolean.TRUE.equals(request
                .getAttribute("pf.int1855.peerIsClusterNode"))
                && request.getHeader("X-PF-Verified-Client") != null;
    }

    /**
     * Swallows the exception when the session was already invalidated, so callers need no guard.
     */
    private static void invalidateSession(HttpSession session) {
        try {
            session.invalidate();
        } catch (IllegalStateException e) {
            // Session was concurrently invalidated.
        }
    }

    /**
     * Prefers the admin logged in as another user over the session user. It falls back to the
     * session id once the session is invalidated, and is only called with non-null sessions.
     */
    private static Object getSessionUser(HttpSession session) {
        try {
            Object loginAsAdmin = session.getAttribute(LOGIN_AS_ADMIN_ATTRIBUTE);
            return loginAsAdmin != null ? loginAsAdmin : session.getAttribute(USER_ATTRIBUTE);
        } catch (IllegalStateException e) {
            return session.getId();
        }
    }

    /**
     * A missing user agent is printed as null, and no forwarded part is added when there is no
     * forwarded-for value.
     */
    private static String describeClient(HttpServletRequest request) {
        String forwardedFor = ServletUtils.getForwardedFor(request);
        String userAgent = ServletUtils.getUserAgent(request);
        if (userAgent != null && userAgent.length() > MAX_CLIENT_INFO_LENGTH) {
            userAgent = userAgent.substring(0, MAX_CLIENT_INFO_LENGTH);
        }
        return ServletUtils.getRemoteAddress(request)
                + (forwardedFor != null ? " forwarded for " + forwardedFor : "")
                + ", " + userAgent;
    }

    /**
     * Nothing is read from the filter config; setup happens in the constructor and through
     * addPublicPath and addSecuredPath.
     */
    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }

    public void addPublicPath(String resourcePath) {
        if (resourcePath.endsWith("*")) {
            resourcePath = resourcePath.substring(0, resourcePath.length() - 1);
        }
        if (resourcePath.endsWith("/")) {
            resourcePath = resourcePath.substring(0, resourcePath.length() - 1);
        }
        publicPaths.add(resourcePath);
    }

    public void addVisitorPath(String resourcePath) {
        visitorPaths.add(resourcePath);
    }

    /**
     * An upload through a file link (/upload/filelink?fileLinkId=...): the upload servlet takes
     * the link's own checks instead of the account's permissions for it.
     */
    private static boolean isFileLinkUpload(HttpServletRequest request) {
        return ServletUtils.getRequestPath(request).startsWith("/upload/")
                && RequestFolderContext.getInstanceFromRequest(request).getFileLink() != null;
    }

    /**
     * Same normalization as addPublicPath. requiresCsrfCheck skips CSRF only on an exact match
     * with a stored value, so "/api/files" being registered does not exempt "/api/files/x".
     */
    public void addSecuredPath(String resourcePath) {
        if (resourcePath.endsWith("*")) {
            resourcePath = resourcePath.substring(0, resourcePath.length() - 1);
        }
        if (resourcePath.endsWith("/")) {
            resourcePath = resourcePath.substring(0, resourcePath.length() - 1);
        }
        securedPaths.add(resourcePath);
    }

    /**
     * Detects request paths with {@code ..} segments, also when encoded or
     * followed by path parameters, like {@code /device/../../admin}.
     *
     * @param uri the raw, encoded request uri.
     * @return if the uri is an ambiguous path.
     */
    static boolean isAmbiguousUri(String uri) {
        if (uri == null) {
            return false;
        }
        for (String segment : uri.toLowerCase().replace("%2f", "/").split("/")) {
            int pathParameter = segment.indexOf(';');
            String segmentPath = pathParameter >= 0 ? segment.substring(0, pathParameter) : segment;
            if (segmentPath.replace("%2e", ".").equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exemptions are checked first: an exact secured /api path, /oauth/allow, or a valid verify
     * action token. Otherwise PUT, POST and DELETE always need the token, and GET needs it only
     * when an action parameter is present. Other methods, such as HEAD, never do.
     */
    private boolean requiresCsrfCheck(HttpServletRequest httpRequest) {
        String method = httpRequest.getMethod();
        String path = ServletUtils.getRequestPath(httpRequest);
        if (path.startsWith("/api") && securedPaths.contains(path)) {
            // Secured API paths use http basic auth - OK to skip
            // CSRFToken in this case.
            return false;
        }
        if (path.equals("/oauth/allow")) {
            // OK to skip CSRFToken in this case.
            return false;
        }
        // Valid single-use action tokens act as csrf tokens - OK to skip CSRF check.
        if (hasValidActionToken(httpRequest)) {
            return false;
        }
        if (HttpMethod.PUT.is(method) || HttpMethod.POST.is(method)
                        || HttpMethod.DELETE.is(method)) {
            return true;
        }
        // Also GET request with some action require CSRFToken
        String action = httpRequest.getParameter("action");
        return HttpMethod.GET.is(method) && StringUtils.isNotBlank(action);
    }


    /**
     * Checks if the requests CSRFToken is valid for the session.
     *
     * @param request
     * @return true if the CSRFToken is valid
     */
    public static boolean validateCsrfToken(HttpServletRequest request) {
        if (request.getSession(false) == null) {
            return false;
        }

        String storedCsrfToken = (String) request.getSession(false).getAttribute(
                CSRF_TOKEN_ATTRIBUTE);
        if (StringUtils.isBlank(storedCsrfToken)) {
            // Note we also fail if there is no token stored / empty string is passed
            // that is deliberate.
            LOG.warning("CSRFToken token not found on session for request : "
                    + ServletUtils.describeRequest(request));
            return false;
        }
        String param = request.getParameter("CSRFToken");
        String header = request.getHeader("X-CSRFToken");
        if (!storedCsrfToken.equals(param) && !storedCsrfToken.equals(header)) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Unable to validate CSRFToken not found as parameter nor http header request :"
                    + ServletUtils.describeRequest(request));
            }
            return false;
        }
        return true;
    }

    /**
     * Checks if the request targets an account verify action whose token is
     * unknown, expired or revoked.
     *
     * @param httpRequest
     * @return if the request targets a consumed or expired account verify action
     */
    private boolean isConsumedOrExpiredAction(HttpServletRequest httpRequest) {
        if (!isAccountVerifyRequest(httpRequest)) {
            return false;
        }
        String token = httpRequest.getParameter("token");
        if (StringUtils.isBlank(token)) {
            return false;
        }
        // For a non-blank token this is the exact negation of hasValidActionToken, so a verify
        // request either passes the CSRF exemption or is stopped here.
        String tokenId = Token.extractId(token);
        Token t = tokenId != null ? tokenStore().getById(tokenId) : null;
        return t == null || t.isExpired() || t.isRevoked();
    }

    /**
     * Checks if the request is an account verify action with a valid token as
     * parameter. If so the request can pass without csrf.
     *
     * @param httpRequest
     * @return if the request has a valid action token as parameter.
     */
    private boolean hasValidActionToken(HttpServletRequest httpRequest) {
        if (!isAccountVerifyRequest(httpRequest)) {
            return false;
        }
        String token = httpRequest.getParameter("token");
        if (StringUtils.isBlank(token)) {
            return false;
        }
        String tokenId = Token.extractId(token);
        Token t = tokenId != null ? tokenStore().getById(tokenId) : null;
        return t != null && !t.isExpired() && !t.isRevoked();
    }

    /**
     * Checks if the request is a GET on the accounts resource with the verify action.
     *
     * @param httpRequest
     * @return if the request targets an account verify action.
     */
    private boolean isAccountVerifyRequest(HttpServletRequest httpRequest) {
        String method = httpRequest.getMethod();
        if (!HttpMethod.GET.is(method)) {
            return false;
        }
        String path = ServletUtils.getRequestPath(httpRequest);
        if (!"/wapi/accounts".equals(path)) {
            return false;
        }
        String action = httpRequest.getParameter("action");
        if (StringUtils.isBlank(action)) {
            return false;
        }
        return "verify".equalsIgnoreCase(action);
    }

    /**
     * A request whose jsessionid parameter is stripped, used when a session handed
     * over by jsessionid was not accepted.
     */
    static final class StrippedSessionRequest
            extends HttpServletRequestWrapper
    {
        StrippedSessionRequest(HttpServletRequest request) {
            super(request);
        }

        @Override
        public String getParameter(String name) {
            return "jsessionid".equals(name) ? null : super.getParameter(name);
        }

        @Override
        public String[] getParameterValues(String name) {
            return "jsessionid".equals(name) ? null : super.getParameterValues(name);
        }

        /**
         * Copies the parameter map before removing the entry, and returns it unmodifiable, so the
         * wrapped request's map is never changed.
         */
        @Override
        public Map<String, String[]> getParameterMap() {
            Map<String, String[]> parameters = new HashMap<String, String[]>(
                    super.getParameterMap());
            parameters.remove("jsessionid");
            return Collections.unmodifiableMap(parameters);
        }

        /**
         * Derived from the stripped map, so the parameter enumeration used to preserve the
         * original URI leaves out jsessionid.
         */
        @Override
        public Enumeration<String> getParameterNames() {
            return Collections.enumeration(getParameterMap().keySet());
        }
    }
}
