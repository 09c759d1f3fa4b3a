/*
 * The icon properties of the desktop client (icon id to image resource on the classpath), as set
 * by the active skin, and the loading of such property files from the classpath.
 */
package de.prinonor.powerfolder.ui.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Icons {

    private static final Logger LOG = Logger.getLogger(Icons.class.getName());

    private static Properties iconProperties = new Properties();

    private Icons() {
    }

    /** Replaces the icon properties with a copy of the given ones. */
    public static synchronized void setIconProperties(Properties properties) {
        Properties copy = new Properties();
        copy.putAll(properties);
        iconProperties = copy;
    }

    /** @return a copy of the current icon properties; changing it changes nothing here. */
    public static synchronized Properties getIconProperties() {
        Properties copy = new Properties();
        copy.putAll(iconProperties);
        return copy;
    }

    /**
     * Loads a properties file from the classpath ("a/b.properties", a leading slash is allowed).
     *
     * @return its properties, empty when the resource is missing or unreadable.
     */
    public static Properties loadProperties(String resourceName) {
        Properties props = new Properties();
        String name = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
        try (InputStream in = Icons.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                LOG.fine("Icon properties not found: " + name);
                return props;
            }
            props.load(in);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Unable to read icon properties " + name + ": " + e, e);
        }
        return props;
    }
}
