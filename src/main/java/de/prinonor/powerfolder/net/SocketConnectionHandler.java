/*
 * A connection to another node over a plain TCP socket. Every message is one frame: a 4-byte
 * big-endian length, then the message serialized with Java serialization. Frames are read back
 * through LookAheadObjectInputStream, so only allow-listed classes are ever deserialized; a frame
 * of a refused or unknown class is logged and skipped. A send loop on an IO thread writes the
 * queued messages, a receive loop on another reads frames: identities and identity replies feed
 * the handshake, a Ping is answered with a Pong, everything else goes to the member. Messages
 * before the handshake ended close the connection.
 */
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.IdentityReply;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.Ping;
import de.prinonor.powerfolder.message.Pong;
import de.prinonor.powerfolder.message.Problem;
import de.prinonor.powerfolder.util.ByteSerializer;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LookAheadObjectInputStream;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.hibernate.Hibernate;
import org.hibernate.collection.spi.PersistentCollection;

public class SocketConnectionHandler extends PFComponent implements ConnectionHandler {

    private static final long IDENTITY_TIMEOUT_MS = 60000;
    private static final long IDENTITY_REPLY_TIMEOUT_MS = 20000;
    /** More queued messages than this: the peer takes nothing, the connection is closed. */
    private static final int MAX_SEND_QUEUE = 2000;

    private final Socket socket;
    private final boolean outgoing;
    private final String myMagicId;
    private final LinkedBlockingQueue<Message> sendQueue = new LinkedBlockingQueue<>();
    private final AtomicLong messagesQueued = new AtomicLong();
    private final AtomicLong messagesSent = new AtomicLong();
    // Monitor of the handshake: the receive loop notifies it when an identity or a reply arrives.
    private final Object handshakeLock = new Object();

    private volatile boolean closed;
    private volatile Member member;
    private volatile Identity remoteIdentity;
    private volatile IdentityReply identityReply;
    private volatile Date lastKeepaliveTime;
    private InputStream in;
    private OutputStream out;

    /**
     * @param socket
     *            the connected socket
     * @param outgoing
     *            true when this node opened the connection
     */
    public SocketConnectionHandler(Controller controller, Socket socket, boolean outgoing) {
        super(controller);
        Reject.ifNull(socket, "Socket is null");
        this.socket = socket;
        this.outgoing = outgoing;
        this.myMagicId = IdGenerator.makeId() + IdGenerator.makeId();
    }

    @Override
    public void init() throws ConnectionException {
        try {
            in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            shutdown();
            throw new ConnectionException("Unable to open streams: " + e, e).with(this);
        }
        lastKeepaliveTime = new Date();
        getController().getIOProvider().startIO(new SendLoop());
        getController().getIOProvider().startIO(new ReceiveLoop());
        sendMessagesAsynchron(new Identity(getController(), getController().getMySelf().getInfo(),
            myMagicId, false, false, this));

        awaitHandshake(IDENTITY_TIMEOUT_MS, () -> remoteIdentity != null);
        if (closed) {
            throw new ConnectionException("Peer disconnected while waiting for its identity")
                .with(this);
        }
        if (remoteIdentity == null || remoteIdentity.getMemberInfo() == null) {
            shutdown();
            throw new ConnectionException("No valid identity from peer after "
                + IDENTITY_TIMEOUT_MS / 1000 + "s").with(this);
        }
        getController().getIOProvider().startKeepAliveCheck(this);
    }

