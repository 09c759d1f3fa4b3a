/*
 * Reads the CAPTCHA provider and scope from the server configuration and sends checks to the
 * matching implementation: RecaptchaVerifier, LocalCaptcha, or none. isEnabled and verifyCaptcha
 * agree on each provider. When the local image cannot be rendered, the local CAPTCHA counts as
 * disabled and every answer passes, with a single warning logged for the process. Failed local
 * answers are counted per request through ServletUtils.checkRateLimit. For reCAPTCHA, a v3 token is
 * checked against the configured score threshold and a v2 token with the default check.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.util.ServletUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Central access point for the server CAPTCHA, independent of
 * the configured provider (recaptcha, local or none).
 */
public final class CaptchaSupport {
    private static final Logger LOG = Logger.getLogger(CaptchaSupport.class.getName());

    /** Set once the unavailable "local" CAPTCHA has been warned about. */
    private static final AtomicBoolean localWarned = new AtomicBoolean(false);

    /**
     * The provider switches compare against these lower-case values, matching what getProvider
     * returns.
     */
    public static final String PROVIDER_RECAPTCHA = "recaptcha";
    public static final String PROVIDER_LOCAL = "local";
    public static final String PROVIDER_NONE = "none";

    public static final String SCOPE_REGISTER_RECOVERY = "register_recovery";
    public static final String SCOPE_REGISTER_RECOVERY_LOGIN = "register_recovery_login";

    /** Limit of failed local CAPTCHA attempts within FAILURE_WINDOW_MS. */
    private static final int MAX_FAILURES = 15;

    /** Counting window for failed local CAPTCHA attempts. */
    private static final long FAILURE_WINDOW_MS = 5L * 60 * 1000;

    /**
     * The class has only static members, so the constructor is private and no instance is ever
     * created.
     */
    private CaptchaSupport() {
    }

    /** Logs once that the "local" CAPTCHA cannot render its image and fails open. */
    private static void warnLocalCaptchaUnavailable() {
        // compareAndSet lets exactly one caller, even under concurrent requests, write the
        // warning. Every later call does nothing for the life of the process.
        if (localWarned.compareAndSet(false, true)) {
            LOG.warning("server.captcha.provider=local but the CAPTCHA image cannot be rendered "
                    + "on this server - failing open: the local CAPTCHA is treated as disabled "
                    + "and logins are NOT blocked. Fix by deploying a build with the bundled "
                    + "font (see LocalCaptcha) or set a different server.captcha.provider.");
        }
    }

    /** @return the configured provider, one of recaptcha / local / none. */
    public static String getProvider(Controller controller) {
        // A configured value is trimmed and lower-cased, so " ReCaptcha " becomes "recaptcha".
        // Blank or null becomes "none".
        String provider = ConfigurationServerEntry.SERVER_CAPTCHA_PROVIDER.getValue(controller);
        // A value outside the three constants is returned as is, for example "other". The default
        // branches of the switches below then treat it like recaptcha.
        return provider == null || provider.trim().isEmpty()
                ? PROVIDER_NONE : provider.trim().toLowerCase();
    }

    /**
     * @return the configured scope, one of {@code register_recovery}
     * or {@code register_recovery_login}. Only the latter shows a CAPTCHA field on the login
     * page
     */
    public static String getScope(Controller controller) {
        String scope = ConfigurationServerEntry.SERVER_CAPTCHA_SCOPE.getValue(controller);
        // Blank or null gives the login scope. Any value other than register_recovery, after trim
        // and lower-casing, also falls back to register_recovery_login.
        return scope == null || scope.trim().isEmpty()
                ? SCOPE_REGISTER_RECOVERY_LOGIN
                : (SCOPE_REGISTER_RECOVERY.equals(scope.trim().toLowerCase())
                        ? SCOPE_REGISTER_RECOVERY : SCOPE_REGISTER_RECOVERY_LOGIN);
    }

    /** True when the CAPTCHA is both enabled and configured to protect the login page. */
    public static boolean isRegisterRecoveryLoginScope(Controller controller) {
        // Checks isEnabled first, so a local provider that cannot render never puts a CAPTCHA
        // field on the login page.
        return isEnabled(controller) && SCOPE_REGISTER_RECOVERY_LOGIN.equals(getScope(controller));
    }

