/*
 * One connection to another node, whatever carries it (a socket, a WebSocket). Both sides start
 * with the handshake: init sends the own Identity and waits for the peer's; then the NodeManager
 * decides which node the peer is and acceptIdentity answers with IdentityReply and waits for the
 * peer's reply. Messages go out asynchronously through a send queue; received messages go to the
 * member the connection belongs to. Every received frame counts as a sign of life
 * (getLastKeepaliveMessageTime) for the keep-alive check of the IOProvider.
 */
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.message.Identity;

import java.net.InetSocketAddress;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

public interface ConnectionHandler extends KeepAliveConnection {

    /** Longest time awaitQueuedSent waits for a send queue to empty. */
    long SEND_QUEUE_WAIT_MS = 60000;

    /**
     * Starts the I/O of the connection, sends the own identity and waits for the peer's.
     *
     * @throws ConnectionException
     *             when the peer does not identify itself or the connection breaks
     */
    void init() throws ConnectionException;

    /**
     * Accepts the peer as the given node: sends IdentityReply.accept() and waits for the peer's
     * reply.
     *
     * @return true when the peer accepted us as well
     */
    boolean acceptIdentity(Member node);

    /** Closes the connection; the member it belongs to is shut down as well. */
    void shutdown();

    /**
     * Waits until every message queued so far has been taken for sending.
     *
     * @return true when the queue was emptied, false when the connection closed or the wait took
     *         too long
     */
    boolean waitForEmptySendQueue();

    /** @return the peer's identity, null before it arrived */
    Identity getIdentity();

    /** @return the member the connection belongs to, null before the handshake */
    Member getMember();

    /** @return the address of the peer */
    InetSocketAddress getRemoteAddress();

    /** @return the port the peer accepts connections at, 0 when unknown */
    int getRemoteListenerPort();

    /**
     * Waits until the messages queued so far on a send queue have been taken for sending: until
     * the count of sent messages reaches the count of queued ones at the time of the call. The
     * send loop notifies the queue's monitor after taking a message.
     *
     * @return true when the queue was emptied, false when the connection closed or
     *         SEND_QUEUE_WAIT_MS passed
     */
    static boolean awaitQueuedSent(ConnectionHandler handler, Queue<?> queue, AtomicLong sent,
        AtomicLong queued)
    {
        long target = queued.get();
        long deadline = System.currentTimeMillis() + SEND_QUEUE_WAIT_MS;
        synchronized (queue) {
            while (sent.get() < target) {
                long remaining = deadline - System.currentTimeMillis();
                if (!handler.isConnected() || remaining <= 0) {
                    return false;
                }
                try {
                    queue.wait(Math.min(remaining, 100L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }
}
