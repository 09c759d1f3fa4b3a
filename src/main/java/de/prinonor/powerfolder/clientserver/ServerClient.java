/*
 * The client's side of the connection to its server. For now it answers the question the desktop
 * distributions ask at start: whether the configured server is the vendor's cloud. A client
 * without a server host or connection URL connects to the cloud.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.StringUtils;

import java.net.URI;
import java.util.Locale;

public class ServerClient {

    /** Domain of the vendor's cloud servers. */
    private static final String CLOUD_DOMAIN = "vendor.example";

    /**
     * @return true when the configured server is the cloud: the server host (or, without one, the
     *         first server connection URL) lies in the cloud domain, or no server is configured.
     */
    public static boolean isPowerFolderCloud(Controller controller) {
        String host = hostOf(ConfigurationEntry.SERVER_HOST.getValue(controller));
        if (host == null) {
            String urls = ConfigurationEntry.SERVER_CONNECTION_URLS.getValue(controller);
            if (StringUtils.isNotBlank(urls)) {
                host = hostOfURL(urls.split(",")[0].trim());
                if (host == null) {
                    // A connection URL is set, though not one we can read: not the cloud default.
                    return false;
                }
            }
        }
        if (host == null) {
            return true;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals(CLOUD_DOMAIN) || host.endsWith("." + CLOUD_DOMAIN);
    }

    /** The host name of "host", "host:port" or "[ipv6]:port", or null when blank. */
    private static String hostOf(String address) {
        if (StringUtils.isBlank(address)) {
            return null;
        }
        String a = address.trim();
        if (a.startsWith("[")) {
            int end = a.indexOf(']');
            return end > 0 ? a.substring(1, end) : a.substring(1);
        }
        int colon = a.indexOf(':');
        // More than one colon is a bare IPv6 address without port.
        return colon >= 0 && colon == a.lastIndexOf(':') ? a.substring(0, colon) : a;
    }

    private static String hostOfURL(String url) {
        try {
            return URI.create(url).getHost();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
