/*
 * Sorts property keys into configuration keys and JVM or system settings, and strips the latter
 * from a Properties object. Removal checks the configuration rules first, so a configuration key
 * is never dropped even if it matches a JVM prefix.
 */
package de.prinonor.powerfolder;

import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helpers for classifying configuration keys.
 */
public final class ConfigurationKeys {

    /**
     * Key prefixes treated as JVM settings; matching is a plain startsWith, so "user.home" counts
     * but "username" does not.
     */
    private static final String[] JVM_PREFIXES = {
        "java.", "jdk.", "sun.", "os.", "user.", "file.", "line.", "path.",
        "native.", "stdout.", "stderr.", "javax.net.ssl.", };

    private ConfigurationKeys() {
    }

    /**
     * @return true when the key is a known configuration entry across the
     *         client, Pro or Server vocabularies.
     */
    public static boolean isKnownEntry(String key) {
        return ConfigurationEntry.getEnum(key) != null
            || ConfigurationProEntry.getEnum(key) != null
            || ConfigurationServerEntry.getEnum(key) != null;
    }

    /**
     * Drops the entries of the given properties that are not PowerFolder
     * configuration keys but either JVM settings or identical to the current
     * JVM system value.
     *
     * @return the keys that were dropped, in key order.
     */
    public static Set<String> dropSystemProperties(Properties properties) {
        Set<String> dropped = new TreeSet<String>();
        // stringPropertyNames returns a separate set, so removing entries inside this loop does
        // not disturb the iteration.
        for (String key : properties.stringPropertyNames()) {
            if (isConfiguration(key)) {
                continue;
            }
            String systemValue = System.getProperty(key);
            // A key that is neither configuration nor JVM is still dropped when its value equals
            // the live system property, for example a copied "foo=bar" while the JVM has foo=bar.
            if (isJvmKey(key) || (systemValue != null && systemValue.equals(properties.getProperty(key)))) {
                properties.remove(key);
                dropped.add(key);
            }
        }
        return dropped;
    }

    private static boolean isConfiguration(String key) {
        // Classify ".overwrite" keys by their base key.
        String base = key.endsWith(".overwrite")
            ? key.substring(0, key.length() - ".overwrite".length())
            : key;
        return isKnownEntry(base) || base.startsWith("hibernate.")
            || base.startsWith("pref.") || base.startsWith("f.");
    }

    private static boolean isJvmKey(String key) {
        for (String prefix : JVM_PREFIXES) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
