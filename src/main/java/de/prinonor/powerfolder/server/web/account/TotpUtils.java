/*
 * Decides from server configuration and account state whether an account must enroll for TOTP
 * two-factor authentication or pass it at login. It also verifies submitted codes against a
 * per-account failure counter, and creates the secrets, otpauth URIs and recovery words used
 * during enrollment. The policy checks all build on isMfaRequired and isLocalAdmin. checkTotp
 * combines isLocked, recordAttempt, isValidTotpCode and clearAttempts around one static map keyed
 * by account OID, which all server threads share. The counters live only in memory, so a restart
 * clears them and separate server processes count separately.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.taimos.totp.TOTP;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;
import org.bitcoinj.crypto.MnemonicCode;

/**
 * TOTP-related account state checks, attempt throttling and enrollment helpers.
 *
 * Admin vs 2FA terminology:
 * - "Local admin": an admin account that is not authenticated via Shibboleth.
 * - "Two-factor admin": an admin that carries a 2FA token. Two-factor verification applies to these accounts.
 */
public final class TotpUtils {

    private static final Logger LOG = Logger.getLogger(TotpUtils.class.getName());

    // oid -> [failedCount, windowStartMs]. Brute force throttling for TOTP.
    private static final Map<String, long[]> attemptsByOid = new ConcurrentHashMap<>();
    /**
     * A fifth wrong code inside one window locks the OID. LOCKOUT_MS, 900,000 ms, is both the
     * window length and the lock length, and both are measured from the first attempt of the
     * window.
     */
    public static final int MAX_ATTEMPTS = 5;
    public static final long LOCKOUT_MS = 15 * 60 * 1000L; // 15 minutes

    /**
     * Size above which recordAttempt sweeps out expired windows. Entries still inside their window
     * are kept, so the map can grow past this number.
     */
    private static final int MAX_TRACKED = 10_000;

    private TotpUtils() {
    }

    /**
     * True if the account has no 2FA token yet but MFA is required for it.
     *
     * @param controller the controller
     * @param account    the account
     * @return true if the account still has to enroll for two-factor authentication
     */
    public static boolean needsTwoFactorEnrollment(Controller controller, Account account) {
        // An account that already has a token is never asked to enroll again, whatever the
        // configuration says.
        if (account == null || account.hasTwoFactorAuthenticationToken()) {
            return false;
        }

        return isMfaRequired(controller, account);
    }

    /**
     * @param controller the controller
     * @param account    the account
     * @return true iff multi-factor authentication is enabled overall AND the given account is in a category for which
     * MFA is required by configuration (local admin, SAML, LDAP, RADIUS, or database).
     */
    public static boolean isMfaRequired(Controller controller, Account account) {
        if (account == null || !ConfigurationServerEntry.MFA_ENABLED.getValueBoolean(controller)) {
            return false;
        }
        // Under MFA_ADMIN_REQUIRED, local admins are required before any auth-type flag is read.
        // An admin authenticated by Shibboleth is not a local admin and is decided by the SAML
        // flag instead.
        if (ConfigurationServerEntry.MFA_ADMIN_REQUIRED.getValueBoolean(controller) && isLocalAdmin(account)) {
            return true;
        }

        // Each category counts only with its own flag. For example, an LDAP account returns false
        // when only MFA_SAML_REQUIRED is set.
        return (account.authByShibboleth() && ConfigurationServerEntry.MFA_SAML_REQUIRED.getValueBoolean(controller))
               || (account.authByLDAP() && ConfigurationServerEntry.MFA_LDAP_REQUIRED.getValueBoolean(controller))
               || (account.authByRADIUS() && ConfigurationServerEntry.MFA_RADIUS_REQUIRED.getValueBoolean(controller))
               || (account.authByDatabase() && ConfigurationServerEntry.MFA_DATABASE_REQUIRED.getValueBoolean(controller));
    }

    /**
     * True if the account must verify a TOTP code to log in: any two-factor admin, and any account with a 2FA token
     * whose MFA category is required by configuration.
     *
     * @param controller the controller
     * @param account    the account
     * @return true if the account must verify a TOTP code to log in
     */
    public static boolean needsTwoFactorLogin(Controller controller, Account account) {
        // An admin with a token must pass TOTP even when MFA_ENABLED is off, because
        // isTwoFactorAdmin reads no configuration.
        return isTwoFactorAdmin(account)
               || (account != null && account.hasTwoFactorAuthenticationToken() && isMfaRequired(controller, account));
    }

