/*
 * Decides how long authentication tokens may stay valid. A configured lifetime is read by
 * configuredLifetimeSeconds and clamped by maxLifetimeSeconds. capLifetime then cuts it to one day
 * for admins or one year for everyone else, and lifetimeForAccount chains these steps for a login.
 * For tokens that already exist, tokenLifetimeSeconds picks one day or one year from the token's
 * notes, its node and two server settings. capTokenLifetime applies that choice to a single token,
 * and cutDownOverlongTokens applies it to stored tokens through TokenDAO and AccountDAO. The only
 * shared state is the map of configuration values that have already been warned about.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Token;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The token lifetime policy.
 * <ul>
 *     <li>Tokens of accounts holding the <b>Admin</b> permission are limited to {@link #ONE_DAY_SECONDS}, unless
 *     the token is flagged as long-lived admin token ({@link #LONG_LIVED_ADMIN_NOTE}) and long-lived admin tokens
 *     are enabled, or the token is a short-lived candidate ({@link #isShortLivedCandidate}) and admin client login
 *     is enabled.</li>
 *     <li>All other tokens are limited to {@link #YEAR_SECONDS}.</li>
 *     <li>Configured web token lifetimes are limited to {@link #MONTH_SECONDS}, all other configured lifetimes to
 *     {@link #YEAR_SECONDS}.</li>
 * </ul>
 */
public final class TokenPolicy {

    private static final Logger LOG = Logger.getLogger(TokenPolicy.class.getName());

    /**
     * Lifetime of administrator tokens (client and web session).
     */
    private static final long SHORT_LIVED_SECONDS = 24L * 60 * 60;

    /**
     * 30 days = 2,592,000 s and 365 days = 31,536,000 s, with no leap days counted. The L suffix
     * keeps the arithmetic in long, which matters where callers multiply by 1000: 31,536,000,000
     * ms is far beyond int range.
     */
    public static final long MONTH_SECONDS = 30L * 24 * 60 * 60;
    public static final long YEAR_SECONDS = 365L * 24 * 60 * 60;

    // short-lived policy
    public static final long ONE_DAY_SECONDS = SHORT_LIVED_SECONDS;

    /**
     * Note marker for tokens which are flagged to be long-lived.
     */
    public static final String LONG_LIVED_ADMIN_NOTE = "webdav:long-lived-admin";

    /** Last excessive value warned about per config key, so each value is logged only once. */
    private static final Map<String, Integer> lastWarnedValues = new ConcurrentHashMap<>();

    /**
     * Only static methods exist, so the class is never instantiated.
     */
    private TokenPolicy() {}

    /**
     * The upper limit for a configurable validity - {@link #MONTH_SECONDS} for
     * {@link ConfigurationServerEntry#SECURITY_TOKENS_WEB_VALID_TIME_SECONDS web}, {@link #YEAR_SECONDS} for all other
     * types.
     *
     * @param entry either client or web validity time
     * @return the maximum validity for the given type
     */
    public static long maxLifetimeSeconds(ConfigurationServerEntry entry) {
        // Compared by identity: only the web entry gets one month, and the client entry or any
        // other entry gets one year.
        return entry == ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS
                ? MONTH_SECONDS : YEAR_SECONDS;
    }

    /**
     * @param admin is admin?
     * @return {@link #ONE_DAY_SECONDS} for admins, {@link #YEAR_SECONDS} otherwise
     */
    public static long defaultLifetimeSeconds(boolean admin) {
        return admin ? ONE_DAY_SECONDS : YEAR_SECONDS;
    }

    /**
     * null-safe.
     *
     * @param account the account
     * @return true if account has admin permission - false otherwise
     */
    public static boolean hasAdminPermission(Account account) {
        return account != null && account.hasPermission(AdminPermission.INSTANCE);
    }

    /**
     * The lifetime configured for the given token type - or 0 if not set.
     * <br/>
     * Values above {@link #maxLifetimeSeconds(ConfigurationServerEntry)} are limited to that maximum. The admin limit
     * is not applied here, see {@link #capLifetime}.
     *
     * @param controller the controller used to load the server config entry
     * @param entry      either client or web validity time
     * @return the configured lifetime in seconds, 0 if not set
     */
    public static long configuredLifetimeSeconds(Controller controller, ConfigurationServerEntry entry) {
        // An unset entry yields null and becomes 0. capLifetime keeps 0 as min(0, cap) = 0, and
        // effectiveLifetime treats values of 0 or below as "not set".
        final Integer valueInt = entry.getValueInt(controller);
        if (valueInt == null) {
            return 0;
        }
        final long maxLifetime = maxLifetimeSeconds(entry);
        // The Integer is unboxed and compared as a long. For example, a web value of 5,000,000 is
        // above 2,592,000, so 2,592,000 is returned. Negative values fall through and are returned
        // unchanged.
        if (valueInt > maxLifetime) {
            // warn only if the value changed since the last warning
            if (!valueInt.equals(lastWarnedValues.put(entry.getConfigKey(), valueInt))) {
                LOG.warning(entry.getConfigKey() + ": " + valueInt + "s exceeds the maximum token lifetime. "
                        + "Using " + maxLifetime + "s");
            }
            return maxLifetime;
        }
        return valueInt;
    }

