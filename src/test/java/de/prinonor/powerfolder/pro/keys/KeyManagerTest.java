/*
 * Node keys through the key store plugin as the program starts it: the own key pair is made once
 * and kept across restarts (owner-only file), known nodes' public keys are added, a different key
 * for a known node is refused, the map is stored at stop and read again; an unreadable map file is
 * moved aside.
 */
package de.prinonor.powerfolder.pro.keys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.KeyStorePlugin;
import de.prinonor.powerfolder.light.MemberInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.PublicKey;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyManagerTest {

    @TempDir
    Path dir;

    @Test
    void ownKeyAndKnownNodeKeysLastAcrossRestarts() throws Exception {
        // Only the key store plugin is loaded, and port 0 lets the system choose a free port; the
        // key files node.mykey and node.public_keys land in the same directory as this config.
        Files.writeString(dir.resolve("node.config"),
            "plugins=de.prinonor.powerfolder.KeyStorePlugin\nnet.port=0\n");
        MemberInfo peer = new MemberInfo("peer", "PEER-ID-1", null);
        // A key pair made in the test stands for the peer's key, so equality checks can compare
        // against it.
        PublicKey peerKey = KeyGenerator.generate().getPublic();
        PublicKey ownKey;

        // The first start finds no own key file and creates the key pair.
        Controller controller = start();
        try {
            ownKey = ProSecurityDelegate.getInstance(controller).getKeyStore().getPublicKey();
            // The own key is also what the plugin returns when asked for the local node's own
            // MemberInfo.
            assertEquals(ownKey, KeyStorePlugin.getPublicKey(controller, controller.getMySelf().getInfo()));
            // The set must match exactly, so any group or other bit fails; getPosixFilePermissions
            // needs a POSIX file system.
            assertEquals(Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
                Files.getPosixFilePermissions(dir.resolve("node.mykey")));
            // A node not yet added has no key, shown by null rather than an exception.
            assertNull(KeyStorePlugin.getPublicKey(controller, peer));
            assertTrue(KeyStorePlugin.addNodeToKeyStore(controller, peer, peerKey));
            // Adding the same key again succeeds, so repeated adds are accepted.
            assertTrue(KeyStorePlugin.addNodeToKeyStore(controller, peer, peerKey));
            // A different key for an already known node is refused with false, and the first key
            // stays.
            assertFalse(KeyStorePlugin.addNodeToKeyStore(controller, peer,
                KeyGenerator.generate().getPublic()));
        } finally {
            // Shutdown is where the known-node map is written to disk, so the second start below
            // can read it.
            controller.shutdown();
        }

        // Each start builds a new Controller, so anything found now was read back from the files.
        controller = start();
        try {
            assertEquals(ownKey, ProSecurityDelegate.getInstance(controller).getKeyStore().getPublicKey());
            assertEquals(peerKey, KeyStorePlugin.getPublicKey(controller, peer));
        } finally {
            controller.shutdown();
        }

        // Overwrites the stored map with text that cannot be read as one.
        Files.writeString(dir.resolve("node.public_keys"), "not a key map");
        controller = start();
        try {
            // After the unreadable map the peer is unknown again: the start continues with an
            // empty map instead of failing.
            assertNull(KeyStorePlugin.getPublicKey(controller, peer));
            try (Stream<Path> files = Files.list(dir)) {
                // The moved file's name has a varying suffix after this prefix, so only the prefix
                // is checked.
                assertTrue(files.anyMatch(f -> f.getFileName().toString()
                    .startsWith("node.public_keys.unreadable-")));
            }
        } finally {
            controller.shutdown();
        }
    }

    /**
     * Every call reads the same node.config, so state shared between starts lives only in the
     * directory.
     */
    private Controller start() {
        Controller controller = new Controller();
        controller.startConfig(dir.resolve("node.config").toString());
        return controller;
    }
}
