/*
 * The follow-up login after SAML sign-in. A sign-in service in front of the server (e.g. a
 * Shibboleth service provider in the web server) talks to the identity provider and hands the
 * user's attributes over to this server as request attributes or headers; which names carry what
 * is set by the shibboleth.attribute.* settings. This source reads them, finds the account by its
 * persistent id (or, if allowed, by e-mail), creates or updates it and stores it. No identity
 * provider protocol is spoken here, so the server must only be reachable through that service.
 */
package de.prinonor.powerfolder.server.account.auth;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.OrganizationDAO;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.util.Date;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

public class SamlLoginSource extends PFComponent {

    // Names used when the settings name none; those a Shibboleth service provider uses.
    static final String DEFAULT_SESSION_ID = "Shib-Session-ID";
    static final String DEFAULT_PERSISTENT_ID = "persistent-id";
    static final String DEFAULT_USERNAME = "eppn";
    static final String DEFAULT_MAIL = "mail";
    static final String DEFAULT_GIVENNAME = "givenName";
    static final String DEFAULT_SURNAME = "sn";
    static final String EPPN = "eppn";

    public SamlLoginSource(Controller controller) {
        super(controller);
    }

    /**
     * @return true if SAML logins are switched on (shibboleth.enabled).
     */
    public boolean isEnabled() {
        return ConfigurationServerEntry.SHIBBOLETH_ENABLED.getValueBoolean(getController());
    }

    /**
     * @return the address of the identity provider list (discovery feed) of the sign-in service,
     *         null if none is set.
     */
    public String getDiscoFeedUrl() {
        String url = ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL.getValue(getController());
        return StringUtils.isNotBlank(url) ? url.trim() : null;
    }

    /**
     * Logs in the user the sign-in service handed over with the request: finds the account by
     * the persistent id, else (if shibboleth.account.match.email) by e-mail, else creates it;
     * takes over the attributes and stores it.
     *
     * @return the account, null if SAML is off or the request carries no SAML session.
     * @throws SecurityException
     *             if the attributes name no user, or the account of that name or e-mail logs in
     *             otherwise and may not be taken over
     */
    public Account loginFromRequest(HttpServletRequest request) {
        if (!isEnabled() || StringUtils.isBlank(getSessionId(request))) {
            return null;
        }
        String persistentId = getPersistentId(request);
        String email = getEmail(request);
        String username = attribute(request, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_USERNAME,
            DEFAULT_USERNAME);
        if (StringUtils.isBlank(persistentId)) {
            throw new SecurityException("SAML login from " + request.getRemoteAddr()
                + " without persistent id");
        }
        if (StringUtils.isBlank(username)) {
            username = StringUtils.isNotBlank(email) ? email : persistentId;
        }

        AccountDAO accountDAO = DAOProvider.getInstance(getController()).getAccountDAO();
        Account account = accountDAO.findByShibbolethPersistentID(persistentId);
        boolean changed = false;
        if (account == null) {
            boolean matchEmail = ConfigurationServerEntry.SHIBBOLETH_ACCOUNT_MATCH_EMAIL
                .getValueBoolean(getController());
            Account sameName = accountDAO.findByUsername(username);
            if (sameName == null && matchEmail && StringUtils.isNotBlank(email)) {
                sameName = accountDAO.findByLogin(email);
            }
            if (sameName != null) {
                if (!matchEmail || sameName.isFederatedAccount()) {
                    throw new SecurityException(username
                        + ": SAML login refused, a local account of that name exists");
                }
                account = sameName;
                logInfo(account.getUsername() + ": Now logs in by SAML (" + persistentId + ")");
            } else {
                account = AccountFactory.createAccountWithDefaults(getController());
                account.setUsername(username.trim());
                account.setActivationDate(new Date());
                logInfo(account.getUsername() + ": New account from SAML login ("
                    + persistentId + ")");
            }
            account.setShibbolethPersistentID(persistentId);
            changed = true;
        }
        changed |= applyAttributes(account, request, email);
        if (changed) {
            accountDAO.store(account);
        }
        return account;
    }

