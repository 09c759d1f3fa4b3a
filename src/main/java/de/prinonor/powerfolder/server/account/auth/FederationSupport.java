/*
 * Directory (LDAP) support of the server: whether logins go to a directory at all, and the
 * directory queries of the settings pages and the client profiles: check a login filter, count
 * entries, query the groups of a user, find the primary group of an Active Directory user. The
 * connection and filter helpers they use are in LdapSearch.
 */
package de.prinonor.powerfolder.server.account.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

public final class FederationSupport {

    private static final Logger LOG = Logger.getLogger(FederationSupport.class.getName());

    private FederationSupport() {
    }

    /**
     * @return true if logins go to a directory: an LDAP back-end is in the authenticator chain and
     *         its LDAP configuration names a server.
     */
    public static boolean isLdapEnabled(Controller controller) {
        for (AuthBackendSelector.AuthBackend backend : AuthBackendSelector.AuthBackend.values()) {
            if (backend.isLdap() && AuthBackendSelector.isBackendEnabled(controller, backend)
                && AuthBackendSelector.ldapConfigurationOf(controller, backend) != null)
            {
                return true;
            }
        }
        return false;
    }

    private static String escapeBinary(byte[] value) {
        StringBuilder sb = new StringBuilder(value.length * 3);
        for (byte b : value) {
            sb.append('\\').append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // Queries ////////////////////////////////////////////////////////////////

    /**
     * Binds as the given user and looks for an entry matching the filter below the search base.
     *
     * @throws javax.naming.AuthenticationException
     *             if the bind is refused
     * @throws NameNotFoundException
     *             if no entry matches
     */
    public static void checkLogin(String serverURL, String searchBase, String filter,
        String bindName, String password) throws NamingException
    {
        LdapContext context = LdapSearch.openContext(serverURL, bindName, password);
        try {
            SearchControls controls = LdapSearch.subtree(1, new String[0]);
            NamingEnumeration<SearchResult> results = context.search(searchBase, filter, controls);
            try {
                if (!LdapSearch.hasMore(results)) {
                    throw new NameNotFoundException("No entry matches " + filter + " below "
                        + searchBase);
                }
            } finally {
                results.close();
            }
        } finally {
            LdapSearch.close(context);
        }
    }

    /**
     * Counts the entries matching the filter, page by page.
     *
     * @return the number of entries, 0 if the directory could not be asked.
     */
    public static int countAccounts(String serverURL, String bindName, String passwordObf,
        String searchBase, String filter)
    {
        char[] password = LoginUtil.deobfuscate(passwordObf);
        LdapContext context = null;
        try {
            context = LdapSearch.openContext(serverURL, bindName, Util.toString(password));
            int[] count = new int[1];
            LdapSearch.pagedSearch(context, searchBase, filter, new String[0], result -> count[0]++);
            return count[0];
        } catch (NamingException e) {
            LOG.warning("Unable to count LDAP accounts at " + serverURL + ", search base '"
                + searchBase + "', filter '" + filter + "'. " + e);
            return 0;
        } finally {
            LoginUtil.clear(password);
            LdapSearch.close(context);
        }
    }

    /**
     * @return all values of the group attribute (e.g. memberOf) of the first entry that matches
     *         the filter, empty if none matches. The collection may be changed.
     */
    public static Collection<String> queryGroups(String serverURL, String bindName,
        String password, String searchBase, String filter, String groupAttribute)
        throws NamingException
    {
        Collection<String> groups = new ArrayList<>();
        LdapContext context = LdapSearch.openContext(serverURL, bindName, password);
        try {
            NamingEnumeration<SearchResult> results = context.search(searchBase, filter,
                LdapSearch.subtree(1, new String[]{groupAttribute}));
            try {
                if (LdapSearch.hasMore(results)) {
                    groups.addAll(LdapSearch.values(results.next().getAttributes(), groupAttribute));
                }
            } finally {
                results.close();
            }
        } finally {
            LdapSearch.close(context);
        }
        return groups;
    }

    /**
     * Active Directory keeps the primary group (usually "Domain Users") out of memberOf. Its SID
     * is the domain part of the user's objectSid followed by the user's primaryGroupID.
     *
     * @return the distinguished name of the primary group of the account, null if none found.
     */
    public static String findPrimaryGroup(LDAPConfiguration config, Account account)
        throws NamingException
    {
        if (StringUtils.isBlank(account.getLdapDN())) {
            return null;
        }
        LdapContext context = LdapSearch.openContext(config);
        try {
            Attributes attributes = context.getAttributes(account.getLdapDN(),
                new String[]{"objectSid", "primaryGroupID"});
            Attribute sidAttribute = attributes.get("objectSid");
            Attribute groupIdAttribute = attributes.get("primaryGroupID");
            if (sidAttribute == null || groupIdAttribute == null
                || !(sidAttribute.get() instanceof byte[]))
            {
                return null;
            }
            byte[] sid = ((byte[]) sidAttribute.get()).clone();
            if (sid.length < 12) {
                return null;
            }
            // The last sub-authority (4 bytes, little endian) is the relative id of the user.
            int rid = Integer.parseInt(String.valueOf(groupIdAttribute.get()).trim());
            int last = sid.length - 4;
            sid[last] = (byte) rid;
            sid[last + 1] = (byte) (rid >> 8);
            sid[last + 2] = (byte) (rid >> 16);
            sid[last + 3] = (byte) (rid >> 24);
            NamingEnumeration<SearchResult> results = context.search(config.getSearchBase(),
                "(objectSid=" + escapeBinary(sid) + ")", LdapSearch.subtree(1, new String[0]));
            try {
                return LdapSearch.hasMore(results) ? results.next().getNameInNamespace() : null;
            } finally {
                results.close();
            }
        } catch (NumberFormatException e) {
            return null;
        } finally {
            LdapSearch.close(context);
        }
    }
}
