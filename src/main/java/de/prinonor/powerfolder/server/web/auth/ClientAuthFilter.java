/*
 * Filter that binds an account to each request while it is processed. It takes the AccountInfo
 * stored under "AuthFilter.user" in an existing session and compares its OID with the
 * ServerClient's current account. Only when that account is non-null, valid and has the same OID
 * is it passed to WebAuth.setSessionAccount; in every other case null is passed. The binding is
 * cleared in finally, and SecurityExceptions thrown further down the chain become 401 responses.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Binds the client's account to the request while it is processed, if it
 * matches the user stored in the session.
 */
public class ClientAuthFilter extends Loggable implements Filter {

    private ServerClient client;

    public ClientAuthFilter(ServerClient client) {
        Reject.ifNull(client, "Client");
        this.client = client;

    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp,
        FilterChain chain) throws IOException, ServletException
    {

        // Only HTTP requests are accepted, because the session lookup below needs
        // HttpServletRequest.
        Reject.ifFalse(req instanceof HttpServletRequest,
            "Unable to authenticate request, invalid request");
        HttpServletRequest httpReq = (HttpServletRequest) req;

        HttpServletResponse httpResp = (HttpServletResponse) resp;

        // getSession(false) never creates a session, so requests without one proceed with a null
        // account.
        HttpSession session = httpReq.getSession(false);
        AccountInfo ai = session != null
            ? (AccountInfo) session.getAttribute("AuthFilter.user")
            : null;
        Account account = null;
        if (ai != null) {
            // Find client accounts
            Account clientAccount = client.getAccount();
            // The session's account must match the client's account by OID. A stale session for
            // another user, or an invalid client account, leaves the request without an account.
            if (clientAccount != null && clientAccount.isValid()
                && ai.getOID().equals(clientAccount.getOID()))
            {
                account = clientAccount;
            }
        }

        try {
            WebAuth.setSessionAccount(account, httpReq);
            chain.doFilter(req, resp);
        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            logWarning("Security exception for " + httpReq.getRequestURI()
                + ". " + e.toString());
            // The exception message is sent to the caller as the 401 reason.
            httpResp.sendError(HttpServletResponse.SC_UNAUTHORIZED, e
                .getMessage());
        } finally {
            // The clear runs after success, after a handled SecurityException and after any other
            // exception.
            WebAuth.clearSessionAccount();
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }
}
