/*
 * Searches the users of one LDAP configuration: finds the entry of a login name (by the
 * configured search expression, and by e-mail if configured), reads an entry by its
 * distinguished name, lists all users to import and checks a user's password by binding as that
 * user. Directory failures become SecurityExceptions. The static part holds the JNDI helpers of
 * all LDAP code: connecting, user filters with escaped names, paged searches.
 */
package de.prinonor.powerfolder.server.account.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

public class LdapSearch extends PFComponent {

    private static final Logger LOG = Logger.getLogger(LdapSearch.class.getName());

    /** The placeholder of the login name in the search expressions. */
    public static final String USERNAME_PLACEHOLDER = "$username";

    private static final String CONNECT_TIMEOUT_MILLIS = "10000";
    private static final String READ_TIMEOUT_MILLIS = "30000";
    static final int PAGE_SIZE = 500;

    private final LDAPConfiguration config;

    public LdapSearch(Controller controller, LDAPConfiguration config) {
        super(controller);
        Reject.ifNull(config, "LDAP configuration is null");
        this.config = config;
    }

    public LDAPConfiguration getConfiguration() {
        return config;
    }

    /**
     * @param login
     *            a login name, or an e-mail address if the configuration matches e-mails
     * @return the user entry with its attributes, null if the directory has none or more than
     *         one user of that name.
     * @throws SecurityException
     *             if the directory could not be asked
     */
    public SearchResult findAccount(String login) {
        Reject.ifBlank(login, "Login is blank");
        LdapContext context = open();
        try {
            SearchResult entry = findUnique(context,
                buildUserFilter(config.getUserFilter(), login.trim()));
            if (entry == null && config.isMatchEmail() && Util.isValidEmail(login.trim())) {
                entry = findUnique(context, "(" + config.getMailAttribute() + "="
                    + escapeFilterValue(login.trim()) + ")");
            }
            return entry;
        } catch (NamingException e) {
            throw new SecurityException("LDAP search for " + login + " at "
                + config.getServerURL() + " failed. " + e);
        } finally {
            close(context);
        }
    }

