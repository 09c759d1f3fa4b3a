/*
 * Makes AbstractConfigSaver instantiable, bound to the given controller, with no added behavior.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.Controller;

public class BaseConfigHandler extends AbstractConfigSaver {

    public BaseConfigHandler(Controller controller) {
        super(controller);
    }
}