    /**
     * The lifetime to use for the given type and account - respects the admin limit, except for client tokens while
     * admin client login is enabled.
     *
     * @param controller        the controller used to load the server config entry
     * @param entry             either client or web validity time
     * @param account           the logging in account
     * @return the lifetime in seconds for this token type and account
     */
    public static long lifetimeForAccount(Controller controller, ConfigurationServerEntry entry, Account account) {
        // longLived holds only for the client entry while admin client login is on; the admin flag
        // is then passed as false and the one-year cap applies. For example, an admin with a web
        // entry configured to 604,800 gets min(604,800, 86,400) = 86,400. The same admin with the
        // client entry and the setting on keeps 604,800.
        boolean longLived = entry == ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS
                && isAdminClientLoginEnabled(controller);
        return capLifetime(configuredLifetimeSeconds(controller, entry), hasAdminPermission(account) && !longLived);
    }

    /**
     * @param configuredSeconds the configured lifetime in seconds (see {@link #configuredLifetimeSeconds})
     * @param admin             administrator (tokens): shorten
     * @return configuredSeconds, but max {@link #SHORT_LIVED_SECONDS} for admins, max {@link #YEAR_SECONDS} other tokens
     */
    public static long capLifetime(long configuredSeconds, boolean admin) {
        // For example, capLifetime(2,592,000, true) = 86,400 and capLifetime(2,592,000, false) =
        // 2,592,000. An unset value of 0 stays 0 either way.
        return Math.min(configuredSeconds, defaultLifetimeSeconds(admin));
    }

    // Central rules

    /**
     * The maximum lifetime for the given token.
     *
     * @param controller         the controller
     * @param token              the candidate
     * @param clientLoginEnabled true to apply the short lifetime
     * @return {@link #SHORT_LIVED_SECONDS} if short lifetime is requested and the token is neither an enabled
     *         long-lived admin token nor a short-lived candidate with admin client login enabled, otherwise
     *         {@link #YEAR_SECONDS}
     */
    public static long tokenLifetimeSeconds(Controller controller, Token token, boolean clientLoginEnabled) {
        // Each exemption needs both a token shape and a server setting. The two shapes exclude
        // each other: a short-lived candidate needs a node and null notes, while a long-lived
        // admin token needs no node and the exact note.
        boolean longLived = isLongLivedAdminToken(token) && isAdminLongLivedEnabled(controller);
        boolean customerAdministrator = isShortLivedCandidate(token) && isAdminClientLoginEnabled(controller);
        // When clientLoginEnabled is false, the result is always YEAR_SECONDS, whatever the token
        // or settings.
        return clientLoginEnabled && !longLived && !customerAdministrator
                ? SHORT_LIVED_SECONDS : YEAR_SECONDS;
    }

    /**
     * Trims the validity of the given token down to what {@link #tokenLifetimeSeconds} decides. Only tokens with an
     * account and without service info are trimmed.
     *
     * @param controller         controller
     * @param token              the candidate
     * @param clientLoginEnabled true to apply the short lifetime
     * @return true if the call changed the validity.
     */
    public static boolean capTokenLifetime(Controller controller, Token token, boolean clientLoginEnabled) {
        // Service tokens and tokens without an account return false before any configuration is
        // read.
        if (token.getServiceInfo() == null && token.getAccountInfo() != null) {
            // Seconds are converted to milliseconds, e.g. 86,400 s becomes 86,400,000 ms, and the
            // boolean result of capValidTo is passed through.
            return token.capValidTo(tokenLifetimeSeconds(controller, token, clientLoginEnabled) * 1000L);
        }
        return false;
    }

