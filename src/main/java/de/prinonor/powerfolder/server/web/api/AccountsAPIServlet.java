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
 *
 * Serves account self-service API calls: reading and replacing an account's email addresses,
 * completing email-verification links, and listing the devices and sessions tied to an account.
 * Each public action has a matching *Allowed check that gates it. The verify flow runs getToken,
 * then getAccount, then getVerificationInformation, then verifyMerge or verifyAddEmail. Every
 * helper writes the response itself on a refusal and returns null, so the caller only has to stop.
 * Token state lives in two places, the token DAO and the "token_info" array inside the account's
 * JSON, and cleanupToken keeps the two in step. getDeviceList merges server tokens, login history,
 * the live request and P2P devices into one JSON array.
 *
 * Serves account-related API requests: listing an account's groups and organizations as JSON,
 * admin maintenance jobs on one account's folders, archives, LDAP data and federation state,
 * setting activation dates, and importing accounts from uploaded CSV files. Most operations have a
 * boolean ...Allowed method that checks the caller's rights from the same request. The caller is
 * taken from getAccount(), and the account acted on from getAccount(req) or
 * getRequestedOrOwnAccount(req). Answers go through inherited helpers with texts translated by
 * t(req, key), and failed CSV imports are answered with a downloadable CSV error report.
 *
 * Serves the account endpoints of the web API: a caller changing their own password, the
 * permission check that gates account create/update, and the create/update itself. `storeAllowed`
 * is the gate for `store`. `store` reads request parameters, validates them and creates or edits
 * the target account. It then persists it through `adao`, reloads it and applies the configuration
 * profile via `applyProfile`. After that it logs out sessions on a password change and answers the
 * request. Mail, federation notice, reindexing and tracking follow the answer. `adao` is shared by
 * `store` and `applyProfile`, so it must be set before either runs.
 *
 * Serves account administration calls over the web API: blocking and unblocking the folders an
 * account owns, clearing an account's two-factor token, and scanning the federation for other
 * servers that know the same e-mail addresses. Each public action reads its target account from
 * the request and answers through the base servlet's send helpers. Methods ending in "Allowed"
 * return the permission decision for the action of the matching name. Static and private helpers
 * turn accounts and applied permission profiles into JSON. They also merge request parameters into
 * an account's stored JSON data.
 */
