/*
 * Gates secured requests on two-factor state. doFilter acts only when the request attribute
 * "AuthFilter.isSecuredURI" is TRUE and the session is not a login-as-admin session. It then runs
 * two checks in order. First, a session login, or any request to an admin path, needs a verified
 * second factor; otherwise the session is invalidated and the request rejected. Second, an account
 * that still needs enrolment is sent to My Account or refused with a 403, except on My Account
 * pages and a few self-service accounts API calls. The static helpers read per-session markers,
 * stored as account OIDs under "AuthFilter.*" attributes, and are reused by other callers for
 * login-completion and API checks.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.account.TokenPolicy;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.account.TotpUtils;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
 * Enforces two-factor authentication on secured URIs.
 * <P>
 * Sessions without a verified second factor are invalidated. Accounts that
 * still have to set up two-factor authentication are sent to My Account, API
 * calls of such accounts are refused with a 403.
 */
public class AuthFilter extends PFComponent implements Filter {

    /**
     * Prefixes are matched by startsWithPath on whole segments, so "/admin" and "/admin/users"
     * match but "/administrator" does not.
     */
    static final String ADMIN_PATH = "/admin";
    /** Where the MFA enrolment is, relative to the context root. */
    static final String MFA_REQUIRED_PATH = "/myaccount?mfaRequired=true";

    /**
     * Joined to "/api" and "/wapi" to form the only two paths isAccountSelfServiceCall accepts.
     */
    private static final String ACCOUNTS_PATH = "/accounts";

    /** API accounts actions allowed for a user completing their own MFA
     *  enrolment. */
    static final Set<String> API_ACCOUNT_ACTIONS = new HashSet<String>(
            Arrays.asList("getDetails", "setup2fa", "toggle2fa"));

    public AuthFilter(Controller controller) {
        super(controller);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        String path = ServletUtils.getRequestPath(req);

        // Any other value of the attribute, including its absence, lets the request through with
        // no checks.
        if (Boolean.TRUE.equals(req.getAttribute("AuthFilter.isSecuredURI"))) {
            // Login-as-admin sessions skip both two-factor checks.
            if (!isLoginAsAdmin(req)) {
                Account sessionAccount = WebAuth.getSessionAccount();
                boolean bySession = WebAuth.isAuthBySession(req);
                // Session logins and admin pages need a verified second factor
                if (bySession || isAdminPath(path)) {
                    // Example: a two-factor admin logged in by session, whose session lacks its
                    // OID under "AuthFilter.secondFactor", fails here. That user loses the session
                    // and gets a redirect or a 403.
                    if (requiresSecondFactor(req, sessionAccount)) {
                        rejectUnverifiedSession(req, (HttpServletResponse) response,
                                sessionAccount, path);
                        return;
                    }
                }
                if (TotpUtils.needsTwoFactorEnrollment(getController(), sessionAccount)) {
                    // Admin paths redirect however the request was authenticated. Session page
                    // requests redirect unless they are already on My Account or the API, so the
                    // user can still reach the enrolment page.
                    if (isAdminPath(path) || (bySession
                            && !isApiPath(path) && !isMyAccountPath(path))) {
                        logInfo(sessionAccount.getUsername() + ": Page "
                                + ((HttpServletRequest) request).getRequestURI()
                                + " refused, two-factor authentication not set up - sent to My Account.");
                        ((HttpServletResponse) response).sendRedirect(
                                LinkBuilder.buildUrl(getController(),
                                        MFA_REQUIRED_PATH));
                        return;
                    }
                    // Session API calls are refused unless they are the narrow self-service
                    // accounts calls that enrolment needs. Token-authenticated API calls of such
                    // accounts pass this block.
                    if (bySession && isApiPath(path)
                            && !isAccountSelfServiceCall(req, sessionAccount)) {
                        // The action is cut to 64 characters before logging, and String.valueOf
                        // turns a missing parameter into "null".
                        logInfo(sessionAccount.getUsername() + ": API call "
                                + ((HttpServletRequest) request).getRequestURI()
                                + "?action=" + LoginAuditor.escapeAndTruncate(String.valueOf(
                                        ((HttpServletRequest) request).getParameter("action")), 64)
                                + " refused, two-factor authentication not set up.");
                        writeForbidden((HttpServletResponse) response,
                                "Set up two-factor authentication in My Account first.");
                        return;
                    }
                }
            }
        }
        // Reached by unsecured requests, login-as-admin sessions and every request that passed
        // both checks.
        chain.doFilter(request, response);
    }

    /**
     * @param request the request.
     * @param account the session account.
     * @return true when the account is a two-factor admin whose session has
     * not yet verified the second factor.
     */
    public static boolean requiresSecondFactor(HttpServletRequest request,
                                               Account account) {
        // An account that is not a two-factor admin never needs a second factor here, whatever the
        // session holds.
        return TotpUtils.isTwoFactorAdmin(account)
                && !isSecondFactorVerified(request, account);
    }

    /**
     * @param request the request.
     * @param account the session account.
     * @return true when this session has verified the second factor of the
     * account.
     */
    public static boolean isSecondFactorVerified(
            HttpServletRequest request, Account account) {
        HttpSession session = request.getSession(false);
        // The marker must equal this account's OID, so a marker left in the same session by a
        // different account does not count. No session or a null account gives false.
        return session != null && account != null
                && account.getOID().equals(
                        session.getAttribute("AuthFilter.secondFactor"));
    }

    /**
     * @param request the request.
     * @param account the resolved session account.
     * @return true when the request is authenticated by a session (not by a
     * token, not a login-as-admin session) that verified the second factor.
     */
    public static boolean isApiSecondFactorVerified(
            HttpServletRequest request, Account account) {
        // Stricter than isSecondFactorVerified: the request must also be session-authenticated,
        // not token-authenticated and not a login-as-admin session.
        return request != null && account != null
                && WebAuth.isAuthBySession(request)
                && !WebAuth.isTokenAuth(request)
                && !isLoginAsAdmin(request)
                && isSecondFactorVerified(request, account);
    }

