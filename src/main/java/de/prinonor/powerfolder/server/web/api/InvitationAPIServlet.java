/*
 * Serves the folder-invitation part of the web API. Both GET and POST go to the base servlet's
 * callAction, and the constructor registers separate actions for join requests. This servlet's own
 * handlers read, accept, decline, create and delete plain invitations. Recipients are resolved by
 * local username, login, directory DN or a federated proxy account, and every answer is a JSON
 * result or a translated status message. invite is the central flow: it fixes the target folder
 * and recipient and rejects conflicts. It then starts an invitation process, grants the permission
 * directly, grants it to a group, or sends an ownership-transfer invitation.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.federation.FederationAccountClient;
import de.prinonor.powerfolder.server.federation.FederationDirectory;
import de.prinonor.powerfolder.server.federation.FederationInvitationService;
import de.prinonor.powerfolder.server.federation.FederationLookupException;
import de.prinonor.powerfolder.server.invitation.InvitationProcess;
import de.prinonor.powerfolder.server.invitation.limit.OrganizationMaxUsersException;
import de.prinonor.powerfolder.server.invitation.limit.StorageLimitException;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.account.auth.FederationSupport;
import de.prinonor.powerfolder.server.clientserver.ServerSecurityService;
import de.prinonor.powerfolder.server.db.InvitationDAO;
import de.prinonor.powerfolder.server.shop.CrmLead;
import de.prinonor.powerfolder.server.shop.CrmClient;
import de.prinonor.powerfolder.server.util.FolderPermissionSnapshot;
import de.prinonor.powerfolder.server.util.AdminPermissionChecker;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.api.invitation.ApproveAction;
import de.prinonor.powerfolder.server.web.api.invitation.GetRequestAction;
import de.prinonor.powerfolder.server.web.api.invitation.ListRequestsAction;
import de.prinonor.powerfolder.server.web.api.invitation.RequestJoinAction;
import de.prinonor.powerfolder.server.web.api.invitation.WithdrawAction;
import de.prinonor.powerfolder.server.web.core.AccountFilterFactory;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.server.web.core.RequestFolderContext;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three DAOs are fetched once in the constructor. Everything else a handler needs comes from
 * the request or from the base servlet's current account.
 */
public class InvitationAPIServlet extends AbstractAPIServlet {

    private static final long serialVersionUID = 100L;
    /**
     * Request parameter name read by getByID, accept, decline, delete and requestedInvitation.
     */
    private static final String INVITATION_ID = "invitationID";
    /**
     * Translation key sent with a not-found status when an id names no invitation; getByID also
     * uses it for join requests.
     */
    public static final String API_INVITATION_NOT_FOUND
            = "api.invitation_not_found";
    /**
     * Translation key used by decline when declineJoinRequest reports that no matching join
     * request exists.
     */
    public static final String API_JOIN_REQUEST_NOT_FOUND =
            "api.join_request_not_found";

    /**
     * Used for recipient lookups, the folder-owner lookup and for storing accounts changed during
     * invite or the CRM task.
     */
    private final AccountDAO adao;
    private final GroupDAO gdao;
    private final InvitationDAO idao;

