/*
 * Serves the web login endpoint: each GET or POST runs through a fixed chain of steps in
 * handleLogin, and the first step that answers the request ends it. The steps cover an app version
 * gate, a SAML login parked at its TOTP step, switching accounts, federated redirects, an admin
 * acting as another user and back, token, SAML and password logins, and, if nothing answers, the
 * rendered login page. Every successful path meets in completeLogin. It rewrites the HTTP session
 * (markers, CSRF token, skin) and then either redirects a browser or writes a JSON account record
 * for apps and clients. State between requests lives only in session attributes such as the
 * parked-TOTP keys and the login-as markers.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.ActivityService;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.pro.loader.LicenseLimits;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountExpiredException;
import de.prinonor.powerfolder.security.AccountNotActiveException;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.account.AccountContextRunnable;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.account.InitialAdminPassword;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.account.auth.AuthBackendSelector;
import de.prinonor.powerfolder.server.account.auth.FederationSupport;
import de.prinonor.powerfolder.server.account.auth.SamlLoginSource;
import de.prinonor.powerfolder.server.federation.FederationDirectory;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.shop.CustomerDAO;
import de.prinonor.powerfolder.server.shop.InvoiceDao;
import de.prinonor.powerfolder.server.shop.stripe.ShopAvailability;
import de.prinonor.powerfolder.server.util.AccountDetailsUtils;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.account.PasswordChangePages;
import de.prinonor.powerfolder.server.web.account.TotpUtils;
import de.prinonor.powerfolder.server.web.core.BaseServlet;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.server.web.handler.config.AuthenticationMessagesHandler;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * All fields declared here are static constants; anything that must outlive one request is kept in
 * the HTTP session or the request attributes.
 */
public class LoginServlet extends BaseServlet {

    /** Cookie to remember username for next login */
    private static final String LAST_USERNAME_COOKIE = "lastUsername";
    /**
     * Name of the cookie that carries the keep-logged-in token; the same literal "token" is read
     * back by authenticateToken and handleTokenLogin, and clearTokenCookie expires it.
     */
    public static final String TOKEN = "token";
    /**
     * Velocity template merged by renderLoginPage for every rendered login form, including the
     * TOTP-only form of a parked SAML login.
     */
    private static final String LOGIN_TEMPLATE =
            "web-resources/templates/picasso/pages/extern/login.vm";
    /**
     * Request parameter holding the OID of the account an admin wants to act as;
     * isLoginRequestAllowed also uses it to keep such requests away from the federated redirect.
     */
    private static final String LOGIN_AS = "loginAs";
    /**
     * Request parameter that asks handleBackToAdmin to restore the masked admin's own login.
     */
    private static final String BACK_TO_ADMIN = "backToAdmin";
    /**
     * Relative path passed to getURL or ServerInfo.getURL whenever a login lands on the admin
     * dashboard.
     */
    private static final String ADMIN_DASHBOARD_PATH = "admin/dashboard";
    /* Session keys used while a SAML browser login is parked at the TOTP
       step. */
    private static final String SAML_TOTP_ACCOUNT = "LoginServlet.samlTotpAccount";
    /**
     * Holds a Long of System.currentTimeMillis() taken when the login got parked;
     * handleSamlTotpStep compares it against TOTP_WINDOW_MILLIS.
     */
    private static final String SAML_TOTP_SINCE = "LoginServlet.samlTotpSince";
    /**
     * The parked request URI decides later whether the finished login redirects with a token
     * (browser/app URIs) or runs the full web login.
     */
    private static final String SAML_TOTP_URI = "LoginServlet.samlTotpURI";
    /**
     * Node id and (next key) node nick of the requesting client; both must be non-blank for
     * handleSamlTotpStep to set the current member again.
     */
    private static final String SAML_TOTP_NODE_ID = "LoginServlet.samlTotpNodeID";
    private static final String SAML_TOTP_NODE_NICK = "LoginServlet.samlTotpNodeNick";
    /**
     * The client's token consume URL; redirectWithToken only uses it when isLocalhostURL accepts
     * it.
     */
    private static final String SAML_TOTP_CONSUME_URL = "LoginServlet.samlTotpConsumeURL";
    /**
     * Used as a request attribute, not a session key: showTotpPrompt sets it and renderLoginPage
     * reads it to switch the form to code-only mode.
     */
    private static final String SAML_TOTP_USERNAME = "LoginServlet.samlTotpUsername";
    /* Request parameter the SAML TOTP page submits when the user wants to
       start over. */
    static final String SAML_TOTP_CANCEL = "samlTotpCancel";
    /* Set on the redirect to the login page when a parked SAML login expired
       or got locked, so the login page can show the expired-login message. */
    static final String SAML_TOTP_EXPIRED = "samlTotpExpired";
    /** HTTP 410 - the aborted SAML login has expired, log in again */
    static final int HTTP_GONE = 410;
    /**
     * How long a SAML login parked at the TOTP step may wait for its code.
     */
    private static final long TOTP_WINDOW_MILLIS = 5 * 60 * 1000L;
    /**
     * Second-factor session markers, mapped to the {@code loginAs*} session
     * key they are kept under during a login-as.
     */
    private static final Map<String, String> LOGIN_AS_ATTRIBUTES = Map.of(
            "AuthFilter.secondFactor", "AuthFilter.loginAsAdminSecondFactor",
            "AuthFilter.codeChecked", "AuthFilter.loginAsAdminCodeChecked",
            "pf.auth.token", "AuthFilter.loginAsAdminTokenAuth"
    );


    /**
     * Only hands the controller to BaseServlet; the servlet keeps no state of its own.
     */
    public LoginServlet(Controller controller) {
        super(controller);
    }

    /**
     * Posts run the same chain as gets, and every step reads its input through getParameter, so
     * form fields and query parameters work alike.
     */
    protected void doPost(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        doGet(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response) throws IOException {
        // Taken before any step so the duration logged in the finally block covers the whole
        // chain, including requests that end in an exception.
        long start = System.nanoTime();
        try {
            handleLogin(request, response);
        } finally {
            logLoginRequest(request, response, start);
        }
    }

    /**
     * The regular login path. Each step answers whether it handled this
     * request and the first one to answer wins.
     */
    private void handleLogin(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        ServletUtils.traceRequest(request);
        // A redirect to the unsupported-browser page stops the chain before any login work.
        if (!checkBrowserSupported(request, response)) {
            return;
        }
        if (!checkAppVersion(request, response)) {
            return;
        }
        // Runs before every login step so that a login parked at the TOTP step is either continued
        // or dropped before some other step could log someone in on the same session.
        if (handleSamlTotpStep(request, response)) {
            return;
        }
        // Runs before the token and password steps so a session that belongs to a different
        // account is thrown away rather than reused for the requested username.
        if (handleUsernameMismatch(request, response)) {
            return;
        }
        // isFederatedLogin needs both federation config flags; only then may the login get
        // redirected to another server.
        if (isFederatedLogin() && handleFederatedLogin(request, response)) {
            return;
        }
        if (handleLoginAs(request, response)) {
            return;
        }
        if (handleBackToAdmin(request, response)) {
            return;
        }
        // A shibboleth browser/app request which already carries a token.
        if (isShibbolethRequest(request) && hasTokenParameter(request)) {
            // Answers with the plain closing text and nothing else: no session markers are written
            // on this path.
            writeLoginSuccess(response);
            return;
        }
        // Order matters from here: a valid token wins over SAML, and SAML wins over the password
        // form.
        if (handleTokenLogin(request, response)) {
            return;
        }
        // With SAML enabled and no Username parameter this step always answers, either with a SAML
        // login or with the login page, so the password step below is not reached.
        if (handleShibbolethLogin(request, response)) {
            return;
        }
        // A failed password login returns false after setting an error status, so the login page
        // below is rendered with that status for the template to show.
        if (handlePasswordLogin(request, response)) {
            return;
        }
        renderLoginPage(request, response);
    }

    /**
     * Logs how the whole login request went, in fine and with the final
     * status. Requests with an error status are marked FAILED.
     */
    private void logLoginRequest(HttpServletRequest request, HttpServletResponse response, long start) {
        // Nanoseconds to whole milliseconds, e.g. 2_500_000 ns gives 2 ms.
        long millis = (System.nanoTime() - start) / 1_000_000L;
        int status = response.getStatus();
        // Any status of 400 or above counts as failed, e.g. 401 for a wrong password; a 302
        // redirect after success is logged as handled.
        boolean failed = status >= HttpServletResponse.SC_BAD_REQUEST;
        String username = request.getParameter("Username");
        // A missing or blank Username leaves the user part out of the log line entirely.
        String user = username == null || username.trim().isEmpty()
                ? "" : " user='" + username.trim() + "'";
        String remote = request.getRemoteAddr();
        if (failed) {
            logFine("Login request from " + remote + user + " FAILED with status "
                    + status + " in " + millis + "ms (the rejecting step logged the reason just above).");
        } else {
            logFine("Login request from " + remote + user + " handled in " + millis
                    + "ms (status " + status + ").");
        }
    }

    /**
     * Finishes an already established login with a plain closing response.
     */
    private void writeLoginSuccess(HttpServletResponse response) throws IOException {
        // Plain text only; used for SAML browser/app URIs that already carry a Token parameter,
        // where the client needs no session or redirect.
        response.getWriter().println("Login successful. You may close this browser window now.");
    }

    /**
     * Checks the minimum App version before any login work.
     *
     * @return false when the App is too old and the connection got closed
     */
    private boolean checkAppVersion(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Only app requests are version checked; browsers and other clients always pass.
        if (!ServletUtils.isAppRequest(request)) {
            return true;
        }
        // Without a configured minimum version no app is refused.
        if (!ConfigurationEntry.NET_VERSION_MINIMUM.hasNonBlankValue(getController())) {
            return true;
        }
        String minimum = ConfigurationEntry.NET_VERSION_MINIMUM
                .getValue(getController());
        String remote = ServletUtils.getAppVersion(request);
        // A missing version passes here, and a blank one passes too because of the isNotBlank
        // check below.
        if (remote == null) {
            // No version reported - nothing to compare.
            return true;
        }
        // When Util.compareVersions(minimum, remote) is true the app is refused with 412 and the
        // reason text, and the chain stops.
        if (StringUtils.isNotBlank(remote) && Util.compareVersions(minimum, remote)) {
            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,
                    "Version of App too old. Minimum required version: " + minimum);
            if (isFine()) {
                logFine(request.getRemoteAddr()
                        + ": Closing connection to Android App. Version too old."
                        + " Required version: " + minimum + ", remote version: "
                        + remote);
            }
            return false;
        }
        return true;
    }

    /**
     * Passes the same flag as both passedCodeCheck and mustCheckCode and no masking admin, e.g. a
     * password login with TOTP gives true, true, null.
     */
    private void loginWithReason(HttpServletRequest request,
                                 HttpServletResponse response, Account account,
                                 boolean keepLoggedIn, String serializedToken,
                                 boolean isUsing2FactorAuth) throws IOException
    {
        completeLogin(request, response, account, keepLoggedIn, serializedToken,
                isUsing2FactorAuth, isUsing2FactorAuth, null);
    }

