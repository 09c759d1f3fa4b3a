/*
 * A part that the PluginManager builds from the PLUGINS setting, starts and stops.
 */
package de.prinonor.powerfolder.plugin;

public interface Plugin {

    String getName();

    String getDescription();

    void start();

    void stop();

    boolean hasOptionsDialog();
}
