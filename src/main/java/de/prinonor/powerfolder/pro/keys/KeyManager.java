/*
 * Keeps this node's own key pair and a persisted map of other nodes' public keys. start() needs
 * three steps in order: load or create the own identity in "<config>.mykey" (with a copy of its
 * public key in "<config>.public_key"), then read the "<config>.public_keys" map, then add the
 * server's bundled public key. The map is read at most once through ensureLoaded and loadKeysOnce.
 * saveKeys refuses to write before that read, so a failed load never overwrites the stored keys.
 * Keys are first come, first kept: a known node's key changes only through replacePublicKey.
 * shutdown saves only after a full start.
 */
package de.prinonor.powerfolder.pro.keys;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.util.OwnerOnlyFiles;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Central managing class for keys.
 *
 */
public class KeyManager extends PFComponent {

    /**
     * Set only as the last step of start(), so shutdown saves only when the own key and the map
     * both loaded.
     */
    private volatile boolean started;
    /**
     * Read without a lock on the fast path of ensureLoaded. It is set under the lock in
     * loadKeysOnce and cleared by shutdown, so a later access reads the file again.
     */
    private volatile boolean keysLoaded;
    /** Our public and private key pair. */
    private KeyPair ownKeyPair;
    /**
     * Known public keys of the nodes. Maps the nodes to the public keys.
     */
    private volatile Map<MemberInfo, PublicKey> publicKeys;
    /** Optional base directory for the stored key files; null = default. */
    private final Path keysDirectory;

    /**
     * Uses the controller's default directory for all key files.
     */
    public KeyManager(Controller controller) {
        this(controller, null);
    }

    /**
     * @param keysDirectory base directory for all key files (own identity and
     *                      known public keys); null => controller's default
     *                      directory
     */
    KeyManager(Controller controller, Path keysDirectory) {
        super(controller);
        this.keysDirectory = keysDirectory;
        // Stays empty until the file is read. readKeyFile swaps in a new map object, which is why
        // the field is volatile.
        publicKeys = new ConcurrentHashMap<MemberInfo, PublicKey>();
    }

    /**
     * The own identity must load first; on failure the IllegalStateException stops start before
     * any node keys are touched. The map is loaded before the server key is added, so the save
     * inside addPublicKey writes the merged map and not just the server entry.
     */
    public void start() {
        if (!loadOrCreateOwnKey()) {
            // key validation failed, stop original process
            throw new IllegalStateException(
                "Unable to load own identity (keypair).");
        }
        ensureLoaded();
        loadServerPublicKey();
        started = true;
    }

    /**
     * Synchronized on the same monitor as saveKeys and loadKeysOnce, so it cannot interleave with
     * a load or a save.
     */
    public synchronized void shutdown() {
        if (started) {
            saveKeys();
        }
        // Clearing the map and resetting keysLoaded makes the next getPublicKeys call read the
        // file again.
        publicKeys.clear();
        keysLoaded = false;
        this.started = false;
    }

    /** @return our keypair */
    public KeyPair getKeyPair() {
        // Null until loadOrCreateOwnKey succeeds, and reset to null when a new key could not be
        // stored. The two getters below therefore need a successful start() first.
        return ownKeyPair;
    }

    /** @return our public key */
    public PublicKey getPublicKey() {
        return getKeyPair().getPublic();
    }

    /** @return our private key */
    public PrivateKey getPrivateKey() {
        return getKeyPair().getPrivate();
    }

    /**
     * Also true for this node itself, because getPublicKey(MemberInfo) answers with the own key.
     */
    boolean hasPublicKey(MemberInfo nodeInfo) {
        return getPublicKey(nodeInfo) != null;
    }

    /**
     * @return the public key for a node.
     * @param nodeInfo
     */
    public PublicKey getPublicKey(MemberInfo nodeInfo) {
        // Workaround, if nodeInfo is myself, lookup directly
        if (getController().getMySelf().getInfo().equals(nodeInfo)) {
            // The own key is never put into the map, so a map lookup for this node would miss.
            return getPublicKey();
        }
        // The first call here triggers the lazy read of the key file.
        return getPublicKeys().get(nodeInfo);
    }