    /**
     * True if this account is a two-factor admin: has a 2FA token and the admin permission.
     *
     * @param account the account
     * @return true if account is a two-factor admin.
     */
    public static boolean isTwoFactorAdmin(Account account) {
        return account != null
               && account.hasTwoFactorAuthenticationToken()
               && account.hasPermission(AdminPermission.INSTANCE);
    }

    /**
     * True iff the account still needs to enroll for two-factor because MFA is globally enabled.
     * Local admins must enroll regardless of MFA_ADMIN_REQUIRED.
     *
     * @param controller the controller
     * @param account the account
     * @return true iff the account still needs to enroll for two-factor because MFA is globally enabled.
     */
    public static boolean adminEnrollmentRequired(Controller controller, Account account) {
        // Unlike isMfaRequired, this never reads MFA_ADMIN_REQUIRED. With MFA_ENABLED on, a local
        // admin without a token returns true even when that flag is off.
        return enrollmentRequiredFor(account, ConfigurationServerEntry.MFA_ENABLED.getValueBoolean(controller));
    }

    /**
     * Same check as {@link #adminEnrollmentRequired}, with the global MFA switch passed in instead of read from the
     * {@link Controller}.
     */
    static boolean enrollmentRequiredFor(Account account, boolean mfaEnabledGlobally) {
        return account != null
               && mfaEnabledGlobally
               && isLocalAdmin(account)
               && !account.hasTwoFactorAuthenticationToken();
    }

    private static boolean isLocalAdmin(Account account) {
        // Every account with the admin permission counts as local unless it authenticates by
        // Shibboleth, so LDAP, RADIUS and database admins all qualify.
        return account.hasPermission(AdminPermission.INSTANCE) && !account.authByShibboleth();
    }

    // --------------------------------------------------------------------------------------------------
    // Verification

    /**
     * True if {@code code} matches the current TOTP derived from the account's secret. False if no 2FA token is set
     * or the code is null.
     */
    public static boolean isValidTotpCode(Account account, String code) {
        if (account == null || !account.hasTwoFactorAuthenticationToken()) {
            return false;
        }
        if (code == null) {
            return false;
        }
        // Whitespace around the entered code is ignored. The code is compared with the single
        // value currentCode computes for the stored secret at this moment.
        return Objects.equals(code.trim(), currentCode(account.getTwoFactorAuthenticationToken()));
    }

    /**
     * Brute-force-aware TOTP check.
     * Returns {@link TotpResult#LOCKED} if the oid is already locked. Otherwise records the attempt and returns
     * {@link TotpResult#LOCKED} once more than {@link #MAX_ATTEMPTS} attempts were made in the current window.
     * Then validates the code; on a correct code clears the oid's attempts, on a wrong code the attempt stands
     * toward the lockout.
     *
     * @param account the account
     * @param code    the entered code
     * @param now     time in ms
     * @return TOTP result
     */
    public static TotpResult checkTotp(Account account, String code, long now) {
        // The account must be non-null, because its OID is read before any other check.
        String oid = account.getOID();
        // A locked OID returns here before recordAttempt, so calls made during the lock neither
        // raise the count nor move the window.
        if (isLocked(oid, now)) {
            // Already locked.
            return TotpResult.LOCKED;
        }
        // Trace within one window: wrong codes at counts 1 to 4 return WRONG. The fifth wrong code
        // also returns WRONG and is logged, and from then on isLocked holds until 900,000 ms after
        // the window's first attempt.
        int attempt = recordAttempt(oid, now);
        // Reached when concurrent calls all pass isLocked before any of them records. For example,
        // two calls at count 4 receive 5 and 6, and the second one ends here.
        if (attempt > MAX_ATTEMPTS) {
            // Too many attempts in the current window.
            return TotpResult.LOCKED;
        }
        // A correct code removes the entry even after four failures, so a correct fifth attempt
        // returns VALID and no lock follows.
        if (isValidTotpCode(account, code)) {
            clearAttempts(oid);
            return TotpResult.VALID;
        }
        if (attempt == MAX_ATTEMPTS) {
            LOG.info(account.getUsername() + ": TOTP locked after " + attempt + " wrong codes");
        }
        return TotpResult.WRONG;
    }

