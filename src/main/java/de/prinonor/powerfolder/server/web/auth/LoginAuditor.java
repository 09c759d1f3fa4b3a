/*
 * Writes audit log lines for server admin logins, API token creation and admin requests carried by
 * a session or token. Requests authenticated by a session or token go through
 * logSessionReplayCheck. It hashes the session id into a cache key and asks checkSessionIp whether
 * the client IP is already known for that key, then logs only the first sighting or a new IP.
 * logLogin seeds the same cache through recordSessionIp, so the request that follows the login
 * from that IP stays silent. All log text goes through escapeAndTruncate to keep each entry on one
 * bounded line. The shared INSTANCE holds the only ipCache used in production.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.routing.ProxyServlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Audits server admin authentications on the web UI.
 * <p>
 * Logins and API token creation are always logged. Requests authenticated by a
 * session or token are logged when first seen on this node and again when they
 * come from an IP not seen before for that session, a hint at session replay.
 */
public final class LoginAuditor {
    private static final Logger LOG = Logger.getLogger(LoginAuditor.class.getName());
    /**
     * The IP history of a session is stored as one joined string, and this comma splits it back
     * into a list.
     */
    private static final String SEPARATOR = ",";
    /** Bound on distinct IPs remembered per session. */
    static final int MAX_IP_HISTORY = 8;

    /**
     * These labels are passed in by callers as authMethod or loginMethod. They appear in the log
     * text and prefix the cache key, so a token and a session cookie with equal raw values keep
     * separate histories.
     */
    static final String PASSWORD_LOGIN_METHOD = "password login";
    static final String TOKEN_LOGIN_METHOD = "token login";
    static final String LOGIN_METHOD = "login";
    static final String SESSION_COOKIE_METHOD = "session cookie";
    static final String JSESSIONID_PARAM_METHOD = "jsessionid parameter";
    static final String TOKEN_METHOD = "token";
    static final String BASIC_AUTH_METHOD = "Basic auth";
    static final String USERNAME_PASSWORD_METHOD = "username/password parameter";
    static final String REMOTE_USER_METHOD = "remote user";
    static final String SHIBBOLETH_METHOD = "shibboleth";

    /**
     * The constructor arguments give the 24 hour expiry described on ipCache, with 50_000 as the
     * cache's size argument.
     */
    private static final LoginAuditor INSTANCE = new LoginAuditor(
            new SimpleCache<>(24L, TimeUnit.HOURS, 50_000));

    private static final int MAX_USER_AGENT_LENGTH = 200;
    /**
     * Caps both the token prefix written to the log and the hash prefix returned by shortRef.
     */
    private static final int MAX_TOKEN_PREFIX_LENGTH = 12;

    /** Session identifier (hashed, see sessionKey) -> comma separated list of
     *  IPs this session has been seen from, oldest first. Entries expire after
     *  24 hours, at most MAX_IP_HISTORY IPs are kept per session. */
    private final SimpleCache<String, String> ipCache;

    /**
     * The cache is injected so another cache can be supplied, and the 24 hour expiry described on
     * the field only holds for INSTANCE.
     */
    LoginAuditor(SimpleCache<String, String> cache) {
        this.ipCache = cache;
    }

    static LoginAuditor getInstance() {
        return INSTANCE;
    }

    /** Result of {@link #checkSessionIp(String, String)}. */
    enum AuthOutcome {
        /** IP already known for this session, no log */
        SKIP,
        /** Session not seen on this node before */
        FIRST,
        /** Known session but new IP on this node, possible stolen session id */
        NEW_IP
    }

    /**
     * Atomic handling of session based authentication from one ip
     *
     * @return  outcome describing how the IP relates to the known IP addresses
     */
    synchronized AuthOutcome checkSessionIp(String key, String ip) {
        // Reads and updates the history under the same lock. Without that, two concurrent first
        // requests could both return FIRST, or overwrite each other's new IP.
        String history = ipCache.getValidEntry(key);
        if (history == null) {
            ipCache.put(key, ip);
            return AuthOutcome.FIRST;
        }
        List<String> ips = new ArrayList<>(Arrays.asList(history.split(SEPARATOR)));
        if (ips.contains(ip)) {
            return AuthOutcome.SKIP;
        }
        // recordSessionIp re-reads the entry itself; being synchronized on the same object, the
        // nested call reenters the lock held here.
        recordSessionIp(key, ip);
        return AuthOutcome.NEW_IP;
    }

