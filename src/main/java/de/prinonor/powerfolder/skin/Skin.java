package de.prinonor.powerfolder.skin;

import java.util.Properties;

/**
 * Represents a skin.
 */
public interface Skin {

    /**
     * @return the human readable name of the skin.
     */
    String getName();

    Properties getIconsProperties();
}