    /** Waits until done holds, the connection closes or the timeout passes. */
    private void awaitHandshake(long timeoutMs, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (handshakeLock) {
            while (!done.getAsBoolean() && !closed) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    return;
                }
                try {
                    handshakeLock.wait(Math.min(remaining, 500L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    public boolean acceptIdentity(Member node) {
        Reject.ifNull(node, "Node is null");
        this.member = node;
        sendMessagesAsynchron(IdentityReply.accept());
        awaitHandshake(IDENTITY_REPLY_TIMEOUT_MS, () -> identityReply != null);
        if (closed) {
            logWarning("Peer disconnected while waiting for the reply to its identity: " + this);
            return false;
        }
        if (identityReply == null) {
            logWarning("Peer did not answer our identity within "
                + IDENTITY_REPLY_TIMEOUT_MS / 1000 + "s: " + this);
            return false;
        }
        if (!identityReply.accepted) {
            logWarning("Peer refused our identity: " + identityReply.message + ". " + this);
            member = null;
            return false;
        }
        return true;
    }

    @Override
    public void shutdown() {
        if (closed) {
            return;
        }
        closed = true;
        sendQueue.clear();
        synchronized (sendQueue) {
            sendQueue.notifyAll();
        }
        synchronized (handshakeLock) {
            handshakeLock.notifyAll();
        }
        try {
            socket.close();
        } catch (IOException e) {
            logFiner(e);
        }
        getController().getIOProvider().removeKeepAliveCheck(this);
        shutdownMember();
    }

    @Override
    public void shutdownWithMember() {
        shutdownMember();
        shutdown();
    }

    /**
     * Shuts the member down while this is its connection; a member that has moved on to a newer
     * connection keeps it.
     */
    private void shutdownMember() {
        Member m = member;
        if (m != null && m.getPeer() == this) {
            m.shutdown();
        }
    }

    @Override
    public boolean isConnected() {
        return !closed && !socket.isClosed();
    }

    @Override
    public void sendMessagesAsynchron(Message... messages) {
        if (closed) {
            return;
        }
        for (Message message : messages) {
            Reject.ifNull(message, "Message is null");
            sendQueue.offer(message);
            messagesQueued.incrementAndGet();
        }
        if (sendQueue.size() > MAX_SEND_QUEUE) {
            logWarning("Disconnecting " + this + ": " + sendQueue.size()
                + " messages in the send queue");
            getController().getIOProvider().startIO(this::shutdownWithMember);
        }
    }

    @Override
    public boolean waitForEmptySendQueue() {
        return ConnectionHandler.awaitQueuedSent(this, sendQueue, messagesSent, messagesQueued);
    }

    @Override
    public Identity getIdentity() {
        return remoteIdentity;
    }

    @Override
    public Member getMember() {
        return member;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return (InetSocketAddress) socket.getRemoteSocketAddress();
    }

    /**
     * @return the port of the address the peer announced in its identity, 0 if none
     */
    @Override
    public int getRemoteListenerPort() {
        Identity identity = remoteIdentity;
        InetSocketAddress announced = identity != null && identity.getMemberInfo() != null
            ? identity.getMemberInfo().getConnectAddress() : null;
        return announced != null ? announced.getPort() : 0;
    }

    @Override
    public Date getLastKeepaliveMessageTime() {
        return lastKeepaliveTime;
    }

    /** @return true when this node opened the connection */
    public boolean isOutgoing() {
        return outgoing;
    }

    /** @return how well the peer takes our messages, judged by the length of the send queue */
    public ConnectionQuality getConnectionQuality() {
        int waiting = sendQueue.size();
        return waiting < 50 ? ConnectionQuality.GOOD
            : waiting < 500 ? ConnectionQuality.MEDIUM : ConnectionQuality.POOR;
    }

    /**
     * Writes one frame: the length of the serialized message, then the message.
     */
    private void writeMessage(Message message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream objOut = new ObjectOutputStream(bytes) {
            {
                enableReplaceObject(true);
            }

            @Override
            protected Object replaceObject(Object obj) {
                return plainCollection(obj);
            }
        }) {
            objOut.writeObject(message);
        }
        byte[] data = bytes.toByteArray();
        out.write(Convert.convert2Bytes(data.length));
        out.write(data);
        out.flush();
        if (isFiner()) {
            logFiner("-> " + data.length + " bytes: " + message);
        }
    }

    /**
     * Entities in messages go out with plain collections in place of the database's own, which
     * the peer's allow-list refuses; a collection never loaded goes out empty.
     */
    static Object plainCollection(Object obj) {
        if (!(obj instanceof PersistentCollection)) {
            return obj;
        }
        boolean loaded = Hibernate.isInitialized(obj);
        if (obj instanceof Set) {
            return loaded ? new HashSet<>((Set<?>) obj) : new HashSet<>();
        }
        if (obj instanceof List) {
            return loaded ? new ArrayList<>((List<?>) obj) : new ArrayList<>();
        }
        if (obj instanceof Map) {
            return loaded ? new HashMap<>((Map<?, ?>) obj) : new HashMap<>();
        }
        return obj;
    }

    /**
     * @return the next message, null for an empty frame or one that could not be read
     */
    private Object readMessage() throws IOException {
        int size = StreamUtils.readInt(in);
        if (size < 0 || size > ByteSerializer.MAX_FRAME_BYTES) {
            throw new IOException("Illegal frame size " + size);
        }
        byte[] data = in.readNBytes(size);
        if (data.length < size) {
            throw new IOException("Stream ended within a frame of " + size + " bytes");
        }
        lastKeepaliveTime = new Date();
        if (size == 0) {
            return null;
        }
        try (ObjectInputStream objIn = new LookAheadObjectInputStream(
            new ByteArrayInputStream(data), size))
        {
            return objIn.readObject();
        } catch (InvalidClassException | ClassNotFoundException e) {
            logWarning("Skipped a message of " + size + " bytes from " + this + ": " + e);
            return null;
        }
    }

    private void dispatch(Object received) {
        if (isFiner()) {
            logFiner("<- " + received);
        }
        if (received instanceof Identity) {
            synchronized (handshakeLock) {
                remoteIdentity = (Identity) received;
                handshakeLock.notifyAll();
            }
        } else if (received instanceof IdentityReply) {
            synchronized (handshakeLock) {
                identityReply = (IdentityReply) received;
                handshakeLock.notifyAll();
            }
        } else if (received instanceof Ping) {
            sendMessagesAsynchron(new Pong());
        } else if (received instanceof Pong) {
            // Its arrival renewed the keep-alive time.
        } else if (received instanceof Message && member != null) {
            member.handleMessage((Message) received, this);
        } else if (received instanceof Problem) {
            Problem problem = (Problem) received;
            logWarning("Problem from " + this + ": " + problem.message);
            if (problem.fatal) {
                shutdown();
            }
        } else if (received instanceof Message) {
            logWarning("Closing " + this + ", message before the handshake ended: " + received);
            shutdown();
        } else if (received != null) {
            logWarning("Received no message from " + this + ": " + received);
        }
    }

    @Override
    public String toString() {
        Identity identity = remoteIdentity;
        return (outgoing ? "to " : "from ") + socket.getRemoteSocketAddress()
            + (identity != null ? " (" + identity.getMemberInfo() + ")" : "")
            + (closed ? " -disconnected-" : "");
    }

    /**
     * Writes the queued messages until the connection closes. A message that cannot be
     * serialized is logged and skipped; a write failure closes the connection.
     */
    private class SendLoop implements Runnable {
        @Override
        public void run() {
            try {
                while (!closed) {
                    Message message = sendQueue.poll(500, TimeUnit.MILLISECONDS);
                    if (message == null) {
                        continue;
                    }
                    try {
                        writeMessage(message);
                    } catch (NotSerializableException e) {
                        logSevere("Unable to send " + message + " to " + SocketConnectionHandler.this
                            + ", not serializable: " + e.getMessage());
                    }
                    messagesSent.incrementAndGet();
                    synchronized (sendQueue) {
                        sendQueue.notifyAll();
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                shutdownWithMember();
            } catch (IOException | RuntimeException e) {
                if (!closed) {
                    logWarning("Connection broken " + SocketConnectionHandler.this + ": " + e);
                }
                shutdownWithMember();
            }
        }
    }

    /**
     * Reads and dispatches frames until the connection closes.
     */
    private class ReceiveLoop implements Runnable {
        @Override
        public void run() {
            try {
                while (!closed) {
                    Object received = readMessage();
                    try {
                        dispatch(received);
                    } catch (RuntimeException e) {
                        logSevere("While handling " + received + " from "
                            + SocketConnectionHandler.this + ": " + e, e);
                    }
                }
            } catch (IOException e) {
                if (!closed) {
                    logFine("Connection closed " + SocketConnectionHandler.this + ": " + e);
                }
                shutdownWithMember();
            }
        }
    }
}
