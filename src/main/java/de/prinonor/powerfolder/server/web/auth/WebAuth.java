/*
 * Authenticates incoming HTTP requests by trying several methods in a fixed order: a verdict
 * already stored on the request, Basic auth, a container principal, username/password parameters,
 * tokens, the HTTP session, the container remote user, and finally SAML/Shibboleth attributes.
 * Each verdict is kept in request attributes: the account, a check-done marker, and flags for
 * token, session, admin-password and password-change logins. Later calls and response code read
 * these attributes. Basic and token logins go through AccountAuthCache, keyed by a hash of the
 * header or token and guarded by a per-key lock. A pair of thread locals holds the account and
 * request of the current thread; setSessionAccount writes them, and getSessionAccount,
 * getCurrentRequest and describeRequester read them.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.server.account.AccountAuthCache;
import de.prinonor.powerfolder.server.account.InitialAdminPassword;
import de.prinonor.powerfolder.server.account.auth.SamlLoginSource;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.federation.FederationManager;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.account.TotpUtils;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class WebAuth {

    private static final Logger LOG = Logger.getLogger(WebAuth.class.getName());

    public static final String SESSION_ID_PARAM = "jsessionid";
    public static final String APP_VERSION_HEADER = "App-Version";

    /**
     * Per thread, not per HTTP session: a value stays with the thread until it is reset, so every
     * path that sets it must later clear it or overwrite it.
     */
    private static ThreadLocal<Account> currentAccount = new ThreadLocal<>();
    /**
     * Stored next to the account so that describeRequester and isCurrentRequestMobile can describe
     * the caller. The Basic and parameter logins set it only for the duration of their
     * authenticate call.
     */
    private static ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<>();

    // Account authenticated for the current request.
    private static final String SESSION_ACCOUNT_ATTR = "pf.session.account";

    // Marks a request whose authentication was already checked.
    private static final String AUTH_CHECK_DONE_ATTR = "pf.auth.check.done";

    /** Flags a request authenticated by an HTTP session. */
    static final String AUTH_BY_SESSION_ATTR = "pf.auth.by.session";
    /** Flags a request authenticated by a token. */
    static final String AUTH_TOKEN_ATTR = "pf.auth.token";

    /** Marks an API request authenticated with the password of a server
     *  admin. */
    private static final String ADMIN_PASSWORD_ATTR = "pf.auth.admin.password";
    /**
     * Shared by the Warning response header and the log line written by logAdminPasswordUse, so
     * both carry the same text.
     */
    static final String ADMIN_PASSWORD_WARNING =
        "The API refuses the password of a server admin from version 30, "
            + "use a token (Authorization: Bearer <TOKEN>)";

    /** Marks a password login made for a password change request. */
    private static final String PASSWORD_CHANGE_LOGIN_ATTR =
        "pf.auth.password.change.login";

    /** Marks an authentication that was refused because the account login is
     *  currently only allowed to change its password. */
    private static final String PASSWORD_CHANGE_REFUSED_ATTR =
        "pf.auth.password.change.refused";

    /**
     * Translation key resolved in sendPasswordChangeRequired against the request and the server
     * locale.
     */
    static final String PASSWORD_CHANGE_REQUIRED_KEY =
        "api.password_change_required";

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private WebAuth() {
    }

    /**
     * Null when nothing was set on this thread, or after clearSessionAccount.
     */
    public static final Account getSessionAccount() {
        return currentAccount.get();
    }

    public static final boolean isCurrentRequestMobile() {
        HttpServletRequest request = getCurrentRequest();
        return request != null ? ServletUtils.isMobile(request) : false;
    }

    public static final HttpServletRequest getCurrentRequest() {
        return currentRequest.get();
    }

    public static final void setSessionAccount(Account account,
        HttpServletRequest request)
    {
        // A SEVERE log with a stack dump is written only when a different non-null account
        // replaces a non-null one. Setting null, or the same account again, is silent, and the new
        // values are stored in every case.
        Account currentAccount1 = getSessionAccount();
        if (currentAccount1 != null && account != null && !currentAccount1.equals(account)) {
            String source = " from " + describeRequester();
            LOG.log(Level.SEVERE, "Overwriting session account "
                + currentAccount1.getUsername() + " with account "
                + account.getUsername() + source, new StackDump());
        }

        currentAccount.set(account);
        // The request is replaced as well, so the one-argument overload also drops any request
        // stored earlier.
        currentRequest.set(request);
    }

    public static final void setSessionAccount(Account account) {
        setSessionAccount(account, null);
    }

    public static final void clearSessionAccount() {
        setSessionAccount((Account) null, (HttpServletRequest) null);
    }

    /**
     * Reads only the request attribute set by authenticateBySession, so it is false for a request
     * that no session login has touched.
     */
    public static boolean isAuthBySession(HttpServletRequest request) {
        return Boolean.TRUE.equals(request.getAttribute(AUTH_BY_SESSION_ATTR));
    }

    /**
     * Checks request attributes only, unlike isTokenAuth, which also looks at the session.
     */
    public static boolean isTokenOrAdminPasswordAuth(HttpServletRequest request) {
        return Boolean.TRUE.equals(request.getAttribute(AUTH_TOKEN_ATTR))
            || Boolean.TRUE.equals(request.getAttribute(ADMIN_PASSWORD_ATTR));
    }

    public static void markTokenAuth(HttpServletRequest request) {
        if (request == null) {
            return;
        }
        // The request flag covers this request. The session flag lets isTokenAuth report token
        // auth for later requests in the same session.
        request.setAttribute(AUTH_TOKEN_ATTR, Boolean.TRUE);
        // getSession(false) never creates a session, so a stateless token request does not get one
        // just to carry the flag.
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.setAttribute(AUTH_TOKEN_ATTR, Boolean.TRUE);
        }
    }

    /** True if the current request was authenticated with a token. */
    public static boolean isCurrentRequestTokenAuth() {
        return isTokenAuth(getCurrentRequest());
    }

    /** True for a request or session authenticated with a token. */
    public static boolean isTokenAuth(HttpServletRequest request) {
        if (request == null) {
            return false;
        }
        if (Boolean.TRUE.equals(request.getAttribute(AUTH_TOKEN_ATTR))) {
            return true;
        }
        // Falls back to a session flag left by markTokenAuth on an earlier request of the same
        // session.
        HttpSession session = request.getSession(false);
        return session != null && Boolean.TRUE.equals(session.getAttribute(AUTH_TOKEN_ATTR));
    }

    /**
     * Whether a server admin used the account password on an API path. Marks
     * the request if so.
     */
    static boolean checkAdminPasswordAllowed(HttpServletRequest request,
        Account account)
    {
        // Returns true and sets the attribute only for an account with AdminPermission on an /api
        // or /wapi path. Every other case returns false and leaves the request unmarked.
        // addDeprecationHeaders and isTokenOrAdminPasswordAuth read the attribute.
        if (isApiPath(ServletUtils.getRequestPath(request))
            && account.hasPermission(AdminPermission.INSTANCE))
        {
            request.setAttribute(ADMIN_PASSWORD_ATTR, Boolean.TRUE);
            return true;
        }
        return false;
    }

    static boolean isApiPath(String path) {
        return matchesPath(path, "/api") || matchesPath(path, "/wapi");
    }

    private static boolean matchesPath(String path, String prefix) {
        // The prefix must match exactly or be followed by a slash: "/api" and "/api/x" match,
        // while "/apis" and null do not.
        return path != null && (path.equals(prefix) || path.startsWith(prefix + "/"));
    }

    /** Announces a use of the admin password (Deprecation and Warning
     *  headers). Nothing to add when the password was not used. */
    public static void addDeprecationHeaders(HttpServletRequest request,
        HttpServletResponse response)
    {
        // Keyed only on the attribute from checkAdminPasswordAllowed, so token and session logins
        // never get these headers.
        if (!Boolean.TRUE.equals(request.getAttribute(ADMIN_PASSWORD_ATTR))) {
            return;
        }
        response.setHeader("Deprecation", "true");
        // Follows the HTTP Warning header layout of code, agent ("-") and quoted text, with 299 as
        // the code.
        response.setHeader("Warning", "299 - \"" + ADMIN_PASSWORD_WARNING + "\"");
    }

    /** True for /api/accounts with action=changePassword. */
    static boolean isChangePasswordRequest(HttpServletRequest request) {
        String path = ServletUtils.getRequestPath(request);
        String basePath = "/api/accounts";
        // Only "/api/accounts" or "/api/accounts/" counts, so "/api/accounts/x" does not, and the
        // action parameter must equal "changePassword" exactly.
        return (basePath.equals(path) || (basePath + "/").equals(path))
            && "changePassword".equals(request.getParameter("action"));
    }

    public static void markPasswordChangeLogin(HttpServletRequest request) {
        request.setAttribute(PASSWORD_CHANGE_LOGIN_ATTR, Boolean.TRUE);
    }

    /** True for a request whose password login was made for a password
     *  change. */
    public static boolean isPasswordChangeLogin(HttpServletRequest request) {
        return request != null
            && Boolean.TRUE.equals(request.getAttribute(PASSWORD_CHANGE_LOGIN_ATTR));
    }

    /**
     * Called just before SecurityManager.authenticate, so the mark is already on the request while
     * that call runs.
     */
    private static void markPasswordChangeIfRequested(HttpServletRequest request) {
        if (isChangePasswordRequest(request)) {
            markPasswordChangeLogin(request);
        }
    }

    private static void markPasswordChangeRefused(HttpServletRequest request) {
        request.setAttribute(PASSWORD_CHANGE_REFUSED_ATTR, Boolean.TRUE);
    }

    public static boolean isPasswordChangeRefused(HttpServletRequest request) {
        return Boolean.TRUE.equals(request.getAttribute(PASSWORD_CHANGE_REFUSED_ATTR));
    }

    /** Answers with 403 a login whose password must be changed: a JSON
     *  message for AJAX requests, an error page otherwise. */
    public static void sendPasswordChangeRequired(Controller controller,
        HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        // The message uses the Translator for this request, with the server's configured locale
        // passed as the fallback argument.
        String message = Translator
            .findOrCreate(request, DAOProvider.getInstance(controller)
                .getMaintenanceFolderManager().getResourcesClassLoader(), null)
                    .get(PASSWORD_CHANGE_REQUIRED_KEY);
        // Browser navigations get the container's 403 error page with the message. AJAX callers
        // get a JSON body instead.
        if (!ServletUtils.isAjaxRequest(request)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, message);
            return;
        }
        ServletUtils.disableCaching(response);
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        // JSONObject.quote escapes and quotes the text, so the body reads
        // {"message":"<text>","statusCode":403}.
        response.getWriter().write("{\"message\":" + JSONObject.quote(message)
            + ",\"statusCode\":" + HttpServletResponse.SC_FORBIDDEN + "}");
        // Commits the status, headers and body at once so nothing later in the chain can change
        // them.
        response.flushBuffer();
    }

    private static void logAdminPasswordUse(Account account, String method,
        HttpServletRequest request)
    {
        LOG.warning(account.getUsername() + ": " + method + " with the password "
            + "of a server admin from " + ServletUtils.getClientIp(request)
            + " on " + request.getRequestURI() + ". " + ADMIN_PASSWORD_WARNING);
    }

    /** The password part of a Basic auth header ("user:password"), null when it
     *  cannot be decoded. */
    static String extractBasicPassword(String header) {
        try {
            // substring(6) drops the "Basic " prefix, so callers must pass a header that starts
            // with it.
            String decoded = new String(
                Base64.decode(header.substring(6)), StandardCharsets.UTF_8);
            int indexOf = decoded.indexOf(':');
            // Splits at the first colon, so "alice:se:cret" yields "se:cret". A decoded value with
            // no colon yields null.
            return indexOf >= 0 ? decoded.substring(indexOf + 1) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean hasTokenAttribute(HttpServletRequest request) {
        return Boolean.TRUE.equals(request.getAttribute(AUTH_TOKEN_ATTR));
    }

    private static void storeSessionAccount(HttpServletRequest request,
        Account account)
    {
        // mark the request as checked
        request.setAttribute(AUTH_CHECK_DONE_ATTR, Boolean.TRUE);
        if (account != null) {
            request.setAttribute(SESSION_ACCOUNT_ATTR, account);
        } else {
            // A removed account plus the check-done marker is the stored negative verdict.
            request.removeAttribute(SESSION_ACCOUNT_ATTR);
        }
    }

    /**
     * Authenticates a request by all supported methods. The result is cached
     * in the request.
     */
    public static Account authenticate2(Controller controller,
        HttpServletRequest request)
    {
        Account sessionAccount =
            (Account) request.getAttribute(SESSION_ACCOUNT_ATTR);
        Boolean checkDone = (Boolean) request
            .getAttribute(AUTH_CHECK_DONE_ATTR);
        // A cached account is reused only while isValid holds. Otherwise the code falls through to
        // the check-done test.
        if (sessionAccount != null && sessionAccount.isValid()) {
            return sessionAccount;
        }
        // A stored negative verdict, or an invalid cached account with the marker set, ends with
        // null and does not run any method again.
        if (checkDone != null && checkDone) {
            // decided not to authenticate
            return null;
        }

        Account account = authenticateBasic(controller, request);
        // Re-read because authenticateBasic may have just stored a verdict. A refused Basic header
        // sets the marker, but its generic-exception branch does not.
        Boolean checkDone2 =
            (Boolean) request.getAttribute(AUTH_CHECK_DONE_ATTR);
        // A refused Basic header skips the principal and remote-user fallbacks. Parameters,
        // tokens, session and Shibboleth are still tried.
        if (account == null && checkDone2 == null) {
            account = authenticateByPrincipal(request);
        }
        String path = ServletUtils.getRequestPath(request);
        // Login and activation pages take no credentials from parameters or
        // tokens
        if (!path.startsWith("/login") && !path.equals("/activation")) {
            if (account == null) {
                account = authenticateParameters(controller, request);
            }
            if (account == null) {
                account = authenticateToken(controller, request);
            }
        }

        if (account == null) {
            account = authenticateBySession(controller, request);
        }

        // Uses the same pre-session marker value as above, so a refused Basic header also blocks
        // the container remote user.
        if (account == null && checkDone2 == null) {
            account = authenticateRemoteUser(controller, request);
        }

        if (account == null) {
            account = authenticateShibboleth(controller, request);
        }

        // Only a valid account is stored as the verdict. An invalid one is still returned to the
        // caller, but nothing new is cached for it.
        if (account != null && account.isValid()) {
            storeSessionAccount(request, account);
        }

        return account;
    }

    private static Account authenticateRemoteUser(Controller controller,
        HttpServletRequest request)
    {
        String remoteUser = request.getRemoteUser();
        // Null or blank when the container did not authenticate the request.
        if (StringUtils.isBlank(remoteUser)) {
            return null;
        }
        // Try the username first, then the OID:
        Account account = DAOProvider.getInstance(controller).getAccountDAO()
            .findByUsername(remoteUser);
        // Falls back to treating the remote user as an OID when no account has that username.
        if (account == null) {
            account = DAOProvider.getInstance(controller).getAccountDAO()
                .findByOid(remoteUser);
        }
        // The audit call runs even when no account was found.
        LoginAuditor.getInstance().logSessionReplayCheck(controller, request,
            account, "remote user", remoteUser);

        return account;
    }

    private static Account authenticateBySession(Controller controller,
        HttpServletRequest request)
    {
        // false means no session is created for requests that have none.
        HttpSession session = request.getSession(false);
        String sessionMethod = "session cookie";
        // A session id parameter takes the place of the cookie session and is resolved through
        // LinkBuilder. The label only changes what the audit log records.
        if (request.getParameter(SESSION_ID_PARAM) != null) {
            // Deprecated
            sessionMethod = "jsessionid parameter";
            LOG.warning("INT-1687 Deprecated: jsessionid parameter used from "
                + request.getRemoteAddr() + " on " + request.getRequestURI()
                + ". Use token auth instead.");
            session = LinkBuilder.sessionById(controller,
                request.getParameter(SESSION_ID_PARAM));
        }

        // The session holds an AccountInfo under "AuthFilter.user". The full Account is loaded
        // again by OID, so the DAO's current state is used.
        AccountInfo accountInfo = session != null
            ? (AccountInfo) session.getAttribute("AuthFilter.user")
            : null;
        if (accountInfo == null) {
            return null;
        }

        Account account = DAOProvider.getInstance(controller)
            .getAccountDAO().findByOid(accountInfo.getOID());
        // session cannot be null here, because accountInfo is non-null only when a session was
        // found.
        LoginAuditor.getInstance().logSessionReplayCheck(controller,
            request, account, sessionMethod, session.getId());

        if (account != null) {
            // Read by isAuthBySession; it is set only when the OID still resolves to an account.
            request.setAttribute(AUTH_BY_SESSION_ATTR, Boolean.TRUE);
        }
        return account;
    }

    private static Account authenticateByPrincipal(HttpServletRequest request) {
        Principal userPrincipal = request.getUserPrincipal();
        // Only principals of type AccountPrincipal carry an account; any other container principal
        // yields null.
        if (userPrincipal instanceof AccountPrincipal) {
            return ((AccountPrincipal) userPrincipal).getAccount();
        }
        return null;
    }

    private static Function<String, Account> accountLookup(
        Controller controller)
    {
        // Binds findAccount of this controller's account DAO, which the cache lookups receive as
        // their account resolver.
        return DAOProvider.getInstance(controller)
            .getAccountDAO()::findByOid;
    }

    private static Token findToken(Controller controller, String tokenString) {
        String tokenId = Token.extractId(tokenString);
        // When Token.extractId finds no id, the DAO is never queried.
        return tokenId != null
            ? DAOProvider.getInstance(controller).getTokenDAO()
                .getById(tokenId)
            : null;
    }

    public static Account authenticateBasic(Controller controller,
        HttpServletRequest request)
    {
        String header = request.getHeader("Authorization");
        // The match is case-sensitive and needs the trailing space, so a header such as "basic
        // ..." is left to the token path.
        if (StringUtils.isBlank(header) || !header.startsWith("Basic ")) {
            return null;
        }

        // Repeats the request-level verdict check from authenticate2, so direct callers also reuse
        // an earlier result.
        Account sessionAccount =
            (Account) request.getAttribute(SESSION_ACCOUNT_ATTR);
        Boolean checkDone = (Boolean) request
            .getAttribute(AUTH_CHECK_DONE_ATTR);
        if (sessionAccount != null && sessionAccount.isValid()) {
            return sessionAccount;
        }
        if (checkDone != null && checkDone) {
            // decided not to authenticate
            return null;
        }

        // Keyed by an HMAC of the whole header, so the same header always maps to the same entry.
        String cacheKey = AccountAuthCache.hmacSha256Base64(header);
        // Lookup, verification and cache fill for one key happen under one lock, so concurrent
        // requests with the same header do not authenticate twice.
        synchronized (AccountAuthCache.lockFor(cacheKey)) {
            AccountAuthCache.CacheEntry cacheEntry =
                AccountAuthCache.getSessionEntry(cacheKey,
                    accountLookup(controller));
            Account account = cacheEntry != null ? cacheEntry.getAccount() : null;
            // The initial admin is evicted and treated as a miss, so every one of its requests
            // runs the full check.
            if (account != null
                && InitialAdminPassword.isInitialAdminAccount(account))
            {
                // the initial admin never gets a cached login
                AccountAuthCache.invalidateSessionEntry(cacheKey);
                account = null;
            }
            // A valid cached admin login from a client outside the admin IP list gets a negative
            // verdict. The cache entry itself is left in place.
            if (account != null && account.isValid()
                && !checkAdminIp(controller, request, account))
            {
                storeSessionAccount(request, null);
                return null;
            }
            if (account != null && account.isValid()) {
                storeSessionAccount(request, account);
                // A cache entry remembers whether the login used a token
                if (cacheEntry.hasTokenId()) {
                    markTokenAuth(request);
                } else {
                    // On a cache hit the admin-password use is marked but not logged; the warning
                    // log is written only on the full path below.
                    checkAdminPasswordAllowed(request, account);
                }
                LoginAuditor.getInstance().logSessionReplayCheck(controller,
                    request, account, "Basic auth", cacheKey);
                return account;
            }

            // no session cache hit: full authentication with the generation
            // read before it
            long generation = AccountAuthCache.getGeneration();
            // On a miss the header is decoded and checked by SecurityManager.authenticate in
            // authenticateBasicHeader.
            Account basicAccount = authenticateBasicHeader(controller, request);

            if (basicAccount != null) {
                // Read after the full check, so a token mark set during it goes into the entry and
                // is replayed by later cache hits.
                boolean tokenAttr = hasTokenAttribute(request);
                // The initial admin gets a null entry, so nothing is cached for it. Other accounts
                // get a validated entry built from the password part of the header.
                AccountAuthCache.putSessionEntry(cacheKey,
                    InitialAdminPassword.isInitialAdminAccount(basicAccount)
                        ? null
                        : AccountAuthCache.createValidatedEntry(basicAccount,
                            WebAuth.extractBasicPassword(header),
                            id -> WebAuth.findToken(controller, id), tokenAttr),
                    generation);
                storeSessionAccount(request, basicAccount);
                if (tokenAttr) {
                    markTokenAuth(request);
                } else if (WebAuth.checkAdminPasswordAllowed(request, basicAccount)) {
                    WebAuth.logAdminPasswordUse(basicAccount, "Basic auth", request);
                }
                LoginAuditor.getInstance().logSessionReplayCheck(controller,
                    request, basicAccount, "Basic auth", cacheKey);
            } else {
                // A failed full check evicts any entry held for this header.
                AccountAuthCache.invalidateSessionEntry(cacheKey);
            }
            return basicAccount;
        }
    }

    /** Checks a cached login against the configured admin IP list. */
    static boolean checkAdminIp(Controller controller,
        HttpServletRequest request, Account account)
    {
        // Reads the admin IP list from the server configuration for this controller.
        return checkAdminIpList(
            ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST.getValue(controller),
            request, account);
    }

    static boolean checkAdminIpList(String ipList, HttpServletRequest request,
        Account account)
    {
        // Refuses only accounts with AdminPermission. A blank list allows everyone, and so does a
        // client address that AuthFilter3 finds in the list.
        if (StringUtils.isBlank(ipList)
            || !account.hasPermission(AdminPermission.INSTANCE)
            || AuthFilter3.isAllowedAddress(ipList, request))
        {
            return true;
        }
        LOG.warning(account.getUsername()
            + ": Cached admin login refused from "
            + ServletUtils.getClientIp(request)
            + ", client not in '"
            + ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST.getConfigKey()
            + "'. " + request.getRequestURI());
        return false;
    }

    private static Account authenticateBasicHeader(Controller controller,
        HttpServletRequest request)
    {
        String header = request.getHeader("Authorization");
        if (StringUtils.isBlank(header) || !header.startsWith("Basic ")) {
            return null;
        }

        Account account = null;
        boolean setRequest = false;
        try {
            // The charset is given by name. The resulting checked exception can only reach the
            // generic catch below.
            String decoded = new String(
                Base64.decode(header.substring(6)), "UTF-8");
            int indexOf = decoded.indexOf(':');
            // A value without a colon returns null without storing a verdict.
            if (indexOf < 0) {
                return null;
            }
            String username = decoded.substring(0, indexOf);
            // The password is everything after the first colon, so it may contain colons itself.
            char[] password = decoded.substring(indexOf + 1).toCharArray();
            // The request is set only when none is held, and finally resets it only in that case,
            // so an outer caller's request survives.
            if (currentRequest.get() == null) {
                currentRequest.set(request);
                setRequest = true;
            }

            // A blank username or empty password leaves account null and stores no verdict, so
            // authenticate2 still tries the other methods.
            if (StringUtils.isNotBlank(username) && password != null
                && password.length > 0)
            {
                markPasswordChangeIfRequested(request);
                account = controller.getSecurityManager().authenticate(username,
                    password);
                LoginUtil.clear(password);
                if (account == null) {
                    // A failed check is turned into an exception so the catch below stores the
                    // negative verdict.
                    throw new SecurityException("Invalid credentials");
                }
            }

            if (account != null) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Basic auth: " + username + " from "
                        + request.getRemoteAddr() + " successful");
                }
                storeSessionAccount(request, account);
            }
        } catch (InitialAdminPassword.PasswordChangeRequiredException passwordChangeRequired) {
            // Marks the refusal for isPasswordChangeRefused and stores a negative verdict.
            markPasswordChangeRefused(request);
            storeSessionAccount(request, null);
            return null;
        } catch (IllegalArgumentException | SecurityException e) {
            LOG.fine("Basic access authentication failed: " + e);
            // Malformed Base64 or rejected credentials store a negative verdict, which stops
            // fallbacks in authenticate2.
            storeSessionAccount(request, null);
            return null;
        } catch (Exception e) {
            // Unexpected errors store no verdict, so the remaining methods are still tried.
            LOG.log(Level.WARNING, "Unable to check basic authorization "
                + "header: " + e, e);
            return null;
        } finally {
            if (setRequest) {
                currentRequest.set(null);
            }
        }
        return account;
    }

    private static Account authenticateParameters(Controller controller,
        HttpServletRequest request)
    {
        String username = request.getParameter("Username");
        String passwordObf = request.getParameter("PasswordOBF");
        char[] password = Util.toCharArray(request.getParameter("Password"));
        if (password == null) {
            password = LoginUtil.deobfuscate(passwordObf);
        }
        // Missing credentials return null without logging and without a verdict.
        if (StringUtils.isBlank(username) || password == null
            || password.length == 0)
        {
            return null;
        }

        boolean setRequest = false;
        Account account = null;
        // Same ownership rule as in authenticateBasicHeader: set only when empty and reset in
        // finally.
        if (currentRequest.get() == null) {
            currentRequest.set(request);
            setRequest = true;
        }
        try {
            // No verdict is stored here; authenticate2 stores the returned account if it is valid.
            markPasswordChangeIfRequested(request);
            account = controller.getSecurityManager().authenticate(username,
                password);
            LoginUtil.clear(password);
            if (account != null) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Param auth: " + username + " from "
                        + request.getRemoteAddr() + " successful");
                }
                LoginAuditor.getInstance().logSessionReplayCheck(controller,
                    request, account, "username/password parameter", username);
            }
        } catch (InitialAdminPassword.PasswordChangeRequiredException passwordChangeRequired) {
            // The refusal mark lets callers answer with sendPasswordChangeRequired rather than a
            // plain 401.
            markPasswordChangeRefused(request);
            account = null;
            LoginUtil.clear(password);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unable to check parameter "
                + "authorization: " + e, e);
            account = null;
            LoginUtil.clear(password);
        } finally {
            if (setRequest) {
                currentRequest.set(null);
            }
        }
        // Admin logins on API paths get the admin-password warning. Every other outcome, including
        // a failed login, logs the parameter-deprecation warning.
        if (account != null && checkAdminPasswordAllowed(request, account)) {
            logAdminPasswordUse(account, "username/password parameter", request);
        } else {
            // Deprecated
            LOG.warning(
                "INT-1687 Deprecated: Parameter-based authentication used by "
                    + username + " from " + request.getRemoteAddr() + " on "
                    + request.getRequestURI() + ". Use a token instead.");
        }
        return account;

    }

    static Account authenticateToken(Controller controller,
        HttpServletRequest request)
    {
        String token = null;
        // A serviceURL header naming a known server other than this one switches to the
        // federatedToken parameter. An unknown URL, or this server's own URL, falls through to the
        // normal sources.
        if (request.getHeader("serviceURL") != null) {
            String serviceUrl = request.getHeader("serviceURL");
            ServerInfo info = null;
            if (StringUtils.isNotBlank(serviceUrl)) {
                String normalizedUrl =
                    FederationManager.normalizeUrl(serviceUrl);
                info = DAOProvider.getInstance(controller).getServerInfoDAO()
                    .findByAddress(normalizedUrl);
            }

            if (info != null && !info.equals(PowerFolderServerPlugin
                .getInstance(controller).getServerInfo()))
            {
                // request for another known server: take the federated token
                token = request.getParameter("federatedToken");
            }
        }

        // Sources are tried in order: federatedToken, Token parameter, Token header, Authorization
        // header, PasswordOBF header. The first non-blank one wins.
        if (StringUtils.isBlank(token)) {
            token = request.getParameter("Token");
            if (StringUtils.isNotBlank(token)) {
                // Thumbnail requests with a token parameter are logged at
                // debug level only
                boolean thumbnailRequest = request.getRequestURI() != null
                    && request.getRequestURI().contains("/thumb/") &&
                    ServletUtils.isSameOriginRequest(request);
                Level logLevel = thumbnailRequest ? Level.FINE : Level.WARNING;
                if (LOG.isLoggable(logLevel)) {
                    LOG.log(logLevel, "INT-1687 Deprecated: Token passed as URL parameter "
                        + "from " + request.getRemoteAddr()
                        + " on " + request.getRequestURI() + ". Use Authorization header instead.");
                }
            }
        }

        if (StringUtils.isBlank(token)) {
            token = request.getHeader("Token");
        }

        if (StringUtils.isBlank(token)) {
            token = request.getHeader("Authorization");
            // "Bearer abc" becomes "abc". Any other Authorization value, including a Basic header,
            // is kept unchanged and tried as a token.
            if (StringUtils.isNotBlank(token) && token.startsWith("Bearer")) {
                token = token.replace("Bearer", "");
                token = token.trim();
            }
        }

        if (StringUtils.isBlank(token)) {
            token = request.getHeader("PasswordOBF");
        }

        if (StringUtils.isBlank(token)) {
            return null;
        }

        Account account;
        try {
            // Remove any session account (if exists) for this thread.
            WebAuth.setSessionAccount((Account) null, request);
            // Cache key derived from the token
            String tokenKey = AccountAuthCache.sha256Base64(token);
            synchronized (AccountAuthCache.lockFor(tokenKey)) {
                AccountAuthCache.CacheEntry cacheEntry =
                    AccountAuthCache.getTokenEntry(tokenKey,
                        accountLookup(controller));
                account = cacheEntry != null ? cacheEntry.getAccount() : null;
                // A cached admin login from outside the admin IP list is refused, and the thread
                // state is cleared.
                if (account != null
                    && !checkAdminIp(controller, request, account))
                {
                    WebAuth.clearSessionAccount();
                    return null;
                }
                if (account == null) {
                    // no cache hit: full authentication with the
                    // generation read before it
                    long generation = AccountAuthCache.getGeneration();
                    account = controller.getSecurityManager().authenticate(token);
                    // A failed check passes null to putTokenEntry together with the generation
                    // read before the check.
                    AccountAuthCache.putTokenEntry(tokenKey,
                        account != null
                            ? AccountAuthCache.createTokenEntry(account, token,
                                WebAuth.findToken(controller, token))
                            : null,
                        generation);
                }
            }
            if (account != null) {
                // A success sets the thread-local account, the request verdict and the token flag,
                // which markTokenAuth also copies to an existing session.
                WebAuth.setSessionAccount(account, request);
                storeSessionAccount(request, account);
                markTokenAuth(request);
                LoginAuditor.getInstance().logSessionReplayCheck(controller,
                    request, account, "token", tokenKey);
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Token auth: " + account.getUsername() + " from "
                        + request.getRemoteAddr() + " successful");
                }
            } else {
                WebAuth.clearSessionAccount();
            }
        } catch (SecurityException e) {
            // Logged without stack trace
            LOG.log(Level.FINE, e.getClass().getSimpleName() + ": "
                + e.getMessage());
            account = null;
            WebAuth.clearSessionAccount();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Check of token failed: " + e, e);
            account = null;
            WebAuth.clearSessionAccount();
        }
        return account;

    }

    public static Account authenticateTokenString(Controller controller,
        String token)
    {
        // Reject.ifBlank rejects null or blank input before anything else runs.
        Reject.ifBlank(token, "String is blank");
        Account account;
        try {
            // No cache, request attributes or thread locals are touched; this only asks the
            // security manager.
            account = controller.getSecurityManager().authenticate(token);
            if (account != null && LOG.isLoggable(Level.FINE)) {
                LOG.fine("Token auth: " + account.getUsername() + " successful");
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Check of token failed: " + e, e);
            account = null;
        }
        return account;

    }

    public static Account authenticateShibboleth(Controller controller,
        HttpServletRequest request)
    {
        try {
            // SamlLoginSource reads the login from the request's SAML attributes.
            Account account =
                new SamlLoginSource(controller).loginFromRequest(request);
            // Shibboleth login is skipped when two-factor authentication is
            // required.
            if (account != null
                && TotpUtils.isMfaRequired(controller, account)) {
                LOG.fine(request.getRequestURI() + ": " + account.getUsername()
                    + ": Shibboleth attributes ignored, two-factor "
                    + "authentication required.");
                return null;
            }
            if (account != null) {
                LoginAuditor.getInstance().logSessionReplayCheck(controller,
                    request, account, "shibboleth", account.getOID());
            }
            return account;
        } catch (SecurityException e) {
            LOG.fine(request.getRequestURI() + ": Shibboleth login refused. "
                + e.getMessage());
        }
        return null;
    }

    public static String describeRequester() {
        String description;
        try {
            Member member = ServiceRegistry.getCurrentMember();

            // The current request takes precedence over a client member. Example result: "web
            // (<remote address>) to uri /files".
            if (WebAuth.getCurrentRequest() != null) {
                description = (ServletUtils.isMobile(WebAuth.getCurrentRequest())
                    ? "mobile " : "web ")
                    + "("
                    + WebAuth.getCurrentRequest().getRemoteAddr()
                    + ")"
                    + " to uri "
                    + WebAuth.getCurrentRequest().getRequestURI();
            } else if (member != null) {
                description = "client " + member.getNick()
                    + "/" + member.getReconnectAddress();
            } else {
                // Empty when neither a request nor a member is known, so callers can append the
                // result unconditionally.
                description = "";
            }
        } catch (Exception e) {
            // Any failure while building the text becomes "unknown " plus the exception message
            // instead of propagating.
            description = "unknown " + e.getMessage();
        }
        return description;
    }
}
