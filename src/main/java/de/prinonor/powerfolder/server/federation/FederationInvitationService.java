/*
 * Exchanges folder invitations and folder renames between this server and other federated
 * services. Inbound handlers (`createInvitation`, `respondToInvitation`, `deleteInvitation`,
 * `handleFolderRename`) look records up through the shared `DAOProvider` and answer with status
 * codes. The invitation handlers check that the request comes from the partner the invitation
 * belongs to. Outbound senders build JSON bodies and POST them through the inherited
 * `FederationClient` methods, logging any non-OK reply. `createInvitation` drives
 * `processInvitation`, which runs `grantSenderPermission`, `toFolderPermission` and
 * `notifyRecipient` in that order. `sendInvitation` and `fetchAgreeInvitationConfig` share the
 * `agreeInvitationEnabled` flag.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.account.AccountContextRunnable;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.ServerFolderSettingsManager;
import de.prinonor.powerfolder.server.invitation.AccountRefresher;
import de.prinonor.powerfolder.server.invitation.InvitationProcess;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.clientserver.ServerSecurityService;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.task.SendMessageTask;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles federation of invitations between PowerFolder servers.
 */
public class FederationInvitationService extends FederationClient {

    /**
     * DAO access used by every handler and sender in this class.
     */
    private DAOProvider database;
    /**
     * Builds account detail JSON, creates proxy accounts for remote senders, and checks
     * membership.
     */
    private FederationAccountClient proxyHelper;
    /**
     * Starts from the local `FOLDER_AGREE_INVITATION_ENABLED` setting. Each successful
     * `sendInvitation` overwrites it with the remote server's reply or the local setting. When
     * `true`, `fetchAgreeInvitationConfig` answers without any network call.
     */
    private boolean agreeInvitationEnabled;

    public FederationInvitationService(Controller controller) {
        super(controller);
        this.database = DAOProvider.getInstance(controller);
        this.proxyHelper = new FederationAccountClient(controller);
        this.agreeInvitationEnabled = ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED
                .getValueBoolean(getController());
    }

    /**
     * Returns 400 when the invitation id is unknown, 403 when the sender is not authorized for it,
     * and 200 after deleting it.
     */
    public int deleteInvitation(@NotNull ServerInfo sender,
                                @NotNull String invitationId) {
        Invitation invitation = database.getInvitationDAO().getById(invitationId);
        if (invitation == null) {
            return StatusCode.BAD_REQUEST.getCode();
        }
        // Normalizes the recipient to lower case without surrounding spaces so it matches stored
        // logins. With no recipient the account stays `null`, and only a direct server match can
        // authorize the deletion.
        String email = invitation.getRecipient() != null
                ? invitation.getRecipient().toLowerCase().trim()
                : null;
        Account account = email != null
                ? database.getAccountDAO().findByLogin(email)
                : null;
        if (!isInvitationAuthorized(invitation, account, sender)) {
            logWarning(sender + ": Refused"
                    + " invitationDeletion of " + invitationId
                    + ", not from this partner");
            return StatusCode.FORBIDDEN.getCode();
        } else {
            database.getInvitationDAO().delete(invitation);
            logInfo("Successfully deleted invitation " + invitationId);
            return StatusCode.OK.getCode();
        }
    }

