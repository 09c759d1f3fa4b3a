/*
 * A failure of the node encryption: making keys, or encrypting and decrypting the messages
 * between nodes.
 */
package de.prinonor.powerfolder.pro.keys;

public class EncryptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
