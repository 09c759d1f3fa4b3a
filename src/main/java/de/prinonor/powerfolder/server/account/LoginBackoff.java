/*
 * Wraps a login call with failure counting in three trackers: username plus address, username
 * alone with a doubled threshold, and, optionally, address alone. authenticate first asks every
 * tracker whether it blocks, then records a failure in each tracker in advance, then runs the
 * login. On success it takes those failures back again. Each BackoffTracker holds its own
 * synchronized, access-ordered map of per-key BackoffState and turns counts at or above its
 * threshold into a blocked-until time. The thresholds are read through suppliers on every call,
 * and the time comes from the injected clock.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AuthenticationFailedException;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Login throttling. Only login failures are tracked. Once a threshold of failures is reached, further logins are
 * blocked for an exponentially growing duration. Failures are tracked
 * <ul>
 *     <li>per username and address,</li>
 *     <li>per username from any address (twice the threshold),</li>
 *     <li>per address for any account (optional).</li>
 * </ul>
 * Each tracker keeps at most {@link #MAX_TRACKED_KEYS} entries, evicting the least recently accessed one.
 */
final class LoginBackoff {

    private static final Logger LOG = Logger.getLogger(LoginBackoff.class.getName());

    /** Failures per username and address. */
    private final BackoffTracker accountBackoff;

    /**
     * Failures per username from any address, with {@link #FAILURE_MULTIPLIER} times the threshold.
     */
    private final BackoffTracker addressBackoff;

    /**
     * Failures per address for any account. Counted from the first failure of the window.
     */
    private final BackoffTracker anyAccountBackoff;

    /**
     * Across the three trackers, the second argument caps a single block and the third is the
     * counting window. accountBackoff blocks up to 15 min, with a window of 15 min since the last
     * failure. addressBackoff uses twice the account threshold, blocks up to 1 min and has the
     * same 15 min window. anyAccountBackoff blocks up to 5 min, with a window of 15 min counted
     * from the first failure.
     */
    LoginBackoff(IntSupplier accountThreshold, IntSupplier anyAccountThreshold, LongSupplier clock) {
        this.clock = clock;
        this.accountBackoff = new BackoffTracker(accountThreshold, ACCOUNT_MAX_BACKOFF_MILLIS, ANY_ACCOUNT_MAX_BACKOFF_MILLIS,
                false);
        this.addressBackoff = new BackoffTracker(() -> accountThreshold.getAsInt() * FAILURE_MULTIPLIER,
                ADDRESS_BASE_WINDOW_MILLIS, ADDRESS_MAX_BACKOFF_MILLIS, false);
        this.anyAccountBackoff = new BackoffTracker(anyAccountThreshold, ANY_ACCOUNT_BASE_WINDOW_MILLIS,
                ADDRESS_MAX_BACKOFF_MILLIS, true);
    }

    static final long ACCOUNT_MAX_BACKOFF_MILLIS = 15L * 60 * 1000;
    static final long ANY_ACCOUNT_BASE_WINDOW_MILLIS = 5L * 60 * 1000;
    static final long ANY_ACCOUNT_MAX_BACKOFF_MILLIS = ACCOUNT_MAX_BACKOFF_MILLIS;
    static final long ADDRESS_BASE_WINDOW_MILLIS = 60L * 1000;
    static final long ADDRESS_MAX_BACKOFF_MILLIS = ACCOUNT_MAX_BACKOFF_MILLIS;
    static final int FAILURE_MULTIPLIER = 2;
    /**
     * The limit applies to each tracker separately, so up to 60,000 keys can be held in total.
     */
    static final int MAX_TRACKED_KEYS = 20000;

    private final LongSupplier clock;

    /**
     * Runs the login call {@code login} for {@code username} from {@code addressString} unless a tracker blocks it.
     * A failure is recorded before the call and cleared again if the call returns an account.
     *
     * @param username             the username of the account intending to log in
     * @param addressString        request origin IP address, may be null
     * @param parametersAreTrusted true to also track failures per address for any account
     * @param login                the login call
     * @return the account returned by the login call, may be null
     * @throws AuthenticationFailedException if the login is blocked
     */
    Account authenticate(String username, String addressString, boolean parametersAreTrusted, Supplier<Account> login) {
        // For example, the username " Alice " with a null address gives the key "alice|-".
        // Trimming and lower-casing make case variants count against the same entry.
        final String normalizedUsername = username.trim().toLowerCase(Locale.ROOT);
        final String key = normalizedUsername + "|" + (addressString != null ? addressString : "-");
        // Address-wide tracking happens only when the caller vouches for the parameters and an
        // address is known.
        final boolean anyAccountProtection = parametersAreTrusted && addressString != null;

        long nowMillis = clock.getAsLong();
        // Blocked attempts throw before anything is counted, so they neither reach the login call
        // nor extend the block.
        if (accountBackoff.isBlocked(key, nowMillis)
                || addressBackoff.isBlocked(normalizedUsername, nowMillis)
                || anyAccountProtection && anyAccountBackoff.isBlocked(addressString, nowMillis)) {
            // blocked - no password check
            throw loginFailed(username);
        }

        // Each failure is recorded before the login runs, so parallel attempts with the same key
        // see it while a password check is still pending. The finally block undoes it on success.
        int accountFailureCount = accountBackoff.recordFailure(key, nowMillis);
        int ipAddressFailureCount = addressBackoff.recordFailure(normalizedUsername, nowMillis);
        int oneAddressVsAllAccountFailureCount = anyAccountProtection
                ? anyAccountBackoff.recordFailure(addressString, nowMillis) : 0;
        // -1 means another thread started a block in between. Failures already recorded in the
        // other trackers during this attempt stay counted.
        if (accountFailureCount < 0 || ipAddressFailureCount < 0 || oneAddressVsAllAccountFailureCount < 0) {
            // still blocked (concurrency)
            throw loginFailed(username);
        }

        Account account = null;
        try {
            // If login throws, account stays null: the finally block takes the failure path, the
            // recorded failures remain, and the exception propagates.
            account = login.get();
        } finally {
            if (account != null) {
                // successful -> forgive failures
                accountBackoff.reset(key);
                addressBackoff.reset(normalizedUsername);
                if (anyAccountProtection) {
                    // only this failure is taken back, failures of other accounts from this address keep counting
                    anyAccountBackoff.forgive(addressString);
                }
            } else {
                String addrInfo = addressString != null ? " from " + addressString : "";

                // isBackoffStart is true only for the failure that exactly hits the threshold, so
                // each backoff is logged once rather than on every further failure.
                if (accountBackoff.isBackoffStart(accountFailureCount)) {
                    LOG.warning(normalizedUsername + ": Login backoff started after " + accountFailureCount
                            + " failed logins" + addrInfo);
                }
                if (addressBackoff.isBackoffStart(ipAddressFailureCount)) {
                    LOG.warning(normalizedUsername + ": Login backoff started after " + ipAddressFailureCount
                            + " failed logins from any address");
                }
                if (anyAccountProtection && anyAccountBackoff.isBackoffStart(oneAddressVsAllAccountFailureCount)) {
                    LOG.warning(addressString + ": Login backoff started after "
                            + oneAddressVsAllAccountFailureCount + " failed logins of any account");
                }
            }
        }
        return account;
    }

