/*
 * Tells the operating system the JVM runs on, from the os.name system property.
 */
package de.prinonor.powerfolder.util.os;

import java.util.Locale;

public final class OSUtil {

    private static final String OS_NAME =
        System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private OSUtil() {
    }

    public static boolean isWindowsSystem() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMacOS() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }
}
