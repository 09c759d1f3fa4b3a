/*
 * The kind of client a login came from, as the login history records it: the desktop client, the
 * iOS or Android app, the web interface, WebDAV, a federated server or the API.
 */
package de.prinonor.powerfolder.server.util;

public enum ClientPlatform {

    IOS("iOS"),
    DESKTOP("Desktop"),
    ANDROID("Android"),
    WEB("Web"),
    WEBDAV("WebDAV"),
    FEDERATION("Federation"),
    API("API");

    private final String platformName;

    ClientPlatform(String platformName) {
        this.platformName = platformName;
    }

    /** @return the name stored for the platform, e.g. "WebDAV". */
    public String getPlatformName() {
        return platformName;
    }
}