    private boolean applyAttributes(Account account, HttpServletRequest request, String email) {
        boolean changed = false;
        if (Util.isValidEmail(email) && !account.getEmails().contains(email.toLowerCase())) {
            account.addEmail(email);
            changed = true;
        }
        String firstname = attribute(request, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_GIVENNAME,
            DEFAULT_GIVENNAME);
        if (firstname != null && !firstname.equals(account.getFirstname())) {
            account.setFirstname(firstname);
            changed = true;
        }
        String surname = attribute(request, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_SURNAME,
            DEFAULT_SURNAME);
        if (surname != null && !surname.equals(account.getSurname())) {
            account.setSurname(surname);
            changed = true;
        }
        String custom1 = attribute(request, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM1,
            null);
        if (custom1 != null && !custom1.equals(account.getCustom1())) {
            account.setCustom1(custom1);
            changed = true;
        }
        String custom2 = attribute(request, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM2,
            null);
        if (custom2 != null && !custom2.equals(account.getCustom2())) {
            account.setCustom2(custom2);
            changed = true;
        }
        String custom3 = attribute(request, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM3,
            null);
        if (custom3 != null && !custom3.equals(account.getCustom3())) {
            account.setCustom3(custom3);
            changed = true;
        }
        String expiration = attribute(request,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_EXPIRATION, null);
        if (expiration != null) {
            Date validTill = LdapLoginSource.parseDirectoryDate(expiration);
            if (validTill != null
                && !Objects.equals(validTill, account.getOSSubscription().getValidTill()))
            {
                account.getOSSubscription().setValidTill(validTill);
                changed = true;
            }
        }
        String organizationName = attribute(request,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_ORGANIZATION, null);
        if (organizationName != null) {
            Organization organization = findOrCreateOrganization(organizationName);
            if (organization != null
                && !organization.getOID().equals(account.getOrganizationOID()))
            {
                account.setOrganizationOID(organization.getOID());
                changed = true;
            }
        }
        return changed;
    }

    private Organization findOrCreateOrganization(String name) {
        OrganizationDAO organizationDAO = DAOProvider.getInstance(getController())
            .getOrganizationDAO();
        Organization organization = organizationDAO.findByName(name);
        if (organization == null && ConfigurationServerEntry.SHIBBOLETH_CREATE_ORGANIZATIONS
            .getValueBoolean(getController()))
        {
            organization = new Organization();
            organization.setName(name);
            organizationDAO.store(organization);
            logInfo(name + ": New organization from SAML login");
        }
        return organization;
    }

    // Attributes of the request //////////////////////////////////////////////

    /** @return the id of the SAML session of the sign-in service, null if none. */
    public String getSessionId(HttpServletRequest request) {
        return attribute(request, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_SESSIONID,
            DEFAULT_SESSION_ID);
    }

    /** @return the persistent (pairwise) id of the user at the identity provider. */
    public String getPersistentId(HttpServletRequest request) {
        return attribute(request, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_PERSISTENTID,
            DEFAULT_PERSISTENT_ID);
    }

    /** @return the eduPersonPrincipalName of the user, null if not handed over. */
    public String getEppn(HttpServletRequest request) {
        return value(request, EPPN);
    }

    /** @return the e-mail address of the user, null if not handed over. */
    public String getEmail(HttpServletRequest request) {
        return attribute(request, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_MAIL,
            DEFAULT_MAIL);
    }

    private String attribute(HttpServletRequest request, ConfigurationServerEntry setting,
        String defaultName)
    {
        String name = setting.getValue(getController());
        if (StringUtils.isBlank(name)) {
            name = defaultName;
        }
        return name != null ? value(request, name.trim()) : null;
    }

    /**
     * @return the first value of the request attribute, else of the header, with this name; the
     *         service separates several values with ';'. null if absent or blank.
     */
    static String value(HttpServletRequest request, String name) {
        Object value = request.getAttribute(name);
        String text = value != null ? String.valueOf(value) : request.getHeader(name);
        if (StringUtils.isBlank(text)) {
            return null;
        }
        int separator = text.indexOf(';');
        String first = (separator >= 0 ? text.substring(0, separator) : text).trim();
        return first.isEmpty() ? null : first;
    }
}