package de.prinonor.powerfolder.server.web.api;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;
import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.clientserver.UpdateEmailResponse;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.Config;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.LoginHistory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.account.AccountContextRunnable;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.account.auth.LdapAccountSync;
import de.prinonor.powerfolder.server.accounts.AccountReindexer;
import de.prinonor.powerfolder.server.accounts.FederationAccountMerger;
import de.prinonor.powerfolder.server.accounts.OrganizationReindexer;
import de.prinonor.powerfolder.server.archive.ArchiveManager;
import de.prinonor.powerfolder.server.clientserver.ServerAccountService;
import de.prinonor.powerfolder.server.clientserver.ServerSecurityService;
import de.prinonor.powerfolder.server.db.FolderSettingsDAO;
import de.prinonor.powerfolder.server.db.LoginHistoryDAO;
import de.prinonor.powerfolder.server.db.NameMatcher;
import de.prinonor.powerfolder.server.db.OrganizationDAO;
import de.prinonor.powerfolder.server.federation.FederationAccountClient;
import de.prinonor.powerfolder.server.federation.FederationDirectory;
import de.prinonor.powerfolder.server.invitation.Migrator;
import de.prinonor.powerfolder.server.invitation.Migrator.MigrationStatus;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.invitation.limit.OrganizationMaxUsersException;
import de.prinonor.powerfolder.server.invitation.limit.StorageLimitException;
import de.prinonor.powerfolder.server.util.AddressParser;
import de.prinonor.powerfolder.server.util.GeoIpLocation;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.account.TotpUtils;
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
import de.prinonor.powerfolder.server.web.auth.AuthFilter;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.server.web.core.AccountFilterFactory;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.json.AccountJSONConverter;
import de.prinonor.powerfolder.util.json.GroupJSONConverter;
import de.prinonor.powerfolder.util.json.LoginHistoryJSONConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * Servlet like API for interaction with accounts
 */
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

    /**
     * Account DAO used by the verification helpers for lookups by OID or login token and for
     * storing accounts; setEmailsAsAdmin goes through getDAOProvider() instead.
     * <p>
     * Account DAO used by `store` for username lookups, persisting and reloading the target, and
     * by `applyProfile` as the store callback for auto-configuration.
     * <p>
     * Account store used by the request-parameter helpers to persist the account after its JSON
     * data changes.
     */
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
                    MigrationStatus status = Migrator.getStatus(f);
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
        return Migrator.getStatus(acc) == targetStatus;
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

    // -- Emails --------------------------------------------------------------

    public boolean setEmailsAllowed(HttpServletRequest request, HttpServletResponse response) {
        if (!ownOrAdministeredAccountAllowed(request)) {
            return false;
        }
        Account executingAccount = getAccount();
        if (!executingAccount.hasPermission(AdminPermission.INSTANCE)) {
            return true;
        }
        return allowsOwnCredential(request, executingAccount, getRequestedOrOwnAccount(request), "emails", "setEmails");
    }

    public void setEmails(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // The target is either the account named in the request or the caller's own; a null result
        // means the named account does not exist, so the response is 404.
        Account account = getRequestedOrOwnAccount(request);
        if (Objects.isNull(account)) {
            notFound(request, response, "account");
            return;
        }
        // The parameter uses the bracketed array name; it is null when no emails[] value is sent.
        String[] emails = request.getParameterValues("emails[]");

        // Admins overwrite the list directly, while other callers go through the account service,
        // which decides the status and response body.
        if (getAccount().hasPermission(AdminPermission.INSTANCE)) {
            setEmailsAsAdmin(request, response, account, emails);
        } else {
            setEmailsAsUser(request, response, account, emails);
        }

        logAPI("AccountsAPI#setEmails - called by [Account : %s @ %s]",
                getAccount().getDisplayName(), request.getRemoteAddr());
    }

    /**
     * The HTTP status comes from the service response. NO_CONTENT sends no body; OK, ACCEPTED and
     * FORBIDDEN send the resulting email set and an optional type. Any other status sends an empty
     * JSON object.
     */
    private void setEmailsAsUser(@NotNull HttpServletRequest request,
            @NotNull HttpServletResponse response, @NotNull Account account,
            @Nullable String[] emails) throws IOException {
        UpdateEmailResponse updateEmailResponse = getService(
                AccountService.class).updateEmails(account, emails);
        JSONObject jsonObject = new JSONObject();
        switch (updateEmailResponse.getStatus()) {
            case NO_CONTENT:
                // A null object tells sendJSONObject to send no JSON body alongside the 204
                // status.
                jsonObject = null;
                break;
            case OK:
            case ACCEPTED:
            case FORBIDDEN: {
                addEmailsToJSONObject(updateEmailResponse.getEmails(),
                        jsonObject, updateEmailResponse.getType());
                break;
            }
        }
        sendJSONObject(request, response, jsonObject, updateEmailResponse
                .getStatus().getCode());
    }

    /**
     * Always writes an "emails" array, which is empty when the set is null. A "type" key is added
     * only when type is non-null.
     */
    private void addEmailsToJSONObject(@Nullable Set<String> emails,
            @NotNull JSONObject jsonObject, @Nullable String type) {
        JSONArray emailRes = new JSONArray();
        if (null != emails) {
            for (String mail : emails) {
                emailRes.put(mail);
            }
        }
        try {
            jsonObject.put("emails", emailRes);
            if (null != type) {
                jsonObject.put("type", type);
            }
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * Replaces rather than merges: all existing emails are cleared first, so a null or empty
     * emails[] leaves the account with no addresses.
     */
    private void setEmailsAsAdmin(@NotNull HttpServletRequest request,
            @NotNull HttpServletResponse response, @NotNull Account account,
            @Nullable String[] emails) throws IOException {
        account.clearEmails();
        if (null != emails) {
            // Add the new ones
            for (String email : emails) {
                account.addEmail(email);
            }
        }
        // The store comes before the success message, so a store failure propagates instead of
        // reporting "api.data_updated".
        getDAOProvider().getAccountDAO().store(account);
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    public boolean getEmailsAllowed(HttpServletRequest request, HttpServletResponse response) {
        return ownOrAdministeredAccountAllowed(request);
    }

    /**
     * Lists every email of the target account as a plain JSON array of strings. The list is in the
     * order account.getEmails() returns.
     */
    public void getEmails(HttpServletRequest request,
                                   HttpServletResponse response) throws IOException {
        Account executingAccount = getAccount();
        Account account = getRequestedOrOwnAccount(request);

        if (Objects.isNull(account)) {
            notFound(request, response, "account");
            return;
        }

        logAPI("AccountsAPI#getEmails - called by [Account : %s @ %s] Account : %s"
                , executingAccount.getDisplayName(), request.getRemoteAddr()
                , account);

        JSONArray resultArray = new JSONArray();
        for (String email : account.getEmails()) {
            resultArray.put(email);
        }
        sendResultSet(request, response, resultArray);
    }

    // ------------------------------------------------------------------------

    public boolean verifyAllowed(HttpServletRequest request, HttpServletResponse response) {
        Account account = getAccount();
        if (Objects.nonNull(account) && account.isFederatedAccount()) {
            return false;
        }
        return Objects.nonNull(getAccount());
    }

    /**
     * Each step below returns null after it has already sent a refusal response, and in most cases
     * after it has deleted the token. The order matters: the token must be authentic before its
     * account is loaded, and the account must match the caller before its stored token info is
     * read.
     */
    public void verify(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Token token = getToken(request, response, account);
        if (token == null) {
            return;
        }

        Account accountForVerify = getAccount(
                request, response, account, token);
        if (accountForVerify == null) {
            return;
        }

        logFine("Checking the token information on the account");

        JSONObject tokenInfo = getVerificationInformation(
                request, response, account, token);
        if (tokenInfo == null) {
            return;
        }

        // optString returns an empty string when "type" is missing, so a missing type lands in the
        // final else branch.
        String type = tokenInfo.optString("type");
        if ("merge".equalsIgnoreCase(type)) {
            logFine("Merge token found");

            verifyMerge(request, response, accountForVerify, token, tokenInfo);
        } else if ("addEmail".equalsIgnoreCase(type)) {
            logFine("Add-Email token found");
            verifyAddEmail(request, response, token, accountForVerify, tokenInfo);
        } else {
            // Browser requests get the redirect-style result with 404, while API requests get a
            // plain error.
            if (!ServletUtils.isApiRequest(request)) {
                sendVerifyResult(request, response, t(request,
                        "account.merge.could_not_find_information_verification", "type"), StatusCode.NOT_FOUND);
            } else {
                sendError(request, response, t(request,
                        "account.merge.could_not_find_information_verification", "type"));
            }
        }
    }

    /**
     * Browser requests cannot show a JSON reply. The message and a success flag are put in the
     * session and the client is redirected to /verify_email, with the flag true only for OK. API
     * requests get the message together with the status code.
     */
    private void sendVerifyResult(HttpServletRequest request, HttpServletResponse response,
                                  String msg, StatusCode code) throws IOException {
        if (!ServletUtils.isApiRequest(request)) {
            HttpSession session = request.getSession();

            session.setAttribute("verifyEmail.message", msg);
            session.setAttribute("verifyEmail.successful", StatusCode.OK.equals(code));

            response.sendRedirect("/verify_email");
        } else {
            sendMessageWithStatus(request, response, msg, code);
        }
    }

    /**
     * Finds the entry in the account's "token_info" array whose "token" equals the token ID.
     * Entries that are not JSON objects are skipped. The caller passes the logged-in account,
     * which getAccount has already confirmed equals the verification account. When there is no
     * array or no match, the token is cleaned up and 404 is sent.
     */
    @Nullable
    private JSONObject getVerificationInformation(HttpServletRequest request, HttpServletResponse response,
                                                  Account accountForVerify, Token token) throws IOException {

        JSONArray tokenInfos = accountForVerify.getJSONObject().optJSONArray("token_info");
        if (tokenInfos == null) {
            sendVerifyResult(request, response, t(request,
                    "account.merge.no_information_stored", accountForVerify.getUsername()), StatusCode.NOT_FOUND);
            cleanupToken(accountForVerify, token);
            return null;
        } else {
            for (int i = 0; i < tokenInfos.length(); i++) {
                JSONObject jsonObject;
                try {
                    jsonObject = tokenInfos.getJSONObject(i);
                } catch (JSONException e) {
                    continue;
                }
                String storedToken = jsonObject.optString("token");
                logFine("Comparing stored and passed token information");
                if (token.getId().equals(storedToken)) {
                    return jsonObject;
                }
            }
            sendVerifyResult(request, response, t(request,
                    "account.merge.no_information_stored", accountForVerify.getUsername()), StatusCode.NOT_FOUND);
            cleanupToken(accountForVerify, token);
            return null;
        }
    }

    /**
     * Loads the account the token was issued for and checks it against the logged-in account. The
     * checks run in this order: the account exists, the token is not expired (410 GONE), and the
     * account is the caller's own (406). The token is discarded on each failure, so one failed
     * attempt consumes it.
     */
    @Nullable
    private Account getAccount(HttpServletRequest request, HttpServletResponse response,
                               Account account, Token token) throws IOException {
        logFine("Searching for merge initiator");

        Account accountForVerify = adao.findByOid(token.getVerificationAccountOID());
        if (accountForVerify == null) {
            // cleanupToken needs an account to strip token_info from, so when none exists only the
            // token record is deleted.
            getDAOProvider().getTokenDAO().delete(token);
            sendVerifyResult(request, response, t(request,
                    "account.merge.could_not_find_information_verification", "token"), StatusCode.NOT_FOUND);
            return null;
        } else {
            if (token.isExpired()) {
                cleanupToken(accountForVerify, token);
                sendVerifyResult(request, response, t(request,
                        "account.merge.token_expired"), StatusCode.GONE);
                return null;
            }
            logFine("Compare initiator and currently logged in account");
            if (!account.equals(accountForVerify)) {
                cleanupToken(accountForVerify, token);
                sendVerifyResult(request, response, t(request,
                        "account.no_email_add_for_others"), StatusCode.NOT_ACCEPTABLE);
                return null;
            }
            return accountForVerify;
        }
    }

    /**
     * Both the "token" and "email" parameters are required, even though only the token is checked
     * here; verifyMerge and verifyAddEmail read the email later.
     */
    @Nullable
    private Token getToken(HttpServletRequest request, HttpServletResponse response,
                           @NotNull Account account) throws IOException {
        String tokenId = request.getParameter("token");
        String email = request.getParameter("email");
        if (StringUtils.isBlank(tokenId) || StringUtils.isBlank(email)) {
            sendVerifyResult(request, response, t(request,
                    "account.no_information_passed"), StatusCode.BAD_REQUEST);
            return null;
        }
        // Token.extractId reduces the passed value to the plain ID used for the DAO lookup, while
        // the full value is kept for the secret checks below.
        String plainTokenId = Token.extractId(tokenId);
        Token token = StringUtils.isBlank(plainTokenId) ? null : getDAOProvider().getTokenDAO()
                .getById(plainTokenId);
        // The token is rejected if it is unknown, has no verification account, or fails its secret
        // check. Expired tokens are checked with matches() instead of validateCached(), so a
        // genuine but expired token still gets through here and getAccount can answer 410 rather
        // than 404.
        if (token == null || token.getVerificationAccountOID() == null ||
                (token.isExpired() ? !token.matches(tokenId) : !token.validateCached(tokenId))) {
            // Only the plain ID is logged, never the full parameter value.
            logWarning("" + account + ": Verification refused. Unknown or wrong token " + plainTokenId);
            sendVerifyResult(request, response, t(request,
                    "account.merge.could_not_find_information_verification", "token"), StatusCode.NOT_FOUND);
            return null;
        }
        return token;
    }

    /**
     * On success the account named in the token info is merged into the caller's verified account.
     * The token is cleaned up on every path, whether the merge succeeds, fails, or
     * getAccountForMerge refuses it.
     */
    private void verifyMerge(HttpServletRequest request, HttpServletResponse response,
                             @NotNull Account accountForVerify, @NotNull Token token, @NotNull JSONObject jsonObject)
            throws IOException {
        Account accountToStore = getAccountForMerge(request, response, jsonObject);
        if (null == accountToStore) {
            cleanupToken(accountForVerify, token);
            return;
        }
        logInfo("AccountsAPI#verifyMerge - " + accountForVerify + ": "
                + "Merging account " + accountToStore + " into it, verified from " + request.getRemoteAddr());
        // The raw token parameter is passed on as well; mergeVerifiedAccount's boolean result
        // decides between 200 and 403.
        boolean success = ((ServerAccountService) getService(AccountService.class))
                .mergeVerifiedAccount(accountForVerify, accountToStore, request.getParameter("token"));
        cleanupToken(accountForVerify, token);
        if (!success) {
            // Each side is labelled by its authentication source, and LDAP wins over Shibboleth
            // when both report true. For example, merging an LDAP account into a database account
            // yields the message arguments ("LDAP", "Database") and status 403.
            String accAuthBy = "Database";
            if (accountForVerify.authByLDAP()) {
                accAuthBy = "LDAP";
            } else if (accountForVerify.authByShibboleth()) {
                accAuthBy = "Shibboleth";
            }
            String accToMerge = "Database";
            if (accountToStore.authByLDAP()) {
                accToMerge = "LDAP";
            } else if (accountToStore.authByShibboleth()) {
                accToMerge = "Shibboleth";
            }
            sendVerifyResult(request, response, t(request,
                    "admin.account.merge.not_allowed", accToMerge, accAuthBy), StatusCode.FORBIDDEN);
            return;
        }
        sendVerifyResult(request, response, t(request, "account.merge.success"), StatusCode.OK);
    }

    /**
     * Merging must be enabled in the server configuration before any token data is used. The
     * account OID comes from the token info's "account" key. The email parameter must then be that
     * account's username or one of its emails, so a link cannot merge an account other than the
     * one it was sent for.
     */
    @Nullable
    private Account getAccountForMerge(HttpServletRequest request, HttpServletResponse response,
                                       @NotNull JSONObject jsonObject) throws IOException {
        String email = request.getParameter("email");
        if (!ConfigurationServerEntry.MERGE_ACCOUNTS_ENABLED
                .getValueBoolean(getController())) {
            sendVerifyResult(request, response, t(request,
                    "account.merge.not_allowed"), StatusCode.FORBIDDEN);
            return null;
        }

        String accountId = jsonObject.optString("account");
        if (StringUtils.isBlank(accountId)) {
            sendVerifyResult(request, response, t(request,
                    "account.merge.could_not_find_information_verification", "account")
                    , StatusCode.NOT_FOUND);
            return null;
        }

        Account account = adao.findByOid(accountId);
        if (account == null) {
            // The account of the link is gone: answered, not an empty 200.
            sendVerifyResult(request, response, t(request,
                    "account.merge.could_not_find_information_verification", "account")
                    , StatusCode.NOT_FOUND);
            return null;
        }

        logFine("Check if email from URI belongs to account id stored in JSON");
        if (account != null && !account.getUsername().equals(email)
                && !account.getEmails().contains(email)) {
            sendVerifyResult(request, response, t(request,
                    "account.merge.information_mismatch"), StatusCode.NOT_ACCEPTABLE);
            return null;
        }
        return account;
    }

    private void verifyAddEmail(HttpServletRequest request, HttpServletResponse response,
                                Token token, Account accountForVerify, JSONObject jsonObject)
            throws IOException {
        String email = request.getParameter("email");
        String accountId = jsonObject.optString("account");
        if (StringUtils.isBlank(accountId)) {
            sendVerifyResult(request, response, t(request,
                    "account.merge.could_not_find_information_verification", "account")
                    , StatusCode.NOT_FOUND);
            cleanupToken(accountForVerify, token);
            return;
        }
        if (!accountId.equalsIgnoreCase(email)) {
            sendVerifyResult(request, response, t(request,
                    "account.merge.information_mismatch"), StatusCode.NOT_ACCEPTABLE);
            cleanupToken(accountForVerify, token);
            return;
        }
        // Any existing account that can already log in with this address blocks the add with 409,
        // so one address never belongs to two accounts.
        Account containingAccount = adao.findByLogin(accountId);
        if (containingAccount != null) {
            sendVerifyResult(request, response, t(request,
                    "account.account_allready_exists", accountId), StatusCode.CONFLICT);
            cleanupToken(accountForVerify, token);
            return;
        }

        // The store runs before cleanupToken because cleanupToken reloads the account by OID and
        // stores that copy. The added email has to be persisted before that second store.
        accountForVerify.addEmail(accountId);
        adao.store(accountForVerify);
        cleanupToken(accountForVerify, token);
        sendVerifyResult(request, response, t(request,
                "account.add_email.success"), StatusCode.OK);
    }

    /**
     * A fresh copy of the account is preferred and the passed one is only a fallback, so
     * token_info edits are applied to the latest stored state. The token record is deleted, and at
     * most the first token_info entry with the same token ID is removed.
     */
    private void cleanupToken(Account accountForDelete, Token token) {
        Account accountForMerge = accountForDelete;

        Account account = adao.findByOid(accountForMerge.getOID());
        if (account != null) {
            accountForMerge = account;
        }

        getDAOProvider().getTokenDAO().delete(token);

        JSONObject jsonObject = accountForMerge.getJSONObject();
        JSONArray tokenInfos = jsonObject.optJSONArray("token_info");
        if (tokenInfos != null) {
            for (int i = 0; i < tokenInfos.length(); i++) {
                JSONObject jsonObject1 = tokenInfos.optJSONObject(i);
                if (jsonObject1 != null && token.getId().equals(jsonObject1.optString("token"))) {
                    tokenInfos.remove(i);
                    break;
                }
            }
        }
        try {
            // If the account had no token_info array, putting null leaves the key absent, which
            // org.json does for null values.
            jsonObject.put("token_info", tokenInfos);
        } catch (JSONException e) {
            // ignore
        }
        accountForMerge.setJSONObject(jsonObject);
        adao.store(accountForMerge);
    }

    /**
     * Device listing uses the same own-or-administered rule as reading emails.
     */
    public boolean getDeviceListAllowed(HttpServletRequest request, HttpServletResponse response) {
        return ownOrAdministeredAccountAllowed(request);
    }

    /**
     * The list is built from three sources, in order. First come the server tokens, enriched for
     * non-current ones from login history. Next comes a synthetic entry for the current web
     * session if no token matched it. Last come the P2P devices. A JSONException anywhere gives
     * 500 instead of a partial list.
     */
    public void getDeviceList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            Account account = getRequestedOrOwnAccount(request);
            if (Objects.isNull(account)) {
                notFound(request, response, "account");
                return;
            }

            Translator translator = getTranslator(request);
            // The request's own token, used to flag which listed token is the caller's current
            // session.
            String currentTokenId = ServletUtils.getRequestValue(request, "token");
            JSONArray deviceArray = new JSONArray();
            
            // Track if we found the current session in the list
            boolean currentFoundInList = false;
            
            // Android and browser tokens that are not the current session stay here
            // so they can be enriched from the login history below.
            List<JSONObject> otherBrowserEntries = new ArrayList<>();

            // Add server tokens (browser sessions / remembered browsers)
            for (Token token : getDAOProvider().getTokenDAO().findByUser(account.getOID())) {
                // Tokens bound to a service or a node are left out of this list.
                if (token.getServiceInfo() != null || token.getNodeInfo() != null) {
                    continue;
                }
                
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", token.getId());
                jsonObject.put("type", "token");
                // Each token is checked against the request's token, so at most the caller's own
                // login is marked as the current session.
                boolean isCurrent = token.validate(currentTokenId);
                jsonObject.put("currentSession", isCurrent);
                if (token.getValidTo() != null) {
                    jsonObject.put("validTo", token.getValidTo().getTime());
                }
                
                // Android is checked before WebDAV and before the current-session case. A current
                // Android token is therefore labelled Android but takes its details from the live
                // request.
                if (token.isAndroid()) {
                    jsonObject.put("nick", translator.get("api.accounts.devices.android"));
                    jsonObject.put("platform", "Android");
                    if (isCurrent) {
                        // Current Android: enrich with current request info
                        currentFoundInList = true;
                        enrichCurrentSession(request, jsonObject);
                    } else {
                        otherBrowserEntries.add(jsonObject);
                    }
                } else if (token.isWebDAV()) {
                    jsonObject.put("nick", "WebDAV");
                    jsonObject.put("platform", "WebDAV");
                    jsonObject.put("deviceType", "WEBDAV");
                } else if (isCurrent) {
                    // Current web session - enrich from current request
                    currentFoundInList = true;
                    // The nick is built from whatever browser and os values the object holds after
                    // enrichCurrentSession. For example, "Firefox" and "Linux" give "Firefox on
                    // Linux". If either value is empty, the translated current-browser label is
                    // used.
                    enrichCurrentSession(request, jsonObject);
                    String browser = jsonObject.optString("browser", "");
                    String os = jsonObject.optString("os", "");
                    if (!browser.isEmpty() && !os.isEmpty()) {
                        jsonObject.put("nick", browser + " on " + os);
                    } else {
                        jsonObject.put("nick", translator.get("api.accounts.devices.browser_current"));
                    }
                    jsonObject.put("platform", "Web");
                } else {
                    jsonObject.put("nick", translator.get("api.accounts.devices.browser"));
                    jsonObject.put("platform", "Web");
                    otherBrowserEntries.add(jsonObject);
                }
                // Entries are added to the array before enrichment, and enrichment later changes
                // the same objects in place.
                deviceArray.put(jsonObject);
            }

            // Load the account's successful logins and enrich each remaining
            // entry with the first one whose platform matches.
            if (!otherBrowserEntries.isEmpty()) {
                try {
                    // Only the first page of 50 history records is read, and only successful
                    // logins are candidates.
                    List<LoginHistory> priorLogins = getDAOProvider()
                        .getLoginHistoryDAO().findLoginHistories(account.getOID(), null, null, 0, 50);
                    List<LoginHistory> candidates = new ArrayList<>();
                    for (LoginHistory candidate : priorLogins) {
                        if (candidate.isSuccess()) {
                            candidates.add(candidate);
                        }
                    }
                    // Each waiting entry takes the first unused candidate with a matching
                    // platform. Android matches Android, and Web matches Web or API. For example,
                    // with two browser entries and history [Web A, Android B, API C], the first
                    // entry takes A and the second takes C. B stays unused because there is no
                    // waiting Android entry.
                    for (JSONObject entry : otherBrowserEntries) {
                        String platform = entry.optString("platform", "Web");
                        LoginHistory match = null;
                        int matchIdx = -1;
                        for (int ci = 0; ci < candidates.size(); ci++) {
                            LoginHistory candidate = candidates.get(ci);
                            String candidatePlatform = candidate.getPlatform() != null ? candidate.getPlatform() : "";
                            if (("Android".equals(platform) && "Android".equalsIgnoreCase(candidatePlatform)) ||
                                ("Web".equals(platform) && ("Web".equalsIgnoreCase(candidatePlatform) || "API".equalsIgnoreCase(candidatePlatform)))) {
                                match = candidate;
                                matchIdx = ci;
                                break;
                            }
                        }
                        if (match != null) {
                            // Each login-history entry is consumed by a single device entry.
                            candidates.remove(matchIdx);
                            // Only non-null history fields are copied. The nick is replaced only
                            // when both browser and OS are non-empty.
                            if (match.getBrowser() != null)    entry.put("browser", match.getBrowser());
                            if (match.getOs() != null)         entry.put("os", match.getOs());
                            if (match.getDeviceType() != null)  entry.put("deviceType", match.getDeviceType());
                            if (match.getIpAddress() != null)  entry.put("ipAddress", match.getIpAddress());
                            if (match.getCity() != null)       entry.put("city", match.getCity());
                            if (match.getCountryName() != null) entry.put("countryName", match.getCountryName());
                            if (match.getLatitude() != null)   entry.put("locationLat", match.getLatitude());
                            if (match.getLongitude() != null)  entry.put("locationLon", match.getLongitude());
                            String b = match.getBrowser();
                            String o = match.getOs();
                            if (b != null && !b.isEmpty() && o != null && !o.isEmpty()) {
                                entry.put("nick", b + " on " + o);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failed enrichment is only logged, so the device list is still sent with
                    // the unenriched entries.
                    logWarning("Failed to enrich tokens with login history: " + e.getMessage());
                }
            }
            
            // Only add current session if we didn't already find it in the token list
            if (ServiceRegistry.getCurrentMember() == null && !WebAuth.isCurrentRequestMobile() && !currentFoundInList) {
                JSONObject sessionObj = new JSONObject();
                sessionObj.put("type", "token");
                sessionObj.put("currentSession", true);
                sessionObj.put("platform", "Web");
                enrichCurrentSession(request, sessionObj);
                String browser = sessionObj.optString("browser", "");
                String os = sessionObj.optString("os", "");
                if (!browser.isEmpty() && !os.isEmpty()) {
                    sessionObj.put("nick", browser + " on " + os);
                } else {
                    sessionObj.put("nick", translator.get("api.accounts.devices.browser_current"));
                }
                deviceArray.put(sessionObj);
            }
            
            // Add P2P devices
            for (MemberInfo mi : account.getDevices()) {
                // Skip iOS devices that aren't host apps
                if (mi.isIOS() && !mi.isIOSHostApp()) {
                    continue;
                }
                
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", mi.getId());
                jsonObject.put("type", "device");
                jsonObject.put("nick", mi.getNick());
                // The node from getNode(..., true) supplies the connection state and identity,
                // while the one from getNode(..., false) is written to "node".
                Member member = mi.getNode(getController(), true);
                jsonObject.put("node", mi.getNode(getController(), false));
                jsonObject.put("lastConnectionTime", mi.getLastConnectTime());
                jsonObject.put("connected", member.isCompletelyConnected());
                jsonObject.put("connectAddress", mi.getConnectAddress());
                
                // Add platform info for devices
                if (mi.isIOS()) {
                    jsonObject.put("platform", "iOS");
                    jsonObject.put("deviceType", "MOBILE");
                } else {
                    jsonObject.put("platform", translator.get("api.accounts.devices.desktop"));
                    jsonObject.put("deviceType", "DESKTOP");
                }
                
                // Include OS and version if available from identity
                Identity identity = member.getIdentity();
                if (identity != null) {
                    String os = identity.getOperatingSystem();
                    if (StringUtils.isNotBlank(os)) {
                        jsonObject.put("os", os);
                    } else if (mi.isIOS()) {
                        jsonObject.put("os", "iOS");
                    }
                    String version = identity.getProgramVersion();
                    if (StringUtils.isNotBlank(version)) {
                        jsonObject.put("browser", version); // Using 'browser' field for version display
                    }
                } else if (mi.isIOS()) {
                    jsonObject.put("os", "iOS");
                }
                
                // Location data
                if (mi.getConnectAddress() != null && mi.getConnectAddress().getHostName() != null) {
                    if (ConfigurationServerEntry.WEB_GEO_IP.getValueBoolean(getController())) {
                        GeoIpLocation geoIpLocation = new GeoIpLocation(
                            mi.getConnectAddress().getHostName());
                        if (geoIpLocation.isFound()) {
                            jsonObject.put("location", geoIpLocation.getCity());
                            jsonObject.put("countryName", geoIpLocation.getCountryName());
                            jsonObject.put("locationLat", geoIpLocation.getLatitude());
                            jsonObject.put("locationLon", geoIpLocation.getLongitude());
                        } else {
                            jsonObject.put("location", "");
                            jsonObject.put("countryName", "");
                            jsonObject.put("locationLat", "");
                            jsonObject.put("locationLon", "");
                        }
                    } else {
                        jsonObject.put("location", "");
                        jsonObject.put("countryName", "");
                        jsonObject.put("locationLat", "");
                        jsonObject.put("locationLon", "");
                    }
                    // ipAddress holds the connect address's host name as returned, which may be a
                    // name rather than a numeric address.
                    jsonObject.put("ipAddress", mi.getConnectAddress().getHostName());
                }
                deviceArray.put(jsonObject);
            }
            sendResultSet(request, response, deviceArray);
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

/**
     * Enrich the current session JSON with optional client-derived metadata:
     * browser, OS and device type from the {@code User-Agent} and {@code Sec-CH-UA}
     * headers, the client IP and, if GeoIP is enabled, its location.
     *
     * @param req     the servlet request
     * @param session the session JSON object being built
     * @throws JSONException when writing a field fails
     */
    private void enrichCurrentSession(HttpServletRequest req, JSONObject session) throws JSONException {
        final String ua = ServletUtils.getUserAgent(req);
        final String secChUa = req.getHeader("Sec-CH-UA");
        final String clientIp = ServletUtils.getClientIp(req);

        if (ua != null) {
            final AddressParser.ParsedAddress parsed = AddressParser.parse(secChUa, ua);
            if (parsed.getPath() != null) {
                session.put("browser", parsed.getPath());
            }
            if (parsed.getHost() != null) {
                session.put("os", parsed.getHost());
            }
            if (parsed.getUri() != null) {
                session.put("deviceType", parsed.getUri().name());
            }
        }

        if (clientIp != null) {
            session.put("ipAddress", clientIp);
            if (ConfigurationServerEntry.WEB_GEO_IP.getValueBoolean(getController())) {
                final GeoIpLocation loc = new GeoIpLocation(clientIp);
                if (loc.isFound()) {
                    session.put("city", loc.getCity());
                    session.put("countryName", loc.getCountryName());
                    session.put("location", loc.getCity());
                    session.put("locationLat", loc.getLatitude());
                    session.put("locationLon", loc.getLongitude());
                }
            }
        }
    }

    public boolean revokeAllDevicesExceptCurrentAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isLoggedIn();
    }

    public void revokeAllDevicesExceptCurrent(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            Account acc = getAccount();
            if (Objects.isNull(acc)) {
                notFound(req, resp, "account");
                return;
            }
            // The current token is kept so only other sessions are revoked.
            String currentTokenUuid = ServletUtils.getRequestValue(req, "token");
            int revoked = 0;
            for (Token t : getDAOProvider().getTokenDAO().findByUser(acc.getOID())) {
                // Tokens carrying service info are kept as well.
                if (t.getServiceInfo() != null) continue;
                if (!t.validate(currentTokenUuid)) {
                    getDAOProvider().getTokenDAO().delete(t);
                    revoked++;
                }
            }
            sendMessageWithStatus(req, resp, t(req, "api.accounts.devices.all_revoked"), StatusCode.OK);
        } catch (Exception e) {
            logWarning("Error revoking devices: " + e, e);
            sendMessageWithStatus(req, resp, t(req, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    public boolean createWebDAVTokenAllowed(HttpServletRequest req, HttpServletResponse resp) {
        final Integer validSeconds = ConfigurationServerEntry.SECURITY_TOKENS_WEBDAV_VALID_TIME_SECONDS.getValueInt(getController());
        if (validSeconds == null || validSeconds <= 0) {
            return false;
        }
        return isLoggedIn();
    }

    public void createWebDAVToken(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            Account acc = getAccount();
            if (Objects.isNull(acc)) {
                notFound(req, resp, "account");
                return;
            }
            // A server admin logged in by token may not create a new token.
            if (acc.hasPermission(AdminPermission.INSTANCE) && WebAuth.isTokenAuth(req)) {
                sendMessageWithStatus(req, resp,
                        "A server admin logged in by token gets no new token. Log in to the web interface to create one.",
                        StatusCode.FORBIDDEN);
                return;
            }
            long validitySeconds = 0;
            final String requestedValidity = req.getParameter("validitySeconds");
            if (!StringUtils.isBlank(requestedValidity)) {
                try {
                    validitySeconds = Long.parseLong(requestedValidity.trim());
                } catch (NumberFormatException e) {
                    sendMessageWithStatus(req, resp, "Parameter 'validitySeconds' must be a number", StatusCode.BAD_REQUEST);
                    return;
                }
                if (validitySeconds <= 0) {
                    sendMessageWithStatus(req, resp, "Parameter 'validitySeconds' must be positive", StatusCode.BAD_REQUEST);
                    return;
                }
            }
            String token = ((ServerSecurityService) securityService).requestExplicitWebDAVToken(validitySeconds);
            if (StringUtils.isBlank(token)) {
                sendMessageWithStatus(req, resp, "Unable to generate WebDAV token", StatusCode.INTERNAL_SERVER_ERROR);
                return;
            }
            String configuredBase = LinkBuilder.buildUrl(getController(), "/webdav");
            String webdavUrl = configuredBase + "/";
            long expiresInSeconds = Math.max(0, (Token.getValidTo(token) - System.currentTimeMillis()) / 1000);
            JSONObject obj = new JSONObject();
            obj.put("token", token);
            obj.put("username", acc.getUsername());
            obj.put("webdavUrl", webdavUrl);
            obj.put("validitySeconds", expiresInSeconds);
            sendJSONObject(req, resp, obj);
        } catch (Exception e) {
            logWarning("Error creating WebDAV token: " + e, e);
            sendMessageWithStatus(req, resp, t(req, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    public boolean getLoginHistoryAllowed(HttpServletRequest req, HttpServletResponse resp) {
        // Login history is available only when ConfigurationServerEntry.LOGIN_HISTORY_KEEP_HOURS
        // is set to a positive value.
        Integer keepHours = ConfigurationServerEntry.LOGIN_HISTORY_KEEP_HOURS.getValueInt(getController());
        if (keepHours == null || keepHours <= 0) return false;
        Account acc = getAccount();
        if (Objects.isNull(acc)) return false;
        String accountId = req.getParameter("accountId");
        // Default (no explicit accountId): the caller is reading their own history.
        if (StringUtils.isBlank(accountId)) {
            return isLoggedIn();
        }
        // Explicit accountId given: only server admins or organization admins of
        // the target account's organization may proceed.
        if (hasServerAdminPermission()) return true;
        if (acc.isAdminOfAnyOrganization()) {
            Account target = getDAOProvider().getAccountDAO().findByOID(accountId);
            if (target != null && target.isMemberOfOrganization()) {
                return acc.hasPermission(OrganizationAdminPermission.of(target.getOrganizationOID()));
            }
        }
        return false;
    }

    public void getLoginHistory(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Integer keepHours = ConfigurationServerEntry.LOGIN_HISTORY_KEEP_HOURS.getValueInt(getController());
        if (keepHours == null || keepHours <= 0) {
            sendMessageWithStatus(req, resp, "Login history is disabled", 403);
            return;
        }
        Account acc = getAccount();
        // Without an explicit accountId the caller's own history is returned.
        String accountId = req.getParameter("accountId");
        if (StringUtils.isBlank(accountId)) {
            accountId = acc.getOID();
        }
        Date from = parseJsonDateParameter(req, "fromDate");
        Date to = parseJsonDateParameter(req, "toDate");

        Integer pageNum = getParameterInt(req, "page");
        Integer pageSize = getParameterInt(req, "size");

        int page = pageNum != null ? pageNum : 1;
        int size = pageSize != null ? pageSize : 25;

        LoginHistoryDAO dao = getDAOProvider().getLoginHistoryDAO();
        int total = dao.countLoginHistories(accountId, from, to);
        int offset = (page - 1) * size;

        List<LoginHistory> items = dao.findLoginHistories(accountId, from, to, offset, size);
        JSONArray resultSet = new JSONArray();
        for (LoginHistory lh : items) {
            resultSet.put(loginHistoryConverter.convert(lh));
        }
        int numPages = (int) Math.ceil((double) total / size);
        sendResultSetWithPageable(req, resp, resultSet, page, numPages, size, total);
    }

    @Deprecated
    public boolean getLoginURLAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasOrganizationAdminPermission();
    }

    public void getLoginURL(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }

        char[] pwd = Util.toCharArray(req.getParameter("password"));

        logInfo("AccountsAPI#getLoginURL - called by [" + getAccount().getDisplayName() + " @ "
                + req.getRemoteAddr() + "] Username : " + account.getUsername()
                + ", ID : " + account.getOID());

        if (pwd == null) {
            sendMessageWithStatus(req, resp, t(req, "api.missing_parameters"), StatusCode.BAD_REQUEST);
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("ID", account.getOID());
            json.put("username", account.getUsername());
            json.put("loginURL", LoginUtil.decorateURL(Util.removeLastSlashFromURI(getURL("")) + "/" + "login",
                    account.getUsername(), pwd));
            sendSuccess(req, resp, json);
        } catch (JSONException e) {
            sendMessageWithStatus(req, resp, t(req, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    public boolean saveGroupsToAccountAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account account = getAccount();
        if (Objects.isNull(account)) return false;
        // Federated accounts may not change group memberships.
        if (account.isFederatedAccount()) return false;
        Account target = getAccount(req);
        // Self: strictly a server admin.
        // Third party: either a server admin, or an org admin of the target's organization.
        if (!Objects.equals(account, target)) {
            if (hasServerAdminPermission()) return true;
            if (account.isAdminOfAnyOrganization() && Objects.nonNull(target) && target.isMemberOfOrganization()) {
                return account.hasPermission(OrganizationAdminPermission.of(target.getOrganizationOID()));
            }
            return false;
        }
        return this.hasServerAdminPermission();
    }

    public void saveGroupsToAccount(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account admin = getAccount();
        Account acc = getAccount(req);

        if (Objects.isNull(acc)) {
            notFound(req, resp, "account");
            return;
        }

        boolean dataChanged = false;

        logAPI("AccountsAPI#saveGroupsToAccount - called by [Account : %s @ %s] Account : %s",
                admin.getDisplayName(), req.getRemoteAddr(), acc);

        String[] in_groupIDs = req.getParameterValues("groupID[]");
        String[] in_groupNames = req.getParameterValues("groupName[]");
        String[] in_groupIsAdmin = req.getParameterValues("isGroupAdmin[]");

        Collection<Group> acc_groups = new ArrayList<>(acc.getGroups());

        if (null != in_groupIDs) {
            for (int i = 0; i < in_groupIDs.length; i++) {
                String cur_groupID = in_groupIDs[i];
                if (StringUtils.isNotBlank(cur_groupID)) {
                    Group cur_group = getDAOProvider().getGroupDAO().findByOID(cur_groupID);
                    if (null == cur_group) {
                        logAPI("Could not find group with ID %s", cur_groupID);
                        sendMessageWithStatus(req, resp, t(req, "api.group_not_found"), StatusCode.NOT_FOUND);
                        return;
                    } else {
                        GroupAdminPermission cur_perm = new GroupAdminPermission(cur_group);

                        boolean admin_performedByAdmin = (admin.hasPermission(AdminPermission.INSTANCE)
                                || admin.hasPermission(cur_perm));

                        if (!acc_groups.contains(cur_group)) {
                            // only admins of a group may add accounts to it
                            if (!admin_performedByAdmin) {
                                sendMessageWithStatus(req, resp, t(req, "api.permission_denied"), StatusCode.FORBIDDEN);
                                return;
                            }
                            acc.addGroup(cur_group);
                            dataChanged = true;
                        }

                        boolean admin_isAdminNow = Boolean.parseBoolean(in_groupIsAdmin[i]);

                        if (admin_performedByAdmin) {
                            if (admin_isAdminNow) {
                                if (!acc.hasPermission(cur_perm)) {
                                    acc.grant(cur_perm);
                                    dataChanged = true;
                                }
                            } else {
                                if (acc.hasPermission(cur_perm)) {
                                    acc.revoke(cur_perm);
                                    dataChanged = true;
                                }
                            }
                        }

                        acc_groups.remove(cur_group);
                    }
                }
            }
        }

        if (null != in_groupNames) {
            // admin flags of new groups follow those of the existing groups
            int shift = (null != in_groupIDs) ? in_groupIDs.length : 0;
            for (int i = 0; i < in_groupNames.length; i++) {
                String cur_groupName = in_groupNames[i];
                if (StringUtils.isNotBlank(cur_groupName)) {
                    Group cur_group = new Group(cur_groupName);

                    if (Boolean.parseBoolean(in_groupIsAdmin[i + shift])) {
                        GroupAdminPermission group_admin_perm = new GroupAdminPermission(cur_group);
                        acc.grant(group_admin_perm);
                    }

                    getDAOProvider().getGroupDAO().store(cur_group);
                    acc.addGroup(cur_group);
                    dataChanged = true;
                }
            }
        }

        if (!acc_groups.isEmpty()) {
            acc.removeGroup(acc_groups.toArray(new Group[0]));
            dataChanged = true;
        }

        if (dataChanged) {
            getDAOProvider().getAccountDAO().store(acc);
            sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(req, resp, t(req, "api.data_unchanged"), StatusCode.OK);
        }
    }

    public boolean saveOrganizationsToAccountAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account account = getAccount();
        if (Objects.isNull(account)) return false;
        // Federated accounts may not change organization assignments.
        if (account.isFederatedAccount()) return false;

        Account target = getAccount(req);
        if (!Objects.equals(account, target)) {
            // A server admin may do anything. Otherwise only an org admin of the
            // target's organization may change an organization assignment.
            if (hasServerAdminPermission()) return true;
            if (account.isAdminOfAnyOrganization() && Objects.nonNull(target) && target.isMemberOfOrganization()) {
                return account.hasPermission(OrganizationAdminPermission.of(target.getOrganizationOID()));
            }
            return false;
        } else {
            // Self: strictly a server admin.
            return hasServerAdminPermission();
        }
    }

    public void saveOrganizationsToAccount(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final Account admin = getAccount();
        final Account acc = getAccount(req);

        // The target account must exist.
        if (Objects.isNull(acc)) {
            notFound(req, resp, "account");
            return;
        }

        boolean dataChanged = false;

        logAPI("AccountsAPI#saveOrganizationsToAccount - called by [Account: %s @ %s] Account : %s",
                admin.getDisplayName(), req.getRemoteAddr(), acc);

        final String[] in_orgIDs = req.getParameterValues("organizationID[]");
        final String[] in_isMember = req.getParameterValues("isMember[]");
        final String[] in_isOrgAdmin = req.getParameterValues("isOrgAdmin[]");
        final String[] in_orgNames = req.getParameterValues("organizationNames[]");

        // flags needed further down during the processing of the provided form data
        final boolean admin_isAdmin = admin.hasPermission(AdminPermission.INSTANCE);
        final boolean admin_canCreateOrg = admin.hasPermission(OrganizationCreatePermission.INSTANCE);

        if ((null == in_orgIDs) || (0 == in_orgIDs.length)) {
            // a requester who administers its own organization must send organizations
            if (admin.isAdminOfOwnOrganization()) {
                sendMessageWithStatus(req, resp, t(req, "api.missing_parameters"), StatusCode.CONFLICT);
                return;
            }

            if (hasPermissionToChangeOrganization(acc, null)) {
                acc.setOrganizationOID(null);
                dataChanged = true;
            } else {
                sendMessageWithStatus(req, resp, t(req, "api.permission_denied"), StatusCode.FORBIDDEN);
                return;
            }
        }

        // organizations the account currently administers
        OrganizationFilterModel org_model = new OrganizationFilterModel();
        org_model.setAdminAccountOID(acc.getOID());

        List<Organization> admin_organizations = getDAOProvider().getOrganizationDAO()
                .search(org_model);

        if (null != in_orgIDs) {
            for (int i = 0; i < in_orgIDs.length; i++) {
                String cur_orgID = in_orgIDs[i];
                if (StringUtils.isNotBlank(cur_orgID)) {
                    Organization cur_org;
                    boolean cur_isNew = String.valueOf(in_orgIDs[i]).equals("new");

                    if (cur_isNew) {
                        // ensure new organization has a name
                        String organizationName = (in_orgNames != null && i < in_orgNames.length) ? in_orgNames[i] : null;
                        if (StringUtils.isBlank(organizationName)) {
                            sendMessageWithStatus(req, resp, t(req, "api.missing_parameters"), StatusCode.BAD_REQUEST);
                            return;
                        }

                        cur_org = new Organization();
                        cur_org.setName(organizationName.trim());
                        cur_org.setUnlimitedUsers();
                        cur_org.getOSSubscription().setStorageSizeUnlimited();

                        getDAOProvider().getOrganizationDAO().store(cur_org);

                        // the requesting admin becomes admin of the new organization
                        OrganizationAdminPermission org_admin_perm = OrganizationAdminPermission.of(cur_org.getOID());
                        if (!admin_isAdmin && !admin.hasPermission(org_admin_perm)) {
                            admin.grant(org_admin_perm);
                            getDAOProvider().getAccountDAO().store(admin);
                        }
                    } else {
                        // the actual database id of the organization is sent in
                        // the organizationID request field. get the corresponding organization.
                        cur_org = getDAOProvider().getOrganizationDAO().getById(in_orgIDs[i]);
                    }

                    if (null == cur_org) {
                        logAPI("An organization oid was not recognized %s", in_orgIDs[i]);
                        sendMessageWithStatus(req, resp, t(req, "api.organization_not_found"), StatusCode.NOT_FOUND);
                        return;
                    } else {
                        // create new permission pertaining to current organization
                        OrganizationAdminPermission cur_perm = OrganizationAdminPermission.of(cur_org.getOID());

                        // determine the properties of the account before the requested change
                        boolean acc_isAdminOfCurOrg = acc.hasPermission(cur_perm);
                        boolean acc_isMemberOfCurOrg = cur_org.getOID().equals(acc.getOrganizationOID());

                        // determine certain properties of the receiving account.
                        boolean acc_isGlobalAdmin = acc.hasPermission(AdminPermission.INSTANCE);
                        boolean acc_canCreateOrg = acc.hasPermission(OrganizationCreatePermission.INSTANCE);
                        boolean restrictAdmins = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT
                                .getValueBoolean(getController());
                        // global admins can get no lockout no matter what
                        boolean restrictScenario = acc_canCreateOrg && restrictAdmins && !acc_isGlobalAdmin;

                        // (user, organization) data received from the admin interface for one pair
                        boolean in_adminRightForCurOrg = Boolean.parseBoolean(in_isOrgAdmin[i]);
                        boolean in_isCurOrg = Boolean.parseBoolean(in_isMember[i]);

                        if (admin_isAdmin || admin.hasPermission(cur_perm) ||
                                (cur_isNew && admin_canCreateOrg)) {
                            if (acc_isAdminOfCurOrg && !in_adminRightForCurOrg) {
                                // account is an admin of this organization, but form says it should not be;
                                // if lockout restriction is set, do not remove the admin right unless the current admin is a server admin.
                                if (!restrictScenario || admin_isAdmin) {
                                    acc.revoke(cur_perm);
                                    dataChanged = true;
                                }
                            }
                            else if (!acc_isAdminOfCurOrg && in_adminRightForCurOrg) {
                                // account is not an admin of this organization, but form says it should be
                                acc.grant(cur_perm);
                                dataChanged = true;
                            }
                        }
                        // if the current account should be a member of this organization, check permissions and add organization
                        if (in_isCurOrg) {
                            if (!acc_isMemberOfCurOrg) {
                                if (hasPermissionToChangeOrganization(acc, cur_org.getOID())) {
                                    acc.setOrganizationOID(cur_org.getOID());
                                    dataChanged = true;
                                } else {
                                    sendMessageWithStatus(req, resp, t(req, "api.permission_denied"), StatusCode.FORBIDDEN);
                                    return;
                                }
                            }
                        } else {
                            // the current one should not be member of this organization
                            if (acc_isMemberOfCurOrg) {
                                if (hasPermissionToChangeOrganization(acc, null)) {
                                    acc.setOrganizationOID(null);
                                    dataChanged = true;
                                } else {
                                    sendMessageWithStatus(req, resp, t(req, "api.permission_denied"), StatusCode.FORBIDDEN);
                                    return;
                                }
                            }
                        }
                        if (admin_organizations.contains(cur_org)) {
                            // organizations sent in the form data are processed here;
                            // the remaining ones are handled in the next block.
                            admin_organizations.remove(cur_org);

                            dataChanged = true;
                        }
                    }
                }
            }
        }

        // admin rights for organizations which were not sent in form data, are considered to be revoked
        if (dataChanged) {
            for (Organization organization : admin_organizations) {
                OrganizationAdminPermission cur_perm = OrganizationAdminPermission.of(organization.getOID());
                boolean acc_isAdminOfOrg = acc.hasPermission(cur_perm);
                boolean acc_isMemberOfOrg = organization.getOID().equals(acc.getOrganizationOID());
                if (acc_isAdminOfOrg) {
                    // only admins can revoke admin rights
                    if (admin_isAdmin || admin.hasPermission(cur_perm)) {
                        acc.revoke(cur_perm);
                    } // otherwise the admin right is silently kept
                } else {
                    if (acc_isMemberOfOrg) {
                        // the account is removed from the organization if this is permitted
                        if (hasPermissionToChangeOrganization(acc, null)) {
                            acc.setOrganizationOID(null);
                        } else {
                            sendMessageWithStatus(req, resp, t(req, "api.permission_denied"), StatusCode.FORBIDDEN);
                            return;
                        }
                    }
                }
            }
            try {
                getDAOProvider().getAccountDAO().store(acc);
            } catch (StorageLimitException e) {
                sendLimitExceeded(req, resp, e, StatusCode.PRECONDITION_FAILED);
                return;
            } catch (OrganizationMaxUsersException e) {
                sendLimitExceeded(req, resp, e, StatusCode.REQUEST_TOO_LONG);
                return;
            }
            sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(req, resp, t(req, "api.data_unchanged"), StatusCode.OK);
        }
    }

    public boolean addOrganizationToAccountAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account account = getAccount();
        if (Objects.isNull(account)) return false;
        // Federated accounts may not change organization assignments.
        if (account.isFederatedAccount()) return false;
        Account target = getAccount(req);

        if (!Objects.equals(account, target)) {
            // A server admin may do anything. An org admin of the target's
            // organization must also administer the target organization of the request.
            if (hasServerAdminPermission()) return true;
            if (account.isAdminOfAnyOrganization() && Objects.nonNull(target) && target.isMemberOfOrganization()) {
                return account.hasPermission(OrganizationAdminPermission.of(target.getOrganizationOID()))
                        && administersTargetOrganization(req);
            }
            return false;
        } else {
            // Never allowed for the own account.
            return false;
        }
    }

    /**
     * Adds an organization to an account, as member and/or as organization admin.
     */
    public void addOrganizationToAccount(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account admin = getAccount();
        Account targetAccount = getAccount(request);

        if (Objects.isNull(targetAccount)) {
            notFound(request, response, "account");
            return;
        }

        logAPI("AccountsAPI#addOrganizationToAccount - called by [Account: %s @ %s] Account : %s", admin.getDisplayName(),
               request.getRemoteAddr(), targetAccount);

        String organizationOID = request.getParameter("organizationID");
        String isMember = request.getParameter("isMember");
        String isOrgAdmin = request.getParameter("isOrgAdmin");

        if (StringUtils.isBlank(organizationOID)) {
            sendMessageWithStatus(request, response, t(request, "api.missing_parameters"), StatusCode.BAD_REQUEST);
            return;
        }
        Organization newOrg = getDAOProvider().getOrganizationDAO().getById(organizationOID);
        if (null == newOrg) {
            logAPI("An organization oid was not recognized %s", organizationOID);
            sendMessageWithStatus(request, response, t(request, "api.organization_not_found"), StatusCode.NOT_FOUND);
            return;
        }

        OrganizationAdminPermission newOrgAdminPermission = OrganizationAdminPermission.of(newOrg.getOID());
        boolean isOrgAdminOfNewOrg = targetAccount.hasPermission(newOrgAdminPermission);

        if (!newOrg.getOID().equals(targetAccount.getOrganizationOID()) && !isOrgAdminOfNewOrg) {
            boolean isOrgAdminBool = Boolean.parseBoolean(isOrgAdmin);
            boolean isMemberBool = Boolean.parseBoolean(isMember);

            if (isOrgAdminBool && (admin.hasPermission(AdminPermission.INSTANCE) || admin.hasPermission(newOrgAdminPermission))) {
                targetAccount.grant(newOrgAdminPermission);
            }
            if (isMemberBool) {
                if (!hasPermissionToChangeOrganization(targetAccount, newOrg.getOID())) {
                    sendMessageWithStatus(request, response, t(request, "api.permission_denied"), StatusCode.FORBIDDEN);
                    return;
                }
                targetAccount.setOrganizationOID(newOrg.getOID());
            }
            try {
                getDAOProvider().getAccountDAO().store(targetAccount);
            } catch (StorageLimitException e) {
                sendLimitExceeded(request, response, e, StatusCode.PRECONDITION_FAILED);
                return;
            } catch (OrganizationMaxUsersException e) {
                sendLimitExceeded(request, response, e, StatusCode.REQUEST_TOO_LONG);
                return;
            }
            sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
        } else {
            logAPI("organization %s already added to %s", organizationOID, targetAccount.getDisplayName());
            sendMessageWithStatus(request, response, t(request, "api.already_exists"), StatusCode.CONFLICT);
        }


    }

    /**
     * Checks if the logged in account is allowed to remove an organization from a target account.
     */
    public boolean removeOrganizationFromAccountAllowed(HttpServletRequest request, HttpServletResponse response) {
        Account admin = getAccount();

        if (Objects.isNull(admin)) {
            return false;
        }
        if (admin.isFederatedAccount()) {
            return false;
        }
        Account targetAccount = getAccount(request);

        if (!Objects.equals(admin, targetAccount)) {
            if (hasServerAdminPermission()) {
                return true;
            }

            return admin.isAdminOfAnyOrganization() && Objects.nonNull(targetAccount) && targetAccount.isMemberOfOrganization() &&
                    admin.hasPermission(OrganizationAdminPermission.of(targetAccount.getOrganizationOID())) &&
                    administersTargetOrganization(request);
        }

        return false;
    }

    /**
     * Removes the organization from an account.
     */
    public void removeOrganizationFromAccount(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account admin = getAccount();
        Account targetAccount = getAccount(request);

        if (Objects.isNull(targetAccount)) {
            notFound(request, response, "account");
            return;
        }

        logAPI("AccountsAPI#removeOrganizationFromAccount - called by [Account: %s @ %s] Account : %s", admin.getDisplayName(),
               request.getRemoteAddr(), targetAccount);

        String organizationOID = request.getParameter("organizationID");

        if (StringUtils.isBlank(organizationOID)) {
            sendMessageWithStatus(request, response, t(request, "api.missing_parameters"), StatusCode.BAD_REQUEST);
            return;
        }
        Organization newOrg = getDAOProvider().getOrganizationDAO().getById(organizationOID);
        if (null == newOrg) {
            logAPI("An organization oid was not recognized %s", organizationOID);
            sendMessageWithStatus(request, response, t(request , "api.organization_not_found"), StatusCode.NOT_FOUND);
            return ;
        }

        OrganizationAdminPermission newOrgAdminPermission = OrganizationAdminPermission.of(newOrg.getOID());
        boolean isOrgAdminOfNewOrg = targetAccount.hasPermission(newOrgAdminPermission);
        boolean isOrgMemberOfNewOrg = newOrg.getOID().equals(targetAccount.getOrganizationOID());

        if (isOrgMemberOfNewOrg || isOrgAdminOfNewOrg) {
            if (isOrgAdminOfNewOrg) {
                targetAccount.revoke(newOrgAdminPermission);
            }
            if (isOrgMemberOfNewOrg) {
                if (!hasPermissionToChangeOrganization(targetAccount, null)) {
                    sendMessageWithStatus(request, response, t(request, "api.permission_denied"), StatusCode.FORBIDDEN);
                    return;
                }
                targetAccount.setOrganizationOID(null);
            }
            getDAOProvider().getAccountDAO().store(targetAccount);
            sendMessageWithStatus(request, response, t(request , "api.data_deleted"), StatusCode.OK);
        } else {
            logAPI("account %s  is not member or admin to %s", targetAccount.getDisplayName(), organizationOID);
            sendMessageWithStatus(request, response, t(request , "api.already_exists"), StatusCode.CONFLICT);
        }
    }

    /**
     * Checks if you are allowed to update the organization for a given account
     */
    public boolean updateOrganizationForAccountAllowed(HttpServletRequest request, HttpServletResponse response) throws IOException {
                Account admin = getAccount();

        if (Objects.isNull(admin)) {
            return false;
        }
        if (admin.isFederatedAccount()) {
            return false;
        }
        Account targetAccount = getAccount(request);
        if (targetAccount == null) {
            notFound(request, response, "account");
            return false;
        }

        String organizationOID = request.getParameter("organizationID");
        return hasServerAdminPermission() ||
                administersTargetOrganization(request) &&
                        hasPermissionToChangeOrganization(targetAccount, organizationOID);
    }

    /**
     * Checks if the currently logged in account administers the target organization of an API request.
     * <br/>
     * This will always return true if the requesting account is a server admin.
     */
    private boolean administersTargetOrganization(HttpServletRequest request) {
        String targetOrganizationOid = request.getParameter("organizationID");
        return hasServerAdminPermission() ||
                //Organizations can be null or empty to reset an accounts organization
                StringUtils.isBlank(targetOrganizationOid) ||
                getAccount().hasPermission(OrganizationAdminPermission.of(targetOrganizationOid));
    }

    /**
     * Updates the organization that an account belongs to.
     */
    public void updateOrganizationForAccount(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        Account admin = getAccount();
        Account targetAccount = getAccount(request);

        if (Objects.isNull(targetAccount)) {
            notFound(request, response, "account");
            return;
        }

        logAPI("AccountsAPI#updateOrganizationForAccount - called by [Account: %s @ %s] Account : %s", admin.getDisplayName(),
               request.getRemoteAddr(), targetAccount);

        boolean dataChanged = false;

        String organizationOID = request.getParameter("organizationID");
        String isMember = request.getParameter("isMember");
        String isOrgAdmin = request.getParameter("isOrgAdmin");

        boolean isAdmin = admin.hasPermission(AdminPermission.INSTANCE);

        if (StringUtils.isBlank(organizationOID)) {
            sendMessageWithStatus(request, response, t(request , "api.missing_parameters"), StatusCode.BAD_REQUEST);
            return ;
        }
        Organization newOrg = getDAOProvider().getOrganizationDAO().getById(organizationOID);
        if (null == newOrg) {
            logAPI("An organization oid was not recognized %s", organizationOID);
            sendMessageWithStatus(request, response, t(request , "api.organization_not_found"), StatusCode.NOT_FOUND);
            return ;
        }

        OrganizationAdminPermission newOrgAdminPermission = OrganizationAdminPermission.of(newOrg.getOID());
        boolean isOrgAdminOfNewOrg = targetAccount.hasPermission(newOrgAdminPermission);
        boolean isOrgMemberOfNewOrg = newOrg.getOID().equals(targetAccount.getOrganizationOID());

        if (isOrgMemberOfNewOrg || isOrgAdminOfNewOrg) {
            boolean isOrgAdminBool = Boolean.parseBoolean(isOrgAdmin);
            boolean isMemberBool = Boolean.parseBoolean(isMember);
            if (isAdmin || admin.hasPermission(newOrgAdminPermission)) {
                if (isOrgAdminOfNewOrg && !isOrgAdminBool) {
                    targetAccount.revoke(newOrgAdminPermission);
                    dataChanged = true;
                } else if (!isOrgAdminOfNewOrg && isOrgAdminBool) {
                    targetAccount.grant(newOrgAdminPermission);
                    dataChanged = true;
                }
            }
            if (isMemberBool) {
                if (!isOrgMemberOfNewOrg) {
                    if (!hasPermissionToChangeOrganization(targetAccount, newOrg.getOID())) {
                        sendMessageWithStatus(request, response, t(request, "api.permission_denied"), StatusCode.FORBIDDEN);
                        return;
                    }
                    targetAccount.setOrganizationOID(newOrg.getOID());
                    dataChanged = true;
                }
            }
            else {
                if (isOrgMemberOfNewOrg) {
                    if (!hasPermissionToChangeOrganization(targetAccount, null)) {
                        sendMessageWithStatus(request, response, t(request, "api.permission_denied"), StatusCode.FORBIDDEN);
                        return;
                    }
                    targetAccount.setOrganizationOID(null);
                    dataChanged = true;
                }
            }
            if (dataChanged) {
                try {
                    getDAOProvider().getAccountDAO().store(targetAccount);
                } catch (StorageLimitException e) {
                    sendLimitExceeded(request, response, e, StatusCode.PRECONDITION_FAILED);
                    return;
                } catch (OrganizationMaxUsersException e) {
                    sendLimitExceeded(request, response, e, StatusCode.REQUEST_TOO_LONG);
                    return;
                }
                sendMessageWithStatus(request, response, t(request , "api.data_updated"), StatusCode.OK);
            } else {
                sendMessageWithStatus(request, response, t(request , "api.data_unchanged"), StatusCode.OK);
            }
        } else {
            logAPI("account %s  is not member or admin to %s", targetAccount.getDisplayName(), organizationOID);
            sendMessageWithStatus(request, response, t(request , "api.already_exists"), StatusCode.CONFLICT);
        }
    }

    /**
     * Checks if the logged in admin is allowed to merge accounts.
     * The user needs to administer the organizations of all the accounts to be merged.
     */
    public boolean mergeAllowed(HttpServletRequest request, HttpServletResponse response) {
        Account admin = getAccount();

        if (Objects.isNull(admin)) {
            return false;
        }
        if (admin.isFederatedAccount()) {
            return false;
        }
        List<Account> accountsToMerge = getAccountsToMerge(request, response, admin);

        return hasServerAdminPermission() ||
                accountsToMerge
                        .stream()
                        .allMatch(a -> a.isMemberOfOrganization() &&
                                admin.hasPermission(OrganizationAdminPermission.of(a.getOrganizationOID())));
    }

    /**
     * Merges the accounts given by the mergeID and mergeUsername parameters into the requested account.
     */
    public void merge(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account newAccount = getAccount(request);

        if (Objects.isNull(newAccount)) {
            notFound(request, response, "account");
            return;
        }

        String[] oldIDs = request.getParameterValues("mergeID");
        String[] oldUsernames = request.getParameterValues("mergeUsername");

        if ((oldIDs != null && oldIDs.length != 0) || (oldUsernames != null && oldUsernames.length != 0)) {
            int size1 = oldIDs != null ? oldIDs.length : 0;
            int size2 = oldUsernames != null ? oldUsernames.length : 0;
            List<Account> accountsToMerge = new ArrayList<>(size1 + size2);
            StringBuilder notFound = new StringBuilder();

            if (oldIDs != null) {
                for (String oldID : oldIDs) {
                    if (StringUtils.isBlank(oldID)) {
                        logFine("Skipping empty ID");
                    } else {
                        if (newAccount.getOID().equals(oldID)) {
                            sendError(request, response, "Cannot merge account with itself!");
                            return;
                        }
                        Account oldAccount = adao.findByOid(oldID);
                        if (oldAccount == null) {
                            logInfo("Could not find account with ID '" + oldID + "' to merge.");
                            notFound.append(oldID).append(",");
                        } else {
                            accountsToMerge.add(oldAccount);
                        }
                    }
                }
            }

            if (oldUsernames != null) {
                for (String oldUsername : oldUsernames) {
                    if (StringUtils.isBlank(oldUsername)) {
                        logFine("Skipping empty ID");
                    } else {
                        if (newAccount.getUsername().equalsIgnoreCase(oldUsername)) {
                            sendError(request, response, "Cannot merge account with itself!");
                            return;
                        }
                        Account oldAccount = adao.findByUsername(oldUsername.toLowerCase());
                        if (oldAccount == null) {
                            logInfo("Could not find account with username '" + oldUsername + "' to merge.");
                            notFound.append(oldUsername + ",");
                        } else {
                            accountsToMerge.add(oldAccount);
                        }
                    }
                }
            }

            if (notFound.length() > 0) {
                notFound.replace(notFound.length() - 1, notFound.length(), "");
                sendError(request, response, "Could not find account(s) with ids/usernames " + notFound.toString() + ". Did not merge any account");
                return;
            }

            AccountService accService = getService(AccountService.class);

            if (accountsToMerge.isEmpty()) {
                    sendError(request, response, t(request,"admin.account.merge.not_allowed_general"));
                    return;
            }

            List<String> cantMerge = new ArrayList<>();

            for (Account account : accountsToMerge) {
                logInfo("AccountsAPI#merge - " + newAccount + ": Merging account " + account + " into it, called by [" + getAccount() + " @ " + request.getRemoteAddr() + "]");
                boolean mergeResult = accService.mergeAccounts(newAccount, account);
                if (!mergeResult) {
                    cantMerge.add(account.getOID());
                }
            }

            if (!cantMerge.isEmpty()) {
                String names = String.join(",", cantMerge);
                sendError(request, response, String.format("No accounts were merged because the accounts %s could not be merged.", names));
                return;
            }


            JSONArray ids;
            try {
                ids = new JSONArray();
                if (!accountsToMerge.isEmpty()) {
                    for (Account account : accountsToMerge) {
                        ids.put(account.getOID());
                    }
                }
                JSONObject json = new JSONObject();
                json.put("message", "Successfully merged accounts.");
                json.put("ID", newAccount.getOID());
                json.put("mergedIDs", ids);
                sendSuccess(request, response, json);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else {
            sendError(request, response, "Please specify account IDs and/or usernames.");
        }
    }

    /**
     * Gets a list of accounts to merge into a given account based on the mergeID and mergeUsername parameters of a request.
     */
    public List<Account> getAccountsToMerge(HttpServletRequest request, HttpServletResponse response, Account newAccount) {
        String[] oldIDs = request.getParameterValues("mergeID");
        String[] oldUsernames = request.getParameterValues("mergeUsername");

        if ((oldIDs != null && oldIDs.length != 0) || (oldUsernames != null && oldUsernames.length != 0)) {
            List<Account> accountsToMerge = new ArrayList<>();

            if (oldIDs != null) {
                accountsToMerge.addAll(Arrays.stream(oldIDs)
                        .filter(oldID -> !StringUtils.isBlank(oldID) && !newAccount.getOID().equals(oldID))
                        .collect(Collectors.toList()).stream()
                        .map(adao::findByOid)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
            }

            if (oldUsernames != null) {
                accountsToMerge.addAll(Arrays.stream(oldUsernames)
                        .filter(oldID -> !StringUtils.isBlank(oldID) && !newAccount.getUsername().equals(oldID))
                        .map(String::toLowerCase)
                        .collect(Collectors.toList()).stream()
                        .map(adao::findByUsername)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
            }

            return accountsToMerge;
        }
        return Collections.emptyList();
    }

    public boolean deleteAllowed(HttpServletRequest request, HttpServletResponse response)  {
        Account admin = getAccount();
        Account targetAccount = getAccount(request);
        return ServerAccountService.deleteAllowed(getController(), admin, targetAccount);
    }

    public void delete(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account target = getAccount(request);

        if (Objects.isNull(target)) {
            notFound(request, response, "account");
            return;
        }
        logInfo("AccountsAPI#delete - called by [" + getAccount().getDisplayName() + " @ " +
                         request.getRemoteAddr() + "] username: " + target.getUsername() + ", ID: " + target.getOID());
        getService(AccountService.class).deleteAccount(target);
        sendMessageWithStatus(request, response, t(request, "api.data_deleted"), StatusCode.OK);
        AmplitudeTracker.getInstance().track(getAccount(), "account_deleted");
    }

    // Request close
    public boolean requestCloseAllowed(HttpServletRequest request, HttpServletResponse response) {
        Account admin = getAccount();
        return Objects.nonNull(admin) && !admin.hasPermission(AdminPermission.INSTANCE);
    }

    public void requestClose(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account admin = getAccount();

        if (Objects.isNull(admin)) {
            notFound(request, response, "account");
            return;
        }

        if (StringUtils.isNotEmpty(admin.getTwoFactorAuthenticationToken()) &&
                !Objects.equals(request.getParameter("mfaCode"), TotpUtils.currentCode(admin.getTwoFactorAuthenticationToken()))) {
                sendMessageWithStatus(request, response, t(request, ""), StatusCode.UNAUTHORIZED);
                return ;
        }

        if (!admin.isFederatedAccount()) {
            AccountService accService = getService(AccountService.class);
            accService.requestToCloseOwnAccount();
            sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(request, response, t(request, "api.data_unchanged"), StatusCode.NOT_MODIFIED);
        }
    }

    // Archive

    public boolean clearArchiveAllowed(HttpServletRequest request, HttpServletResponse response) {
        Account admin = getAccount();

        if (Objects.isNull(admin)) {
            return false;
        }
        if (admin.isFederatedAccount()) {
            return false;
        }

        Account targetAccount = getAccount(request);

        if (!Objects.equals(admin, targetAccount)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            return admin.isAdminOfAnyOrganization() && Objects.nonNull(targetAccount) && targetAccount.isMemberOfOrganization() &&
                    admin.hasPermission(OrganizationAdminPermission.of(targetAccount.getOrganizationOID()));
        }

        return true;
    }

    public void clearArchive(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final HttpSession session = request.getSession();
        Account targetAccount = getAccount(request);

        if (Objects.isNull(targetAccount)) {
            notFound(request, response, "account");
            return;
        }

        // Session flag prevents starting a second purge while one is running
        Boolean purgeInProgress = (Boolean) session.getAttribute("powerfolder.purge_versions");
        if (purgeInProgress != null && purgeInProgress) {
            sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
            return;
        }
        session.setAttribute("powerfolder.purge_versions", true);

        Account finalTargetAccount = targetAccount;
        AccountContextRunnable command = new AccountContextRunnable(targetAccount, () -> {
            for (FolderInfo folderInfo: finalTargetAccount.getFoldersCharged()) {
                getService(FolderService.class).purgeArchive(folderInfo);
            }
            session.setAttribute("powerfolder.purge_versions", false);
        });
        getController().getIOProvider().startIO(command);
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);

    }

    @Deprecated
    public boolean setJSONAllowed(HttpServletRequest request, HttpServletResponse response) {
        if (!hasOrganizationAdminPermission()) {
            return false;
        }
        if (hasServerAdminPermission()) {
            return true;
        }
        Account targetAccount = getAccount(request);
        return Objects.nonNull(targetAccount) && targetAccount.isMemberOfOrganization() &&
                getAccount().hasPermission(OrganizationAdminPermission.of(targetAccount.getOrganizationOID()));
    }

    public void setJSON(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account targetAccount = getAccount(request);

        if (Objects.isNull(targetAccount)) {
            notFound(request, response, "account");
            return;
        }

        logInfo("AccountsAPI#setJSON - called by [Account : " + getAccount().getDisplayName() + " @ " + request.getRemoteAddr() + "]");

        try {
            addRequestParameter(request, targetAccount);
            sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    @Deprecated
    public boolean removeJSONAllowed(HttpServletRequest request, HttpServletResponse response) {
        return setJSONAllowed(request, response);
    }

    public void removeJSON(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account targetAccount = getAccount(request);

        if (Objects.isNull(targetAccount)) {
            notFound(request, response, "account");
            return;
        }

        logInfo("AccountsAPI#removeJSON - called by [Account : " + getAccount().getDisplayName() + " @ " + request.getRemoteAddr() + "]");

        removeRequestParameter(request, targetAccount);
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    public boolean findAccountsAndGroupsAllowed(HttpServletRequest request, HttpServletResponse response)  {
        Account admin = getAccount();
        if (Objects.isNull(admin)) {
            return false;
        }
        if (admin.isFederatedAccount()) {
            return false;
        }
        Account targetAccount = getAccount(request);

        if (Objects.nonNull(targetAccount) && !Objects.equals(admin, targetAccount)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            return admin.isAdminOfAnyOrganization() && Objects.nonNull(targetAccount) && targetAccount.isMemberOfOrganization() &&
                    admin.hasPermission(OrganizationAdminPermission.of(targetAccount.getOrganizationOID()));
        }
        return isLoggedIn();
    }

    /**
     * How a group found by {@link #findAccountsAndGroups} ranks for one search.
     *
     * @param reachesThisFolder whether the shared folder itself is one of the group's
     *            folders.
     * @param folderRank 0 when the group reaches the shared folder's tree, 1 when it has
     *            no folders at all, 2 otherwise.
     * @param nameRank how the query matches the group name; lower sorts first.
     * @see NameMatcher#matchScore
     */
    private record GroupRank(boolean reachesThisFolder, int folderRank, int nameRank, Collection<FolderInfo> folders) {
    }

  public void findAccountsAndGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
    ServletUtils.prepareRequest(request);

    Account account = getAccount();

    boolean permittedToSeeAccounts = true;

    String organizationOID = account.getOrganizationOID();

    boolean orgRestrict = ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ORG_ONLY_ENABLED.getValueBoolean(getController());

    boolean memberRestrict;
    if (orgRestrict && organizationOID != null && !account.hasPermission(AdminPermission.INSTANCE)) {
      // A member of an organisation sees only accounts within the same organisation
      memberRestrict = true;
    } else {
      memberRestrict = false;
    }

    boolean serverAdminAccess = ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS.getValueBoolean(getController());
    boolean orgAdminAccess = ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS.getValueBoolean(getController());

    String query = request.getParameter("query");
    String folderID = request.getParameter("folderID");

    // Subfolders of a folder, memoised per folder.
    Map<FolderInfo, Collection<FolderInfo>> subfolderCache = new HashMap<>();
    Function<FolderInfo, Collection<FolderInfo>> subfoldersOf =
            info -> subfolderCache.computeIfAbsent(info, getDAOProvider().getFolderInfoDAO()::getSubFolders);

    FolderInfo shared = sharedFolder(folderID, request.getParameter("subDirPath"), subfoldersOf);

    if (shared != null && !account.hasAdminPermission(shared)) {
      // A folder the caller does not administer is ignored.
      shared = null;
    }

    logInfo("AccountsAPI#findAccountsAndGroups - called by ["
            + getAccount().getDisplayName() + " @ " + request.getRemoteAddr()
            + "] Username : " + account.getUsername()
            + ", ID : " + account.getOID());

    try {
      JSONWriter jsonWriter = new JSONWriter(response.getWriter());
      jsonWriter.object().key("ResultSet").object().key("Result").array();

      List<Account> nameMatchedAccounts = Collections.emptyList();

      boolean lengthCheckOK = true;
      int minLength = ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_MINIMUM_INPUT_LENGTH.getValueInt(getController());
      if (minLength > 0) {
        lengthCheckOK = StringUtils.isNotBlank(query)
                && query.trim().length() >= minLength;
      }

      if (ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ENABLED.getValueBoolean(getController()) && lengthCheckOK) {

        if (orgRestrict && account.getOrganizationOID() == null && !account.isAdminOfAnyOrganization()) {
          // Outside any organisation, accounts are only suggested to server admins
          permittedToSeeAccounts = false;
        }

        if (permittedToSeeAccounts || account.hasPermission(AdminPermission.INSTANCE)) {
          AccountFilterModel filterModel = new AccountFilterModel();
          if (StringUtils.isNotBlank(query)) {
            filterModel.setQueryname(query.trim());
          }
          // More results are fetched when some of them may be skipped below.
          int maxResults = shared == null && !serverAdminAccess && !orgAdminAccess ? 10 : 30;
          filterModel.setMaxResults(maxResults);
          if (memberRestrict) {
            // A member of an organisation sees only accounts within the same organisation
            filterModel.setMemberOfOrganizationOID(organizationOID);
          } else if (orgRestrict && organizationOID == null
                  && !account.hasPermission(AdminPermission.INSTANCE)) {
            // An account outside any organisation gets a filter built for it
            AccountFilterFactory factory = new AccountFilterFactory();
            filterModel = factory.createAccountFilter(account, true, filterModel.getQueryname(), null, maxResults);
          }

          List<Account> accounts = getDAOProvider().getAccountDAO().
                  findByFilter(filterModel);

          // Accounts whose shown fields do not match the query are listed after the groups.
          List<Account> fuzzyMatched = new ArrayList<>();

          int counter = 0;
          for (Account accountResult : accounts) {

            if (counter >= 10) {
              break;
            }

            if (accountResult.hasPermission(AdminPermission.INSTANCE) && serverAdminAccess
                    || accountResult.isAdminOfOwnOrganization() && orgAdminAccess) {
              continue;
            }

            if (shared != null) {
              var existingPermission = accountResult.getPermissionFor(shared);

              if (existingPermission != null) {
                continue;
              }
            }

            if (shownFieldsMatch(accountResult, query)) {
              writeAccount(jsonWriter, accountResult);
            } else {
              fuzzyMatched.add(accountResult);
            }

            counter++;
          }

          nameMatchedAccounts = fuzzyMatched;
        }

        // Groups with a permission on the shared folder's tree are fetched first.
        FolderInfo sharedTop = topFolderOf(shared);
        Set<String> groupMemberOIDs = treeGroupOIDs(sharedTop, subfoldersOf);

        List<Group> orderedGroups = new ArrayList<>();
        if (!groupMemberOIDs.isEmpty()) {
            GroupFilterModel groupFilterModel = groupSearchFilter(account, orgRestrict, query);

            List<String> orderedGroupMemberOIDs = new ArrayList<>(groupMemberOIDs);
            if (groupFilterModel.getGroupOIDs() != null) {
              orderedGroupMemberOIDs.retainAll(groupFilterModel.getGroupOIDs());
            }
            for (int offset = 0; offset < orderedGroupMemberOIDs.size() && orderedGroups.size() < 100; offset += 500) {
              groupFilterModel.setGroupOIDs(orderedGroupMemberOIDs.subList(offset, Math.min(orderedGroupMemberOIDs.size(), offset + 500)));
              groupFilterModel.setMaxResults(100 - orderedGroups.size());
              orderedGroups.addAll(getDAOProvider().getGroupDAO().getGroups(groupFilterModel));
            }
        }

        // Then the groups matching the query, without duplicates.
        GroupFilterModel groupSearchFull = groupSearchFilter(account, orgRestrict, query);
        groupSearchFull.setMaxResults(100);
        Set<String> orderedGroupOIDs = new HashSet<>();
        orderedGroups.forEach(group -> orderedGroupOIDs.add(group.getOID()));
        for (Group group : getDAOProvider().getGroupDAO().getGroups(groupSearchFull)) {
            if (orderedGroupOIDs.add(group.getOID())) {
              orderedGroups.add(group);
            }
        }

        // Each group's folders and rank, computed once rather than on every comparison
        // of the sort below.
        Map<String, GroupRank> groupRank = new HashMap<>();
        for (Group group : orderedGroups) {
            Collection<FolderInfo> folders = group.getAllFolders();
            int folderRank = groupMemberOIDs.contains(group.getOID()) ? 0 : topFolderRank(folders, sharedTop);
            groupRank.put(group.getOID(), new GroupRank(
                    shared != null && folders.contains(shared), folderRank,
                    NameMatcher.matchScore(group.getName(), query), folders));
        }

        // Groups already on the shared folder go last; before them, groups in its tree
        // come first, then by name match, then by tree position. Ties keep their order.
        orderedGroups.sort(Comparator
                .comparing((Group group) -> groupRank.get(group.getOID()).reachesThisFolder())
                .thenComparing(group -> groupRank.get(group.getOID()).folderRank() != 0)
                .thenComparingInt(group -> groupRank.get(group.getOID()).nameRank())
                .thenComparingInt(group -> groupRank.get(group.getOID()).folderRank()));

        int counter = 0;
        for (Group groupResult : orderedGroups) {

          if (counter >= 20) {
            break;
          }

          if (shared != null) {
            var existingPermission = groupResult.getPermissionFor(shared);

            if (existingPermission != null) {
              continue;
            }
          }

          jsonWriter.object();
          jsonWriter.key("username");
          jsonWriter.value(groupResult.getName());
          jsonWriter.key("displayName");
          jsonWriter.value(groupResult.getDisplayName());
          jsonWriter.key("OID");
          jsonWriter.value(groupResult.getOID());
          jsonWriter.key("isGroup");
          jsonWriter.value(true);
          Collection<FolderInfo> groupFolders = groupRank.get(groupResult.getOID()).folders();

          // At most three of the group's folders, the shared folder's own tree first.
          jsonWriter.key("folders");
          jsonWriter.value(new JSONArray(shared != null
                  ? folderLabels(groupFolders, sharedTop, query, 3, account::hasReadPermissions)
                  : new ArrayList<>()));
          jsonWriter.key("nFolder");
          jsonWriter.value(groupFolders.size());

          jsonWriter.key("nAccounts");
          jsonWriter.value(getDAOProvider().getAccountDAO().countInGroup(groupResult));

          jsonWriter.key("nAdmins");
          jsonWriter.value(getDAOProvider().getAccountDAO().countWithPermission(new GroupAdminPermission(groupResult)));

          jsonWriter.endObject();

          counter++;
        }
      }

      // Accounts whose shown fields did not match the query, last.
      for (Account accountResult : nameMatchedAccounts) {
        writeAccount(jsonWriter, accountResult);
      }

      jsonWriter.endArray();
      jsonWriter.endObject();
      jsonWriter.endObject();

    } catch (JSONException e) {
      throw new IOException(e);
    }

    response.flushBuffer();
  }

  private static void writeAccount(JSONWriter jsonWriter, Account account) throws JSONException {
    jsonWriter.object();
    jsonWriter.key("username");
    jsonWriter.value(account.getUsername());
    jsonWriter.key("email");
    jsonWriter.value(account.getEmail());
    jsonWriter.key("displayName");
    jsonWriter.value(account.getDisplayName());
    jsonWriter.key("OID");
    jsonWriter.value(account.getOID());
    jsonWriter.key("isGroup");
    jsonWriter.value(false);
    jsonWriter.endObject();
  }

  /**
   * Whether every word of the query is found in the account's display name, username or
   * e-mail, each '*'-separated fragment in order.
   */
  static boolean shownFieldsMatch(Account account, String query) {
    for (String word : NameMatcher.splitWords(query)) {
      if (!containsWord(account.getDisplayName(), word)
              && !containsWord(account.getUsername(), word)
              && !containsWord(account.getEmail(), word)) {
        return false;
      }
    }
    return true;
  }

  private static boolean containsWord(String name, String word) {
    if (name == null) {
      return false;
    }
    String inName = name.toLowerCase();
    int from = 0;
    for (String fragment : word.split("\\*", -1)) {
      int end = inName.indexOf(fragment, from);
      if (end < 0) {
        return false;
      }
      from = end + fragment.length();
    }
    return true;
  }

  /**
   * The folder the caller has chosen: the enclosing subfolder when a subfolder path is
   * given and subfolder sharing is enabled, otherwise the top folder itself.
   *
   * @param folderID the top folder's ID, or null when there is none.
   * @param subDirPath the chosen subfolder path, or null.
   * @param subfoldersOf the subfolders of a top folder, memoised.
   */
  private FolderInfo sharedFolder(String folderID, String subDirPath,
                                  Function<FolderInfo, Collection<FolderInfo>> subfoldersOf) {
    if (StringUtils.isBlank(folderID)) {
      return null;
    }
    FolderInfo top = getDAOProvider().getFolderInfoDAO().findByID(folderID);
    if (top == null) {
      // An unknown ID is used as given.
      return FolderInfoFactory.lookupInstance(folderID);
    }
    if (StringUtils.isBlank(subDirPath)
            || !ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED.getValueBoolean(getController())) {
      return top;
    }
    return enclosingSharedFolder(top, subDirPath, subfoldersOf);
  }

  /**
   * The subfolder of {@code top} enclosing {@code subDirPath}, falling back to {@code top}
   * when there is none.
   *
   * @param top the chosen top folder.
   * @param subDirPath the path of the chosen subfolder.
   * @param subfoldersOf the subfolders of a top folder, memoised.
   */
  static FolderInfo enclosingSharedFolder(FolderInfo top, String subDirPath,
                                          Function<FolderInfo, Collection<FolderInfo>> subfoldersOf) {
    FolderInfo subfolder = FolderInfo.findEnclosingSubFolder(subfoldersOf.apply(topFolderOf(top)), top, subDirPath);
    return subfolder != null ? subfolder : top;
  }

  /**
   * The group search for the query, built for the account when suggestions are
   * restricted to organisations.
   */
  private static GroupFilterModel groupSearchFilter(Account account, boolean orgRestrict, String query) {
    if (orgRestrict) {
      return new AccountFilterFactory().createGroupFilter(account, query);
    }
    GroupFilterModel groupFilterModel = new GroupFilterModel();
    if (StringUtils.isNotBlank(query)) {
      groupFilterModel.setQueryname(query);
    }
    return groupFilterModel;
  }

  /**
   * The OIDs of the groups with a permission on the shared folder's tree, together with
   * their nested groups.
   *
   * @param sharedTop the shared folder's top folder.
   * @param subfoldersOf the subfolders of a top folder, memoised.
   */
  private Set<String> treeGroupOIDs(FolderInfo sharedTop,
                                    Function<FolderInfo, Collection<FolderInfo>> subfoldersOf) {
    if (sharedTop == null) {
      return Collections.emptySet();
    }
    List<FolderInfo> tree = new ArrayList<>();
    tree.add(sharedTop);
    tree.addAll(subfoldersOf.apply(sharedTop));
    Set<String> groupOIDs = new LinkedHashSet<>();
    for (Group group : getDAOProvider().getGroupDAO().findWithFolderPermission(tree)) {
      groupOIDs.add(group.getOID());
    }
    groupOIDs.addAll(getDAOProvider().getGroupDAO().withNestedGroupOIDs(groupOIDs));
    return groupOIDs;
  }

  private static FolderInfo topFolderOf(FolderInfo folder) {
    if (folder == null) {
      return null;
    }
    return folder.isSubFolder() && folder.getTopFolder() != null
            ? folder.getTopFolder() : folder;
  }

  private static boolean inTreeOf(FolderInfo info, FolderInfo other) {
    return other != null && (other.equals(info) || other.equals(info.getTopFolder()));
  }

  /**
   * A group's rank by where its folders sit: 0 when one of them is in the shared
   * folder's tree, 1 when it has no folders, 2 otherwise.
   */
  static int topFolderRank(Collection<FolderInfo> folders, FolderInfo sharedTop) {
    if (folders.isEmpty()) {
      return 1;
    }
    for (FolderInfo info : folders) {
      if (inTreeOf(info, sharedTop)) {
        return 0;
      }
    }
    return 2;
  }

  /**
   * The displayed folders, the shared folder's own tree first, then the accepted folders
   * named by the query, then any other accepted folders, at most {@code limit}.
   *
   * @param folders the group's folders.
   * @param sharedTop the shared folder's top folder, null when there is none.
   * @param query the typed search string, may be null.
   * @param limit how many labels to return.
   * @param shareableByCaller which folders outside the tree may be listed.
   * @return folder paths.
   */
  static List<String> folderLabels(Collection<FolderInfo> folders, FolderInfo sharedTop,
                                   String query, int limit, Predicate<FolderInfo> shareableByCaller) {
    List<String> words = NameMatcher.splitWords(query);
    List<FolderInfo> tree = new ArrayList<>(limit);
    List<FolderInfo> matching = new ArrayList<>(limit);
    List<FolderInfo> other = new ArrayList<>(limit);
    for (FolderInfo info : folders) {
      if (inTreeOf(info, sharedTop)) {
        tree.add(info);
      } else if (matching.size() < limit) {
        List<FolderInfo> bucket = namedBy(info.getDisplayPath(), words) ? matching : other;
        if (bucket.size() < limit && shareableByCaller.test(info)) {
          bucket.add(info);
        }
      }
      // The tree alone fills the limit.
      if (tree.size() >= limit) {
        break;
      }
    }
    List<String> labels = new ArrayList<>(limit);
    for (List<FolderInfo> group : List.of(tree, matching, other)) {
      for (FolderInfo folder : group) {
        if (labels.size() < limit) {
          labels.add(folder.getDisplayPath());
        }
      }
    }
    return labels;
  }

  private static boolean namedBy(String path, List<String> words) {
    if (path == null) {
      return false;
    }
    String lowerCase = path.toLowerCase();
    for (String word : words) {
      if (lowerCase.contains(word)) {
        return true;
      }
    }
    return false;
  }

    public boolean existsAllowed(HttpServletRequest request,
        HttpServletResponse response)
    {
        return isLoggedIn();
    }

    public void exists(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        final Account callerAccount = getAccount();
        final String username = request.getParameter("username");

        if(StringUtils.isBlank(username)) {
            sendMessageWithStatus(request, response,
                t(request, "api.missing_parameters"), StatusCode.BAD_REQUEST);
        } else {
            logInfo(String.format("AccountsAPI#exists - called by [Account : %s @ %s], Username : %s",
                callerAccount.getDisplayName(), request.getRemoteAddr(),
                username));

            Account result = getDAOProvider().getAccountDAO().findByUsername(username);
            if (result == null) {
                result = getDAOProvider().getAccountDAO().findByLogin(username);
            }
            JSONObject jsonResponse = new JSONObject();

            try {
                jsonResponse.put("exists", result != null);
            } catch (JSONException e) {
                logWarning("AccountsAPI#exists - Error building JSON response");
            }

            sendJSONObject(request, response, jsonResponse);
        }
    }

    public boolean getFoldersAllowed(HttpServletRequest request,
        HttpServletResponse response)
    {
        Account self = getAccount();
        if(Objects.isNull(self)) {
            return false;
        }
        if (self.isFederatedAccount()) {
            // Federated accounts may not list folders
            return false;
        }
        Account account = getRequestedOrOwnAccount(request);
        if (!Objects.equals(self, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            if (!self.isAdminOfAnyOrganization() || Objects.isNull(account)
                    || !account.isMemberOfOrganization()) {
                return false;
            }
            return self.hasPermission(OrganizationAdminPermission
                    .of(account.getOrganizationOID()));
        } else {
            if (self.isAdminOfAnyOrganization()
                    && account.isMemberOfOrganization()) {
                return self.hasPermission(OrganizationAdminPermission
                        .of(account.getOrganizationOID()));
            }
            return hasServerAdminPermission();
        }
    }

    public void getFolders(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        Account account = getRequestedOrOwnAccount(request);
        if(Objects.isNull(account)) {
            notFound(request, response, "account");
            return;
        }

        logAPI("AccountsAPI#getFolders - called by [Account %s @ %s] Account : %s", getAccount()
            .getDisplayName(), request.getRemoteAddr(), account);

        try {
            sendResultSet(request, response,
                converter.getFolderPermissions(account, getAccount()));
        }
        catch (JSONException e) {
            logAPI("Couldn't get folders for account %s", account);
            sendMessageWithStatus(request, response, t(request, "api.server_error"),
                StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    public boolean setup2faAllowed(HttpServletRequest request, HttpServletResponse response) {
      Account caller = getAccount();
      Account account = getRequestedOrOwnAccount(request);
      return Objects.nonNull(caller) && Objects.equals(caller, account);
    }

    public void setup2fa(HttpServletRequest request, HttpServletResponse response) throws Exception {
      final Account account = getRequestedOrOwnAccount(request);
      if (Objects.isNull(account)) {
        logInfo("Attempted MFA setup for a non-existent account.");
        notFound(request, response, "account");
        return;
      }

      String secret = TotpUtils.generateSecret();
      JSONObject jsonResponse = new JSONObject();

      try {
        jsonResponse.put("secret", secret);

        String otpAuthUrl = TotpUtils.buildOtpAuthUri(secret, account.getDisplayName(), ConfigurationServerEntry.WEB_TITLE.getValue(getController()));
        jsonResponse.put("OtpAuthUrl", otpAuthUrl);

        List<String> recoveryPhrase = TotpUtils.generateRecoveryCodes();
        String recoveryPhraseString = String.join(" ", recoveryPhrase);
        String encodedRecoveryPhraseString = LoginUtil.hashAndSalt(recoveryPhraseString.toCharArray());
        int[] indices = new SecureRandom().ints(0, recoveryPhrase.size())
                .distinct()
                .limit(3)
                .sorted()
                .toArray();

        jsonResponse.put("recoveryPhrase", recoveryPhraseString);
        jsonResponse.put("validationIndices", indices);
        jsonResponse.put("encodedRecoveryPhrase", encodedRecoveryPhraseString);

        logInfo(account.getUsername() + ": MFA setup started");
      } catch (JSONException e) {
        logWarning(account.getUsername() + ": Error occurred when building JSON response during MFA setup");
      }

      sendJSONObject(request, response, jsonResponse);
    }

    public boolean toggle2faAllowed(HttpServletRequest request, HttpServletResponse response) {
      Account caller = getAccount();
      Account account = getRequestedOrOwnAccount(request);
      return Objects.nonNull(caller) && Objects.equals(caller, account);
    }

    public void toggle2fa(HttpServletRequest request, HttpServletResponse response) throws IOException {
      final Account account = getRequestedOrOwnAccount(request);
      if (Objects.isNull(account)) {
        logInfo("Attempted MFA toggle for a non-existent account.");
        notFound(request, response, "account");
        return;
      }

      boolean enableMfa = Boolean.parseBoolean(request.getParameter("tfaEnabled"));
      if (enableMfa) {
        String secret = request.getParameter("secret");
        String encodedRecoveryPhrase = request.getParameter("encodedRecoveryPhrase");

        if (StringUtils.isBlank(secret) || StringUtils.isBlank(encodedRecoveryPhrase)) {
          logInfo(String.format("%s: MFA toggle failed. Missing secret or encoded recovery phrase.", account.getUsername()));
          sendMessageWithStatus(request, response, t(request, ""), StatusCode.BAD_REQUEST);
          return;
        }

        String totp = request.getParameter("totp");
        if (!Objects.equals(totp, TotpUtils.currentCode(secret))) {
          logInfo(String.format("%s: MFA toggle failed. TOTP verification failed.", account.getUsername()));
          sendMessageWithStatus(request, response, t(request, ""), StatusCode.NOT_ACCEPTABLE);
          return;
        }
        account.setTwoFactorAuthenticationToken(secret);
        account.setEncodedRecoveryPhrase(encodedRecoveryPhrase);

        logInfo(String.format("%s: MFA successfully enabled for Account.", account.getUsername()));
      } else {
        boolean isEditingYourself = false;
        Account edittingAccount = WebAuth.getSessionAccount();
        if (edittingAccount != null) {
          isEditingYourself = edittingAccount.getOID().equals(account.getOID());
        }
        if (isEditingYourself && TotpUtils.isMfaRequired(getController(), account)) {
          logInfo(String.format("%s: MFA toggle refused. The account requires two-factor authentication.", account.getUsername()));
          sendMessageWithStatus(request, response, t(request, ""), StatusCode.FORBIDDEN);
          return;
        }
        account.setTwoFactorAuthenticationToken(null);
        account.setEncodedRecoveryPhrase(null);

        logInfo(String.format("%s: MFA successfully disabled for Account.", account.getUsername()));
      }

      getDAOProvider().getAccountDAO().store(account);
      sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    public boolean getGroupsAllowed(HttpServletRequest request, HttpServletResponse response) {
        return ownOrAdministeredAccountAllowed(request);
    }

    /**
     * Lists the groups of the requested account, or of the caller's own account when none is
     * requested, as a JSON array. Each entry is the converter's output plus isGroupAdmin, which
     * tells whether the subject holds group admin permission for that group. The optional query
     * parameter keeps groups whose name starts with it, case-sensitively: query "Sal" keeps
     * "Sales" but not "sales" or "Presales".
     */
    public void getGroups(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        Account actor = getAccount();
        Account subject = getRequestedOrOwnAccount(req);
        if (Objects.isNull(subject)) {
            notFound(req, resp, "account");
            return;
        }
        logAPI("AccountsAPI#getGroups - called by [Account : %s @ %s] Account : %s",
            actor.getDisplayName(), req.getRemoteAddr(), subject);
        String query = req.getParameter("query");
        try {
            JSONArray jsonGroups = new JSONArray();
            for (Group group : subject.getGroups()) {
                if (StringUtils.isBlank(query) || (StringUtils.isNotBlank
                    (query) && group.getName().startsWith(query))) {
                    final JSONObject jsonGroup = new GroupJSONConverter(getController()).convert(group);
                    jsonGroup.put("isGroupAdmin", subject.hasPermission(new GroupAdminPermission(group)));
                    jsonGroups.put(jsonGroup);
                }
            }
            sendResultSet(req, resp, jsonGroups);
        } catch (JSONException e) {
            logAPI("Couldn't get groups for account %s", subject);
            sendMessageWithStatus(req, resp, t(req, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Guards getOrganizations by delegating to the inherited check for the caller's own account or
     * an account the caller administers.
     */
    public boolean getOrganizationsAllowed(HttpServletRequest req,
        HttpServletResponse resp)
    {
        return ownOrAdministeredAccountAllowed(req);
    }

    /**
     * Builds one filter holding the OIDs of every organization the subject administers plus the
     * subject's own organization, narrowed by name when a query is given, and fetches the matches
     * in a single DAO call. Each JSON node is then extended with isMember, isOrgAdmin and
     * hasReseller for the subject.
     */
    public void getOrganizations(HttpServletRequest req,
        HttpServletResponse resp) throws IOException
    {
        Account actor = getAccount();
        Account subject = getRequestedOrOwnAccount(req);
        if (Objects.isNull(subject)) {
            notFound(req, resp, "account");
            return;
        }
        logAPI("AccountsAPI#getOrganizations - called by [Account %s @ %s], Account : %s",
            actor.getDisplayName(), req.getRemoteAddr(), subject);
        String query = req.getParameter("query");
        OrganizationFilterModel filter = new OrganizationFilterModel();
        if (StringUtils.isNotBlank(query)) {
            filter.setName(query);
        }
        for (Permission p : subject.getPermissions()) {
            if (p instanceof OrganizationAdminPermission) {
                OrganizationAdminPermission oap = (OrganizationAdminPermission) p;
                filter.addOrgOID(oap.getOrganizationOID());
            }
        }
        // Added in addition to the admin OIDs, so an organization the subject only belongs to,
        // without admin rights, is still listed.
        filter.addOrgOID(subject.getOrganizationOID());
        Collection<Organization> orgs = getDAOProvider().getOrganizationDAO()
            .search(filter);
        try {
            JSONArray nodes = new JSONArray();
            for (Organization o : orgs) {
                JSONObject node = OrganizationsAPIServlet.organizationToJSON(o, getDAOProvider().getOrganizationDAO());
                // Only the subject's own organization counts as membership; organizations reached
                // only through admin permission get isMember false.
                boolean isMember = o.getOID().equals(subject.getOrganizationOID());
                node.put("isMember", isMember);
                node.put("isOrgAdmin", subject.hasPermission(OrganizationAdminPermission.of(o.getOID())));
                node.put("hasReseller", hasReseller(o));
                nodes.put(node);
            }
            sendResultSet(req, resp, nodes);
        } catch (JSONException e) {
            logAPI("Couldn't get organizations for account %s", subject);
            sendMessageWithStatus(req, resp, t(req, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * True when at least one account returned by findAllOwnedBy for this organization is itself a
     * member of the same organization. Runs one DAO query per listed organization, so
     * getOrganizations costs one extra lookup per result.
     */
    private boolean hasReseller(Organization org) {
        return getDAOProvider().getAccountDAO().findAdminsOfOrganizationWithCreatePermission(org).stream().anyMatch(
            (account) -> org.getOID().equals(account.getOrganizationOID()));
    }

    /**
     * Only a non-federated server admin may start encryption, and never for their own account:
     * when the requested account equals the caller, the result is false.
     */
    public boolean encryptFoldersAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account account = getAccount();
        if (Objects.isNull(account)) {
            return false;
        }
        if (account.isFederatedAccount()) {
            return false;
        }
        return hasServerAdminPermission() && !Objects.equals(account, getAccount(req));
    }

    /**
     * Checks that the account exists and encryption is activated, then hands the work to the IO
     * provider and answers OK at once. The OK response therefore means the job was started, not
     * finished; the outcome appears only in the log.
     */
    public void encryptFolders(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account subject = getAccount(req);
        if (Objects.isNull(subject)) {
            notFound(req, resp, "account");
            return;
        }
        if (!EncryptedFileSystemUtils.isEncryptionActivated(getController())) {
            sendMessageWithStatus(req, resp, t(req,
                "api.accounts.migrate_to_encrypted_not_supported"), StatusCode.METHOD_NOT_ALLOWED);
            return;
        }
        Account actor = getAccount();
        // The background task is bound to the calling account through AccountContextRunnable, and
        // it captures subject and actor from this request.
        getController().getIOProvider().startIO(new AccountContextRunnable(actor, () -> {
            Collection<FolderInfo> foldersCharged = subject.getFoldersCharged();
            int encrypted = 0;
            for (FolderInfo info : foldersCharged) {
                FolderService folderService = ServiceRegistry.getFolderService(getController(), info);
                if (folderService == null) {
                    logSevere("Failed to get FolderService for encrypting folder " + info.getName() + " / account: " + subject.getUsername());
                    continue;
                }
                // A RuntimeException from one folder is logged and the loop goes on to the next
                // folder; encrypt returning false is simply not counted.
                try {
                    boolean success = folderService.encrypt(info, subject);
                    if (success) {
                        ++encrypted;
                    }
                } catch (RuntimeException e) {
                    logWarning(info.getName() + ": Not encrypted for " + subject.getUsername() + ". " + e);
                }
            }
            if (encrypted > 0) {
                logInfo("Successfully encrypted " + encrypted + " folders for account " + subject.getUsername());
            } else {
                logInfo("No folders for account " + subject.getUsername() + " were found that could be encrypted.");
            }
        }));
        sendMessageWithStatus(req, resp, t(req, "api.accounts.migrate_to_encrypted",
            subject.getUsername()), StatusCode.OK);
    }

    public boolean correctStoragePathsAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Runs synchronously over every folder charged to the account. A missing FolderService skips
     * only that folder, and the answer is OK even when folders were skipped.
     */
    public void correctStoragePaths(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account subject = getAccount(req);
        if (Objects.isNull(subject)) {
            notFound(req, resp, "account");
            return;
        }
        for (FolderInfo info : subject.getFoldersCharged()) {
            FolderService folderService = ServiceRegistry.getFolderService(getController(), info);
            if (folderService == null) {
                logSevere("Failed to get FolderService for correcting storage path of folder " + info.getName() + " / account: " + subject.getUsername());
                continue;
            }
            folderService.correctStoragePath(info, subject, true);
        }
        sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
    }

    public boolean restoreAllFoldersAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Finds all archives of the account and restores each one, passing the caller as the acting
     * account. A failing archive is logged and the rest are still tried, so the answer is always
     * OK once the account exists.
     */
    public void restoreAllFolders(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account subject = getAccount(req);
        if (Objects.isNull(subject)) {
            notFound(req, resp, "account");
            return;
        }
        PowerFolderServerPlugin plugin = PowerFolderServerPlugin.getInstance(getController());
        ArchiveManager archiveDAO = plugin.getArchiveManager();
        Map<?, Path> archives = archiveDAO.findArchives(subject, null);
        // Locks on the interned OID string. Equal strings intern to the same instance, so two
        // restores for the same account in parallel requests run one after the other, while
        // restores for other accounts are not blocked.
        synchronized (subject.getOID().intern()) {
            for (Map.Entry<?, Path> entry : archives.entrySet()) {
                try {
                    archiveDAO.restoreFolder(entry.getValue(), subject, getAccount());
                } catch (RuntimeException e) {
                    logWarning("Failed to restore folder at " + entry.getValue() + ". " + e, e);
                }
            }
        }
        sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Federated callers are refused; everyone else needs server admin permission. A null caller
     * falls through to the admin check.
     */
    public boolean syncLDAPAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account account = getAccount();
        if (Objects.nonNull(account) && (account.isFederatedAccount())) {
            return false;
        }
        return hasServerAdminPermission();
    }

    /**
     * Re-reads the account from LDAP by username and stored DN. A null result counts as a failed
     * sync and nothing is stored; otherwise the account returned by the sync, not the one loaded
     * from the request, is saved.
     */
    public void syncLDAP(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account subject = getAccount(req);
        if (Objects.isNull(subject)) {
            notFound(req, resp, "account");
            return;
        }
        LdapAccountSync accountSync = new LdapAccountSync(getController());
        Account account = accountSync.syncAccount(subject.getUsername(), subject.getLdapDN());
        if (account == null) {
            sendError(req, resp, t(req, "api.accounts.sync_ldap.fail"));
            return;
        }
        getDAOProvider().getAccountDAO().store(account);
        sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
    }

    public boolean mergeAccountInFederationAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Changes only accounts the merger reports as eligible. An ineligible account is answered with
     * NOT_MODIFIED and the generic server error text.
     */
    public void mergeAccountInFederation(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account subject = getAccount(req);
        if (Objects.isNull(subject)) {
            notFound(req, resp, "account");
            return;
        }
        FederationAccountMerger merger = FederationAccountMerger.create(getController());
        if (merger.isEligible(subject)) {
            merger.applyToAccount(subject);
            sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(req, resp, t(req, "api.server_error"), StatusCode.NOT_MODIFIED);
        }
    }

    /**
     * Federated callers are refused. The requested account must exist, and the caller must be a
     * server admin or hold organization admin permission for that account's organization. Despite
     * its name, the flag checks only the subject's own organization, not any organization.
     */
    public boolean setActivationDateAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account actor = getAccount();
        if (Objects.nonNull(actor) && (actor.isFederatedAccount())) {
            return false;
        }
        Account acc = getAccount(req);
        boolean isOrgAdminOfAnyOrganization = (!Objects.isNull(acc) && Objects.nonNull(actor) && acc.isMemberOfOrganization() && actor.hasPermission(
                OrganizationAdminPermission.of(acc.getOrganizationOID())));
        return Objects.nonNull(acc) && (isOrgAdminOfAnyOrganization || hasServerAdminPermission());
    }

    /**
     * Sets one account's activation date from the date parameter in dd.MM.yyyy form, or to the
     * current time when the parameter is blank. SimpleDateFormat is lenient by default, so day 32
     * of month 01 is accepted and rolls into the next month. Only unparseable text gives
     * BAD_REQUEST. The parsed value is midnight in the server's default time zone.
     */
    public void setActivationDate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account subject = getAccount(req);
        if (Objects.isNull(subject)) {
            notFound(req, resp, "account");
            return;
        }
        String dateStr = req.getParameter("date");
        Date activationDate;
        if (StringUtils.isBlank(dateStr)) {
            activationDate = new Date();
        } else {
            SimpleDateFormat dateParser = new SimpleDateFormat("dd.MM.yyyy");
            try {
                activationDate = dateParser.parse(dateStr);
            } catch (ParseException e) {
                sendMessageWithStatus(req, resp, t(req, "api.illegal_characters"), StatusCode.BAD_REQUEST);
                return;
            }
        }
        // Update account
        subject.setActivationDate(activationDate);
        // The dated note records in the account's own notes that the change came through the API.
        subject.addNotesWithDate("Activation date set by API");
        getDAOProvider().getAccountDAO().store(subject);
        sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
    }

    public boolean setActivationDateAllAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Applies the same date rules to every account, storing them one at a time. Unlike
     * setActivationDate, a parse error is answered through sendError with its own message key.
     */
    public void setActivationDateAll(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String dateStr = req.getParameter("date");
        Date activationDate;
        if (StringUtils.isBlank(dateStr)) {
            activationDate = new Date();
        } else {
            SimpleDateFormat dateParser = new SimpleDateFormat("dd.MM.yyyy");
            try {
                activationDate = dateParser.parse(dateStr);
            } catch (ParseException e) {
                sendError(req, resp, t(req, "api.accounts.set_activation_date.error"));
                return;
            }
        }
        for (Account account : getDAOProvider().getAccountDAO().findAllAccounts()) {
            account.setActivationDate(activationDate);
            account.addNotesWithDate("Activation date set by API");
            getDAOProvider().getAccountDAO().store(account);
        }
        sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Refuses null and federated callers. Server admins and admins of any organization may import.
     */
    public boolean importAccountCSVAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account actor = getAccount();
        if (Objects.isNull(actor) || Objects.nonNull(actor) && actor.isFederatedAccount()) {
            return false;
        }
        return hasServerAdminPermission() || actor.isAdminOfAnyOrganization();
    }

    /**
     * Reads a multipart upload and imports every file whose name ends in csv. After the header
     * line, each row holds username, first name, last name, organization, storage in GB and up to
     * three optional custom values. An existing login is updated and an unknown one is created.
     * Rejected rows are collected with a reason; any rejection turns the answer into a CSV error
     * report, otherwise CREATED is sent.
     */
    public void importAccountCSV(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The caller's rights are checked by importAccountCSVAllowed; here only the form of the
        // request: the CSV files come as a multipart upload.
        if (!ServletFileUpload.isMultipartContent(req)) {
            sendError(req, resp, t(req, "api.missing_parameters"), HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        ServletFileUpload upload = ServletUtils.createFileUpload(new DiskFileItemFactory());
        String filename = null;
        int line = 1;
        List<String[]> errorLines = new ArrayList<>();
        try {
            // Get list of all uploaded files
            List<FileItem> files = ServletUtils.getFileItems(upload.parseRequest(req));
            Iterator<FileItem> it = files.iterator();
            AccountDAO accountDAO = getDAOProvider().getAccountDAO();
            OrganizationDAO organizationDAO = getDAOProvider().getOrganizationDAO();
            // Import the accounts of every uploaded CSV file
            Translator translator = getTranslator(req);
            while (it.hasNext()) {
                FileItem fileItem = it.next();
                filename = fileItem.getName();
                // Takes the text after the last dot, or the whole name when there is no dot
                // (lastIndexOf gives -1, plus 1 is 0). The comparison is case-sensitive, so
                // "users.csv" is imported but "users.CSV" is skipped.
                String filesuffix = filename.substring(filename.lastIndexOf(".") + 1);
                if (filesuffix.endsWith("csv")) {
                    InputStream inputStream = fileItem.getInputStream();
                    // Comma separator, double-quote quoting, and the first line skipped as the
                    // header.
                    CSVReader reader = new CSVReader(new InputStreamReader(inputStream, "UTF-8"), ',', '\"', 1);
                    try {
                    // readAll loads the whole file into memory before any row is processed.
                    List<String[]> myEntries = reader.readAll();
                    int failed = 0;
                    for (String[] nextLine : myEntries) {
                        line++;
                        // A row with fewer than five columns throws
                        // ArrayIndexOutOfBoundsException, caught at the end of the method. That
                        // ends the whole import, while rows stored before it stay stored.
                        String username = nextLine[0];
                        String firstname = nextLine[1];
                        String lastname = nextLine[2];
                        String organizationName = nextLine[3];
                        String storage = nextLine[4];
                        String custom1 = nextLine.length > 5 ? nextLine[5] : null;
                        String custom2 = nextLine.length > 6 ? nextLine[6] : null;
                        String custom3 = nextLine.length > 7 ? nextLine[7] : null;

                        Account account = accountDAO.findByLogin(username);

                        // Existing accounts are validated with LoginUtil on the raw username, new
                        // ones with isUsableUsername on the trimmed username. A rejected row is
                        // counted as failed and skipped.
                        if (account != null ? !LoginUtil.isValidUsername(getController(), username) : !isUsableUsername(username.trim())) {
                            // Invalid email address.
                            String reason = translator.get("account.import.error.invalid.email");
                            errorLines.add(new String[]{username, reason});
                            logWarning("Importing account " + username + " failed. " + reason);
                            ++failed;
                            continue;
                        }

                        if (account == null) {
                            // Prepare new account
                            account = AccountFactory.createAccountWithDefaults(getController());
                            account.setActivationDate(new Date());
                            account.setAutoRenew(999, null, true);
                        }

                        // Stays null when no organization applies; a null value leaves the
                        // account's current organization unchanged.
                        String organizationOID = null;
                        // Callers without server admin or organization-create permission may only
                        // assign organizations they administer. A blank organization column falls
                        // back to the caller's own organization, which the caller must administer.
                        // A caller who administers no organization leaves organizationOID null.
                        if (!getAccount().hasPermission(AdminPermission.INSTANCE) && !getAccount().hasPermission(OrganizationCreatePermission.INSTANCE))
                        {
                            if (getAccount().isAdminOfAnyOrganization()) {
                                if (StringUtils.isNotBlank(organizationName)) {
                                    // The organization column holds the organization's name, as
                                    // written in the file.
                                    Organization organization = organizationDAO.findByName(organizationName);
                                    if (organization == null) {
                                        String reason = translator.get("account.import.error.organization.not.found", organizationName);
                                        errorLines.add(new String[]{username, reason});
                                        logWarning("Failed to import user " + username + ". " + reason);
                                        failed++;
                                        continue;
                                    }
                                    if (getAccount().hasPermission(OrganizationAdminPermission.of(organization.getOID()))) {
                                        // Intended result.
                                        organizationOID = organization.getOID();
                                    } else {
                                        String reason = translator.get("account.import.error.organization.permission", organizationName);
                                        errorLines.add(new String[]{username, reason});
                                        logWarning("Failed to import user " + username + ". " + reason);
                                        failed++;
                                        continue;
                                    }
                                } else {
                                    if (getAccount().isAdminOfOwnOrganization()) {
                                        // Intended result.
                                        organizationOID = getAccount().getOrganizationOID();
                                    } else {
                                        String reason = translator.get("account.import.error.organization.not.main");
                                        errorLines.add(new String[]{username, reason});
                                        logWarning("Failed to import user " + username + ". " + reason);
                                        failed++;
                                        continue;
                                    }
                                }
                            }
                        } else {
                            // Server admin or allowed to create organizations.
                            if (StringUtils.isNotBlank(organizationName)) {
                                Organization organization = organizationDAO.findByName(organizationName);
                                if (organization != null) {
                                    organizationOID = organization.getOID();
                                } else {
                                    String reason = translator.get("account.import.error.organization.not.found.import.ok", organizationName);
                                    errorLines.add(new String[]{username, reason});
                                    logWarning(reason);
                                }
                            }
                        }

                        // Checked per row after the organization is chosen. A denial answers
                        // FORBIDDEN and stops the whole import; rows already stored stay stored.
                        if (!hasPermissionToChangeOrganization(account, organizationOID)) {
                            sendMessageWithStatus(req, resp, t(req, "api.permission_denied"), StatusCode.FORBIDDEN);
                            return;
                        }

                        account.setUsername(username);
                        // Empty columns leave the stored values untouched, so a CSV update can
                        // never blank a name, storage size or custom field.
                        if (firstname != null && !firstname.equals("")) {
                            account.setFirstname(firstname);
                        }
                        if (lastname != null && !lastname.equals("")) {
                            account.setSurname(lastname);
                        }
                        if (organizationOID != null) {
                            account.setOrganizationOID(organizationOID);
                        }
                        if (storage != null && !storage.equals("")) {
                            // Integer.parseInt accepts only a plain integer. A value such as
                            // "10GB" or " 10 " throws NumberFormatException, which neither catch
                            // below handles, so it leaves this method.
                            account.getOSSubscription().setStorageSizeGB(Integer.parseInt(storage));
                        }
                        if (custom1 != null && !custom1.equals("")) {
                            account.setCustom1(custom1);
                        }
                        if (custom2 != null && !custom2.equals("")) {
                            account.setCustom2(custom2);
                        }
                        if (custom3 != null && !custom3.equals("")) {
                            account.setCustom3(custom3);
                        }
                        // Save to database
                        accountDAO.store(account);
                    }
                    // Logs a per-file summary: 2 failed rows out of 10 gives "Imported 8/10".
                    if (failed > 0) {
                        logWarning("Imported " + (myEntries.size() - failed) + '/' + myEntries.size() + " accounts from file '" + filename + "'.");
                        sendImportErrors(req, resp, errorLines);
                    } else {
                        logInfo("Successfully imported " + myEntries.size() + '/' + myEntries.size() + " accounts from file '" + filename + "'.");
                        sendMessageWithStatus(req, resp, t(req, "api.data_created"), StatusCode.CREATED);
                    }
                    } finally {
                        reader.close();
                    }
                }
            }
        } catch (FileUploadException | IOException e) {
            // The filename may still be null when parsing fails before the first file;
            // Objects.toString then writes an empty name. Rows rejected up to this point are
            // included in the report.
            logSevere("Failed to import account CSV file '" + filename + "'." + e, e);
            errorLines.add(new String[]{Objects.toString(filename, ""), t(req, "account.import.error.unreadable")});
            sendImportErrors(req, resp, errorLines);
        } catch (ArrayIndexOutOfBoundsException e) {
            logSevere("Failed to import account CSV file '" + filename + "'. Invalid CSV format."
                + " Check lines for correct number of delimiters." + e);
            // Reports the line counter's value at the moment of failure, which is the file line of
            // the short row.
            errorLines.add(new String[]{Objects.toString(filename, ""), t(req, "account.import.error.invalid.format", String.valueOf(line))});
            sendImportErrors(req, resp, errorLines);
        }
    }

    /**
     * Does nothing when the response is already committed, for example after an earlier answer has
     * been written. Otherwise it sends status 400 with a CSV attachment named import_errors.csv: a
     * translated header row, then one username/reason row per error.
     */
    private void sendImportErrors(HttpServletRequest req, HttpServletResponse resp, List<String[]> errorLines) {
        if (resp.isCommitted()) {
            return;
        }
        try {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.setContentType("text/csv");
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            resp.setHeader("Content-Disposition", "attachment; filename=\"import_errors.csv\"");
            CSVWriter csvWriter = new CSVWriter(resp.getWriter());
            csvWriter.writeNext(new String[]{t(req, "account.import.err.csv.header.username"), t(req, "account.import.err.csv.header.reason")});
            for (String[] errorLine : errorLines) {
                csvWriter.writeNext(errorLine);
            }
            resp.getWriter().flush();
        } catch (IOException | IllegalStateException e) {
            logFine(req.getRemoteAddr() + ": Failed account import could not be answered. " + e);
        }
    }

    /**
     * Any logged-in caller may change a password.
     */
    public boolean changePasswordAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isLoggedIn();
    }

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

    /**
     * Lets the caller replace their own password. It requires `oldPassword` to match,
     * `newPassword` to meet the Unix policy and, when a change is required, the new password to
     * differ from the current one. It then stores the account and logs out every web session and
     * device.
     */
    public void changePassword(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();

        String oldPassword = request.getParameter("oldPassword");
        String newPassword = request.getParameter("newPassword");
        // A missing and a wrong old password get the same BAD_REQUEST answer with the
        // missing-parameters message, so a caller cannot tell the two apart.
        if (oldPassword != null && account.passwordMatches(Util.toCharArray(oldPassword))) {

            if (!LoginUtil.satisfiesUnixPolicy(newPassword)) {
                sendMessageWithStatus(request, response, t(request, "password.invalid"), StatusCode.NOT_ACCEPTABLE);
                return;
            }

            if (account.isPasswordChangeRequired() && account.passwordMatches(newPassword.toCharArray())) {
                sendMessageWithStatus(request, response, t(request, "api.accounts.password_unchanged"),
                    StatusCode.NOT_ACCEPTABLE);
                return;
            }

            // Read before the new password is set, so the later log line uses the value the
            // request started with.
            boolean passwordChangeRequired = account.isPasswordChangeRequired();
            account.setPasswordSalted(newPassword);
            getDAOProvider().getAccountDAO().store(account);

            // Logout
            getDAOProvider().getSessionDAO().removeByAccount(account.getOID());
            // Besides deleting web sessions, every device of the account is removed from the
            // member store and its node shut down.
            for (MemberInfo device : account.getDevices()) {
                getDAOProvider().getMemberInfoDAO().delete(device);
                device.getNode(getController(), true).shutdown();
            }

            logInfo(MessageFormat.format("AccountsAPI#changePassword - called by [Account : {0} @ {1}]",
                account.getDisplayName(), request.getRemoteAddr()));
            if (passwordChangeRequired) {
                logInfo(account + ": Password changed by the API, the password to be replaced is no longer valid");
            }

            sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(request, response, t(request, "api.missing_parameters"), StatusCode.BAD_REQUEST);
        }
    }

 
    /**
     * Decides in a fixed order, with the first matching rule winning. Federated callers are
     * refused first, then own-credential changes without a verified second factor. Server admins
     * pass next. A target that is a server admin needs a server admin caller. Otherwise the caller
     * needs organization admin rights for the target's organization.
     */
    public boolean storeAllowed(HttpServletRequest request, HttpServletResponse response) {
        Account account = getAccount();
        if (Objects.nonNull(account) && account.isFederatedAccount()) {
            return false;
        }

        Account target = getAccount(request);
        // Own credentials may only be changed from the own web session that passed the second factor
        if (Objects.nonNull(account) && !allowsOwnStoreCredentials(request, account, target)) {
            return false;
        }

        if (hasServerAdminPermission()) {
            return true;
        }

        // Reached only when the caller is not a server admin, because a server admin already
        // returned true above.
        if (Objects.nonNull(target) && target.hasPermission(AdminPermission.INSTANCE)) {
            // Server admins can only be edited by server admins, no matter the organization
            logWarning(account + ": Refused store of the server admin " + target.getUsername()
                + ", only a server admin may change it");
            return false;
        }

        // Otherwise an organization admin of the target's organization
        if (Objects.nonNull(target)) {
            return Objects.nonNull(account) && account.hasPermission(OrganizationAdminPermission.of(target.getOrganizationOID()));
        }
        // No target means a new account is requested; any organization admin permission is enough
        // here, and `store` later checks the organization itself.
        return hasOrganizationAdminPermission();
    }

    /** Checks changes of the password, the emails or the username. */
    private boolean allowsOwnStoreCredentials(HttpServletRequest request, Account account, Account target) {
        // Picks the first changed credential in the order password, emails, username. A username
        // counts only if it differs from the target's, ignoring case and surrounding spaces. For
        // example, target `alice` with username ` Alice ` gives null, so the request passes this
        // check.
        String username = request.getParameter("username");
        String credential = StringUtils.isNotBlank(request.getParameter("password")) ? "password"
            : request.getParameter("emails") != null ? "emails"
            : target != null && StringUtils.isNotBlank(username) && !username.trim().equalsIgnoreCase(target.getUsername())
                ? "username" : null;
        return credential == null || allowsOwnCredential(request, account, target, credential, "store");
    }

    /** Own credentials need the own web session that passed the second factor. */
    private boolean allowsOwnCredential(HttpServletRequest request, Account account, Account target, String credential, String action) {
        // Edits of another account, or of a new account with no target, are not decided here;
        // `storeAllowed` handles them with its later rules.
        if (target == null || !account.getOID().equals(target.getOID())) {
            return true;
        }
        if (AuthFilter.isApiSecondFactorVerified(request, account)) {
            return true;
        }
        logWarning(account.getUsername() + ": Refused own " + credential + " by " + action + " from " + request.getRemoteAddr()
            + ", not the own web session that passed the second factor");
        return false;
    }

    /** Only a server admin may set a base path, and only one the server allows. */
    private boolean allowsAccountBasePath(Account account, Account target, String basePath) {
        // Tests the caller's own AdminPermission. Even for an admin, the share service still
        // decides whether the given path is allowed.
        if (!account.hasPermission(AdminPermission.INSTANCE)) {
            logWarning(account.getUsername() + ": Refused base path " + basePath + " for " + target.getUsername()
                + ", only a server admin may");
            return false;
        }
        return PowerFolderServerPlugin.getInstance(getController()).getStorageGuard().isAccountBaseAllowed(basePath);
    }

 
    /**
     * Creates an account when the request resolves no target, otherwise updates it. Every check
     * that can fail runs before `adao.store`, so a refused request returns before persisting.
     * Absent parameters leave fields unchanged. After storing it reloads the account, applies the
     * profile and invalidates sessions on a password change. It then responds and sends the
     * registration mail in the background, with federation notice, reindexing and tracking after
     * that.
     */
    public void store(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Account target = getAccount(request);

        String username = request.getParameter("username");
        if (StringUtils.isNotBlank(username)) {
            // Lower-cased and trimmed before any lookup or check, so the existence test and the
            // stored username use the same normalized form.
            username = username.toLowerCase().trim();

            // Check for usernameExists criteria violation
            if (StringUtils.isBlank(request.getParameter("id")) && adao.findByUsername(username) != null) {
                sendMessageWithStatus(request, response, t(request, "api.already_exists"), StatusCode.CONFLICT);
                return;
            }
            // An unchanged username of an existing account skips the validity check
            boolean reclaimsOwnAccount = target != null && username.equalsIgnoreCase(target.getUsername());
            // An existing account resubmitting its current username skips `isUsableUsername`, so a
            // username that would now fail that check can still be saved unchanged, for example
            // target `bob` with username `bob`.
            if (!reclaimsOwnAccount && !isUsableUsername(username)) {
                sendMessageWithStatus(request, response, t(request, "api.accounts.username_invalid"),
                    StatusCode.UNPROCESSABLE_ENTITY);
                return;
            }

        }

        // Read org id parameter. If you are admin, you can change the organization.
        String organizationOID = null;
        // Only a server admin, or an organization admin of the requested organization, may pick
        // `organizationID`. Otherwise the caller's own organization is used. For example, an admin
        // of organization A sending `organizationID=B` without rights for B ends up with A.
        boolean orgAdminFlag = request.getParameter("organizationID") != null
            && account.hasPermission(OrganizationAdminPermission.of(request.getParameter("organizationID")));
        if (account.hasPermission(AdminPermission.INSTANCE) || orgAdminFlag) {
            organizationOID = request.getParameter("organizationID");
        }
        if (organizationOID == null) {
            organizationOID = account.getOrganizationOID();
        }

        String password = request.getParameter("password");

        // A missing password skips the policy check, while any sent value, even an empty one, must
        // satisfy it.
        if (null != password && !LoginUtil.satisfiesUnixPolicy(password)) {
            sendMessageWithStatus(request, response, t(request, "api.accounts.password_policy_mismatch"),
                StatusCode.NOT_ACCEPTABLE);
            return;
        }

        String notes = request.getParameter("notes");
        String language = request.getParameter("language");
        String basePath = request.getParameter("basePath");
        String custom1 = request.getParameter("custom1");
        String custom2 = request.getParameter("custom2");
        String custom3 = request.getParameter("custom3");
        String serverID = request.getParameter("serverID");
        String emailsText = request.getParameter("emails");
        String[] emailArray = null;
        if (emailsText != null) {
            // Split on commas without trimming: `a,b` gives `["a","b"]` and an empty parameter
            // gives `[""]`.
            emailArray = emailsText.split(",");
        }

        String firstname = request.getParameter("firstname");
        String surname = request.getParameter("surname");
        String telephone = request.getParameter("telephone");
        String ldapDN = request.getParameter("ldapDN");
        String shibbolethPersistentID = request.getParameter("shibbolethPersistentID");

        // Logs the permission count of an existing target, or `new` when the request creates one.
        logInfo("AccountsAPI#store - called by [Account : %s @ %s] Username : %s, Firstname : %s, Lastname : %s, Permissions : %s",
            account.getDisplayName(), request.getRemoteAddr(), username, firstname, surname,
            target != null ? target.getPermissions().size() : "new");

        // Fetch and test serverID
        ServerInfo serverInfo;
        boolean serverStatic;
        // A blank or `dynamic` serverID lets the cluster choose a node, which is marked
        // non-static. Any other value is looked up by ID and marked static.
        if (StringUtils.isBlank(serverID) || "dynamic".equalsIgnoreCase(serverID)) {
            // Dynamic server assignment
            ClusterService clusterService = getService(ClusterService.class);
            serverInfo = clusterService.getNodeForNewAccounts(null);
            serverStatic = false;
        } else {
            serverInfo = getDAOProvider().getServerInfoDAO().findByID(serverID);
            serverStatic = true;
        }

        // Either lookup may return null; the request then fails with NOT_FOUND before the account
        // is touched.
        if (serverInfo == null) {
            sendMessageWithStatus(request, response, t(request, "api.server_not_found"), StatusCode.NOT_FOUND);
            return;
        }

        // Defaults to 999 when neither `devicesAllowed` nor `licenseDevices` is given, and
        // `devicesAllowed` wins when both are. For example, `5` gives 5, and `abc` ends the
        // request with BAD_REQUEST.
        int devicesAllowed = 999;
        String devicesText = request.getParameter("devicesAllowed");
        if (StringUtils.isBlank(devicesText)) {
            devicesText = request.getParameter("licenseDevices");
        }
        if (StringUtils.isNotBlank(devicesText)) {
            try {
                devicesAllowed = Integer.valueOf(devicesText);
            } catch (Exception e) {
                sendMessageWithStatus(request, response,
                    t(request, "api.accounts.store_unable_to_parse_lisence_devices", devicesText, e.toString()),
                    StatusCode.BAD_REQUEST);
                return;
            }
        }

        // if target wasn't set, we're creating a new account
        boolean isNew = false;
        if (target == null) {
            isNew = true;

            if (StringUtils.isBlank(username)) {
                sendMessageWithStatus(request, response, t(request, "api.missing_parameters"), StatusCode.BAD_REQUEST);
                return;
            }

            // Check for usernameExists criteria violation
            if (null != request.getParameter("id") ||
                null == getDAOProvider().getAccountDAO().findByUsername(username)) {
                // A new account is created when an `id` parameter was sent, even one that resolved
                // no target, or when no account has this username yet.
                target = AccountFactory.createAccountWithLanguage(getController());
                initAccount(username, target, serverInfo);
            } else {
                sendMessageWithStatus(request, response, t(request, "api.already_exists"), StatusCode.CONFLICT);
                return;
            }
        }

        // Only a server admin may change the base path
        boolean basePathChanged = StringUtils.isNotBlank(basePath) && !basePath.equals(target.getBasePath());
        // Compared with the target's current base path, so resubmitting the same non-blank path
        // needs no admin rights.
        if (basePathChanged && !allowsAccountBasePath(account, target, basePath)) {
            sendMessageWithStatus(request, response, t(request, "api.permission_denied"), StatusCode.FORBIDDEN);
            return;
        }

        // Change the organization id
        if (null != organizationOID) {
            // test access
            if (!hasPermissionToChangeOrganization(target, organizationOID)) {
                sendMessageWithStatus(request, response, t(request, "api.permission_denied"), StatusCode.FORBIDDEN);
                return;
            }
            target.setOrganizationOID(organizationOID);
        }

        if (StringUtils.isNotBlank(username)) {
            target.setUsername(username);
        }

        // Federated accounts keep their server assignment; the server resolved above is ignored
        // for them.
        if (!target.isFederatedAccount()) {
            target.setServer(serverInfo);
            target.setServerStatic(serverStatic);
        }

        boolean passwordChanged = false;
        // Re-salted only when the password differs from the current one. `passwordChanged` then
        // drives the logout after storing, so resubmitting the same password logs nobody out.
        if (StringUtils.isNotBlank(password) && !target.passwordMatches(password.toCharArray())) {
            target.setPasswordSalted(password);
            passwordChanged = true;
        }

        // For this and the following fields, an absent parameter leaves the value unchanged, while
        // a present but empty one overwrites it.
        if (Objects.nonNull(notes)) {
            target.setNotes(notes);
        }

        if (custom1 != null) {
            target.setCustom1(custom1);
        }
        if (custom2 != null) {
            target.setCustom2(custom2);
        }
        if (custom3 != null) {
            target.setCustom3(custom3);
        }
        // Replaces the full set: all existing addresses are removed first, then each split entry
        // is added.
        if (emailArray != null) {
            // Remove existing email addresses
            for (String email : target.getEmails()) {
                target.removeEmail(email);
            }
            // And replace with new ones
            for (String email : emailArray) {
                target.addEmail(email);
            }
        }
        // An absent `basePath` leaves it unchanged, a blank one clears it to null, and any other
        // value is set.
        if (basePath != null) {
            if (StringUtils.isNotBlank(basePath)) {
                target.setBasePath(basePath);
            } else {
                target.setBasePath(null);
            }
        }

        if (firstname != null) {
            target.setFirstname(firstname);
        }
        if (surname != null) {
            target.setSurname(surname);
        }
        if (telephone != null) {
            target.setTelephone(telephone);
        }

        if (ldapDN != null) {
            target.setLdapDN(ldapDN);
        }

        if (shibbolethPersistentID != null) {
            target.setShibbolethPersistentID(shibbolethPersistentID);
        }

        Date date = null;
        // Applies only when `validTill` is sent. A bad format gives BAD_REQUEST. A new date on the
        // caller's own account is refused, as is a date for LDAP accounts whose expiration is
        // mapped. A null date passes both checks and is stored, clearing the expiry.
        if (request.getParameterMap().containsKey("validTill")) {
            try {
                date = parseJsonDateParameter(request, "validTill");
            } catch (DateTimeParseException e) {
                sendMessageWithStatus(request, response, t(request,
                    "api.accounts.store_invalid_validtill_format"),
                    StatusCode.BAD_REQUEST);
                return;
            }

            // `account.equals(target)` means callers editing their own account; resubmitting the
            // current date is still allowed.
            if (date != null && !date.equals(target.getOSSubscription().getValidTill()) && account.equals(target)) {
                sendMessageWithStatus(request, response, t(request, "api.not_allowed"),
                    StatusCode.METHOD_NOT_ALLOWED);
                return;
            }

            // If authByLDAP && expiration is mapped, then the value of validTill
            // is managed by LDAP
            if (target.authByLDAP() && null != date) {
                LDAPConfiguration configuration = PowerFolderServerPlugin.getInstance(getController())
                    .findLdapConfiguration(target.getLdapDN());
                if (configuration != null && configuration.isExpirationMapped()) {
                    sendMessageWithStatus(request, response, t(request, "api.not_allowed"),
                        StatusCode.METHOD_NOT_ALLOWED);
                    return;
                }
            }

            target.getOSSubscription().setValidTill(date);
        }

        if (StringUtils.isNotBlank(language) && Translator.isSupported(language)) {
            target.setLanguage(language.toLowerCase());
        }

        // Runs on every request unless a negative device count was sent. It uses the 999 default
        // when no count is given, `date` (null when `validTill` was absent) and the current pro
        // flag.
        if (devicesAllowed >= 0) {
            target.setAutoRenew(devicesAllowed, date, target.isProUser());
        }

        // Must come after the call above: it keeps the devices and end date just set and replaces
        // only the pro flag.
        if (request.getParameter("proUser") != null) {
            boolean parseBoolean = Boolean.parseBoolean(request.getParameter("proUser"));
            target.setAutoRenew(target.getAutoRenewDevices(), target.getAutoRenewTill(), parseBoolean);
        }

        String maxFoldersText = request.getParameter("maxFolders");
        if (StringUtils.isNotBlank(maxFoldersText)) {
            // Runs after `proUser`, so an unlimited folder count turns the account pro even when
            // `proUser=false` was sent.
            target.setMaxFolders(Integer.valueOf(maxFoldersText));

            // Is the account now a pro user?
            if (target.isMaxFoldersUnlimited()) {
                // User now a pro user!
                target.setAutoRenew(target.getAutoRenewDevices(), target.getAutoRenewTill(), true);
            }
        }

        boolean quotaIncreased = false;
        if (request.getParameter("spaceAllowed") != null) {
            // A negative value becomes the fixed maximum quota. Used space is the summed size of
            // the folders charged to the target. Lowering the quota below that size triggers an
            // organization reindex right away; raising it triggers an account reindex after the
            // response.
            long parseLongParameter = parseLongParameter(request, "spaceAllowed");
            // A negative value is replaced by the fixed maximum quota
            if (0L > parseLongParameter) {
                parseLongParameter = 10736344498176L;
            }

            long foldersUsed = LongStream.of(getDAOProvider().getFolderSettingsDAO()
                    .getStorageSizes(FolderInfo.ids(target.getFoldersCharged())))
                .sum();

            // Compared before `setStorageSize` below, because afterwards old and new values would
            // be equal.
            quotaIncreased = parseLongParameter > target.getOSSubscription().getStorageSize();
            long storageSize = target.getOSSubscription().getStorageSize();
            target.getOSSubscription().setStorageSize(parseLongParameter);

            // Log changes of quotas
            if (storageSize != parseLongParameter) {
                logInfo("AccountsAPI#store - quota changed by [Account: %s @ %s] for Account: %s, Old quota: %d bytes, " +
                        "New quota: %d bytes",
                    account.getDisplayName(), request.getRemoteAddr(), target.getUsername(), storageSize, parseLongParameter
                );
            }

            // Quota reduced below the used size: reindex
            if (parseLongParameter < foldersUsed) {
                new OrganizationReindexer(getController())
                    .reindex(target);
            }
        }

        // Marks a change only when `active=true` meets an account without an activation date.
        // `true` on an already active account sends no mail, and any other value clears the date.
        boolean activationChanged = false;
        String activeText = request.getParameter("active");
        if (activeText != null) {
            if (activeText.equalsIgnoreCase("true")) {
                if (target.getActivationDate() == null) {
                    target.setActivationDate(new Date());
                    activationChanged = true;
                }
            } else {
                target.setActivationDate(null);
            }
        }

        // Admin and organization-create permissions can only be changed by server admins; from
        // other callers these parameters are ignored without an error. Granting is repeated even
        // when the permission is already held, but it is logged only on a real change.
        if (account.hasPermission(AdminPermission.INSTANCE)) {
            String adminPermissionText = request.getParameter("adminPermission");
            if (adminPermissionText != null) {
                boolean hasPermission = target.hasPermission(AdminPermission.INSTANCE);
                if (adminPermissionText.equalsIgnoreCase("true")) {
                    target.grant(AdminPermission.INSTANCE);
                    if (!hasPermission) {
                        logAPI("AccountsAPI#store - admin permission granted by [Account: %s @ %s] to Account: %s",
                            account.getDisplayName(), request.getRemoteAddr(), target.getUsername());
                    }
                } else {
                    if (hasPermission) {
                        target.revoke(AdminPermission.INSTANCE);
                        logAPI("AccountsAPI#store - admin permission revoked by [Account: %s @ %s] from Account: %s",
                            account.getDisplayName(), request.getRemoteAddr(), target.getUsername());
                    }
                }
            }

            String orgCreateText = request.getParameter("orgCreatePermission");
            if (orgCreateText != null) {
                boolean hasPermission = target.hasPermission(OrganizationCreatePermission.INSTANCE);
                if (null != orgCreateText && orgCreateText.equalsIgnoreCase("true")) {
                    target.grant(OrganizationCreatePermission.INSTANCE);
                    if (!hasPermission) {
                        logAPI("AccountsAPI#store - organization create permission granted by [Account: %s @ %s] to Account: %s",
                            account.getDisplayName(), request.getRemoteAddr(), target.getUsername());
                    }
                } else {
                    if (hasPermission) {
                        target.revoke(OrganizationCreatePermission.INSTANCE);
                        logAPI("AccountsAPI#store - organization create permission revoked by [Account: %s @ %s] from Account: %s",
                            account.getDisplayName(), request.getRemoteAddr(), target.getUsername());
                    }
                }
            }

        }

        // A storage or user limit ends the request with its own status. No profile, session
        // invalidation, mail or reindex happens then.
        try {
            adao.store(target);
        } catch (StorageLimitException limitExceeded) {
            sendLimitExceeded(request, response, limitExceeded, StatusCode.PRECONDITION_FAILED);
            return;
        } catch (OrganizationMaxUsersException maxUsersExceeded) {
            sendLimitExceeded(request, response, maxUsersExceeded, StatusCode.REQUEST_TOO_LONG);
            return;
        }

        // Reloaded so the profile works on the stored state; if the lookup finds nothing, the
        // in-memory target is used.
        Account reloaded = adao.findByOID(target.getOID());
        if (reloaded != null) {
            target = reloaded;
        }

        // Apply the configuration profile
        AppliedProfile profile = applyProfile(target, isNew);

        // if password changed, invalidate all sessions
        if (passwordChanged) {
            // Done after storing, so the new password is persisted before sessions and devices are
            // removed.
            getDAOProvider().getSessionDAO().removeByAccount(target.getOID());
            for (MemberInfo device : target.getDevices()) {
                getDAOProvider().getMemberInfoDAO().delete(device);
                device.getNode(getController(), true).shutdown();
            }
        }

        // New accounts always count as activated, so they always get the registration mail.
        if (isNew) {
            activationChanged = true;
        }

        // A profile refusal answers PRECONDITION_FAILED even though the account was already
        // stored; the steps after the response still run.
        if (profile.refused() != null) {
            sendLimitExceeded(request, response, profile.refused(), StatusCode.PRECONDITION_FAILED);
        } else if (isNew) {
            sendMessageWithStatusAndID(request, response, t(request, "api.data_created"),
                target.getOID(), StatusCode.CREATED, profile.toJSON());
        } else {
            sendMessageWithStatusAndID(request, response, t(request, "api.data_updated"),
                target.getOID(), StatusCode.OK, profile.toJSON());
        }

        // Send the registration mail to new or newly activated accounts
        if (activationChanged) {
            // Copied into an effectively final variable for the lambda, since `target` was
            // reassigned. A password link is requested only for new accounts created without a
            // non-blank password. The mail is sent on an IO thread after the response.
            Account subject = target;
            boolean sendPasswordLink = isNew && StringUtils.isBlank(password);
            Runnable runnable = () -> ((ServerAccountService) ServiceRegistry.getService(getController(), AccountService.class))
                .sendRegistrationEmail(subject, false, sendPasswordLink);
            getController().getIOProvider().startIO(runnable);
        }

        // Runs after every successful store, whatever was changed.
        sendFederatedAccountDetailsChanged(target);

        // Reindex after the storage limit was raised
        if (quotaIncreased) {
            new AccountReindexer(getController()).reindex(target);
        }

        if (isNew) {
            // Tracked against the calling account, not the target.
            AmplitudeTracker.getInstance().track(getAccount(), "account_created");
        } else {
            AmplitudeTracker.getInstance().track(getAccount(), "account_updated");
        }
    }

    /**
     * Applies the configuration profile to the account and returns the folder permissions it newly granted, or the
     * refusal if a limit was exceeded.
     */
    AppliedProfile applyProfile(Account account, boolean isNew) {
        // Snapshots the permissions, runs auto-configuration with `adao.store` as its persist
        // callback, and reports the folder permissions that are new afterwards. A storage limit
        // returns the refusal with an empty list. Any other runtime failure is logged and the
        // grants are still computed from whatever was applied.
        Set<Permission> permissionsBefore = new HashSet<>(account.getPermissions());
        try {
            Config.autoConfigure(getController(), account, null, isNew, acc -> adao.store(acc));
        } catch (StorageLimitException limitExceeded) {
            return new AppliedProfile(limitExceeded, List.of());
        } catch (RuntimeException e) {
            logSevere(account.getUsername() + ": Unable to apply profile. " + e, e);
        }

        List<FolderPermission> granted = new ArrayList<>();
        for (Permission permission : account.getPermissions()) {
            // Only new folder permissions whose folder still exists count. For example, before
            // `{F1 read}`, after `{F1 read, F2 write}` with F2 found gives `[F2 write]`.
            if (permission instanceof FolderPermission folderPermission && !permissionsBefore.contains(permission)
                    && getDAOProvider().getFolderInfoDAO().findByID(folderPermission.getFolder().getId()) != null) {
                granted.add(folderPermission);
            }
        }
        return new AppliedProfile(null, granted);
    }

    /**
     * A valid username without whitespace; one containing an '@' also needs a valid email domain.
     */
    private boolean isUsableUsername(String username) {
        // Needs a valid username with no whitespace or Unicode space. A name containing `@` must
        // also have a valid mail domain. For example, `john doe` fails, `john` passes if valid,
        // and `a@b` depends on the domain check.
        if (!LoginUtil.isValidUsername(getController(), username) || USERNAME_BLANK.matcher(username).find()) {
            return false;
        }
        return username.indexOf('@') < 0 || Util.isValidEmail(username);
    }

 
    /**
     * Only server admins may block folders.
     */
    public boolean blockFoldersAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Server admin only
        return hasServerAdminPermission();
    }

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
            FolderSettings folderSettings = fsDAO.getById(ownedFolder.getId());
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
            FolderSettings folderSettings = fsDAO.getById(folder.getId());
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
        if (Objects.nonNull(account) && account.isAdminOfAnyOrganization() && Objects.nonNull(accountToReset)) {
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
                if (Util.isValidEmail(account.getUsername())) {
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
}