    /**
     * Writes the expiry of the token, read from the token record: the
     * absolute instant in epoch milliseconds and the remaining validity in
     * seconds.
     */
    private void writeTokenInfo(org.json.JSONWriter json, String serializedToken)
            throws org.json.JSONException {
        // A token string without an id yields null here and nothing is written.
        String id = Token.extractId(serializedToken);
        Token token = id != null
                ? getDAOProvider().getTokenDAO().getById(id) : null;
        // Tokens without a record or without an expiry leave both keys out, so JSON clients must
        // cope with their absence.
        if (token == null || token.getValidTo() == null) {
            return;
        }
        long validTo = token.getValidTo().getTime();
        json.key("tokenValidTo").value(validTo);
        // Remaining seconds are clamped at zero, e.g. validTo 90,000 ms ahead gives 90, a past
        // validTo gives 0.
        json.key("tokenValiditySeconds").value(
                Math.max(0, (validTo - System.currentTimeMillis()) / 1000));
    }

    /**
     * Marks the second factor as passed when it was passed or checked, or
     * when the account has none set up. Marks the code check when it was
     * checked.
     */
    static void markSecondFactor(
            HttpSession session, Account account, boolean mustCheckCode,
            boolean passed) {
        // Stores the account OID, not a flag, so later checks can compare the marker to a specific
        // account; an account without a TOTP token is marked even when both flags are false, since
        // it has no second factor to pass.
        if (mustCheckCode || passed || !account.hasTwoFactorAuthenticationToken()) {
            session.setAttribute("AuthFilter.secondFactor", account.getOID());
        }
        if (passed) {
            // codeChecked is only set when a code was actually verified, so it is stricter than
            // secondFactor.
            session.setAttribute("AuthFilter.codeChecked", account.getOID());
        }
    }

    /**
     * Marks the account as logged into this session.
     */
    static void storeLoginSession(
            HttpServletRequest request, HttpSession session, Account account,
            boolean passedCodeCheck, boolean mustCheckCode, AccountInfo realAdmin,
            Map<String, Object> passedAttributes) {
        // Written after completeLogin has cleared the old attributes, so these markers are the
        // only login state in the session.
        session.setAttribute("AuthFilter.authenticated", Boolean.TRUE);
        session.setAttribute("AuthFilter.user", account.createInfo());
        // The third and fourth arguments go in as markSecondFactor's mustCheckCode and passed, in
        // that order.
        markSecondFactor(session, account, passedCodeCheck, mustCheckCode);
        // A request that counts as token authenticated gets WebAuth.markTokenAuth applied again
        // after the session was rewritten.
        if (WebAuth.isTokenAuth(request)) {
            WebAuth.markTokenAuth(request);
        }
        // realAdmin is non-null only for a login-as; completeLogin then always builds
        // passedAttributes, so the forEach never sees null.
        if (realAdmin != null) {
            session.setAttribute("AuthFilter.loginAsAdmin", realAdmin);
            // Rebuild the markers collected when this login-as started.
            passedAttributes.forEach(session::setAttribute);
        }
    }

    /**
     * Re-marks a token authenticated request before a login-as.
     */
    static void clearLoginAsFlag(HttpServletRequest request) {
        // Called by handleLoginAs right before completeLogin, so only the token-auth marking of
        // the admin's request is carried over.
        if (WebAuth.isTokenAuth(request)) {
            WebAuth.markTokenAuth(request);
        }
    }

    /**
     * Re-marks the request as token authenticated when the masked admin's
     * session was token authenticated.
     */
    static void markTokenAuth(
            HttpServletRequest request, HttpSession session, AccountInfo realAdmin) {
        // Checks the login-as key mapped from "pf.auth.token", i.e.
        // AuthFilter.loginAsAdminTokenAuth, against the admin's OID.
        if (isSessionFor(session, realAdmin, "pf.auth.token")) {
            WebAuth.markTokenAuth(request);
        }
    }

    /**
     * Collects the second-factor markers of the session which belong to the
     * given admin, under their login-as keys.
     */
    static Map<String, Object> collectSecondFactorAttrs(HttpSession session, AccountInfo realAdmin) {
        // Result maps login-as keys to the admin's OID, ready for storeLoginSession to write back
        // after the cleanup.
        Map<String, Object> kept = new HashMap<>();
        LOGIN_AS_ATTRIBUTES.forEach((attribute, loginAsAttribute) -> {
            Object value = session.getAttribute(attribute);
            // A marker counts when it holds the admin's OID or Boolean.TRUE; either way the kept
            // value is the OID, e.g. codeChecked="A1" for admin A1 gives
            // loginAsAdminCodeChecked="A1", while a marker for another OID is dropped.
            if (realAdmin.getOID().equals(value) || Boolean.TRUE.equals(value)) {
                kept.put(loginAsAttribute, realAdmin.getOID());
            }
        });
        return kept;
    }

    /**
     * Whether the login-as key of the given marker holds the admin's id.
     */
    static boolean isSessionFor(
            HttpSession session, AccountInfo realAdmin, String auth) {
        // auth must be one of the three keys of LOGIN_AS_ATTRIBUTES; the check looks at the mapped
        // login-as key, not the marker itself.
        return realAdmin.getOID().equals(session.getAttribute(LOGIN_AS_ATTRIBUTES.get(auth)));
    }

    /**
     * The human-readable access reason for a completed login, for the audit
     * trail.
     */
    private static String describeLoginMethod(HttpServletRequest request, String serializedToken) {
        // Any Password or PasswordOBF parameter means "password login"; otherwise the Token
        // request attribute set by authenticateToken means "token login", else plain "login".
        String method = request.getParameter("Password") == null
                && request.getParameter("PasswordOBF") == null
                ? request.getAttribute("Token") != null ? "token login" : "login"
                : "password login";
        // The second argument is the caller's reason text rather than always a token, e.g. "login
        // (by shibboleth)" for a SAML login.
        return StringUtils.isNotBlank(serializedToken)
                ? method + " (" + serializedToken + ")" : method;
    }

