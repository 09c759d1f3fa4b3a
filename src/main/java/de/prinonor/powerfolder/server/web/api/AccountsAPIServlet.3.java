package de.prinonor.powerfolder.server.web.api;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.domain.LoginHistory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.invitation.limit.OrganizationMaxUsersException;
import de.prinonor.powerfolder.server.invitation.limit.StorageLimitException;
import de.prinonor.powerfolder.server.clientserver.ServerSecurityService;
import de.prinonor.powerfolder.server.db.LoginHistoryDAO;
import de.prinonor.powerfolder.server.util.AddressParser;
import de.prinonor.powerfolder.server.util.GeoIPLocation;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.json.LoginHistoryJSONConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountsAPIServlet extends AbstractAPIServlet {

    private final LoginHistoryJSONConverter loginHistoryConverter = new LoginHistoryJSONConverter();
    private SecurityService securityService;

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
                final GeoIPLocation loc = new GeoIPLocation(clientIp);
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
            for (Token t : getDAOProvider().getTokenDAO().findByAccountOID(acc.getOID())) {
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
            String configuredBase = LinkBuilder.buildURL(getController(), "/webdav");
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
        int total = dao.countByAccount(accountId, from, to);
        int offset = (page - 1) * size;

        List<LoginHistory> items = dao.findByAccount(accountId, from, to, offset, size);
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
                .findByFilter(org_model);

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
                        cur_org = getDAOProvider().getOrganizationDAO().findByOID(in_orgIDs[i]);
                    }

                    if (null == cur_org) {
                        logAPI("An organization oid was not recognized %s", in_orgIDs[i]);
                        sendMessageWithStatus(req, resp, t(req, "api.organization_not_found"), StatusCode.NOT_FOUND);
                        return;
                    } else {
                        // create new permission pertaining to current organization
                        OrganizationAdminPermission cur_perm = new OrganizationAdminPermission(cur_org.getOID());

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
                OrganizationAdminPermission cur_perm = new OrganizationAdminPermission(organization.getOID());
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

}
