/*
 * The server side of a node client's WebSocket (pro/websocket/WebSocketConnection) at
 * /websocket_client: the same frames (a binary message holds a 4-byte length, then the payload
 * of the MessageCodec, encrypted after the key exchange the client starts) and the same
 * handshake (Identity both ways, then IdentityReply both ways). On connect the NodeManager runs
 * the handshake as for an accepted node socket and makes the connection the peer's Member's; a
 * stopped NodeManager (node networking off) refuses it and the session is closed. Messages go
 * out in the order they are queued, as asynchronous WebSocket writes.
 */
package de.prinonor.powerfolder.server.web.websocket;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.IdentityReply;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.Problem;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.net.ConnectionQuality;
import de.prinonor.powerfolder.pro.connection.MessageCodec;
import de.prinonor.powerfolder.pro.connection.PeerConnection;
import de.prinonor.powerfolder.pro.keys.EncryptionException;
import de.prinonor.powerfolder.pro.keys.ProSecurityDelegate;
import de.prinonor.powerfolder.util.ByteSerializer;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/**
 * Jetty creates one instance per accepted WebSocket (the servlet's creator), so the fields below
 * belong to a single peer and are never reused after shutdown.
 */
@WebSocket
public class NodeWebSocketConnection extends PFComponent implements PeerConnection {

    /**
     * init waits this long for the peer's Identity; acceptIdentity waits IDENTITY_REPLY_TIMEOUT_MS
     * for its IdentityReply.
     */
    private static final long IDENTITY_TIMEOUT_MS = 60000;
    private static final long IDENTITY_REPLY_TIMEOUT_MS = 20000;

    private final ProSecurityDelegate keys;
    private final ByteSerializer serializer = new ByteSerializer();
    private final MessageCodec codec;
    /**
     * Sent in our Identity and returned by getMyMagicId; it is fixed for the connection's life.
     */
    private final String myMagicId = IdGenerator.makeId() + IdGenerator.makeId();
    // Monitor of the handshake: notified when an identity or a reply arrives or on close.
    private final Object handshakeLock = new Object();

    /**
     * Volatile because Jetty callback threads write these fields while the handshake thread and
     * the keep-alive check read them.
     */
    private volatile Session session;
    private volatile boolean closed;
    private volatile Member member;
    private volatile Identity myIdentity;
    private volatile Identity remoteIdentity;
    private volatile IdentityReply identityReply;
    private volatile Date lastKeepaliveTime;
    /**
     * The future of the latest queued write, which is all that waitForEmptySendQueue waits on.
     */
    private volatile Future<Void> lastSent;

    NodeWebSocketConnection(Controller controller) {
        super(controller);
        keys = ProSecurityDelegate.getInstance(controller);
        codec = new MessageCodec(keys, this, serializer);
    }

    @OnWebSocketConnect
    public void onWebSocketConnect(Session sess) {
        // The session is set before the handshake starts, because sendMessage silently drops
        // messages while it is null.
        session = sess;
        // Starts the keep-alive clock, so the check has a time before the first frame arrives.
        lastKeepaliveTime = new Date();
        // The handshake blocks, up to about 80 s in total, until the peer's frames arrive, so it
        // runs on an IO thread apart from this callback.
        getController().getIOProvider().startIO(() -> {
            try {
                getController().getNodeManager().handshake(this);
            } catch (ConnectionException e) {
                logFine("WebSocket node connection failed: " + e.getMessage());
            }
        });
    }

    @OnWebSocketMessage
    public void onWebSocketBinary(byte[] payload, int offset, int length) {
        try {
            InputStream in = new ByteArrayInputStream(payload, offset, length);
            // A frame is a 4-byte length and then that many payload bytes: for example, a length
            // of 100 in a 104-byte frame reads all 100. A length of 0 or less, or any frame after
            // shutdown, is ignored.
            int size = StreamUtils.readInt(in);
            if (size <= 0 || closed) {
                return;
            }
            Object content = codec.decode(serializer.read(in, size), size);
            // Any decoded frame counts as keep-alive traffic, not only keep-alive messages.
            lastKeepaliveTime = new Date();
            dispatch(content);
        } catch (ClassNotFoundException e) {
            // An unknown class is only logged, and the connection stays open.
            logWarning("Received unknown packet/class from " + this + ": " + e.getMessage());
        } catch (IOException | EncryptionException | RuntimeException e) {
            logWarning("Connection broken " + this + ". " + e);
            // Failed decoding or decryption ends both the connection and its member.
            shutdownWithMember();
        }
    }