    /**
     * @param nodeInfo
     * @param key
     * @return true if the key was added or is already known
     */
    public boolean addPublicKey(MemberInfo nodeInfo, PublicKey key) {
        Reject.ifNull(nodeInfo, "nodeInfo is null");
        Reject.ifNull(key, "Key is null");
        // putIfAbsent makes the check and the insert one atomic step. Of two concurrent adds for
        // the same node, one inserts its key and the other compares against it.
        final PublicKey existing =
            getPublicKeys().putIfAbsent(nodeInfo, key);
        if (existing == null) {
            logFine("Added to keystore: " + nodeInfo.nick);
            // The return value reports whether the save worked. The key stays in memory even when
            // writing fails.
            return saveKeys();
        }
        // Seeing the same key again is accepted without rewriting the file.
        if (existing.equals(key)) {
            return true;
        }
        logWarning(nodeInfo.id
            + ": Refused a different public key for a known node, "
            + "the stored key stays");
        return false;
    }

    /**
     * Replaces the stored public key of a node unconditionally. Only for keys
     * the server's identity management has validated.
     *
     * @param nodeInfo the node
     * @param key the new public key
     * @return true when the key store persisted the new key
     */
    boolean replacePublicKey(MemberInfo nodeInfo, PublicKey key) {
        Reject.ifNull(nodeInfo, "nodeInfo is null");
        Reject.ifNull(key, "Key is null");
        // Unlike addPublicKey, put overwrites any key already known for the node.
        getPublicKeys().put(nodeInfo, key);
        logInfo(nodeInfo.id
            + ": Public key replaced, accepted by the identity management");
        return saveKeys();
    }

    /**
     * Removes the public key of a member from the key store. The keys of
     * server nodes are never removed.
     *
     * @param member member to forget the key of
     */
    public void removeMemberKey(Member member) {
        Reject.ifNull(publicKeys, "Public keys is null");
        // The removal happens only in memory. The file loses the entry on the next saveKeys call.
        if (isServerNode(getController(), member)) {
            logWarning(member + ": Prevented removal of server node from keystore");
            return;
        }
        getPublicKeys().remove(member.getInfo());
    }

    /** True for the server and the cluster server nodes. */
    static boolean isServerNode(Controller controller, Member member) {
        // Without an online-storage client, only member.isServer() decides.
        ServerClient client = controller.getOSClient();
        return member.isServer()
            || (client != null && client.isClusterServer(member));
    }

    /** Loads a public key resouce. */
    public PublicKey loadPublicKeyResource(String resPath) {
        // Looked up under "keys/" on the context class loader. A missing resource yields null
        // rather than an error.
        String path = "keys/" + resPath;
        InputStream in = Thread.currentThread().getContextClassLoader()
            .getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try (ObjectInputStream oin = new ObjectInputStream(
            new BufferedInputStream(in))) {
            // ClassCastException is caught too, for a resource that holds some other serialized
            // type.
            return (PublicKey) oin.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            logSevere("Unable to load public key '" + resPath + "'", e);
        } finally {
            try {
                // Closing oin already closes in. This second close is harmless, and its
                // IOException is ignored.
                in.close();
            } catch (IOException e) {
                // ok
            }
        }
        return null;
    }

