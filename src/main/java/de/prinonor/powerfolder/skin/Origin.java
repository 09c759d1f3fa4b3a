/*
 * The base skin of the desktop client: its icons come from ICON_PROPERTIES_FILENAME on the
 * classpath, its look from the Synth XML at /origin/synth.xml when that ships. Other skins lay
 * their icons over these.
 */
package de.prinonor.powerfolder.skin;

import de.prinonor.powerfolder.ui.util.Icons;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class Origin extends AbstractSkin {

    /** Classpath resource of the Origin icon properties (icon id to image resource). */
    public static final String ICON_PROPERTIES_FILENAME = "origin/icons.properties";

    private static final String NAME = "Origin";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getID() {
        return NAME;
    }

    @Override
    public Properties getIconsProperties() {
        return Icons.loadProperties(ICON_PROPERTIES_FILENAME);
    }

    @Override
    public Path getDefaultSynthXMLPath() {
        return Paths.get("/origin/synth.xml");
    }
}
