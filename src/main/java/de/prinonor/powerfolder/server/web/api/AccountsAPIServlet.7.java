/*
 * Serves the account endpoints of the web API: a caller changing their own password, the
 * permission check that gates account create/update, and the create/update itself. `storeAllowed`
 * is the gate for `store`. `store` reads request parameters, validates them and creates or edits
 * the target account. It then persists it through `adao`, reloads it and applies the configuration
 * profile via `applyProfile`. After that it logs out sessions on a password change and answers the
 * request. Mail, federation notice, reindexing and tracking follow the answer. `adao` is shared by
 * `store` and `applyProfile`, so it must be set before either runs.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.domain.Config;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.invitation.limit.StorageLimitException;
import de.prinonor.powerfolder.server.invitation.limit.OrganizationMaxUsersException;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.accounts.AccountReindexer;
import de.prinonor.powerfolder.server.accounts.OrganizationReindexer;
import de.prinonor.powerfolder.server.clientserver.ServerAccountService;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.server.web.auth.AuthFilter;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.text.MessageFormat;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.LongStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountsAPIServlet extends AbstractAPIServlet {

    /**
     * Account DAO used by `store` for username lookups, persisting and reloading the target, and
     * by `applyProfile` as the store callback for auto-configuration.
     */
    private AccountDAO adao;

    // Any whitespace, including Unicode space separators
    private static final Pattern USERNAME_BLANK = Pattern.compile("[\\s\\p{Z}]");

    /** Result of applying a profile: the refusal, if any, and the newly granted folder permissions. */
    record AppliedProfile(StorageLimitException refused, List<FolderPermission> granted) {

        /**
         * Builds `{"profileFolders":[{"folderID":id,"permission":modeName},...]}` from the granted
         * list only; the refusal is never included, and an empty list gives an empty array.
         */
        JSONObject toJSON() {
            JSONArray array = new JSONArray();
            for (FolderPermission permission : granted) {
                array.put(new JSONObject().put("folderID", permission.getFolder().getId())
                    .put("permission", permission.getMode().name()));
            }
            return new JSONObject().put("profileFolders", array);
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
                getDAOProvider().getMemberInfoDAO().remove(device);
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
            return account.hasPermission(OrganizationAdminPermission.of(target.getOrganizationOID()));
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
        return PowerFolderServerPlugin.getInstance(getController()).getShareService().isBasePathAllowed(basePath);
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
            if (StringUtils.isBlank(request.getParameter("id")) && adao.findByNodeId(username) != null) {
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
                null == getDAOProvider().getAccountDAO().findByNodeId(username)) {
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

            long foldersUsed = LongStream.of(getDAOProvider().getFolderSizeDAO()
                    .sumSizes(FolderInfo.ids(target.getFoldersCharged())))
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
                getDAOProvider().getMemberInfoDAO().remove(device);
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
                    && getDAOProvider().getFolderDAO().findByID(folderPermission.getFolder().getId()) != null) {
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
        return username.indexOf('@') < 0 || MailSender.isValidEmailDomain(username);
    }

 
    /**
     * Only server admins may block folders.
     */
    public boolean blockFoldersAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Server admin only
        return hasServerAdminPermission();
    }
}