    public InvitationAPIServlet(Controller controller) {
        super(controller);
        adao = getDAOProvider().getAccountDAO();
        gdao = getDAOProvider().getGroupDAO();
        idao = getDAOProvider().getInvitationDAO();

        // Join-request operations live in these action objects, each built with the same
        // controller, so the handlers below deal only with plain invitations.
        addAction(new RequestJoinAction(getController()));
        addAction(new WithdrawAction(getController()));
        addAction(new ListRequestsAction(getController()));
        addAction(new GetRequestAction(getController()));
        addAction(new ApproveAction(getController()));
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // GET and POST are handled identically, so every registered action accepts either method.
        callAction(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        callAction(req, resp);
    }

    /**
     * A missing, unknown or join-request id yields true, so getByID itself answers with
     * missing-parameter or not-found. Otherwise access goes to a server admin, the sender, the
     * recipient as findLocalAccount resolves it, or any reader of the invitation's folder.
     */
    public boolean getByIDAllowed(HttpServletRequest req,
                                  HttpServletResponse resp) {
        Account acc = getAccount();
        if (!isLoggedIn() || acc == null) {
            return false;
        }
        Invitation invitation = requestedInvitation(req);
        if (invitation == null) {
            return true;
        }
        // The sender match ignores case, so an account named "Alice" matches sender "alice". The
        // recipient match compares the current account with the locally resolved one, and the last
        // clause needs read permission on the invitation's folder.
        return acc.hasPermission(AdminPermission.INSTANCE)
                || acc.getUsername().equalsIgnoreCase(invitation.getSender())
                || acc.equals(findLocalAccount(invitation.getRecipient()))
                || acc.hasPermission(FolderPermission.read(
                        invitation.getPermission().getFolder()));
    }

    public void getByID(HttpServletRequest request,
                        HttpServletResponse response) throws IOException {
        // Invitation state changes over time, so responses must not be served from a cache.
        ServletUtils.disableCaching(response);
        String invitationID = request.getParameter(INVITATION_ID);
        if (StringUtils.isBlank(invitationID)) {
            missingParameter(request, response, INVITATION_ID);
            return;
        }

        Invitation invitation = idao.getById(invitationID);
        // Join requests are answered exactly like unknown ids, so this endpoint does not reveal
        // that they exist.
        if (invitation == null || invitation.isJoinRequest()) {
            notFound(request, response, t(request, API_INVITATION_NOT_FOUND));
            return;
        }

        try {
            // invitationToJSON supplies OID, username, recipientName and permission. recipientOid
            // is added only when the recipient resolves to a local account, and isFederated and
            // isOwnInvitation are false when it does not.
            JSONObject json = invitationToJSON(invitation);
            Account recipient = findLocalAccount(invitation.getRecipient());
            if (null != recipient) {
                json.put("recipientOid", recipient.getOID());
            }
            json.put("isFederated", isFederatedInvitation(recipient));
            json.put("isOwnInvitation", isOwnInvitation(recipient));
            sendResultSet(request, response, json);
        } catch (JSONException e) {
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    @SuppressWarnings("unused")
    public boolean getByFolderAllowed(HttpServletRequest req,
                                      HttpServletResponse resp) {
        // The folder is the one named by the request's subdirectory parameter; without one, access
        // is denied.
        Folder folder = RequestFolderContext.getInstanceFromRequest(req)
                .getFolderAtSubDirParam();
        if (folder == null) {
            return false;
        }
        FolderInfo foInfo = folder.getInfo();

        Account acc = getAccount();
        // Read permission on that folder is enough to list its invitations.
        return acc != null && acc.hasPermission(FolderPermission.read(foInfo));
    }

    public void getByFolder(HttpServletRequest request,
                            HttpServletResponse response) throws IOException {
        ServletUtils.disableCaching(response);
        Folder folder = RequestFolderContext.getInstanceFromRequest(request)
                .getFolderAtSubDirParam();

        if (folder == null) {
            notFound(request, response, "Subfolder");
            return;
        }

        // The DAO also returns join requests for the folder; the loop below drops them.
        Collection<Invitation> invitations = idao.findByFolder(folder.getInfo());
        try {
            JSONArray ja = new JSONArray();
            for (Invitation inv : invitations) {
                if (inv.isJoinRequest()) {
                    // not available from this API
                    continue;
                }

                JSONObject ji = invitationToJSON(inv);
                // Each entry triggers its own findLocalAccount call, which may run several DAO
                // queries and a directory lookup when LDAP is enabled.
                Account recipient = findLocalAccount(inv.getRecipient());
                if (null != recipient) {
                    ji.put("recipientOid", recipient.getOID());
                    // displayName, like recipientOid, appears only for recipients with a local
                    // account.
                    ji.put("displayName", recipient.getDisplayName());
                }
                // Every entry carries the name of the requested folder, not a name looked up per
                // invitation.
                ji.put("folderName", folder.getName());
                ji.put("isFederated", isFederatedInvitation(recipient));
                ji.put("isOwnInvitation", isOwnInvitation(recipient));
                ja.put(ji);
            }
            sendResultSet(request, response, ja);
        } catch (JSONException e) {
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    public boolean acceptAllowed(HttpServletRequest req,
                                 HttpServletResponse resp) {
        // Only a login is required here; whether this account may accept is decided by
        // SecurityService.acceptInvitation, which signals refusal with a SecurityException.
        return isLoggedIn();
    }

    public void accept(HttpServletRequest request,
                       HttpServletResponse response) throws IOException {
        ServletUtils.disableCaching(response);
        String invitationID = request.getParameter(INVITATION_ID);
        if (StringUtils.isBlank(invitationID)) {
            missingParameter(request, response, INVITATION_ID);
            return;
        }

        // Unlike getByID, no join-request filter is applied; the invitation goes straight to the
        // security service.
        Invitation invitation = idao.getById(invitationID);
        if (invitation == null) {
            notFound(request, response, t(request, API_INVITATION_NOT_FOUND));
            return;
        }

        try {
            getService(SecurityService.class).acceptInvitation(invitation);
            // The folders page URL is stored as request attribute Referer only after the
            // acceptance succeeded.
            request.setAttribute(
                    "Referer", LinkBuilder.buildUrl(getController(), "folders"));

        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            // A refused acceptance is logged at fine level and answered with the generic 500
            // message, whereas decline answers the same exception with 403.
            logFine(e);
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }
        sendMessageWithStatus(request, response,
                t(request, "api.data_updated"), StatusCode.OK);
    }

    public boolean declineAllowed(HttpServletRequest req,
                                  HttpServletResponse resp) {
        return isLoggedIn();
    }

    public void decline(HttpServletRequest request,
                        HttpServletResponse response) throws IOException {
        ServletUtils.disableCaching(response);
        String invitationID = request.getParameter(INVITATION_ID);
        if (StringUtils.isBlank(invitationID)) {
            missingParameter(request, response, INVITATION_ID);
            return;
        }

        Invitation invitation = idao.getById(invitationID);
        if (invitation == null) {
            notFound(request, response, t(request, API_INVITATION_NOT_FOUND));
            return;
        }

        try {
            // Plain invitations are declined directly. Join requests need moderation to be enabled
            // and go through declineJoinRequest with an optional comment.
            if (!invitation.isJoinRequest()) {
                getService(SecurityService.class)
                        .declineInvitation(invitation);
            } else {
                // The moderation check runs before any service call, so nothing is changed when
                // moderation is off.
                if (!AdminPermissionChecker.isModerationEnabled(getController())) {
                    sendMessageWithStatus(request, response,
                            t(request, "api.permission_denied"),
                            StatusCode.FORBIDDEN);
                    return;
                }

                // trimToNull turns a missing or whitespace-only comment such as "   " into null.
                String msgForType = StringUtils
                        .trimToNull(request.getParameter("comment"));
                // A false result means the service found no matching join request, which is
                // answered as not found.
                if (!getService(SecurityService.class).declineJoinRequest(
                        invitation, msgForType)) {
                    notFound(request, response,
                            t(request, API_JOIN_REQUEST_NOT_FOUND));
                    return;
                }
            }
        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            // Here a refusal by the security service becomes a 403 response.
            logFine(e);
            sendMessageWithStatus(request, response,
                    t(request, "api.permission_denied"),
                    StatusCode.FORBIDDEN);
            return;
        }
        sendMessageWithStatus(request, response,
                t(request, "api.data_updated"), StatusCode.OK);
    }

    @SuppressWarnings("unused")
    public boolean inviteAllowed(HttpServletRequest req,
                                 HttpServletResponse resp) {
        // Requires admin permission on the folder at the subdirectory parameter; invite checks
        // admin permission again on the folder it actually targets.
        Folder folder = RequestFolderContext.getInstanceFromRequest(req)
                .getFolderAtSubDirParam();
        if (folder == null) {
            return false;
        }
        FolderInfo foInfo = folder.getInfo();

        Account acc = getAccount();
        return acc != null && acc.hasPermission(FolderPermission.admin(foInfo));
    }

    public void invite(HttpServletRequest request,
                       HttpServletResponse response) throws IOException {
        ServletUtils.disableCaching(response);

        // The default target is the request's folder; the subfolder block below may replace
        // folderInfo.
        Folder folder = getFolder(request);
        FolderInfo folderInfo = folder.getInfo();

        // Check for subfolder invitation / ownership change.
        // May override folder info
        if (ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED
                .getValueBoolean(getController())) {
            // With subfolder sharing on, a selected subfolder other than the folder itself becomes
            // the target. Otherwise the folder must equal the one at the subdirectory parameter,
            // or the request is refused.
            RequestFolderContext context =
                    RequestFolderContext.getInstanceFromRequest(request);
            Folder subSelectedFolder = context.getSubFolder(true);
            if (subSelectedFolder != null && subSelectedFolder != folder) {
                folderInfo = subSelectedFolder.getInfo();
            } else if (!folder.equals(context.getFolderAtSubDirParam())) {
                sendMessageWithStatus(request, response,
                        t(request, "api.permission_denied"),
                        StatusCode.FORBIDDEN);
                return;
            }
        }
        // Requires admin permissions on folder.
        if (!getAccount().hasPermission(FolderPermission.admin(folderInfo))) {
            sendMessageWithStatus(request, response,
                    t(request, "api.permission_denied"),
                    StatusCode.FORBIDDEN);
            return;
        }

        String recipientOid = StringUtils.trim(
                request.getParameter("recipientOid"));
        String recipientUsername = StringUtils.lowerCase(
                StringUtils.trim(request.getParameter("recipientUsername")));
        String recipientEmail = StringUtils.lowerCase(
                StringUtils.trim(request.getParameter("recipientEmail")));
        String isGroup = StringUtils.trim(request.getParameter("isGroup"));

        // Recipient login name is prefered.
        if (StringUtils.isBlank(recipientEmail)) {
            // A username given without an email takes the email's place for every lookup below.
            recipientEmail = recipientUsername;
        }

        // At least one identifier, an oid or an email/username, is required.
        if (StringUtils.isBlank(recipientEmail)
                && StringUtils.isBlank(recipientOid)) {
            sendMessageWithStatus(request, response,
                    t(request, "api.account_not_found"), StatusCode.NOT_FOUND);
            return;
        }

        Account recipientAcc = null;
        // An oid takes precedence. If it is given but unknown, recipientAcc stays null and the
        // email is not tried.
        if (de.prinonor.powerfolder.util.StringUtils.isNotBlank(recipientOid)) {
            // Try to find recipient account.
            recipientAcc = getDAOProvider().getAccountDAO()
                    .findByOid(recipientOid);
        } else if (de.prinonor.powerfolder.util.StringUtils.isNotBlank(
                recipientEmail)) {
            // Try to find recipient account by mail/alias/(oid is done above).
            try {
                // findAccount may create and store a proxy account on a federated server. A
                // FederationLookupException ends the request with the no-mail message.
                recipientAcc = findAccount(recipientEmail);
            } catch (FederationLookupException e) {
                sendMessageWithStatus(request, response,
                        t(request, "federation.api.error.no_mail"),
                        StatusCode.NOT_FOUND);
                return;
            }
        }

        // An unresolved recipient is refused unless inviting new users is enabled or isGroup is
        // "true". That exception lets a group oid, which names no account, reach
        // savePermissionToGroup.
        if (recipientAcc == null &&
            !ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED
                .getValueBoolean(getController()) &&
                (StringUtils.isBlank(isGroup)
                        || !Boolean.parseBoolean(isGroup))) {
            sendMessageWithStatus(request, response,
                    t(request, "api.account_not_found"), StatusCode.NOT_FOUND);
            return;
        }

        // Server admins cannot be invited; the conflict message names the account.
        if (recipientAcc != null
                && recipientAcc.hasPermission(AdminPermission.INSTANCE)) {
            sendMessageWithStatus(request, response,
                    t(request, "api.already_exists.admin",
                            recipientAcc.getDisplayName()),
                            StatusCode.CONFLICT);
            return;
        }

        // With only an oid given, the account's username becomes the address used for the
        // duplicate check.
        if (StringUtils.isBlank(recipientEmail)) {
            if (recipientAcc != null) {
                recipientEmail = recipientAcc.getUsername();
            } else {
                recipientEmail = "";
            }
        }

        // The duplicate check uses the address as entered or derived so far, before the account's
        // email replaces it below.
        if (idao.hasInvitation(folderInfo, recipientEmail)) {
            sendMessageWithStatus(request, response,
                    t(request, "api.already_exists"),
                    StatusCode.CONFLICT);
            return;
        }

        // Overwrite parameters if account is found.
        if (recipientAcc != null) {
            // Once the duplicate check is done, the found account's own oid and address are used.
            // Its email is preferred and its username is the fallback.
            recipientOid = recipientAcc.getOID();
            // Compute recipient for user using email instead of username
            recipientEmail = recipientAcc.getEmail() != null
                    ? recipientAcc.getEmail()
                    : recipientAcc.getUsername();
        }

        String permParam = request.getParameter("permission");
        // A missing sendInvitationMail parameter parses as false.
        boolean sendInvitationMail = Boolean
            .parseBoolean(request.getParameter("sendInvitationMail"));
        if (StringUtils.isBlank(permParam)) {
            sendMessageWithStatus(request, response,
                    t(request, "api.permission_not_found"), StatusCode.NOT_FOUND);
            return;
        }

        final AccessMode mode;
        try {
            // The parameter must match an AccessMode constant name exactly; any other text,
            // including different letter case, gets the not-found answer. The blank check above
            // keeps null away from valueOf.
            mode = AccessMode.valueOf(permParam);
        } catch (IllegalArgumentException e) {
            sendMessageWithStatus(request, response,
                    t(request, "api.permission_not_found"), StatusCode.NOT_FOUND);
            return;
        }
        FolderPermission permission = FolderPermission.get(folderInfo, mode);

        // No invites for reserved permissions
        if (ServerSecurityService.grantsSubFolderOwnership(
                getController(), permission)) {
            sendMessageWithStatus(request, response,
                    t(request, "api.permission_denied"), StatusCode.FORBIDDEN);
            return;
        }

        // Do not invite members that already have that permission.
        if (recipientAcc != null && recipientAcc.hasPermission(permission)) {
            // alreadyHasPermission chooses the message that says where the existing permission
            // comes from.
            String msgForType = alreadyHasPermission(request, recipientAcc,
                    permission);
            sendMessageWithStatus(request, response, msgForType,
                    StatusCode.CONFLICT);
            return;
        }

        // Group permission or ownership change
        if (de.prinonor.powerfolder.util.StringUtils.isNotBlank(recipientOid)
            && Boolean.parseBoolean(isGroup)) {
            savePermissionToGroup(request, response, recipientOid,
                    folderInfo, mode);
            return;
        } else if (de.prinonor.powerfolder.util.StringUtils.isNotBlank(
                recipientOid) && mode == AccessMode.OWNER) {
            // An ownership change needs the caller to be the folder's owner, an admin of their own
            // organization, or a server admin.
            Account currentAcc = getAccount();
            if (!currentAcc.hasOwnerPermission(folderInfo)
                    && !currentAcc.isAdminOfOwnOrganization()
                    && !currentAcc.hasPermission(AdminPermission.INSTANCE)) {
                sendMessageWithStatus(request, response,
                        t(request, "api.permission_denied"),
                        StatusCode.FORBIDDEN);
                return;
            } else {
                changeOwner(request, response, recipientOid, folderInfo);
                return;
            }
        }

        // The setting is lowercased and counts as enabled when it is not blank and not "false".
        // "TRUE" enables it; "False" disables it.
        String usernameIsEmail = ConfigurationEntry.SERVER_USERNAME_IS_EMAIL
            .getValue(getController()).toLowerCase();
        boolean usernameIsEmailEnabled =
            (de.prinonor.powerfolder.util.StringUtils.
                isNotBlank(usernameIsEmail)
                    && !usernameIsEmail.equalsIgnoreCase("false"));

        // Check mail for unmailable parts and invalid mail addresses.
        if (recipientAcc == null && recipientEmail.contains("@")) {
            if (InvitationProcess.hasUnmailableAddress(
                    recipientEmail, null)) {
                sendMessageWithStatus(request, response,
                        t(request, "account.email_no_umlauts"),
                        StatusCode.CONFLICT);
                return;
            }
            if (usernameIsEmailEnabled
                    && !Util.isValidEmail(recipientEmail)) {
                sendMessageWithStatus(request, response,
                        t(request, "account.no_valid_email"),
                        StatusCode.CONFLICT);
                return;
            }
        }

        // Self-invitation is rejected only at this point, after the group and ownership branches
        // have already returned.
        if (recipientAcc != null && recipientAcc.equals(getAccount())) {
            sendMessageWithStatus(request, response,
                    t(request, "folder.invite_myself"), StatusCode.CONFLICT);
            return;
        }

        // Determine recipient email
        if (recipientAcc != null
                && !StringUtils.equalsIgnoreCase(recipientAcc.getUsername(),
                recipientEmail)) {
            // We have a full account here. Always use the account name!
            recipientEmail = recipientAcc.getUsername();
        }

        // Don't allow cross-organization admin invitations
        boolean isFederatedInvitation = ConfigurationEntry
                .SERVER_FEDERATION_ENABLED.getValueBoolean(getController())
                && ConfigurationEntry.SERVER_FEDERATED_SHARING
                .getValueBoolean(getController())
                && recipientAcc != null && recipientAcc.isFederatedAccount();

        // Admin permission cannot be granted across organizations through a federated invitation.
        if (isFederatedInvitation && mode == AccessMode.ADMIN) {
            sendMessageWithStatus(request, response,
                    t(request, "member.federated"
                                                + ".admin_invitation_not_allowed"),
                        StatusCode.FORBIDDEN);
            return;
        }

        // An invitation that needs the recipient's agreement is used when that setting is on and
        // the recipient cannot yet read the folder.
        boolean agreeInvitation = ConfigurationEntry
            .FOLDER_AGREE_INVITATION_ENABLED
                .getValueBoolean(getController())
                && (recipientAcc == null || !recipientAcc.hasReadPermissions(folderInfo));

        if (isFederatedInvitation) {
            // For federated recipients, the remote server's setting replaces the local decision.
            agreeInvitation = new FederationInvitationService(getController())
                    .fetchAgreeInvitationConfig(recipientAcc.getServer());
        }

        // Mail not possible when the recipient address is unmailable.
        boolean hasProfaneForInvitationMail = recipientAcc != null
                && !recipientAcc.hasReadPermissions(folderInfo)
                && (agreeInvitation || sendInvitationMail)
                && InvitationProcess.hasUnmailableAddress(recipientEmail,
                recipientAcc);
        if (hasProfaneForInvitationMail) {
            sendMessageWithStatus(request, response,
                    t(request, "account.email_no_umlauts"),
                    StatusCode.CONFLICT);
            return;
        }

        try {
            // There are three outcomes. An agreement invitation creates an invitation and answers
            // with its OID at once. A mail invitation starts the process and then continues to the
            // account response. Otherwise a known account is granted the permission directly.
            if (agreeInvitation && (recipientAcc == null
                    || !recipientAcc.hasReadPermissions(folderInfo))) {
                Invitation invitation = startInvitationProcess(recipientEmail,
                        folderInfo, mode);
                if (null != invitation) {
                    setupInvitationResponse(invitation.getOID(), true,
                            isFederatedInvitation, recipientEmail, mode, request,
                            response);
                }
                return;
            } else if (sendInvitationMail && (recipientAcc == null ||
                    !recipientAcc.hasReadPermissions(folderInfo))) {
                startInvitationProcess(recipientEmail, folderInfo, mode);
            } else if (recipientAcc != null) {
                try {
                    // setFolderPermission sends its own error response before rethrowing, so this
                    // catch only has to stop.
                    setFolderPermission(recipientAcc, folderInfo, mode,
                            request, response);
                } catch (de.prinonor.powerfolder.security.SecurityException e) {
                    // Error response already sent.
                    return;
                }
            }

        } catch (StorageLimitException e) {
            // A storage limit maps to 412 and an organization user limit to REQUEST_TOO_LONG. Any
            // other security refusal becomes the generic 500 message.
            sendLimitExceeded(request, response, e,
                    StatusCode.PRECONDITION_FAILED);
            return;
        } catch (OrganizationMaxUsersException e) {
            sendLimitExceeded(request, response, e, StatusCode.REQUEST_TOO_LONG);
            return;
        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            ServletUtils.disableCaching(response);
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }
        // Whether the recipient was new is recorded before recipientAcc is reassigned by the
        // reload below.
        boolean invitedAccountNew = recipientAcc == null;
        try {
            // Must load account newly from db.
            recipientAcc = findAccount(recipientEmail);
            // Enter real name of user.
            if (recipientAcc != null &&
                    de.prinonor.powerfolder.util.StringUtils
                            .isNotBlank(recipientUsername)
                    && !recipientUsername.equals(recipientEmail)) {
                recipientAcc.setFirstname(recipientUsername);
                adao.store(recipientAcc);
            }
        } catch (FederationLookupException e) {
            // Account stays unresolved, handled below.
        }

        if (recipientAcc == null) {
            // Without a resolvable account no success response can be built, so a 500 is sent.
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }
        if (invitedAccountNew) {
            // Updates CRM if connected.
            updateCRM(recipientEmail, recipientAcc);
        }

        // Track event
        AmplitudeTracker.getInstance().track(getAccount(), "invite");

        // The response carries the account's OID with isInvitation false, which tells it apart
        // from the agreement-invitation response.
        setupInvitationResponse(recipientAcc.getOID(), false,
                recipientAcc.isFederatedAccount(), recipientEmail, mode,
                request, response);
    }

    @SuppressWarnings("unused")
    public boolean deleteAllowed(HttpServletRequest request, HttpServletResponse response) {
        // The sender of an invitation, an admin of its folder or a server admin may delete it.
        // Missing or unknown ids and join requests are answered by delete itself.
        Account acc = getAccount();
        if (acc == null) {
            return false;
        }
        Invitation invitation = requestedInvitation(request);
        if (invitation == null) {
            return true;
        }
        // Deleting requires admin permission on the folder, whereas viewing needs only read
        // permission. The recipient is not in this list.
        return acc.hasPermission(AdminPermission.INSTANCE)
                || acc.getUsername().equalsIgnoreCase(invitation.getSender())
                || acc.hasPermission(FolderPermission.admin(
                        invitation.getPermission().getFolder()));
    }

    /**
     * @return the invitation the request's id names; null for a missing or unknown id and for a
     *         join request, which the action itself answers.
     */
    private Invitation requestedInvitation(HttpServletRequest request) {
        // Shared by getByIDAllowed and deleteAllowed, so both answer missing ids, unknown ids and
        // join requests the same way.
        String invitationID = request.getParameter(INVITATION_ID);
        Invitation invitation = StringUtils.isBlank(invitationID) ? null
                : idao.getById(invitationID);
        return invitation == null || invitation.isJoinRequest() ? null : invitation;
    }

    /**
     * A missing id gets 400 here rather than the missingParameter answer used elsewhere. A join
     * request gets 403, and an unknown id gets 404.
     */
    public void delete(HttpServletRequest req, HttpServletResponse res) throws IOException {
        ServletUtils.disableCaching(res);
        String invitationID = req.getParameter(INVITATION_ID);
        if (StringUtils.isBlank(invitationID)) {
            sendMessageWithStatus(req, res,
                    t(req, "mjson.invitation_id_missing"), StatusCode.BAD_REQUEST);
            return;
        }

        Invitation invitation = idao.getById(invitationID);
        if (invitation != null) {
            if (invitation.isJoinRequest()) {
                sendMessageWithStatus(req, res,
                        t(req, "api.permission_denied"),
                        StatusCode.FORBIDDEN);
                return;
            }
            // Folder, sender, recipient and mode are logged before the record is removed.
            logInfo(invitation.getPermission().getFolder()
                    + ": Deleted invitation from " + invitation.getSender()
                    + " to " + invitation.getRecipient()
                    + " (" + invitation.getPermission().getMode() + ")");
            idao.delete(invitation);
            sendSuccess(req, res, t(req, "api.invitation.deleted"));
        } else {
            sendMessageWithStatus(req, res, t(req, "api.invitation.not_found"),
                    StatusCode.NOT_FOUND);
        }
    }

    /**
     * Find local account by email, login token or mapped alias.
     *
     * @param inviteAddress
     *            email address or login token of recipient
     * @return the account
     */
    private Account findLocalAccount(String inviteAddress) {
        // Lookups run in this order: lowercased username, then the login for valid email addresses
        // using the original text, then the directory DN when LDAP is on. Unlike findAccount, it
        // neither retries the unmodified username nor consults the federation, so it never creates
        // an account.
        Account recipientAcc = adao.findByUsername(inviteAddress.trim().toLowerCase());
        // Try to find by loginToken - assume email address
        if (recipientAcc == null && Util.isValidEmail(inviteAddress)) {
            recipientAcc = adao.findByLogin(inviteAddress);
        }
        if (recipientAcc == null && FederationSupport.isLdapEnabled(getController())) {
            String recipientLoginAlias =
                    (new FederationDirectory(getController()))
                            .findLdapDN(inviteAddress);
            if (de.prinonor.powerfolder.util.StringUtils
                    .isNotBlank(recipientLoginAlias)) {
                recipientAcc = adao.findByLdapDN(
                        recipientLoginAlias);
            }
        }
        return recipientAcc;
    }

    private boolean isFederatedInvitation(Account acc) {
        // A null account, that is a recipient with no local account, counts as not federated.
        return acc != null && acc.isFederatedAccount();
    }

    private boolean isOwnInvitation(Account acc) {
        // Compares the recipient with the current account; a null recipient always yields false.
        return acc != null && getAccount().equals(acc);
    }

    /**
     * Start the membership invitation process.
     *
     * @return the invitation that was created and send out
     */
    private Invitation startInvitationProcess(String recipientEmail,
        FolderInfo folderInfo, AccessMode mode) {
        // The invitation carries this node's device info and the current account's username as
        // sender. sendInvitation gets false here, whereas changeOwner passes true.
        Invitation invitation = new Invitation(FolderPermission
                .get(folderInfo, mode));
        invitation.setSenderDevice(getController().getMySelf().getInfo());
        invitation.setSender(getAccount().getUsername());
        invitation.setRecipient(recipientEmail);
        // Send invitation with invite acceptation process.
        getService(FolderService.class).sendInvitation(invitation, false);
        return invitation;
    }

    /**
     * Setup json response after an invitation was send
     */
    private void setupInvitationResponse(String invitationOrAccountOID,
        boolean isInvitationSent, boolean isAccountFederated,
        String recipientEmail, AccessMode mode, HttpServletRequest request,
        HttpServletResponse response) throws IOException {
        // might be a group
        boolean isGroup = false;
        // isGroup is true whenever the given OID also names a group.
        if (getDAOProvider().getGroupDAO()
            .getById(invitationOrAccountOID) != null) {
            isGroup = true;
        }

        // The same text is used for the log entry and the error response.
        String errorMessage = "Could not create json response";
        try {
            JSONObject json = new JSONObject();
            json.put("isInvitation", isInvitationSent);
            json.put("oid", invitationOrAccountOID);
            json.put("permission", mode.name());
            json.put("isFederated", isAccountFederated);
            json.put("isGroup", isGroup);
            json.put("recipient", recipientEmail);
            sendSuccess(request, response, json);
        } catch (JSONException je) {
            logWarning(errorMessage, je);
            sendError(request, response, errorMessage);
        }

    }

    private String alreadyHasPermission(HttpServletRequest request,
                                        Account acc,
                                        FolderPermission permission) {
        // Do not invite members that already have that really the same
        // permission or an even higher permission.
        FolderPermission fDirect;
        // The checks run in a fixed order: a direct permission on the folder gets the generic
        // message. Any folder permission that equals or implies the requested one gets a message
        // naming that folder, and a group granting it gets a message naming the group. Anything
        // else falls back to the generic message.
        fDirect = acc.getDirectPermissionFor(permission.getFolder());
        if (fDirect != null && (fDirect.equals(permission)
            || fDirect.implies(permission))) {
            return t(request, "api.already_exists");
        }
        for (Permission accPermission : acc.getPermissions()) {
            // Only FolderPermission entries are considered; the first one that equals or implies
            // the requested permission decides the message.
            if (accPermission instanceof FolderPermission
                && (accPermission.equals(permission)
                || accPermission.implies(permission))) {
                FolderInfo loopFolderInfo
                    = ((FolderPermission) accPermission).getFolder();
                return t(request, "api.already_exists.folder",
                    acc.getDisplayName(),
                    loopFolderInfo.getLocalizedName());
            }
        }
        for (Group group : acc.getGroups()) {
            // The first group of the account that holds the permission is named.
            if (group.hasPermission(permission)) {
                return t(request, "api.already_exists.group",
                        acc.getDisplayName(), group.getDisplayName());
            }
        }
        return t(request, "api.already_exists");
    }

    /**
     * Set the folder permission via security service.
     */
    private void setFolderPermission(Account account, FolderInfo folderInfo,
        AccessMode mode, HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        try {
            // The service decides whether the grant is allowed and signals refusal with a
            // SecurityException.
            getService(SecurityService.class).setFolderPermission(
                    account.createInfo(), folderInfo,
                    FolderPermission.get(folderInfo, mode));
        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            // The configured limited permission must be an AccessMode constant name; it is
            // translated and named in the error message.
            String key = ConfigurationServerEntry
                .SECURITY_FOLDER_LIMITED_USER_PERMISSION
                    .getValue(getController());
            AccessMode amode = AccessMode.valueOf(key);
            String limitedPermission = t(request,
                amode.getTranslationKey());
            sendError(request, response, t(request, "member.highest_permission",
                account.getUsername(), limitedPermission));
            // Rethrown after the error response is sent, so invite stops without writing a second
            // response.
            throw e;
        }
    }

    /**
     * Searches in the local database for the user. If not found a federation
     * alias or a proxy account on a federated server is looked up.
     */
    private Account findAccount(String login)
            throws FederationLookupException {
        Account recipientAcc = adao.findByUsername(
                login.trim().toLowerCase());
        // Try to find by loginToken loginName is assumed to be an email address
        if (recipientAcc == null && Util.isValidEmail(login)) {
            recipientAcc = adao.findByLogin(login);
        }
        // Try again with the unmodified login.
        if (recipientAcc == null) {
            recipientAcc = adao.findByUsername(login);
        }

        if (recipientAcc == null && FederationSupport.isLdapEnabled(getController())) {
            String recipientLoginAlias =
                    (new FederationDirectory(getController())).findLdapDN(login);
            if (de.prinonor.powerfolder.util.StringUtils
                    .isNotBlank(recipientLoginAlias)) {
                recipientAcc = adao.findByLdapDN(
                        recipientLoginAlias);
            }
        }

        // Try to find proxy from other server
        if (recipientAcc == null && ConfigurationEntry.SERVER_FEDERATION_ENABLED
                .getValueBoolean(getController()) && ConfigurationEntry.
                SERVER_FEDERATED_SHARING.getValueBoolean(getController())) {
            // This is the only step that can create and store an account, a proxy for a user on
            // another server.
            recipientAcc = findInFederation(login);

        }
        return recipientAcc;
    }

    /**
     * Create a proxy account for the recipient email on a remote server.
     */
    private Account findInFederation(String login)
            throws FederationLookupException {
        // Only email addresses can be looked up in the federation; anything else yields null
        // without an exception.
        if (!Util.isValidEmail(login)) {
            logFine("Failed to find recipient in federation. No valid mail " +
                    "address: " + login);
            return null;
        }

        Account recipientAcc = null;
        FederationDirectory federationDirectory =
                new FederationDirectory(getController());
        // The recipient's server is resolved from the address.
        ServerInfo recipientServer = federationDirectory.findServer(login);

        // When a server is found but the current account has no email, the lookup fails with
        // FederationLookupException, which invite turns into a not-found answer.
        if (recipientServer != null && getAccount() != null && StringUtils.isBlank(getAccount().getEmail())) {
            throw new FederationLookupException();
        }

        if (recipientServer != null) {
            try {
                // Servers whose federation version equals the given string are asked for account
                // details, and the proxy is built from the returned JSON. Other servers get a
                // proxy with just username, server and the current date as activation date.
                if (recipientServer.getFederationVersion().equals("30.0")) {
                    FederationAccountClient FederationAccountClient =
                            new FederationAccountClient(getController());
                    JSONObject recipientJson = FederationAccountClient
                            .getAccountDetails(recipientServer, login);
                    if (recipientJson == null
                            && getAccount() != null
                            && StringUtils.isBlank(getAccount().getEmail())) {
                        throw new FederationLookupException();
                    }
                    // NOT_FOUND is a marker object compared by reference; only real details
                    // produce a stored proxy.
                    if (recipientJson != null && recipientJson !=
                            de.prinonor.powerfolder.server.federation.FederationAccountClient.NOT_FOUND) {
                        recipientAcc = FederationAccountClient
                                .createAccountFrom(recipientServer, recipientJson);
                        getDAOProvider().getAccountDAO().store(recipientAcc);
                    }
                } else {
                    recipientAcc = AccountFactory.createAccountWithLanguage(
                            getController());
                    recipientAcc.setUsername(login);
                    recipientAcc.setServer(recipientServer);
                    recipientAcc.setActivationDate(new Date());
                    getDAOProvider().getAccountDAO().store(recipientAcc);
                }

            } catch (IOException | JSONException e) {
                // Network and JSON failures are logged and not rethrown.
                logWarning("Some parameter missing getting account " +
                        "details for proxy account creation!");
            }

        }
        return recipientAcc;
    }

    /**
     * Pass folder ownership to another account
     */
    private void changeOwner(HttpServletRequest request, HttpServletResponse response,
            String recipientOid, FolderInfo folderInfo) throws IOException
    {
        // An organization or server admin forces the change. Otherwise it needs an existing owner
        // whose OID differs from the recipient oid.
        Account currentOwner = adao.findOwnerOfFolder(folderInfo);
        boolean forced = getAccount().isAdminOfOwnOrganization()
                || getAccount().hasPermission(AdminPermission.INSTANCE);

        if ((de.prinonor.powerfolder.util.StringUtils.
                isNotBlank(recipientOid) && currentOwner != null
                && !currentOwner.getOID().equals(recipientOid)) || forced) {
            Account recipientAcc = adao.findByOid(recipientOid);
            if (recipientAcc == null) {
                sendMessageWithStatus(request, response,
                        t(request, "api.account_not_found"), StatusCode.NOT_FOUND);
                return;
            }
            // The invitation is addressed to the username, or to the first email for accounts
            // where authByShibboleth is true and that have at least one email.
            String oid = recipientAcc.getUsername();
            if (recipientAcc.authByShibboleth() && !recipientAcc.getEmails().isEmpty()) {
                oid = recipientAcc.getEmails().get(0);
            }

            // A pending invitation for that address on this folder blocks a second one.
            if (idao.hasInvitation(folderInfo, oid)) {
                sendMessageWithStatus(request, response, t(request,
                        "folder.already_invited", oid,
                        folderInfo.getLocalizedName()),
                        StatusCode.BAD_REQUEST);
                return;
            }

            // Only allow a new owner if the new owner has storage capacities.
            long storageSize = recipientAcc.getOSSubscription().getStorageSize();
            if (storageSize == 0 || storageSize <
                    folderInfo.getFolder(getController())
                            .getStatistic().getTotalSize()) {
                sendMessageWithStatus(request, response,
                        t(request, "folder.pass_owner.no_storage"),
                        StatusCode.BAD_REQUEST);
                return;
            }
            // Actually create invite for new owner acception and
            // wait until it was accepted.

            Invitation invitation = new Invitation(FolderPermission.get(
                    folderInfo, AccessMode.OWNER));
            invitation.setSenderDevice(getController().getMySelf().getInfo());
            invitation.setSender(getAccount().getUsername());
            invitation.setRecipient(oid);

            getService(FolderService.class).sendInvitation(invitation, true);
            sendSuccess(request, response,
                    t(request, "folder.wait_for_invite_acception"));
        } else {
            sendError(request, response, t(request, ""));
        }
    }

    private void savePermissionToGroup(HttpServletRequest request,
            HttpServletResponse response, String recipientOid,
            FolderInfo folderInfo, AccessMode mode) throws IOException {
        Group group = gdao.getById(recipientOid);
        // Whether only organization groups may be chosen comes from configuration;
        // AccountFilterFactory applies it for the current account.
        boolean onlyOrganisationGroups = ConfigurationServerEntry
            .WEB_INVITE_AUTO_COMPLETE_ORG_ONLY_ENABLED.getValueBoolean(getController());
        if (group != null && !new AccountFilterFactory().allowsGroup(
                getAccount(), onlyOrganisationGroups, group)) {
            sendMessageWithStatus(request, response,
                    t(request, "api.permission_denied"),
                    StatusCode.FORBIDDEN);
            return;
        }

        if (group != null) {
            // The group is still granted the permission; the warning only notes that ACL import is
            // on.
            if (ConfigurationServerEntry.ACL_IMPORT_ENABLED
                    .getValueBoolean(getController())) {
                logWarning("Permissions for groups are not yet synchronized " +
                        "to ACLs on the file system!");
            }
            // The group is stored before the folder's permission snapshot is saved.
            group.grant(FolderPermission.get(folderInfo, mode));
            gdao.store(group);
            new FolderPermissionSnapshot(folderInfo).save(getController());
            // Return success
            sendSuccess(request, response,
                    t(request, "groupsapi.permission_granted",
                            t(request, mode.getTranslationKey()),
                            group.getDisplayName()));
        } else {
            // A recipient oid that names no group is answered with 400.
            sendMessageWithStatus(request, response,
                    t(request, "member.user_or_group_not_found"),
                    StatusCode.BAD_REQUEST);
        }
    }



    /**
     * Update CRM if enabled. create new lead.
     *
     * @param recipientEmail
     *            email address or login token of the recipient
     * @param recipientAcc
     *            the invited account
     */
    private void updateCRM(final String recipientEmail,
                           final Account recipientAcc) {
        // The inviting account is captured now so the delayed task uses it and does not look it up
        // later.
        final Account currentAcc = getAccount();
        // When the CRM client is enabled, the task creates a lead with the lowercased address as
        // both email and last name. It then stores the lead id in custom3 and copies custom2 from
        // the inviter when the recipient has none.
        Runnable createLeadsUntrusted = () -> {
            try {
                final CrmClient client = CrmClient.getInstance(getController());
                if (client.isEnabled()) {
                    CrmLead lead = new CrmLead();
                    lead.setEmail(recipientEmail.trim().toLowerCase());
                    lead.setLastName(
                            recipientEmail.trim().toLowerCase());

                    lead.setActive(true);
                    lead.setLeadSource("Invitation");
                    lead.setLeadSourceDescription("Invited/Referred by existing user (web)");
                    lead.setReferredBy(currentAcc.getUsername());
                    lead.setStatus("Dead");
                    client.createLead(lead);

                    recipientAcc.setCustom3(lead.getId());
                    if (de.prinonor.powerfolder.util.StringUtils
                        .isNotBlank(currentAcc.getCustom2())
                        && StringUtils.isBlank(recipientAcc.getCustom2())) {
                        recipientAcc.setCustom2(currentAcc.getCustom2());
                    }
                    adao.store(recipientAcc);
                }
            } catch (Exception e) {
                // Any failure in the task is only logged and does not affect the invite response.
                logWarning("Unable to register lead in SugarCRM (" + e + ") " +
                    recipientEmail);
            }
        };
        // The task runs later through the controller's scheduler, so the HTTP response does not
        // wait for the CRM call.
        getController().schedule(createLeadsUntrusted, 2000L);
    }

    /**
     * The recipient string fills both username and recipientName, and permission is the mode's
     * toString value.
     */
    public static JSONObject invitationToJSON(Invitation inv) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("OID", inv.getOID());
        jo.put("username", inv.getRecipient());
        jo.put("recipientName", inv.getRecipient());
        jo.put("permission", inv.getPermission().getMode().toString());
        return jo;
    }

}