    @OnWebSocketClose
    public void onWebSocketClose(int statusCode, String reason) {
        logFine(this + " closed: " + statusCode + " " + reason);
        // Close and error both end up in shutdown, which returns at once on its second call, so
        // repeated callbacks do no harm.
        shutdownWithMember();
    }

    @OnWebSocketError
    public void onWebSocketError(Throwable e) {
        logFine(this + ": " + e);
        shutdownWithMember();
    }

    /**
     * The order of checks matters. Handshake objects are taken before a member exists, and
     * key-exchange messages go to the codec. Other messages reach the member only after
     * acceptIdentity set it; before that, a non-fatal Problem is logged and anything else closes
     * the connection.
     */
    private void dispatch(Object content) throws EncryptionException {
        if (content instanceof Identity) {
            synchronized (handshakeLock) {
                remoteIdentity = (Identity) content;
                // Wakes awaitHandshake in init or acceptIdentity.
                handshakeLock.notifyAll();
            }
        } else if (content instanceof IdentityReply) {
            synchronized (handshakeLock) {
                identityReply = (IdentityReply) content;
                handshakeLock.notifyAll();
            }
        } else if (content instanceof Message && codec.handleEncryptionMessage((Message) content)) {
            // The key exchange, consumed by the codec.
        } else if (content instanceof Message && member != null) {
            member.handleMessage((Message) content, this);
        } else if (content instanceof Problem) {
            logWarning("Problem from " + this + ": " + ((Problem) content).message);
            if (((Problem) content).fatal) {
                shutdown();
            }
        } else {
            logWarning("Closing " + this + ", received before the handshake ended: " + content);
            shutdown();
        }
    }

    @Override
    public void init() throws ConnectionException {
        myIdentity = new Identity(getController(), getController().getMySelf().getInfo(),
            myMagicId, keys != null, true, this);
        // Our identity goes out before we wait, so both sides' identities can cross at the same
        // time.
        sendMessagesAsynchron(myIdentity);
        awaitHandshake(IDENTITY_TIMEOUT_MS, () -> remoteIdentity != null);
        // Null means a timeout, an interrupt or a closed connection. An identity without member
        // info is refused too.
        if (remoteIdentity == null || remoteIdentity.getMemberInfo() == null) {
            shutdown();
            throw new ConnectionException("No valid identity from peer after "
                + IDENTITY_TIMEOUT_MS / 1000 + "s").with(this);
        }
        // The keep-alive check is registered only once a valid identity arrived; shutdown removes
        // it.
        getController().getIOProvider().startKeepAliveCheck(this);
    }

    @Override
    public boolean acceptIdentity(Member node) {
        Reject.ifNull(node, "Node is null");
        if (!codec.acceptHandshake()) {
            return false;
        }
        // The member is set before the reply is sent, so that the peer's first messages after its
        // own reply already reach the member in dispatch.
        member = node;
        sendMessagesAsynchron(IdentityReply.accept());
        awaitHandshake(IDENTITY_REPLY_TIMEOUT_MS, () -> identityReply != null);
        if (identityReply == null || !identityReply.accepted) {
            logWarning("Peer did not accept our identity: " + this);
            // Cleared so that dispatch no longer forwards messages to a node that refused us.
            member = null;
            return false;
        }
        return true;
    }

