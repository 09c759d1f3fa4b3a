/*
 * Tests LdapLoginSource against a directory shared by the whole class, started once before the
 * tests and stopped after them. One test finds entries with LdapSearch and maps their attributes
 * onto accounts through applyAttributes. The other feeds parseDirectoryDate the numeric and text
 * date forms.
 */
package de.prinonor.powerfolder.server.account.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.security.Account;

import java.util.Date;

import javax.naming.directory.SearchResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * How the LDAP login source fills an account from the user's directory entry (UnboundID's
 * in-memory server with the test LDIF), and the date forms of the directory.
 */
class LdapLoginSourceTest {

    private static TestDirectory directory;

    @BeforeAll
    static void startDirectory() throws Exception {
        directory = new TestDirectory();
    }

    @AfterAll
    static void stopDirectory() {
        directory.stop();
    }

    @Test
    void entryAttributesFillTheAccount() {
        LDAPConfiguration config = directory.configuration(null);
        // Quota and expiration are taken from the entry attributes named here.
        config.setMappingQuota("quotaGB");
        config.setMappingExpiration("validTill");
        Controller controller = new Controller();
        LdapSearch search = new LdapSearch(controller, config);
        LdapLoginSource source = new LdapLoginSource(controller, config);

        Account alice = new Account("oid-alice", "alice");
        SearchResult entry = search.findAccount("alice");
        // applyAttributes returns true when it changed the account.
        assertTrue(source.applyAttributes(alice, entry.getAttributes()));
        assertEquals("Alice", alice.getFirstname());
        assertEquals("Liddell", alice.getSurname());
        assertEquals("alice@example.org", alice.getEmail());
        assertEquals("+49 30 1234", alice.getTelephone());
        assertEquals("Engineer", alice.getTitle());
        // The quota attribute is read as gigabytes of the subscription.
        assertEquals(20, alice.getOSSubscription().getStorageSizeGB());
        assertNotNull(alice.getOSSubscription().getValidTill());
        // Reading the same entry again changes nothing
        assertFalse(source.applyAttributes(alice, entry.getAttributes()));

        // Only a full name: the last word is the surname
        Account bob = new Account("oid-bob", "bob");
        source.applyAttributes(bob, search.findAccount("bob").getAttributes());
        assertEquals("Bob", bob.getFirstname());
        assertEquals("Builder", bob.getSurname());
    }

    /**
     * The file time counts 100-nanosecond steps since 1601; divided by 10,000 it is
     * 12,591,158,400,000 ms, and minus the 11,644,473,600,000 ms between 1601 and 1970 it gives
     * 946,684,800,000.
     */
    @Test
    void directoryDatesAreRead() {
        // Active Directory file time: 2000-01-01T00:00:00Z
        assertEquals(946684800000L,
            LdapLoginSource.parseDirectoryDate("125911584000000000").getTime());
        // Long.MAX_VALUE and zero are read as no date at all.
        assertNull(LdapLoginSource.parseDirectoryDate("9223372036854775807"));
        assertNull(LdapLoginSource.parseDirectoryDate("0"));
        // The generalized time form ending in Z is read as UTC.
        assertEquals(new Date(946684800000L),
            LdapLoginSource.parseDirectoryDate("20000101000000Z"));
        // Text that fits neither form gives null, not an exception.
        assertNull(LdapLoginSource.parseDirectoryDate("soon"));
    }
}