    /** Records the IP of a session in the cache, keeping the newest ones. */
    synchronized void recordSessionIp(String key, String ip) {
        String history = ipCache.getValidEntry(key);
        // An expired or missing entry starts an empty list, so this also creates the first entry
        // when called from logLogin.
        List<String> ips = new ArrayList<>(history != null ? Arrays.asList(history.split(SEPARATOR))
                : List.of());
        if (!ips.contains(ip)) {
            ips.add(ip);
        }
        // Drops the oldest IPs first. A session already holding 8 IPs that sees a 9th loses the
        // one at index 0 and keeps the newest 8, so a dropped IP later counts as NEW_IP again.
        while (ips.size() > MAX_IP_HISTORY) {
            ips.remove(0);
        }
        ipCache.put(key, String.join(SEPARATOR, ips));
    }

    /**
     * Logs an admin request authenticated by a session or token, once per
     * session when first seen on this node and again for each new client IP.
     *
     * @param  node the node handling the request
     * @param  request the authenticated request
     * @param  account the authenticated account
     * @param  authMethod how the request was authenticated
     * @param  sessionId the session id or token, nothing is logged when null
     */
    void logSessionReplayCheck(Controller node, HttpServletRequest request, Account account,
                               String authMethod, String sessionId) {
        // Non-admin accounts and requests without a session id are never tracked, so they never
        // add entries to the cache.
        if (sessionId == null || request == null || !isAdmin(account)) {
            return;
        }
        // Skip requests relayed by a cluster peer node.
        if (ProxyServlet.isProxied(request)
                && Boolean.TRUE.equals(request.getAttribute("pf.int1855.peerIsClusterNode"))) {
            return;
        }
        // Failures are caught as RuntimeException, so an exception in hashing, the cache or the
        // request accessors cannot reach the caller.
        try {
            // The key uses the bare client address, not the via address, so the same client
            // reaching this node over a different hop is not treated as a new IP.
            String ip = describeClientAddress(request);
            String key = sessionKey(authMethod, sessionId);
            AuthOutcome outcome = checkSessionIp(key, ip);
            if (outcome == AuthOutcome.SKIP) {
                return;
            }
            // The message itself shows the fuller request source, including the via hop, and the
            // short hash reference of the key rather than the session id.
            String message = describeAuthentication(account, authMethod,
                    describeRequestSource(request),
                    describeNode(node), ProxyServlet.isProxied(request),
                    key, ServletUtils.getUserAgent(request));
            if (outcome == AuthOutcome.NEW_IP) {
                LOG.warning(message + " - another IP than before on this node, possible session replay");
            } else {
                LOG.info(message + " - first seen on this node");
            }
        } catch (RuntimeException e) {
            // Auditing must never break the request for the authenticated admin
            LOG.log(Level.WARNING, account.getUsername()
                    + ": Unable to log admin authentication. " + e, e);
        }
    }

    /**
     * Called when a login attempt was successful
     *
     * @param  node the node handling the request
     * @param  request the login request
     * @param  account the authenticated account
     * @param  csrfToken session id tracked as session cookie for later requests, may be null
     * @param  loginMethod how the login was done
     */
    void logLogin(Controller node, HttpServletRequest request, Account account, String csrfToken,
                  String loginMethod) {
        // Unlike logSessionReplayCheck, logLogin needs no session id, so every admin login is
        // logged even when csrfToken is null.
        if (request == null || !isAdmin(account)) {
            return;
        }
        try {
            String ip = describeRequestSource(request);
            // Seed the session replay tracker with the client IP so the next
            // request of this session from the same IP is not logged again.
            String key = csrfToken != null
                    ? sessionKey(SESSION_COOKIE_METHOD, csrfToken) : null;
            // The key is built with SESSION_COOKIE_METHOD because the later cookie or jsessionid
            // requests of this session look up that same key. Without this seeding, the first
            // request after the login would log FIRST again.
            if (key != null) {
                recordSessionIp(key, describeClientAddress(request));
            }

            // loginMethod comes from the caller and is escaped and capped at 100 characters. The
            // ref is only printed when a csrfToken was given.
            LOG.info(describeAuthentication(account, escapeAndTruncate(loginMethod, 100), ip,
                    describeNode(node), ProxyServlet.isProxied(request),
                    key, ServletUtils.getUserAgent(request)));
        } catch (RuntimeException e) {
            // Auditing must never break the request for the authenticated admin
            LOG.log(Level.WARNING, account.getUsername()
                    + ": Unable to log admin login. " + e, e);
        }
    }

