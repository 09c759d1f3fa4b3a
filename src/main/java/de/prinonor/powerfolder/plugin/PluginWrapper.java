/*
 * A plugin that hands every call on to the plugin it wraps, so that a class with a (Controller)
 * constructor can stand in the PLUGINS setting for a plugin built another way.
 */
package de.prinonor.powerfolder.plugin;

import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;

public class PluginWrapper implements Plugin {

    private final Plugin deligate;

    public PluginWrapper(Plugin deligate) {
        this.deligate = deligate;
    }

    public Plugin getDeligate() {
        return deligate;
    }

    @Override
    public String getName() {
        return deligate.getName();
    }

    @Override
    public String getDescription() {
        return deligate.getDescription();
    }

    @Override
    public void start() {
        deligate.start();
    }

    @Override
    public void stop() {
        deligate.stop();
    }

    @Override
    public boolean hasOptionsDialog() {
        return deligate.hasOptionsDialog();
    }

    @Override
    public void showOptionsDialog(PreferencesDialog dialog) {
        deligate.showOptionsDialog(dialog);
    }

    @Override
    public String toString() {
        return deligate.toString();
    }
}