    /**
     * Single place where every successful login ends: it resets the session, writes the login
     * markers and CSRF token, audits the login, and then answers with a redirect for browsers or a
     * JSON account record for JSON requests and the SAML client URI.
     */
    private void completeLogin(HttpServletRequest request,
        HttpServletResponse response, Account account, boolean keepLoggedIn,
        String serializedToken, boolean passedCodeCheck, boolean mustCheckCode,
        AccountInfo realAdmin)
        throws IOException
    {
        Reject.ifNull(account, "Illegal login, user not authenticated");

        // Creates a session when none exists, so everything below may use it.
        HttpSession session = request.getSession(true);

        // The markers the masking admin already passed are collected before
        // the session gets cleaned up and put back afterwards.
        Map<String, Object> passedAttributes =
                realAdmin != null ? collectSecondFactorAttrs(session, realAdmin) : null;

        // Clear stale attributes before any of the authenticated markers
        // below get written.
        if (session != null) {
            // The attribute names are copied first so the log can list what the cleanup removed.
            List<String> staleAttributes =
                    Collections.list(session.getAttributeNames());
            // clearSessionAttributes returns how many attributes it removed; more than zero marks
            // the session as stale.
            boolean hasStale = ServletUtils.clearSessionAttributes(session) > 0;
            // Clustered means more than one online cluster node.
            boolean clustered = PowerFolderServerPlugin.getInstance(getController())
                    .getClusterService().getOnlineNodes().size() > 1;
            if (hasStale) {
                logInfo("Post-login session cleanup for "
                        + account.getUsername() + " from " + request.getRemoteAddr()
                        + " cleared " + staleAttributes.size() + " lingering attribute(s): "
                        + staleAttributes + (clustered
                        ? " - clustered, so waiting 5s for cache propagation"
                                + " (this is the slow login; clean these up before authSuccess to avoid it)."
                        : "."));
            }
            // The five second wait only happens when both hold; an interrupt ends it early and the
            // login goes on.
            if (hasStale && clustered) {
                // Give the cluster cache time to propagate the cleanup.
                try {
                    Thread.sleep(5_000);
                } catch (InterruptedException e) {
                    // Just continue
                }
            }
        }

        if (isFine()) {
            logFine("User login: " + account + " from "
                + request.getRemoteAddr() + " session id: " + session.getId()
                + " mobile? " + ServletUtils.isMobile(request) + " "
                + (serializedToken != null ? serializedToken : ""));
        }

        // Only runs while the account has no language; the value is stored to the account, so the
        // detection happens once.
        if (StringUtils.isBlank(account.getLanguage())) {
            // Try detecting browser language
            String acceptLanguage = request.getHeader("Accept-Language");
            if (acceptLanguage != null) {
                // Takes the first Accept-Language entry and drops its region, e.g.
                // "de-DE,de;q=0.9" gives "de"; a language Translator does not support falls back
                // to "en".
                String language = acceptLanguage.split(",")[0];
                if (language != null && language.contains("-")) {
                    language = language.substring(0, language.indexOf("-"));
                }
                if (!Translator.isSupported(language)) {
                    language = "en";
                }
                account.setLanguage(language);
                logFine(account + ": Detected language (" + language + ") from browser");
                getDAOProvider().getAccountDAO().store(account);
            }
        }

        // Maybe calculate statistic, if missing.
        for (FolderInfo folderInfo : account.getFolders()) {
            Folder folder = folderInfo.getFolder(getController());
            if (folder != null) {
                if (folder.getStatistic().getTotalFilesCount() == 0) {
                    folder.getStatistic().scheduleCalculate();
                }
            }
        }

        // A fresh CSRF token per login; it goes into the JSON answer and is what handleBackToAdmin
        // compares against.
        String newCSRFToken = IdGenerator.makeId();
        session.setAttribute("AuthFilter.CSRFToken", newCSRFToken);
        storeLoginSession(request, session, account, passedCodeCheck, mustCheckCode,
                realAdmin, passedAttributes);
        // The access reason comes from describeLoginMethod, so the audit shows password, token or
        // plain login plus the caller's reason text.
        LoginAuditor.getInstance().logLogin(getController(), request, account,
                session.getId(), describeLoginMethod(request, serializedToken));

        // Login-as sessions and admin logins are passed to AuthFilter3.bindSession together with
        // the request.
        if (realAdmin != null || account.hasPermission(AdminPermission.INSTANCE)) {
            AuthFilter3.bindSession(session, request);
        }

        // Prepare activity cache async.
        warmupActivityCache(account);
        try {
            // Set account context
            WebAuth.clearSessionAccount();
            WebAuth.setSessionAccount(account, request);
            // An account skin wins; without one the default skin cookie is set, so a skin left
            // from an earlier user is replaced.
            String accountSkin = skinManager.getAccountSkin(account);
            if (StringUtils.isNotBlank(accountSkin)) {
                skinManager.setSkinCookie(response, accountSkin);
            } else {
                skinManager.setSkinCookie(response, skinManager.getDefaultSkin());
            }

            final String uri = request.getRequestURI();
            // Only the SAML client URI asks for the JSON answer with the shibboleth block, even
            // from a request that does not want JSON.
            final boolean requestedToken = uri.contains("/login/shibboleth/client");
            if (!ServletUtils.wantsJsonResponse(request)
                    && !requestedToken) {
                // We're a web browser or similar.
                // Sending the last username cookie, so we are
                // remembered in the web browser.
                // Valid for 10 days
                String id = account.getUsername();
                // The cookie holds the username, except for LDAP accounts whose username is not an
                // email while usernames are configured as emails; those get their first email,
                // e.g. LDAP user "user1" with emails ["u1@host"] gets "u1@host".
                if (!Util.isValidEmail(id) && ConfigurationEntry.SERVER_USERNAME_IS_EMAIL
                        .getValueBoolean(getController()) && account.getEmails().size() > 0) {
                    // only set this if its LDAP since for DB we have verified it!
                    if (account.authByLDAP()) {
                        id = account.getEmails().get(0);
                    }
                }
                Cookie cookie = ServletUtils.createCookie(getController(), LAST_USERNAME_COOKIE, id);
                // 86400 s times 10 equals 864,000 seconds, i.e. ten days.
                cookie.setMaxAge(86400 * 10);
                response.addCookie(cookie);

                ///////////////////////////////////////////////
                // Prepare & redirect
                //
                String originalURI = request.getParameter("originalURI");
			    if (StringUtils.isBlank(originalURI)) {
			        originalURI = (String) session.getAttribute("originalURI");
			    }
			    session.removeAttribute("originalURI");
			    // A complete URL is not allowed as original uri. If "originalURI" is complete, only use the relative path
			    if (StringUtils.isNotBlank(originalURI)) {
			    	try {
			    		URI uriObj = URI.create(originalURI);
			    		if (uriObj.isAbsolute()) {
			    			originalURI = uriObj.getRawPath();
			    		}
			    	} catch (IllegalArgumentException e) {
			    		logFine("Ignoring invalid original URI: " + originalURI);
			    		originalURI = null;
			    	}
			    }

                // Was the keepLoggedIn flag set?
                if (keepLoggedIn) {
                    SecurityService securityService = getService(SecurityService.class);
                    String keepToken = securityService.requestToken();

                    if (StringUtils.isNotBlank(keepToken)) {
                        // An absolute original URI gets the token as URL
                        // parameter, otherwise it is sent as cookie.
                        if (originalURI != null && request.getParameter("originalURI") != null && URI.create(request.getParameter("originalURI")).isAbsolute()) {
                        	originalURI += originalURI.contains("?")?"&":"?";
                            originalURI += "Token=" + keepToken;
                        } else {
                        	Cookie tokenCookie = ServletUtils.createCookie(getController(), TOKEN, keepToken);
                        	// The cookie lives exactly as long as the token, e.g. a token valid
                        	// for 7 more days gives a max age of 604,800 s; an expired one gives
                        	// 0.
                        	long expiry = Token.getValidTo(keepToken);
                        	tokenCookie.setMaxAge((int) Math.max(0, (expiry - System.currentTimeMillis()) / 1000));
                        	response.addCookie(tokenCookie);
                        	logFine("Keep logged in for " + account.getUsername());
                        }
                    }
                }

                // Targets pointing at the log dashboard or admin log are dropped, so the login
                // falls through to the default destinations.
                if (originalURI != null && (originalURI.contains("logdashboard") || originalURI.contains("admin/log"))) {
                    originalURI = null;
                }

                // Only used when redirecting to the account's home server; the local fallback goes
                // to "/files".
                String defaultTargetURI = ConfigurationServerEntry.WEB_INDEX_URI
                    .getValue(getController());

                // Check overdue invoices
                if (checkDueInvoices(account, response)) return;

				// call server + original uri
                boolean redirectToCorrectServer = account.getServer() != null
                        && !Objects.equals(getService(ClusterService.class)
                        .getServerInfo().getWebUrl(),
                        account.getServer().getWebUrl());



                if (redirectToCorrectServer) {
                    if (StringUtils.isNotBlank(account.getServer().getWebUrl())) {
                        String url;
                        ServerInfo server = account.getServer();
                        // Target on the home server: an original URI that starts with "http" is
                        // used as it stands, a relative one is resolved on that server, else the
                        // admin dashboard or the configured index URI.
                        if (StringUtils.isNotBlank(originalURI)) {
                            url = originalURI.startsWith("http") ? originalURI : server.getURL(originalURI);
                        } else if (shouldShowAdminDashboard(account)) {
                            url = server.getURL(ADMIN_DASHBOARD_PATH);
                        } else {
                            url = server.getURL(defaultTargetURI);
                        }
                        logFine("Redirecting web login for " + account + " to server "
                                + account.getServer().getName() + ": " + url);
                        response.sendRedirect(url);
                        return;
                    } else {
                        // A home server without web URL cannot be reached, so after logging the
                        // login continues with the local redirects below.
                        logSevere("Unable to redirect user (" + account.getUsername() + ") "
                                + "to correct server: " + account.getServer());
                    }
                }

                // Send to original target
                if (StringUtils.isNotBlank(originalURI)) {

                    logFine("Redirecting to original requestURI: " + originalURI);
                }
                // "/" counts as no target, so such logins take the default destinations.
                if (StringUtils.isNotEmpty(originalURI) && !"/".equals(originalURI)) {
                    // && binds tighter than ||: a relative-looking target without leading "/" on a
                    // SAML URI, or any target containing "oauth", goes to getURL without
                    // encodeUri.
                    if (request.getRequestURI().contains("/login/shibboleth") && !originalURI.startsWith("/")
                            || originalURI.contains("oauth")) {
                        response.sendRedirect(getURL(originalURI));
                    } else {
                        // An absolute http target is redirected to as it stands only when
                        // WDNAS_CLIENT is on, the web client port is non-zero and the target
                        // contains that port's text.
                        if (URI.create(originalURI).isAbsolute() && originalURI.startsWith("http")) {
                            // WDNAS here we go!
                            if (ConfigurationEntry.WDNAS_CLIENT.getValueBoolean(getController())) {
                                int port = ConfigurationEntry.WEB_CLIENT_PORT.getValueInt(getController());
                                if (port != 0 && originalURI.contains(ConfigurationEntry.WEB_CLIENT_PORT.getValue(getController()))) {
                                    response.sendRedirect(originalURI);
                                    return;
                                }
                            }
                        }
						// 'default||ordinary'
                        response.sendRedirect(getURL(encodeUri(originalURI)));
                    }
                } else if (TotpUtils.needsTwoFactorEnrollment(getController(), account)) {
                    response.sendRedirect(getURL("/myaccount?mfaRequired=true"));
                } else if (isNearStorageLimit(account)) {
                    // Inform the subscriber his storage is nearly full
                    response.sendRedirect(getURL("/myaccount?storageWarning=true"));
                } else if (TotpUtils.adminEnrollmentRequired(getController(), account)) {
                    response.sendRedirect(getURL(ADMIN_DASHBOARD_PATH + "?adminMFAWarning=true"));
                } else if (shouldShowAdminDashboard(account)) {
                    response.sendRedirect(getURL(ADMIN_DASHBOARD_PATH));
                } else {
                    response.sendRedirect(getURL("/files"));
                }
            } else {
                // JSON branch for apps, clients and the SAML client URI: disables caching and
                // writes the account record instead of redirecting.
                ServletUtils.disableCaching(response);
                try {
                    JSONWriter json = new JSONWriter(response.getWriter());
                    json.object();
                    json.key("jsessionid").value(
                            session.getId());
                    // serverURL is only written when the home server has a non-blank web URL, so
                    // clients can switch servers.
                    if (account.getServer() != null
                            && StringUtils.isNotBlank(account.getServer().getWebUrl())) {
                        String serverURL = account.getServer().getWebUrl();
                        json.key("serverURL")
                                .value(serverURL);
                    }
                    json.key("version").value("30.0.103");
                    json.key("account").object();
                    json.key("ID").value(
                            account.getOID());
                    json.key("username").value(
                            account.getUsername());
                    json.key("displayName").value(
                        account.getDisplayName());
                    // agreeToS tells the client whether the account still has to accept the terms
                    // of service.
                    AccountDetails ad = AccountDetailsUtils.collectDetails(getController(), account);
                    json.key("agreeToS")
                            .value(ad.needsToAgreeToS());
                    json.key("CSRFToken").value(
                            newCSRFToken);

					try {
						String theToken;
						// keepLoggedIn always gets a new token; otherwise the token that
						// authenticated this request is echoed back.
						if (keepLoggedIn) {
	                        // request new token, because keepLoggedIn was
	                        // requested
	                        theToken = getService(SecurityService.class)
	                            .requestToken();
	                    } else {
	                        // Return token if any
	                        theToken = (String) request.getAttribute("Token");
	                    }
						// Without any token a new one is requested anyway, so JSON answers carry a
						// token unless requestToken yields a blank one or fails.
						if (StringUtils
							.isBlank(theToken)) {
							// also request a token if none is present
							theToken = getService(SecurityService.class)
								.requestToken();
						}

						if (StringUtils
							.isNotBlank(theToken)) {
							json.key("token")
								.value(theToken);
							writeTokenInfo(json, theToken);
						}
						} catch (Exception e) {
						logWarning("Exception while generating token login for "
								+ account.getUsername() + ". " + e);
					}

                    json.endObject(); // account

                    // Adds the SAML session attributes read by SamlLoginSource for the client URI
                    // only.
                    if (requestedToken) {
                        SamlLoginSource shibbolethSource =
                                new SamlLoginSource(getController());
                        json.key("shibboleth").object();
                        json.key("sessionID").value(
                            shibbolethSource.getSessionId(request));
                        json.key("persistentID").value(
                                shibbolethSource.getPersistentId(request));
                        json.key("eppn").value(
                                shibbolethSource.getEppn(request));
                        json.key("email").value(
                                shibbolethSource.getEmail(request));
                       // also add a token
                        if (account.getPassword() != null && account.getPassword().startsWith("SHIBBOLETH-TOKEN:")) {
                            json.key("username")
                              .value(account.getUsername());

                            String theToken = account.getPassword().replace("SHIBBOLETH-TOKEN:", "");
                            json.key("token").value(theToken);
                       }
                        json.endObject(); // shibb
                    }

                    json.endObject(); // JSON root

                    // The node id comes from the nodeID parameter, else from the last URL segment
                    // of the client URI, decoded, e.g. "/login/shibboleth/client/AB%2B1" gives
                    // "AB+1"; a trailing slash gives an empty id, which recordDeviceConnect
                    // ignores.
                    String connectedNodeId = request.getParameter("nodeID");

                    // Take the node id from the end of the request URL if not given as parameter
                    if (StringUtils.isBlank(connectedNodeId) && requestedToken) {
                        int lastSlashIndex = uri.lastIndexOf('/');
                        if (lastSlashIndex > 0 && lastSlashIndex < (uri.length())) {
                            connectedNodeId = VelocityTools.URLDecode(uri.substring(lastSlashIndex + 1));
                        }
                    }

                    recordDeviceConnect(account, connectedNodeId);
                } catch (JSONException e) {
                    // JSON writing errors leave this method as IOException, the only type the
                    // servlet methods declare.
                    throw new IOException(e);
                }
            }
        } finally {
            // Always remove potentially set account context
            WebAuth.clearSessionAccount();
        }
    }

