/*
 * Declares the skin contract as abstract methods, adding an ID and a default Synth XML path to
 * Skin's name and icons.
 */
package de.prinonor.powerfolder.skin;

import java.nio.file.Path;
import java.util.Properties;

/**
 * Base class for skins.
 */
public abstract class AbstractSkin implements Skin {

    @Override
    public abstract Properties getIconsProperties();

    @Override
    public abstract String getName();

    public abstract String getID();

    public abstract Path getDefaultSynthXMLPath();
}
