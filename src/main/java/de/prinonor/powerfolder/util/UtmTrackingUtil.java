/*
 * Switches for the ad conversion tracking of the web pages: on when a Google Ads conversion
 * tracking id is set.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;

public final class UtmTrackingUtil {

    private UtmTrackingUtil() {
    }

    public static boolean isGoogleAdsConversionTrackingEnabled(Controller controller) {
        return ConfigurationServerEntry.WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID
            .hasNonBlankValue(controller);
    }
}
