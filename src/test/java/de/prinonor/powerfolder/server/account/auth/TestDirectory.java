package de.prinonor.powerfolder.server.account.auth;

import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.util.LoginUtil;

import java.util.Properties;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * UnboundID's in-memory directory server on localhost, loaded with directory.ldif of the test
 * resources (users alice and bob, group staff), with a search user.
 */
final class TestDirectory {

    static final String BASE = "dc=example,dc=org";
    static final String SEARCH_USER = "cn=search," + BASE;
    static final String SEARCH_PASSWORD = "s3arch-Pw";

    private final InMemoryDirectoryServer server;
    final String url;

    TestDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.addAdditionalBindCredentials(SEARCH_USER, SEARCH_PASSWORD);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        // memberOf, quotaGB and validTill are no standard attributes of inetOrgPerson
        config.setSchema(null);
        server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, TestDirectory.class.getResource("directory.ldif").getPath());
        server.startListening();
        url = "ldap://127.0.0.1:" + server.getListenPort();
    }

    void stop() {
        server.shutDown(true);
    }

    /** A configuration for this directory, kept in the properties (null: kept nowhere). */
    LDAPConfiguration configuration(Properties properties) {
        LDAPConfiguration config = new LDAPConfiguration(0, properties);
        config.setServerURL(url);
        config.setSearchBase(BASE);
        config.setSearchUsername(SEARCH_USER);
        config.setPasswordObf(LoginUtil.obfuscate(SEARCH_PASSWORD.toCharArray()));
        config.setSearchExpression("(&(objectClass=inetOrgPerson)(uid=$username))");
        config.setGroupsMemberOf("memberOf");
        return config;
    }
}
