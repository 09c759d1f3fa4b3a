/*
 * The message of the key exchange of an encrypted connection, sent by each side once: the
 * sender's node public key, a fresh ephemeral X25519 public key, and the sender's signature (with
 * its node key) over the ephemeral key and the magic ids of sender and receiver, so the exchange
 * belongs to this one connection. Keys travel in their encoded (X.509) form.
 */
package de.prinonor.powerfolder.pro.connection;

import de.prinonor.powerfolder.message.Message;

public class KeyExchange extends Message {

    private static final long serialVersionUID = 100L;

    private final String nodeKeyAlgorithm;
    private final byte[] nodeKey;
    private final byte[] ephemeralKey;
    private final byte[] signature;

    public KeyExchange(String nodeKeyAlgorithm, byte[] nodeKey, byte[] ephemeralKey,
        byte[] signature)
    {
        this.nodeKeyAlgorithm = nodeKeyAlgorithm;
        this.nodeKey = nodeKey;
        this.ephemeralKey = ephemeralKey;
        this.signature = signature;
    }

    /** @return the algorithm of the node key, e.g. "RSA" */
    public String getNodeKeyAlgorithm() {
        return nodeKeyAlgorithm;
    }

    /** @return the sender's node public key, X.509 encoded */
    public byte[] getNodeKey() {
        return nodeKey;
    }

    /** @return the sender's ephemeral X25519 public key, X.509 encoded */
    public byte[] getEphemeralKey() {
        return ephemeralKey;
    }

    /** @return the signature over ephemeral key, sender's and receiver's magic id */
    public byte[] getSignature() {
        return signature;
    }
}
