package de.prinonor.powerfolder.server.web.api;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.invitation.limit.StorageLimitException;
import de.prinonor.powerfolder.server.invitation.limit.OrganizationMaxUsersException;
import de.prinonor.powerfolder.server.account.AccountContextRunnable;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.clientserver.ServerAccountService;
import de.prinonor.powerfolder.server.web.account.TotpUtils;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountsAPIServlet extends AbstractAPIServlet {
    private AccountDAO adao;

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
        Organization newOrg = getDAOProvider().getOrganizationDAO().findByOid(organizationOID);
        if (null == newOrg) {
            logAPI("An organization oid was not recognized %s", organizationOID);
            sendMessageWithStatus(request, response, t(request, "api.organization_not_found"), StatusCode.NOT_FOUND);
            return;
        }

        OrganizationAdminPermission newOrgAdminPermission = new OrganizationAdminPermission(newOrg.getOID());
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
        Organization newOrg = getDAOProvider().getOrganizationDAO().findByOid(organizationOID);
        if (null == newOrg) {
            logAPI("An organization oid was not recognized %s", organizationOID);
            sendMessageWithStatus(request, response, t(request , "api.organization_not_found"), StatusCode.NOT_FOUND);
            return ;
        }

        OrganizationAdminPermission newOrgAdminPermission = new OrganizationAdminPermission(newOrg.getOID());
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
        Organization newOrg = getDAOProvider().getOrganizationDAO().findByOid(organizationOID);
        if (null == newOrg) {
            logAPI("An organization oid was not recognized %s", organizationOID);
            sendMessageWithStatus(request, response, t(request , "api.organization_not_found"), StatusCode.NOT_FOUND);
            return ;
        }

        OrganizationAdminPermission newOrgAdminPermission = new OrganizationAdminPermission(newOrg.getOID());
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
                        if (newAccount.getUsername().equals(oldUsername)) {
                            sendError(request, response, "Cannot merge account with itself!");
                            return;
                        }
                        Account oldAccount = adao.findByNodeId(oldUsername.toLowerCase());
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
                        .map(adao::findByNodeId)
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
        return hasOrganizationAdminPermission();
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
        return hasOrganizationAdminPermission();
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

}
