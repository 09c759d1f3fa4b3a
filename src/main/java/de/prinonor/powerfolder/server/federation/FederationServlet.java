/*
 * Answers the requests federation partners send to this server under /federation (paths, actions
 * and parameter names of VersionPaths for this server's version): the service handshake
 * (version, validation, confirmation, invalidation, reachability, request token check) through
 * FederationManager, invitations and folder renames through FederationInvitationService, and the
 * account calls of FederationAccountClient (account details, details change, folder permission,
 * permission sync, merge, access token check). Apart from the handshake, a request is served only
 * for a validated partner whose request token the partner confirms (a call back to its
 * validate=true), and a partner may only change accounts it hosts or folders it hosts, and take
 * over (merge) only an account of a login it hosts too. Every answer carries this server's
 * protocol version in the serviceVersion header. Without federation enabled the servlet answers
 * 404.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FederationServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(FederationServlet.class.getName());

    /** The path the servlet is registered under, with "/*". */
    public static final String PATH = "/federation";

    private static final int MAX_BODY_BYTES = 1024 * 1024;

    private final transient Controller controller;

    public FederationServlet(Controller controller) {
        this.controller = controller;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handle(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handle(req, resp);
    }

    private void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The header is set before any other step, so every branch below, including the 404 for
        // disabled federation, has already set it.
        resp.setHeader("serviceVersion", VersionPaths.CURRENT_VERSION);
        if (!ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(controller)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String action = req.getParameter("action");
        // A blank action gives a null name. Without an action, the only request served is the
        // validate=true callback below.
        String name = StringUtils.isNotBlank(action) ? VersionPaths.logicalNameOf(action) : null;
        try {
            if (name == null) {
                // This is the callback a partner makes when this server sent it a request carrying
                // a token. The partner's authenticate calls sendValidationRequest, which lands
                // here. The answer is 200 if FederationManager accepts the secret as one it
                // issued, and 403 otherwise.
                if ("true".equals(req.getParameter("validate"))) {
                    String secret = req.getHeader("serviceRequestToken");
                    boolean valid = StringUtils.isNotBlank(secret)
                        && new FederationManager(controller).validateRequestToken(secret);
                    resp.setStatus(valid ? StatusCode.OK.getCode() : StatusCode.FORBIDDEN.getCode());
                } else {
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown action");
                }
                return;
            }
            // The handshake actions run before authenticate because during the handshake the
            // sender is not a validated partner yet.
            if (handleService(name, req, resp)) {
                return;
            }
            FederationManager manager = new FederationManager(controller);
            // Each authenticated request costs an outgoing call back to the partner. If that call
            // fails, the result is null and the request gets a 403.
            ServerInfo partner = authenticate(manager, req);
            if (partner == null) {
                LOG.warning("Federation request " + action + " from " + req.getRemoteAddr()
                    + " refused: no validated partner " + req.getHeader("serviceURL"));
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // Trust can be dissolved only after authentication, so only the validated partner
            // itself can end it. The status comes from dissolveTrust.
            if ("invalidateServiceAction".equals(name)) {
                resp.setStatus(manager.dissolveTrust(partner));
            } else if (name.startsWith("invit") || name.equals("getInvitationConfig")
                || name.equals("folderRenameAction"))
            {
                handleInvitation(name, partner, req, resp);
            } else {
                handleAccount(name, partner, req, resp);
            }
        } catch (JSONException | IllegalArgumentException e) {
            LOG.warning("Federation request " + action + " from " + req.getHeader("serviceURL")
                + " not understood. " + e);
            // Once sendJSON has written a body, the response may be committed, and sendError would
            // then throw IllegalStateException. The status already sent is kept.
            if (!resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Federation request " + action + " from "
                + req.getHeader("serviceURL") + " failed. " + e, e);
            if (!resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * The handshake actions, which need no validated partner.
     *
     * @return true if the action was one of them.
     */
    private boolean handleService(String name, HttpServletRequest req, HttpServletResponse resp) {
        // The serviceURL header is read once here and used by both validation actions.
        String serviceUrl = req.getHeader("serviceURL");
        switch (name) {
            // No body is needed for these: the protocol version is already in the serviceVersion
            // header set in handle.
            case "getVersionAction":
            case "isReachable":
                resp.setStatus(StatusCode.OK.getCode());
                return true;
            case "validateServiceAction": {
                // resolve maps the logical parameter name to the name this server's version uses.
                // A partner must send parameters under these names.
                String code = req.getParameter(paths().resolve("validationCode"));
                String token = req.getHeader("serviceRequestToken");
                if (StringUtils.isBlank(serviceUrl) || StringUtils.isBlank(code)
                    || StringUtils.isBlank(token))
                {
                    resp.setStatus(StatusCode.BAD_REQUEST.getCode());
                } else {
                    // The URL is normalized so that it compares with the stored service URLs the
                    // same way FederationManager.normalizeUrl makes them. The resulting status
                    // code is taken as it is.
                    resp.setStatus(new FederationManager(controller).receiveValidation(
                        FederationManager.normalizeUrl(serviceUrl), code, token, req.getRemoteAddr()));
                }
                return true;
            }
            case "processAction": {
                String code = req.getParameter(paths().resolve("validationCode"));
                if (StringUtils.isBlank(serviceUrl)) {
                    resp.setStatus(StatusCode.BAD_REQUEST.getCode());
                } else {
                    // Unlike validateServiceAction, the code is passed on even when it is blank.
                    // Only a missing serviceURL gives a 400 here.
                    resp.setStatus(new FederationManager(controller).confirmValidation(
                        FederationManager.normalizeUrl(serviceUrl), code));
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * @return the validated partner that sent the request, if it confirms the request token the
     *         request carries; null otherwise.
     */
    private ServerInfo authenticate(FederationManager manager, HttpServletRequest req) {
        // FederationManager identifies the sending partner from the request itself. A sender it
        // does not know, one not yet validated, or a request without a token all end with null.
        ServerInfo partner = manager.findAndUpdateService(req);
        String secret = req.getHeader("serviceRequestToken");
        if (partner == null || !partner.isValidated() || StringUtils.isBlank(secret)) {
            return null;
        }
        // The secret goes back to the sender's validate=true endpoint, and the sender must confirm
        // it. For example, if the partner answers 403, this returns null and handle refuses the
        // request with 403.
        return manager.sendValidationRequest(partner, secret) ? partner : null;
    }

    // Invitations and folder renames /////////////////////////////////////////

    private void handleInvitation(String name, ServerInfo partner, HttpServletRequest req,
        HttpServletResponse resp) throws IOException
    {
        // The setting is read before the branch because getInvitationConfig and inviteAction both
        // report it.
        boolean agree = ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED.getValueBoolean(controller);
        if ("getInvitationConfig".equals(name)) {
            // The answer is given by status alone, with no body: 200 when the setting is on, 204
            // when it is off. This branch comes before the sharing check, so the configuration can
            // be read even with federated sharing disabled.
            resp.setStatus(agree ? StatusCode.OK.getCode() : HttpServletResponse.SC_NO_CONTENT);
            return;
        }
        if (!ConfigurationEntry.SERVER_FEDERATED_SHARING.getValueBoolean(controller)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Federated sharing disabled");
            return;
        }
        FederationInvitationService service = new FederationInvitationService(controller);
        // The body is read once for all the actions below. An empty body becomes an empty object,
        // and the getString calls on it then throw, which handle answers with 400.
        JSONObject body = readBody(req);
        switch (name) {
            case "inviteAction": {
                int status = service.createInvitation(new InvitationRequest(partner, body));
                // Only a successful invitation returns a body. Any other status from
                // createInvitation is passed on unchanged.
                if (status == StatusCode.OK.getCode()) {
                    sendJSON(resp, new JSONObject().put("acceptInvitations", agree));
                } else {
                    resp.setStatus(status);
                }
                break;
            }
            case "invitationDeletionAction":
                resp.setStatus(service.deleteInvitation(partner, body.getString("invitation")));
                break;
            case "inviteAcceptAction":
            case "inviteDeclineAction":
                resp.setStatus(service.respondToInvitation(partner, body.getString("invitationID"),
                    "inviteAcceptAction".equals(name)));
                break;
            case "folderRenameAction": {
                // Only the partner hosting the folder renames it here.
                FolderInfo folder = FolderInfoFactory.lookupInstance(body.getString("shareID"));
                // hostOf is null for folders this server hosts, so equals fails for them and they
                // get a 404. A folder hosted by a different partner gets a 404 too.
                if (!partner.equals(hostOf(folder))) {
                    resp.setStatus(StatusCode.NOT_FOUND.getCode());
                } else {
                    resp.setStatus(service.handleFolderRename(body).getCode());
                }
                break;
            }
            default:
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown action");
        }
    }

    // Accounts ///////////////////////////////////////////////////////////////

    private void handleAccount(String name, ServerInfo partner, HttpServletRequest req,
        HttpServletResponse resp) throws IOException
    {
        // The client is used both to build account details and, in a merge, to call back to the
        // partner.
        FederationAccountClient client = new FederationAccountClient(controller);
        DAOProvider database = DAOProvider.getInstance(controller);
        // This action takes the username from a query parameter rather than the body, so it works
        // as a plain GET. FederationAccountClient.getAccountDetails sends it that way.
        if ("accountDetailsAction".equals(name)) {
            // Only accounts this server hosts, not proxies of other servers' accounts.
            String username = req.getParameter(paths().resolve("username"));
            Account account = StringUtils.isNotBlank(username)
                ? database.getAccountDAO().findByLogin(username.trim().toLowerCase())
                : null;
            // A proxy is answered like a missing account. That way a partner's FederationDirectory
            // counts only accounts hosted here, never another server's account seen through its
            // proxy.
            if (account == null || account.isFederatedAccount()) {
                resp.setStatus(StatusCode.NOT_FOUND.getCode());
            } else {
                sendJSON(resp, client.buildAccountDetails(account));
            }
            return;
        }
        JSONObject body = readBody(req);
        // If no account matches either the id or the username, the answer is 404 before any
        // action-specific check.
        Account account = findAccount(database, body);
        if (account == null) {
            resp.setStatus(StatusCode.NOT_FOUND.getCode());
            return;
        }
        switch (name) {
            case "accountChangedAction":
                // A partner that is not the account's home server gets the same 404 as for an
                // unknown account. It does not get a 403.
                if (!FederationAccountClient.isMemberOfServer(account, partner)) {
                    resp.setStatus(StatusCode.NOT_FOUND.getCode());
                    return;
                }
                FederationAccountClient.applyDetails(account, body);
                // applyDetails changes only the object in memory. This store is what saves the
                // change.
                database.getAccountDAO().store(account);
                resp.setStatus(StatusCode.OK.getCode());
                break;
            case "folderPermissionAction":
                resp.setStatus(applyPermission(database, partner, account, body));
                break;
            case "syncAccountAction":
                resp.setStatus(syncFolders(database, partner, account, body.getJSONArray("folders")));
                break;
            case "mergeAccountAction": {
                // Only an account the partner hosts too, under the same login, is handed over.
                JSONObject atPartner = account.isFederatedAccount()
                    ? null : client.getAccountDetails(partner, account.getUsername());
                if (atPartner == null || atPartner == FederationAccountClient.NOT_FOUND) {
                    resp.setStatus(StatusCode.NOT_FOUND.getCode());
                } else {
                    sendJSON(resp, handOver(database, client, partner, account));
                }
                break;
            }
            case "validateTokenAction": {
                // The check passes only if a token is stored for this partner, Token.isExpired
                // does not report it, and its id equals the body's token.
                // FederationAccountClient.validateAccessToken reads the 404 answer as false.
                String held = account.getToken(partner);
                boolean valid = StringUtils.isNotBlank(held) && !Token.isExpired(held)
                    && body.getString("token").equals(Token.extractId(held));
                resp.setStatus(valid ? StatusCode.OK.getCode() : StatusCode.NOT_FOUND.getCode());
                break;
            }
            default:
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown action");
        }
    }

    /** The account by the OID in the body ("id"), else by its login ("username"). */
    private static Account findAccount(DAOProvider database, JSONObject body) {
        // The OID is tried first because a proxy keeps its home account's OID, as
        // createAccountFrom sets it. The login is the fallback, for example for an account found
        // by address when the proxy was created.
        String oid = body.optString("id", null);
        Account account = StringUtils.isNotBlank(oid) ? database.getAccountDAO().findByOid(oid) : null;
        String username = body.optString("username", null);
        if (account == null && StringUtils.isNotBlank(username)) {
            account = database.getAccountDAO().findByLogin(username.trim().toLowerCase());
        }
        return account;
    }

    /**
     * Sets the account's access to one folder as the partner tells, if the partner hosts the
     * account or the folder. NO_ACCESS and DELETE revoke it.
     */
    private int applyPermission(DAOProvider database, ServerInfo partner, Account account,
        JSONObject body)
    {
        // An unknown share ID ends with 404 before any permission check.
        FolderInfo folder = database.getFolderInfoDAO().findByID(body.getString("shareID"));
        if (folder == null) {
            return StatusCode.NOT_FOUND.getCode();
        }
        // A partner may act here only if it hosts the folder or hosts the account. For example,
        // partner A telling about a folder this server hosts, for an account hosted here, gets a
        // 403.
        if (!partner.equals(hostOf(folder))
            && !FederationAccountClient.isMemberOfServer(account, partner))
        {
            return StatusCode.FORBIDDEN.getCode();
        }
        String permission = body.getString("permission");
        // The account's existing permissions on the folder are dropped first, so the new mode
        // replaces them instead of adding to them. With DELETE, nothing is granted afterwards.
        account.revokeAllFolderPermission(folder);
        if (!FederationAccountClient.DELETED.equals(permission)) {
            // An unknown mode name throws IllegalArgumentException, which handle answers with 400.
            // If get gives null, the account is left with no permission on the folder.
            FolderPermission granted = FolderPermission.get(folder, AccessMode.valueOf(permission));
            if (granted != null) {
                account.grant(granted);
            }
        }
        database.getAccountDAO().store(account);
        LOG.info(account.getUsername() + ": " + permission + " on " + folder + " as told by " + partner);
        return StatusCode.OK.getCode();
    }

    /**
     * Makes the account's access to the partner's folders match the list [{ID, name,
     * permission}] the partner sent for it. Folders this server does not know as the partner's
     * are left alone.
     */
    private int syncFolders(DAOProvider database, ServerInfo partner, Account account,
        JSONArray folders)
    {
        // A sync is meant for accounts hosted here: a partner sends the state of its proxy of the
        // account. A proxy here gets a 404.
        if (account.isFederatedAccount()) {
            return StatusCode.NOT_FOUND.getCode();
        }
        // The whole list is parsed before anything changes, so a bad entry leaves the account
        // untouched. If an ID appears twice, its last entry wins.
        Map<String, AccessMode> listed = new HashMap<>();
        for (int i = 0; i < folders.length(); i++) {
            JSONObject json = folders.getJSONObject(i);
            listed.put(json.getString("ID"), AccessMode.valueOf(json.getString("permission")));
        }
        for (Permission p : account.getPermissions()) {
            if (p instanceof FolderPermission) {
                FolderInfo folder = ((FolderPermission) p).getFolder();
                // Only folders of this partner that are missing from the list lose access. Folders
                // hosted here or at other partners are left as they are.
                if (!listed.containsKey(folder.getId()) && partner.equals(hostOf(folder))) {
                    account.revokeAllFolderPermission(folder);
                }
            }
        }
        for (Map.Entry<String, AccessMode> entry : listed.entrySet()) {
            FolderInfo folder = database.getFolderInfoDAO().findByID(entry.getKey());
            if (folder == null || !partner.equals(hostOf(folder))) {
                continue;
            }
            // Revoking before granting makes each listed folder end with exactly the sent mode, as
            // in applyPermission.
            account.revokeAllFolderPermission(folder);
            FolderPermission granted = FolderPermission.get(folder, entry.getValue());
            if (granted != null) {
                account.grant(granted);
            }
        }
        // All changes are saved with a single store at the end.
        database.getAccountDAO().store(account);
        return StatusCode.OK.getCode();
    }

    /**
     * Hands the account over to the partner, which hosts it from now on: answers an access token
     * of the account here for the partner, the folders of this server it may access, its tokens
     * at other partners and the invitations waiting for it; the account becomes a proxy of the
     * partner's.
     */
    private JSONObject handOver(DAOProvider database, FederationAccountClient client,
        ServerInfo partner, Account account)
    {
        // The new token is issued for the partner, and its secret is the access_token in the
        // answer.
        Token token = Token.newAccessToken(account.createInfo(), partner);
        String secret = token.generateSecret();
        database.getTokenDAO().store(token);

        JSONObject json = new JSONObject();
        json.put("access_token", secret);
        json.put("folders", client.foldersHostedHere(account));
        JSONArray tokens = new JSONArray();
        // The partner's own token is left out of the list, because the partner now hosts the
        // account itself.
        for (Map.Entry<ServerInfo, String> entry : account.getTokens().entrySet()) {
            if (!entry.getKey().equals(partner)) {
                tokens.put(new JSONObject().put("fedService", entry.getKey().getWebUrl())
                    .put("token", entry.getValue()));
            }
        }
        json.put("tokens", tokens);
        JSONArray invitations = new JSONArray();
        for (Invitation invitation : database.getInvitationDAO().findByRecipient(account)) {
            FolderPermission permission = invitation.getPermission();
            // Join requests and invitations without a permission are not passed on.
            if (permission == null || invitation.isJoinRequest()) {
                continue;
            }
            JSONObject folder = new JSONObject().put("ID", permission.getFolder().getId())
                .put("name", permission.getFolder().getName())
                .put("permission", permission.getMode().name());
            JSONObject entry = new JSONObject().put("ID", invitation.getOID())
                .put("recipient", invitation.getRecipient()).put("folder", folder);
            if (invitation.getSender() != null) {
                entry.put("sender", invitation.getSender());
            }
            invitations.put(entry);
        }
        json.put("invitations", invitations);

        // The answer is complete before the account's server changes. After this store the account
        // is a proxy, so accountDetailsAction answers 404 for it, and a second merge request is
        // refused.
        account.setServer(partner);
        account.addNotesWithDate("Now hosted at " + partner.getWebUrl() + " (federation merge)");
        database.getAccountDAO().store(account);
        LOG.info(account.getUsername() + ": Handed over to " + partner);
        return json;
    }

    // Helpers ////////////////////////////////////////////////////////////////

    /** @return the partner hosting the folder, null if this server hosts it. */
    private ServerInfo hostOf(FolderInfo folder) {
        // A new client is made on each call, and each call does one folder settings lookup. A
        // folder without settings, or whose server is not a federated service, counts as hosted
        // here.
        return new FederationAccountClient(controller).hostOf(folder);
    }

    private static VersionPaths paths() {
        // The names always come from this server's current version, not from the partner's
        // version.
        return new VersionPaths(VersionPaths.CURRENT_VERSION);
    }

    private static JSONObject readBody(HttpServletRequest req) throws IOException {
        byte[] bytes;
        try (InputStream in = req.getInputStream()) {
            // readNBytes reads until the end of the stream or until MAX_BODY_BYTES (1,048,576
            // bytes). A longer body is cut at that length, and the cut text is parsed as it is.
            bytes = in.readNBytes(MAX_BODY_BYTES);
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        // A blank body becomes an empty object, so actions without a body still get an object to
        // read from.
        return StringUtils.isBlank(text) ? new JSONObject() : new JSONObject(text);
    }

    private static void sendJSON(HttpServletResponse resp, JSONObject json) throws IOException {
        // The status and content type are set before writing, because writing can commit the
        // response. That is why handle checks isCommitted before sending an error.
        resp.setStatus(StatusCode.OK.getCode());
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(json.toString());
    }
}
