/*
 * Serves /websocket/* of the web server: every WebSocket client (the apps) gets its own
 * D2DWebSocketProxy, which bridges it to the D2D listener on this server's loopback interface or
 * to the D2D port of the cluster node the path names.
 */
package de.prinonor.powerfolder.server.web.websocket;

import de.prinonor.powerfolder.Controller;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class D2DWebSocketServlet extends WebSocketServlet {

    private static final long serialVersionUID = 1L;

    private final transient Controller controller;

    public D2DWebSocketServlet(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void configure(WebSocketServletFactory factory) {
        // Frames as large as the node connections' (WebSocketConnection).
        factory.getPolicy().setMaxBinaryMessageSize(10 * 1024 * 1024);
        factory.setCreator((request, response) -> new D2DWebSocketProxy(controller));
    }
}