    /**
     * Limits the validity of stored tokens: to {@link #YEAR_SECONDS}, and for tokens of accounts holding the admin
     * permission to the lifetime decided by {@link #tokenLifetimeSeconds}.
     *
     * @param controller  the controller used to read the configuration entries
     * @param tokenDAO    the token dao
     * @param accountDAO  the account dao
     * @return the number of tokens cut down to this policy
     */
    public static int cutDownOverlongTokens(Controller controller, TokenDAO tokenDAO, AccountDAO accountDAO) {
        final long start = System.currentTimeMillis();
        // The first pass passes a null account and a cap of 31,536,000,000 ms. Through the default
        // limitValidity, that same cap is used for every token.
        int adjusted = tokenDAO.limitValidity(null, YEAR_SECONDS * 1000L);
        // tokens of admins (accounts holding admin permission)
        for (Account admin : accountDAO.findAllWithPermission(AdminPermission.INSTANCE)) {
            // The change counts of all calls are summed, so a token shortened in both passes
            // counts twice.
            adjusted += tokenDAO.limitValidityTo(admin.getOID(), ONE_DAY_SECONDS * 1000L,
                    token -> tokenLifetimeSeconds(controller, token, true) * 1000L);
        }
        if (adjusted > 0) {
            LOG.info("Tokens: Cut down the lifetime of " + adjusted + " tokens to the maximum in "
                    + (System.currentTimeMillis() - start) + "ms");
        }
        return adjusted;
    }

    /**
     * @param controller  the controller used to read the "login admin client enabled" setting
     * @return true if enabled
     */
    public static boolean isAdminClientLoginEnabled(Controller controller) {
        // Boolean.TRUE.equals treats an unset (null) setting as disabled.
        return Boolean.TRUE.equals(ConfigurationServerEntry.LOGIN_ADMIN_CLIENT_ENABLED.getValueBoolean(controller));
    }

    /**
     * @param token the token
     * @return true if the token has an account, no service info, a non-iOS node and no notes
     */
    public static boolean isShortLivedCandidate(Token token) {
        // The candidate needs an account, no service, a node that is not iOS, and no notes; any
        // notes at all, including the long-lived note, exclude it.
        final MemberInfo nodeInfo = token.getNodeInfo();
        return token.getAccountInfo() != null && token.getServiceInfo() == null
                && nodeInfo != null && !nodeInfo.isIOS() && token.getNotes() == null;
    }

    /**
     * @param controller the controller
     * @return true if long-lived admin tokens are allowed
     */
    public static boolean isAdminLongLivedEnabled(Controller controller) {
        // As with admin client login, a null setting counts as disabled.
        final Boolean valueBoolean = ConfigurationServerEntry.SECURITY_TOKENS_ADMIN_LONG_LIVED.getValueBoolean(controller);
        return Boolean.TRUE.equals(valueBoolean);
    }

    /**
     * @param token the candidate
     * @return true if the token has an account, no service info, no node and the notes are exactly
     *         {@link #LONG_LIVED_ADMIN_NOTE}
     */
    public static boolean isLongLivedAdminToken(Token token) {
        MemberInfo nodeInfo = token.getNodeInfo();
        return token.getAccountInfo() != null && token.getServiceInfo() == null && nodeInfo == null
                && LONG_LIVED_ADMIN_NOTE.equals(token.getNotes());
    }

    /**
     * @param notes the requested notes
     * @return true if the notes start with {@link #LONG_LIVED_ADMIN_NOTE}, ignoring case and leading whitespace
     */
    public static boolean isLongLivedAdminNote(String notes) {
        // The text is trimmed, then lower-cased, then matched against a lower-case constant, so
        // case is ignored. For example, "  WebDAV:Long-Lived-Admin backup" returns true, yet a
        // token storing those notes fails isLongLivedAdminToken, which needs an exact match.
        return notes != null && notes.trim().toLowerCase().startsWith(LONG_LIVED_ADMIN_NOTE);
    }

    /**
     * The validity period to apply for a token to be issued.
     *
     * @param settingSeconds  configured value - {@code 0} or negative: not set, then {@code notSetDefaultSeconds} applies
     * @param notSetDefaultSeconds default and upper limit of the validity
     * @param addressPolicy   true to limit the validity to {@link #ONE_DAY_SECONDS}
     * @param adminLongLived  true to skip the one day limit
     * @return validity in seconds for the token to be issued
     */
    public static long effectiveLifetime(long settingSeconds, long notSetDefaultSeconds, boolean addressPolicy,
            boolean adminLongLived) {
        // A positive setting is capped by the default, e.g. min(3,000,000, 2,592,000) = 2,592,000.
        // A setting of 0 or below takes the default as it is.
        long validSeconds = settingSeconds > 0 ? Math.min(settingSeconds, notSetDefaultSeconds) : notSetDefaultSeconds;
        // For example, a setting of 0, a default of 2,592,000 and addressPolicy true with
        // adminLongLived false give min(2,592,000, 86,400) = 86,400. With adminLongLived true, the
        // result stays 2,592,000.
        return addressPolicy && !adminLongLived ? Math.min(validSeconds, ONE_DAY_SECONDS) : validSeconds;
    }

}
