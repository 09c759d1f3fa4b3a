/*
 * Tests LdapSearch and LDAPConfiguration against a directory shared by the class, started before
 * the first test and stopped after the last. Each test takes its configuration from the directory.
 * LdapSearch uses it to find single users by login or DN, to check passwords by binding as the
 * found DN, and to list users for import. LDAPConfiguration writes each setting into the given
 * Properties under its index, and it reads, serializes and removes those settings again.
 */
package de.prinonor.powerfolder.server.account.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.util.LoginUtil;

import java.util.Properties;

import javax.naming.directory.SearchResult;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The directory side of the LDAP login against UnboundID's in-memory server: finding users,
 * checking passwords by binding, listing all users, keeping the settings in the config file.
 */
class LdapSearchTest {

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
    void userIsFoundAndPasswordCheckedByBinding() {
        LDAPConfiguration config = directory.configuration(null);
        LdapSearch search = new LdapSearch(new Controller(), config);

        SearchResult alice = search.findAccount("alice");
        // The search returns the full DN, which the password check then binds with.
        assertEquals("uid=alice,ou=people," + TestDirectory.BASE, alice.getNameInNamespace());
        // The right password binds without an exception; a different letter case does not.
        search.checkPassword(alice.getNameInNamespace(), "Wonder1and!".toCharArray());
        assertThrows(AuthenticationFailedException.class,
            () -> search.checkPassword(alice.getNameInNamespace(), "wonder1and!".toCharArray()));
        // An empty password would bind anonymously
        assertThrows(AuthenticationFailedException.class,
            () -> search.checkPassword(alice.getNameInNamespace(), new char[0]));

        assertNull(search.findAccount("nobody"));
        // A filter character in the name is escaped, not evaluated
        assertNull(search.findAccount("*"));
        // $username is replaced by the escaped name: * becomes \2a, ) becomes \29 and ( becomes
        // \28, so the input cannot close the filter and open a new one.
        assertEquals("(uid=a\\2a\\29\\28b)", LdapSearch.buildUserFilter("uid=$username", "a*)(b"));
        // By e-mail only if configured
        assertNull(search.findAccount("alice@example.org"));
        config.setMatchEmail(true);
        assertNotNull(search.findAccount("alice@example.org"));
    }

    @Test
    void unreachableOrRefusingDirectoryIsASecurityFailure() {
        LDAPConfiguration config = directory.configuration(null);
        // With a wrong search password, findAccount throws SecurityException instead of returning
        // null as it does for an unknown user.
        config.setPasswordObf(LoginUtil.obfuscate("wrong".toCharArray()));
        assertThrows(SecurityException.class,
            () -> new LdapSearch(new Controller(), config).findAccount("alice"));
    }

    @Test
    void allUsersAreListedForTheImport() {
        LDAPConfiguration config = directory.configuration(null);
        // The default import filter takes every inetOrgPerson with a uid; the test directory has
        // two.
        assertEquals("(&(objectClass=inetOrgPerson)(uid=*))", config.getImportFilter());
        assertEquals(2, new LdapSearch(new Controller(), config).findAccounts().size());
        // An import expression narrows the list to one entry.
        config.setImportExpression("uid=bob");
        assertEquals(1, new LdapSearch(new Controller(), config).findAccounts().size());
        SearchResult alice = new LdapSearch(new Controller(), config)
            .findEntry("uid=alice,ou=people," + TestDirectory.BASE);
        // findEntry reads an entry by DN; the attribute's toString starts with its name, which is
        // stripped to compare the value.
        assertEquals("cn=staff,ou=groups," + TestDirectory.BASE,
            alice.getAttributes().get("memberOf").toString().replace("memberOf: ", ""));
        // A DN with no entry gives null.
        assertNull(new LdapSearch(new Controller(), config)
            .findEntry("uid=carol,ou=people," + TestDirectory.BASE));
    }

    @Test
    void settingsAreKeptInTheConfigUnderTheirIndex() throws Exception {
        Properties properties = new Properties();
        LDAPConfiguration config = directory.configuration(properties);
        // Setters write straight into the Properties under the ldap.<index>. prefix.
        config.setSyncType(1);
        assertEquals(directory.url, properties.getProperty("ldap.0.ldapServer"));
        assertEquals("1", properties.getProperty("ldap.0.ldapSyncType"));

        LDAPConfiguration reloaded = new LDAPConfiguration(0, properties);
        assertEquals(TestDirectory.BASE, reloaded.getSearchBase());
        assertEquals(1, reloaded.getSyncType());
        assertEquals(TestDirectory.SEARCH_PASSWORD,
            new String(LoginUtil.deobfuscate(reloaded.getPasswordObf())));

        // The settings page sends JSON with the same names; a plain password is obfuscated
        JSONObject json = reloaded.toJSONObject();
        assertEquals(0, json.getInt(LDAPConfiguration.JSON_INDEX));
        json.put("ldapSearchPassword", "new-Secret1");
        json.put("ldapSearchBase", "ou=people," + TestDirectory.BASE);
        // Changing the index makes populateFromJSON write under ldap.1. into the same Properties.
        reloaded.setIndex(1);
        reloaded.populateFromJSON(json);
        assertEquals("ou=people," + TestDirectory.BASE,
            properties.getProperty("ldap.1.ldapSearchBase"));
        assertNull(properties.getProperty("ldap.1.ldapSearchPassword"));
        assertEquals("new-Secret1", new String(LoginUtil.deobfuscate(
            properties.getProperty("ldap.1.ldapSearchPasswordObf"))));

        // Removal drops every key under the configuration's own index, ldap.0.
        config.removeLDAPFromConfig();
        assertTrue(properties.keySet().stream().noneMatch(k -> k.toString().startsWith("ldap.0.")));
        // The in-memory server is no Active Directory
        config.populateLDAPType();
        assertEquals(LDAPConfiguration.LDAPType.GENERIC, config.getServerType());
    }
}
