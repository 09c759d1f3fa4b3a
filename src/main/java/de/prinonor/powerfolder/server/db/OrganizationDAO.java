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
    /** @return the organization with the given alias */
    Organization findByAlias(String alias);

    /** @return all organizations */
    List<Organization> findAllOrganizations();

    /** @return the organizations matching the filter */
    List<Organization> findByFilter(OrganizationFilterModel filterModel);

    /**
     * @param organizationName the name of the organization
     * @return how many members the organization has
     */
    long countMembers(String organizationName);
    /**
     * @param organizationName the name of the organization
     * @return how many entries the organization owns
     */
    long countOwned(String organizationName);
    /**
     * @param organizationName the name of the organization
     * @return how many groups belong to the organization
     */
    long countGroups(String organizationName);

    /**
     * @param organization the organization
     * @param account the account
     * @return how often the account is a member of the organization
     */
    long countMembership(Organization organization, Account account);

    /** @return whether an organization exists with the given name */
    boolean existsByName(String displayName);

    /**
     * @param organization the organization
     * @param login the login of the account
     * @return whether the organization has a member with the given login
     */
    boolean hasMemberWithLogin(Organization organization, String login);

    /** @return whether every organization with one of the given aliases exists */
    boolean existsAll(List<String> aliases);
}