    /**
     * Returns true if the login was redirected as there are invoices that are due
     */
    private boolean checkDueInvoices(Account account, HttpServletResponse response) {
        // The check stops early with false unless the account may create organizations, the
        // organization admin restriction is on and the account is not a server admin.
        try {
            boolean hasOrgButNoAdmin = account.hasPermission(OrganizationCreatePermission.INSTANCE);
            boolean orgAdminCheck = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT.getValueBoolean(getController());
            boolean isAdmin = account.hasPermission(AdminPermission.INSTANCE);
            if (!hasOrgButNoAdmin || !orgAdminCheck || isAdmin) {
                return false;
            }
            // Without the shop, the DAOs or a customer record there is nothing to check, and the
            // login continues.
            if (!ShopAvailability.isAvailable(getController())) {
                return false;
            }
            InvoiceDao invoiceDAO = getDAOProvider().getInvoiceDAO();
            if (invoiceDAO == null) {
                return false;
            }
            CustomerDAO customerDAO = getDAOProvider().getCustomerDAO();
            if (customerDAO == null) {
                return false;
            }
            if (!customerDAO.hasCustomer(account)) {
                return false;
            }
            // Only a non-empty list of overdue invoices leads to the redirect to
            // "/myaccount?invoicesDue=true".
            List<?> invoices = invoiceDAO.findOverdueInvoices(
                    customerDAO.findCustomer(account).getId(), 0);
            if (invoices.isEmpty()) {
                logFine("No due invoices found for " + account.getUsername());
                return false;
            }
            logInfo(account + " has " + invoices.size() + " past due invoice(s).");
            response.sendRedirect("/myaccount?invoicesDue=true");
            return true;
        } catch (Exception e) {
            logSevere("Failed to check due invoices for " + account.getUsername() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Whether at least 90% of the OS subscription storage is used.
     */
    private boolean isNearStorageLimit(Account account) {
        // Percentage of the subscription storage in use, e.g. 9 of 10 units gives 90 and a
        // warning, 8.9 gives 89 and none; without details 0 divided by Double.MAX_VALUE gives 0.
        AccountDetails ad = AccountDetailsUtils.collectDetails(getController(), account);
        double used = ad == null ? 0 : ad.getSpaceUsed();
        double max = ad == null ? Double.MAX_VALUE : ad.getAccount().getOSSubscription().getStorageSize();
        // With a storage size of zero the double division gives Infinity for any usage (warning)
        // or NaN for zero usage (no warning).
        return used / max * 100 >= 90;
    }

    /** ASCII characters which are not percent-encoded. */
    private static final String URI_SAFE_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~!$&'()*+,;=:@/?";
    /**
     * Uppercase digits, so encoded octets read like "%2F", not "%2f".
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Percent-encodes every UTF-8 byte which is not one of the safe characters.
     * Already percent-encoded octets stay as they are.
     * @return the encoded original URI
     */
    static String encodeUri(String originalURI) {
        // Works on UTF-8 bytes, so a non-ASCII character becomes several octets, e.g. "/files/ä b"
        // gives "/files/%C3%A4%20b".
        byte[] bytes = originalURI.getBytes(StandardCharsets.UTF_8);
        StringBuilder builder = new StringBuilder(bytes.length + 16);
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255, e.g. byte -61 becomes 0xC3.
            int value = (bytes[i]) & 0xFF;

            // Do not encode '%' if written as '%hh' - a percent encoded octet (pct-encoded)
            if (value == '%' && i + 2 < bytes.length
                    && isHexDigit(bytes[i + 1])
                    && isHexDigit(bytes[i + 2])) {
                builder.append('%');
                continue;
            }

            // Bytes 0x80 and above are always encoded, so the indexOf lookup only ever sees ASCII
            // characters.
            if (value < 0x80 && URI_SAFE_CHARS.indexOf(value) >= 0) {
                builder.append((char) value);
            } else {
                // High nibble then low nibble, e.g. 0xC3 gives '%', 'C', '3'.
                builder.append('%')
                        .append(HEX_DIGITS[value >> 4])
                        .append(HEX_DIGITS[value & 0x0F]);
            }
        }
        return builder.toString();
    }

    /**
     * ASCII hex digits in either case, matching the octets a browser may already have encoded.
     */
    private static boolean isHexDigit(byte b) {
        return (b >= '0' && b <= '9') || (b >= 'a' && b <= 'f') || (b >= 'A' && b <= 'F');
    }


    /**
     * Server admins and organization creators always land on the dashboard; organization admins
     * only when the config entry enables it for them.
     */
    private boolean shouldShowAdminDashboard(Account account) {
        boolean adminDashboardRequred = account.hasPermission(AdminPermission.INSTANCE)
                || account.hasPermission(OrganizationCreatePermission.INSTANCE);
        boolean adminDashboardOptional = account.isAdminOfAnyOrganization()
                && ConfigurationServerEntry.WEB_DASHBOARD_ORG_ADMIN_ENABLED.getValueBoolean(getController());
        return adminDashboardRequred || adminDashboardOptional;
    }

    /**
     * Invalidates the session when the requested username is neither the
     * username nor one of the emails of the session account, and shows the
     * login page.
     *
     * @return true when the request got answered, the login page included
     */
    private boolean handleUsernameMismatch(HttpServletRequest request, HttpServletResponse response) {
        // Without a Username parameter or without a session account there is nothing to compare,
        // and the chain continues.
        String username = request.getParameter("Username");
        if (StringUtils.isBlank(username)) {
            return false;
        }
        Account account = getAccount();
        if (account == null) {
            return false;
        }
        // Compared case-insensitively against the username and every email, e.g. a session of
        // "a@host" with Username "A@HOST" matches and keeps the session.
        String requested = username.trim().toLowerCase();
        if (requested.equalsIgnoreCase(account.getUsername())) {
            return false;
        }
        for (String email : account.getEmails()) {
            if (requested.equalsIgnoreCase(email)) {
                return false;
            }
        }
        logInfo("Username mismatch: requested='" + username.trim() + "', current='"
                + account.getUsername() + "'. Invalidating session.");
        // getSession(false) leaves a missing session alone; an existing one is emptied,
        // invalidated and its token cookie expired before the page is shown.
        HttpSession session = request.getSession(false);
        if (session != null) {
            ServletUtils.clearSessionAttributes(session);
            session.invalidate();
        }
        WebAuth.setSessionAccount(null, request);
        clearTokenCookie(getController(), response);
        // renderLoginPage opens a new session and prefills the requested Username from the
        // parameter.
        renderLoginPage(request, response);
        return true;
    }

    /** Clears the token cookie. */
    public static void clearTokenCookie(Controller controller, HttpServletResponse response) {
        // An empty value with max age 0 makes the browser drop the cookie; it is built through the
        // same ServletUtils.createCookie as the cookie it replaces.
        Cookie tokenCookie = ServletUtils.createCookie(controller, TOKEN, "");
        tokenCookie.setMaxAge(0);
        response.addCookie(tokenCookie);
    }

    private boolean handleFederatedLogin(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        // Do not redirect a saml origin login
        if (request.getRequestURI().contains("/login/shibboleth/client")) {
            return false;
        }
        // The name comes from the Username parameter or, failing that, the lastUsername cookie.
        String requestedLogin = getLoginUsername(request);
        if (!isLoginRequestAllowed(request)) {
            return false;
        }
        return redirectFederated(requestedLogin, response);
    }

    private boolean redirectFederated(
            String requestedLogin, HttpServletResponse response) throws IOException {
        if (StringUtils.isBlank(requestedLogin)) {
            return false;
        }
        // Normalized before the directory lookup, e.g. " User@Host " becomes "user@host".
        requestedLogin = requestedLogin.toLowerCase().trim();
        FederationDirectory federationDirectory = new FederationDirectory(getController());
        ServerInfo server = federationDirectory.findServer(requestedLogin);
        // Only servers marked as federated service receive the redirect to their /login with the
        // encoded Username; any other result leaves the login here.
        if (server != null && server.isFederatedService()) {
            String targetURL = server.getWebUrl() + "/login?"
                    + "Username" + "=" + VelocityTools.URLEncode(requestedLogin);
            response.sendRedirect(targetURL);
            logInfo(requestedLogin + " redirected to " + targetURL);
            return true;
        }
        return false;
    }

    private boolean handleLoginAs(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        String loginAsOID = request.getParameter(LOGIN_AS);
        // Without loginAs, or when the caller is not an admin with server-admin folder access
        // enabled, or the target OID is unknown, the step passes and later steps run normally.
        if (loginAsOID == null) {
            return false;
        }
        boolean adminAllowed = hasPermission(AdminPermission.INSTANCE)
                && ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS
                .getValueBoolean(getController());
        if (!adminAllowed) {
            return false;
        }
        Account loginAsAccount = getDAOProvider().getAccountDAO().findByOid(loginAsOID);
        if (loginAsAccount == null) {
            return false;
        }
        // Acting as another server admin is refused outright with 403.
        if (loginAsAccount.hasPermission(AdminPermission.INSTANCE)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "Unable to login as different admin");
            return true;
        }
        Account loggedInAccount = getAccount();
        // Acting as a user needs a session-authenticated admin whose second factor
        // AuthFilter.isSecondFactorVerified accepts; a token-only request gets the 403 below.
        if (WebAuth.isAuthBySession(request)
                && AuthFilter.isSecondFactorVerified(request, loggedInAccount)) {
            ServerSecurityManager.instance(getController()).logSuccessfulLogin(
                    loginAsAccount, null, "LOGIN_AS");
            clearLoginAsFlag(request);
            // Runs with keepLoggedIn false and no verified code; the admin's info becomes
            // realAdmin, so the session keeps "AuthFilter.loginAsAdmin" for the way back.
            completeLogin(request, response, loginAsAccount, false,
                    "Login as user by admin " + loggedInAccount.getUsername(), false, false,
                    loggedInAccount != null ? loggedInAccount.createInfo() : null);
            return true;
        }
        logWarning(loggedInAccount.getUsername() + ": Login as "
                + loginAsAccount.getUsername() + " from "
                + request.getRemoteAddr()
                + " refused, session without TOTP code.");
        response.sendError(HttpServletResponse.SC_FORBIDDEN,
                "Log in again with your two-factor code");
        return true;
    }

    private boolean handleBackToAdmin(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        // Needs the parameter, an existing session, a masked admin in it and the authenticated
        // flag; if any is missing the step passes.
        if (request.getParameter(BACK_TO_ADMIN) == null) {
            return false;
        }
        HttpSession session = request.getSession(false);
        if (session == null) {
            return false;
        }
        AccountInfo realAccount = (AccountInfo) session.getAttribute("AuthFilter.loginAsAdmin");
        if (realAccount == null) {
            return false;
        }
        if (!Boolean.TRUE.equals(session.getAttribute("AuthFilter.authenticated"))) {
            return false;
        }
        String existingCSRFToken = (String) session.getAttribute("AuthFilter.CSRFToken");
        String requestedCSRFToken = request.getParameter("CSRFToken");
        // The CSRF token must match the one completeLogin stored, and a blank stored token never
        // matches.
        if (StringUtils.isBlank(existingCSRFToken) || !existingCSRFToken.equals(requestedCSRFToken)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid CSRF token");
            return true;
        }
        // The admin is read again from the DAO and must still hold AdminPermission before the
        // session gets switched back.
        Account realAdmin = getDAOProvider().getAccountDAO().findByOid(realAccount.getOID());
        if (realAdmin != null && realAdmin.hasPermission(AdminPermission.INSTANCE)) {
            ServerSecurityManager.instance(getController()).logSuccessfulLogin(
                    realAdmin, null, "LOGIN_AS_BACK");
            // The admin's own second-factor state comes from the login-as keys
            // collectSecondFactorAttrs saved, so it is not re-asked.
            boolean passedCodeCheck = isSessionFor(session, realAccount, "AuthFilter.secondFactor");
            boolean adminCodeChecked = isSessionFor(session, realAccount, "AuthFilter.codeChecked");
            markTokenAuth(request, session, realAccount);
            // realAdmin null ends the masking; the new CSRF token and markers replace those of the
            // masked session.
            completeLogin(request, response, realAdmin, false,
                    "Back as admin " + realAdmin.getUsername() + " from masked user session",
                    passedCodeCheck, adminCodeChecked, null);
            return true;
        }
        logWarning(realAccount.getDisplayName() + ": Unable to restore masked admin session, account not found or no longer admin");
        // The whole session is dropped and the browser sent to the base URL when the admin cannot
        // be restored.
        session.invalidate();
        response.sendRedirect(LinkBuilder.getBaseUrl(getController()));
        return true;
    }

    private boolean handleShibbolethLogin(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        // Suppress Shibboleth when manual login is used.
        if (request.getParameterMap().containsKey("Username")) {
            return false;
        }
        SamlLoginSource samlLoginSource = new SamlLoginSource(getController());
        if (!samlLoginSource.isEnabled()) {
            return false;
        }
        // Outside the SAML URIs this step just renders the login page, which then offers the SAML
        // option.
        if (request.getRequestURI().contains("/login/shibboleth")) {
            try {
                Account shibbolethAccount = samlLoginSource.loginFromRequest(request);
                if (shibbolethAccount != null) {
                    // A refused license has already been answered with 403 by
                    // checkLicenseAllowsLogin, so the step only reports the request as handled.
                    if (!checkLicenseAllowsLogin(request, response, shibbolethAccount)) {
                        return true;
                    }
                    // Client (nodeID + nodeNick) present? Set as current member.
                        String requesterNodeId = request.getParameter("nodeID");
                        if (StringUtils.isNotBlank(requesterNodeId)) {
                            String requesterNodeNick = request.getParameter("nodeNick");
                            if (StringUtils.isNotBlank(requesterNodeNick)) {
                            MemberInfo myInfo = new MemberInfo(requesterNodeNick, requesterNodeId, getController().getMySelf().getInfo().getNetworkId());
                            ServiceRegistry.setCurrentMember(myInfo.getNode(getController(), true));
                        }
                    }

                    String requestURI = request.getRequestURI();
                    boolean browserFlow = isShibbolethBrowserFlow(
                            requestURI, ServletUtils.wantsJsonResponse(request),
                            hasTokenParameter(request));
                    // Browser flows whose account needs TOTP get parked by startSamlTotp and end
                    // here.
                    if (browserFlow
                            && startSamlTotp(request, response, shibbolethAccount)) {
                        return true;
                    }
                    // JSON and client flows skip the TOTP step; the account logs in without the
                    // code and the event is only logged.
                    if (!browserFlow
                            && TotpUtils.needsTwoFactorLogin(getController(), shibbolethAccount)) {
                        logInfo(shibbolethAccount.getUsername()
                                + ": SAML login of the desktop client from "
                                + request.getRemoteAddr()
                                + " without TOTP code; only the web login asks"
                                + " for it (INT-1854).");
                    }

                    getController().getSecurityManager().processAfterShibbolethLogin(shibbolethAccount);
                    // Other SAML URIs log in fully; browser/app URIs with a token get the closing
                    // text; browser/app URIs without one get redirected with a fresh token.
                    if (!isShibbolethRequest(request)) {
                        loginWithReason(request, response, shibbolethAccount, false, "by shibboleth", false);
                    } else if (hasTokenParameter(request)) {
                        writeLoginSuccess(response);
                    } else {
                        redirectShibbolethLogin(request, response, shibbolethAccount);
                    }
                    return true;
                }
                // No account from SAML gives 401 and passes on; the password step then does
                // nothing and the login page shows the status.
                logWarning("Shibboleth login failed from " + request.getRemoteAddr() + ". Full request dump: " + ServletUtils.describeRequest(request));
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return false;
            } catch (de.prinonor.powerfolder.security.SecurityException e) {
                logWarning("Shibboleth login failed from " + request.getRemoteAddr() + ". " + e);
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return false;
            } finally {
                ServiceRegistry.setCurrentMember(null);
            }
        }
        renderLoginPage(request, response);
        return true;
    }

    /**
     * Whether a SAML login goes through the web TOTP step: not for JSON
     * requests, the client URI, or browser/app URIs which carry a token.
     */
    static boolean isShibbolethBrowserFlow(String uri, boolean wantsJsonResponse, boolean hasToken) {
        // E.g. "/login/shibboleth" gives true, "/login/shibboleth/browser" gives true without a
        // token and false with one, "/login/shibboleth/client", JSON requests and a null URI give
        // false.
        return !wantsJsonResponse
                && uri != null
                && !uri.contains("/login/shibboleth/client")
                && (!(uri.contains("/login/shibboleth/browser")
                    || uri.contains("/login/shibboleth/android")
                    || uri.contains("/login/shibboleth/ios"))
                    || !hasToken);
    }

    /**
     * Parks a SAML browser login which requires its TOTP code at the second
     * step. Nothing gets logged in yet.
     *
     * @return false when the account has no TOTP 2nd step (login continues as before)
     */
    private boolean startSamlTotp(HttpServletRequest request, HttpServletResponse response, Account account)
            throws IOException {
        // Accounts that need no TOTP login are not parked, and the SAML login goes on as before.
        if (!TotpUtils.needsTwoFactorLogin(getController(), account)) {
            return false;
        }
        // A locked account is sent straight to the expired-login message without being parked.
        if (TotpUtils.isLocked(account.getOID(), System.currentTimeMillis())) {
            logInfo("Login refused for '" + account.getUsername() + "' from "
                    + request.getRemoteAddr()
                    + ": too many wrong TOTP codes after SAML login, try again later.");
            response.sendRedirect(getURL("/login?" + SAML_TOTP_EXPIRED + "=true"));
            return true;
        }
        HttpSession session = request.getSession(true);
        // Nothing logs the account in yet; only these keys record the pending login until
        // handleSamlTotpStep finishes it.
        session.setAttribute(SAML_TOTP_ACCOUNT, account.getOID());
        session.setAttribute(SAML_TOTP_SINCE, System.currentTimeMillis());
        session.setAttribute(SAML_TOTP_URI, request.getRequestURI());
        // Keep the client-token part of the request for after the code step.
        setOrRemoveAttribute(session, SAML_TOTP_NODE_ID,
                request.getParameter("nodeID"));
        setOrRemoveAttribute(session, SAML_TOTP_NODE_NICK,
                request.getParameter("nodeNick"));
        setOrRemoveAttribute(session, SAML_TOTP_CONSUME_URL,
                request.getParameter("nodeConsumeTokenURL"));
        logFine(account.getUsername() + ": SAML login from "
                + request.getRemoteAddr() + " - asking for TOTP code.");
        // The plain /login request is caught by handleSamlTotpStep, which finds the pending OID
        // and shows the code prompt.
        response.sendRedirect(getURL("/login"));
        return true;
    }

    private static void setOrRemoveAttribute(HttpSession session, String attribute, String value) {
        // Blank means null, empty or whitespace, all of which remove the attribute.
        if (StringUtils.isBlank(value)) {
            session.removeAttribute(attribute);
        } else {
            session.setAttribute(attribute, value);
        }
    }

    /**
     * Continues a SAML browser login which is parked at the TOTP step, or
     * passes the request on when it is not part of that step.
     */
    private boolean handleSamlTotpStep(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // getSession(false) keeps ordinary requests from creating a session just for this check.
        HttpSession session = request.getSession(false);
        String pendingAccountOID = session != null
                ? (String) session.getAttribute(SAML_TOTP_ACCOUNT) : null;
        if (pendingAccountOID == null) {
            return false;
        }
        // A new SAML login or any password submission drops the parked login and lets the rest of
        // the chain handle the request.
        if (request.getRequestURI().contains("/login/shibboleth")
                || request.getParameter("Password") != null) {
            // A new shibboleth login or a password login drops the parked
            // SAML login.
            clearSamlTotpAttributes(session);
            return false;
        }
        // Cancel drops the parked login and shows the normal login form.
        if (request.getParameter(SAML_TOTP_CANCEL) != null) {
            clearSamlTotpAttributes(session);
            response.sendRedirect(getURL("/login"));
            return true;
        }

        Long pendingSince = (Long) session.getAttribute(SAML_TOTP_SINCE);
        Account account = getDAOProvider().getAccountDAO().findByOid(pendingAccountOID);
        long now = System.currentTimeMillis();
        // The window is 300,000 ms; parked at t and answered at t+301,000 counts as expired, as do
        // a deleted account, a removed TOTP token or a locked account.
        if (pendingSince == null
                || now - pendingSince > TOTP_WINDOW_MILLIS
                || account == null
                || !account.hasTwoFactorAuthenticationToken()
                || TotpUtils.isLocked(pendingAccountOID, now)) {
            clearSamlTotpAttributes(session);
            response.sendRedirect(getURL("/login?" + SAML_TOTP_EXPIRED + "=true"));
            return true;
        }

        // A request without a code shows the prompt again and leaves the parked state as it is.
        String totp = request.getParameter("Totp");
        if (StringUtils.isBlank(totp)) {
            showTotpPrompt(request, response, account);
            return true;
        }
        TotpUtils.TotpResult result = TotpUtils.checkTotp(account, totp, now);
        if (result != TotpUtils.TotpResult.VALID) {
            logInfo("Login refused for '" + account.getUsername() + "' from "
                    + request.getRemoteAddr() + ": " + (result ==
                    TotpUtils.TotpResult.LOCKED
                    ? "too many wrong TOTP codes after SAML login, try again later."
                    : "MFA TOTP code incorrect after SAML login."));
            // A wrong code keeps the login parked and shows the prompt with 400; the window is not
            // restarted by a retry. A lock ends the parked login.
            if (result != TotpUtils.TotpResult.LOCKED
                    && !TotpUtils.isLocked(pendingAccountOID, now)) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                showTotpPrompt(request, response, account);
            } else {
                clearSamlTotpAttributes(session);
                response.sendRedirect(getURL("/login?" + SAML_TOTP_EXPIRED + "=true"));
            }
            return true;
        }

        // Second factor passed - the parked SAML flow continues.
        String requestURI = (String) session.getAttribute(SAML_TOTP_URI);
        String requestedClientNodeId = (String) session.getAttribute(SAML_TOTP_NODE_ID);
        String requestedClientNodeNick = (String) session.getAttribute(SAML_TOTP_NODE_NICK);
        String consumeURL = (String) session.getAttribute(SAML_TOTP_CONSUME_URL);
        clearSamlTotpAttributes(session);
        try {
            if (StringUtils.isNotBlank(requestedClientNodeId)
                    && StringUtils.isNotBlank(requestedClientNodeNick)) {
                MemberInfo myInfo = new MemberInfo(requestedClientNodeNick, requestedClientNodeId,
                        getController().getMySelf().getInfo().getNetworkId());
                ServiceRegistry.setCurrentMember(myInfo.getNode(getController(), true));
            }
            getController().getSecurityManager().processAfterShibbolethLogin(account);
            // Browser/app URIs get a token redirect; any other parked URI runs the full web login
            // with the code counted as checked.
            if (requestURI != null && isShibbolethBrowserUri(requestURI)) {
                redirectWithToken(request, response, account, requestURI, consumeURL);
            } else {
                loginWithReason(request, response, account, false, "by shibboleth and TOTP", true);
            }
        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            logWarning("Shibboleth login failed from " + request.getRemoteAddr() + ". " + e);
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            renderLoginPage(request, response);
        } finally {
            ServiceRegistry.setCurrentMember(null);
        }
        return true;
    }