    /** True when a CAPTCHA is configured for the selected provider. */
    public static boolean isEnabled(Controller controller) {
        // getProvider never returns null, so the String switch always has a value to match.
        switch (getProvider(controller)) {
            case PROVIDER_LOCAL:
                // The local CAPTCHA counts as enabled only when it can render its image,
                // otherwise it fails open.
                if (!LocalCaptcha.isRenderingAvailable()) {
                    warnLocalCaptchaUnavailable();
                    return false;
                }
                return true;
            case PROVIDER_NONE:
                return false;
            case PROVIDER_RECAPTCHA:
            default:
                // For recaptcha, and for any unrecognized provider value, whether the CAPTCHA is
                // enabled depends entirely on RecaptchaVerifier.
                return RecaptchaVerifier.isRecaptchaEnabled(controller);
        }
    }

    /** @return the public site/widget key, empty for the local provider. */
    public static String getSiteKey(Controller controller) {
        switch (getProvider(controller)) {
            case PROVIDER_LOCAL:
            case PROVIDER_NONE:
                // Both providers return an empty string rather than null, so callers can embed the
                // key without a null check.
                return "";
            case PROVIDER_RECAPTCHA:
            default:
                return RecaptchaVerifier.getSiteKey(controller);
        }
    }

    /**
     * @return true when the recaptcha provider is used with a score threshold above zero
     * (reCAPTCHA v3). False for the local and none providers.
     */
    public static boolean usesRecaptchaScore(Controller controller) {
        // A threshold of 0.0 or below counts as the v2 widget, so this is false.
        return PROVIDER_RECAPTCHA.equals(getProvider(controller))
                && RecaptchaVerifier.getScoreThreshold(controller) > 0.0;
    }

    /**
     * Verifies the CAPTCHA response carried by the current request.
     *
     * @param request the incoming servlet request containing the CAPTCHA parameters
     * @return true when the CAPTCHA is valid for the configured provider
     */
    public static boolean verifyCaptcha(Controller controller,
                                        HttpServletRequest request) {
        switch (getProvider(controller)) {
            case PROVIDER_LOCAL:
                // Fail open like isEnabled() when the image cannot render.
                if (!LocalCaptcha.isRenderingAvailable()) {
                    warnLocalCaptchaUnavailable();
                    return true;
                }
                // The answer is read from the "captcha-answer" parameter, and checking it against
                // what the request should carry is left to LocalCaptcha.
                boolean ok = LocalCaptcha.verifyAnswer(request,
                        request.getParameter("captcha-answer"));
                // Only wrong answers are recorded, under the key "captcha-local-fail", with a
                // limit of 15 within the five minute window.
                if (!ok) {
                    // Count failed attempts of the local CAPTCHA within the window
                    ServletUtils.checkRateLimit(request, "captcha-local-fail",
                            MAX_FAILURES, FAILURE_WINDOW_MS);
                }
                return ok;
            case PROVIDER_NONE:
                // With no provider every request passes, which matches isEnabled returning false.
                return true;
            case PROVIDER_RECAPTCHA:
            default:
                // Matches isEnabled(): when reCAPTCHA is not enabled, every request passes.
                if (!RecaptchaVerifier.isRecaptchaEnabled(controller)) {
                    return true;
                }
                String secret = RecaptchaVerifier.getSecretKey(controller);
                String v3Token = request.getParameter("g-recaptcha-v3-token");
                String v2Token = request.getParameter("g-recaptcha-response");
                // A non-empty v3 token is preferred and checked against the score threshold. The
                // v2 response is only looked at when no v3 token was sent.
                if (v3Token != null && !v3Token.isEmpty()) {
                    return RecaptchaVerifier.verify(RecaptchaVerifier.getVerifyUrl(controller),
                            v3Token, secret,
                            RecaptchaVerifier.getScoreThreshold(controller));
                } else if (v2Token != null && !v2Token.isEmpty()) {
                    return RecaptchaVerifier.verifyDefault(
                            RecaptchaVerifier.getVerifyUrl(controller), v2Token, secret);
                }
                // A request with neither token fails.
                return false;
        }
    }
}
