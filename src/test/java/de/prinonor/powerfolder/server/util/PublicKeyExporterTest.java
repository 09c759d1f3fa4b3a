/*
 * The command-line tool that writes the public half of a saved key pair next to it.
 */
package de.prinonor.powerfolder.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The key pair is written by Java serialization, the tool is run on its path, and the public key
 * is read back from the file beside it.
 */
class PublicKeyExporterTest {

    @TempDir
    Path dir;

    @Test
    void writesThePublicKeyOfTheKeyPairFile() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Path keyFile = dir.resolve("node.key");
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(keyFile))) {
            out.writeObject(pair);
        }
        // The output name is the key file's name with ".public_key" added, e.g. node.key becomes
        // node.key.public_key.
        PublicKeyExporter.main(keyFile.toString());
        try (ObjectInputStream in = new ObjectInputStream(
            Files.newInputStream(dir.resolve("node.key.public_key"))))
        {
            // The key read back must equal the generated public key.
            assertEquals(pair.getPublic(), in.readObject());
        }
    }
}
