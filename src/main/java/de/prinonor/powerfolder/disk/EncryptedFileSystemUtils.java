/*
 * Encrypted storage of folders in Cryptomator vaults (cryptofs). A vault is a directory whose name
 * ends in ".crypto"; its clear-text content is reached through the root path of the vault's
 * encrypted file system, which is opened once with the server's passphrase
 * (ConfigurationEntry.ENCRYPTED_STORAGE_PASSPHRASE) and kept open. Folders in a vault have such a
 * crypto path as local base and the vault directory as physical dir.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.StringUtils;

import org.cryptomator.cryptofs.CryptoFileSystem;
import org.cryptomator.cryptofs.CryptoFileSystemProperties;
import org.cryptomator.cryptofs.CryptoFileSystemProvider;
import org.cryptomator.cryptofs.DirStructure;
import org.cryptomator.cryptolib.api.Masterkey;
import org.cryptomator.cryptolib.api.MasterkeyLoader;
import org.cryptomator.cryptolib.common.MasterkeyFileAccess;

import javax.crypto.Cipher;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public final class EncryptedFileSystemUtils {

    private static final Logger LOG = Logger.getLogger(EncryptedFileSystemUtils.class.getName());

    /** The suffix of vault directories. */
    public static final String ENCRYPTION_SUFFIX = ".crypto";

    private static final String VAULT_CONFIG_FILENAME = "vault.cryptomator";
    private static final String MASTERKEY_FILENAME = "masterkey.cryptomator";
    private static final URI MASTERKEY_ID = URI.create("masterkeyfile:" + MASTERKEY_FILENAME);
    private static final byte[] PEPPER = new byte[0];
    private static final int PASSPHRASE_BYTES = 32;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Open vaults by their normalized absolute directory. */
    private static final Map<Path, CryptoFileSystem> OPEN_VAULTS = new ConcurrentHashMap<>();
    /** The passphrase of the server, known once read from a controller's config. */
    private static volatile String passphrase;

    private EncryptedFileSystemUtils() {
    }

    /** @return true if encrypted storage is switched on for the controller. */
    public static boolean isEncryptionActivated(Controller controller) {
        return Boolean.TRUE.equals(ConfigurationEntry.ENCRYPTED_STORAGE.getValueBoolean(controller));
    }

    /**
     * @return true if new folders are stored encrypted: encrypted storage is switched on and the
     *         passphrase for new vaults is set.
     */
    public static boolean isEncryptionActivatedAndDefault(Controller controller) {
        if (!isEncryptionActivated(controller)
            || !ConfigurationEntry.ENCRYPTED_STORAGE_PASSPHRASE.hasNonBlankValue(controller))
        {
            return false;
        }
        rememberPassphrase(controller);
        return true;
    }

    /**
     * Makes sure the controller has an encryption passphrase: generates a random one if none is
     * set (an existing one is kept, it opens the existing vaults). Does not save the config.
     */
    public static void setEncryptionPassphrase(Controller controller) {
        if (!ConfigurationEntry.ENCRYPTED_STORAGE_PASSPHRASE.hasNonBlankValue(controller)) {
            byte[] random = new byte[PASSPHRASE_BYTES];
            RANDOM.nextBytes(random);
            ConfigurationEntry.ENCRYPTED_STORAGE_PASSPHRASE.setValue(controller,
                Base64.getUrlEncoder().withoutPadding().encodeToString(random));
            LOG.info("Generated a new passphrase for encrypted storage");
        }
        rememberPassphrase(controller);
    }

    /** Keeps the passphrase of the controller for vaults opened without a controller. */
    static void rememberPassphrase(Controller controller) {
        String value = ConfigurationEntry.ENCRYPTED_STORAGE_PASSPHRASE.getValue(controller);
        if (StringUtils.isNotBlank(value)) {
            passphrase = value;
        }
    }

    /**
     * @return true if the JVM allows AES keys of 256 bits, which the vaults need.
     * @throws NoSuchAlgorithmException
     *             if AES is not available at all
     */
    public static boolean checkJCEinstalled() throws NoSuchAlgorithmException {
        return Cipher.getMaxAllowedKeyLength("AES") >= 256;
    }

    /** @return true if the path lies in an encrypted file system (is a clear-text vault path). */
    public static boolean isCryptoInstance(Path path) {
        return path != null && path.getFileSystem() instanceof CryptoFileSystem;
    }

    /** @return true if the name of the path ends with the vault suffix ".crypto". */
    public static boolean endsWithEncryptionSuffix(Path path) {
        return path != null && path.getFileName() != null
            && path.getFileName().toString().endsWith(ENCRYPTION_SUFFIX);
    }

    /**
     * Opens the vault in the directory with the controller's passphrase (creating the vault if
     * the directory holds none yet) and returns the root of its clear-text file system.
     *
     * @throws IOException
     *             if the vault cannot be created or opened
     */
    public static Path getEncryptedFileSystem(Controller controller, Path vaultDir)
        throws IOException
    {
        rememberPassphrase(controller);
        if (passphrase == null) {
            throw new IOException("No passphrase for encrypted storage is set");
        }
        return openVault(vaultDir).getPath("/");
    }

    /**
     * @param vaultDir
     *            the directory of a vault (ending in ".crypto")
     * @return the root of the clear-text file system of the vault, opened with the passphrase a
     *         controller gave before
     * @throws IllegalStateException
     *             if no passphrase is known yet
     * @throws UncheckedIOException
     *             if the vault cannot be opened
     */
    public static Path getCryptoPath(Path vaultDir) {
        if (passphrase == null) {
            throw new IllegalStateException("No passphrase for encrypted storage known to open "
                + vaultDir);
        }
        try {
            return openVault(vaultDir).getPath("/");
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to open vault " + vaultDir, e);
        }
    }

    /**
     * @param cryptoPath
     *            a path in an encrypted file system
     * @return where the path is stored on disk: the encrypted file of an existing file or
     *         directory, else the vault directory
     */
    public static Path getPhysicalStorageLocation(Path cryptoPath) {
        if (!isCryptoInstance(cryptoPath)) {
            return cryptoPath;
        }
        CryptoFileSystem fs = (CryptoFileSystem) cryptoPath.getFileSystem();
        if (Files.exists(cryptoPath)) {
            try {
                return fs.getCiphertextPath(cryptoPath);
            } catch (IOException | RuntimeException e) {
                LOG.fine("No cipher text path of " + cryptoPath + ": " + e);
            }
        }
        return fs.getPathToVault();
    }

    /**
     * @return the vault directory holding the path of an encrypted file system, the path itself
     *         for plain paths.
     */
    public static Path getVaultDirectory(Path path) {
        return isCryptoInstance(path) ? ((CryptoFileSystem) path.getFileSystem()).getPathToVault()
            : path;
    }

    /** Closes the file system of the vault, if it is open. */
    public static void closeVault(Path vaultDir) {
        CryptoFileSystem fs = OPEN_VAULTS.remove(vaultDir.toAbsolutePath().normalize());
        if (fs != null) {
            try {
                fs.close();
            } catch (IOException e) {
                LOG.warning("Unable to close vault " + vaultDir + ": " + e);
            }
        }
    }

    private static synchronized CryptoFileSystem openVault(Path vaultDir) throws IOException {
        Path key = vaultDir.toAbsolutePath().normalize();
        CryptoFileSystem open = OPEN_VAULTS.get(key);
        if (open != null && open.isOpen()) {
            return open;
        }
        Files.createDirectories(key);
        MasterkeyFileAccess masterkeyAccess = new MasterkeyFileAccess(PEPPER, RANDOM);
        Path masterkeyFile = key.resolve(MASTERKEY_FILENAME);
        String secret = passphrase;
        MasterkeyLoader loader = uri -> masterkeyAccess.load(masterkeyFile, secret);
        CryptoFileSystemProperties properties = CryptoFileSystemProperties
            .cryptoFileSystemProperties().withKeyLoader(loader).build();
        if (CryptoFileSystemProvider.checkDirStructureForVault(key, VAULT_CONFIG_FILENAME,
            MASTERKEY_FILENAME) != DirStructure.VAULT)
        {
            if (!Files.exists(masterkeyFile)) {
                try (Masterkey masterkey = Masterkey.generate(RANDOM)) {
                    masterkeyAccess.persist(masterkey, masterkeyFile, secret);
                }
            }
            CryptoFileSystemProvider.initialize(key, properties, MASTERKEY_ID);
            LOG.info("Created encrypted vault " + key);
        }
        CryptoFileSystem fs = CryptoFileSystemProvider.newFileSystem(key, properties);
        OPEN_VAULTS.put(key, fs);
        return fs;
    }
}
