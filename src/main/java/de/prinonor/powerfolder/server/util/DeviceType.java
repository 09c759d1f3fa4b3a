/*
 * The kind of device a browser runs on, told from its User-Agent header: tablets (iPad, Android
 * without "Mobile", other "Tablet" agents), phones (iPhone, "Mobile" agents) and everything else
 * as desktop.
 */
package de.prinonor.powerfolder.server.util;

import de.prinonor.powerfolder.util.StringUtils;

public enum DeviceType {

    MOBILE, DESKTOP, TABLET;

    /** @return the device type of the User-Agent, or null for a blank one. */
    public static DeviceType parse(String userAgent) {
        if (StringUtils.isBlank(userAgent)) {
            return null;
        }
        String ua = userAgent.toLowerCase();
        if (ua.contains("ipad") || ua.contains("tablet")
            || (ua.contains("android") && !ua.contains("mobile")))
        {
            return TABLET;
        }
        if (ua.contains("mobile") || ua.contains("iphone") || ua.contains("ipod")
            || ua.contains("windows phone"))
        {
            return MOBILE;
        }
        return DESKTOP;
    }
}
