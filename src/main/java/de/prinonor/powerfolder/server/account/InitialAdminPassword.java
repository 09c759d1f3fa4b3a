/*
 * Manages the one-time random password of the first admin account. generatePassword creates it,
 * and writeInitialPassword puts it on the console and into an owner-only file next to the config
 * file, as located by getInitialPasswordFile. isInitialPasswordPending and
 * removeInitialPasswordFile both tie the file's life to the account's password-change-required
 * flag, so the file stays until the admin has set an own password. PasswordChangeRequiredException
 * is the login failure for such an account.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.util.OwnerOnlyFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Logger;

/**
 * Keeps the initial password of the first admin account on disk, until the admin changes it in the web interface.
 */
public final class InitialAdminPassword {

    private final static Logger log = Logger.getLogger(InitialAdminPassword.class.getName());
    public final static String INITIAL_PASSWORD_FILE_NAME = "initial-admin-password.txt";
    private final static int PASSWORD_BYTES = 18; // 24 characters in Base64

    private InitialAdminPassword() {
    }

    /**
     * Returns true when the account is an admin account authenticated by the database that still has to change its password.
     * @param account the account to check
     * @return true when the account is the freshly installed admin account
     */
    public static boolean isInitialAdminAccount(Account account) {
        // All three must hold: the change flag alone, for example on an account authenticated
        // elsewhere or without admin permission, is not enough.
        return account.isPasswordChangeRequired() && account.authByDatabase() && account.hasPermission(AdminPermission.INSTANCE);
    }

    /**
     * True while the initial password file exists and the initial password of "admin" has not been changed yet.
     * @param controller the controller of the installation
     * @return true when the file with the initial password exists and the password still has to be changed
     */
    public static boolean isInitialPasswordPending(Controller controller) {
        // The cheap file check comes first, so the database is queried for the login admin only
        // while the file exists.
        if (Files.notExists(getInitialPasswordFile(controller))) {
            return false;
        }
        Account admin = DAOProvider.getInstance(controller).getAccountDAO().findByLogin("admin");
        return admin != null && admin.isPasswordChangeRequired();
    }

    /**
     * Location of the initial password file: Next to the config file, or in the misc files location when there is no config file.
     */
    static Path getInitialPasswordFile(Controller controller) {
        Path configFile = controller.getConfigFile();
        // The config path is made absolute before taking its parent, so a bare file name still
        // gives a folder instead of null.
        Path folder = configFile != null ? configFile.toAbsolutePath().getParent() : Controller.getMiscFilesLocation();
        return folder.resolve(INITIAL_PASSWORD_FILE_NAME);
    }

    /**
     * A random password offered to the first admin account.
     */
    static String generatePassword() {
        byte[] random = new byte[PASSWORD_BYTES];
        new SecureRandom().nextBytes(random);
        // URL-safe Base64 avoids plus and slash; 18 bytes are a multiple of three, so no padding
        // would appear anyway.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    /**
     * Makes the initial password of the first admin account known: in a file and on the console.
     * When the file can not be written and the console fallback is not allowed, the start is stopped.
     * @param file file to write the password to
     * @param accountName name of the admin account
     * @param password the initial password offered to the admin
     * @param allowConsoleFallback true to print the password on the console, false stops the start when writing the file fails
     */
    static void writeInitialPassword(Path file, String accountName, String password, boolean allowConsoleFallback) {
        String message = "Initial admin account of this server: " + accountName + " / " + password + System.lineSeparator() +
                "The password has to be changed at the first login in the web interface." + System.lineSeparator();
        try {
            // Both checked I/O errors and runtime errors from the owner-only write are caught, so
            // a permission failure also takes the fallback path.
            writeOwnerOnly(file, message);
            log.warning(file + ": Initial password of the admin account " + accountName + " written there. Changed at the first login in the web interface");
        } catch (IOException | RuntimeException e) {
            if (!allowConsoleFallback) {
                // Without the console fallback the start is stopped, since the password would
                // otherwise be shown nowhere; the message names the config entries that install
                // the admin instead.
                throw new StartupChecks.StartupCheckException(file + ": Unable to write the initial password of the admin account " + accountName + ". " + e +
                        ". Set plugin.webinterface.username and plugin.webinterface.password in the config file to install the first admin");
            }
            // With the fallback the failure is only logged, and the full password is printed
            // below.
            log.severe(file + ": Unable to write the initial password of the admin account " + accountName + ", it is only on the console. " + e);
        }
        // The password itself only with console fallback, otherwise a hint to the file
        System.out.println(allowConsoleFallback ? message : "Initial password of the admin account " + accountName + ": see " + file);
    }

    /**
     * Removes the file with the initial password, unless the account still has to change its password.
     * @param file the file to remove
     * @param initialAdmin the admin account, may be null
     */
    static void removeInitialPasswordFile(Path file, Account initialAdmin) {
        if (Files.notExists(file)) {
            return;
        }
        // While the account still has to change its password, the file is kept because the admin
        // still needs it for the first login.
        if (initialAdmin != null && initialAdmin.isPasswordChangeRequired()) {
            log.warning(file + ": Holds the initial password of the admin account " + initialAdmin.getUsername() +
                    ", removed once it is changed in the web interface");
            return;
        }
        try {
            Files.delete(file);
            log.info(file + ": Removed, the admin account has an own password");
        } catch (IOException e) {
            // A failed delete is only logged and not thrown.
            log.warning(file + ": Unable to remove. " + e);
        }
    }

    static void writeOwnerOnly(Path file, String content) throws IOException {
        // The text is stored as UTF-8 bytes; the owner-only permissions come from
        // OwnerOnlyFiles.write.
        OwnerOnlyFiles.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    /** The state of the first admin account blocks the login. */
    public final static class PasswordChangeRequiredException extends AuthenticationFailedException {

        private static final long serialVersionUID = 1L;

        public PasswordChangeRequiredException() {
            super("Change your password in the browser first, or with the API action changePassword");
        }
    }
}
