/*
 * Persistence contract for accounts, adding to the generic DAO lookups by username, email, login
 * token, node, account number, group, organization, folder, permission, server and storage. It
 * also provides counts and paged or filtered searches, deletion and merging, and listener
 * registration for AccountListener. TokenPolicy relies on findAllWithPermission to find admin
 * accounts when shortening stored tokens. The default methods give implementations fallbacks for
 * counting, filter keys and lookups by oid or alias.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface AccountDAO extends GenericDAO<Account> {
    Account findByLdapDN(String dn);

    List<Account> findAllByLdapDNSuffix(String dnSuffix);

    Account findByShibbolethPersistentID(String persistentID);

    /**
     * The account whose email is the given login, else the one with that username.
     */
    Account findByLogin(String login);

    Account findByUsername(String username);

    Account findByOTP(String otp);

    Collection<Account> findAdminsOfGroup(Group group);

    Collection<Account> findAdminsOfOrganization(Organization organization);

    Collection<Account> findAdminsOfOrganizationWithCreatePermission(Organization group);

    /**
     * @return the number of accounts, -1 if not supported
     */
    public default int countLocalPasswordAccounts() {
        // -1 is a sentinel for "not supported", so callers must check for it before using the
        // value as a count.
        return -1;
    }

    Collection<Account> findAllWithFolder(FolderInfo fi);

    int countWithFolder(FolderInfo folderInfo);

    Map<FolderInfo, Integer> countPerFolder(Collection<FolderInfo> folderInfos);

    Map<FolderInfo, Account> findOwnersOfFolders(Collection<FolderInfo> folderInfos);

    /**
     * @param p
     * @return the number of accounts with specified permission
     */
    int countWithPermission(Permission p);

    /**
     * TokenPolicy.cutDownOverlongTokens walks this result with AdminPermission.INSTANCE and limits
     * the tokens of each account by its OID.
     */
    Collection<Account> findAllWithPermission(Permission p);

    Collection<Account> findAllMembersOf(Group group);

    Collection<Account> findAllInGroupPage(Group group, int page);

    int removeAllFromGroup(Group group);

    int countInGroups(Collection<String> groupOIDs);

    /**
     * @param folderInfo
     *            to lookup owner for
     * @return the owner of the folder
     */
    Account findOwnerOfFolder(FolderInfo folderInfo);

    AccountInfo findOwnerInfoOfFolder(FolderInfo folder);

    String getFolderOwnerOrganizationOID(FolderInfo folder);

    String getFolderOwnerName(FolderInfo folder);

    String getFolderOwnerDisplayName(FolderInfo folder);

    String getFolderOwnerJsonData(FolderInfo folder);

    boolean existsByUsername(String username);

    Collection<Account> findAllAccounts();

    Collection<Account> findAllWithoutBasePath();

    public default List<String> listBasePaths() {
        // By default no filter keys are offered; List.of() returns an immutable empty list.
        return List.of();
    }

    int countTotal();

    int countProUsers();

    int countCreatedBetween(Date start, Date end, boolean freeAccounts);

    int countValidOnServer(ServerInfo server);

    int countLoggedInBetween(Date start, Date end, boolean freeAccounts);

    int countInGroup(Group group);

    int countInOrganization(Organization organization);

    int countByLdapDNSuffix(String dnSuffix);

    int countByServer(ServerInfo server);

    int countByStorage(StoragePath storagePath);

    List<Account> findByFilter(AccountFilterModel filterModel);

    Collection<Account> findPage(String serverId, int start, int size);

    Collection<Account> findFirstMatches(String key, int maxResults);

    public default Account findByOid(String oid) {
        // Passes the value unchanged to getById.
        return getById(oid);
    }

    public default Account findByAlias(String alias) {
        // Passes the value unchanged to getById, so unless overridden an alias is found only
        // where getById would find that same string as an id.
        return getById(alias);
    }

    /**
     * Stores the accounts in batches, each batch in its own transaction.
     */
    void store(Account... accounts);

    void mergeInto(Account intoAccount, Account... accounts);

    /**
     * Removes the group from every account that has it.
     */
    void detachGroup(Group group);

    /**
     * Clears the server link of the accounts served by this server.
     */
    void detachServer(ServerInfo server);

    /**
     * Deletes the accounts' tokens for this server.
     */
    void removeServerReferences(ServerInfo server);

    void updateLastLogin(Account entry);

    void updateOTP(Account account);

    Collection<Account> findAllInOrganization(String organizationOID);

    Collection<String> listAllLicenseKeyFiles();

    int deleteAllOnServer(ServerInfo server);

    int countLoggedInOnServer(ServerInfo server);

    void addListener(AccountListener listener);

    void removeListener(AccountListener listener);

    Collection<Account> findAllByDomain(String domain);

    int countMatching(String filter);
}