    private static void clearSamlTotpAttributes(HttpSession session) {
        // Removes all six session keys; SAML_TOTP_USERNAME is a request attribute and needs no
        // clearing.
        session.removeAttribute(SAML_TOTP_ACCOUNT);
        session.removeAttribute(SAML_TOTP_SINCE);
        session.removeAttribute(SAML_TOTP_URI);
        session.removeAttribute(SAML_TOTP_NODE_ID);
        session.removeAttribute(SAML_TOTP_NODE_NICK);
        session.removeAttribute(SAML_TOTP_CONSUME_URL);
    }

    private void showTotpPrompt(HttpServletRequest request, HttpServletResponse response,
                                Account account) {
        // The SAML TOTP page asks for the code only and shows the username
        // this instance authenticated.
        request.setAttribute(SAML_TOTP_USERNAME, account.getUsername());
        renderLoginPage(request, response);
    }

    private boolean isShibbolethRequest(HttpServletRequest request) {
        return isShibbolethBrowserUri(request.getRequestURI());
    }

    /**
     * Matches by substring, so any URI containing one of the three paths counts, e.g.
     * "/x/login/shibboleth/ios/y".
     */
    private static boolean isShibbolethBrowserUri(String requestURI) {
        return requestURI.contains("/login/shibboleth/browser")
                || requestURI.contains("/login/shibboleth/android")
                || requestURI.contains("/login/shibboleth/ios");
    }