    /**
     * Returns 404 when the invitation or the local recipient account is missing, 403 for an
     * unauthorized sender, and 200 once the accept or decline has run.
     */
    public int respondToInvitation(@NotNull ServerInfo sender,
            @NotNull String invitationId, boolean accept) {
        // Get invitation
        Invitation invitation = database.getInvitationDAO()
                .getById(invitationId);
        if (invitation == null) {
            return StatusCode.NOT_FOUND.getCode();
        }

        // Get host account
        ServerSecurityService securityService = (ServerSecurityService) PowerFolderServerPlugin
                .getInstance(getController()).getServices().getService(SecurityService.class);

        String recipient = invitation.getRecipient();
        Account account = database.getAccountDAO()
                .findByLogin(recipient.toLowerCase().trim());
        if (account == null) {
            logWarning(invitation + ": recipient account not found locally, cannot process federated "
                    + (accept ? "accept" : "decline"));
            return StatusCode.NOT_FOUND.getCode();
        }

        if (!isInvitationAuthorized(invitation, account, sender)) {
            logWarning(sender + ": Refused" + (accept ? " accept" : " decline")
                    + " of " + invitationId + ", not from this partner");
            return StatusCode.FORBIDDEN.getCode();
        } else {
            // Runs the accept or decline as the recipient account, so the security service acts in
            // that user's context rather than the caller's. The lambda returns `null` only to
            // satisfy the callable form.
            AccountContextRunnable.runAsAccount(account, () -> {
                if (accept) {
                    securityService.acceptInvitation(invitation, true);
                } else {
                    securityService.declineInvitation(invitation, true);
                }
                return null;
            });
            return StatusCode.OK.getCode();
        }
    }

    /**
     * Processes the creation of a {@link Invitation} from a PowerFolder server.
     *
     * @param request
     */
    public int createInvitation(@NotNull InvitationRequest request) {
        // Check if we already have this invitation
        if (database.getInvitationDAO().getById(request.getInvitationId())
                != null) {
            return StatusCode.CONFLICT.getCode();
        } else if (!isFolderInvitable(request.getFolderId())) {
            return StatusCode.CONFLICT.getCode();
        }

        // The folder is treated as a top-level folder with the remote folder's id and name.
        FolderInfo folderInfo = FolderInfoFactory.newTopFolder(
                request.getFolderId(), request.getFolderName());
        processInvitation(request, folderInfo);

        // Mark folder as federated
        new ServerFolderSettingsManager(getController())
                .setFolderServer(folderInfo, request.getServer());

        logInfo(request.getRecipientEmail() + ": Successfully invited to "
                + request.getFolderName() + " at " + request.getServer());
        return StatusCode.OK.getCode();
    }

    /**
     * Because `&&` binds tighter than `||`, this means the sender equals the invitation's server,
     * or the account exists and belongs to the sender. For example, an invitation stored for
     * server A, with sender B and an account that is a member of B, is authorized; with a `null`
     * account only the first test can pass.
     */
    static boolean isInvitationAuthorized(@NotNull Invitation invitation,
            Account account, @NotNull ServerInfo sender) {
        return sender.equals(invitation.getServer()) || account != null
                && FederationAccountClient.isMemberOfServer(account, sender);
    }

    /**
     * Tells the invitation's origin server that the invitation was deleted here; local invitations
     * without a server are skipped. The body key is `invitation`, while accept and decline use
     * `invitationID`.
     */
    public void sendInvitationDeletion(@NotNull Invitation invitation) {
        if (invitation.getServer() == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("invitation", invitation.getOID());
        } catch (JSONException e) {
            logWarning(
                    "Failed to create JSON object for federated invitation request: "
                            + e);
            return;
        }

        // Build action URL
        FederationUrlBuilder urlBuilder = new FederationUrlBuilder(
                    invitation.getServer(), "federationInvitationPath")
            .withAction("invitationDeletionAction");
        if (urlBuilder == null) {
            logInfo(
                    "Invitation sync not supported for federation version: "
                            + invitation.getServer().getFederationVersion()
                            + " at " + invitation.getServer()
                            + ". Not sending request.");
            return;
        }

        // A `null` response covers an unvalidated or offline service as well as transport
        // failures. Only the status is checked; the response body is not read.
        HttpResponse httpResponse = sendPostWithBody(urlBuilder, jsonObject);
        if (httpResponse == null) {
            logWarning(
                    "Unexpected response after sending federated invitation deletion to "
                            + invitation.getServer()
                            + " . Reason: Service not reachable.");
            return;
        }
        if (httpResponse.getStatusLine().getStatusCode() != StatusCode.OK.getCode()) {
            logWarning(
                    "Unexpected response after sending federated invitation deletion request to "
                            + invitation.getServer() + " . Status code: "
                            + httpResponse.getStatusLine().getStatusCode()
                            + " Reason: " + httpResponse.getStatusLine()
                            .getReasonPhrase());
        }
    }

