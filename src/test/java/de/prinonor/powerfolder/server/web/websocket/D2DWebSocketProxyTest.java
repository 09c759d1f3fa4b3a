/*
 * Starts a bare node Controller from a written config, opens its D2D listener on the loopback
 * interface, and serves D2DWebSocketServlet from a separate embedded Jetty server on a free
 * loopback port. A Jetty WebSocket client plays the app. It sends length-prefixed, serialized
 * Identity and IdentityReply messages as binary frames, and deserializes every binary frame it
 * receives into a queue. The test then waits until the node lists the app as a completely
 * connected member, and reports its address as loopback. The finally block stops the client, then
 * the web server, then the node.
 */
package de.prinonor.powerfolder.server.web.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.IdentityReply;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.util.Convert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An app's WebSocket bridged to the D2D listener on the loopback interface: node-protocol frames
 * pass both ways and the node's handshake completes. The node is a program with node networking
 * on (licence plugin only: the unlicensed server keeps its D2D listeners closed).
 */
class D2DWebSocketProxyTest {

    @TempDir
    Path dir;

    /**
     * Writes a 4-byte length from Convert.convert2Bytes and then the serialized bytes. For
     * example, a 300-byte object stream gives a 304-byte buffer. flip() resets the position to 0
     * with the limit at the written end, so sendBytes sends the whole frame. Frames coming back
     * are read as bare serialized objects without this prefix.
     */
    private static ByteBuffer frame(Message message) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(message);
        }
        byte[] data = bytes.toByteArray();
        ByteBuffer buffer = ByteBuffer.allocate(4 + data.length);
        buffer.put(Convert.convert2Bytes(data.length)).put(data).flip();
        return buffer;
    }

    @Test
    void bridgesAppToLoopbackD2DListener() throws Exception {
        Path config = dir.resolve("node.config");
        // net.port=0 lets the system pick a free port, and only the licence plugin is loaded.
        // Backslashes become forward slashes, so a Windows folder path is written without them.
        Files.writeString(config, "net.port=0\nplugins=de.prinonor.powerfolder.LicensePlugin\n"
            + "folders.base.dir=" + dir.resolve("folders").toString().replace("\\", "/") + "\n");
        Controller node = new Controller();
        node.startConfig(config.toString());
        // Port 0 on loopback. The real port is read from the connector once the server has
        // started.
        Server web = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        WebSocketClient client = new WebSocketClient();
        try {
            // Placed inside try, so the node is still shut down if opening the listener fails.
            node.getNodeManager().openD2DListenerOnLoopbackInterface();
            ServletContextHandler context = new ServletContextHandler();
            context.addServlet(new ServletHolder(new D2DWebSocketServlet(node)), "/websocket/*");
            web.setHandler(context);
            web.start();
            int port = ((NetworkConnector) web.getConnectors()[0]).getLocalPort();
            client.start();
            BlockingQueue<Object> received = new LinkedBlockingQueue<>();
            // A frame that fails to deserialize is queued as its exception instead of being
            // dropped. The later cast then fails at once rather than waiting out the 20-second
            // poll.
            Session session = client.connect(new WebSocketAdapter() {
                @Override
                public void onWebSocketBinary(byte[] payload, int offset, int length) {
                    try (ObjectInputStream in = new ObjectInputStream(
                        new ByteArrayInputStream(payload, offset, length)))
                    {
                        received.add(in.readObject());
                    } catch (Exception e) {
                        received.add(e);
                    }
                }
            }, URI.create("ws://127.0.0.1:" + port + "/websocket")).get(10, TimeUnit.SECONDS);

            // The app uses the node's own network id. "APP-DEVICE-1" is the id used later to find
            // its member on the node.
            MemberInfo app = new MemberInfo("phone", "APP-DEVICE-1",
                ConfigurationEntry.NETWORK_ID.getValue(node));
            // The app speaks first. The node answers with its own Identity and then an
            // IdentityReply, in that order.
            session.getRemote().sendBytes(frame(new Identity(null, app, "magic", false, true,
                null)));
            // poll returns null after 20 seconds, and the following call then fails the test with
            // a NullPointerException.
            Identity identity = (Identity) received.poll(20, TimeUnit.SECONDS);
            assertEquals(node.getMySelf().getId(), identity.getMemberInfo().getId());
            // The accepted flag shows that the node took the app's identity.
            assertTrue(((IdentityReply) received.poll(20, TimeUnit.SECONDS)).accepted);
            // The app accepts the node's identity in turn, which completes the handshake on both
            // sides.
            session.getRemote().sendBytes(frame(IdentityReply.accept()));

            // Polls until the node knows the member and reports it as completely connected.
            Member member = TestServer.await(() -> node.getNodeManager().getNode("APP-DEVICE-1"),
                m -> m != null && m.isCompletelyConnected());
            assertTrue(member.isCompletelyConnected());
            // The D2D connection reports the app's address, not the proxy's.
            assertEquals("127.0.0.1", member.getIP());
        } finally {
            // Cleanup runs in reverse order of use: client, then web server, then node.
            client.stop();
            web.stop();
            node.shutdown();
        }
    }
}