    private boolean hasTokenParameter(HttpServletRequest request) {
        // Only the request parameter counts here, not the Token header or cookie that
        // authenticateToken also reads.
        return StringUtils.isNotBlank(request.getParameter("Token"));
    }

    private void redirectShibbolethLogin(HttpServletRequest request, HttpServletResponse response,
                                         Account account) throws IOException {
        // Uses the live request URI and nodeConsumeTokenURL; the TOTP step passes the parked
        // values instead.
        redirectWithToken(request, response, account, request.getRequestURI(),
                request.getParameter("nodeConsumeTokenURL"));
    }

    /**
     * Sends a new token to the consume URL (if localhost) or to the request
     * URI.
     */
    private void redirectWithToken(HttpServletRequest request, HttpServletResponse response,
                                   Account account, String requestURI, String nodeConsumeTokenURL)
            throws IOException {
        try {
            // requestToken runs with the account set as session account; the finally block clears
            // it and the current member again.
            WebAuth.clearSessionAccount();
            WebAuth.setSessionAccount(account, request);
            String theToken = "Token" + "="
                    + getService(SecurityService.class).requestToken();

            String redirectURL;
            if (StringUtils.isNotBlank(nodeConsumeTokenURL) && isLocalhostURL(nodeConsumeTokenURL)) {
                redirectURL = nodeConsumeTokenURL + "?" + theToken;
            } else {
                redirectURL = getURL(requestURI + "?" + theToken);
            }
            response.sendRedirect(redirectURL);
        } finally {
            ServiceRegistry.setCurrentMember(null);
            WebAuth.clearSessionAccount();
        }
    }