    /** Waits until the condition holds, the connection closes or the time is up. */
    private void awaitHandshake(long timeoutMs, BooleanSupplier done) {
        // A fixed deadline keeps the total wait bounded even though each wait wakes up early.
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (handshakeLock) {
            while (!done.getAsBoolean() && !closed) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    return;
                }
                try {
                    // Waits at most 500 ms per round, so the condition and the closed flag are
                    // checked again at least twice a second. A 20000 ms timeout is about 40 rounds
                    // if nothing notifies.
                    handshakeLock.wait(Math.min(remaining, 500L));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns early; the caller then finds its
                    // condition unmet and fails as on a timeout.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    public void sendMessage(Message message) {
        Reject.ifNull(message, "Message is null");
        try {
            // The lock makes encoding and queuing one step, so messages from different threads are
            // encoded and written in the same order.
            synchronized (this) {
                Session s = session;
                if (closed || s == null) {
                    return;
                }
                // Encoded in queue order: the codec switches to encryption after its answer.
                byte[] data = codec.encode(message);
                // Four length bytes plus the payload: 100 encoded bytes make a 104-byte frame.
                // flip prepares the buffer for the write.
                ByteBuffer frame = ByteBuffer.allocate(4 + data.length);
                frame.put(Convert.convert2Bytes(data.length)).put(data).flip();
                // The write is asynchronous; a failure there shows up only in the future, not
                // here.
                lastSent = s.getRemote().sendBytesByFuture(frame);
            }
        } catch (ConnectionException | RuntimeException e) {
            logWarning("Unable to send " + message + " to " + this + ". " + e);
            shutdownWithMember();
        }
    }

    @Override
    public void sendMessagesAsynchron(Message... messages) {
        for (Message message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public boolean waitForEmptySendQueue() {
        Future<Void> sent = lastSent;
        try {
            // A Future<Void> yields null on success, so this is true when nothing was sent yet or
            // the latest write finished within the wait. A timeout or failed write gives false.
            return sent == null || sent.get(SEND_QUEUE_WAIT_MS, TimeUnit.MILLISECONDS) == null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void shutdown() {
        if (closed) {
            return;
        }
        // Set first, so reads, sends and handshake waits stop from here on.
        closed = true;
        codec.shutdown();
        synchronized (handshakeLock) {
            // Wakes a pending awaitHandshake at once instead of letting it wait out its timeout.
            handshakeLock.notifyAll();
        }
        Session s = session;
        if (s != null) {
            s.close();
        }
        getController().getIOProvider().removeKeepAliveCheck(this);
        Member m = member;
        // The member is shut down only while this connection is still its peer, so a newer
        // connection of the same node is left alone.
        if (m != null && m.getPeer() == this) {
            m.shutdown();
        }
    }

    @Override
    public void shutdownWithMember() {
        Member m = member;
        if (m != null && m.getPeer() == this) {
            // The member is shut down before the connection; shutdown then checks it again.
            m.shutdown();
        }
        shutdown();
    }

    @Override
    public boolean isConnected() {
        return !closed;
    }

    @Override
    public Date getLastKeepaliveMessageTime() {
        return lastKeepaliveTime;
    }

    @Override
    public Identity getIdentity() {
        return remoteIdentity;
    }

    @Override
    public Identity getMyIdentity() {
        return myIdentity;
    }

    @Override
    public Member getMember() {
        return member;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        Session s = session;
        return s != null ? s.getRemoteAddress() : null;
    }

    /** @return the port of the address the peer announced in its identity, 0 if none */
    @Override
    public int getRemoteListenerPort() {
        Identity identity = remoteIdentity;
        InetSocketAddress announced = identity != null && identity.getMemberInfo() != null
            ? identity.getMemberInfo().getConnectAddress() : null;
        // For example, an announced connect address with port 7777 gives 7777; no identity, no
        // member info or no address gives 0.
        return announced != null ? announced.getPort() : 0;
    }

    @Override
    public String getMyMagicId() {
        return myMagicId;
    }

    @Override
    public String getRemoteMagicId() {
        Identity identity = remoteIdentity;
        return identity != null ? identity.getMagicId() : null;
    }

    @Override
    public boolean isOutgoing() {
        // Always incoming: the node client opened this socket to the web server.
        return false;
    }

    @Override
    public boolean isEncrypted() {
        return codec.isEncrypted();
    }

    @Override
    public boolean isOnLAN() {
        return false;
    }

    @Override
    public void setOnLAN(boolean onLAN) {
        // The peer comes through the web server: never on the LAN.
    }

    @Override
    public boolean canMeasureTimeDifference() {
        return false;
    }

    @Override
    public long getTimeDeltaMS() {
        return 0;
    }

    @Override
    public boolean acceptHandshake() {
        return codec.acceptHandshake();
    }

    @Override
    public ConnectionQuality getConnectionQuality() {
        // Reported as GOOD for every WebSocket connection.
        return ConnectionQuality.GOOD;
    }

    @Override
    public MessageCodec getMessageCodec() {
        return codec;
    }

    @Override
    public String toString() {
        Identity identity = remoteIdentity;
        return "WebSocket from " + getRemoteAddress()
            + (identity != null ? " (" + identity.getMemberInfo() + ")" : "")
            + (closed ? " -disconnected-" : "");
    }
}
