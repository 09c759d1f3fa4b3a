/*
 * Turns the messages of one PeerConnection into frame payloads and back, and encrypts them once
 * both sides exchanged keys. A payload is one kind byte, then either the serialized message
 * (PLAIN) or a 12-byte IV and the serialized message encrypted with AES-256-GCM (ENCRYPTED).
 * Received messages are read through the deserialization allow-list.
 *
 * Key exchange: the side that opened the connection calls startEncryption after the identities
 * were exchanged (when the peer supports encryption) and sends a KeyExchange; the other side
 * answers with its own. Each checks the signature of the other's exchange with the node key in
 * it, and the node key against the key store (a node keeps the key it was first seen with). The
 * AES key is the SHA-256 of the X25519 secret and both magic ids. The answering side encrypts the
 * frames after its answer, the opening side those after the answer arrived; once a peer sent an
 * encrypted frame, plain frames from it are refused.
 */
package de.prinonor.powerfolder.pro.connection;

import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.pro.keys.EncryptionException;
import de.prinonor.powerfolder.pro.keys.KeyManager;
import de.prinonor.powerfolder.pro.keys.ProSecurityDelegate;
import de.prinonor.powerfolder.util.ByteSerializer;
import de.prinonor.powerfolder.util.LookAheadObjectInputStream;
import de.prinonor.powerfolder.util.Reject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MessageCodec {

    private static final Logger LOG = Logger.getLogger(MessageCodec.class.getName());

    private static final byte PLAIN = 0;
    private static final byte ENCRYPTED = 1;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final String NODE_KEY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String AGREEMENT_ALGORITHM = "X25519";
    /** How long acceptHandshake waits for the peer's answer to our key exchange. */
    private static final long HANDSHAKE_TIMEOUT_MS = 20000;

    private enum State {
        /** No key exchange started or received. */
        NONE,
        /** Our exchange is sent, the peer's answer not yet here. */
        STARTED,
        /** Both sides have the key. */
        ESTABLISHED,
        /** The exchange failed or the codec was shut down. */
        FAILED
    }

    private final ProSecurityDelegate keys;
    private final PeerConnection connection;
    private final ByteSerializer serializer;
    private final SecureRandom random = new SecureRandom();
    private final Object lock = new Object();

    private State state = State.NONE;
    private KeyPair ephemeral;
    /** The key of the frames we send; set when our frames are to be encrypted. */
    private volatile SecretKey sendKey;
    /** The key our answer to the peer's exchange switches the sent frames to. */
    private SecretKey sendKeyAfterAnswer;
    private volatile SecretKey receiveKey;
    /** Set with the first encrypted frame of the peer: plain frames are refused after it. */
    private volatile boolean peerEncrypts;

    /**
     * @param keys
     *            the node keys; null for a connection that cannot be encrypted
     * @param connection
     *            the connection the codec works for
     * @param serializer
     *            reads the parts of received payloads
     */
    public MessageCodec(ProSecurityDelegate keys, PeerConnection connection,
        ByteSerializer serializer)
    {
        Reject.ifNull(connection, "Connection is null");
        Reject.ifNull(serializer, "Serializer is null");
        this.keys = keys;
        this.connection = connection;
        this.serializer = serializer;
    }

    // Frames *****************************************************************

    /**
     * @return the payload of the frame for the message: encrypted once the key is exchanged
     */
    public byte[] encode(Message message) throws ConnectionException {
        Reject.ifNull(message, "Message is null");
        try {
            byte[] serialized = serialize(message);
            SecretKey key = sendKey;
            byte[] payload;
            if (key == null) {
                payload = new byte[serialized.length + 1];
                payload[0] = PLAIN;
                System.arraycopy(serialized, 0, payload, 1, serialized.length);
            } else {
                byte[] iv = new byte[IV_BYTES];
                random.nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
                byte[] encrypted = cipher.doFinal(serialized);
                payload = new byte[1 + IV_BYTES + encrypted.length];
                payload[0] = ENCRYPTED;
                System.arraycopy(iv, 0, payload, 1, IV_BYTES);
                System.arraycopy(encrypted, 0, payload, 1 + IV_BYTES, encrypted.length);
            }
            if (message instanceof KeyExchange) {
                synchronized (lock) {
                    if (sendKeyAfterAnswer != null) {
                        // Our answer goes out plain; every frame after it is encrypted.
                        sendKey = sendKeyAfterAnswer;
                        sendKeyAfterAnswer = null;
                    }
                }
            }
            return payload;
        } catch (IOException | GeneralSecurityException e) {
            throw new ConnectionException("Unable to encode " + message + ": " + e, e)
                .with(connection);
        }
    }

    /**
     * @param data
     *            the payload of a frame
     * @param length
     *            the bytes of data that belong to the payload
     * @return the message (or other object) the frame carries
     */
    public Object decode(byte[] data, int length) throws IOException, ClassNotFoundException {
        if (length < 1 || length > data.length) {
            throw new IOException("Illegal payload length " + length);
        }
        InputStream in = new ByteArrayInputStream(data, 1, length - 1);
        byte[] serialized;
        if (data[0] == PLAIN) {
            if (peerEncrypts) {
                throw new IOException("Unencrypted frame after the peer started encrypting");
            }
            serialized = serializer.read(in, length - 1);
        } else if (data[0] == ENCRYPTED) {
            SecretKey key = receiveKey;
            if (key == null || length < 1 + IV_BYTES) {
                throw new IOException("Encrypted frame without a key exchange before");
            }
            byte[] iv = serializer.read(in, IV_BYTES);
            byte[] encrypted = serializer.read(in, length - 1 - IV_BYTES);
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
                serialized = cipher.doFinal(encrypted);
            } catch (GeneralSecurityException e) {
                throw new IOException("Unable to decrypt frame: " + e, e);
            }
            peerEncrypts = true;
        } else {
            throw new IOException("Unknown frame kind " + data[0]);
        }
        try (ObjectInputStream objIn = new LookAheadObjectInputStream(
            new ByteArrayInputStream(serialized), serialized.length))
        {
            return objIn.readObject();
        }
    }

    // Key exchange ***********************************************************

    /**
     * Sends our key exchange when the peer supports encryption and this node has its keys;
     * otherwise the connection stays unencrypted.
     */
    public void startEncryption() throws ConnectionException {
        Identity remote = connection.getIdentity();
        KeyPair nodeKeys = nodeKeys();
        if (remote == null || !remote.supportsEncryption() || nodeKeys == null) {
            LOG.fine("Not encrypting " + connection + (nodeKeys == null ? ", no node keys"
                : ", the peer does not support encryption"));
            return;
        }
        synchronized (lock) {
            if (state != State.NONE) {
                return;
            }
            try {
                ephemeral = KeyPairGenerator.getInstance(AGREEMENT_ALGORITHM).generateKeyPair();
                KeyExchange exchange = keyExchange(nodeKeys);
                // Set before sending: the answer may come back before sendMessagesAsynchron returns.
                state = State.STARTED;
                connection.sendMessagesAsynchron(exchange);
            } catch (GeneralSecurityException e) {
                state = State.FAILED;
                throw new ConnectionException("Unable to start the key exchange: " + e, e)
                    .with(connection);
            }
        }
    }

    /**
     * Takes the peer's key exchange: checks it, answers it when the peer started, and sets the
     * keys.
     *
     * @return true when the message belonged to the key exchange (it is consumed), false for any
     *         other message
     * @throws EncryptionException
     *             when the exchange is forged, the node key differs from the stored one or no
     *             keys are here to answer it
     */
    public boolean handleEncryptionMessage(Message message) throws EncryptionException {
        if (!(message instanceof KeyExchange)) {
            return false;
        }
        KeyExchange exchange = (KeyExchange) message;
        synchronized (lock) {
            try {
                SecretKey key = takeKeyExchange(exchange);
                receiveKey = key;
                if (state == State.STARTED) {
                    sendKey = key;
                }
                state = State.ESTABLISHED;
                LOG.fine("Encrypted " + connection);
            } catch (EncryptionException e) {
                state = State.FAILED;
                throw e;
            } finally {
                lock.notifyAll();
            }
        }
        return true;
    }

    /**
     * @return the AES key of the connection, from the peer's exchange
     */
    private SecretKey takeKeyExchange(KeyExchange exchange) throws EncryptionException {
        KeyPair nodeKeys = nodeKeys();
        if (nodeKeys == null) {
            throw new EncryptionException("No node keys to answer the key exchange of "
                + connection);
        }
        if (state == State.ESTABLISHED || state == State.FAILED) {
            throw new EncryptionException("Second key exchange on " + connection);
        }
        Identity remote = connection.getIdentity();
        if (remote == null || remote.getMemberInfo() == null) {
            throw new EncryptionException("Key exchange before the identity on " + connection);
        }
        MemberInfo remoteInfo = remote.getMemberInfo();
        try {
            if (!NODE_KEY_ALGORITHM.equals(exchange.getNodeKeyAlgorithm())) {
                throw new EncryptionException("Node key of " + remoteInfo + " is "
                    + exchange.getNodeKeyAlgorithm() + ", not " + NODE_KEY_ALGORITHM);
            }
            PublicKey nodeKey = KeyFactory.getInstance(NODE_KEY_ALGORITHM).generatePublic(
                new X509EncodedKeySpec(exchange.getNodeKey()));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(nodeKey);
            verifier.update(signedBytes(exchange.getEphemeralKey(),
                connection.getRemoteMagicId(), connection.getMyMagicId()));
            if (!verifier.verify(exchange.getSignature())) {
                throw new EncryptionException("Forged key exchange from " + remoteInfo);
            }
            if (!keys.getKeyStore().addPublicKey(remoteInfo, nodeKey)) {
                throw new EncryptionException("Public key of " + remoteInfo
                    + " differs from the one stored for it");
            }
            if (state == State.NONE) {
                // The peer started: answer with our own exchange.
                ephemeral = KeyPairGenerator.getInstance(AGREEMENT_ALGORITHM).generateKeyPair();
            }
            PublicKey peerEphemeral = KeyFactory.getInstance(AGREEMENT_ALGORITHM).generatePublic(
                new X509EncodedKeySpec(exchange.getEphemeralKey()));
            KeyAgreement agreement = KeyAgreement.getInstance(AGREEMENT_ALGORITHM);
            agreement.init(ephemeral.getPrivate());
            agreement.doPhase(peerEphemeral, true);
            SecretKey key = deriveKey(agreement.generateSecret());
            if (state == State.NONE) {
                sendKeyAfterAnswer = key;
                connection.sendMessagesAsynchron(keyExchange(nodeKeys));
            }
            return key;
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to take the key exchange of " + remoteInfo
                + ": " + e, e);
        }
    }

    /**
     * Waits until the peer answered our key exchange.
     *
     * @return true when the exchange ended well or none was started; false when it failed or no
     *         answer came in time
     */
    public boolean acceptHandshake() {
        long deadline = System.currentTimeMillis() + HANDSHAKE_TIMEOUT_MS;
        synchronized (lock) {
            while (state == State.STARTED && connection.isConnected()) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    break;
                }
                try {
                    lock.wait(Math.min(remaining, 500L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (state == State.STARTED) {
                LOG.warning("No answer to the key exchange from " + connection);
                return false;
            }
            return state != State.FAILED;
        }
    }

    /** @return true when the frames go encrypted in both directions */
    public boolean isEncrypted() {
        return sendKey != null && receiveKey != null;
    }

    /** Drops the keys; the codec takes no key exchange anymore. */
    public void shutdown() {
        synchronized (lock) {
            state = State.FAILED;
            sendKey = null;
            sendKeyAfterAnswer = null;
            receiveKey = null;
            ephemeral = null;
            lock.notifyAll();
        }
    }

    /** @return this node's key pair, null when there is none */
    private KeyPair nodeKeys() {
        if (keys == null) {
            return null;
        }
        KeyManager keyStore = keys.getKeyStore();
        return keyStore != null ? keyStore.getKeyPair() : null;
    }

    private KeyExchange keyExchange(KeyPair nodeKeys) throws GeneralSecurityException {
        byte[] ephemeralKey = ephemeral.getPublic().getEncoded();
        Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
        signer.initSign(nodeKeys.getPrivate());
        signer.update(signedBytes(ephemeralKey, connection.getMyMagicId(),
            connection.getRemoteMagicId()));
        return new KeyExchange(NODE_KEY_ALGORITHM, nodeKeys.getPublic().getEncoded(),
            ephemeralKey, signer.sign());
    }

    /** @return ephemeral key, sender's and receiver's magic id, each with its length */
    private static byte[] signedBytes(byte[] ephemeralKey, String senderMagicId,
        String receiverMagicId)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : new byte[][]{ephemeralKey, utf8(senderMagicId),
            utf8(receiverMagicId)})
        {
            out.write(part.length >>> 24);
            out.write(part.length >>> 16);
            out.write(part.length >>> 8);
            out.write(part.length);
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** @return the AES key from the shared secret and both magic ids (in sorted order) */
    private SecretKey deriveKey(byte[] secret) throws GeneralSecurityException {
        String mine = connection.getMyMagicId();
        String theirs = connection.getRemoteMagicId();
        boolean mineFirst = String.valueOf(mine).compareTo(String.valueOf(theirs)) <= 0;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(secret);
        digest.update(utf8(mineFirst ? mine : theirs));
        digest.update(utf8(mineFirst ? theirs : mine));
        return new SecretKeySpec(digest.digest(), "AES");
    }

    private static byte[] utf8(String s) {
        return s != null ? s.getBytes(StandardCharsets.UTF_8) : new byte[0];
    }

    private static byte[] serialize(Message message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(message);
        }
        return bytes.toByteArray();
    }

    @Override
    public String toString() {
        synchronized (lock) {
            return "MessageCodec of " + connection + " (" + state + ")";
        }
    }
}
