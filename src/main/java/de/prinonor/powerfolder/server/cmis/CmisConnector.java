/*
 * Reads the CMIS connection settings from the server configuration and turns them into an OpenCMIS
 * session. The stored URL is normalized to the endpoint of the configured binding, and credentials and
 * binding are read fresh on every call. buildSessionParameters builds the map that both connect
 * and testConnection hand to the OpenCMIS session factory. connect stores the session it creates
 * in a field that getSession reuses and closeSession discards. testConnection only probes the
 * given credentials and changes neither that field nor the configuration. getShareSiteUrl derives
 * a separate web address from the same configured URL.
 */
package de.prinonor.powerfolder.server.cmis;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.enums.BindingType;

public class CmisConnector extends PFComponent {

    /** Alfresco CMIS browser binding path, appended to the configured base URL. */
    private static final String BROWSER_PATH = "/alfresco/api/-default-/public/cmis/versions/1.1/browser";

    /** Alfresco CMIS AtomPub binding path, appended instead with the "atompub" binding. */
    private static final String ATOMPUB_PATH = "/alfresco/api/-default-/public/cmis/versions/1.1/atom";

    /**
     * Last session created by connect; null before the first connect and after closeSession.
     */
    private Session session;

    /**
     * @param controller the Controller instance
     */
    public CmisConnector(Controller controller) {
        super(controller);
    }

    public String getRepositoryUrl() {
        // A null or empty setting is returned unchanged, so callers must treat both as not
        // configured; any other value gets the browser path appended.
        String url = readConfiguredUrl();
        if (isBlank(url)) {
            return url;
        }
        return normalizeUrl(url);
    }

    private String readConfiguredUrl() {
        return ConfigurationServerEntry.CMIS_URL.getValue(getController());
    }

    /**
     * Root of the Alfresco Share site pages, derived from the configured CMIS
     * URL (scheme://host/share/page/site/). Empty string when the CMIS URL is
     * not configured or cannot be parsed.
     */
    public String getShareSiteUrl() {
        String url = readConfiguredUrl();
        if (isBlank(url)) {
            return "";
        }
        try {
            URI uri = URI.create(url.trim());
            if (uri.getScheme() == null || uri.getAuthority() == null) {
                return "";
            }
            return uri.getScheme() + "://" + uri.getAuthority() + "/share/page/site/";
        } catch (Exception e) {
            logWarning("CMIS URL: could not derive Share site prefix from '" + url + "': " + e.getMessage());
            return "";
        }
    }

    /**
     * Appends the Alfresco path of the configured binding (browser, or AtomPub for "atompub")
     * unless the value already ends with it, so both a bare host ("http://host") and the full
     * endpoint work; a full endpoint of the other binding is switched over.
     */
    private String normalizeUrl(String url) {
        String bindingPath = "atompub".equalsIgnoreCase(getBinding()) ? ATOMPUB_PATH : BROWSER_PATH;
        if (url.endsWith(bindingPath)) {
            return url;
        }
        String base = stripTrailingSlash(url);
        for (String path : new String[] {BROWSER_PATH, ATOMPUB_PATH}) {
            if (base.endsWith(path)) {
                base = base.substring(0, base.length() - path.length());
            }
        }
        return base + bindingPath;
    }

    private String stripTrailingSlash(String url) {
        // Removes at most one trailing slash.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private boolean isBlank(String value) {
        // Whitespace-only values count as set; only getShareSiteUrl trims the value.
        return value == null || value.isEmpty();
    }

    public String getUsername() {
        return ConfigurationServerEntry.CMIS_USERNAME.getValue(getController());
    }

    public String getPassword() {
        return ConfigurationServerEntry.CMIS_PASSWORD.getValue(getController());
    }

    public String getBinding() {
        return ConfigurationServerEntry.CMIS_BINDING.getValue(getController());
    }

    public boolean isConfigured() {
        // Uses the normalized URL, which stays empty when nothing is configured, so the result is
        // true only when all three settings are non-empty.
        String url = getRepositoryUrl();
        String username = getUsername();
        String password = getPassword();
        return url != null && !url.isEmpty()
                && username != null && !username.isEmpty()
                && password != null && !password.isEmpty();
    }

