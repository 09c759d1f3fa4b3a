/*
 * Turns the organizational units of a directory into organizations: the units that lie the
 * configured number of levels (org depth) below the search base become organizations (named by
 * the unit, keyed by its DN), and the local directory accounts below a unit become its members.
 */
package de.prinonor.powerfolder.server.account.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.OrganizationDAO;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

public class LdapOrganizationImporter extends PFComponent {

    /**
     * The configuration supplies the search base, the org depth and the connection of the search
     * user.
     */
    private final LDAPConfiguration config;

    public LdapOrganizationImporter(Controller controller, LDAPConfiguration config) {
        super(controller);
        Reject.ifNull(config, "LDAP configuration is null");
        this.config = config;
    }

    /**
     * Creates or updates the organizations of the units at org depth and puts the accounts
     * below each unit into it.
     *
     * @return the number of organizations imported, 0 if none or the directory failed.
     */
    public int importOrganizations() {
        // Without a positive depth or a search base there is no level to count from, so nothing is
        // read or stored.
        if (config.getOrgDepth() < 1 || StringUtils.isBlank(config.getSearchBase())) {
            return 0;
        }
        List<SearchResult> units = new ArrayList<>();
        LdapContext context = null;
        try {
            // Depth counts name parts below the base: with base dc=corp,dc=local (2 parts) and org
            // depth 1, ou=Sales,dc=corp,dc=local (3 parts) is taken, but
            // ou=East,ou=Sales,dc=corp,dc=local (4 parts) is not.
            int baseSize = new LdapName(config.getSearchBase()).size();
            context = LdapSearch.openContext(config);
            // All units are collected first, and the connection is closed in the finally block
            // before any database work starts.
            LdapSearch.pagedSearch(context, config.getSearchBase(),
                "(objectClass=organizationalUnit)", new String[]{"ou"}, entry -> {
                    if (new LdapName(entry.getNameInNamespace()).size() - baseSize
                        == config.getOrgDepth())
                    {
                        units.add(entry);
                    }
                });
        } catch (InvalidNameException e) {
            logWarning(config + ": Invalid search base. " + e);
            return 0;
        } catch (NamingException e) {
            logWarning(config + ": Unable to read the organizational units. " + e);
            return 0;
        } finally {
            // close ignores null, so a failed openContext still reaches this line without a new
            // exception.
            LdapSearch.close(context);
        }

        DAOProvider database = DAOProvider.getInstance(getController());
        OrganizationDAO organizationDAO = database.getOrganizationDAO();
        AccountDAO accountDAO = database.getAccountDAO();
        int imported = 0;
        for (SearchResult unit : units) {
            String dn = unit.getNameInNamespace();
            try {
                String name = unitName(unit);
                // The unit's DN is the key: a renamed unit keeps its organization and only its
                // name is updated, while a unit moved to another DN becomes a new organization.
                Organization organization = organizationDAO.findByLdapDN(dn);
                if (organization == null) {
                    organization = new Organization();
                    organization.setLdapDN(dn);
                }
                if (!name.equals(organization.getName())) {
                    organization.setName(name);
                }
                // The organization is stored before the account loop, which reads its OID.
                organizationDAO.store(organization);
                imported++;
                // The leading comma matches only entries strictly below the unit, so
                // ou=Presales,dc=corp,dc=local is not taken as a member of
                // ou=Sales,dc=corp,dc=local.
                for (Account account : accountDAO.findAllByLdapDNSuffix("," + dn)) {
                    if (!organization.getOID().equals(account.getOrganizationOID())) {
                        account.setOrganizationOID(organization.getOID());
                        accountDAO.store(account);
                    }
                }
            } catch (NamingException | RuntimeException e) {
                // A failed unit is logged and the loop goes on, so imported counts only the stored
                // organizations.
                logWarning(dn + ": Unable to import as organization. " + e);
            }
        }
        logInfo(config + ": Imported " + imported + " organizations");
        return imported;
    }

    private static String unitName(SearchResult unit) throws NamingException {
        for (String value : LdapSearch.values(unit.getAttributes(), "ou")) {
            if (StringUtils.isNotBlank(value)) {
                return value.trim();
            }
        }
        // LdapName numbers its parts from the right, so the last index is the unit's own part:
        // ou=Sales,dc=corp,dc=local gives Sales.
        LdapName dn = new LdapName(unit.getNameInNamespace());
        return String.valueOf(dn.getRdn(dn.size() - 1).getValue());
    }
}
