/*
 * One-shot directory lookups with explicit connection data: binds to the server, searches the
 * subtree under a base with a filter and returns one attribute of the first entry found.
 */
package de.prinonor.powerfolder.server.security.ldap;

import de.prinonor.powerfolder.server.account.auth.LdapSearch;
import de.prinonor.powerfolder.util.Reject;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

public final class LdapQuery {

    private LdapQuery() {
    }

    /**
     * @param serverURL
     *            ldap://host[:port] or ldaps://host[:port]
     * @param bindName
     *            the user to bind as, blank for anonymous
     * @param filter
     *            the search filter, its values escaped
     * @param attribute
     *            the attribute to read
     * @return the first value of the attribute of the first entry found; null if no entry was
     *         found or it lacks the attribute
     * @throws NamingException
     *             when the directory cannot be reached or refuses the search
     */
    public static Object sendSearch(String serverURL, String bindName, String password,
        String searchBase, String filter, String attribute) throws NamingException
    {
        Reject.ifBlank(filter, "Filter is blank");
        Reject.ifBlank(attribute, "Attribute is blank");
        LdapContext context = LdapSearch.openContext(serverURL, bindName, password);
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setCountLimit(1);
            controls.setReturningAttributes(new String[]{attribute});
            NamingEnumeration<SearchResult> results = context.search(
                searchBase != null ? searchBase : "", filter, controls);
            try {
                if (!results.hasMore()) {
                    return null;
                }
                Attribute found = results.next().getAttributes().get(attribute);
                return found != null ? found.get() : null;
            } finally {
                results.close();
            }
        } finally {
            context.close();
        }
    }
}
