/*
 * Serves /websocket_client/* of the web server: every node client's WebSocket
 * (pro/websocket/WebSocketConnection) gets its own NodeWebSocketConnection, which the NodeManager
 * takes as a node connection.
 */
package de.prinonor.powerfolder.server.web.websocket;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class NodeWebSocketServlet extends WebSocketServlet {

    private static final long serialVersionUID = 1L;

    private final transient Controller controller;

    public NodeWebSocketServlet(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void configure(WebSocketServletFactory factory) {
        // Frames as large as the client's (WebSocketConnection) and its two-minute idle timeout.
        factory.getPolicy().setMaxBinaryMessageSize(Math.max(5
            * ConfigurationEntry.TRANSFERS_MAX_FILE_CHUNK_SIZE.getValueInt(controller),
            10 * 1024 * 1024));
        factory.getPolicy().setIdleTimeout(2 * 60 * 1000L);
        factory.setCreator((request, response) -> new NodeWebSocketConnection(controller));
    }
}
