/*
 * Opens an outgoing Jetty WebSocket client connection to a peer and carries framed messages over
 * it. init starts the client, waits up to 30 seconds for the listener to hand over a session,
 * starts the send loop, queues our identity, waits up to 60 seconds for the remote identity and
 * then starts the codec's encryption handshake; acceptIdentity must follow to finish the exchange.
 * Outgoing messages pass through a shared queue drained by SendLoop, which encodes each with the
 * codec and prefixes its length. Inbound binary frames arrive on SocketListener, are decoded and
 * dispatched to the handshake waiters, the codec or the member. The closed and remoteClosed flags,
 * set from both sides, end every loop and wait.
 */
package de.prinonor.powerfolder.pro.websocket;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.IdentityReply;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.Pong;
import de.prinonor.powerfolder.message.Problem;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.net.ConnectionHandler;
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
import de.prinonor.powerfolder.util.Waiter;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.UpgradeException;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Websocket connection to a peer as a client.
 * 
 */
public class WebSocketConnection extends PFComponent implements PeerConnection {
    /**
     * First four bytes (0A 08 49 64) of a protobuf payload that arrives
     * without the 4-byte length prefix.
     */
    private static final int PROTOCOL_MAGIC = 0x0A084964;

    /**
     * Upper bound for awaitIdentity; because it waits in 500 ms slices, a close is noticed within
     * half a second even if no wake-up arrives.
     */
    private static final long IDENTITY_TIMEOUT_MS = 60000;

    /**
     * Flag that indicates that this connection is on LAN
     */
    private final boolean onLan;
    /**
     * Unbounded lock-free queue filled by any caller thread and drained only by SendLoop; its
     * monitor is also the wake-up signal between senders, the loop and waitForEmptySendQueue.
     */
    private final Queue<Message> sendQueue;

    /**
     * Paired with messagesSent so waitForEmptySendQueue can tell when everything enqueued so far
     * has been taken by the send loop.
     */
    private final AtomicLong messagesQueued = new AtomicLong();
    private final AtomicLong messagesSent = new AtomicLong();

    /**
     * If closed, no more messages are sent or received.
     */
    private volatile boolean closed;
    /**
     * Built in init from eight concatenated generated ids and carried in our identity; null until
     * init reaches that step.
     */
    private String myMagicId;
    /**
     * Shared with the codec and set to null by shutdown; receiveFrame checks closed before reading
     * with it.
     */
    private ByteSerializer serializer;
    private final MemberInfo remoteInfo;
    private final URI clientUri;
    private final WebSocketClient client;
    /**
     * Written by SocketListener callbacks on Jetty threads and read by init and the send loop,
     * hence volatile; null before connect and after a remote close.
     */
    private volatile Session session;
    /**
     * Set only when the remote side closes the websocket, so init and awaitIdentity can stop
     * waiting early and report a remote close instead of a timeout.
     */
    private volatile boolean remoteClosed;
    /**
     * Set by acceptIdentity or setMember and cleared when the remote rejects our identity; while
     * null, ordinary received messages close the connection.
     */
    private Member member;
    private Identity myIdentity;
    private Identity remoteIdentity;
    /**
     * Monitor for remoteIdentity: dispatchReceived and wakeIdentityWaiters notify it,
     * awaitIdentity waits on it.
     */
    private final Object identityLock = new Object();
    private IdentityReply identityReply;
    /**
     * Monitor for identityReply, waited on by acceptIdentity and notified when the reply arrives
     * in dispatchReceived.
     */
    private final Object replyLock = new Object();
    private final MessageCodec codec;
    /**
     * Time of the last received data frame, first set when init starts the send loop; read through
     * getLastKeepaliveMessageTime.
     */
    private Date lastKeepaliveTime;

