/*
 * Fixed names shared across the program.
 */
package de.prinonor.powerfolder;

public class Constants {

    /** Default name of the directory that holds the folders. */
    public static final String FOLDERS_BASE_DIR_SUBDIR_NAME = "folders";

    /** Name of the system sub directory inside each folder (archive, metadata). */
    public static final String POWERFOLDER_SYSTEM_SUBDIR = ".system";

    /** The XML parser feature that turns on secure processing. */
    public static final String FEATURE_SECURE_PROCESSING =
        javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING;

    private Constants() {
    }
}
