/*
 * Servlet filter that sets Content-Security-Policy headers on responses. Requests under /outlook/
 * get only a fixed frame-ancestors policy. Otherwise, when CSP is enabled in the configuration,
 * the filter stores a fresh nonce as a request attribute, takes the policy text from a one-minute
 * cache and substitutes the nonce placeholder. The cache holds one entry for normal paths and one
 * for paths that allow eval. Templates copy the nonce into their Velocity context through
 * addNonce, so this filter has to run before the rendering servlet. The constructor publishes
 * itself in a static field, which clearPolicyCache and isCspEnabled read.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.shop.stripe.ShopAvailability;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.UtmTrackingUtil;
import de.prinonor.powerfolder.util.WOPIUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * This filter adds the Content Security Policy headers.
 * <p>
 * If CSP is enabled, it generates a nonce, adds it as request attribute and
 * then puts the CSP header into the response.
 */
public class CspFilter implements Filter {

    /**
     * The request attribute and context key of the script nonce.
     */
    private static final String NONCE_ATTR = "cspNonce";

    private static final boolean ENABLED_FLAG = true;
    private static final boolean DISABLED_FLAG = false;
    /**
     * This path is written into the report-uri directive, so browsers send violation reports here.
     */
    private static final String CSP_REPORT_PATH = "/csp-report";
    private static final String GOOGLE_COM_URL = "https://www.google.com";
    private static final String GOOGLE_DE_URL = "https://www.google.de";
    private static final String GOOGLE_TAG_MANAGER_URL = "https://www.googletagmanager.com";
    private static final String GOOGLE_ADS_URL = "https://www.googleadservices.com";
    private static final String DOUBLECLICK_URL = "https://googleads.g.doubleclick.net";
    private static final String OPENPLZ_URL = "https://openplzapi.org";

    /**
     * Request paths whose script policy allows 'unsafe-eval' and
     * 'wasm-unsafe-eval'.
     */
    private static final String[] PASSTHROUGH_PATHS = {
            "/open",
            "/onlyoffice",
            "/wopi/files"
    };

    /**
     * Frame-ancestors policy for Outlook integration. Allows Microsoft 365 and
     * Outlook hosts to embed the portal in an iframe.
     */
    private static final String FRAME_ANCESTORS_POLICY = "frame-ancestors 'self'" +
            " https://*.microsoft.com" +
            " https://*.microsoft365.com" +
            " https://*.office.com" +
            " https://*.office365.com" +
            " https://outlook.office.com" +
            " https://outlook.office365.com" +
            " https://outlook.live.com" +
            " https://*.outlook.com" +
            " https://*.officeapps.live.com" +
            " https://*.cdn.office.net" +
            " https://teams.microsoft.com" +
            " https://*.teams.microsoft.com";

    private final Controller controller;
    /**
     * Entries expire after one minute. Configuration changes that affect the origins therefore
     * appear in headers within a minute, or at once after clearPolicyCache. The keys are
     * "policies" and "policies_oo".
     */
    private final SimpleCache<String, String> policyCache = new SimpleCache<>(
        1, TimeUnit.MINUTES);

    // Static instance for cache invalidation from static callers
    private static CspFilter instance;

    public CspFilter(Controller controller) {
        this.controller = controller;
        // The most recently constructed filter replaces any earlier one, and static callers only
        // reach that instance.
        instance = this;
    }

    /**
     * Clear the CSP policy cache.
     */
    public static void clearPolicyCache() {
        // Before any filter has been constructed this does nothing.
        if (instance != null) {
            instance.policyCache.invalidateAll();
        }
    }

    /**
     * Add the nonce issued by this filter to the velocity context for the
     * templates to read.
     *
     * @param vc
     *      the context to add the nonce to.
     * @param req
     *      the request to read the nonce from.
     * @return true if the nonce was added, false otherwise.
     */
    public static boolean addNonce(VelocityContext vc, ServletRequest req) {
        // silent is false, so a missing nonce is logged with a stack dump whenever CSP is
        // considered enabled.
        return addNonceChecked(vc, req, DISABLED_FLAG);
    }