    /**
     * Creates a client connection to the given websocket endpoint.
     * 
     * @param controller
     * @param keys
     * @param nodeInfo
     * @param clientWebSocketURI
     *            the client websocket uri
     */
    public WebSocketConnection(Controller controller,
        ProSecurityDelegate keys, MemberInfo nodeInfo,
        URI clientWebSocketURI
    ) {
        super(controller);
        Reject.ifNull(nodeInfo, "nodeInfo");
        Reject.ifNull(clientWebSocketURI, "clientWebSocketURI is null");
        // The LAN flag is decided once here: true only when correct LAN detection is disabled,
        // otherwise false; setOnLAN never changes it.
        if (Feature.CORRECT_LAN_DETECTION.isDisabled()) {
            logWarning("ON LAN because of correct connection analyse disabled");
            onLan = true;
        } else {
            onLan = false;
        }
        this.remoteInfo = nodeInfo;
        this.clientUri = clientWebSocketURI;
        this.sendQueue = new ConcurrentLinkedQueue<Message>();
        this.serializer = new ByteSerializer();
        // The codec gets this connection and the same serializer receiveFrame reads with, so send
        // and receive share one encoding state.
        this.codec = new MessageCodec(keys, this, serializer);
        // The client is only created here; init configures and starts it.
        this.client = new WebSocketClient();
        
    }

    @Override
    public Date getLastKeepaliveMessageTime() {
        return lastKeepaliveTime;
    }

    @Override
    public ConnectionQuality getConnectionQuality() {
        return ConnectionQuality.GOOD;
    }

    /**
     * Starts the websocket connection to the server
     * 
     * @throws ConnectionException
     */
    @Override
    public void init() throws ConnectionException {
        // Resets both flags so a new init starts from an open state.
        closed = false;
        remoteClosed = false;
        try {
            // The largest accepted binary message is five file chunks or 10 MiB, whichever is
            // larger; for example a 512 KiB chunk size gives 2.5 MiB, so 10 MiB is used.
            int maxBufferSize = Math
                .max(
                    5 * ConfigurationEntry.TRANSFERS_MAX_FILE_CHUNK_SIZE
                        .getValueInt(getController()), 10 * 1024 * 1024);
            client.getPolicy().setMaxBinaryMessageSize(maxBufferSize);
        // Idle and async write timeouts are set to two minutes (120000 ms) on both the policy and
        // the client.
        client.getPolicy().setIdleTimeout(2 * 60 * 1000L);
        client.setMaxIdleTimeout(2 * 60 * 1000L);
        client.getPolicy().setAsyncWriteTimeout(2 * 60 * 1000L);
        client.setAsyncWriteTimeout(2 * 60 * 1000L);

        client.start();

        SocketListener socketListener = new SocketListener();
        // connect is asynchronous; the session arrives later through
        // SocketListener.onWebSocketConnect.
        client.connect(socketListener, clientUri);

        Waiter waiter = new Waiter(30 * 1000L);
        // Polls until the listener has stored a session, the remote has closed, or 30 seconds have
        // passed.
        while (!waiter.isTimeout() && session == null && !remoteClosed) {
            waiter.waitABit();
        }
        if (remoteClosed) {
            throw new ConnectionException(
                "Remote peer closed the connection to " + clientUri);
        }
        if (waiter.isTimeout()) {
            throw new ConnectionException("Timeout while connecting to " + clientUri);
        }
        // Even with a session stored, the listener's own session must still be open before the
        // handshake starts.
        if (socketListener.getSession() == null || !socketListener.getSession().isOpen()) {
            throw new ConnectionException("Unable to connect to " + clientUri);
        }
        if (isFine()) {
            logFine("Got session: " + session);
        }
        } catch (Exception e) {
            try {
                client.stop();
            } catch (Exception stopException) {
                // Ignore
            }
            // Every failure in the block, including the ConnectionExceptions thrown above, is
            // rewrapped with the endpoint URI.
            throw new ConnectionException(
                "Unable to open connection to websocket endpoint " + clientUri
                    + ". " + e);
        }

        // The send loop must run before the identity is queued, because sendMessage only enqueues
        // and nothing else writes to the socket.
        getController().getIOProvider().startIO(new SendLoop());
        lastKeepaliveTime = new Date();

        // Send identity
        myMagicId = IdGenerator.makeId() + IdGenerator.makeId()
            + IdGenerator.makeId() + IdGenerator.makeId() + IdGenerator.makeId()
            + IdGenerator.makeId() + IdGenerator.makeId() + IdGenerator.makeId();
        // Built after myMagicId is set, so the identity and getMyMagicId carry the same fresh id.
        myIdentity = new Identity(getController(), getController().getMySelf()
            .getInfo(), getMyMagicId(), true, true, WebSocketConnection.this);

        if (isFiner()) {
            logFiner("Sending my identity, nick: '"
                + myIdentity.getMemberInfo().nick + "', ID: "
                + myIdentity.getMemberInfo().id);
        }
        sendMessagesAsynchron(myIdentity);

        // Await identity of remote peer
        awaitIdentity();
        // The three checks tell remote close, local close and timeout apart so the exception names
        // the cause; each shuts the connection down first.
        if (remoteIdentity == null && remoteClosed) {
            shutdown();
            throw new ConnectionException(
                "Remote peer closed the connection while waiting for his identity")
                .with(this);
        }

        if (!isConnected()) {
            // Disconnected.
            shutdown();
            throw new ConnectionException(
                "Remote peer disconnected while waiting for his identity")
                .with(this);
        }

        // Reaching here with no identity means the 60 s deadline passed or the wait was
        // interrupted.
        if (remoteIdentity == null || remoteIdentity.getMemberInfo() == null) {
            shutdown();
            throw new ConnectionException(
                "Did not receive a valid identity from peer after 60s")
                .with(this);
        }
        // Start encryption handshake
        codec.startEncryption();

        // Keep-alive checking starts only once the handshake is under way; shutdown removes it
        // again.
        getController().getIOProvider().startKeepAliveCheck(this);
    }