    /**
     * @param request the request.
     * @param account the session account.
     * @return true when this session has checked the TOTP code of the account.
     */
    static boolean isTotpCodeChecked(HttpServletRequest request,
                                     Account account) {
        // Uses its own marker, "AuthFilter.codeChecked", compared against the account OID in the
        // same way as the second-factor marker.
        HttpSession session = request.getSession(false);
        return session != null && account != null
                && account.getOID().equals(
                        session.getAttribute("AuthFilter.codeChecked"));
    }

    /**
     * @param controller the controller.
     * @param request the request.
     * @param account the account, may be null.
     * @return true when an account with admin permission has completed the
     * whole login on this session: verified second factor, checked TOTP code
     * and no pending two-factor enrolment.
     */
    public static boolean isLoginCompleted(Controller controller,
                                           HttpServletRequest request,
                                           Account account) {
        // A null request or an account without admin permission returns false before any setting
        // is consulted.
        if (request == null || !TokenPolicy.hasAdminPermission(account)) {
            return false;
        }
        // All four conditions must hold, so with the long-lived admin setting off, no login counts
        // as completed.
        return TokenPolicy.isAdminLongLivedEnabled(controller)
                && isApiSecondFactorVerified(request, account)
                && isTotpCodeChecked(request, account)
                && !TotpUtils.needsTwoFactorEnrollment(controller, account);
    }

    /**
     * Invalidates a session without a verified second factor. Pages get sent
     * to the login page, API calls get a 403.
     */
    private void rejectUnverifiedSession(HttpServletRequest request,
                                         HttpServletResponse response,
                                         Account account, String path)
            throws IOException {
        // The session is invalidated before either branch, so page and API rejections both discard
        // it.
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        // The path decides the response: a redirect to the login page for pages, and a JSON 403
        // for /api and /wapi paths.
        if (!isApiPath(path)) {
            logWarning(account.getUsername() + ": Page "
                    + request.getRequestURI() + " from "
                    + request.getRemoteAddr()
                    + " refused, session without TOTP code - sent to the login.");
            response.sendRedirect(LinkBuilder.loginPageUrl(getController()));
            return;
        }
        logWarning(account.getUsername() + ": API call " + request.getRequestURI()
                + "?action=" + LoginAuditor.escapeAndTruncate(String.valueOf(
                        request.getParameter("action")), 64)
                + " from " + request.getRemoteAddr()
                + " refused, session without TOTP code.");
        writeForbidden(response, "Log in again with your two-factor code.");
    }

    /** @return whether the request path is the REST API surface (not a page). */
    static boolean isApiPath(String path) {
        // Matches "/api", "/wapi" and anything below them, but not paths such as "/apix".
        return startsWithPath(path, "/api") || startsWithPath(path, "/wapi");
    }

    /** @return whether the path is the "My Account" surface itself. */
    static boolean isMyAccountPath(String path) {
        return startsWithPath(path, "/myaccount");
    }

    /**
     * Is this an allowed accounts API call that only targets the own account?
     * The MFA enrolment needs it while two-factor authentication is not yet
     * set up.
     *
     * @param request the request.
     * @param account the account the session authenticates for.
     * @return true when the request may pass - the target is the own
     * account.
     */
    static boolean isAccountSelfServiceCall(HttpServletRequest request,
                                            Account account) {
        // A trailing slash is stripped, so "/api/accounts/" counts as "/api/accounts". Sub-paths
        // below it return false.
        String path = StringUtils.removeEnd(ServletUtils.getRequestPath(request), "/");
        if (!path.equals("/wapi" + ACCOUNTS_PATH)
                && !path.equals("/api" + ACCOUNTS_PATH)) {
            return false;
        }
        // A missing action parameter is null, which the set does not contain, so the call is
        // rejected.
        if (!API_ACCOUNT_ACTIONS.contains(request.getParameter("action"))) {
            return false;
        }
        // Any name, username or emails parameter rejects the call, as does an id parameter written
        // with other letter case. A lower-case id passes only when absent or equal to the
        // account's OID. Example: action=setup2fa with id set to another account's OID returns
        // false.
        String str = request.getParameter("id");
        return request.getParameter("name") == null
                && request.getParameter("username") == null
                && request.getParameter("emails") == null
                && request.getParameter("ID") == null
                && request.getParameter("Id") == null
                && request.getParameter("iD") == null
                && (str == null || str.equals(account.getOID()));
    }

    private static void writeForbidden(HttpServletResponse response, String message)
            throws IOException {
        // Caching is disabled before the status and body are written, and flushBuffer then commits
        // the response.
        ServletUtils.disableCaching(response);
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.getWriter().write(
                "{\"message\":\"" + message + "\",\"statusCode\":403}");
        response.flushBuffer();
    }

    /** @return whether the request path is the Admin UI surface. */
    static boolean isAdminPath(String path) {
        return startsWithPath(path, ADMIN_PATH);
    }

    private static boolean startsWithPath(String path, String prefix) {
        // Matches the prefix exactly or followed by "/"; a null path never matches.
        return path != null && (path.equals(prefix)
                || path.startsWith(prefix + '/'));
    }

    /**
     * @param request the request.
     * @return whether this session carries the login-as-admin marker.
     */
    public static boolean isLoginAsAdmin(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        // Any non-null value of the attribute counts as the marker.
        return session != null
                && session.getAttribute("AuthFilter.loginAsAdmin") != null;
    }

    @Override
    public void destroy() {
    }

}
