/*
 * Base of the program's plugins: built with the Controller, no options dialog unless it says so
 * (showOptionsDialog then only logs), and a static lookup of a running plugin by its class.
 */
package de.prinonor.powerfolder.plugin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;

public abstract class AbstractPFPlugin extends PFComponent implements Plugin {

    protected AbstractPFPlugin(Controller controller) {
        super(controller);
    }

    @Override
    public boolean hasOptionsDialog() {
        return false;
    }

    /** A plugin without options dialog has nothing to show. */
    @Override
    public void showOptionsDialog(PreferencesDialog dialog) {
        logFine("No options dialog for plugin " + getName());
    }

    /**
     * @return the plugin of the given class that the controller's plugin manager holds, looked
     *         up through wrappers, or null.
     */
    public static Plugin findPluginByClass(Controller controller, Class<?> pluginClass) {
        if (controller == null || controller.getPluginManager() == null) {
            return null;
        }
        return controller.getPluginManager().findPluginByClass(pluginClass);
    }

    @Override
    public String toString() {
        return getName();
    }
}