    /** Loads a keypair from the public.key and private.key files in a directory. */
    public KeyPair loadKeyPair(String algorithm, String resPath)
        throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {

        // Here resPath is a filesystem directory, not a class path resource. It must hold
        // public.key as raw X.509 bytes and private.key as raw PKCS#8 bytes, and both are decoded
        // with one algorithm's KeyFactory.
        Path pubKeyFile = Paths.get(resPath + "/public.key");
        FileInputStream pubKeyFileInputStream = new FileInputStream(resPath + "/public.key");
        byte[] encodedPublicKey = new byte[(int) Files.size(pubKeyFile)];
        pubKeyFileInputStream.read(encodedPublicKey);
        pubKeyFileInputStream.close();

        Path privateKeyFile = Paths.get(resPath + "/private.key");
        FileInputStream privateKeyFileInputStream = new FileInputStream(resPath + "/private.key");
        byte[] encodedPrivateKey = new byte[(int) Files.size(privateKeyFile)];
        privateKeyFileInputStream.read(encodedPrivateKey);
        privateKeyFileInputStream.close();

        // An unknown algorithm throws NoSuchAlgorithmException; bytes that don't match the spec
        // throw InvalidKeySpecException. Both reach the caller.
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedPublicKey));
        PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodedPrivateKey));

        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Loads the public key of server or uses the public key from resources
     * folder.
     * 
     * @return true if loaded
     */
    private boolean loadServerPublicKey() {
        Member server = getController().getOSClient().getServer();

        getController().getOSClient();
        // A temporary server node gets no key, and the method returns false without touching the
        // map.
        if (ServerClient.isTempServerNode(server)) {
            return false;
        }
        // The resource name is whatever PathUtils leaves of the server id, plus ".public_key".
        String publicResource = PathUtils.removeInvalidFilenameChars(
            server.getId()) + ".public_key";
        PublicKey pk = loadPublicKeyResource(publicResource);
        // With no bundled key the result is false either way. A warning is logged only when no key
        // for the server is stored yet.
        if (pk == null) {
            if (!hasPublicKey(server.getInfo())) {
                logWarning("Public key for server " + server.getNick()
                    + " not found (" + publicResource + ")");
                return false;
            } else {
                return false;
            }
        }
        if (isFine()) {
            logFine("Loaded public key for server " + server.getNick()
                + " not found (" + publicResource + ")");
        }
        // addPublicKey keeps a different key already stored for the server, and then returns
        // false.
        return addPublicKey(server.getInfo(), pk);
    }

    /** @return the map of publickeys. */
    @SuppressWarnings("unchecked")
    private Map<MemberInfo,PublicKey> getPublicKeys() {
        // Every map access goes through here, so no caller can see the map before the file was
        // read.
        ensureLoaded();
        return publicKeys;
    }

    /** Reads the persisted public keys the first time they are needed. */
    private void ensureLoaded() {
        // Double-checked: an unlocked fast path, with loadKeysOnce checking the flag again under
        // the lock.
        if (!keysLoaded) {
            loadKeysOnce();
        }
    }

    private synchronized void loadKeysOnce() {
        if (keysLoaded) {
            return;
        }
        Path keyFile = getKeyFile();
        // readKeyFile also returns false for a missing file, hence the existence check. Only a
        // file that exists but can't be read is moved aside, so the next save cannot overwrite it.
        if (!readKeyFile() && Files.exists(keyFile)) {
            moveUnreadableAside(keyFile);
        }
        // Marked loaded even after a failed read, so saving works afterwards with whatever keys
        // are in memory.
        keysLoaded = true;
    }

    /**
     * Moves a key file that exists but could not be read out of the way so it
     * is not overwritten.
     */
    private void moveUnreadableAside(Path keyFile) {
        // For example, "node.public_keys" becomes "node.public_keys.unreadable-<current millis>"
        // in the same directory.
        Path aside = keyFile.resolveSibling(
            keyFile.getFileName() + ".unreadable-" + System.currentTimeMillis());
        try {
            Files.move(keyFile, aside);
            logSevere(keyFile + ": Unreadable key file moved to "
                + aside.getFileName() + ", node keys are relearned");
        } catch (IOException e) {
            // If the move fails the file stays in place, and the next saveKeys truncates and
            // rewrites it.
            logSevere(keyFile + ": Unreadable key file, unable to move it aside: " + e);
        }
    }

    /**
     * @return true when the key file exists and is readable
     */
    @SuppressWarnings("unchecked")
    private boolean readKeyFile() {
        Path keyFile = getKeyFile();
        if (Files.notExists(keyFile)) {
            return false;
        }
        try (ObjectInputStream in = new ObjectInputStream(
            new BufferedInputStream(Files.newInputStream(keyFile)))) {
            // The deserialized map is copied into a new ConcurrentHashMap, so the stored map type
            // doesn't matter. The cast is unchecked, so the entry types are not verified here.
            publicKeys = new ConcurrentHashMap<MemberInfo, PublicKey>(
                (Map<MemberInfo, PublicKey>) in.readObject());
            if (isFiner()) {
                for (MemberInfo node : publicKeys.keySet()) {
                    logFiner("KeyInfo: " + node.nick + ": "
                        + publicKeys.get(node));
                }
            }
            logFine("Loaded " + publicKeys.size() + " public keys");
            return true;
        } catch (EOFException e) {
            logInfo("Unable to load keyfile: " + e);
            return false;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            logWarning("Unable to load keyfile: " + e, e);
            return false;
        }
    }

    /**
     * Saves the publickeys to the harddisk
     */
    private synchronized boolean saveKeys() {
        Reject.ifNull(publicKeys, "Public keys are null");
        // Writing before the read would replace the persisted keys with only those added since
        // startup.
        if (!keysLoaded) {
            logWarning(getKeyFile() + ": Not saving public keys, the file was "
                + "not read yet");
            return false;
        }
        if (isFiner()) {
            for (MemberInfo node : publicKeys.keySet()) {
                logFiner("KeyInfo: " + node.nick + ": " + publicKeys.get(node));
            }
        }
        Path keyFile = getKeyFile();
        // Thread.interrupted() clears the thread's interrupt flag so it cannot disturb the file
        // write. The flag is set again in finally.
        boolean interrupted = Thread.interrupted();
        try (ObjectOutputStream oout = new ObjectOutputStream(
            new BufferedOutputStream(Files.newOutputStream(keyFile)))) {
            // The ConcurrentHashMap itself is serialized. readKeyFile accepts any Map when reading
            // it back.
            oout.writeObject(publicKeys);
            logFine("Stored " + publicKeys.size() + " public keys");
            return true;
        } catch (IOException e) {
            logWarning("Unable to store keyfile: " + e.toString(), e);
            return false;
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Loads or creates and saves the own keys
     * 
     * @return false if anything failed
     */
    boolean loadOrCreateOwnKey() {
        // Both identity files live in the base directory, named after the controller's config
        // name.
        Path keyFile = getBaseDirectory()
            .resolve(getController().getConfigName() + ".mykey").toAbsolutePath();
        Path publicKeyFile = getBaseDirectory()
            .resolve(getController().getConfigName() + ".public_key").toAbsolutePath();
        // Read before branching so that a newly generated key can be compared with the previous
        // identity.
        PublicKey existingPublic = readPublicKeyFile(publicKeyFile);
        if (Files.exists(keyFile)) {
            // Existing identity. Keep it.
            try (ObjectInputStream in = new ObjectInputStream(
                new BufferedInputStream(
                    Files.newInputStream(keyFile)))) {
                ownKeyPair = (KeyPair) in.readObject();
                logInfo(keyFile + ": Loaded own key");
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                logSevere(keyFile + ": Unable to load own key. " + e, e);
                return false;
            }
            // A loaded key is kept even when other accounts can access its file; this only warns.
            String unsafe = OwnerOnlyFiles.othersWithAccess(keyFile);
            if (unsafe != null) {
                logWarning(keyFile + ": Own private key readable or writable by "
                    + "others (" + unsafe + "). Restrict it to the account "
                    + "this node runs as");
            }
        } else {
            // No identity yet, create one.
            boolean created = false;
            try {
                // If generation fails, the method returns false with ownKeyPair left unset.
                ownKeyPair = KeyGenerator.generate();
            } catch (EncryptionException e) {
                logSevere(keyFile + ": Unable to generate own key. " + e, e);
                return false;
            }
            try {
                Files.createDirectories(keyFile.getParent());
                // The file is created restricted to the owner before any key bytes go into it. If
                // that fails, nothing is written.
                OwnerOnlyFiles.create(keyFile);
                created = true;
            } catch (IOException e) {
                // Refusing to write the key when it cannot be made private.
                logSevere(keyFile + ": Unable to create own key file. " + e, e);
            }
            String unsafe = created ? OwnerOnlyFiles.othersWithAccess(keyFile) : null;
            if (unsafe != null) {
                logSevere(keyFile + ": Own key file not restricted to the "
                    + "account this node runs as, open to " + unsafe);
            }
            // Any of three failures (file not created, others still have access, write failed)
            // discards the new key and returns false, which makes start() throw. The file is
            // deleted only if this call created it.
            if (!created || unsafe != null || !saveFile(keyFile, ownKeyPair)) {
                ownKeyPair = null;
                if (created) {
                    try {
                        // Not keeping an insecure key.
                        Files.deleteIfExists(keyFile);
                    } catch (IOException e) {
                        logSevere(keyFile + ": Unable to delete incomplete own "
                            + "key file. " + e);
                    }
                }
                return false;
            }
            // Nodes that know the previous key refuse the new one.
            if (existingPublic != null) {
                logWarning(keyFile + ": Own key was missing, generated a new "
                    + "one. Nodes that know the previous key refuse this node "
                    + "(public key mismatch) - restore the previous "
                    + keyFile.getFileName() + " from a backup to keep the "
                    + "identity");
            } else {
                logInfo(keyFile + ": Generated own key");
            }
        }
        // equals(null) is false, so the public key file is written when it was missing, unreadable
        // or different.
        if (!ownKeyPair.getPublic().equals(existingPublic)) {
            saveFile(publicKeyFile, ownKeyPair.getPublic());
        }
        return true;
    }

    /**
     * Any read failure counts as no file and returns null; it is logged only at fine level.
     */
    private PublicKey readPublicKeyFile(Path publicKeyFile) {
        if (Files.notExists(publicKeyFile)) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(
            new BufferedInputStream(Files.newInputStream(publicKeyFile)))) {
            return (PublicKey) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            logFine(publicKeyFile + ": Unable to read public key. " + e);
            return null;
        }
    }

    /**
     * Writes an object to a file. Whether the file gets its permissions right is
     * up to the caller: the own key file has a ready set, public key files
     * aren't secret anyway.
     * 
     * @param outputFile the output file
     * @param target the object to save
     * @return true if succeeded
     */
    private boolean saveFile(Path outputFile, Serializable target) {
        Reject.ifNull(target, "Target is null");
        Reject.ifNull(outputFile, "output file is null");
        // Same interrupt-flag handling as in saveKeys.
        boolean interrupted = Thread.interrupted();
        try {
            // Creates missing parent directories. Files.newOutputStream truncates an existing file
            // before the write.
            Files.createDirectories(outputFile.getParent());
            try (ObjectOutputStream oout = new ObjectOutputStream(
                new BufferedOutputStream(Files.newOutputStream(outputFile)))) {
                oout.writeObject(target);
            }
            return true;
        } catch (IOException e) {
            logSevere(
                outputFile.toAbsolutePath() + ": Unable to save. " + e, e);
            return false;
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** @return the file where the publickeys are to be stored. */
    private Path getKeyFile() {
        // "<config>.public_keys" in the base directory.
        return getBaseDirectory()
            .resolve(getController().getConfigName() + ".public_keys");
    }

    private Path getBaseDirectory() {
        // A directory passed to the package-private constructor replaces the controller default
        // for all three key files.
        return keysDirectory != null ? keysDirectory
                : Controller.getMiscFilesLocation();
    }
}
