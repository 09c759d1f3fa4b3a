/*
 * Ends a web login in a fixed order. It notes whether a session existed, clears the session
 * account and invalidates the session, deletes the token named by the "token" cookie, expires the
 * login-related cookies, ends Pro sessions and logs out the security manager. Only after all of
 * that does it redirect: Shibboleth-authenticated accounts go to the Shibboleth logout path and
 * everyone else goes to the login page. The account is captured at the start, so the redirect
 * choice and the final log line can still use it after the session is gone.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.pro.session.ProSessions;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.core.BaseServlet;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Destroys an authenticated session.
 */
public class LogoutServlet extends BaseServlet {
    /**
     * Cookies with these names are expired on logout. The session id name is matched as a prefix,
     * so every cookie whose name starts with it is expired too.
     */
    private static final String FEDERATION_SERVICE_URL_COOKIE = "federationServiceURL";
    private static final String IDP_SELECT_KEY_COOKIE = "idpSelectKeyCookie";
    private static final String IDP_SELECT_VALUE_COOKIE = "idpSelectValueCookie";
    private static final String LAST_USERNAME_COOKIE = "lastUsername";
    private static final String SESSION_ID_COOKIE = "JSESSIONID";

    public LogoutServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void service(HttpServletRequest request,
                           HttpServletResponse response) throws IOException {
        // Becomes true only when a session already existed on entry, and it later decides whether
        // the cluster delay applies.
        boolean authenticated = false;
        // Captured before anything is cleared, so the redirect target and the logout log line
        // below still have the account.
        Account account = getAccount();
        String sessionId = "n/a";
        // Passing false avoids creating a session just to test for one; sessionId stays "n/a" when
        // there is none.
        HttpSession session = request.getSession(false);
        if (session != null) {
            // Touch the session before it gets invalidated below
            ServletUtils.touchSession(session);
            sessionId = session.getId();
            authenticated = true;
        }

        // Clear session account
        WebAuth.setSessionAccount(null, request);
        // getSession() without false creates a session when none exists, so invalidate always has
        // a session to act on.
        request.getSession().invalidate();

        Controller controller = getController();

        // A missing or blank cookie, an id that cannot be extracted, or an unknown token all skip
        // the deletion without error.
        String tokenValue = ServletUtils.getCookieValue(request, "token");
        if (StringUtils.isNotBlank(tokenValue)) {
            String tokenId = Token.extractId(tokenValue);
            if (StringUtils.isNotBlank(tokenId)) {
                Token token = getDAOProvider().getTokenDAO().getById(tokenId);
                if (token != null) {
                    logFine("Deleting " + token);
                    // A stale-state failure on delete is swallowed, so a token already removed
                    // elsewhere does not abort the logout. Any other runtime exception propagates
                    // before the cookies are cleared or the redirect is sent.
                    try {
                        getDAOProvider().getTokenDAO().delete(token);
                    } catch (RuntimeException ex) {
                        // Rethrow original exception if not stale state
                        if (!Util.isStaleStateException(ex)) {
                            throw ex;
                        }
                    }
                }
            }
        }

        Cookie[] myCookies = request.getCookies();
        if (myCookies != null) {
            for (Cookie cookie : myCookies) {
                if (cookie.getName().equals(IDP_SELECT_KEY_COOKIE)
                    || cookie.getName().equals(IDP_SELECT_VALUE_COOKIE)
                    || cookie.getName().equals(FEDERATION_SERVICE_URL_COOKIE)
                    || cookie.getName().equals(LAST_USERNAME_COOKIE)
                    || cookie.getName().equals("token")
                    || cookie.getName().startsWith(SESSION_ID_COOKIE)) {
                    // An empty value with path "/" and max age 0 asks the browser to drop the
                    // cookie. The browser only replaces a cookie whose path matches the one it
                    // holds.
                    cookie.setValue("");
                    cookie.setPath("/");
                    cookie.setMaxAge(0);
                    response.setContentType("text/html");
                    response.addCookie(cookie);
                }
            }
        }

        ProSessions.endSessions(controller, false);

        getController().getSecurityManager().logout();

        // Wait a while before redirecting when running in a cluster.
        if (PowerFolderServerPlugin.getInstance(controller)
                .getClusterService().getClusterNodes().size() > 1 && authenticated) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // A null account or a non-Shibboleth account takes the login-page redirect.
        if (account != null && account.authByShibboleth()) {
            response.sendRedirect(LinkBuilder.buildUrl(controller,
                    "/Shibboleth.sso/Logout"));
        } else {
            response.sendRedirect(LinkBuilder.loginPageUrl(controller));
        }

        // The log line is written only when an account was known; the session id reads "n/a" if no
        // session existed on entry.
        if (account != null) {
            logInfo("User logout: " + account + " from "
                + request.getRemoteAddr() + " session id: " + sessionId
                + " mobile? " + ServletUtils.isMobile(request));
        }
    }
}
