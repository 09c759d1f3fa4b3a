/*
 * Switches for code paths that are on or off for the whole process. Each feature has a default,
 * which a JVM system property "feature.<NAME>" (true or false) overrides; code may switch a
 * feature on at run time with enable().
 */
package de.prinonor.powerfolder;

/**
 * Process-wide feature switches.
 */
public enum Feature {

    /** Tells LAN from WAN connections; when off, every connection counts as LAN. */
    CORRECT_LAN_DETECTION(true),
    /** Folders may interrupt the permission inheritance from their parents. */
    FOLDER_PERMISSION_INHERITANCE_INTERRUPTION(true),
    /** Functions for the operator's own installation, such as manual payments. */
    INTERNAL_USE(false),
    /** Logs statistics of the cache updates broadcast in the cluster. */
    LOG_CLUSTER_CACHE_BROADCASTS(false),
    /** Logs cache invalidations that cannot be resolved to a single key. */
    LOG_INVALIDATE_ALL_CACHES(false),
    /** Keeps the owner of files on NTFS when they are written. */
    NTFS_PRESERVE_FILE_OWNER(false),
    /** Trusts only the folder infos this node holds itself. */
    TRUST_OWN_FOLDER_INFOS_ONLY(false);

    private final boolean defaultEnabled;
    /** Set by enable(); null until then. */
    private volatile Boolean enabled;

    Feature(boolean defaultEnabled) {
        this.defaultEnabled = defaultEnabled;
    }

    public boolean isEnabled() {
        Boolean value = enabled;
        if (value != null) {
            return value;
        }
        String property = System.getProperty("feature." + name());
        return property != null ? Boolean.parseBoolean(property.trim()) : defaultEnabled;
    }

    public boolean isDisabled() {
        return !isEnabled();
    }

    public void enable() {
        enabled = Boolean.TRUE;
    }
}
