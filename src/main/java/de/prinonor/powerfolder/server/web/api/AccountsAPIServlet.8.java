/*
 * Serves account administration calls over the web API: blocking and unblocking the folders an
 * account owns, clearing an account's two-factor token, and scanning the federation for other
 * servers that know the same e-mail addresses. Each public action reads its target account from
 * the request and answers through the base servlet's send helpers. Methods ending in "Allowed"
 * return the permission decision for the action of the matching name. Static and private helpers
 * turn accounts and applied permission profiles into JSON. They also merge request parameters into
 * an account's stored JSON data.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.limit.StorageLimitException;
import de.prinonor.powerfolder.server.federation.FederationAccountClient;
import de.prinonor.powerfolder.server.federation.FederationDirectory;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.clientserver.ServerAccountService;
import de.prinonor.powerfolder.server.db.FolderSettingsDAO;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountsAPIServlet extends AbstractAPIServlet {

    /**
     * Account store used by the request-parameter helpers to persist the account after its JSON
     * data changes.
     */
    private AccountDAO adao;

    /**
     * Blocks every folder the requested account owns that has a stored settings record. The reply
     * is OK once both checks pass, even if no folder was blocked.
     */
    public void blockFolders(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount(request);
        if (Objects.isNull(account)) {
            notFound(request, response, "account");
            return;
        }

        // The account check runs before this one here, so an unknown account gets not-found even
        // when dynamic mounting is off; unblockFolders checks in the opposite order.
        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            sendError(request, response, "This call is only supported when folders.mount.dynamic=true is set in config");
            return;
        }

        FolderSettingsDAO fsDAO = getDAOProvider().getFolderSettingsDAO();
        for (FolderInfo ownedFolder : getOwnFolders(account)) {
            FolderSettings folderSettings = fsDAO.findByFolderId(ownedFolder.getId());
            // Owned folders without a settings record are skipped silently: nothing is blocked,
            // stored or logged for them.
            if (folderSettings != null) {
                folderSettings.block();
                fsDAO.store(folderSettings);
                // Only folders currently loaded on this controller are refreshed. The refresh
                // comes after the store, so the mounter re-evaluates the folder with the blocked
                // settings already saved.
                Folder folder = ownedFolder.getFolder(getController());
                if (folder != null) {
                    PowerFolderServerPlugin.getInstance(getController()).getFolderMounter().refreshFolder(folder);
                }
                logInfo(account + ": Blocked access (" + folderSettings.getBlocks() + ") to " + folderSettings.getFolder());
            }
        }
        sendMessageWithStatus(request, response, t(request, "api.folder_blocked"), StatusCode.OK);
    }

    /**
     * Keeps only folders where the account holds owner permission. Folders merely shared with it
     * are left out, so block and unblock never touch them.
     */
    private Collection<FolderInfo> getOwnFolders(Account account) {
        return account.getFolders().stream().filter(account::hasOwnerPermission).collect(Collectors.toList());
    }

    /**
     * Only server administrators may lift blocks.
     */
    public boolean unblockFoldersAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * Unlike blockFolders, this never refreshes mounted folders; it only clears and stores the
     * blocked state.
     */
    public void unblockFolders(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            sendError(request, response, "This call is only supported when folders.mount.dynamic=true is set in config");
            return;
        }
        Account account = getAccount(request);
        if (Objects.isNull(account)) {
            notFound(request, response, "account");
            return;
        }

        FolderSettingsDAO fsDAO = getDAOProvider().getFolderSettingsDAO();
        for (FolderInfo folder : getOwnFolders(account)) {
            FolderSettings folderSettings = fsDAO.findByFolderId(folder.getId());
            // Folders that are not blocked are left alone and not stored again, so repeated calls
            // change nothing.
            if (folderSettings != null && folderSettings.isBlocked()) {
                folderSettings.unblock();
                fsDAO.store(folderSettings);
                logInfo(account + ": Unblocked access (" + folderSettings.getBlocks() + ") to " + folderSettings.getFolder());
            }
        }
        sendMessageWithStatus(request, response, t(request, "api.folder_unblocked"), StatusCode.OK);
    }

    /**
     * Server admins always pass. Otherwise the caller must administer some organization, and the
     * target must exist and belong to an organization the caller administers. For example, an
     * admin of organization A resetting a member of organization B gets false.
     */
    public boolean reset2faAllowed(HttpServletRequest request, HttpServletResponse response) {
        if (hasServerAdminPermission()) {
            return true;
        }
        Account account = getAccount();
        Account accountToReset = getAccount(request);
        // Being admin of any organization is only a pre-check; the permission test below ties the
        // right to the target's own organization.
        if (account.isAdminOfAnyOrganization() && Objects.nonNull(accountToReset)) {
            if (accountToReset.isMemberOfOrganization()) {
                return account.hasPermission(OrganizationAdminPermission.of(accountToReset.getOrganizationOID()));
            }
        }
        return false;
    }

    /**
     * Clears the requested account's two-factor token. The reply is OK whether or not a token
     * existed, so calling it twice is harmless.
     */
    public void reset2fa(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount(request);
        if (Objects.isNull(account)) {
            notFound(request, response, "account");
            return;
        }
        // A blank token counts as none, so nothing is stored in that case and only a log line is
        // written.
        if (StringUtils.isNotBlank(account.getTwoFactorAuthenticationToken())){
            account.setTwoFactorAuthenticationToken(null);
            getDAOProvider().getAccountDAO().store(account);
            logInfo(account.getUsername() + ": MFA token successfully reset for Account.");
        } else {
            logInfo(account.getUsername() + ": No MFA token found for account.");
        }
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Adds all non action/id parameter of the request to a json object and
     * returns it
     *
     * @return the json object with the request parameters
     */
    private JSONObject addRequestParameter(HttpServletRequest request,
                                           Account account) throws JSONException
    {
        // Merges request parameters into the account's existing JSON data, overwriting keys that
        // already exist. Only the first value of a repeated parameter is kept:
        // color=red&color=blue stores "red".
        Map<?, ?> map = request.getParameterMap();
        JSONObject jsonData = account.getJSONObject();
        for (Object key : map.keySet()) {
            // "action" and "id" are skipped in any letter case, so ACTION is ignored as well.
            if ("action".equalsIgnoreCase((String) key)
                || "id".equalsIgnoreCase((String) key))
            {
                continue;
            }
            String[] values = (String[]) map.get(key);
            // Parameters with no values are skipped, which also keeps values[0] from failing.
            if (values.length < 1) {
                continue;
            }
            jsonData.put((String) key, values[0]);
        }
        // The merged object is serialized and stored before returning, so the result matches what
        // was persisted.
        account.setJSONData(jsonData.toString());
        adao.store(account);
        return jsonData;
    }
    /**
     * Removes all non action/id parameter of the request from the json object and
     * returns it
     *
     * @return the json object without the request parameters
     */
    @Deprecated
    private JSONObject removeRequestParameter(HttpServletRequest request,
                                              Account account)
    {
        // Removes every key named by a request parameter, whatever its value; keys the JSON data
        // does not contain are simply absent afterwards.
        Map<?, ?> map = request.getParameterMap();
        JSONObject jsonData = account.getJSONObject();
        for (Object key : map.keySet()) {
            if ("action".equalsIgnoreCase((String) key)
                || "id".equalsIgnoreCase((String) key))
            {
                continue;
            }
            jsonData.remove((String) key);
        }
        account.setJSONData(jsonData.toString());
        adao.store(account);
        return jsonData;
    }

    /**
     * Fills a new account with a username, a server and both dates set to now. It then applies the
     * registration storage and validity settings from the server configuration.
     */
    private void initAccount(String username, Account account, ServerInfo serverInfo) {
        account.setRegisterDate(new Date());
        account.setActivationDate(new Date());
        account.setUsername(username);
        account.setServer(serverInfo);
        // The MB setting becomes bytes below: 100 MB × 1048576 = 104857600 bytes.
        Integer regAccountMaxMB = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.getValueInt(getController());
        Integer regAccountValidDays = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS.getValueInt(getController());
        // 86400000 ms = one day
        Date validUntil = regAccountValidDays > 0 ? new Date(System.currentTimeMillis() + 86400000L * regAccountValidDays) : null;
        account.getOSSubscription().setStorageSize(1048576L * regAccountMaxMB);
        account.getOSSubscription().setValidTill(validUntil);
        account.setAutoRenew(999, null, true);
    }

    /**
     * Only server administrators may scan the federation.
     */
    public boolean findDuplicateAccountsInFederationAllowed(HttpServletRequest request, HttpServletResponse response){
        return hasServerAdminPermission();
    }

    /**
     * Builds a JSON map from each local e-mail address to the web URLs of federation servers that
     * also have an entry for it. Both usernames that are e-mail addresses and every extra account
     * e-mail are checked.
     */
    public void findDuplicateAccountsInFederation(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if(!ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())){
            sendError(request, response, t(request, "api.accounts.federation_not_enabled"));
            return;
        }
        logInfo("AccountsAPI#findDuplicateAccountsInFederation - start");

        FederationDirectory federationDirectory = new FederationDirectory(getController());
        Collection<Account> accounts = getDAOProvider().getAccountDAO().findAllAccounts();
        JSONObject federatedAccounts = new JSONObject();
        // Counts distinct addresses found, not accounts; an account with two duplicated e-mails
        // adds two.
        int numFederationAccountsFound = 0;

        for (Account account : accounts) {
            if (account.isFederatedAccount()) {
                continue; // Don't process Accounts from other federated servers
            }
            try {
                // Usernames that are not e-mail addresses are never looked up; only their extra
                // e-mails are.
                if (MailSender.isEmailAddress(account.getUsername())) {
                    Collection<FederationDirectory.FederatedAccountEntry> federatedAccount = federationDirectory.findEntries(account.getUsername());
                    // The has() test makes each address count once when several local accounts
                    // share it. For usernames, the directory is still queried before this test.
                    if (federatedAccount != null && !federatedAccount.isEmpty() && !federatedAccounts.has(account.getUsername())) {
                        JSONArray ja = new JSONArray();
                        federatedAccount.forEach(it -> ja.put(it.server.getWebUrl()));
                        federatedAccounts.put(account.getUsername(), ja);
                        numFederationAccountsFound++;
                    }
                }
                if(!account.getEmails().isEmpty()) {
                    for( String mailAddress : account.getEmails()){
                            // Here the has() test comes first, so an address already found is not
                            // queried again.
                            if (!federatedAccounts.has(mailAddress)) {
                            Collection<FederationDirectory.FederatedAccountEntry> federatedEmail = federationDirectory.findEntries(mailAddress);
                            if (federatedEmail != null && !federatedEmail.isEmpty()) {
                                JSONArray ja = new JSONArray();
                                federatedEmail.forEach(it -> ja.put(it.server.getWebUrl()));
                                federatedAccounts.put(mailAddress, ja);
                                numFederationAccountsFound++;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSON error aborts the whole scan with a server error; addresses already
                // collected are not sent.
                sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
                return;
            }
        }

        logInfo("AccountsAPI#findDuplicateAccountsInFederation - end. Checked " + accounts.size() +
                " accounts. " + numFederationAccountsFound + " duplicates found in federation.");

        sendJSONObject(request, response, federatedAccounts);
    }

    /**
     * Informs federation about account details change.
     */
    private void sendFederatedAccountDetailsChanged(Account account) {
        // Send account details change if federating account.
        if (account.isFederatedAccount() || !ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())) {
            return; // Nothing to do account is federated or not enabled.
        }
        // A new client is created for each change; nothing here keeps it between calls.
        FederationAccountClient fedAdminClient = new FederationAccountClient(getController());
        fedAdminClient.sendAccountChanged(account);
    }

    /**
     * Always includes identity and organization fields. Notes are added only when the
     * authenticated account manages this account, so a plain user viewing another account never
     * sees them.
     */
    public static JSONObject accountToJSON(Account account, Account authenticatedAccount) throws JSONException {
        JSONObject accountJSON = new JSONObject();
        accountJSON.put("ID", account.getOID());
        accountJSON.put("username", account.getUsername());
        accountJSON.put("title", account.getTitle());
        accountJSON.put("firstname", account.getFirstname());
        accountJSON.put("surname", account.getSurname());
        accountJSON.put("displayName", account.getDisplayName());
        if (ServerAccountService.managesAccount(authenticatedAccount, account)) {
            accountJSON.put("notes", account.getNotes());
        }
        accountJSON.put("organizationID", account.getOrganizationOID());
        return accountJSON;
    }

    /// A group's rank together with the folders it covers.
    private record GroupRank(boolean reachesThisFolder, int folderRank, int nameRank, Collection<FolderInfo> folders) {}

    /**
     * Outcome of applying a permission profile: the {@link StorageLimitException refusal}, if any,
     * and the permissions actually {@link #granted}.
     */
    record AppliedProfile(StorageLimitException refused, List<FolderPermission> granted) {
        /// JSON form: `{"profileFolders":[{folderID, permission}, …]}`.
        JSONObject toJSON() {
            // Each granted permission becomes a folderID and mode-name pair. An empty grant list
            // yields an empty array, and the refusal is never part of this JSON.
            JSONArray profileFolders = new JSONArray();
            for (FolderPermission perm : granted) {
                profileFolders.put(new JSONObject()
                        .put("folderID", perm.getFolder().getId())
                        .put("permission", perm.getMode().name()));
            }
            return new JSONObject().put("profileFolders", profileFolders);
        }
    }
}
