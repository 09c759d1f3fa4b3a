/*
 * Serves the account-related web API, where every GET or POST goes through the inherited
 * callAction dispatcher to a pair of methods: a permission check such as getInfoAllowed and a
 * handler such as getInfo. Many handlers work on a target account, which is the one named by id,
 * username or email parameters, or the caller's own account if none are given. getAll builds an
 * AccountFilterModel from query tokens, the caller's permissions and paging parameters, then
 * renders each matching account as JSON. Filtering by migration status instead scans the DAO in
 * large batches, and then reuses that same model to report the total match count. The constructor
 * registers the more complex operations as separate action objects, sharing one Migrator among the
 * migration-related ones.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.invitation.Migrator;
import de.prinonor.powerfolder.server.invitation.Migrator.MigrationStatus;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.clientserver.ServerAccountService;
import de.prinonor.powerfolder.server.web.api.account.CopyAllAction;
import de.prinonor.powerfolder.server.web.api.account.CreateTokenForAccountAction;
import de.prinonor.powerfolder.server.web.api.account.GrantAction;
import de.prinonor.powerfolder.server.web.api.account.MigrationCopyAction;
import de.prinonor.powerfolder.server.web.api.account.MigrationSetActiveAction;
import de.prinonor.powerfolder.server.web.api.account.RevokeAllAction;
import de.prinonor.powerfolder.server.web.api.account.SaveFoldersToAccountAction;
import de.prinonor.powerfolder.server.web.api.account.SetExpiredAction;
import de.prinonor.powerfolder.server.web.api.account.UnsetExpiredAction;
import de.prinonor.powerfolder.server.web.api.account.UpdateAllAction;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.json.AccountJSONConverter;
import de.prinonor.powerfolder.util.json.LoginHistoryJSONConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountsAPIServlet extends AbstractAPIServlet {
    /**
     * Turns AccountDetails into JSON for the viewing account; getInfo, getAll and getDetails all
     * use it.
     */
    private final AccountJSONConverter converter;
    private final LoginHistoryJSONConverter loginHistoryConverter = new LoginHistoryJSONConverter();
    private static final int MAX_RESULTS_AUTO_COMPLETE_ACCOUNTS = 10;
    /**
     * Works out to 3 × 10 = 30 candidates for the 10 account auto-complete results.
     */
    private static final int ACCOUNT_AUTO_COMPLETE_CANDIDATE_WINDOW = 3 * MAX_RESULTS_AUTO_COMPLETE_ACCOUNTS;
    static final int MAX_RESULTS_AUTO_COMPLETE_GROUPS = 20;

    /**
     * Works out to 5 × 20 = 100 candidates for the 20 group auto-complete results.
     */
    static final int GROUP_AUTO_COMPLETE_CANDIDATE_WINDOW = 5 * MAX_RESULTS_AUTO_COMPLETE_GROUPS;

    static final int TREE_GROUP_ID_PORTION = 500;

    static final String ACCOUNT_ID = "id";
    static final String USERNAME = "username";
    static final String EMAIL = "email";
    static final String DISPLAY_NAME = "displayName";
    static final String OID = "OID";
    static final String IS_GROUP = "isGroup";
    static final String EMAILS = "emails";
    static final String NOTES = "notes";
    static final String BASE_PATH = "basePath";

    static final String SESSION_PURGING_VERSIONS = "powerfolder.purge_versions";
    public static final String TOKEN_PARAM = "token";
    static final String EMAIL_PARAM = "email";

    /* AccountAPI */
    public static final String ACTION_CHANGE_PASSWORD = "changePassword";
    static final String ACTION_CLEAR_ARCHIVE = "clearArchive";
    static final String ACTION_CORRECT_STORAGE_PATH = "correctStoragePath";
    static final String ACTION_DELETE = "delete";
    static final String ACTION_ENCRYPT_FOLDERS = "encryptFolders";
    static final String ACTION_GRANT = "grant";
    static final String ACTION_MERGE = "merge";
    static final String ACTION_REVOKE_ALL = "revokeAll";
    static final String ACTION_SAVE_FOLDERS_TO_ACCOUNT = "saveFoldersToAccount";
    static final String ACTION_SAVE_GROUPS_TO_ACCOUNT = "saveGroupsToAccount";
    static final String ACTION_SAVE_ORGANIZATIONS_TO_ACCOUNT = "saveOrganizationsToAccount";
    static final String ACTION_SET_ACTIVATION_DATE = "setActivationDate";
    static final String ACTION_SET_DETAILS = "setDetails";
    static final String ACTION_SET_EMAILS = "setEmails";
    static final String ACTION_STORE = "store";
    static final String ACTION_SYNC_LDAP = "syncLDAP";
    public static final String ACTION_VERIFY = "verify";
    public static final String ACTION_SETUP_2FA = "setup2fa";
    public static final String ACTION_TOGGLE_2FA = "toggle2fa";

    public static final String ADD_ORGANIZATION_TO_ACCOUNT = "addOrganizationToAccount";
    public static final String UPDATE_ORGANIZATION_FOR_ACCOUNT = "updateOrganizationForAccount";
    public static final String REMOVE_ORGANIZATION_FROM_ACCOUNT = "removeOrganizationFromAccount";
    public static final String SET_JSON = "setJSON";
    public static final String REMOVE_JSON = "removeJSON";
    public static final String GET_FOLDER_PERMISSIONS = "getFolderPermissions";
    public static final String CORRECT_STORAGE_PATHS = "correctStoragePaths";
    public static final String RESTORE_ALL_FOLDERS = "restoreAllFolders";
    public static final String MERGE_ACCOUNT_IN_FEDERATION = "mergeAccountInFederation";
    public static final String BLOCK_FOLDERS = "blockFolders";
    public static final String UNBLOCK_FOLDERS = "unblockFolders";
    public static final String RESET_2_FA = "reset2fa";
    public static final String FIND_DUPLICATE_ACCOUNTS_IN_FEDERATION = "findDuplicateAccountsInFederation";
    public static final String SET_ACTIVATION_DATE_ALL = "setActivationDateAll";
    public static final String IMPORT_ACCOUNT_CSV = "importAccountCSV";

    private AccountDAO adao;
    private SecurityService securityService;

    private final Migrator migrator;

    /**
     * The migrator is kept in a field so that getAll can read migration progress, and the same
     * instance is passed to every migration-aware action registered below.
     */
    public AccountsAPIServlet(Controller controller, Migrator migrator) {
        super(controller);
        this.converter = new AccountJSONConverter(getController());
        this.adao = getDAOProvider().getAccountDAO();
        this.securityService = getService(SecurityService.class);

        this.migrator = migrator;

        addAction(new CopyAllAction(getController(), this.migrator));
        addAction(new GrantAction(getController()));
        addAction(new MigrationCopyAction(getController(), this.migrator));
        addAction(new RevokeAllAction(getController()));
        addAction(new MigrationSetActiveAction(getController(), this.migrator));
        addAction(new UpdateAllAction(getController(), this.migrator));
        addAction(new CreateTokenForAccountAction(getController()));
        addAction(new SetExpiredAction(getController()));
        addAction(new UnsetExpiredAction(getController()));
        addAction(new SaveFoldersToAccountAction(getController()));
    }

    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // GET and POST are treated the same, so each action can be called with either verb.
        callAction(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        callAction(request, response);
    }

    /**
     * Reports whether the request names a target account at all. The id is accepted in four
     * spellings ("id", "ID", "Id", "iD"), the username as "name" or "username", and the emails as
     * multi-valued "emails". A parameter that is present but empty still counts as a search,
     * because only null is checked.
     */
    private boolean hasSearchedForAccount(HttpServletRequest request) {
        String id = request.getParameter(ACCOUNT_ID);
        if (id == null) {
            id = request.getParameter("ID");
        }
        if (id == null) {
            id = request.getParameter("Id");
        }
        if (id == null) {
            id = request.getParameter("iD");
        }
        String username = request.getParameter("name");
        if (username == null) {
            username = request.getParameter(USERNAME);
        }
        String[] emails = request.getParameterValues(EMAILS);
        return (id != null) || (username != null) || (emails != null);
    }

    private Account getRequestedOrOwnAccount(HttpServletRequest request) {
        // With no search parameters this falls back to the logged-in account, so handlers act on
        // the caller by default.
        return hasSearchedForAccount(request) ? getAccount(request) : getAccount();
    }

    /**
     * Shared permission check for getInfo, setDetails and getDetails. It refuses when nobody is
     * logged in or the caller is a federated account. Otherwise it allows the caller's own
     * account, or any account over which ServerAccountService grants the caller admin rights.
     */
    private boolean ownOrAdministeredAccountAllowed(HttpServletRequest request) {
        var currentAccount = this.getAccount();
        if (currentAccount == null || currentAccount.isFederatedAccount()) {
            return false;
        }
        var account = getRequestedOrOwnAccount(request);
        return Objects.equals(currentAccount, account) ||
            ServerAccountService.hasAdminRightsOn(currentAccount, account);
    }

    // Actions:

    public static final String GET_INFO = "getInfo";

    /**
     * Matches a single whitespace character or Unicode separator character.
     */
    private final static Pattern USERNAME_BLANK = Pattern.compile("[\\s\\p{Z}]");

    public boolean getInfoAllowed(HttpServletRequest request,
            HttpServletResponse response) {
        return ownOrAdministeredAccountAllowed(request);
    }

    /**
     * Looks up the target account the same way the permission check did, collects its details and
     * writes them as JSON for the caller. On a JSON failure it first sends a 500 message and then
     * rethrows as IOException, so the error also reaches the servlet container.
     */
    public void getInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        var currentAccount = getAccount();
        var account = getRequestedOrOwnAccount(request);

        if (Objects.isNull(account)) {
            notFound(request, response, "account");
            return;
        }

        logAPI("AccountsAPI#getInfo - called by [Account : %s @ %s], Account : %s",
            currentAccount.getDisplayName(), request.getRemoteAddr(), account);

        AccountDetails accountDetails = collectAccountDetails(account);

        try {
            JSONObject result = converter.write(accountDetails, getAccount());
            this.sendResultSet(request, response, result);
        } catch (JSONException e) {
            logAPI("Cannot write account details for %s", account);
            this.sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
            throw new IOException(e);
        }
    }

    public static final String GET_FOLDERS = "getFolders";

    public static final String ORGANIZATION_ID = "organizationID";

    /**
     * Requires organization admin permission. If that holds, a request with no organizationID, or
     * one from a server admin, passes. Otherwise the caller must administer that particular
     * organization.
     */
    public boolean getAllAllowed(HttpServletRequest request, HttpServletResponse response) {
        if (!hasOrganizationAdminPermission()) {
            return false;
        }
        String organizationId = request.getParameter(ORGANIZATION_ID);
        if (StringUtils.isBlank(organizationId) || hasServerAdminPermission()) {
            return true;
        }
        return getAccount().hasPermission(OrganizationAdminPermission.of(organizationId));
    }

    static final String NEW_ORG_ID = "new";

    static final String QUERY = "query";
    static final String PERMISSION = "permission";
    static final String ACCOUNT_MERGE_COULD_NOT_FIND_INFORMATION_VERIFICATION = "account.merge.could_not_find_information_verification";
    static final String API_FOLDER_NOT_FOUND = "api.folder_not_found";

    /**
     * Lists accounts page by page. The filter is built in four steps: query tokens,
     * permission-based scope, permission filter, then page size and number. The caller's scope
     * limits which accounts can appear at all.
     */
    public void getAll(HttpServletRequest req, HttpServletResponse res) throws IOException {
        final var accountFilterModel = new AccountFilterModel();

        var account = getAccount();

        String query = req.getParameter(QUERY);

        if (StringUtils.isNotBlank(query)) {

            // The special tokens are removed before the rest of the query is parsed. For example,
            // "expired:true bob" becomes "bob", with expiredOnly set.
            if (query.contains("notactivated:true")) {
                query = query.replace("notactivated:true", "").trim();
                accountFilterModel.setActivatedOnly(false);
            }

            if (query.contains("expired:true")) {
                query = query.replace("expired:true", "").trim();
                accountFilterModel.setExpiredOnly(true);
            }

            accountFilterModel.applyFromQuery(query);
        }

        String organizationID = req.getParameter(ORGANIZATION_ID);
        boolean isOrganizationFilter = StringUtils.isNotBlank(organizationID);
        // A non-admin caller who gives organizationID is limited to that organization, which
        // getAllAllowed has already checked. Without it, the scope comes from the caller's
        // permissions: an organization-create permission marks the filter as reseller with an
        // empty member OID, and each organization-admin permission adds its organization.
        if (!account.hasPermission(AdminPermission.INSTANCE)) {
            if (isOrganizationFilter) {
                // Filter all users for organization
                accountFilterModel.setMemberOfOrganizationOID(organizationID);
            } else {
                // Filter all users for organizations I am member of
                for (Permission permission : account.getPermissions()) {
                    if (permission instanceof OrganizationCreatePermission) {
                        accountFilterModel.setReseller(true);
                        accountFilterModel.setMemberOfOrganizationOID("");
                    } else if (permission instanceof OrganizationAdminPermission o) {
                        accountFilterModel.addAdminOfOrganizationOIDs(o.getOrganizationOID());
                    }
                }
            }

        } else { // we are admin
            if (StringUtils.isNotBlank(organizationID)) {
                accountFilterModel.setMemberOfOrganizationOID(organizationID);
            }
        }

        var filterByPermissions = req.getParameterValues(PERMISSION);
        // If no "permission" values are sent, a single-element array is passed instead. It holds
        // the "filterByPermission" value, or null when that is blank.
        if (filterByPermissions == null || filterByPermissions.length <= 0) {
            filterByPermissions = new String[1];
            var permission = req.getParameter("filterByPermission");
            if (StringUtils.isNotBlank(permission)) {
                filterByPermissions[0] = permission;
            }
        }

        accountFilterModel.setFilterByPermission(filterByPermissions);

        int pageSize;
        try {
            String pageSizeParam = req.getParameter("size");
            // A missing or non-numeric "size" makes Integer.valueOf throw NumberFormatException,
            // so the page size falls back to 50. In the same way, "page" falls back to 1.
            pageSize = Integer.valueOf(pageSizeParam);
        } catch (NumberFormatException ignore) {
            pageSize = 50;
        }

        accountFilterModel.setMaxResults(pageSize);

        int pageNumber;
        try {
            String pageNumberParam = req.getParameter("page");
            pageNumber = Integer.valueOf(pageNumberParam);
        } catch (NumberFormatException ignore) {
            pageNumber = 1;
        }
        accountFilterModel.setPageNumber(pageNumber);

        log().log(Level.INFO,
                String.format("AccountsAPI#getAll - called by [Account: %s @ %s]",
                        account.getUsername(), req.getRemoteAddr()));

        String migrationStatus = req.getParameter("migrationStatus");

        List<Account> entries;
        if (StringUtils.isNotBlank(migrationStatus)) {
            // The migration status cannot be filtered in the DAO query, so this path pages through
            // the DAO itself. It leaves the total match count in the model's maxResults.
            entries = getAccountsFilteredByMigrationStatus(accountFilterModel, migrationStatus);
        } else {
            entries = getDAOProvider().getAccountDAO().findByFilter(accountFilterModel);
        }

        final var byFilter = entries;
        boolean serverAdmin = account.hasPermission(AdminPermission.INSTANCE);

        try {
            JSONArray list = new JSONArray();
            for (Account f : byFilter) {
                boolean isAdmin = f.hasPermission(AdminPermission.INSTANCE);

                // Server admin accounts are hidden from callers who are not server admins, which
                // leaves such a page shorter than pageSize.
                if (isAdmin && !serverAdmin) {
                    continue;
                }

                var accountDetails = collectAccountDetails(f);

                JSONObject convert = converter.write(accountDetails, getAccount());

                boolean isOrgCreator = f.hasPermission(OrganizationCreatePermission.INSTANCE);
                var restrictOrganizationAdmin = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT.getValueBoolean(getController());
                convert.put("isOrgCreator", isOrgCreator);
                convert.put("isAdmin", isAdmin);
                // isRestrictedOrgAdmin depends on the calling account being an admin of any
                // organization, while isReseller depends on the listed account holding the create
                // permission. Both are suppressed for listed accounts that are server admins.
                convert.put("isRestrictedOrgAdmin", account.isAdminOfAnyOrganization() && restrictOrganizationAdmin && !isAdmin);
                convert.put("isReseller", isOrgCreator && restrictOrganizationAdmin && !isAdmin);
                convert.put("isProxy", f.isFederatedAccount());
                convert.put("authType", f.getAuthType());
                // Migration fields are added only for server admin callers, and only when the
                // account has a known status and migration is enabled.
                if (account.hasPermission(AdminPermission.INSTANCE)) {
                    MigrationStatus status = Migrator.statusOf(f);
                    if (status != MigrationStatus.UNKNOWN && migrator.isMigrationEnabled()) {
                        convert.put("migrationPercentage", migrator.getMigrationPercentage(f));
                        convert.put("migrationStatus", status.name());
                    }
                }

                list.put(convert);
            }

            // Rounds up by integer division. After the migration path, maxResults holds the total
            // number of matches, so for example 120 matches with pageSize 50 gives (120 + 49) / 50
            // = 3 pages.
            int totalPages = (accountFilterModel.getMaxResults() + pageSize - 1) / pageSize;
            sendResultSetWithPageable(req, res, list, pageNumber, totalPages, pageSize, accountFilterModel.getMaxResults());

        } catch (JSONException e) {
            sendMessageWithStatus(req, res, t(req, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }

    }

    /**
     * Collects one page of accounts with the requested migration status. It reads every DAO batch,
     * even after the page is full, so that matchCount ends up as the total. The DAO paging
     * temporarily overwrites the model's page number and size, and the finally block restores
     * them.
     */
    private List<Account> getAccountsFilteredByMigrationStatus(AccountFilterModel accountFilterModel, String migrationStatus) {
        var status = parseMigrationStatusFilter(migrationStatus);
        int maxResults = accountFilterModel.getMaxResults();
        int pageNumber = accountFilterModel.getPageNumber();
        // Example: with maxResults 50 and page 3, dbPageSize = max(200, 100) = 200 and skipMatches
        // = 100, so matches number 100 to 149 (counting from zero) fill the page.
        int dbPageSize = Math.max(maxResults * 4, 100);
        int skipMatches = Math.max(0, (pageNumber - 1) * maxResults);
        var accountDAO = getDAOProvider().getAccountDAO();
        var page = new ArrayList<Account>(maxResults);
        int matchCount = 0;
        int originalPage = accountFilterModel.getPageNumber();

        try {
            int dbPage = 1;
            List<Account> batch;
            do {
                accountFilterModel.setMaxResults(dbPageSize);
                accountFilterModel.setPageNumber(dbPage++);
                batch = accountDAO.findByFilter(accountFilterModel);
                if (batch.isEmpty()) {
                    break;
                }
                for (var acc : batch) {
                    if (matchesMigrationStatus(acc, status)) {
                        // Accounts are added only after the earlier pages' matches have been
                        // skipped and while the page has room. Every match is still counted.
                        if (matchCount >= skipMatches && page.size() < maxResults) {
                            page.add(acc);
                        }
                        matchCount++;
                    }
                }
            } while (batch.size() >= dbPageSize);
        } finally {
            // Restore the page and report the total number of matches
            accountFilterModel.setPageNumber(originalPage);
            // The model now reports the total match count rather than a page size, and getAll
            // relies on this to compute totalPages.
            accountFilterModel.setMaxResults(matchCount);
        }

        return page;
    }

    /**
     * A filter starting with "-" selects PLACEHOLDER, because no constant name begins with "-".
     * Any other filter picks the first constant, in declaration order, whose name starts with the
     * upper-cased filter. For example, "unk" selects UNKNOWN unless an earlier constant also
     * starts with "UNK". With no match the result is null.
     */
    private static MigrationStatus parseMigrationStatusFilter(String filter) {
        MigrationStatus status = null;
        if (filter.startsWith("-")) {
            status = MigrationStatus.PLACEHOLDER;
        }
        for (var s : MigrationStatus.values()) {
            if (s.name().startsWith(filter.toUpperCase())) {
                status = s;
                break;
            }
        }
        return status;
    }

    private static boolean matchesMigrationStatus(Account acc, MigrationStatus targetStatus) {
        // Accounts that belong to any organization never match, whatever their migration status.
        if (acc.isMemberOfOrganization()) {
            return false;
        }
        return Migrator.statusOf(acc) == targetStatus;
    }

    static final String ACCOUNT_TITLE = "accountTitle";

    static final String ACCOUNT_FIRST_NAME = "accountFirstName";

    static final String ACCOUNT_LAST_NAME = "accountLastName";

    static final String ACCOUNT_PHONE = "accountPhone";

    static final String LANGUAGE = "language";

    static final String ETH_ADDRESS = "ethAddress";

    static final String ADDRESS = "address";

    static final String ADDRESS_DEPARTMENT = "addressDepartment";

    static final String ADDRESS_STREET = "addressStreet";

    static final String ADDRESS_POSTAL_CODE = "addressPostalCode";

    static final String ADDRESS_LOCATION = "addressLocation";

    public boolean setDetailsAllowed(HttpServletRequest request,
            HttpServletResponse response) {
        return ownOrAdministeredAccountAllowed(request);
    }

    /**
     * Applies only the fields present in the request, each from its first value. A field that is
     * present but empty sets an empty value, while address fields follow the blank-removal rule in
     * applyAddressField. The account is stored before the success message is sent. The federation
     * notification and tracking run after the response has been written.
     */
    public void setDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        var currentAccount = getAccount();

        logInfo("AccountsAPI#setDetails - called by [Account : " + currentAccount.getDisplayName() + " @ " + request.getRemoteAddr() + "]");

        var account = getRequestedOrOwnAccount(request);

        if (Objects.isNull(account)) {
            notFound(request, response, "account");
            return;
        }
        var parameterMap = request.getParameterMap();
        if (parameterMap.containsKey(ACCOUNT_TITLE)) {
            account.setTitle(parameterMap.get(ACCOUNT_TITLE)[0]);
        }
        if (parameterMap.containsKey(ACCOUNT_FIRST_NAME)) {
            account.setFirstname(parameterMap.get(ACCOUNT_FIRST_NAME)[0]);
        }
        if (parameterMap.containsKey(ACCOUNT_LAST_NAME)) {
            account.setSurname(parameterMap.get(ACCOUNT_LAST_NAME)[0]);
        }
        if (parameterMap.containsKey(ACCOUNT_PHONE)) {
            account.setTelephone(parameterMap.get(ACCOUNT_PHONE)[0]);
        }
        if (parameterMap.containsKey(LANGUAGE)) {
            account.setLanguage(parameterMap.get(LANGUAGE)[0]);
        }
        if (parameterMap.containsKey(ETH_ADDRESS)) {
            account.setETHAddress(parameterMap.get(ETH_ADDRESS)[0]);
        }
        // This runs before store so that address changes are saved in the same write as the other
        // fields.
        updateAddressDetails(account, parameterMap);

        getDAOProvider().getAccountDAO().store(account);
        this.sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);

        sendFederatedAccountDetailsChanged(account);
        AmplitudeTracker.getInstance().track(this.getAccount(), "account_setdetails");
    }

    /**
     * Merges address parameters into the "address" object of the account's JSON, creating that
     * object when it is missing. Nothing is read or written unless at least one address key is
     * present. A JSONException is only logged, so the remaining details are still stored by
     * setDetails.
     */
    private void updateAddressDetails(Account account, Map<String, String[]> parameterMap) {
        boolean hasAddressChanges = parameterMap.containsKey(ADDRESS_DEPARTMENT)
            || parameterMap.containsKey(ADDRESS_STREET)
            || parameterMap.containsKey(ADDRESS_POSTAL_CODE)
            || parameterMap.containsKey(ADDRESS_LOCATION);

        if (!hasAddressChanges) {
            return;
        }

        try {
            var accountJson = account.getJSONObject();
            JSONObject address = accountJson.optJSONObject(ADDRESS);
            if (address == null) {
                address = new JSONObject();
            }

            applyAddressField(address, parameterMap, ADDRESS_DEPARTMENT, "department");
            applyAddressField(address, parameterMap, ADDRESS_STREET, "street");
            applyAddressField(address, parameterMap, ADDRESS_POSTAL_CODE, "postalCode");
            applyAddressField(address, parameterMap, ADDRESS_LOCATION, "location");

            accountJson.put(ADDRESS, address);
            // The modified JSON is written back explicitly so the account holds the updated
            // address.
            account.setJSONObject(accountJson);
        } catch (JSONException e) {
            logWarning("Failed to update address for " + account.getUsername(), e);
        }
    }

    private static void applyAddressField(JSONObject address, Map<String, String[]> parameterMap,
                                          String parameterKey, String jsonKey) throws JSONException {
        if (!parameterMap.containsKey(parameterKey)) {
            return;
        }
        String value = parameterMap.get(parameterKey)[0];
        // A blank value removes the key, so clearing a form field deletes it from the stored
        // address. Non-blank values are trimmed, so " Main St " is saved as "Main St".
        if (StringUtils.isBlank(value)) {
            address.remove(jsonKey);
        } else {
            address.put(jsonKey, value.trim());
        }
    }

    public static final String GET_DETAILS = "getDetails";

    public static final String GET_DEVICE_LIST = "getDeviceList";

    public static final String GET_EMAILS = "getEmails";

    public static final String GET_GROUPS = "getGroups";

    public static final String GET_ORGANIZATIONS = "getOrganizations";

    public static final String FIND_ACCOUNTS_AND_GROUPS = "findAccountsAndGroups";

    public static final String GET_ALL = "getAll";

    public static final String GET_ACCOUNTS = "getAccounts";

    public static final String UPDATE_ALL = "updateAll";

    public static final String CLOSE_CONFIRMATION_TOKEN = "closeAccountConfirmToken";

    public boolean getDetailsAllowed(HttpServletRequest request,
            HttpServletResponse response) {
        return ownOrAdministeredAccountAllowed(request);
    }

    /**
     * Gives the same result as getInfo for the same target account, but a JSON failure here only
     * sends a 500 message and is not rethrown.
     */
    public void getDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account;
        JSONObject list;
        try {
            account = getRequestedOrOwnAccount(request);

            if (Objects.isNull(account)) {
                notFound(request, response, "account");
                return;
            }

            AccountDetails accountDetails = collectAccountDetails(account);

            list = converter.write(accountDetails, getAccount());

            this.sendResultSet(request, response, list);
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }
}