    /**
     * Blocks init until dispatchReceived stores the remote identity, either close flag is set, or
     * IDENTITY_TIMEOUT_MS elapses, and returns silently in all cases so the caller inspects the
     * fields. Example: with 59800 ms already gone, the last wait lasts min(200, 500) = 200 ms.
     */
    private void awaitIdentity() {
        long deadline = System.currentTimeMillis() + IDENTITY_TIMEOUT_MS;
        synchronized (identityLock) {
            while (remoteIdentity == null && !closed && !remoteClosed) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    return;
                }
                try {
                    identityLock.wait(Math.min(remaining, 500L));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see it, then stops
                    // waiting.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Must be called whenever close/remoteClosed flags change so the handshake
     * waiter can terminate promptly instead of waiting for the full timeout.
     */
    private void wakeIdentityWaiters() {
        synchronized (identityLock) {
            identityLock.notifyAll();
        }
    }

    @Override
    public void shutdown() {
        // Idempotent through closed: only the first call clears pending messages, shuts down the
        // codec, stops the Jetty client (errors ignored), removes the keep-alive check and shuts
        // down the member. Setting closed first makes the send loop and receiveFrame stop.
        if (closed) {
            return;
        }
        closed = true;
        sendQueue.clear();
        codec.shutdown();
        try {
            client.stop();
        } catch (Exception e) {
            // Ignore
        }
        getController().getIOProvider().removeKeepAliveCheck(this);
        if (member != null) {
            member.shutdown();
        }
        // Dropped last; receiveFrame checks closed before touching it.
        serializer = null;
    }
    
    @Override
    public void shutdownWithMember() {
        // The member is shut down first, then the connection if still open; shutdown itself also
        // shuts down a set member.
        if (getMember() != null) {
            getMember().shutdown();
        }
        if (!closed) {
            shutdown();
        }
    }

    /**
     * Enqueues the message to be sent to the remote peer
     * 
     * @param message
     */
    @Override
    public void sendMessage(Message message) {
        sendQueue.offer(message);
        messagesQueued.incrementAndGet();
        // Wakes the send loop, which waits on the queue monitor when the queue is empty.
        synchronized (sendQueue) {
            sendQueue.notifyAll();
        }
        // More than 2000 pending messages is treated as a stuck peer: connection and member are
        // shut down on an IO thread so the caller is not blocked; later calls while over the limit
        // schedule further shutdowns, which return early once closed.
        if (sendQueue.size() > 2000) {
            logWarning("Disconnecting " + getIdentity()
                + ": Too many messages in send queue: " + sendQueue.size());
            getController().getIOProvider().startIO(new Runnable() {
                @Override
                public void run() {
                    shutdownWithMember();
                }
            });
        }
    }

    /**
     * Enqueues the messages to be sent to the remote peer
     * 
     * @param messages
     */
    @Override
    public void sendMessagesAsynchron(Message... messages) {
        // Queued in argument order, which is the order SendLoop writes them.
        for (Message message : messages) {
            sendMessage(message);
        }
    }

    /**
     * Waits until the queued messages have been sent.
     * 
     * @see #sendMessagesAsynchron(Message...)
     * @return
     */
    @Override
    public boolean waitForEmptySendQueue() {
        // Delegates to the ConnectionHandler helper, which compares the sent and queued counters
        // for this queue.
        return ConnectionHandler.awaitQueuedSent(this, this.sendQueue,
            this.messagesSent, this.messagesQueued);
    }

    /**
     * Accepts the identity and wait's for a OK reply from remote.
     * 
     * @param node
     * @return true if identity was accepted
     */
    @Override
    public boolean acceptIdentity(Member node) {
        // The codec must accept the handshake first; otherwise false is returned without recording
        // the member.
        if (!codec.acceptHandshake()) {
            return false;
        }
        Reject.ifNull(node, "Node is null");
        this.member = node;
        logFine("Sending accept of identity to " + this);
        // Our accept is queued, then we wait up to 20 seconds for the remote reply that
        // dispatchReceived stores and notifies.
        sendMessagesAsynchron(IdentityReply.accept());

        // Await reply for identity
        synchronized (replyLock) {
            // Checking under the lock means a reply that arrived before this point skips the wait
            // instead of costing the full 20 s.
            if (identityReply == null) {
                try {
                    replyLock.wait(20 * 1000L);
                } catch (InterruptedException e) {
                    // An interrupt just ends the wait; a still-null reply is then reported as a
                    // timeout.
                    logFiner(e);
                }
            }
        }

        if (!isConnected()) {
            // Disconnected.
            logWarning("Remote member disconnected while waiting for handshake. "
                + remoteIdentity);
            return false;
        }

        if (identityReply == null) {
            logWarning("Remote peer timed out, while waiting for accept");
            return false;
        }

        if (identityReply.accepted) {
            logFine("Identity accepted by remote peer. " + this);
        } else {
            // A rejection drops the member so later messages are not handed to it.
            this.member = null;
            logWarning("Identity rejected by remote peer. " + this);
        }
        return identityReply.accepted;
    }

    // ---------------------------------------------------------------
    // Send/receive core
    // ---------------------------------------------------------------

    /**
     * Dispatches a deserialized message. Identities and identity replies wake
     * the handshake waiters, pongs are ignored, problems and other messages
     * are passed to the codec and then to the member. Without a member, such
     * messages close the connection.
     */
    private void dispatchReceived(Object content) {
        if (content instanceof Identity) {
            synchronized (identityLock) {
                // Stored under identityLock so awaitIdentity sees it and wakes at once.
                remoteIdentity = (Identity) content;
                identityLock.notifyAll();
            }
            if (this.isFiner()) {
                logFiner("Received remote identity: " + content
                    + ". Magic ID: " + remoteIdentity.getMagicId());
            }
        } else if (content instanceof IdentityReply) {
            // Log identity reply
            if (this.isFiner()) {
                logFiner("Received identity reply: " + content);
            }
            synchronized (replyLock) {
                identityReply = (IdentityReply) content;
                replyLock.notifyAll();
            }
        } else if (content instanceof Pong) {
            // Ignored
        } else if (content instanceof Problem) {
            Problem problem = (Problem) content;
            // With a member, problems go to it; before that, a fatal one ends the connection and
            // others are only logged.
            if (member != null) {
                member.handleMessage(problem, this);
            } else {
                logFine("("
                    + (remoteIdentity != null ? remoteIdentity.getMemberInfo().nick
                        : "-") + ") Problem received: " + problem.message);
                if (problem.fatal) {
                    shutdown();
                }
            }
        } else if (content instanceof Message) {
            boolean handled = false;
            try {
                // The codec gets the first look so encryption handshake messages are consumed
                // here; an encryption failure closes the connection and leaves handled false.
                handled = codec.handleEncryptionMessage((Message) content);
            } catch (EncryptionException e) {
                logSevere("Problem initalizing encryption, connection closed",
                    e);
                shutdown();
            }
            if (!handled) {
                if (member != null) {
                    member.handleMessage((Message) content, this);
                } else if (!isConnected()) {
                    shutdown();
                } else {
                    // Our state is to early.
                    if (lastKeepaliveTime == null) {
                        logWarning("Connection closed, message received, before peer identified itself: "
                            + content);
                    }
                    // Reaching here means data arrived while connected but before any member was
                    // set, so the connection is closed.
                    shutdown();
                }
            }
        } else {
            // Deserialized objects that are not messages are only logged.
            logWarning("Received unknown message from peer: " + content);
        }
    }

    /**
     * Writes one message as a single binary frame: the codec output prefixed by its length, the
     * layout receiveFrame expects. Example: a 300-byte encoded message goes out as 4 + 300 = 304
     * bytes. Nothing is written once closed.
     */
    private void writeMessage(Message message) throws ConnectionException
    {
        Reject.ifNull(message, "Message");
        if (closed) {
            return;
        }
        // Encode the message with the codec
        byte[] messageData = codec.encode(message);

        // Prepend length
        byte[] lengthData = Convert.convert2Bytes(messageData.length);
        ByteBuffer outBuf = ByteBuffer.allocate(lengthData.length
            + messageData.length);
        outBuf.put(lengthData);
        outBuf.put(messageData);
        // Flip makes the buffer readable from position 0 up to the bytes just put.
        outBuf.flip();
        sendFrame(outBuf);
        // Upload traffic counts only the message bytes, not the length prefix.
        getController().getTransferManager().getTotalUploadTrafficCounter()
            .bytesTransferred(messageData.length);
        if (isFiner()) {
            logFiner("-> Send via WebSocket (" + messageData.length + "): " + message);
        }
    }

    /**
     * Throws ConnectionException when no open session exists or the write fails, which ends the
     * send loop and shuts the connection down.
     */
    private void sendFrame(ByteBuffer byteBuffer)
        throws ConnectionException
    {
        if (session == null || !session.isOpen()) {
            throw new ConnectionException(
                "Unable to send. Connection/Session is not opened.");
        }
        try {
            session.getRemote().sendBytes(byteBuffer);
        } catch (IOException e) {
            throw new ConnectionException("Problem while sending: " + e);
        }
    }

    /**
     * Decodes one frame in the layout writeMessage produces: an int length, then that many bytes
     * passed through the serializer and codec. The result is dispatched, and a RuntimeException
     * there closes the connection and member.
     */
    private void receiveFrame(InputStream in) throws IOException,
        ClassNotFoundException, ConnectionException
    {
        // Read the length prefix
        int expectedMessageSize = StreamUtils.readInt(in);
        
        // A length equal to PROTOCOL_MAGIC means the frame has no length prefix, so the endpoint
        // speaks a different protocol; the connection is failed with an explanatory message.
        if (expectedMessageSize == PROTOCOL_MAGIC) {
            // Payload without our length prefix
            String message = "WebSocket protocol mismatch detected: received protobuf payload without 4-byte length prefix (starts with 0A 08 49 64). "
                    + "This typically happens when the reverse proxy / load balancer routes the Desktop Client WebSocket endpoint to the iOS/protobuf WebSocket handler (or terminates WS incorrectly). "
                    + "Fix reverse proxy WebSocket routing (Upgrade/Connection headers, correct upstream for /websocket_client/*).";

            logWarning(message);
            throw new ConnectionException(message);
        }

        // Zero-length frames are skipped quietly; negative lengths are skipped too but also logged
        // as a warning.
        if (expectedMessageSize <= 0) {
            // Empty frame
            logFiner("<- Received via WebSocket (" + expectedMessageSize
                + "): nothing");
            if (expectedMessageSize < 0) {
                logWarning("<- Received via WebSocket (" + expectedMessageSize
                    + "): nothing");
            }
            return;
        }
        if (isFiner()) {
            logFiner("<- Read expects " + expectedMessageSize + " bytes");
        }
        // Stops before the serializer is used, since shutdown sets it to null.
        if (closed) {
            return;
        }
        byte[] receiveData = serializer.read(in, expectedMessageSize);
        Object content = codec.decode(receiveData, expectedMessageSize);
        // Any decoded data frame counts as keep-alive.
        lastKeepaliveTime = new Date();

        // Traffic measure
        getController().getTransferManager().getTotalDownloadTrafficCounter()
            .bytesTransferred(expectedMessageSize);
        if (isFiner()) {
            logFiner("<- Received via WebSocket (" + expectedMessageSize
                + "): " + content);
        }
        try {
            dispatchReceived(content);
        } catch (RuntimeException e) {
            logSevere("While receiving: " + e, e);
            shutdownWithMember();
        }
    }

    @Override
    public String toString() {
        if (closed) {
            return "-disconnected-";
        }
        return clientUri.toString();
    }

    @Override
    public MessageCodec getMessageCodec() {
        return codec;
    }

    @Override
    public boolean isEncrypted() {
        return codec.isEncrypted();
    }

    @Override
    public boolean canMeasureTimeDifference() {
        // No clock exchange happens over this connection, so the delta below is always 0.
        return false;
    }

    @Override
    public long getTimeDeltaMS() {
        return 0;
    }

    @Override
    public Identity getIdentity() {
        return remoteIdentity;
    }

    @Override
    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    @Override
    public String getMyMagicId() {
        return myMagicId;
    }

    @Override
    public Identity getMyIdentity() {
        return myIdentity;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteInfo.getConnectAddress();
    }

    @Override
    public boolean isOutgoing() {
        return true;
    }

    @Override
    public int getRemoteListenerPort() {
        return remoteInfo.getConnectAddress().getPort();
    }

    @Override
    public String getRemoteMagicId() {
        return this.remoteIdentity.getMagicId();
    }

    @Override
    public boolean acceptHandshake() {
        return codec.acceptHandshake();
    }

    @Override
    public boolean isConnected() {
        // Only the closed flag counts; a remote close alone does not make this false.
        return !closed;
    }

    @Override
    public boolean isOnLAN() {
        return onLan;
    }

    @Override
    public void setOnLAN(boolean onLAN) {
        // LAN state is fixed at construction
    }

    // ---------------------------------------------------------------
    // Inner loops
    // ---------------------------------------------------------------

    /**
     * Sending loop, waiting for messages in sendQueue and send it over to the
     * other side.
     */
    private class SendLoop implements Runnable {

        /**
         * Runs on an IO thread from init until closed: takes the next message, waiting on the
         * queue monitor in 1 ms slices when empty, writes it, then counts it as sent and wakes
         * waitForEmptySendQueue callers. Any failure shuts down member and connection, and the finally
         * always runs shutdown.
         */
        @Override
        public void run()
        {
            try {
                while (!closed) {
                    Message message = sendQueue.poll();
                    while (message == null) {
                        synchronized (sendQueue) {
                            sendQueue.wait(1L);

                        }
                            if (closed) {
                            break;
                        }
                        message = sendQueue.poll();
                    }
                    synchronized (sendQueue) {
                        sendQueue.notifyAll();
                    }

                    // closed is checked before and after the write so a shutdown during either
                    // ends the loop.
                    if (closed) {
                        return;
                    }
                        
                    if (message != null) {
                        writeMessage(message);
                        // Counted as sent only once the write has returned.
                        messagesSent.incrementAndGet();
                        synchronized (sendQueue) {
                            sendQueue.notifyAll();
                        }
                    }
                    
                    if (closed) {
                        return;
                    }
                }
            } catch (InterruptedException e) {
                logFiner(e);
                shutdownWithMember();
            } catch (Exception e) {
                logWarning("Connection broken to " + clientUri
                    + ". " + e);
                shutdownWithMember();
            } finally {
                shutdown();
            }
        }
    }

    /**
     * Websocket communication with the server. Delegates inbound binary to
     * receiveFrame() for decode and dispatch.
     */
    private class SocketListener extends WebSocketAdapter {

        @Override
        public void onWebSocketConnect(Session session) {
            super.onWebSocketConnect(session);
            if (isFine()) {
                logFine(WebSocketConnection.this + ": onWebSocketConnect. "
                    + session);
            }
            // Storing the session is what releases init's connect wait.
            WebSocketConnection.this.session = session;
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            // A remote close clears the session and sets remoteClosed, then wakes awaitIdentity;
            // it does not set closed, so isConnected stays true until shutdown runs.
            super.onWebSocketClose(statusCode, reason);
            logInfo(WebSocketConnection.this + ": onWebSocketClose. statusCode="
                + statusCode + ", reason=" + reason);
            WebSocketConnection.this.session = null;
            WebSocketConnection.this.remoteClosed = true;
            wakeIdentityWaiters();
        }

        @Override
        public void onWebSocketError(Throwable e) {
            // Errors shut the connection down and wake the identity waiter.
            super.onWebSocketError(e);
            if (e instanceof UpgradeException) {
                logWarning(WebSocketConnection.this
                    + ": Connection upgrade failed. " + e.getMessage());
            } else {
                logWarning(WebSocketConnection.this + ": onWebSocketError. cause="
                    + e);
            }
            shutdown();
            wakeIdentityWaiters();
        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int length)
        {
            // Each binary message is one frame; EOF, timeouts and other failures close the
            // connection and member, while an unknown class is only logged and the connection
            // stays up.
            if (isFiner()) {
                logFiner(WebSocketConnection.this + ": onWebSocketBinary: "
                    + offset + "-" + length);
            }
            try {
                receiveFrame(new ByteArrayInputStream(payload, offset, length));
            } catch (EOFException e) {
                logWarning("Connection EOF from " + clientUri);
                logFiner(e);
                shutdownWithMember();
            } catch (SocketTimeoutException e) {
                logWarning("Timeout to " + clientUri);
                logFiner(e);
                shutdownWithMember();
            } catch (ClassNotFoundException e) {
                logFiner("ClassNotFoundException", e);
                logWarning("Received unknown packet/class: " + e.getMessage()
                    + " from " + WebSocketConnection.this);
            } catch (Exception e) {
                logWarning("Connection broken to " + clientUri
                    + ". " + e);
                shutdownWithMember();
            }
        }

        /**
         * Text frames are rejected by throwing.
         */
        @Override
        public void onWebSocketText(String message) {
            // Client only accepts binary content.
            throw new UnsupportedOperationException();
        }
    }
}
