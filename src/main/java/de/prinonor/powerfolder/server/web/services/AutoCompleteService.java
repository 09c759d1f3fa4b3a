/*
 * Answers web autocomplete requests for accounts, groups, organizations and folders. It queries
 * DAOs taken once from a DAOProvider and writes a JSON document straight to the servlet response.
 * Each public method fills a result array, may add a Pageable block through addPageable, and hands
 * both to writeResult, which nests them under ResultSet, writes and flushes. What a caller sees
 * depends on its permissions: super admins see more, organization admins are limited to their
 * organizations, and folder results are restricted to folders the account administers. JSON and
 * DAO failures reach the caller as IOException.
 */
package de.prinonor.powerfolder.server.web.services;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.FolderSettingsDAO;
import de.prinonor.powerfolder.server.db.NameMatcher;
import de.prinonor.powerfolder.server.db.OrganizationDAO;
import de.prinonor.powerfolder.server.web.api.folder.FolderView;
import de.prinonor.powerfolder.server.web.api.folder.GlobalFileSearch;
import de.prinonor.powerfolder.server.web.core.AccountFilterFactory;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.compare.FolderInfoIdComparator;
import de.prinonor.powerfolder.util.json.AutoCompleteAccountJSONConvert;
import de.prinonor.powerfolder.util.json.AutoCompleteFolderJSONConverter;
import de.prinonor.powerfolder.util.json.AutoCompleteGroupJSONConvert;
import de.prinonor.powerfolder.util.json.AutoCompleteOrganizationJSONConverter;
import de.prinonor.powerfolder.util.json.JSONConverter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service to handle the web 'autocomplete' requests.
 *
 */
public class AutoCompleteService {

    private static final Logger logger = Logger.getLogger(AutoCompleteService.class.getName());

    /**
     * Used as the maximum result count for account, group and organization lookups, and reported
     * as pageSize in Pageable.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Caps how many folder settings the admin branch of autoCompleteFolders loads, before
     * visibility, name and permission filtering.
     */
    private static final int FOLDER_SEARCH_LIMIT = 500;
    /**
     * Applied only when a filter is given; a blank filter returns every remaining folder.
     */
    private static final int MAX_FOLDER_SUGGESTIONS = 25;

    private final AccountDAO accountDAO;
    private final GroupDAO groupDAO;
    private final OrganizationDAO organizationDAO;
    private final FolderSettingsDAO folderSettingsDAO;
    private final FolderInfoDAO folderInfoDAO;
    private final AccountFilterFactory filterModelFactory;
    private final Controller controller;

    /**
     * All DAOs are fetched once here, and the instance keeps no other state besides these final
     * fields.
     */
    public AutoCompleteService(Controller controller, DAOProvider daoProvider) {
        this.controller = controller;
        this.accountDAO = daoProvider.getAccountDAO();
        this.groupDAO = daoProvider.getGroupDAO();
        this.organizationDAO = daoProvider.getOrganizationDAO();
        this.folderSettingsDAO = daoProvider.getFolderSettingsDAO();
        this.folderInfoDAO = daoProvider.getFolderInfoDAO();
        this.filterModelFactory = new AccountFilterFactory();
    }