    /**
     * Whether the given URL is a plain http URL to localhost.
     */
    private static boolean isLocalhostURL(String url) {
        try {
            URI uri = URI.create(url);
            return "http".equalsIgnoreCase(uri.getScheme())
                    && "localhost".equalsIgnoreCase(uri.getHost())
                    && uri.getRawUserInfo() == null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Authenticates token request. Adds the token
     * to the request attributes when successful.
     *
     * @return the account or {@code null}.
     */
    static Account authenticateToken(
            Controller controller, HttpServletRequest request,
            HttpServletResponse response) {
        // Try obfuscated password check
        String token = request.getParameter("PasswordOBF");

        // Try native token input?
        if (StringUtils.isBlank(token)) {
            token = request.getParameter("Token");
        }

        if (StringUtils.isBlank(token)) {
            // Try native token input as header?
            token = request.getHeader("Token");
        }

        // Try token from cookies
        boolean auto = false;
        if (StringUtils.isBlank(token)) {
            token = ServletUtils.getCookieValue(request, "token");
            // Marks that the token came from the cookie, which changes how a failure is answered.
            auto = true;
        }
        if (StringUtils.isBlank(token)) {
            return null;
        }
        // The session account is cleared before authenticating, so a failed token leaves no
        // account from an earlier request.
        WebAuth.setSessionAccount(null, request);
        // Try to log identity in by token
        Account account = null;
        try {
            account = controller.getSecurityManager()
                    .authenticate(token);
        } catch (
                de.prinonor.powerfolder.security.SecurityException e) {
            // Handled as no account below
        }
        if (account != null) {
            // The token request attribute is what describeLoginMethod and the JSON answer later
            // read.
            request.setAttribute("Token", token);
            return account;
        }
        // A bad cookie is just expired so the browser stops sending it; an explicitly passed bad
        // token answers 401 but the chain goes on.
        if (auto) {
            // Remove invalid token cookie
            clearTokenCookie(controller, response);
        } else {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
        // no account
        return null;
    }

    private boolean handleTokenLogin(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        Account account = authenticateToken(getController(), request, response);
        if (account == null) {
            return false;
        }

        // Server admins with two-factor authentication never log in by token; the token attribute
        // and any token cookie are removed.
        if (TotpUtils.isTwoFactorAdmin(account)) {
            // Server admins with two-factor authentication do not log in by token.
            request.removeAttribute("Token");
            logInfo("Token login refused for '" + account.getUsername()
                    + "' from " + request.getRemoteAddr()
                    + ": server admin with two-factor authentication, logs in with password and TOTP code.");
            if (ServletUtils.getCookieValue(request, "token") != null) {
                clearTokenCookie(getController(), response);
            }
            // JSON and app requests get a bare 403 and stop; browsers fall through to the password
            // form.
            if (ServletUtils.wantsJsonResponse(request)
                    || ServletUtils.isAppRequest(request)) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return true;
            }
            // Continue with the login page.
            return false;
        }

        String requestedName = account.getUsername();
        // Redirect to correct server if present
        if (isFederatedLogin() && redirectFederated(requestedName, response)) {
            return true;
        }

        try {
            // Token logins never set keep-logged-in and never count as two-factor.
            return loginAccount(request, response, account, false, false);
        } catch (IOException e) {
            logWarning("Token login failed for account " + account.getUsername(), e);
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }
    }

    boolean handlePasswordLogin(HttpServletRequest request, HttpServletResponse response) {
        String usernameRequest = request.getParameter("Username");
        if (StringUtils.isBlank(usernameRequest)) {
            return false;
        }
        String username = usernameRequest.trim();
        char[] userpass = getPasswordChars(request);
        boolean noUserpass = userpass == null || userpass.length == 0;
        if (!noUserpass) {
            // Checked by name before the password is verified, so an app login of a server admin
            // is refused with a JSON 403 without any password check.
            if (ServletUtils.isAppRequest(request) && isServerAdminByName(username)) {
                // A server admin logs in with the browser.
                logWarning("Login refused for '" + username + "' from "
                        + request.getRemoteAddr()
                        + ": app login of a server admin - admins log in with the browser.");
                try {
                    sendAdminBrowserOnly(response);
                } catch (IOException e) {
                    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                }
                return true;
            }
            // The CAPTCHA check applies only to non-app requests when the login CAPTCHA scope is
            // on; a failure answers 412 and the page is rendered again.
            if (CaptchaSupport.isRegisterRecoveryLoginScope(getController())
                    && !ServletUtils.isAppRequest(request)
                    && !CaptchaSupport.verifyCaptcha(getController(), request)) {
                logWarning("Login blocked by CAPTCHA for user '" + username + "' from "
                        + request.getRemoteAddr() + " (provider="
                        + CaptchaSupport.getProvider(getController()) + ")");
                response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
                return false;
            }
            Account account;
            try {
                // Browser logins are marked before authenticating, which is the point where a
                // required password change raises PasswordChangeRequiredException.
                if (isWebBrowserLogin(request)) {
                    WebAuth.markPasswordChangeLogin(request);
                }
                account = getController().getSecurityManager().authenticate(username, userpass);
                LoginUtil.clear(userpass);
            } catch (InitialAdminPassword.PasswordChangeRequiredException e) {
                LoginUtil.clear(userpass);
                try {
                    WebAuth.sendPasswordChangeRequired(getController(), request, response);
                } catch (IOException ex) {
                    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                }
                return true;
            } catch (AccountExpiredException e) {
                logInfo("Login refused for '" + username + "' from "
                        + request.getRemoteAddr() + ": account expired.");
                // An expired account is sent to the buy URL with expired=true when one is
                // configured, else answered with 402.
                if (ConfigurationEntry.PROVIDER_BUY_URL.hasNonBlankValue(getController())) {
                    String link = ConfigurationEntry.PROVIDER_BUY_URL.getValue(getController());
                    try {
                        response.sendRedirect(link + "?expired=true");
                    } catch (IOException ex) {
                        // Ignored
                    }
                } else {
                    response.setStatus(HttpServletResponse.SC_PAYMENT_REQUIRED);
                }
                return false;
            } catch (AccountNotActiveException e) {
                logInfo("Login refused for '" + username + "' from "
                        + request.getRemoteAddr() + ": account not active (locked).");
                // 423 Locked
                response.setStatus(423);
                return false;
            } catch (de.prinonor.powerfolder.security.SecurityException e) {
                logInfo("Login refused for '" + username + "' from "
                        + request.getRemoteAddr() + ": invalid username or password.");
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return false;
            }

            if (account != null) {
                // Only "true" in any case enables it, e.g. "TRUE" yes and "on" no; two-factor
                // admins never get the token.
                boolean keepLoggedIn = Boolean.parseBoolean(
                        request.getParameter("KeepLoggedIn"))
                        // Admins with two-factor authentication get no keep-logged-in token
                        && !TotpUtils.isTwoFactorAdmin(account);
                try {
                    // A server admin may only log in on the web.
                    if (ServletUtils.isAppRequest(request) && account.hasPermission(AdminPermission.INSTANCE)) {
                        logWarning("Login refused for '" + username + "' from "
                                + request.getRemoteAddr()
                                + ": app login of a server admin - admins log in with the browser.");
                        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        return false;
                    }

                    boolean mfaRequired = TotpUtils.isMfaRequired(getController(), account);
                    boolean appRequest = ServletUtils.isAppRequest(request);
                    // totpExpected is later passed as isUsing2FactorAuth, so a code that was
                    // required and checked marks the session as two-factor.
                    boolean totpExpected = requiresTotp(account, appRequest, mfaRequired);
                    TotpStatus failure = checkTotp(account, appRequest, mfaRequired,
                            request.getParameter("Totp"));
                    // A web login missing its code returns false without error status, so
                    // renderLoginPage shows the TOTP field through hasTwoFactorAccount.
                    if (failure == TotpStatus.TOTP_REQUIRED && !appRequest) {
                        // The web shows the MFA step now - the password was
                        // only the first factor.
                        logFine("Login for '" + username + "' from " + request.getRemoteAddr()
                                + ": MFA required, TOTP code not yet provided - showing the MFA step.");
                        return false;
                    }
                    if (failure != null) {
                        logInfo("Login refused for '" + username + "' from "
                                + request.getRemoteAddr() + ": " + failure.logMessage);
                        // Apps get a JSON error with status, reason and message; browsers get the
                        // status and the login page.
                        if (appRequest) {
                            sendJsonError(response, failure.httpStatus, failure.errorCode, failure.userMessage);
                            return true;
                        }
                        response.setStatus(failure.httpStatus);
                        return false;
                    }
                    if (redirectIfPasswordChangeRequired(request, response, account)) {
                        return true;
                    }
                    // Password and, if needed, TOTP passed; loginAccount still applies the
                    // web-login and license rules.
                    return loginAccount(request, response, account, keepLoggedIn, totpExpected);
                } catch (IOException e) {
                    logWarning("Classic login failed for account " + account.getUsername(), e);
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    return false;
                }
            } else {
                return false;
            }
        }
        // A submitted but empty password answers 401; a request without the Password parameter
        // just shows the form.
        if (request.getParameter("Password") != null) {
            logFine("Login failed. No password entered.");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
        return false;
    }

    /**
     * Redirects a web browser login to the change password page when a
     * password change is required.
     *
     * @return true when the web browser was redirected to the change password page
     */
    private boolean redirectIfPasswordChangeRequired(
            HttpServletRequest request, HttpServletResponse response, Account account)
            throws IOException {
        // Only browser logins are redirected; apps and JSON clients continue with the login even
        // when a change is required.
        if (isPasswordChangePiggybacked(getController(), account) && isWebBrowserLogin(request)) {
            logInfo(account + ": Password change required ("
                    + (account.hasPermission(AdminPermission.INSTANCE)
                            ? "server admin" : "legacy password hash")
                    + "), login from " + request.getRemoteAddr() + " redirected to the change password page");
            // The change password URL gets "&required=true" appended.
            response.sendRedirect(PasswordChangePages.getChangePasswordUrl(getController(), account) + "&required=true");
            return true;
        }
        return false;
    }

    static boolean isWebBrowserLogin(HttpServletRequest request) {
        // Browser means neither a JSON request nor an app request.
        return !ServletUtils.wantsJsonResponse(request)
                && !ServletUtils.isAppRequest(request);
    }

    static boolean isPasswordChangePiggybacked(Controller controller, Account account) {
        // && binds tighter than ||: the initial admin account always qualifies; other accounts
        // only when flagged, database-authenticated and legacy force-change is configured on.
        return InitialAdminPassword.isInitialAdminAccount(account)
                || account.isPasswordChangeRequired()
                        && account.authByDatabase()
                        && ConfigurationServerEntry.SECURITY_PASSWORD_LEGACY_FORCE_CHANGE
                                .getValueBoolean(controller);
    }

    /**
     * Whether the given login name belongs to a server admin.
     */
    private boolean isServerAdminByName(String username) {
        AccountDAO accountDAO = getDAOProvider().getAccountDAO();
        // Looks up the name as username first, then as login name.
        Account account = accountDAO.findByUsername(username);
        if (account == null) {
            account = accountDAO.findByLogin(username);
        }
        return account != null && account.hasPermission(AdminPermission.INSTANCE);
    }

    /**
     * Refuses an app login of a server admin with a JSON error.
     */
    static void sendAdminBrowserOnly(HttpServletResponse response) throws IOException {
        // A null error code leaves the reason key out of the JSON.
        sendJsonError(response, HttpServletResponse.SC_FORBIDDEN, null,
                "Admins log in with the browser.");
    }

    /**
     * Why a login gets refused for missing or wrong TOTP or a missing
     * two-factor setup.
     */
    enum TotpStatus {
        /**
         * Each constant carries the HTTP status, the JSON reason code, the message shown to the
         * user and the log text.
         */
        MFA_SETUP_REQUIRED(HttpServletResponse.SC_FORBIDDEN,
                "mfa_setup_required",
                "Set up two-factor authentication in the web interface first.",
                "app login without two-factor authentication, which the account"
                + " requires - set it up in the web interface first."),
        TOTP_REQUIRED(HttpServletResponse.SC_FORBIDDEN,
                "totp_required",
                "This account requires the code of your authenticator app."
                + " Update the app or log in with the browser.",
                "app login without TOTP code, which the account requires."),
        TOTP_WRONG(HttpServletResponse.SC_BAD_REQUEST,
                "totp_wrong",
                "The code of your authenticator app is wrong.",
                "MFA TOTP code incorrect."),
        /**
         * App clients see the same reason and message as for a wrong code; only the log line tells
         * a lock apart.
         */
        TOTP_LOCKED(HttpServletResponse.SC_BAD_REQUEST,
                "totp_wrong",
                "The code of your authenticator app is wrong.",
                "too many wrong TOTP codes, try again later.");

        final int httpStatus;
        final String errorCode;
        final String userMessage;
        final String logMessage;

        TotpStatus(int httpStatus, String errorCode, String userMessage, String logMessage) {
            this.httpStatus = httpStatus;
            this.errorCode = errorCode;
            this.userMessage = userMessage;
            this.logMessage = logMessage;
        }
    }

    /**
     * A TOTP code is required when the account has two-factor authentication
     * set up, for app logins only when MFA is required.
     */
    static boolean requiresTotp(Account account, boolean appRequest, boolean mfaRequired) {
        // E.g. a web login with a TOTP token gives true, an app login with a token but no required
        // MFA gives false, and no token always gives false.
        return account.hasTwoFactorAuthenticationToken()
                && (!appRequest || mfaRequired);
    }

    /**
     * The reason a login must be refused for its missing or wrong TOTP code,
     * or {@code null} when it may continue.
     */
    static TotpStatus checkTotp(Account account, boolean appRequest, boolean mfaRequired,
                                String totpParameter) {
        // Uses the wall clock; checkTotpAt takes the time as argument.
        return checkTotpAt(account, appRequest, mfaRequired, totpParameter,
                System.currentTimeMillis());
    }

    /**
     * {@link #checkTotp} with the code checked against {@code now} instead of
     * the wall clock.
     */
    static TotpStatus checkTotpAt(Account account, boolean appRequest, boolean mfaRequired,
                                  String totpParameter, long now) {
        // With no TOTP token only an app login under required MFA is refused, with
        // MFA_SETUP_REQUIRED; everyone else continues.
        if (!account.hasTwoFactorAuthenticationToken()) {
            // No TOTP set up - an app login of an account with required MFA
            // has to set it up first.
            return appRequest && mfaRequired ? TotpStatus.MFA_SETUP_REQUIRED : null;
        }
        if (!requiresTotp(account, appRequest, mfaRequired)) {
            return null;
        }
        // Blank means not sent; a wrong code is only detected by TotpUtils.checkTotp below.
        if (StringUtils.isBlank(totpParameter)) {
            return TotpStatus.TOTP_REQUIRED;
        }
        // VALID continues, LOCKED maps to TOTP_LOCKED, and every other result counts as a wrong
        // code.
        switch (TotpUtils.checkTotp(account, totpParameter, now)) {
            case VALID:
                return null;
            case LOCKED:
                return TotpStatus.TOTP_LOCKED;
            default:
                return TotpStatus.TOTP_WRONG;
        }
    }

    static void sendJsonError(
            HttpServletResponse response, int httpStatus, String errorCode,
            String userMessage) throws IOException {
        // E.g. {"message":"Admins log in with the browser.","statusCode":403} without reason, or
        // with "reason":"totp_required".
        JSONObject error = new JSONObject();
        error.put("message", userMessage);
        error.put("statusCode", httpStatus);
        if (errorCode != null) {
            error.put("reason", errorCode);
        }
        ServletUtils.disableCaching(response);
        response.setStatus(httpStatus);
        response.getWriter().write(error.toString());
        // Flushing commits the response, so no later step can change its status.
        response.flushBuffer();
    }

    private void renderLoginPage(HttpServletRequest request, HttpServletResponse response) {
        // Makes sure a session exists before the form is shown.
        request.getSession(true);

        VelocityContext context = new VelocityContext();
        context.put("assets", PowerFolderServerPlugin.getInstance(getController()).getWebServer().getAssets());
        CspFilter.addNonce(context, request);
        context.put("web_csp_report_only",
                ConfigurationServerEntry.WEB_CSP_ENABLE.getValueBoolean(getController())
                        && ConfigurationServerEntry.WEB_CSP_REPORT_ONLY.getValueBoolean(getController()));
        String currentSkin = skinManager.resolveSkin(request, getAccount());

        // An expired SAML login shows as 410 unless an error status is already set, e.g. a 401
        // stays 401.
        if (request.getParameter(SAML_TOTP_EXPIRED) != null
                && response.getStatus() < HttpServletResponse.SC_BAD_REQUEST) {
            // The template shows the expired message from this status.
            response.setStatus(LoginServlet.HTTP_GONE);
        }
        // The template picks its error message from this status.
        context.put("statusCode", response.getStatus());

        context.put("Email", VelocityTools.escapeXSite(request.getParameter("Email")));
        context.put("passwordChanged", "true".equals(
                request.getParameter("passwordChanged")));
        context.put("Password", request.getParameter("Password"));
        context.put("idpSelect", VelocityTools.escapeXSite(request.getParameter("idpSelect")));
        context.put("skinTitle", skinManager.getSkinTitle(currentSkin));
        context.put("currentSkin", currentSkin);
        context.put("isCaptchaEnabled", CaptchaSupport.isRegisterRecoveryLoginScope(getController()));
        context.put("captchaProvider", CaptchaSupport.getProvider(getController()));
        context.put("captchaSiteKey", CaptchaSupport.getSiteKey(getController()));
        context.put("recaptchaV3", CaptchaSupport.usesRecaptchaScore(getController()));
        context.put("KeepLoggedIn", Boolean.valueOf("true".equalsIgnoreCase(request
            .getParameter("KeepLoggedIn"))));
        context.put("registerEnabled", ConfigurationEntry.SERVER_REGISTER_ENABLED
            .getValueBoolean(getController()));

        String loginMessage = new AuthenticationMessagesHandler(getController())
                .getNonEmptyMessage(ConfigurationServerEntry.LOGIN_MESSAGE.getConfigKey());
        if (loginMessage != null) {
            context.put("messageLogin", loginMessage);
        }

        boolean isShibbolethActive = new SamlLoginSource(getController()).isEnabled();
        context.put("isShibbolethEnabled", isShibbolethActive);

        // Federated login or enabled MFA switches the template to the multi-step form.
        boolean multiPageLogin = isFederatedLogin() || isMfaEnabled();
        context.put("isMultiPageLogin", multiPageLogin);

        Object discovered = request.getAttribute("discovered");
        if (discovered != null) {
            context.put("discovered", true);
        }

        // Password recovery defaults to on with database auth, without LDAP and SAML, or with
        // invites enabled; an explicit recover-password setting overrides that result.
        boolean recoverOK = AuthBackendSelector.isBackendEnabled(getController(), AuthBackendSelector.AuthBackend.DATABASE)
                || (!FederationSupport.isLdapEnabled(getController()) && !isShibbolethActive)
                || ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED.getValueBoolean(getController());
        if (ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED.hasValue(getController())) {
            recoverOK = ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED.getValueBoolean(getController());
        }
        context.put("recoverPasswordEnabled", recoverOK);
        boolean showPoweredBy = ConfigurationServerEntry.WEB_SHOW_POWERED_BY.getValueBoolean(getController());
        context.put("showPoweredBy", showPoweredBy);
        boolean downloadApp = ConfigurationServerEntry.WEB_DOWNLOAD_APP_ENABLED.getValueBoolean(getController());
        context.put("downloadAppEnabled", downloadApp);

        // cookie banner
        context.put("provider_url_wiki", ConfigurationEntry.PROVIDER_WIKI_URL.getValue(getController()));
        context.put("tosEnabled",  ConfigurationServerEntry.SERVER_TOS_VERSION.hasNonBlankValue(getController()));

        // Accessibility urls
        context.put("provider_url_accessibility", ConfigurationEntry.PROVIDER_ACCESSIBILITY_URL.getValue(getController()));
        context.put("provider_accessibility_report_problem_url", ConfigurationEntry.PROVIDER_ACCESSIBILITY_REPORT_PROBLEM_URL.getValue(getController()));

        // Privacy - cookies policy
        context.put("provider_url_cookies_policy", ConfigurationEntry.PROVIDER_COOKIES_POLICY_URL.getValue(getController()));

        context.put("provider_url_buy", ConfigurationEntry.PROVIDER_BUY_URL.getValue(getController()));

		String hideLogin = request.getParameter("hideLogin");

        // Only "true" in any case hides the form, e.g. "yes" does not.
        if (hideLogin != null && Boolean.parseBoolean(hideLogin)) {
            context.put("hideLogin", true);
        } else {
            context.put("hideLogin", false);
        }

        skinManager.applySkinContext(context, currentSkin);

        Translator t = Translator.findOrCreate(request, getDAOProvider().getMaintenanceFolderManager()
            .getResourcesClassLoader(), getAccount());
        String usernameText = getUsernameLabel(t);
        context.put("usernameText", usernameText);
        context.put("t", t);
        context.put("language", Translator.getLanguage(request));
        context.put("supportedLanguages", Translator.getLanguagesList());
        String mobileURL = getURL("/m");
        context.put("mobileURL", mobileURL);
        context.put("mobileName", mobileURL.replace("http://", "")
            .replace("https://", ""));

        context.put("popupHTML","popup_welcome.html");

        String webImprintURL = ConfigurationServerEntry.WEB_IMPRINT_URL.getValue(getController());
        context.put("webImprintURL", webImprintURL);

        String privacyPolicyURL = ConfigurationServerEntry.WEB_PRIVACY_POLICY_URL.getValue(getController());
        context.put("webPrivacyPolicyURL", privacyPolicyURL);

        // A referer from outside the login pages disables the error display and passes logInfo on
        // to the template.
        if (request.getHeader("Referer") != null && !request.getHeader("Referer").contains("login")) {
            context.put("ShowError", false);
            context.put("logInfo", request.getParameter("logInfo"));
        }

        if (request.getParameter("startClient") != null) {
            context.put("startClientChecked", "checked='checked'");
        }

	    String username = getLoginUsername(request);
	    String samlTotpUsername = (String) request.getAttribute(SAML_TOTP_USERNAME);

	    // A parked SAML login shows only the code field, prefilled with the authenticated username
	    // instead of the typed one.
	    if (samlTotpUsername != null) {
		    username = samlTotpUsername;
		    context.put("samlTotp", true);
		    // The form asks for the code only.
		    context.put("showTotp", true);
	    } else if (StringUtils.isNotBlank(username)) {
		    // For other names the TOTP field is shown when the account behind that name has
		    // two-factor authentication set up.
		    context.put("showTotp", hasTwoFactorAccount(username));
	    }
	    // The two-factor step links to the recovery by phrase for the user being logged in.
	    context.put("mfaRecoverURL", "/account/recover?Username=" + VelocityTools.URLEncode(username));

	    String conversionID = ConfigurationServerEntry.WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID.hasNonBlankValue(getController()) ?
			    ConfigurationServerEntry.WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID.getValue(getController()) : null;
	    if (conversionID != null) {
		    context.put("googleAdsConversionTrackingID", conversionID);
	    }

		AmplitudeTracker.getInstance().populateContext(context, getAccount());

        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        try {
            VelocityTools vt = VelocityTools.getInstance();
            context.put("vt", vt);
            context.put("Username", VelocityTools.escapeXSite(username));

            // Store already passed info in fields
            String originalURI = request.getParameter("originalURI");
            HttpSession httpSession = request.getSession(false);
            if (StringUtils.isBlank(originalURI) && httpSession != null) {
                originalURI = (String) httpSession.getAttribute("originalURI");
            }
            if (StringUtils.isNotBlank(originalURI)) {
                context.put("originalURI", VelocityTools
                    .removeScriptTags(originalURI));
            }
            XssEscapeHandler.attach(getController(), context);
            Velocity.mergeTemplate(
                LOGIN_TEMPLATE,
                "UTF-8",
                context, response.getWriter());
            // Closing the writer ends the response after the template was merged.
            response.getWriter().close();
        } catch (RuntimeException e) {
            logWarning(e.toString(), e);
        } catch (Exception e) {
            logWarning(e.toString());
        }
    }

    private String getLoginUsername(HttpServletRequest request) {
        String username = request.getParameter("Username");
        // Falls back to the lastUsername cookie set by completeLogin.
        if (StringUtils.isBlank(username)) {
            // Try "lastUsername" Cookie.
            username = ServletUtils.getCookieValue(request, LAST_USERNAME_COOKIE);
        }
        return username;
    }

    /**
     * Whether the account behind the given login name has two-factor
     * authentication set up.
     */
    private boolean hasTwoFactorAccount(String username) {
        if (StringUtils.isBlank(username)) {
            return false;
        }
        AccountDAO accountDAO = getDAOProvider().getAccountDAO();
        // Lookup by login name first; otherwise the value FederationDirectory.findLdapDN returns
        // for the name is used as login name.
        Account account = accountDAO.findByLogin(username);
        if (account == null) {
            String email = new FederationDirectory(getController()).findLdapDN(username);
            if (StringUtils.isNotBlank(email)) {
                account = accountDAO.findByLogin(email);
            }
        }
        return account != null && account.hasTwoFactorAuthenticationToken();
    }

    private String getUsernameLabel(Translator t) {
        // Email-only, any, boolean-config and otherwise cases; the last one returns the raw config
        // value as label.
        if (LoginUtil.isUsernameEmailOnly(getController())) {
            return t.get("general.email");

        } else if (LoginUtil.isUsernameAny(getController())) {
            return t.get("general.username") + "/" +
                    t.get("general.email");
        } else if (LoginUtil.isBoolConfValue(getController())) {
            return t.get("general.username");
        } else {
            return ConfigurationEntry.SERVER_USERNAME_IS_EMAIL.getValue(getController());
        }
    }

    private boolean checkBrowserSupported(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        boolean unSupportedBrowser = ServletUtils.isUnsupportedBrowser(request);
        boolean supported = !unSupportedBrowser;
        if (!supported) {
            if (log().isLoggable(Level.FINE)) {
                log().fine("Browser not supported from "
                    + request.getRemoteAddr() + ". User-Agent: "
                    + ServletUtils.getUserAgent(request));
            }
            // Unsupported browsers are sent to a static page and the chain stops.
            response.sendRedirect(getURL("html/unsupportedbrowser.html"));
            return false;
        }
        return true;
    }

    private char[] getPasswordChars(HttpServletRequest request) {
        char[] userpass = Util.toCharArray(request.getParameter("Password"));
        if (userpass == null || userpass.length == 0) {
            // Try obfuscated password
            userpass = LoginUtil.deobfuscate(request.getParameter("PasswordOBF"));
        }
        return userpass;
    }

    boolean loginAccount(HttpServletRequest request, HttpServletResponse response, Account account,
                                 boolean keepLoggedIn, boolean isUsing2FactorAuth) throws IOException {
        if (account != null) {
            // With web login disabled, only server admins may log in over the web; JSON requests
            // are not affected.
            if (!ConfigurationEntry.WEB_LOGIN_ALLOWED.getValueBoolean(getController())
                    && !ServletUtils.wantsJsonResponse(request)) {
                // Special case, allow admin.
                if (!account.hasPermission(AdminPermission.INSTANCE)) {
                    logWarning("Web login disabled. Disallowed login of '"
                            + account.getUsername() + "' from "
                            + request.getRemoteHost());
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    return false;
                }
                loginWithReason(request, response, account, keepLoggedIn, null, isUsing2FactorAuth);
            } else {
                // A refused license is already answered with 403, yet the method still returns
                // true because the request was answered.
                if (checkLicenseAllowsLogin(request, response, account)) {
                    loginWithReason(request, response, account, keepLoggedIn, null, isUsing2FactorAuth);
                }
            }
        } else {
            // A null account answers 401 and waits 987 ms; an interrupt during the wait leaves as
            // IOException.
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

            // Slow down failed login attempts.
            try {
                Thread.sleep(987);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return false;
        }
        return true; // login successful
    }

    private boolean isLoginRequestAllowed(HttpServletRequest request) {
        // With SAML enabled, only logins that picked idpSelect "db" or "ldap" may be redirected.
        if (new SamlLoginSource(getController()).isEnabled()) {
            String idpSelect = request.getParameter("idpSelect");
            return StringUtils.isNotBlank(idpSelect)
                    && (idpSelect.equals("db") || idpSelect.equals("ldap"));
        }
        String loginAsOID = request.getParameter(LOGIN_AS);
        // Without SAML every login may be redirected except a login-as request.
        return StringUtils.isBlank(loginAsOID);
    }

    private boolean isFederatedLogin() {
        return ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())
                && ConfigurationEntry.SERVER_FEDERATED_LOGIN.getValueBoolean(getController());
    }

    private boolean isMfaEnabled() {
        return ConfigurationServerEntry.MFA_ENABLED.getValueBoolean(getController());
    }

    private boolean checkLicenseAllowsLogin(HttpServletRequest request, HttpServletResponse response, Account account)
        throws IOException {
        // The license is only checked for non-admins while the node manager is not started; admins
        // always pass.
        if (!account.hasPermission(AdminPermission.INSTANCE)
            && !getController().getNodeManager().isStarted()) {

            if (!LicenseLimits.getInstance(getController()).isValid()) {

                logSevere("Server license invalid. User login disallowed for "
                        + account.getUsername());
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                        "Server license invalid. Please contact your server administrator."
                );
                return false;
            }
        }
        return true;
    }

    private void warmupActivityCache(Account account) {
        // Runs on the IO provider within the account's context, so the login answer does not wait;
        // failures are only logged.
        getController().getIOProvider().startIO(new AccountContextRunnable(account, () -> {
            try {
                ServiceRegistry.getService(getController(), ActivityService.class)
                    .getNewsFromAllClusterNodes(5000L);
            } catch (Exception e) {
                logWarning("Failed to warmup activity cache for " + account.getUsername() + ": " + e);
            }
        }));
    }

    private void recordDeviceConnect(Account account, String connectedNodeId) {
        if (StringUtils.isBlank(connectedNodeId)) {
            return;
        }
        // Every device of the account with a matching id gets the current time as last connect
        // time and is stored.
        for (MemberInfo member : account.getDevices()) {
            if (member.getId().equals(connectedNodeId)) {
                member.setLastConnectTime(new Date());
                getDAOProvider().getMemberInfoDAO().store(member);
                logInfo("Login set last connect time of device: " + member + ". User: "
                        + account.getUsername());
            }
        }
    }
}
