/*
 * Tests how AuthBackendSelector reads and writes the authenticator chain setting on a Controller
 * built in each test. It covers the fallback when the setting is empty, the parsing of entries,
 * the rewriting on enable and disable, and adding the database when invitations are on.
 */
package de.prinonor.powerfolder.server.account.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.account.auth.AuthBackendSelector.AuthBackend;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The authenticator chain setting: its default, its entries, changing it. */
class AuthBackendSelectorTest {

    @Test
    void withoutChainTheServerLogsInAgainstRadiusOrTheDatabase() {
        Controller controller = new Controller();
        // With no chain and no RADIUS server, the database alone logs users in; a RADIUS server
        // replaces it.
        assertEquals(List.of(AuthBackend.DATABASE), AuthBackendSelector.getChain(controller));
        ConfigurationServerEntry.RADIUS_SERVER.setValue(controller, "127.0.0.1");
        assertEquals(List.of(AuthBackend.RADIUS), AuthBackendSelector.getChain(controller));
        assertFalse(AuthBackendSelector.isBackendEnabled(controller, AuthBackend.DATABASE));
    }

    @Test
    void chainEntriesAreKeysOrNamesAndCanBeChanged() {
        Controller controller = new Controller();
        // Entries are trimmed and matched by name or key regardless of case; the unknown nis is
        // dropped.
        ConfigurationServerEntry.AUTHENTICATOR_CHAIN.setValue(controller, " LDAP1, radius,nis");
        assertEquals(List.of(AuthBackend.LDAP1, AuthBackend.RADIUS),
            AuthBackendSelector.getChain(controller));
        // The enum name LDAP1 maps to the key ldap, which is what gets written back.
        assertEquals("ldap", AuthBackend.fromName("LDAP1").getKey());
        assertNull(AuthBackend.fromName("nis"));

        AuthBackendSelector.disableBackend(controller, AuthBackend.RADIUS);
        AuthBackendSelector.enableBackend(controller, AuthBackend.DATABASE);
        // Disabling removes radius and enabling appends database, stored as comma-separated keys
        // in order.
        assertEquals("ldap,database",
            ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getValue(controller));
        // Without an LDAP configuration (server plugin) no directory is used
        assertFalse(FederationSupport.isLdapEnabled(controller));
    }

    @Test
    void invitedGuestsGetTheDatabaseIntoTheChain() {
        Controller controller = new Controller();
        ConfigurationServerEntry.AUTHENTICATOR_CHAIN.setValue(controller, "ldap");
        // With invitations off, nothing changes and false is returned.
        assertFalse(AuthBackendSelector.ensureDatabaseForInvitations(controller));
        ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED.setValue(controller, "true");
        // With invitations on, database is appended once; the repeat at the end returns false
        // because it is already present.
        assertTrue(AuthBackendSelector.ensureDatabaseForInvitations(controller));
        assertEquals("ldap,database",
            ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getValue(controller));
        assertFalse(AuthBackendSelector.ensureDatabaseForInvitations(controller));
    }
}
