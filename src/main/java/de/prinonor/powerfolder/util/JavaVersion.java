/*
 * Check of the Java runtime the server runs on. The build targets Java 17, so older runtimes
 * cannot load the classes at all; this check names the runtime in the start log when it is below
 * that line.
 */
package de.prinonor.powerfolder.util;

public final class JavaVersion {

    /** The oldest Java feature release the server supports. */
    public static final int MINIMUM_FEATURE_VERSION = 17;

    private JavaVersion() {
    }

    /**
     * @return null when the running Java is supported, otherwise a sentence saying which runtime
     *         runs and what is needed.
     */
    public static String unsupportedReason() {
        int feature = Runtime.version().feature();
        if (feature >= MINIMUM_FEATURE_VERSION) {
            return null;
        }
        return "Java " + Runtime.version() + " (" + System.getProperty("java.vendor") + ", "
            + System.getProperty("java.home") + ") is not supported, Java "
            + MINIMUM_FEATURE_VERSION + " or newer is needed";
    }
}
