/*
 * Ties the Jetty server to its Controller: as a bean of the server it refuses to start the web
 * interface while the controller shuts down, and it lets code that only has a Jetty request find
 * the controller that serves it (see AuthenticationFilter.getRequestController).
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.Reject;

import java.util.logging.Logger;

import org.eclipse.jetty.util.component.AbstractLifeCycle;

public class ControllerLifecycleBean extends AbstractLifeCycle {

    private static final Logger LOG = Logger.getLogger(ControllerLifecycleBean.class.getName());

    private final Controller controller;

    public ControllerLifecycleBean(Controller controller) {
        Reject.ifNull(controller, "Controller");
        this.controller = controller;
    }

    public Controller getController() {
        return controller;
    }

    @Override
    protected void doStart() throws Exception {
        if (controller.isShuttingDown()) {
            throw new IllegalStateException(
                "Controller is shutting down, web interface not started");
        }
        super.doStart();
    }

    @Override
    protected void doStop() throws Exception {
        LOG.fine("Web interface of " + controller.getConfigName() + " stopped");
        super.doStop();
    }
}