    /**
     * Called when an API token was successfully created for an admin.
     */
    public static void logApiTokenCreated(Controller node, HttpServletRequest request,
                                          Account account, String tokenId, long absoluteExpiry) {
        // Token creation is logged without the isAdmin check; only a null request or account
        // suppresses it.
        if (request == null || account == null) {
            return;
        }
        // Only a prefix of the token id is logged. A 40 character id prints its first 12
        // characters, and a 5 character id prints all 5.
        String prefix = tokenId == null ? "-"
                : tokenId.substring(0, Math.min(MAX_TOKEN_PREFIX_LENGTH, tokenId.length()));
        LOG.info("Server admin " + account.getUsername()
                + ": created long-lived API token " + prefix
                + ", valid until " + Format.formatDateCanonical(new Date(absoluteExpiry))
                + ", from " + describeRequestSource(request)
                + " on node " + describeNode(node));
    }

    static String describeAuthentication(Account account, String method, String ip, String nodeName,
                                         boolean proxied, String sessionKey, String userAgent) {
        StringBuilder sb = new StringBuilder();
        sb.append("Server admin ").append(account.getUsername())
          .append(": authenticated by ").append(method)
          .append(" from ").append(ip)
          .append(" on node ").append(nodeName);
        if (proxied) {
            sb.append(" (proxied by cluster node)");
        }
        if (sessionKey != null) {
            sb.append(", ref ").append(shortRef(sessionKey));
        }
        // A missing user agent prints "-", and a longer one is cut at 200 characters followed by
        // "...".
        sb.append(", user agent: ").append(escapeAndTruncate(userAgent != null ? userAgent : "-",
                MAX_USER_AGENT_LENGTH));
        return sb.toString();
    }

    /** True for server admin accounts only, other accounts are not audited. */
    private static boolean isAdmin(Account account) {
        return account != null && account.hasPermission(AdminPermission.INSTANCE);
    }

    /** Shortens the hashed reference (key) to a short prefix for readable logs. */
    static String shortRef(String sessionKey) {
        // Keeps what follows the last colon, so "session cookie:3f2a9c0d1e4b5a..." yields the hash
        // "3f2a9c0d1e4b...". That hash is then cut to its first 12 characters.
        String hash = sessionKey.substring(sessionKey.lastIndexOf(':') + 1);
        return hash.substring(0, Math.min(MAX_TOKEN_PREFIX_LENGTH, hash.length()));
    }

    /**
     * Builds the IP history cache key for a session. A jsessionid parameter
     * counts as the session cookie. The session ID is hashed so the raw value
     * never sits in the cache.
     */
    static String sessionKey(String method, String sessionId) {
        // A session id sent as a jsessionid URL parameter and the same id sent as a cookie share
        // one history, so switching between the two is not reported as a first sighting.
        if (JSESSIONID_PARAM_METHOD.equals(method)) {
            method = SESSION_COOKIE_METHOD;
        }
        // sha256Hex gives 64 hex characters, so the key is the method label, a colon and that
        // hash.
        return method + ":" + DigestUtils.sha256Hex(sessionId);
    }

    /**
     * Best known client IP address, escaped and truncated.
     */
    static String describeClientAddress(HttpServletRequest request) {
        String ip = ServletUtils.getClientIp(request);
        // Capped at 64 characters; a client address that cannot be found becomes the literal
        // "unknown", which then acts as one shared IP in the history.
        return ip != null ? escapeAndTruncate(ip, 64) : "unknown";
    }

    /**
     * The client address plus the address the request came via, if that
     * differs.
     */
    static String describeRequestSource(HttpServletRequest request) {
        String ip = ServletUtils.getClientIp(request);
        String via = ServletUtils.getRemoteAddress(request);
        if (ip != null && via != null && !ip.equals(via)) {
            ip = ip + " via " + via;
        }
        return ip != null ? escapeAndTruncate(ip, 128) : "unknown";
    }

    private static String describeNode(Controller node) {
        // Either a null controller or a missing own member yields "unknown".
        Member myself = node != null ? node.getMySelf() : null;
        return myself != null ? myself.getNick() : "unknown";
    }

    /**
     * Guards the single-line audit format. CR/LF are escaped (log forging),
     * the length is bounded so a crafted request cannot spam the log.
     */
    static String escapeAndTruncate(String value, int maxLength) {
        // Escaping happens before the length check, so each escaped line break counts as two
        // characters. A 250 character value with a limit of 200 becomes its first 200 characters
        // plus "...", 203 in all.
        String s = value.replace("\r", "\\r").replace("\n", "\\n");
        return s.length() > maxLength ? s.substring(0, maxLength) + "..." : s;
    }
}
