/*
 * Command-line tool that reads a serialized key pair from the file named by the first argument. It
 * writes only the public key, serialized, to the same path with ".public_key" appended.
 */
package de.prinonor.powerfolder.server.util;

import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Small tool to read the key pair saved in the keyfile provided as argument[0] and save the public key as argument[0]+".public_key".
 */
public class PublicKeyExporter {

    public static void main(String... args) throws IOException, ClassNotFoundException {
        // The first argument is required; without it, args[0] throws before any file is opened.
        Path p = Paths.get(args[0]);
        ObjectInputStream in = new ObjectInputStream(Files.newInputStream(p));
        KeyPair kp = (KeyPair) in.readObject();
        in.close();
        // A write failure is logged at SEVERE and then reported as an IOException, so the tool
        // does not exit normally.
        if (!writePublicKey(Paths.get(args[0] + ".public_key"), kp.getPublic())) {
            throw new IOException("Unable to write public key for " + p.toAbsolutePath());
        }
    }

    private static boolean writePublicKey(Path keyFile, PublicKey key) {
        Reject.ifNull(key, "KeyPair is null");
        Reject.ifNull(keyFile, "output file is null");
        // The output file is created, or overwritten if it already exists.
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(keyFile))) {
            out.writeObject(key);
            return true;
        } catch (IOException e) {
            Logger.getAnonymousLogger().log(Level.SEVERE, "Unable to save my key to " + keyFile.toAbsolutePath(), e);
            return false;
        }
    }
}
