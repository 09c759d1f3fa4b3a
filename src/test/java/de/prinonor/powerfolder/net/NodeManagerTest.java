/*
 * Starts real controllers inside one JVM and connects them over the loopback interface. The start
 * helper gives each controller its own config with a port, a network id and a base directory. The
 * server listens on a port picked as free beforehand, while the clients are started with port 0.
 * The tests check the handshake, delivery of a message to a listener on the server, refusal of a
 * node from another network id, and that a disconnected node loses the folders it had joined.
 */
package de.prinonor.powerfolder.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.message.Problem;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two started programs on this machine: handshake, a message each way, a foreign network refused. */
class NodeManagerTest {

    @TempDir
    Path dir;

    /**
     * Each controller writes its own config and base directory named after name, so several
     * controllers can run side by side in the one temporary directory.
     */
    private Controller start(String name, int port, String network) throws Exception {
        Path config = dir.resolve(name + ".config");
        Files.writeString(config, "net.port=" + port + "\nplugins=de.prinonor.powerfolder.LicensePlugin\nnetwork.id=" + network
            + "\nfolders.base.dir=" + dir.resolve(name).toString().replace("\\", "/") + "\n");
        Controller controller = new Controller();
        controller.startConfig(config.toString());
        return controller;
    }

    @Test
    void nodesConnectAndExchangeMessages() throws Exception {
        // Binding a ServerSocket to port 0 and closing it again yields a port number the server
        // can then be configured to listen on.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The server and the client share net-1, while the stranger's net-2 is what gets its
        // connection refused.
        Controller server = start("a", port, "net-1");
        Controller client = start("b", 0, "net-1");
        Controller stranger = start("c", 0, "net-2");
        try {
            BlockingQueue<Message> received = new LinkedBlockingQueue<>();
            // The listener collects every Problem message that arrives from any node. Its
            // fireInEventDispatchThread returns false, so the listener does not ask to be called
            // on the event dispatch thread.
            server.getNodeManager().addMessageListenerToAllNodes(Problem.class,
                new MessageListener() {
                    public void handleMessage(Member source, Message message) {
                        received.add(message);
                    }

                    public boolean fireInEventDispatchThread() {
                        return false;
                    }
                });
            // The returned member stands for the remote side, so its id must be the server's own
            // id.
            Member node = client.getNodeManager().connect(new InetSocketAddress("127.0.0.1", port));
            assertEquals(server.getMySelf().getId(), node.getId());
            assertTrue(node.isCompletelyConnected());

            node.sendMessagesAsynchron(new Problem("disk full", false));
            // Waits up to 10 seconds; on a timeout poll returns null, and the instanceof check
            // fails.
            Message message = received.poll(10, TimeUnit.SECONDS);
            assertTrue(message instanceof Problem);
            // The server side finishes its handshake on its own thread.
            Member sender = server.getNodeManager().getNode(client.getMySelf().getId());
            for (int i = 0; i < 50 && !sender.isCompletelyConnected(); i++) {
                Thread.sleep(100);
            }
            assertTrue(sender.isCompletelyConnected());

            // Connecting from a controller with a different network id is expected to throw
            // ConnectionException.
            assertThrows(ConnectionException.class, () -> stranger.getNodeManager()
                .connect(new InetSocketAddress("127.0.0.1", port)));
        } finally {
            // The controllers are shut down in the reverse order of their start.
            stranger.shutdown();
            client.shutdown();
            server.shutdown();
        }
    }

    @Test
    void aDisconnectedNodeJoinsNoFolderOfItsLastList() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Controller server = start("a", port, "net-1");
        Controller client = start("b", 0, "net-1");
        try {
            FolderInfo folder = FolderInfoFactory.newTopFolder("Shared");
            Member node = client.getNodeManager().connect(new InetSocketAddress("127.0.0.1", port));
            // Sending a folder list is expected to make the server record the client as a member
            // of that folder.
            node.sendMessagesAsynchron(new FolderList(new FolderInfo[] {folder}));
            Member sender = null;
            // The server may not know the client node at first, so each attempt looks it up again,
            // for up to about 5 seconds.
            for (int i = 0; i < 50 && (sender == null || !sender.hasJoined(folder)); i++) {
                Thread.sleep(100);
                sender = server.getNodeManager().getNode(client.getMySelf().getId());
            }
            assertTrue(sender.hasJoined(folder));

            // Shutting the member down on the client side closes the connection; the server then
            // sees its member become disconnected.
            node.shutdown();
            for (int i = 0; i < 50 && (sender.isConnected() || sender.hasJoined(folder)); i++) {
                Thread.sleep(100);
            }
            assertFalse(sender.isConnected());
            // After the disconnect, synchronizing memberships must drop the folder the node had
            // joined through its last folder list.
            sender.synchronizeFolderMemberships();
            assertFalse(sender.hasJoined(folder));
        } finally {
            client.shutdown();
            server.shutdown();
        }
    }
}