    /**
     * Add the nonce issued by this filter to the velocity context for the
     * templates to read.
     * @param vc
     *      the context to add the nonce to.
     * @param req
     *      the request to read the nonce from.
     * @param silent
     *      don't warn if the nonce is missing.
     * @return true if the nonce was added, false otherwise.
     */
    public static boolean addNonceChecked(VelocityContext vc, ServletRequest req,
            boolean silent) {
        // doFilter sets this attribute only when CSP is enabled and the path is not under
        // /outlook/. In every other case the value is absent and false is returned.
        String cspNonce = (String) req.getAttribute(NONCE_ATTR);
        if (StringUtils.isNotBlank(cspNonce)) {
            vc.put(NONCE_ATTR, cspNonce);
            return true;
        }
        if (!silent && isCspEnabled()) {
            Logger.getLogger(CspFilter.class.getName()).log(Level.WARNING,
                "CSP nonce missing for "
                    + req, new StackDump());
        }
        return false;
    }

    /**
     * Check if the CSP header is enabled. Also true if no filter instance
     * exists yet.
     *
     * @return true if the CSP headers was enabled, false otherwise.
     */
    private static boolean isCspEnabled() {
        // When no instance exists yet, this is treated as enabled, so missing-nonce warnings are
        // not suppressed before the filter has been created.
        return instance == null || ConfigurationServerEntry.WEB_CSP_ENABLE.getValueBoolean(instance.controller);
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res,
                         FilterChain chain)
        throws IOException, ServletException {
        HttpServletResponse resp = (HttpServletResponse) res;

        // Outlook integration: only a frame-ancestors policy, so the portal
        // can be embedded in Outlook/Microsoft 365 iframes.
        if (isOutlookRequest(req)) {
            // The chain continues without setting a nonce attribute, so later addNonce calls for
            // these requests return false.
            resp.setHeader("Content-Security-Policy", FRAME_ANCESTORS_POLICY);
            chain.doFilter(req, res);
            return;
        }

        if (ConfigurationServerEntry.WEB_CSP_ENABLE.getValueBoolean(controller)) {
            boolean passthrough = isPassthroughRequest(req);
            // A new nonce is made for every request, so each response's script-src admits only
            // scripts tagged with that request's value.
            String cspNonce = IdGenerator.makeId();
            req.setAttribute(NONCE_ATTR, cspNonce);
            String cspHeaderValue = buildPolicy(cspNonce, passthrough);
            // In report-only mode the same policy goes under the report-only header, so the
            // browser reports violations but does not block them.
            if (ConfigurationServerEntry.WEB_CSP_REPORT_ONLY.getValueBoolean(controller)) {
                resp.setHeader("Content-Security-Policy-Report-Only",
                    cspHeaderValue);
            } else {
                resp.setHeader("Content-Security-Policy",
                    cspHeaderValue);
            }
        }
        chain.doFilter(req, res);
    }

    /**
     * Build or retrieve the cached CSP policy, replacing the nonce placeholder.
     *
     * @param cspNonce the per-request nonce
     * @param passthrough whether this request needs unsafe-eval (OO editor, etc.)
     * @return the CSP header value
     */
    private String buildPolicy(String cspNonce, boolean passthrough) {
        // Only the eval tokens differ between the two cached variants. The nonce is never cached;
        // instead the "$cspNonce" placeholder is replaced on every call. For example,
        // "'nonce-$cspNonce'" becomes "'nonce-" followed by the new id and a closing quote.
        String cacheKey = passthrough ? "policies_oo" : "policies";
        String policy = policyCache.getValidEntry(cacheKey);
        if (policy == null) {
            policy = buildCspPolicy(passthrough);
            policyCache.put(cacheKey, policy);
        }
        return policy.replace("$cspNonce", cspNonce);
    }

