/*
 * Plugs the server invitation plugin into the generic plugin wrapper, bound to the given
 * controller.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.plugin.PluginWrapper;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;

public class ServerPlugin extends PluginWrapper {
    public ServerPlugin(Controller controller) {
        super(new PowerFolderServerPlugin(controller));
    }
}
