/*
 * Makes the key pair that identifies a node to the others: RSA with 2048 bits.
 */
package de.prinonor.powerfolder.pro.keys;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

public class KeyGenerator {

    private static final String ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;

    private KeyGenerator() {
    }

    /** @return a new key pair */
    public static KeyPair generate() throws EncryptionException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
            generator.initialize(KEY_SIZE, new SecureRandom());
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to generate " + ALGORITHM + " key pair", e);
        }
    }
}