    /**
     * Increment the failure count for {@code oid}; reset if the previous window has expired. Returns the new count.
     * @param oid the oid (object id) of the account
     * @param now time in ms
     * @return the new count
     */
    public static int recordAttempt(String oid, long now) {
        // compute updates each key atomically and stores a new array instead of changing the old
        // one. The window begins at its first attempt and does not slide: with a first attempt at
        // 0 ms, a try at 900,001 ms starts a new window with count 1.
        long[] result = attemptsByOid.compute(oid, (u, e) ->
                e == null || now - e[1] > LOCKOUT_MS ? new long[]{1, now} : new long[]{e[0] + 1, e[1]});
        // Occasional eviction of expired entries to cap memory growth.
        if (attemptsByOid.size() > MAX_TRACKED) {
            // The sweep drops only entries whose window has passed. Active counters and locks
            // survive it.
            attemptsByOid.values().removeIf(e -> now - e[1] > LOCKOUT_MS);
        }
        return (int) result[0];
    }

    /**
     * @param oid the account oid
     * @param now time in ms
     * @return true if the oid is currently locked.
     */
    public static boolean isLocked(String oid, long now) {
        long[] e = attemptsByOid.get(oid);
        // The boundary matches recordAttempt. Exactly 900,000 ms after the window start the OID is
        // still locked, and one millisecond later it is not.
        return e != null && now - e[1] <= LOCKOUT_MS && e[0] >= MAX_ATTEMPTS;
    }

    /** Clear failure counters (called on a valid code). */
    public static void clearAttempts(String oid) {
        attemptsByOid.remove(oid);
    }

    // --------------------------------------------------------------------------------------------------
    // OTPAuth URI construction

    /** Build an {@code otpauth://} URI for the given account and hostname. */
    public static String otpAuthUriFor(Account account, String hostname) {
        String secret = account.getTwoFactorAuthenticationToken();
        String username = account.getUsername();
        return buildOtpAuthUri(secret, username, hostname);
    }

    /** Format the {@code otpauth://totp/ISSUER:USERNAME?secret=...&issuer=...} URI. */
    public static String buildOtpAuthUri(String secret, String username, String hostname) {
        try {
            // URLEncoder writes spaces as '+', which is replaced by %20. The colon between issuer
            // and name is percent-encoded too, so hostname host and username a b give
            // host%3Aa%20b.
            String issuerUsername = URLEncoder.encode(hostname + ":" + username, "UTF-8").replace("+", "%20");
            String parameters = "?secret=" + URLEncoder.encode(secret, "UTF-8").replace("+", "%20")
                                + "&issuer=" + URLEncoder.encode(hostname, "UTF-8").replace("+", "%20");
            return "otpauth://totp/" + issuerUsername + parameters;
        } catch (UnsupportedEncodingException e) {
            // Unreachable: UTF-8 is always available.
            throw new IllegalStateException(e);
        }
    }

    // --------------------------------------------------------------------------------------------------
    // Secrets

    /** Generate a fresh base32-encoded 20-byte secret. */
    public static String generateSecret() {
        SecureRandom r = new SecureRandom();
        // The 160 random bits encode to exactly 32 base32 characters, with no padding.
        byte[] rawSecret = new byte[20];
        r.nextBytes(rawSecret);
        return new Base32().encodeAsString(rawSecret);
    }

    /** Current TOTP value for the given base32 secret. */
    public static String currentCode(String secret) {
        byte[] rawSecret = new Base32().decode(secret);
        // The base32 secret is decoded to its raw bytes and passed to TOTP.getOTP as a hex string.
        // The stored form and the form used for the calculation therefore describe the same key
        // bytes.
        return TOTP.getOTP(Hex.encodeHexString(rawSecret));
    }

    /** Generate a BIP39 mnemonic word list from 16 random bytes. */
    public static List<String> generateRecoveryCodes() throws Exception {
        SecureRandom random = new SecureRandom();

        // 128 bits of entropy give a 12-word BIP39 list.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);

        return MnemonicCode.INSTANCE.toMnemonic(bytes);
    }

    // --------------------------------------------------------------------------------------------------
    // Types

    /** Outcome of {@link #checkTotp}. */
    public enum TotpResult { VALID, WRONG, LOCKED }
}