    /**
     * Writes up to PAGE_SIZE matching accounts. When the caller fails the permission check, an
     * empty ResultSet without Pageable is written instead.
     */
    public void autoCompleteAccounts(HttpServletResponse response, Account controllingAccount,
                                     boolean organizationLimit, boolean validateOrganizationSubscription,
                                     String filter) throws IOException {

        String organizationOID = controllingAccount.getOrganizationOID();
        JSONObject o = new JSONObject();
        JSONObject resultSet = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            // && binds tighter than ||, so super admins always pass. Others need
            // validateOrganizationSubscription to be true and hasOrganizationScope to return true.
            if (controllingAccount.hasPermission(AdminPermission.INSTANCE) ||
                    validateOrganizationSubscription &&
                            hasOrganizationScope(controllingAccount, organizationLimit)) {
                AccountFilterModel model = filterModelFactory.createAccountFilter(
                        controllingAccount, organizationLimit, filter, organizationOID, PAGE_SIZE);
                List<Account> accounts;
                accounts = accountDAO.findByFilter(model);
                boolean isSuperAdmin = controllingAccount.hasPermission(AdminPermission.INSTANCE);
                for (Account account : accounts) {
                    // Callers who are not super admins never see accounts that hold
                    // AdminPermission.
                    if (!account.hasPermission(AdminPermission.INSTANCE) ||
                            isSuperAdmin) {
                        JSONConverter JSONConverter = new AutoCompleteAccountJSONConvert();
                        JSONObject jo = JSONConverter.convert(account);
                        array.put(jo);
                    }
                }

                // totalSize is the filter's maximum result count, not the number of accounts
                // written.
                addPageable(resultSet, model.getMaxResults(), getPageCount(model));
            }
            writeResult(response, o, resultSet, array);
        } catch (Exception e) {
            // Any failure, including JSON and DAO errors, is wrapped in an IOException.
            throw new IOException(e);
        }
    }

    /**
     * Writes the same JSON shape as the other results, with an empty Result array and no Pageable.
     */
    public void writeEmptyResult(HttpServletResponse response) throws IOException {
        try {
            JSONObject o = new JSONObject();
            JSONObject resultSet = new JSONObject();
            JSONArray array = new JSONArray();
            writeResult(response, o, resultSet, array);
        } catch (JSONException jse) {
            throw new IOException(jse);
        }
    }

    /**
     * Puts the array under ResultSet.Result, along with any Pageable already placed in resultSet,
     * so addPageable must run before this. flushBuffer commits the response, so status and headers
     * can no longer change afterwards.
     */
    private void writeResult(HttpServletResponse response, JSONObject o, JSONObject resultSet,
                             JSONArray array) throws JSONException, IOException {
        resultSet.put("Result", array);
        o.put("ResultSet", resultSet);

        Writer writer = response.getWriter();
        o.write(writer);
        response.flushBuffer();
    }

    private void addPageable(JSONObject resultSet, int total, int pageCount)
            throws JSONException {

        JSONObject pageable = new JSONObject();
        // curPage is always 1; only the first page is ever produced.
        pageable.put("curPage", 1);
        pageable.put("maxPages", pageCount);
        pageable.put("pageSize", PAGE_SIZE);
        pageable.put("totalSize", total);
        resultSet.put("Pageable", pageable);
    }

    private int getPageCount(AccountFilterModel model) {
        // Ceiling division: 10 gives (10+9)/10 = 1, 25 gives 34/10 = 3, and 0 gives 0.
        return (model.getMaxResults() + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    private boolean hasOrganizationScope(Account account, boolean organizationLimit) {
        // True when no organization limit applies, when the account belongs to an organization, or
        // when it administers at least one.
        return !organizationLimit
                || account.getOrganizationOID() != null
                || account.isAdminOfAnyOrganization();
    }

    public void autoCompleteGroups(HttpServletResponse response, Account controllingAccount,
                                   String filter) throws IOException {

        JSONObject o = new JSONObject();
        JSONObject resultSet = new JSONObject();
        JSONArray array = new JSONArray();

        GroupFilterModel groupFilterModel = filterModelFactory.createGroupFilter(
                controllingAccount, filter);
        groupFilterModel.setMaxResults(PAGE_SIZE);

        List<Group> groups = new ArrayList<>(groupDAO.getGroups(groupFilterModel));
        // With a blank filter, the caller's own groups are inserted if missing. Each goes to index
        // 0, so they end up in reverse of getGroups order and the list can exceed PAGE_SIZE.
        if (StringUtils.isBlank(filter)) {
            for (Group group : controllingAccount.getGroups()) {
                if (!groups.contains(group)) {
                    groups.add(0, group);
                }
            }
        }

        try {
            JSONConverter JSONConverter = new AutoCompleteGroupJSONConvert();
            for (Group group : groups) {
                JSONObject jo = JSONConverter.convert(group);
                // nAccounts costs one DAO count per group; nFolder is the size of the group's
                // permission collection.
                jo.put("nAccounts", accountDAO.countInGroup(group));
                jo.put("nFolder", group.getPermissions().size());
                array.put(jo);
            }

            addPageable(resultSet, groupFilterModel.getMaxResults(), getPageCount(groupFilterModel));

            writeResult(response, o, resultSet, array);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private int getPageCount(GroupFilterModel groupFilterModel) {
        return (groupFilterModel.getMaxResults() + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    public void autoCompleteOrganizations(HttpServletResponse response, Account controllingAccount,
                                          String filter) throws IOException {

        OrganizationFilterModel filterModel = new OrganizationFilterModel();
        JSONObject o = new JSONObject();
        JSONObject resultSet = new JSONObject();
        JSONArray array = new JSONArray();

        // The name restriction is set only for a non-blank filter; otherwise all names qualify.
        if (StringUtils.isNotBlank(filter)) {
            filterModel.setName(filter);
        }
        // Callers who are not super admins are limited to organizations whose admin account is
        // themselves.
        if (!controllingAccount.hasPermission(AdminPermission.INSTANCE)) {
            filterModel.setAdminAccountOID(controllingAccount.getOID());
        }
        // Accounts with OrganizationCreatePermission but no AdminPermission also add the
        // organization OID from each of their OrganizationAdminPermissions.
        if (controllingAccount.hasPermission(OrganizationCreatePermission.INSTANCE) &&
                !controllingAccount.hasPermission(AdminPermission.INSTANCE)) {
            for (Permission p : controllingAccount.getPermissions()) {
                if (p instanceof OrganizationAdminPermission) {
                    OrganizationAdminPermission op = (OrganizationAdminPermission) p;
                    filterModel.addOrgOID(op.getOrganizationOID());
                }
            }
            // Reached when no OrganizationAdminPermission added an OID, so getOrgOIDs is still
            // null; one entry is added so the OID list is set.
            if (filterModel.getOrgOIDs() == null) {
                filterModel.addOrgOID("");
            }
        }

        filterModel.setMaxResults(PAGE_SIZE);
        List<Organization> models = organizationDAO.search(filterModel);

        try {
            JSONConverter JSONConverter = new AutoCompleteOrganizationJSONConverter();
            for (Organization organization : models) {
                JSONObject jo = JSONConverter.convert(organization);
                // Each organization costs three further lookups: user count, assigned storage and
                // the reseller check.
                jo.put("nUsers", organizationDAO.countAccounts(organization.getOID()));
                jo.put("storageAssigned", organizationDAO.getAssignedStorage(organization.getOID()));
                jo.put("hasReseller", hasResellerAccount(organization));
                array.put(jo);
            }

            int pageCount = (filterModel.getMaxResults() + PAGE_SIZE - 1) / PAGE_SIZE;
            JSONObject pageable = new JSONObject();
            pageable.put("curPage", 1);
            pageable.put("maxPages", pageCount);
            pageable.put("pageSize", PAGE_SIZE);
            pageable.put("totalSize", filterModel.getMaxResults());
            resultSet.put("Pageable", pageable);
            writeResult(response, o, resultSet, array);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Whether any account owned by the organization also belongs to it. */
    private boolean hasResellerAccount(Organization organization) {
        // Loads every account the organization owns and stops at the first whose organization OID
        // equals this organization's.
        return accountDAO.findAdminsOfOrganizationWithCreatePermission(organization)
                .stream()
                .anyMatch(ownedAccount -> organization.getOID().equals(ownedAccount.getOrganizationOID()));
    }

    /**
     * Collects candidate folders from two sources, filters them by name and admin permission,
     * ranks and writes them, and can append directory suggestions.
     */
    public void autoCompleteFolders(HttpServletResponse response, Account account, String filter,
                                    Boolean checkAdminCheckbox, Boolean checkAdminCheckboxOrgAdmin,
                                    boolean checkOSSubscription, boolean allowDirectory) throws IOException {
        JSONObject o = new JSONObject();
        JSONObject resultSet = new JSONObject();
        JSONArray array = new JSONArray();
        // The TreeSet orders and deduplicates by FolderInfoIdComparator, so a folder found both
        // through settings and among the account's own folders appears once.
        Set<FolderInfo> folderInfos = new TreeSet<>(FolderInfoIdComparator.INSTANCE);

        // The admin search runs for super admins when checkAdminCheckbox is true, or for
        // organization admins when checkAdminCheckboxOrgAdmin is true.
        if (account.hasPermission(AdminPermission.INSTANCE) && checkAdminCheckbox
                || account.isAdminOfAnyOrganization() && checkAdminCheckboxOrgAdmin) {

            FolderSettingsFilterModel filterModel = filterModelFactory.createFolderSettingsFilter(account,
                    filter, FOLDER_SEARCH_LIMIT);
            List<FolderSettings> folderSettings = folderSettingsDAO
                    .findByFilter(filterModel);
            for (FolderSettings folderSetting : folderSettings) {
                FolderInfo folderInfo = folderSetting.getFolder();
                // Settings-based hits are kept only when FolderView reports them as visible to
                // this account.
                if (FolderView.isVisible(controller, account,
                        folderInfo)) {
                    folderInfos.add(folderInfo);
                }
            }

        }
        // Own folders only if the OS subscription is valid or not checked
        if (!checkOSSubscription || account.getOSSubscription().isValid()) {
            folderInfos.addAll(account.getFolders());
        }

        // Filter out any candidates that do not match.
        if (StringUtils.isNotBlank(filter)) {
            // Case-insensitive substring match on the folder name.
            folderInfos.removeIf(folderInfo -> !folderInfo.getName().toLowerCase()
                    .contains(filter.toLowerCase()));
        }
        // Applies to both sources: even the account's own folders are dropped unless it has admin
        // permission on them.
        folderInfos.removeIf(folderInfo -> !account.hasAdminPermission(folderInfo));

        // Rank candidates by name match score, then by display path.
        String trimmedFilter = StringUtils.isNotBlank(filter) ? filter.trim().toLowerCase() : "";
        List<FolderInfo> ordered = new ArrayList<>(folderInfos);
        Map<FolderInfo, Integer> relevance = new HashMap<>();
        // Scores are computed once into a map so the comparator does not call NameMatcher on every
        // comparison. Lower scores sort first, and ties are ordered by display path, ignoring
        // case.
        ordered.forEach(folderInfo -> relevance.put(folderInfo, NameMatcher.matchScore(folderInfo.getName(), trimmedFilter)));
        ordered.sort(Comparator.comparingInt((FolderInfo fi) -> relevance.get(fi))
                .thenComparing(FolderInfo::getDisplayPath, String.CASE_INSENSITIVE_ORDER));

        // Cap the limit
        if (!trimmedFilter.isEmpty() && ordered.size() > MAX_FOLDER_SUGGESTIONS) {
          // Keeps the first 25 after ranking; for example, 40 matches give 25 entries. A blank
          // filter leaves trimmedFilter empty and skips this cap.
          ordered = ordered.subList(0, MAX_FOLDER_SUGGESTIONS);
        }

        try {
            JSONConverter JSONConverter = new AutoCompleteFolderJSONConverter();
            for (FolderInfo folderInfo : ordered) {
                JSONObject jo = JSONConverter.convert(folderInfo);

                // Find number of members that can access the folder.
                jo.put("membersAccount", accountDAO.countWithFolder(folderInfo));
                // Together with membersAccount, this runs one account count and one group count
                // query per folder written.
                jo.put("membersGroup", groupDAO.countWithFolderPermission(folderInfo));
                array.put(jo);
            }

            // Optional second source: directory sub-folders.
            if (allowDirectory) {
                // Directory lookup failures are only logged, so the folder results are still
                // written.
                try {
                    addSubfolderSuggestions(array, account, filter);
                } catch (Exception e) {
                    logger.warning(account + ": Directory completion failed. " + e);
                }
            }

            // All results on a single page.
            addPageable(resultSet, ordered.size(), 1);
            // totalSize counts only the ranked folders; directory entries appended to the array
            // are not included.
            writeResult(response, o, resultSet, array);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Appends up to 10 sub-directory hits from
     * {@link GlobalFileSearch#searchDirectories} as additional JSON entries
     * carrying {@code parentFolderID} and {@code subDirPath}.
     */
    private void addSubfolderSuggestions(JSONArray array, Account account, String filter) throws JSONException {
        // Adds nothing when the filter is blank or when sharing of sub-folders is disabled in
        // configuration.
        if (StringUtils.isBlank(filter) ||
                !ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED.getValueBoolean(controller)) {
            return;
        }
        String lowerFilter = filter.toLowerCase();
        Map<FolderInfo, Set<String>> parentSubFolderCache = new HashMap<>();
        Set<String> alreadyEmitted = new HashSet<>();
        GlobalFileSearch gfs = new GlobalFileSearch(controller);
        for (FileInfo fi : gfs.searchDirectories(account, filter)) {
            // The limit counts distinct emitted keys, so at most 10 directory entries are
            // appended.
            if (alreadyEmitted.size() >= 10) {
                break;
            }
            // Only directories that are not deleted are considered.
            if (!fi.isDiretory() || fi.isDeleted()) {
                continue;
            }
            DirectoryInfo dirInfo = (DirectoryInfo) fi;
            // The hit is mapped with FileInfoFactory.mapToTopFolder, and the mapped directory's
            // folder and relative name identify the suggestion.
            DirectoryInfo parentDir = FileInfoFactory.mapToTopFolder(dirInfo);
            FolderInfo folderInfo = parentDir.getFolderInfo();
            String relDir = parentDir.getRelativeName();
            // Skips hits without a folder, hits whose folder is itself a sub-folder, and hits with
            // a blank relative name.
            if (folderInfo == null || folderInfo.isSubFolder() || StringUtils.isBlank(relDir)) {
                continue;
            }
            // The filter must occur, ignoring case, in the mapped directory's own name.
            if (!parentDir.getFilenameOnly().toLowerCase().contains(lowerFilter)) {
                continue;
            }
            // Permission is checked on the original search hit.
            if (!account.hasAdminPermission(fi.getFolderInfo(), fi.getRelativeName())) {
                continue;
            }
            // Skip paths already registered as independent sub-folders.
            Set<String> subRels = parentSubFolderCache
                    .computeIfAbsent(folderInfo, this::subFolderRelativeNames);
            if (subRels.contains(relDir)) {
                continue;
            }
            // The key is the folder id plus the relative path; for example, id abc and path
            // docs/reports give abc/docs/reports. A repeated key is skipped and does not count
            // toward the limit.
            String key = folderInfo.getId() + "/" + relDir;
            if (!alreadyEmitted.add(key)) {
                continue;
            }
            JSONObject jo = new JSONObject();
            jo.put("name", parentDir.getFilenameOnly());
            jo.put("parentFolderID", folderInfo.getId());
            jo.put("subDirPath", relDir);
            // displayPath is the folder name followed by the relative directory.
            jo.put("displayPath", folderInfo.getName() + "/" + relDir);
            array.put(jo);
        }
    }

    /**
     * Returns the relative names of the locations of the folder's registered sub-folders;
     * sub-folders without a location are ignored.
     */
    private Set<String> subFolderRelativeNames(FolderInfo folderInfo) {
        Set<String> result = new HashSet<>();
        for (FolderInfo sub : folderInfoDAO.getSubFolders(folderInfo)) {
            DirectoryInfo loc = sub.getLocation();
            if (loc != null) {
                result.add(loc.getRelativeName());
            }
        }
        return result;
    }
}
