/*
 * Runs two full Controllers from written configs in the same network. One serves
 * NodeWebSocketServlet through an embedded Jetty server on a loopback port. The other acts as a
 * client by passing a WebSocketConnection to its node manager's handshake. Problem messages serve
 * as probes: a listener on each controller queues the sending Member of every Problem, so the test
 * sees that a message crossed and from whom. After checking identity, full connection and
 * encryption in both directions, the test shuts the serving node manager and expects the next
 * handshake to throw ConnectionException.
 */
package de.prinonor.powerfolder.server.web.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.message.Problem;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.pro.connection.PeerConnection;
import de.prinonor.powerfolder.pro.keys.ProSecurityDelegate;
import de.prinonor.powerfolder.pro.websocket.WebSocketConnection;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A node client's WebSocketConnection to /websocket_client: identities, key exchange and identity
 * replies go over a real localhost WebSocket, then node messages pass both ways, encrypted. The
 * serving node has node networking on (licence plugin only: the unlicensed server keeps it off,
 * ClientServerProtocolTest checks the endpoint closes there); a stopped node manager refuses.
 */
class NodeWebSocketConnectionTest {

    /**
     * Per-test temporary directory that holds both config files and both folder base directories.
     */
    @TempDir
    Path dir;

    /**
     * The name selects both the config file and the folder base, so the two controllers never
     * share a folder. net.port=0 lets each one bind a free port, and the networkId is written into
     * the config as network.id.
     */
    private Controller start(String name, String networkId) throws Exception {
        Path config = dir.resolve(name + ".config");
        Files.writeString(config, "net.port=0\nplugins=de.prinonor.powerfolder.LicensePlugin,"
            + "de.prinonor.powerfolder.KeyStorePlugin\nfolders.base.dir="
            + dir.resolve(name).toString().replace("\\", "/") + "\nnetwork.id=" + networkId + "\n");
        Controller controller = new Controller();
        controller.startConfig(config.toString());
        return controller;
    }

    /**
     * Keeps only the source Member of each Problem and discards the message itself. Returning
     * false asks for delivery outside the event dispatch thread.
     */
    private static BlockingQueue<Member> problemsFrom(Controller controller) {
        BlockingQueue<Member> sources = new LinkedBlockingQueue<>();
        controller.getNodeManager().addMessageListenerToAllNodes(Problem.class,
            new MessageListener() {
                public void handleMessage(Member source, Message message) {
                    sources.add(source);
                }

                public boolean fireInEventDispatchThread() {
                    return false;
                }
            });
        return sources;
    }

    @Test
    void nodeClientConnectsOverWebSocket() throws Exception {
        Controller node = start("node", "test-network");
        Controller client = start("client", "test-network");
        Server web = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        try {
            ServletContextHandler context = new ServletContextHandler();
            context.addServlet(new ServletHolder(new NodeWebSocketServlet(node)),
                "/websocket_client/*");
            web.setHandler(context);
            web.start();
            int port = ((NetworkConnector) web.getConnectors()[0]).getLocalPort();
            URI uri = URI.create("ws://127.0.0.1:" + port + "/websocket_client");
            MemberInfo nodeInfo = node.getMySelf().getInfo();
            // Listeners are added before the handshake, so no Problem sent afterwards can be
            // missed.
            BlockingQueue<Member> atNode = problemsFrom(node);
            BlockingQueue<Member> atClient = problemsFrom(client);

            // handshake returns the client's Member for the serving node. The client's own
            // security delegate is passed so that keys can be exchanged over the WebSocket.
            Member server = client.getNodeManager().handshake(new WebSocketConnection(client,
                ProSecurityDelegate.getInstance(client), nodeInfo, uri));
            assertEquals(nodeInfo.getId(), server.getId());
            assertTrue(server.isCompletelyConnected());
            // getPeer is cast to PeerConnection to read whether the link is encrypted.
            assertTrue(((PeerConnection) server.getPeer()).isEncrypted());

            // Sent asynchronously. The poll waits up to 20 seconds, and a null result would fail
            // on getId.
            server.sendMessagesAsynchron(new Problem("from the client", false));
            Member clientAtNode = atNode.poll(20, TimeUnit.SECONDS);
            assertEquals(client.getMySelf().getId(), clientAtNode.getId());
            assertTrue(((PeerConnection) clientAtNode.getPeer()).isEncrypted());
            // The reply goes through the node's Member for the client. The client's listener must
            // report the very Member that handshake returned.
            clientAtNode.sendMessagesAsynchron(new Problem("from the node", false));
            assertEquals(server, atClient.poll(20, TimeUnit.SECONDS));

            // Node networking off: the endpoint closes the WebSocket.
            node.getNodeManager().shutdown();
            // This second attempt passes no security delegate. The endpoint closes the WebSocket,
            // which surfaces here as ConnectionException.
            assertThrows(ConnectionException.class, () -> client.getNodeManager().handshake(
                new WebSocketConnection(client, null, nodeInfo, uri)));
        } finally {
            // Stops the web server first, then the client, then the serving node.
            web.stop();
            client.shutdown();
            node.shutdown();
        }
    }
}