    /**
     * Build the COMMON source of allowed outbound URLs
     * based on the settings
     * and features available in the server.
     *
     * @return the string with the URLS
     */
    private String buildAllowedOrigins() {

        // Every appended origin is preceded by a space, so the result is either empty or starts
        // with a space. connect-src relies on this, because it appends the result with no space of
        // its own.
        StringBuilder builder = new StringBuilder();
        // Captcha origins are added only when the chosen provider is "recaptcha" and both
        // reCAPTCHA keys are configured.
        if ("recaptcha".equals(CaptchaSupport.getProvider(controller))
                && RecaptchaVerifier.isRecaptchaEnabled(controller)) {
            builder.append(" ");
            builder.append(GOOGLE_COM_URL);
            builder.append(" ");
            builder.append("https://www.gstatic.com");
        }
        if (UtmTrackingUtil.isGoogleAdsConversionTrackingEnabled(controller)) {
            // This check avoids listing the same origin twice when captcha and ad conversion
            // tracking are both enabled.
            if (!builder.toString().contains(GOOGLE_COM_URL)) {
                builder.append(" ");
                builder.append(GOOGLE_COM_URL);
            }
            builder.append(" ");
            builder.append(GOOGLE_DE_URL);
            builder.append(" ");
            builder.append(GOOGLE_TAG_MANAGER_URL);
            builder.append(" ");
            builder.append(GOOGLE_ADS_URL);
            builder.append(" ");
            builder.append(DOUBLECLICK_URL);
        }
        if (AmplitudeTracker.getInstance().isEnabled()) {
            builder.append(" ");
            builder.append("https://*.amplitude.com");
        }
        if (OnlyOfficeUtils.isEnabled(controller)) {
            builder.append(" ");
            builder.append(OnlyOfficeUtils.getURL(controller));
        }
        if (WOPIUtils.isEnabled(controller)) {
            builder.append(" ");
            builder.append(WOPIUtils.getURL(controller));
        }
        if (ShopAvailability.isAvailable(controller)) {
            builder.append(" ");
            builder.append("https://files.stripe.com");
        }
        if (ConfigurationServerEntry.REGISTER_ACCOUNT_SHOW_ADDRESS_FIELDS.getValueBoolean(controller)) {
            builder.append(" ");
            builder.append(OPENPLZ_URL);
        }
        return builder.toString();
    }

    /**
     * Build a Content Security Policy.
     * @param includeUnsafeEval whether to include 'unsafe-eval' (needed for
     *                          OnlyOffice WASM rendering)
     * @return the CSP header value with the nonce placeholder.
     */
    private String buildCspPolicy(boolean includeUnsafeEval) {
        List<String> parts = new ArrayList<>();
        String policy;
        // buildAllowedOrigins is recomputed for each directive. Because buildPolicy caches the
        // finished text, this runs at most once per minute for each cache key.
        policy = "'self' 'nonce-$cspNonce' " + buildAllowedOrigins();

        if (includeUnsafeEval) {
            policy += " 'unsafe-eval' 'wasm-unsafe-eval'";
        }
        parts.add("script-src " + policy);

        parts.add("object-src 'self'");
        // Images may also come from data: URIs, in addition to self and the shared origins.
        parts.add("img-src 'self' " + buildAllowedOrigins() + " data:");
        parts.add("font-src 'self' data:");
        parts.add("connect-src 'self'" + buildAllowedOrigins());

        if (AmplitudeTracker.getInstance().isEnabled()) {
            // worker-src with blob: is added only while the tracker is enabled.
            parts.add("worker-src 'self' blob:");
        }
        // Allow form submissions to the web URLs of all known servers.
        String formActionValue = "'self'"
                + buildAllowedOrigins()
                + " "
                + collectServerWebUrls();
        // Form targets are self, the shared origins and the web URL of every server returned by
        // the server DAO.
        parts.add("form-action " + formActionValue);
        if (StringUtils.isNotBlank(CSP_REPORT_PATH)) {
            parts.add("report-uri " + CSP_REPORT_PATH);
        }
        // Directives are joined with "; ", for example "script-src ...; object-src 'self'; img-src
        // ...".
        return String.join("; ", parts);
    }

    /**
     * Collect the web URLs of all the servers we know.
     * @return the web URLs, separated by spaces.
     */
    private String collectServerWebUrls() {
        // This reads all known servers from the database each time a policy is built and joins
        // their web URLs with single spaces. An empty server list gives an empty string.
        return DAOProvider.getInstance(controller).getServerInfoDAO().
                findAllServers().stream().
                map(ServerInfo::getWebUrl).
                collect(Collectors.joining(" "));
    }

    @Override
    public void destroy() {
    }

    /**
     * Check if the request path starts with /outlook/.
     */
    static boolean isOutlookRequest(ServletRequest req) {
        // This check uses ServletUtils.getRequestPath, whereas isPassthroughRequest matches
        // against the raw request URI.
        return req instanceof HttpServletRequest
            && ServletUtils.getRequestPath((HttpServletRequest) req).startsWith("/outlook/");
    }

    /**
     * Check if the request URI starts with one of the paths that need
     * 'unsafe-eval'.
     */
    private static boolean isPassthroughRequest(ServletRequest req) {
        // Non-HTTP requests and requests without a URI never get the eval tokens.
        if (!(req instanceof HttpServletRequest)) {
            return false;
        }
        HttpServletRequest httpReq = (HttpServletRequest) req;
        String uri = httpReq.getRequestURI();
        if (uri == null) {
            return false;
        }
        for (String prefix : PASSTHROUGH_PATHS) {
            if (uri.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