    private static AuthenticationFailedException loginFailed(String username) {
        return new AuthenticationFailedException("Login failed for " + username + ". Too many failed logins");
    }

    /**
     * One key's window. windowStart and lastFailure feed the window expiry, count is the number of
     * failures in the window, and blockedUntil is the clock time before which the key is blocked
     * (0 means not blocked).
     */
    private static final class BackoffState {
        private long windowStart;
        private long lastFailure;
        private int count;
        private long blockedUntil;
    }

    private static final class BackoffTracker {
        private final IntSupplier threshold;
        /** Upper limit of a single block duration */
        private final long baseDelay;
        /** Length of the counting window */
        private final long maxDelay;
        /**
         * true: window counted from the first failure,
         * false: window counted from the last failure
         */
        private final boolean windowFromFirstFailure;
        /**
         * Access order true makes every get move the entry to the end. Even isBlocked changes the
         * map, so all map access is synchronized, and the least recently accessed key is dropped
         * once there are more than 20,000.
         */
        private final Map<String, BackoffState> states = new LinkedHashMap<String, BackoffState>(256, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, BackoffState> entry) {
                return size() > MAX_TRACKED_KEYS;
            }
        };

        BackoffTracker(IntSupplier threshold, long baseDelay, long maxDelay, boolean windowFromFirstFailure) {
            this.threshold = threshold;
            this.baseDelay = baseDelay;
            this.maxDelay = maxDelay;
            this.windowFromFirstFailure = windowFromFirstFailure;
        }

        synchronized boolean isBlocked(String key, long nowMillis) {
            // A threshold of 0 or below turns the tracker off: nothing blocks and recordFailure
            // returns 0.
            if (threshold.getAsInt() <= 0) {
                return false;
            }
            final BackoffState state = states.get(key);
            return state != null && nowMillis < state.blockedUntil;
        }

        /**
         * @return the number of failures in the window for this key,
         *         0 if tracking is disabled, -1 if still blocked
         */
        synchronized int recordFailure(String key, long nowMillis) {
            int activeThreshold = this.threshold.getAsInt();
            if (activeThreshold <= 0) {
                return 0;
            }
            BackoffState state = states.get(key);
            if (state != null && nowMillis < state.blockedUntil) {
                return -1;
            }
            // no window yet or window expired -> start a new one
            if (state == null
                    || nowMillis - (windowFromFirstFailure ? state.windowStart : state.lastFailure) > maxDelay) {
                state = new BackoffState();
                state.windowStart = nowMillis;
                states.put(key, state);
            }
            state.lastFailure = nowMillis;
            state.count++;
            if (state.count >= activeThreshold) {
                // block with exponential duration (1s, 2s, 4s, ...) capped at baseDelay
                long delay = Math.min(baseDelay, 1000L << Math.min(30, state.count - activeThreshold));
                state.blockedUntil = nowMillis + delay;
            }
            return state.count;
        }

        /**
         * @return true if exactly this failure count reached the threshold.
         */
        boolean isBackoffStart(int failureCount) {
            // Disabled (0) and concurrently blocked (-1) results never match a threshold, so they
            // are never logged as a backoff start.
            return failureCount > 0 && failureCount == threshold.getAsInt();
        }

        /**
         * Takes back one failure already counted for this key.
         */
        synchronized void forgive(String key) {
            final BackoffState state = states.get(key);
            if (state == null) {
                return;
            }
            // For example, with threshold 3, a 3rd failure that started a 1 s block followed by a
            // successful login drops the count to 2, below 3, so the block is lifted. A count that
            // falls to 0 or below removes the key entirely.
            state.count--;
            if (state.count <= 0) {
                states.remove(key);
            } else if (state.count < threshold.getAsInt()) {
                // back below the threshold -> lift the block
                state.blockedUntil = 0;
            }
        }

        synchronized void reset(String key) {
            states.remove(key);
        }
    }
}
