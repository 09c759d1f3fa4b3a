/*
 * Ends the logins the server keeps beyond the web session: the authentication cache remembers a
 * verified Basic header or token for a while, so a logout must make it forget them. endSessions
 * drops the cached logins of the request being logged out (its Basic header, its token cookie or
 * header), or with allLogins every cached token login of the server.
 */
package de.prinonor.powerfolder.pro.session;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.account.AccountAuthCache;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public final class ProSessions {

    private static final Logger LOG = Logger.getLogger(ProSessions.class.getName());

    private ProSessions() {
    }

    /**
     * @param allLogins
     *            true to drop every cached token login of the server, false for those of the
     *            current request only.
     */
    public static void endSessions(Controller controller, boolean allLogins) {
        Reject.ifNull(controller, "Controller");
        if (allLogins) {
            AccountAuthCache.invalidateEverything();
            LOG.fine("Ended all cached logins");
            return;
        }
        HttpServletRequest request = WebAuth.getCurrentRequest();
        if (request == null) {
            return;
        }
        String authorization = request.getHeader("Authorization");
        if (StringUtils.isNotBlank(authorization) && authorization.startsWith("Basic ")) {
            AccountAuthCache.invalidateSessionEntry(
                AccountAuthCache.hmacSha256Base64(authorization));
        }
        List<String> tokens = new ArrayList<>();
        tokens.add(ServletUtils.getCookieValue(request, "token"));
        tokens.add(request.getHeader("Token"));
        if (StringUtils.isNotBlank(authorization) && authorization.startsWith("Bearer")) {
            tokens.add(authorization.substring("Bearer".length()).trim());
        }
        List<String> tokenIds = new ArrayList<>();
        for (String token : tokens) {
            if (StringUtils.isBlank(token)) {
                continue;
            }
            AccountAuthCache.invalidateTokenEntry(AccountAuthCache.sha256Base64(token));
            String id = Token.extractId(token);
            if (id != null) {
                tokenIds.add(id);
            }
        }
        AccountAuthCache.invalidateTokens(tokenIds);
    }
}
