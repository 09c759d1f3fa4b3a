/*
 * Tells the operating system from a User-Agent header: iOS, Android, Windows, macOS, ChromeOS or
 * Linux. iOS comes before macOS (its agents say "like Mac OS X") and Android before Linux.
 */
package de.prinonor.powerfolder.server.util;

import de.prinonor.powerfolder.util.StringUtils;

public final class HostExtractor {

    private HostExtractor() {
    }

    /** @return the name of the operating system, or null if the User-Agent names none known. */
    public static String extract(String userAgent) {
        if (StringUtils.isBlank(userAgent)) {
            return null;
        }
        if (userAgent.contains("iPhone") || userAgent.contains("iPad") || userAgent.contains("iPod")) {
            return "iOS";
        }
        if (userAgent.contains("Android")) {
            return "Android";
        }
        if (userAgent.contains("Windows")) {
            return "Windows";
        }
        if (userAgent.contains("Mac OS X") || userAgent.contains("Macintosh")) {
            return "macOS";
        }
        if (userAgent.contains("CrOS")) {
            return "ChromeOS";
        }
        if (userAgent.contains("Linux") || userAgent.contains("X11")) {
            return "Linux";
        }
        return null;
    }
}
