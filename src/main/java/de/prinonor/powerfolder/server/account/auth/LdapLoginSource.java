/*
 * Login against one LDAP configuration: finds the user's entry, checks the password by binding as
 * the user and creates or updates the local account from the entry's attributes (login name,
 * e-mails, names, telephone, title, custom fields, validity, quota and, if configured, the local
 * groups of its directory groups). loadAccount re-reads a known user without a password, and
 * importAccounts does it for all users of the directory.
 */
package de.prinonor.powerfolder.server.account.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import org.json.JSONException;
import org.json.JSONObject;

public class LdapLoginSource extends PFComponent implements AuthenticationSource {

    /** Active Directory's accountExpires counts 100 ns steps since 1601-01-01 UTC. */
    private static final long FILETIME_EPOCH_OFFSET_MILLIS = 11644473600000L;

    private final LDAPConfiguration config;
    private final LdapSearch search;

    public LdapLoginSource(Controller controller, LDAPConfiguration config) {
        super(controller);
        Reject.ifNull(config, "LDAP configuration is null");
        this.config = config;
        this.search = new LdapSearch(controller, config);
    }

    @Override
    public Account authenticate(String username, Object credential) {
        char[] password = AuthenticationSource.passwordOf(credential);
        try {
            if (password == null) {
                throw new AuthenticationFailedException("Password missing");
            }
            SearchResult entry = search.findAccount(username);
            if (entry == null) {
                return null;
            }
            search.checkPassword(entry.getNameInNamespace(), password);
            return storeAccount(entry);
        } finally {
            if (password != credential) {
                de.prinonor.powerfolder.util.LoginUtil.clear(password);
            }
        }
    }

    /**
     * Reads the user again from the directory, by the distinguished name (if it lies below the
     * search base of this configuration) or else, without a DN, by the login name, and updates
     * (or creates) the local account. No password is checked.
     *
     * @return the stored account, null if this directory has no such user (anymore).
     */
    public Account loadAccount(String username, String ldapDN) {
        SearchResult entry;
        if (StringUtils.isNotBlank(ldapDN)) {
            entry = isBelowSearchBase(ldapDN) ? search.findEntry(ldapDN) : null;
        } else if (StringUtils.isNotBlank(username)) {
            entry = search.findAccount(username);
        } else {
            entry = null;
        }
        return entry != null ? storeAccount(entry) : null;
    }

    private boolean isBelowSearchBase(String dn) {
        if (StringUtils.isBlank(config.getSearchBase())) {
            return true;
        }
        return normalizeDN(dn).endsWith(normalizeDN(config.getSearchBase()));
    }

    private static String normalizeDN(String dn) {
        return dn.trim().toLowerCase().replaceAll("\\s*,\\s*", ",");
    }

