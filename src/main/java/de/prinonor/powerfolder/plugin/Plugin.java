/*
 * A part that the PluginManager builds from the PLUGINS setting, starts and stops.
 */
package de.prinonor.powerfolder.plugin;

import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;

public interface Plugin {

    String getName();

    String getDescription();

    void start();

    void stop();

    boolean hasOptionsDialog();

    /** Shows the plugin's options (desktop only), opened from the preferences dialog. */
    void showOptionsDialog(PreferencesDialog dialog);
}
