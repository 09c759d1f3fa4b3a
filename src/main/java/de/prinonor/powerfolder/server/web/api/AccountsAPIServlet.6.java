/*
 * Serves account-related API requests: listing an account's groups and organizations as JSON,
 * admin maintenance jobs on one account's folders, archives, LDAP data and federation state,
 * setting activation dates, and importing accounts from uploaded CSV files. Most operations have a
 * boolean ...Allowed method that checks the caller's rights from the same request. The caller is
 * taken from getAccount(), and the account acted on from getAccount(req) or
 * getRequestedOrOwnAccount(req). Answers go through inherited helpers with texts translated by
 * t(req, key), and failed CSV imports are answered with a downloadable CSV error report.
 */
package de.prinonor.powerfolder.server.web.api;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.archive.ArchiveManager;
import de.prinonor.powerfolder.server.accounts.FederationAccountMerger;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.account.ldap.LdapAccountSync;
import de.prinonor.powerfolder.server.account.AccountContextRunnable;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.db.OrganizationDAO;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.json.GroupJSONConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servlet like API for interaction with accounts
 */
public class AccountsAPIServlet extends AbstractAPIServlet {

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
            .findByFilter(filter);
        try {
            JSONArray nodes = new JSONArray();
            for (Organization o : orgs) {
                JSONObject node = OrganizationsAPIServlet.organizationToJSON(o, getDAOProvider().getOrganizationDAO());
                // Only the subject's own organization counts as membership; organizations reached
                // only through admin permission get isMember false.
                boolean isMember = o.getOID().equals(subject.getOrganizationOID());
                node.put("isMember", isMember);
                node.put("isOrgAdmin", subject.hasPermission(new OrganizationAdminPermission(o.getOID())));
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
        return getDAOProvider().getAccountDAO().findAllOwnedBy(org).stream().anyMatch(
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
                    return;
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
        ArchiveManager archiveDAO = plugin.getConnectionService();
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
        boolean isOrgAdminOfAnyOrganization = (!Objects.isNull(acc) && acc.isMemberOfOrganization() && actor.hasPermission(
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
        if (!(ServletFileUpload.isMultipartContent(req) || (getAccount().hasPermission(AdminPermission.INSTANCE) && getAccount().isAdminOfAnyOrganization()))) {
            sendError(req, resp, t(req, "groupsapi.permission_denied",
                getAccount().getUsername()), HttpServletResponse.SC_FORBIDDEN);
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
                                    // The organization column is passed to findById exactly as
                                    // written in the file.
                                    Organization organization = organizationDAO.findById(organizationName);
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
                                Organization organization = organizationDAO.findById(organizationName);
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
                    reader.close();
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
}
