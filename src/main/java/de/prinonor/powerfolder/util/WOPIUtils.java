/*
 * Settings and status of the WOPI host (an Office online server that opens documents in the
 * browser). It is enabled when the URL of the WOPI inline viewer is set; it is reachable when its
 * discovery document (<url>/hosting/discovery) can be fetched. It may be set read-only: documents
 * then open for viewing only.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;

public final class WOPIUtils {

    /** Path of the discovery document below the host URL. */
    public static final String DISCOVERY_PATH = "/hosting/discovery";

    private WOPIUtils() {
    }

    public static boolean isEnabled(Controller controller) {
        return StringUtils.isNotBlank(getURL(controller));
    }

    /** @return the configured host URL without a trailing slash, or null when none is set. */
    public static String getURL(Controller controller) {
        String url = InlineViewProvider.WOPI.getConfigValue(controller,
            InlineViewProvider.ConfigEntryType.URL);
        return StringUtils.isBlank(url) ? null : Util.removeLastSlashFromURI(url.trim());
    }

    /** @return true when documents open for viewing only, never for editing. */
    public static boolean isReadOnly(Controller controller) {
        return ConfigurationServerEntry.WEB_INLINE_VIEW_WOPI_READ_ONLY.getValueBoolean(controller);
    }

    /** @return true when the discovery document of the host can be fetched. */
    public static boolean isReachable(Controller controller) {
        String url = getURL(controller);
        return url != null && ServerProbe.isReachable(controller, url + DISCOVERY_PATH);
    }
}