    public Session connect() throws CmisException {
        // Fails fast with the configuration hint, before any network access.
        if (!isConfigured()) {
            throw new CmisException("CMIS not configured. Set cmis.url, cmis.username, cmis.password.");
        }
        logInfo("Connecting to CMIS: " + getRepositoryUrl());
        try {
            // Any library exception raised while listing repositories becomes a CmisException that
            // carries the original cause.
            List<Repository> repositories = SessionFactoryImpl.newInstance()
                    .getRepositories(getSessionParameters());
            if (repositories == null || repositories.isEmpty()) {
                throw new CmisException("No repositories found at: " + getRepositoryUrl());
            }
            logInfo("Found " + repositories.size() + " repository(ies).");
            // The first listed repository is always used, and the new session replaces any earlier
            // one in the field without clearing it.
            Repository repo = repositories.get(0);
            session = repo.createSession();
            return session;
        } catch (CmisException e) {
            throw e;
        } catch (Exception e) {
            throw new CmisException("Connection failed: " + e.getMessage(), e);
        }
    }

    /**
     * Validates the given CMIS credentials without touching the stored config or
     * the active session. Returns normally when at least one repository is
     * found; otherwise throws a {@link CmisException}. Unlike {@link #connect()}
     * this does not require {@link #isConfigured()} to be true.
     *
     * @param url      base repository URL (normalized to the configured binding)
     * @param username CMIS username
     * @param password CMIS password
     */
    public void testConnection(String url, String username, String password) throws CmisException {
        // Same emptiness rules as isConfigured, but applied to the arguments instead of the stored
        // settings.
        if (isBlank(url) || isBlank(username) || isBlank(password)) {
            throw new CmisException("CMIS not configured. Set cmis.url, cmis.username, cmis.password.");
        }
        String repoUrl = normalizeUrl(url);
        logInfo(repoUrl + ": Testing CMIS connection");
        try {
            List<Repository> repositories = SessionFactoryImpl.newInstance()
                    .getRepositories(buildSessionParameters(repoUrl, username, password));
            if (repositories == null || repositories.isEmpty()) {
                throw new CmisException("No repositories found at: " + repoUrl);
            }
        } catch (CmisException e) {
            throw e;
        } catch (Exception e) {
            throw new CmisException("Connection failed: " + e.getMessage(), e);
        }
    }

    public Session getSession() throws CmisException {
        // Connects lazily on first use. A failing connect throws, so the field is filled before it
        // is returned.
        if (session == null) {
            connect();
        }
        return session;
    }

    public void closeSession() {
        if (session != null) {
            // clear empties the session's caches before the reference is dropped, so the next
            // getSession reconnects.
            session.clear();
            session = null;
        }
    }

    private Map<String, String> getSessionParameters() {
        return buildSessionParameters(getRepositoryUrl(), getUsername(), getPassword());
    }

    /**
     * Builds the OpenCMIS session parameter map for the active binding. Used by
     * both {@link #connect()} (stored config) and {@link #testConnection} (given
     * credentials).
     */
    private Map<String, String> buildSessionParameters(String url, String username, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("org.apache.chemistry.opencmis.user", username);
        params.put("org.apache.chemistry.opencmis.password", password);
        // Any binding value other than "atompub", in any letter case and including null, selects
        // the browser binding; the URL is stored under the key that belongs to the chosen binding.
        if ("atompub".equalsIgnoreCase(getBinding())) {
            params.put("org.apache.chemistry.opencmis.binding.spi.type", BindingType.ATOMPUB.value());
            params.put("org.apache.chemistry.opencmis.binding.atompub.url", url);
        } else {
            // Default to browser binding
            params.put("org.apache.chemistry.opencmis.binding.spi.type", BindingType.BROWSER.value());
            params.put("org.apache.chemistry.opencmis.binding.browser.url", url);
        }
        return params;
    }
}
