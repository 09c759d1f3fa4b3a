/*
 * Plugs the file-conflict mail notifier (pro.conflict.ConflictNotifierPlugin) into the generic
 * plugin wrapper, bound to the given controller, so the PLUGINS setting can name it.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.plugin.PluginWrapper;
import de.prinonor.powerfolder.pro.conflict.ConflictNotifierPlugin;

public class DefaultConflictNotifierPlugin extends PluginWrapper {
    public DefaultConflictNotifierPlugin(Controller controller) {
        super(new ConflictNotifierPlugin(controller));
    }
}
