/*
 * Exercises two start-up guards of StartupChecks on a Controller built in each test. The first is
 * the empty-database check, fed by the installation-in-use reason and the web interface login
 * settings. The second is the admin account check, fed by the accounts' stored passwords and the
 * setting that allows the default one.
 */
package de.prinonor.powerfolder.server.account;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Start-up checks: an empty database of a used installation, admins with the default password. */
class StartupChecksTest {

    @Test
    void emptyDatabaseOfAUsedInstallationStopsTheStart() {
        Controller controller = new Controller();
        // A new controller yields no in-use reason.
        assertNull(StartupChecks.getInstallationInUseReason(controller));
        // Setting only the maintenance folder id is enough to make the installation count as used.
        ConfigurationServerEntry.MAINTENANCE_FOLDER_ID.setValue(controller, "maintenance-id");
        String reason = StartupChecks.getInstallationInUseReason(controller);
        assertNotNull(reason);
        // With that reason, zero accounts is a problem and one account is not.
        assertNotNull(StartupChecks.getEmptyDatabaseProblem(controller, 0, reason));
        assertNull(StartupChecks.getEmptyDatabaseProblem(controller, 1, reason));
        // A conscious first admin on a new database
        ConfigurationServerEntry.WEBINTERFACE_USERNAME.setValue(controller, "admin");
        // Username and password together clear the problem even at zero accounts.
        ConfigurationServerEntry.WEBINTERFACE_PASSWORD.setValue(controller, "Secret-1");
        assertNull(StartupChecks.getEmptyDatabaseProblem(controller, 0, reason));
    }

    @Test
    void adminWithDefaultPasswordStopsTheStartUnlessAllowed() {
        Controller controller = new Controller();
        Account admin = new Account("oid-admin", "admin");
        admin.setPasswordSalted("password");
        Account other = new Account("oid-other", "other");
        other.setPasswordSalted("Other-Pw1");
        // An account named admin whose password is the word password counts as having the default.
        assertTrue(StartupChecks.hasDefaultPassword(admin));
        assertDoesNotThrow(() -> StartupChecks.checkAdminAccounts(controller, List.of(other)));
        // One default-password account in the list is enough to throw.
        assertThrows(StartupChecks.StartupCheckException.class,
            () -> StartupChecks.checkAdminAccounts(controller, List.of(other, admin)));
        ConfigurationServerEntry.SECURITY_ADMIN_DEFAULT_PASSWORD_ALLOWED.setValue(controller, true);
        assertDoesNotThrow(() -> StartupChecks.checkAdminAccounts(controller, List.of(admin)));
        // Allowing the default lets the check pass, but it still yields a notice.
        assertNotNull(StartupChecks.getDefaultPasswordNotice(controller));
    }
}
