package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.List;

/**
 * Retrieval operations for organizations.
 */
public interface OrganizationDAO extends GenericDAO<Organization> {

    /** @return the organization with the given name */
    Organization findByName(String displayName);
    /** @return the organization with the given LDAP distinguished name */
    Organization findByLdapDN(String ldapDN);

    /** @return all organizations */
    List<Organization> findAll();

    /** @return the organizations matching the filter */
    List<Organization> search(OrganizationFilterModel filterModel);

    /**
     * @param organizationOID the OID of the organization, blank for accounts of no organization
     * @return how many accounts belong to the organization
     */
    long countAccounts(String organizationOID);
    /**
     * @param organizationOID the OID of the organization
     * @return the storage assigned to the member accounts of the organization, in bytes
     */
    long getAssignedStorage(String organizationOID);
    /**
     * @param organizationOID the OID of the organization
     * @return the storage used by the folders of the organization, archives included, in bytes
     */
    long getUsedStorage(String organizationOID);

    /**
     * @param organization the organization
     * @param account the account
     * @return the storage assigned to the member accounts of the organization without the one
     *         of the account, in bytes
     */
    long getAssignedStorageExcept(Organization organization, Account account);

    /** @return whether the domain of the email address is a domain of an organization */
    boolean isEmailDomainInUse(String email);

    /**
     * @param organization the organization
     * @param domainList the domains, separated by commas
     * @return whether another organization has one of the domains
     */
    boolean isDomainInUseByOther(Organization organization, String domainList);

    /** @return whether one of the domains is a domain of an organization */
    boolean isDomainListInUse(List<String> domains);
}
