/*
 * Builds request URLs for a federation partner by translating logical path, action and parameter
 * names into the names of the partner's protocol version through VersionPaths. The constructor
 * fixes the version, using 30.0 when none is known, and resolves the path. withAction and
 * withParameter then add query parameters and return null when the version has no mapping for a
 * name. toUrl joins the scheme, host and port of the partner's web URL with the path and query.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.NotNull;

/**
 * Represents a fully configured UrlBuilder usable for federated services.
 * Contains all information for sending a request to a federated service.
 *
 */
public class FederationUrlBuilder {

    private ServerInfo serviceInfo;

    /**
     * Collects the query parameters across withAction and withParameter calls. toUrl also sets
     * scheme, host, port and path on it, so each toUrl call changes this builder.
     */
    private URIBuilder uriBuilder;

    /**
     * Holds the version-specific path. It is null when the logical name is unknown or unmapped,
     * and toUrl then returns null.
     */
    private String path;


    private VersionPaths versionPaths;

    /**
     * Only a flag read by callers through isGet; toUrl does not use it.
     */
    private boolean get;

    FederationUrlBuilder(@NotNull ServerInfo serviceInfo, @NotNull String path) {
        // A blank version is replaced on the passed ServerInfo itself, so the caller's object
        // keeps 30.0 afterward. VersionPaths is built from the version at this moment, so a later
        // version change needs a new builder.
        if (StringUtils.isBlank(serviceInfo.getFederationVersion())) {
            // Default to version 30.0 if unknown
            serviceInfo.setFederationVersion("30.0");
        }
        this.serviceInfo = serviceInfo;
        this.uriBuilder = new URIBuilder();
        this.versionPaths = new VersionPaths(serviceInfo.getFederationVersion());
        this.path = resolvePath(path);
    }

    FederationUrlBuilder enableGet() {
        // Marks a url that should be sent via get
        this.get = true;
        return this;
    }

    boolean isGet() {
        return get;
    }

    /**
     * A null return ends a chain, and callers check the final result for null. The query value
     * added is the version's name for the action, not the logical one.
     */
    FederationUrlBuilder withAction(String action) {
        // Actions may not exist in every version of the federation protocol
        if (this.versionPaths.resolve(action) == null) {
            return null;
        }
        this.uriBuilder.addParameter("action", this.versionPaths.resolve(action));
        return this;
    }

    /**
     * Only the key is translated; the value is added exactly as given.
     */
    FederationUrlBuilder withParameter(String key, String value) {
        // Parameters may not exist in every version of the federation protocol
        if (this.versionPaths.resolve(key) == null) {
            return null;
        }
        this.uriBuilder.addParameter(this.versionPaths.resolve(key), value);
        return this;
    }

    public URL toUrl() {
        // Returns null for an unresolved path or a web URL that cannot be parsed. Only scheme,
        // host and port are taken from the web URL, so any path in it is replaced by the resolved
        // path. A web URL without an explicit port yields -1 from getPort.
        if (StringUtils.isBlank(path)) {
            return null;
        }

        try {
            URL serviceURL = new URL(serviceInfo.getWebUrl());
            this.uriBuilder.setPath(this.path);
            this.uriBuilder.setScheme(serviceURL.getProtocol());
            this.uriBuilder.setHost(serviceURL.getHost());
            this.uriBuilder.setPort(serviceURL.getPort());
            return uriBuilder.build().toURL();
        } catch (URISyntaxException | MalformedURLException e) {
            return null;
        }
    }

    /**
     * Only these six logical names are accepted. Any other name yields null, which makes toUrl
     * return null.
     */
    private String resolvePath(String path) {
        // Paths may differ between versions of the federation protocol
        switch (path) {
            case "federationServicePath":
                return this.versionPaths.resolve("federationServicePath");
            case "federationInvitationPath":
                return this.versionPaths.resolve("federationInvitationPath");
            case "federationAccountsPath":
                return this.versionPaths.resolve("federationAccountsPath");
            case "federation":
                return this.versionPaths.resolve("federation");
            case "federationInvitationAcceptDeclinePath":
                return this.versionPaths.resolve("federationInvitationAcceptDeclinePath");
            case "federationFolderRenamePath":
                return this.versionPaths.resolve("federationFolderRenamePath");
        }
        return null;
    }

    public ServerInfo getServiceInfo() {
        return this.serviceInfo;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public String toString() {
        return this.serviceInfo + " to path " + this.path;
    }

}
