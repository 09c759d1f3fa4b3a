/*
 * The account side of the federation, towards partner servers: the account details a partner
 * gets (and the proxy accounts built here from a partner's details; a proxy keeps the OID of the
 * account at its home server and has that server as its server), asking a partner for the details
 * of an address or to hand an account over in a merge, checking whether a partner still holds an
 * access token, and telling partners about changed account details and folder permissions of
 * accounts they host or folders they host. All requests go to validated partners through
 * FederationClient; FederationServlet answers them on the other side.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FederationAccountClient extends FederationClient {

    /**
     * Returned, and compared by identity, when a partner answered that it has no such account.
     * Never changed.
     */
    public static final JSONObject NOT_FOUND = new JSONObject();

    /** The permission value that tells a partner the folder was deleted. */
    static final String DELETED = "DELETE";

    public FederationAccountClient(Controller controller) {
        super(controller);
    }

    // Account details ////////////////////////////////////////////////////////

    /**
     * @return what a partner may know of the account: id (OID), username, email, emails, names,
     *         language, registerDate and lastLoginDate (ms, if known).
     */
    public JSONObject buildAccountDetails(@NotNull Account account) {
        JSONObject json = new JSONObject();
        json.put("id", account.getOID());
        json.put("username", account.getUsername());
        json.put("email", account.getEmail());
        json.put("emails", new JSONArray(account.getEmails()));
        json.put("displayName", account.getDisplayName());
        json.put("firstname", account.getFirstname());
        json.put("surname", account.getSurname());
        json.put("language", account.getLanguage());
        if (account.getRegisterDate() != null) {
            json.put("registerDate", account.getRegisterDate().getTime());
        }
        if (account.getLastLoginDate() != null) {
            json.put("lastLoginDate", account.getLastLoginDate().getTime());
        }
        return json;
    }

    /**
     * @return the account of these details from the partner: the one with the same OID, else the
     *         one of the address, else a new proxy account (not stored yet) with the details' OID
     *         and the partner as its server.
     */
    public Account createAccountFrom(@NotNull ServerInfo server, @NotNull JSONObject details) {
        String oid = details.getString("id");
        String username = details.getString("username").trim().toLowerCase();
        DAOProvider database = DAOProvider.getInstance(getController());
        Account account = database.getAccountDAO().findByOid(oid);
        if (account == null) {
            account = database.getAccountDAO().findByLogin(username);
        }
        if (account != null) {
            return account;
        }
        account = new Account(oid, username);
        account.setRegisterDate(new Date());
        account.setActivationDate(new Date());
        account.setServer(server);
        applyDetails(account, details);
        logInfo(username + ": Created proxy account of " + server);
        return account;
    }

    /**
     * Copies names, language and addresses of the details into the account.
     */
    static void applyDetails(Account account, JSONObject details) {
        account.setFirstname(details.optString("firstname", null));
        account.setSurname(details.optString("surname", null));
        String language = details.optString("language", null);
        if (StringUtils.isNotBlank(language)) {
            account.setLanguage(language);
        }
        JSONArray emails = details.optJSONArray("emails");
        if (emails != null) {
            account.clearEmails();
            for (int i = 0; i < emails.length(); i++) {
                account.addEmail(emails.optString(i, null));
            }
        }
        account.addEmail(details.optString("email", null));
    }

    /**
     * @return true if the account is hosted at the server: it is a proxy of an account there.
     */
    public static boolean isMemberOfServer(@NotNull Account account, @NotNull ServerInfo server) {
        return server.equals(account.getServer());
    }

    /**
     * Asks the partner for the account of the address (accounts it hosts itself, not its proxies).
     *
     * @return the account details, {@link #NOT_FOUND} if the partner has no such account, null if
     *         the partner could not be asked or gave no valid answer.
     */
    public JSONObject getAccountDetails(@NotNull ServerInfo server, @NotNull String email)
        throws IOException
    {
        FederationUrlBuilder builder = new FederationUrlBuilder(server, "federationAccountsPath")
            .withAction("accountDetailsAction");
        builder = builder != null ? builder.withParameter("username", email.trim().toLowerCase()) : null;
        if (builder == null || !server.isValidated()) {
            logFine(email + ": Account lookup not supported by " + server);
            return null;
        }
        HttpResponse response = sendGet(builder);
        if (response == null) {
            return null;
        }
        int status = response.getStatusLine().getStatusCode();
        if (status == StatusCode.NOT_FOUND.getCode()) {
            EntityUtils.consumeQuietly(response.getEntity());
            return NOT_FOUND;
        }
        return readJSON(server, response, email + ": account details");
    }

    /**
     * Asks the partner to hand over its account to this server, which hosts it from now on.
     *
     * @return the partner's answer: access_token (of the account at the partner), folders, tokens
     *         and invitations; null if the partner refused or could not be asked.
     */
    public JSONObject mergeAccount(@NotNull ServerInfo server, @NotNull String username,
        @NotNull String id) throws IOException
    {
        FederationUrlBuilder builder = new FederationUrlBuilder(server, "federationAccountsPath")
            .withAction("mergeAccountAction");
        if (builder == null) {
            logFine(username + ": Account merge not supported by " + server);
            return null;
        }
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("id", id);
        HttpResponse response = sendPostWithBody(builder, body);
        if (response == null) {
            logWarning(username + ": Account merge at " + server + " failed. Service not reachable");
            return null;
        }
        return readJSON(server, response, username + ": account merge");
    }

    private JSONObject readJSON(ServerInfo server, HttpResponse response, String what)
        throws IOException
    {
        int status = response.getStatusLine().getStatusCode();
        String text = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
        if (status != StatusCode.OK.getCode() || StringUtils.isBlank(text)) {
            logWarning(what + " at " + server + " failed. Status code: " + status);
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            logWarning(what + " at " + server + ": unreadable answer. " + e);
            return null;
        }
    }

    // Access tokens //////////////////////////////////////////////////////////

    /**
     * Asks the token's partner whether the account there still holds this access token.
     *
     * @return true if it does, false if not, null if the partner could not be asked.
     */
    public Boolean validateAccessToken(@NotNull Account account, @NotNull Token token) {
        ServerInfo server = token.getServiceInfo();
        if (server == null) {
            return Boolean.FALSE;
        }
        FederationUrlBuilder builder = new FederationUrlBuilder(server, "federation")
            .withAction("validateTokenAction");
        if (builder == null) {
            return null;
        }
        JSONObject body = new JSONObject();
        body.put("id", account.getOID());
        body.put("username", account.getUsername());
        body.put("token", token.getId());
        HttpResponse response = sendPostWithBody(builder, body);
        if (response == null) {
            return null;
        }
        EntityUtils.consumeQuietly(response.getEntity());
        int status = response.getStatusLine().getStatusCode();
        if (status == StatusCode.OK.getCode()) {
            return Boolean.TRUE;
        } else if (status == StatusCode.NOT_FOUND.getCode() || status == StatusCode.FORBIDDEN.getCode()) {
            return Boolean.FALSE;
        }
        return null;
    }

    // Notifications //////////////////////////////////////////////////////////

    /**
     * Tells the partners concerned that the account's access to the folder changed: the account's
     * home server if it is a proxy, and the folder's host if the folder comes from a partner.
     *
     * @param permission
     *            the new access mode name (NO_ACCESS when revoked) or "DELETE" when the folder
     *            was removed
     */
    public void notifyPermissionChange(@NotNull Account account, @NotNull FolderInfo folder,
        @NotNull String permission)
    {
        JSONObject body = new JSONObject();
        body.put("id", account.getOID());
        body.put("username", account.getUsername());
        body.put("shareID", folder.getId());
        body.put("name", folder.getName());
        body.put("permission", permission);
        Set<ServerInfo> targets = new LinkedHashSet<>();
        if (account.isFederatedAccount()) {
            targets.add(account.getServer());
        }
        ServerInfo host = hostOf(folder);
        if (host != null) {
            targets.add(host);
        }
        for (ServerInfo server : targets) {
            post(server, "folderPermissionAction", body, account.getUsername() + ": permission "
                + permission + " on " + folder);
        }
    }

    /**
     * Sends each proxy account among the given ones its current folder permissions here to its
     * home server, which then makes the account's access to folders of this server match them:
     * folders missing from the list are no longer shared with it.
     */
    public void syncFolderAccounts(@NotNull Collection<Account> accounts) {
        for (Account account : accounts) {
            if (account == null || !account.isFederatedAccount()) {
                continue;
            }
            JSONObject body = new JSONObject();
            body.put("id", account.getOID());
            body.put("username", account.getUsername());
            body.put("folders", foldersHostedHere(account));
            post(account.getServer(), "syncAccountAction", body, account.getUsername()
                + ": folder sync");
        }
    }

    /**
     * Sends the account's details to the partners that know it: those holding an access token of
     * it from this server.
     */
    public void sendAccountChanged(@NotNull Account account) {
        Set<ServerInfo> targets = new LinkedHashSet<>();
        for (Token token : DAOProvider.getInstance(getController()).getTokenDAO()
            .findByUser(account.getOID()))
        {
            if (token.getServiceInfo() != null && token.isValid()) {
                targets.add(token.getServiceInfo());
            }
        }
        JSONObject body = buildAccountDetails(account);
        for (ServerInfo server : targets) {
            post(server, "accountChangedAction", body, account.getUsername() + ": details change");
        }
    }

    /**
     * @return the folders the account may access here that this server hosts (not those that
     *         come from a partner), as [{ID, name, permission}].
     */
    JSONArray foldersHostedHere(Account account) {
        JSONArray folders = new JSONArray();
        for (Permission p : account.getPermissions()) {
            if (!(p instanceof FolderPermission)) {
                continue;
            }
            FolderPermission permission = (FolderPermission) p;
            FolderInfo folder = permission.getFolder();
            if (folder == null || hostOf(folder) != null) {
                continue;
            }
            JSONObject json = new JSONObject();
            json.put("ID", folder.getId());
            json.put("name", folder.getName());
            json.put("permission", permission.getMode().name());
            folders.put(json);
        }
        return folders;
    }

    /**
     * @return the partner hosting the folder, null if this server (or its cluster) hosts it.
     */
    ServerInfo hostOf(FolderInfo folder) {
        FolderSettings settings = DAOProvider.getInstance(getController()).getFolderSettingsDAO()
            .getById(folder.getId());
        ServerInfo server = settings != null ? settings.getServer() : null;
        return server != null && server.isFederatedService() ? server : null;
    }

    private void post(ServerInfo server, String action, JSONObject body, String what) {
        FederationUrlBuilder builder = new FederationUrlBuilder(server, "federationAccountsPath")
            .withAction(action);
        if (builder == null) {
            logFine(what + " not supported by " + server + ". Not sending request.");
            return;
        }
        HttpResponse response = sendPostWithBody(builder, body);
        if (response == null) {
            logWarning(what + ": " + server + " not reachable");
            return;
        }
        EntityUtils.consumeQuietly(response.getEntity());
        int status = response.getStatusLine().getStatusCode();
        if (status != StatusCode.OK.getCode() && status != StatusCode.NOT_FOUND.getCode()) {
            logWarning(what + ": Unexpected response from " + server + ". Status code: " + status);
        }
    }
}
