/*
 * Checks InitialAdminPassword, which generates a random password, writes it with the admin's name
 * to a file, and removes that file only once isInitialAdminAccount is false for the admin. That
 * state holds for an admin who still has to change the password, so clearing that flag is what
 * lets the file go. If the write fails, StartupCheckException is thrown, unless the last argument
 * allows the console fallback, in which case the call returns normally.
 */
package de.prinonor.powerfolder.server.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The first admin's random password: in an owner-only file until the admin has changed it. */
class InitialAdminPasswordTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void passwordFileIsOwnerOnlyAndStaysUntilThePasswordIsChanged() throws Exception {
        String password = InitialAdminPassword.generatePassword();
        // The password must be 24 characters drawn only from letters, digits, '_' and '-'.
        assertTrue(password.matches("[A-Za-z0-9_-]{24}"), password);
        // Two calls must differ, a rough check that the password is not fixed.
        assertFalse(password.equals(InitialAdminPassword.generatePassword()));

        Path file = dir.resolve(InitialAdminPassword.INITIAL_PASSWORD_FILE_NAME);
        InitialAdminPassword.writeInitialPassword(file, "admin", password, false);
        assertTrue(Files.readString(file).contains("admin / " + password));
        // Owner-only permissions can be read only on POSIX file systems, so elsewhere this check
        // is skipped.
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            assertEquals("rw-------",
                PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        }

        Account admin = new Account("oid-admin", "admin");
        admin.setPasswordSalted(password);
        admin.grant(AdminPermission.INSTANCE);
        admin.setPasswordChangeRequired(true);
        // An admin who still has to change the password counts as the initial admin.
        assertTrue(InitialAdminPassword.isInitialAdminAccount(admin));
        // While the admin is still the initial one, removal leaves the file in place.
        InitialAdminPassword.removeInitialPasswordFile(file, admin);
        assertTrue(Files.exists(file));

        admin.setPasswordChangeRequired(false);
        assertFalse(InitialAdminPassword.isInitialAdminAccount(admin));
        InitialAdminPassword.removeInitialPasswordFile(file, admin);
        assertFalse(Files.exists(file));
    }

    @Test
    void unwritableFileStopsTheStartWithoutConsoleFallback() throws Exception {
        assumeTrue(FileSystems.getDefault().supportedFileAttributeViews().contains("posix"));
        // A regular file used as the parent directory makes any write beneath it fail.
        Path notADirectory = Files.writeString(dir.resolve("file"), "x");
        Path file = notADirectory.resolve(InitialAdminPassword.INITIAL_PASSWORD_FILE_NAME);
        // Without the fallback, the failed write must stop the start.
        org.junit.jupiter.api.Assertions.assertThrows(StartupChecks.StartupCheckException.class,
            () -> InitialAdminPassword.writeInitialPassword(file, "admin", "pw", false));
        // With the console fallback the start goes on
        InitialAdminPassword.writeInitialPassword(file, "admin", "pw", true);
    }
}
