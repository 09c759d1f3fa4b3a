/*
 * Base class of the program's parts: each holds the Controller it belongs to and logs through
 * Loggable.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.util.logging.Loggable;

public abstract class PFComponent extends Loggable {

    private final Controller controller;

    protected PFComponent() {
        this(null);
    }

    protected PFComponent(Controller controller) {
        this.controller = controller;
    }

    public Controller getController() {
        return controller;
    }

    /** @return this node. */
    protected Member getMySelf() {
        return controller.getMySelf();
    }
}