    /**
     * Reports acceptance to the origin server; `accepted` is sent as the string `"true"`, not a
     * JSON boolean. Non-200 replies are only logged, so the local accept is not undone.
     */
    public void sendInvitationAccept(@NotNull Invitation invitation) {
        if (invitation.getServer() == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("invitationID", invitation.getOID());
            jsonObject.put("accepted", "true");
        } catch (JSONException e) {
            logWarning(
                    "Failed to create JSON object for federated invitation request: "
                            + e);
            return;
        }

        // Build action URL
        FederationUrlBuilder urlBuilder = new FederationUrlBuilder(
                    invitation.getServer(), "federationInvitationAcceptDeclinePath")
            .withAction("inviteAcceptAction");
        if (urlBuilder == null) {
            logInfo(
                    "Invitation sync not supported for federation version: "
                            + invitation.getServer().getFederationVersion()
                            + " at " + invitation.getServer()
                            + ". Not sending request.");
            return;
        }

        HttpResponse httpResponse = sendPostWithBody(urlBuilder, jsonObject);
        if (httpResponse == null) {
            logWarning(
                    "Unexpected response after sending federated invitation accept to "
                            + invitation.getServer()
                            + " . Reason: Service not reachable.");
            return;
        }
        if (httpResponse.getStatusLine().getStatusCode() != StatusCode.OK.getCode()) {
            logWarning(
                    "Unexpected response after sending federated invitation accept request to "
                            + invitation.getServer() + " . Status code: "
                            + httpResponse.getStatusLine().getStatusCode()
                            + " Reason: " + httpResponse.getStatusLine()
                            .getReasonPhrase());
        }
    }


    /**
     * Same as the accept call with `accepted` set to `"false"`. A 404 is logged only at fine
     * level, since the remote side no longer knowing the invitation leaves nothing to decline.
     */
    public void sendInvitationDecline(@NotNull Invitation invitation) {
        if (invitation.getServer() == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("invitationID", invitation.getOID());
            jsonObject.put("accepted", "false");
        } catch (JSONException e) {
            logWarning(
                    "Failed to create JSON object for federation account sync request: " + e);
            return;
        }

        FederationUrlBuilder urlBuilder = new FederationUrlBuilder(
                    invitation.getServer(), "federationInvitationPath")
            .withAction("inviteDeclineAction");
        if (urlBuilder == null) {
            logInfo(
                    "Invitation sync not supported for federation version: "
                            + invitation.getServer().getFederationVersion()
                            + " at " + invitation.getServer()
                            + ". Not sending request.");
            return;
        }

        HttpResponse httpResponse = sendPostWithBody(urlBuilder, jsonObject);
        if (httpResponse == null) {
            logWarning(
                    "Unexpected response after sending federated invitation decline to "
                            + invitation.getServer()
                            + " . Reason: Service not reachable.");
            return;
        }
        if (httpResponse.getStatusLine()
                .getStatusCode() == StatusCode.NOT_FOUND.getCode()) {
            logFine(
                    "Not found while sending federated invitation decline to "
                            + invitation.getServer() + " . Status code: "
                            + httpResponse.getStatusLine().getStatusCode()
                            + " Reason: " + httpResponse.getStatusLine()
                            .getReasonPhrase());
            return;
        } else if (httpResponse.getStatusLine()
                .getStatusCode() != StatusCode.OK.getCode()) {
            logWarning(
                    "Unexpected response after sending federated invitation decline to "
                            + invitation.getServer() + " . Status code: "
                            + httpResponse.getStatusLine().getStatusCode()
                            + " Reason: " + httpResponse.getStatusLine()
                            .getReasonPhrase());
        }
    }

