/*
 * Logs administrator changes to the server configuration as one warning line per changed key.
 * Callers take a snapshot with getConfigSnapshot before saving, then pass it to
 * auditConfigChanges, which compares it with a fresh snapshot. Single values can be logged with
 * logChangedValue, and refused submissions with logRefusedChange. Every line names the current
 * session account and client address, taken from WebAuth. Values pass through maskValue, so secret
 * keys show only XXX and plain values are escaped and shortened by LoginAuditor.escapeAndTruncate.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Debug;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Audits administrator changes to the server configuration.
 * <p>
 * Changed values are written to the server log
 * ("$key: config changed by $username from $ip via $via: old -> new"), secret values masked.
 * <p>
 * {@link #auditConfigChanges} logs every value that differs from an earlier snapshot.
 */
public final class ConfigAuditor {
    private static final Logger LOG = Logger.getLogger(ConfigAuditor.class.getName());

    /** Shown instead of a non-empty secret value, always the same so the length of the
     *  secret is not visible in the log. */
    static final String MASK = "XXX";
    /** Shown for a value that is not set. */
    static final String UNSET_VALUE = "(unset)";

    /** Plain values are truncated so one entry cannot bloat the log. */
    private static final int MAX_VALUE_LENGTH = 200;

    /**
     * The class has only static members, so the constructor is private and no instance is ever
     * created.
     */
    private ConfigAuditor() {
    }

    /** @return a copy of the current server configuration (key -> value). */
    public static Map<String, String> getConfigSnapshot(Controller controller) {
        Properties props = controller.getConfig();
        Map<String, String> snapshot = new HashMap<>();
        // Properties is a Hashtable, whose methods synchronize on the object itself. Holding its
        // monitor keeps those methods out while the names and values are copied, so the snapshot
        // is consistent.
        synchronized (props) {
            for (String key : props.stringPropertyNames()) {
                snapshot.put(key, props.getProperty(key));
            }
        }
        return snapshot;
    }

    /**
     * Logs every configuration value that differs between the given snapshot and the
     * current server configuration.
     *
     * @return the number of changed values
     */
    public static int auditConfigChanges(Controller controller, Map<String, String> before,
                                         String via) {
        try {
            Map<String, String> now = getConfigSnapshot(controller);
            // Takes the union of both key sets, so added and removed keys are caught too. The
            // TreeSet logs them in sorted key order.
            TreeSet<String> keys = new TreeSet<>(before.keySet());
            keys.addAll(now.keySet());
            // Admin and IP are looked up once and reused for every changed key.
            String admin = currentAdminName();
            String ip = currentClientAddress();
            int changed = 0;
            for (String key : keys) {
                String was = before.get(key);
                String current = now.get(key);
                // Objects.equals treats a missing key as null. A key only in the new snapshot,
                // like b=2, logs "(unset) -> '2'" and raises the count by one.
                if (!Objects.equals(was, current)) {
                    LOG.warning(describeChange(key, was, current, admin, ip, via));
                    changed++;
                }
            }
            return changed;
        } catch (RuntimeException e) {
            // Auditing must never break the save
            LOG.log(Level.WARNING, via + ": Unable to audit config changes. " + e, e);
            // After an exception nothing more is logged for this save and 0 is returned, even if
            // some changes were already logged.
            return 0;
        }
    }

    /**
     * Explicit (value based) audit of a single setting. Logs only if the submitted value
     * differs from the current one. A null value is logged as {@code (unset)}.
     *
     * @return true if a change was logged
     */
    public static boolean logChangedValue(String key, String oldValue,
                                          String newValue, String via) {
        // Two nulls or equal strings log nothing. Changing null to "" does count, printed as
        // "(unset) -> ''".
        if (Objects.equals(oldValue, newValue)) {
            return false;
        }
        LOG.warning(describeChange(key, oldValue, newValue,
                currentAdminName(), currentClientAddress(), via));
        return true;
    }

    /**
     * Logs a configuration setting that was submitted but refused.
     */
    public static void logRefusedChange(String key, String submitted, String reason) {
        // A null key is reported under the generic label "Configuration".
        String target = key != null ? LoginAuditor.escapeAndTruncate(key, MAX_VALUE_LENGTH)
                : "Configuration";
        LOG.warning(target + ": Refused " + submitted + " by " + currentAdminName()
                + " from " + currentClientAddress() + ", " + reason);
    }

    /** Formats a config change log entry. */
    static String describeChange(String key, String oldValue, String newValue,
                                 String adminName, String ip, String via) {
        return LoginAuditor.escapeAndTruncate(key, MAX_VALUE_LENGTH) + ": config changed by "
                + adminName + " from " + ip + " via " + via + ": "
                + maskValue(key, oldValue) + " -> " + maskValue(key, newValue);
    }

    /**
     * True for keys whose values are masked in the log (see {@link Debug}); the admin IP
     * list is always logged in plain.
     */
    static boolean isSecretConfigKey(String key) {
        // The admin IP list is checked without regard to case and excluded first, so it is logged
        // in plain even if Debug.isSecretKey matches it.
        return !ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST.getConfigKey()
                .equalsIgnoreCase(key)
                && Debug.isSecretKey(key);
    }

    static String maskValue(String key, String value) {
        // Absence is checked before secrecy, so an unset secret prints "(unset)", not the mask.
        if (value == null) {
            return UNSET_VALUE;
        }
        // An empty secret prints as '' rather than XXX, so clearing a secret stays visible in the
        // log.
        if (isSecretConfigKey(key) && !value.isEmpty()) {
            return MASK;
        }
        // Plain values are single-quoted after escaping, so an empty value shows as '' and cannot
        // be confused with "(unset)".
        return "'" + LoginAuditor.escapeAndTruncate(value, MAX_VALUE_LENGTH) + "'";
    }

    private static String currentAdminName() {
        Account account = WebAuth.getSessionAccount();
        // When no session account is available, for example outside a web request, the entry shows
        // "unknown account".
        return account != null ? account.getUsername() : "unknown account";
    }

    private static String currentClientAddress() {
        HttpServletRequest request = WebAuth.getCurrentRequest();
        // Without a current request "unknown IP" is logged. Otherwise it gives the same client and
        // via text as the login audit.
        return request != null ? LoginAuditor.describeRequestSource(request) : "unknown IP";
    }
}