    /**
     * @return the entry with this distinguished name, null if there is none.
     * @throws SecurityException
     *             if the directory could not be asked
     */
    public SearchResult findEntry(String distinguishedName) {
        Reject.ifBlank(distinguishedName, "DN is blank");
        LdapContext context = open();
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.OBJECT_SCOPE);
            controls.setReturningAttributes(config.getUserAttributes());
            NamingEnumeration<SearchResult> results = context.search(distinguishedName,
                "(objectClass=*)", controls);
            try {
                return hasMore(results) ? results.next() : null;
            } finally {
                results.close();
            }
        } catch (NameNotFoundException e) {
            return null;
        } catch (NamingException e) {
            throw new SecurityException("LDAP lookup of " + distinguishedName + " at "
                + config.getServerURL() + " failed. " + e);
        } finally {
            close(context);
        }
    }

    /**
     * @return all user entries matching the import filter of the configuration.
     * @throws SecurityException
     *             if the directory could not be asked
     */
    public List<SearchResult> findAccounts() {
        List<SearchResult> entries = new ArrayList<>();
        LdapContext context = open();
        try {
            pagedSearch(context, config.getSearchBase(),
                config.getImportFilter(), config.getUserAttributes(), entries::add);
            return entries;
        } catch (NamingException e) {
            throw new SecurityException("LDAP search for users at " + config.getServerURL()
                + " failed. " + e);
        } finally {
            close(context);
        }
    }

    /**
     * Checks the password by binding to the directory as the user.
     *
     * @throws AuthenticationFailedException
     *             if the password is empty or wrong
     * @throws SecurityException
     *             if the directory could not be asked
     */
    public void checkPassword(String distinguishedName, char[] password) {
        // An empty password would make a simple bind anonymous, which servers accept.
        if (password == null || password.length == 0) {
            throw new AuthenticationFailedException("Password missing");
        }
        LdapContext context = null;
        try {
            context = openContext(config.getServerURL(), distinguishedName,
                new String(password));
        } catch (AuthenticationException e) {
            throw new AuthenticationFailedException("Wrong username or password");
        } catch (NamingException e) {
            throw new SecurityException("LDAP login of " + distinguishedName + " at "
                + config.getServerURL() + " failed. " + e);
        } finally {
            close(context);
        }
    }

    private LdapContext open() {
        if (StringUtils.isBlank(config.getServerURL())) {
            throw new SecurityException(config + ": No LDAP server configured");
        }
        try {
            return openContext(config);
        } catch (NamingException e) {
            throw new SecurityException("Unable to connect to LDAP server "
                + config.getServerURL() + " as " + config.getSearchUsername() + ". " + e);
        }
    }

    private SearchResult findUnique(LdapContext context, String filter) throws NamingException {
        NamingEnumeration<SearchResult> results = context.search(config.getSearchBase(), filter,
            subtree(2, config.getUserAttributes()));
        try {
            if (!hasMore(results)) {
                return null;
            }
            SearchResult first = results.next();
            if (hasMore(results)) {
                logWarning("More than one LDAP entry matches " + filter + " below "
                    + config.getSearchBase() + ", none taken");
                return null;
            }
            return first;
        } catch (javax.naming.SizeLimitExceededException e) {
            logWarning("More than one LDAP entry matches " + filter + " below "
                + config.getSearchBase() + ", none taken");
            return null;
        } finally {
            results.close();
        }
    }

    // Connections ////////////////////////////////////////////////////////////

    /**
     * Connects and binds to the directory. A blank bind name binds anonymously.
     *
     * @param serverURL
     *            ldap://host[:port] or ldaps://host[:port], a plain host gets ldap://
     * @throws javax.naming.AuthenticationException
     *             if the directory refuses the name or password
     */
    public static LdapContext openContext(String serverURL, String bindName, String password)
        throws NamingException
    {
        if (StringUtils.isBlank(serverURL)) {
            throw new NamingException("No LDAP server configured");
        }
        String url = serverURL.trim();
        if (!url.toLowerCase().startsWith("ldap://") && !url.toLowerCase().startsWith("ldaps://")) {
            url = "ldap://" + url;
        }
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        if (StringUtils.isNotBlank(bindName)) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, bindName);
            env.put(Context.SECURITY_CREDENTIALS, password != null ? password : "");
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        env.put(Context.REFERRAL, "ignore");
        env.put("com.sun.jndi.ldap.connect.timeout", CONNECT_TIMEOUT_MILLIS);
        env.put("com.sun.jndi.ldap.read.timeout", READ_TIMEOUT_MILLIS);
        env.put("java.naming.ldap.attributes.binary", "objectSid objectGUID");
        return new InitialLdapContext(env, null);
    }

    /**
     * Connects with the search user of the configuration.
     */
    public static LdapContext openContext(LDAPConfiguration config) throws NamingException {
        return openContext(config.getServerURL(), config.getSearchUsername(),
            searchPassword(config));
    }

    /**
     * @return the password of the search user: the obfuscated one, or else the plain one of old
     *         configurations.
     */
    static String searchPassword(LDAPConfiguration config) {
        if (StringUtils.isNotBlank(config.getPasswordObf())) {
            char[] password = LoginUtil.deobfuscate(config.getPasswordObf());
            if (password != null) {
                String text = Util.toString(password);
                LoginUtil.clear(password);
                return text;
            }
        }
        return config.getPassword();
    }

    static void close(Context context) {
        if (context != null) {
            try {
                context.close();
            } catch (NamingException e) {
                LOG.fine("Closing LDAP connection failed. " + e);
            }
        }
    }

    // Filters ////////////////////////////////////////////////////////////////

    /**
     * @param filter
     *            the search expression with the placeholder {@value #USERNAME_PLACEHOLDER}, e.g.
     *            uid=$username or (&(objectClass=person)(mail=$username))
     * @return the filter for the one user, the name escaped, in parentheses.
     */
    public static String buildUserFilter(String filter, String username) {
        String result = filter.trim();
        if (!result.startsWith("(")) {
            result = "(" + result + ")";
        }
        return result.replace(USERNAME_PLACEHOLDER, escapeFilterValue(username));
    }

    /**
     * Escapes the characters with a meaning in LDAP filters (RFC 4515).
     */
    public static String escapeFilterValue(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\' -> sb.append("\\5c");
                case '*' -> sb.append("\\2a");
                case '(' -> sb.append("\\28");
                case ')' -> sb.append("\\29");
                case '\0' -> sb.append("\\00");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    // Helpers ////////////////////////////////////////////////////////////////

    static SearchControls subtree(long countLimit, String[] attributes) {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setCountLimit(countLimit);
        controls.setReturningAttributes(attributes);
        return controls;
    }

    /**
     * hasMore that treats the referrals a directory may append as the end of the results.
     */
    static boolean hasMore(NamingEnumeration<SearchResult> results) throws NamingException {
        try {
            return results.hasMore();
        } catch (PartialResultException e) {
            return false;
        }
    }

    /**
     * @return the values of the attribute as text, empty if absent.
     */
    static Collection<String> values(Attributes attributes, String name) throws NamingException {
        Collection<String> values = new ArrayList<>();
        Attribute attribute = attributes != null ? attributes.get(name) : null;
        if (attribute != null) {
            NamingEnumeration<?> all = attribute.getAll();
            while (all.hasMore()) {
                Object value = all.next();
                if (value != null) {
                    values.add(String.valueOf(value));
                }
            }
        }
        return values;
    }

    /** Receives the entries of a paged search. */
    interface EntryHandler {
        void handle(SearchResult entry) throws NamingException;
    }

    /**
     * Searches the subtree below the base page by page, so directories with a size limit (Active
     * Directory: 1000) return all entries.
     */
    static void pagedSearch(LdapContext context, String searchBase, String filter,
        String[] attributes, EntryHandler handler) throws NamingException
    {
        byte[] cookie;
        try {
            context.setRequestControls(new Control[]{
                new PagedResultsControl(PAGE_SIZE, Control.NONCRITICAL)});
            do {
                NamingEnumeration<SearchResult> results = context.search(searchBase, filter,
                    subtree(0, attributes));
                try {
                    while (hasMore(results)) {
                        handler.handle(results.next());
                    }
                } finally {
                    results.close();
                }
                cookie = null;
                Control[] responses = context.getResponseControls();
                if (responses != null) {
                    for (Control response : responses) {
                        if (response instanceof PagedResultsResponseControl) {
                            cookie = ((PagedResultsResponseControl) response).getCookie();
                        }
                    }
                }
                if (cookie != null && cookie.length > 0) {
                    context.setRequestControls(new Control[]{
                        new PagedResultsControl(PAGE_SIZE, cookie, Control.CRITICAL)});
                }
            } while (cookie != null && cookie.length > 0);
        } catch (IOException e) {
            NamingException ne = new NamingException("Paged search failed: " + e);
            ne.setRootCause(e);
            throw ne;
        } finally {
            context.setRequestControls(null);
        }
    }
}