    /**
     * Returns 500 for JSON or I/O failures, 503 when there is no response, the remote status
     * itself when it is neither 200 nor 201, and 200 on success. `context` is the invited account;
     * `sender` is the local inviter.
     */
    public int sendInvitation(@NotNull ServerInfo serverInfo,
                              @NotNull Invitation invitation,
                              Account context, @NotNull Account sender) {
        // The secret is sent as `protocol.access_token`, so the remote server can call back as the
        // invited account.
        String secret = obtainAccessToken(serverInfo, context);
        String workMode = invitation.getPermission().getMode().name();

        FolderInfo folderInfo = invitation.getPermission().getFolder();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("shareID", folderInfo.getId());
            jsonObject.put("shareVersion", folderInfo.getVersion());
            jsonObject.put("invitationID", invitation.getOID());
            jsonObject.put("shareWith", proxyHelper.buildAccountDetails(context));
            jsonObject.put("name", folderInfo.getName());
            jsonObject.put("sender", sender.getEmail());
            jsonObject.put("senderID", sender.getOID());
            jsonObject.put("senderDetails", proxyHelper.buildAccountDetails(sender));
            jsonObject.put("owner", sender.getEmail());
            jsonObject.put("permission", workMode);
            // Tells the receiver whether this server requires invitations to be agreed to, read
            // fresh from configuration rather than from the cached field.
            jsonObject.put("acceptInvitations",
                    ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED.getValueBoolean(getController()));
            // Add protocol info
            JSONObject protocol = new JSONObject();
            // TODO Create constants for protocol names
            protocol.put("name", "pf_classic");
            protocol.put("access_token", secret);
            jsonObject.put("protocol", protocol);

            // Build action URL
            FederationUrlBuilder urlBuilder = new FederationUrlBuilder(serverInfo,
                    "federationInvitationPath")
                .withAction("inviteAction");
            if (urlBuilder == null) {
                logWarning(
                        "Failed to construct URL for federated invitation with version: "
                                + serverInfo.getFederationVersion() + " at " + serverInfo
                                + ". Not sending request.");
                // Assume internal error
                return StatusCode.INTERNAL_SERVER_ERROR.getCode();
            }

            // Send the invitation
            HttpResponse httpResponse = sendPostWithBody(urlBuilder, jsonObject);
            if (httpResponse == null) {
                logWarning(
                        "Unexpected response after sending federated invitation request to "
                                + serverInfo + " . Reason: Service not reachable.");
                return StatusCode.SERVICE_UNAVAILABLE.getCode();
            }
            int status = httpResponse.getStatusLine().getStatusCode();
            if (status != StatusCode.CREATED.getCode()
                    && status != StatusCode.OK.getCode()) {
                logWarning(
                        "Unexpected response after sending federated invitation request to "
                                + serverInfo + " . Status code: "
                                + httpResponse.getStatusLine().getStatusCode()
                                + " Reason: " + httpResponse.getStatusLine()
                                .getReasonPhrase());
                return status;
            }

            // A non-blank reply must contain `acceptInvitations`. If it is missing, `getBoolean`
            // throws `JSONException`, and the method returns 500 even though the remote side
            // answered 200 or 201.
            String json = EntityUtils.toString(httpResponse.getEntity());
            if (StringUtils.isNotBlank(json)) {
                jsonObject = new JSONObject(json);
                agreeInvitationEnabled = jsonObject
                        .getBoolean("acceptInvitations");
                return StatusCode.OK.getCode();
            }
            // An empty body falls back to the local setting, so a remote server that sends no
            // config gets the same behaviour as this one.
            agreeInvitationEnabled = ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED.getValueBoolean(getController());
            logInfo(context + ": Successfully invited at "
                    + serverInfo.getWebUrl());
            return StatusCode.OK.getCode();
        } catch (JSONException | IOException e) {
            logWarning(
                    "Failed to write JSON request for federated invite to "
                            + serverInfo.getWebUrl());
            return StatusCode.INTERNAL_SERVER_ERROR.getCode();
        }
    }

    /**
     * Returns the cached flag if it is `true`. Otherwise it asks the remote server and treats only
     * HTTP 200 as enabled; any other status or no response gives `false`. The GET goes through
     * `sendGet`, so it stores and then deletes a new request token.
     */
    public boolean fetchAgreeInvitationConfig(@NotNull ServerInfo serverInfo) {
        if (agreeInvitationEnabled) {
            return true;
        }
        // Build URL for sending request
        FederationUrlBuilder urlBuilder = new FederationUrlBuilder(serverInfo,
                "federationInvitationPath")
            .withAction("getInvitationConfig");
        if (urlBuilder == null) {
            logWarning(
                    "Unexpected response after sending federation request to "
                            + serverInfo + " . Reason: Service not reachable.");
            return false;
        }
        HttpResponse httpResponse = sendGet(urlBuilder);
        if (httpResponse == null) {
            logWarning("Unexpected response after asking " + serverInfo
                    + " for folder agree invitation enabled config. Reason: Service not reachable.");
            return false;
        }
        return httpResponse.getStatusLine().getStatusCode() == StatusCode.OK.getCode();
    }

    /**
     * Builds the body once and pushes it to every federated service known in the DAO, not only the
     * servers that share the folder.
     */
    public void sendFolderRename(@NotNull FolderInfo folderInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("shareID", folderInfo.getId());
            jsonObject.put("shareVersion", folderInfo.getVersion());
            jsonObject.put("name", folderInfo.getName());
        } catch (JSONException e) {
            logWarning(
                    "Failed to create JSON object for folder rename request: "
                            + e);
            return;
        }

        for (ServerInfo server : database.getServerInfoDAO().findFederatedServices()) {
            // Catching `RuntimeException` per server keeps one failing server from stopping the
            // rest of the loop.
            try {
                FederationUrlBuilder urlBuilder = new FederationUrlBuilder(server,
                        "federationFolderRenamePath")
                    .withAction("folderRenameAction");
                if (urlBuilder == null) {
                    logInfo(folderInfo + ": sendFolderRename unsupported at " + server
                                    + ". Not sending request.");
                    continue;
                }
                logFine(folderInfo + ": sendFolderRename to " + server);

                HttpResponse httpResponse = sendPostWithBody(urlBuilder, jsonObject);
                if (httpResponse == null) {
                    logWarning(
                            folderInfo + ": sendFolderRename Service not reachable: " + server);
                    continue;
                } else if (httpResponse.getStatusLine()
                        .getStatusCode() == StatusCode.NOT_FOUND.getCode()) {
                    logFine(folderInfo + ": sendFolderRename not found on " + server);
                    continue;
                } else if (httpResponse.getStatusLine()
                        .getStatusCode() != StatusCode.OK.getCode()) {
                    logWarning(
                            folderInfo + ": sendFolderRename Unexpected response from " + server
                                    + " . Status code: "
                                    + httpResponse.getStatusLine().getStatusCode()
                                    + " Reason: " + httpResponse.getStatusLine()
                                    .getReasonPhrase());
                }
            } catch (RuntimeException e) {
                logWarning(folderInfo + ": sendFolderRename " + e, e);
            }
        }
    }

    /**
     * Handles an incoming folder rename message.
     *
     * @param jsonObject
     * @return
     */
    public StatusCode handleFolderRename(JSONObject jsonObject) {
        try {
            // The rename runs under the system account. The `finally` block clears the session
            // account on every exit, including the early 404 return and exceptions other than
            // `JSONException`.
            WebAuth.setSessionAccount(ServerSecurityManager.instance(getController()).systemAccountOf());
            String folderId = jsonObject.getString("shareID");
            String name = jsonObject.getString("name");
            int version = jsonObject.getInt("shareVersion");
            FolderInfo folderInfo = DAOProvider.getInstance(getController()).getFolderInfoDAO().findByID(folderId);
            if (folderInfo == null) {
                return StatusCode.NOT_FOUND;
            }
            logInfo(folderInfo + ": Processing folder rename to " + name + "/"
                    + folderId + "/" + version);
            FolderService folderService = ServiceRegistry.getService(getController(),
                    FolderService.class);
            folderService.renameFolder(folderInfo, name);
        } catch (JSONException e) {
            logWarning(
                    "Failed to retrieve JSON object for folder rename request: "
                            + e);
            return StatusCode.BAD_REQUEST;
        } finally {
            WebAuth.clearSessionAccount();
        }
        return StatusCode.OK;
    }

    /**
     * Checks each stored token for this account and service. Expired tokens are deleted. Tokens
     * the remote side rejects are deleted. Tokens whose validation returns `null` (service not
     * working) are kept but not reused. A token confirmed as valid sets `reuse`.
     */
    public String obtainAccessToken(@NotNull ServerInfo serverInfo,
                                    @NotNull Account account) {
        Collection<Token> accessTokens = database.getTokenDAO()
                .findByAccountAndService(account.getOID(), serverInfo.getId());
        boolean reuse = false;
        for (Token token : accessTokens) {
            if (!token.isValid()) {
                database.getTokenDAO().delete(token);
                continue;
            }

            Boolean valid = new FederationAccountClient(getController()).validateAccessToken(account, token);
            if (valid == null) {
                // Validation service not working
                continue;
            }
            if (valid) {
                reuse = true;
                logFine(account.getEmail() + ": Re-using access token at "
                        + serverInfo);
            } else {
                database.getTokenDAO().delete(token);
                logInfo(account.getEmail() + ": Refreshing access token at "
                        + serverInfo);
            }
        }

        // When an existing token is reused, the empty string is returned, because only a newly
        // generated token gives its secret back here.
        String secret = "";
        if (!reuse) {
            Token token = Token.newAccessToken(account.createInfo(), serverInfo);
            secret = token.generateSecret();

            // An invalid new token is still stored and its secret returned; the problem is only
            // logged.
            if (!token.isValid()) {
                logWarning(
                        "Unable to generate valid access token for "
                                + account.getUsername());
            }
            database.getTokenDAO().store(token);
            if (isFine()) {
                logFine(token.getAccountInfo().getUsername()
                        + ": Generated access token at " + serverInfo);
            }
        }
        return secret;
    }

    /**
     * Unknown folders are invitable. A folder whose settings point to a cluster server is refused,
     * so a federated invitation cannot bind a local cluster folder to a remote server.
     */
    private boolean isFolderInvitable(@NotNull String folderId) {
        FolderSettings folderSettings = database.getFolderSettingsDAO().getById(folderId);
        if (folderSettings == null) {
            return true;
        }
        if (folderSettings.getServer() != null
                && folderSettings.getServer().isClusterServer()) {
            logWarning("Rejected federated invitation from ..."
                    + " to local folder "
                    + folderSettings.getFolder().getLocalizedName()
                    + "/" + folderSettings.getFolder().getId());
            return false;
        }
        return true;
    }

    /**
     * Throws `NullPointerException` when no sender proxy account can be made, before anything
     * about the recipient is stored.
     */
    private void processInvitation(@NotNull InvitationRequest request,
                                   @NotNull FolderInfo folderInfo) {
        Account senderProxyAccount = grantSenderPermission(request, folderInfo);
        if (senderProxyAccount == null) {
            throw new NullPointerException(
                    "Can't provide sender proxy account for federated invitation: "
                            + request.toString());
        }

        // Finds the recipient by OID, then by login email. If both miss, a new account is created
        // with the request's OID, the email as username, and activation set to now. A new account
        // is stored here only when an access token came with the request.
        Account remoteRecipient = database.getAccountDAO()
                .findByOid(request.getAccountOid());
        if (remoteRecipient == null) {
            remoteRecipient = database.getAccountDAO()
                    .findByLogin(request.getRecipientEmail());
            if (remoteRecipient == null) {
                remoteRecipient = AccountFactory
                        .createAccountWithLanguage(getController(), request.getAccountOid());
                remoteRecipient.setUsername(request.getRecipientEmail());
                remoteRecipient.setActivationDate(new Date());
            }
        }
        String accessToken = request.getAccessToken();
        if (StringUtils.isNotBlank(accessToken)) {
            // Keeps the remote server's access token on the recipient, keyed by that server.
            remoteRecipient.setToken(request.getServer(), accessToken);
            database.getAccountDAO().store(remoteRecipient);
        }

        FolderPermission permission = toFolderPermission(folderInfo,
                request.getAccessMode());
        Invitation invitation = new Invitation(permission,
                request.getInvitationId());
        invitation.setSender(senderProxyAccount.getUsername());
        invitation.setRecipient(remoteRecipient.getUsername());
        invitation.setServer(request.getServer());
        invitation.setPermission(permission);

        // Check if permission must be granted immediately or be accepted on
        // the remote side.
        if (!request.isDirectShare()
                && !ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED
                .getValueBoolean(getController())) {
            // Quick grant
            try {
                // The permission is set as the system account; the `finally` block clears that
                // session account even if setting the permission fails.
                WebAuth.setSessionAccount(ServerSecurityManager.instance(getController()).systemAccountOf());
                ServerSecurityService securityService = (ServerSecurityService) PowerFolderServerPlugin
                        .getInstance(getController()).getServices().getService(SecurityService.class);
                // OK create/update permission
                securityService.setFolderPermission(remoteRecipient.createInfo(),
                        folderInfo, permission, true);
            } finally {
                WebAuth.clearSessionAccount();
            }
        } else {
            // Store the invitation to be accepted by the recipient
            database.getInvitationDAO().store(invitation);
        }

        // Notification runs for both branches, whether the permission was granted or the
        // invitation was only stored.
        notifyRecipient(senderProxyAccount, remoteRecipient, invitation);
    }

    /**
     * `AccessMode.valueOf` throws `IllegalArgumentException` for an unknown name. Known modes
     * other than READ, READ_WRITE and ADMIN raise `IllegalStateException`.
     */
    private FolderPermission toFolderPermission(@NotNull FolderInfo folderInfo,
                                                @NotNull String permission) {
        AccessMode accessMode = AccessMode.valueOf(permission);
        if (accessMode != AccessMode.READ
                && accessMode != AccessMode.READ_WRITE
                && accessMode != AccessMode.ADMIN) {
            throw new IllegalStateException(
                    "Only READ and READ_WRITE permission not supported!"
                            + " You'r permission: " + permission);
        }
        return FolderPermission.get(folderInfo, accessMode);
    }

    /**
     * Online devices of the recipient get the invitation message. A device that is not completely
     * connected gets a scheduled `SendMessageTask` instead of an immediate send. The email is sent
     * regardless of devices.
     */
    private void notifyRecipient(@NotNull Account senderProxyAccount,
                                 @NotNull Account recipient,
                                 @NotNull Invitation invitation) {
        ServerSecurityManager
                securityManager = ServerSecurityManager.instance(getController());
        if (securityManager != null) {
            // Get all loaded nodes of the recipient
            for (Member member : securityManager.loggedInMembers(recipient)) {
                if (member.isCompletelyConnected()) {
                    member.sendMessagesAsynchron(invitation);
                } else {
                    getController().getTaskManager().scheduleTask(
                            new SendMessageTask(invitation, member.getId()));
                }
            }
        }

        // Always also send email to ensure that user gets notification
        AccountRefresher accountRefresher = new AccountRefresher(getController());
        accountRefresher.refreshAccounts(recipient);
        new InvitationProcess(getController(), invitation,
                senderProxyAccount).sendFolderInvitationEmail(
                MailSender.getInstance(getController())
                        .getEmailAddress(recipient));
    }

    /**
     * Returns `null` when `proxyHelper` cannot build an account from the sender details, which
     * makes `processInvitation` abort.
     */
    private Account grantSenderPermission(@NotNull InvitationRequest request,
                                          @NotNull FolderInfo folderInfo) {
        Account proxyAccount = proxyHelper.createAccountFrom(request.getServer(),
                request.getSenderDetails());
        if (proxyAccount == null) {
            return null;
        }
        // FIXME Create second constant for invitation grant permission
        FolderPermission permission = toFolderPermission(folderInfo,
                AccountPermission.FEDERATED_OWNER.getMode()
                        .name());
        proxyAccount.grant(permission);
        // The proxy account is stored with the new grant before `processInvitation` creates the
        // invitation that names it as sender.
        database.getAccountDAO().store(proxyAccount);
        return proxyAccount;
    }

}