    /**
     * Creates or updates the local accounts of all users the import filter finds.
     *
     * @return JSON text: numberOfAccounts and numberOfGroups (the distinct local groups the
     *         accounts are in), or error with the reason.
     */
    public String importAccounts() {
        try {
            JSONObject result = new JSONObject();
            try {
                int accounts = 0;
                Set<String> groups = new HashSet<>();
                for (SearchResult entry : search.findAccounts()) {
                    try {
                        Account account = storeAccount(entry);
                        if (account != null) {
                            accounts++;
                            for (Group group : account.getGroups()) {
                                if (StringUtils.isNotBlank(group.getLdapDN())) {
                                    groups.add(group.getOID());
                                }
                            }
                        }
                    } catch (RuntimeException e) {
                        logWarning("Unable to import LDAP entry " + entry.getNameInNamespace()
                            + ". " + e);
                    }
                }
                logInfo(config + ": Imported " + accounts + " accounts");
                result.put("numberOfAccounts", String.valueOf(accounts));
                result.put("numberOfGroups", String.valueOf(groups.size()));
            } catch (SecurityException e) {
                logWarning(config + ": Import failed. " + e.getMessage());
                result.put("error", e.getMessage());
            }
            return result.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Finds the local account of the directory entry (by distinguished name, login name or, if
     * configured, e-mail), creates it if there is none, fills it from the entry and stores it if
     * anything changed. A local database account of the same name becomes the directory account.
     *
     * @return the account, null if the entry has no login name.
     * @throws AuthenticationFailedException
     *             if the local account of that name logs in elsewhere (SAML, RADIUS, federation)
     */
    Account storeAccount(SearchResult entry) {
        String dn = entry.getNameInNamespace();
        Attributes attributes = entry.getAttributes();
        String username = first(attributes, config.getUsernameAttribute());
        if (StringUtils.isBlank(username)) {
            logWarning(dn + ": No login name in attribute " + config.getUsernameAttribute());
            return null;
        }
        AccountDAO accountDAO = DAOProvider.getInstance(getController()).getAccountDAO();
        Account account = accountDAO.findByLdapDN(dn);
        if (account == null) {
            account = accountDAO.findByUsername(username.trim());
        }
        if (account == null && config.isMatchEmail()) {
            for (String mail : values(attributes, config.getMailAttribute())) {
                account = accountDAO.findByLogin(mail);
                if (account != null) {
                    break;
                }
            }
        }
        boolean changed = false;
        if (account == null) {
            account = AccountFactory.createAccountWithDefaults(getController());
            account.setUsername(username.trim());
            account.setActivationDate(new Date());
            changed = true;
            logInfo(username + ": New account from LDAP entry " + dn);
        } else if (!dn.equals(account.getLdapDN()) && !account.authByDatabase()
            && !account.authByLDAP())
        {
            throw new AuthenticationFailedException(account.getUsername()
                + ": Account logs in by " + account.getAuthType() + ", not by LDAP");
        }
        if (!dn.equals(account.getLdapDN())) {
            account.setLdapDN(dn);
            changed = true;
        }
        changed |= applyAttributes(account, attributes);
        if (config.isSyncGroupsEnabled()) {
            changed |= applyGroups(account, attributes);
        }
        if (changed) {
            accountDAO.store(account);
        }
        return account;
    }

    /**
     * Fills the account from the attributes of its directory entry, with the configured
     * attribute names (or their defaults).
     *
     * @return true if the account changed.
     */
    boolean applyAttributes(Account account, Attributes attributes) {
        boolean changed = false;
        for (String mail : values(attributes, config.getMailAttribute())) {
            if (StringUtils.isNotBlank(mail) && !account.getEmails().contains(
                mail.trim().toLowerCase()))
            {
                account.addEmail(mail);
                changed = true;
            }
        }

        String firstname = first(attributes, mapped(config.getMappingGivenName(), "givenName"));
        String middle = first(attributes, config.getMappingMiddleName());
        if (firstname != null && middle != null) {
            firstname = firstname + " " + middle;
        }
        String surname = first(attributes, mapped(config.getMappingSurname(), "sn"));
        if (firstname == null && surname == null) {
            // Only a full name: the last word is the surname
            String fullName = first(attributes, mapped(config.getMappingDisplayName(),
                "displayName"));
            if (fullName == null) {
                fullName = first(attributes, mapped(config.getMappingCommonName(), "cn"));
            }
            if (fullName != null && !fullName.trim().equals(account.getUsername())) {
                int split = fullName.trim().lastIndexOf(' ');
                firstname = split > 0 ? fullName.trim().substring(0, split) : null;
                surname = split > 0 ? fullName.trim().substring(split + 1) : fullName.trim();
            }
        }
        if (firstname != null && !firstname.equals(account.getFirstname())) {
            account.setFirstname(firstname);
            changed = true;
        }
        if (surname != null && !surname.equals(account.getSurname())) {
            account.setSurname(surname);
            changed = true;
        }
        String telephone = first(attributes, mapped(config.getMappingTelephone(),
            "telephoneNumber"));
        if (telephone != null && !telephone.equals(account.getTelephone())) {
            account.setTelephone(telephone);
            changed = true;
        }
        String title = first(attributes, mapped(config.getMappingTitle(), "title"));
        if (title != null && !title.equals(account.getTitle())) {
            account.setTitle(title);
            changed = true;
        }
        String custom1 = first(attributes, config.getMappingCustom1());
        if (custom1 != null && !custom1.equals(account.getCustom1())) {
            account.setCustom1(custom1);
            changed = true;
        }
        String custom2 = first(attributes, config.getMappingCustom2());
        if (custom2 != null && !custom2.equals(account.getCustom2())) {
            account.setCustom2(custom2);
            changed = true;
        }
        String custom3 = first(attributes, config.getMappingCustom3());
        if (custom3 != null && !custom3.equals(account.getCustom3())) {
            account.setCustom3(custom3);
            changed = true;
        }

        if (config.isExpirationMapped()) {
            String text = first(attributes, config.getMappingExpiration());
            Date validTill = text != null ? parseDirectoryDate(text) : null;
            if (!Objects.equals(validTill, account.getOSSubscription().getValidTill())) {
                account.getOSSubscription().setValidTill(validTill);
                changed = true;
            }
        }
        if (StringUtils.isNotBlank(config.getMappingValidFrom())) {
            String text = first(attributes, config.getMappingValidFrom());
            Date validFrom = text != null ? parseDirectoryDate(text) : null;
            if (!Objects.equals(validFrom, account.getOSSubscription().getValidFrom())) {
                account.getOSSubscription().setValidFrom(validFrom);
                changed = true;
            }
        }
        if (StringUtils.isNotBlank(config.getMappingQuota())) {
            String text = first(attributes, config.getMappingQuota());
            if (text != null) {
                try {
                    long gb = Long.parseLong(text.trim());
                    long before = account.getOSSubscription().getStorageSize();
                    if (gb < 0) {
                        account.getOSSubscription().setStorageSizeUnlimited();
                    } else {
                        account.getOSSubscription().setStorageSizeGB((int) gb);
                    }
                    changed |= before != account.getOSSubscription().getStorageSize();
                } catch (NumberFormatException e) {
                    logWarning(account.getUsername() + ": Quota in "
                        + config.getMappingQuota() + " is no number of GB: " + text);
                }
            }
        }
        return changed;
    }

    /**
     * Puts the account into the local groups of its directory groups (groups with that LDAP DN)
     * and takes it out of the local directory groups it no longer belongs to.
     *
     * @return true if the groups of the account changed.
     */
    private boolean applyGroups(Account account, Attributes attributes) {
        if (StringUtils.isBlank(config.getGroupsMemberOf())) {
            return false;
        }
        GroupDAO groupDAO = DAOProvider.getInstance(getController()).getGroupDAO();
        Set<String> memberOf = new HashSet<>();
        for (String dn : values(attributes, config.getGroupsMemberOf())) {
            memberOf.add(dn.trim().toLowerCase());
        }
        boolean changed = false;
        List<Group> leave = new ArrayList<>();
        for (Group group : account.getGroups()) {
            if (StringUtils.isNotBlank(group.getLdapDN())
                && !memberOf.remove(group.getLdapDN().trim().toLowerCase()))
            {
                leave.add(group);
            }
        }
        if (!leave.isEmpty()) {
            account.removeGroup(leave.toArray(new Group[0]));
            changed = true;
        }
        for (String dn : values(attributes, config.getGroupsMemberOf())) {
            if (!memberOf.contains(dn.trim().toLowerCase())) {
                continue;
            }
            Group group = groupDAO.findByLdapDN(dn.trim());
            if (group != null) {
                account.addGroup(group);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * @param text
     *            Active Directory file time (100 ns steps since 1601, 0 or the largest long for
     *            never), LDAP generalized time (yyyyMMddHHmmss[.f]Z) or a date yyyy-MM-dd
     * @return the date, null for never or text that is none of these.
     */
    static Date parseDirectoryDate(String text) {
        String value = text.trim();
        if (value.matches("\\d{15,19}|0")) {
            long fileTime = Long.parseLong(value);
            if (fileTime == 0 || fileTime == Long.MAX_VALUE) {
                return null;
            }
            return new Date(fileTime / 10000 - FILETIME_EPOCH_OFFSET_MILLIS);
        }
        try {
            if (value.matches("\\d{14}(\\.\\d+)?Z")) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(value.substring(0, 14));
            }
            if (value.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(value);
            }
        } catch (ParseException e) {
            return null;
        }
        return null;
    }

    private static String mapped(String attribute, String defaultAttribute) {
        return StringUtils.isNotBlank(attribute) ? attribute.trim() : defaultAttribute;
    }

    private static String first(Attributes attributes, String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        Collection<String> values = values(attributes, name.trim());
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value.trim();
            }
        }
        return null;
    }

    private static Collection<String> values(Attributes attributes, String name) {
        try {
            return LdapSearch.values(attributes, name);
        } catch (NamingException e) {
            return new ArrayList<>();
        }
    }
}
