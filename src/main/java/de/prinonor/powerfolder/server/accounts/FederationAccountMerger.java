/*
 * Merges an account into this service when its email addresses are registered at several providers
 * of the federation directory. isEligible asks the directory whether any of the account's
 * addresses is marked duplicate. applyToAccount ranks this service against the directory's
 * results, fetches account details from each other server and asks each server to merge. It then
 * takes over the returned access tokens, folder permissions, folder server assignments and
 * invitations, and stores the account with a note. Both hooks honour an optional hour window set
 * by createNightly.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.federation.FederationAccountClient;
import de.prinonor.powerfolder.server.federation.FederationDirectory;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Merge provider accounts if belonging to different providers but having the
 * same email.
 */
public class FederationAccountMerger extends AccountTask {

    /**
     * Directory client used both for the duplicate check and for ranking query results.
     */
    private FederationDirectory federationClient;
    /**
     * A negative startHour disables the hour window; create leaves it at -1, so that task runs at
     * any hour.
     */
    private int startHour = -1;
    private int endHour;

    private FederationAccountMerger(Controller controller) {
        super(controller);
        this.federationClient = new FederationDirectory(getController());
    }

    public static FederationAccountMerger createNightly(Controller controller) {
        FederationAccountMerger afm = new FederationAccountMerger(controller);
        // The window wraps midnight: it runs from hour 20 through the end of hour 6, local time.
        afm.startHour = 20;
        afm.endHour = 7;
        return afm;
    }

    public static FederationAccountMerger create(Controller controller) {
        return new FederationAccountMerger(controller);
    }

    private boolean isWithinWindow() {
        if (startHour < 0) {
            return true;
        }

        Calendar calendar = Calendar.getInstance();
        int hourNow = calendar.get(Calendar.HOUR_OF_DAY);
        // The test uses or rather than and because the window crosses midnight. With 20 and 7,
        // hours 22 and 3 are inside and hour 12 is outside. Hours come from the default time zone.
        return hourNow >= startHour || hourNow < endHour;
    }

    @Override
    protected boolean shouldSkipAccount(Account account) {
        return false;
    }

    @Override
    protected void prepareAccount(Account account) {
    }

    @Override
    public boolean isEligible(Account account) {
        if (!isWithinWindow()) {
            return false;
        }
        // Admin accounts are never merged.
        if (account.hasPermission(AdminPermission.INSTANCE)) {
            return false;
        }
        if (StringUtils.isBlank(account.getEmail())) {
            return false;
        }
        Collection<String> emails = collectAccountEmails(account);
        for (String email : emails) {
            // A duplicate flag on any one collected address is enough.
            FederationDirectory.FederatedAccountEntry entry = federationClient.lookup(email);
            if (entry.duplicate) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void applyToAccount(Account account) {
        // The window is checked again because time may pass between the eligibility test and this
        // call.
        if (!isWithinWindow()) {
            return;
        }

        if (isFine()) {
            logFine(account.getEmail()
                    + ": Checking for duplicate accounts in federation");
        }
        ProfilingEntry lookupEntry = Profiling.start();
        // Am I the best provider for this email?
        FederationDirectory.FederatedAccountEntry own = federationClient.lookup(account.getEmail());
        Date localAccountDate = account.getLastLoginDate() != null
                ? account.getLastLoginDate() : account.getRegisterDate();

        FederationAccountClient fed = new FederationAccountClient(getController());
        Map<ServerInfo, JSONObject> toMerge = new HashMap<ServerInfo, JSONObject>();
        Collection<String> emails = collectAccountEmails(account);
        // Returns when the username is not a valid email and the account lists no further emails.
        if (emails.isEmpty()) {
            return;
        }
        for (String email : emails) {
            List<FederationDirectory.FederatedAccountEntry> remotes
                    = federationClient.findEntries(email);
            if (isFine()) {
                logFine(email + ": Retrieved results: " + remotes);
            }
            if (!remotes.isEmpty()) {
                // Did received entry win?
                boolean remoteWon = own.compareTo(remotes.get(0)) > 0;
                if (!remoteWon) {
                    if (isFine()) {
                        logFine(email
                                + ": This service is not best hoster. Found better: "
                                + remotes.get(0));
                    }
                    continue;
                }
                for (FederationDirectory.FederatedAccountEntry remote : remotes) {
                    // Entries without a server cannot be queried.
                    if (remote.server == null) {
                        continue;
                    }
                    if (isFine()) {
                        logFine(email + ": Processing result: " + remote);
                    }
                    try {
                        JSONObject jo = fed.getAccountDetails(remote.server, email);
                        // Null means no valid response, and the NOT_FOUND sentinel, compared by
                        // identity, means the remote has no such account. Neither case is merged.
                        if (jo == null) {
                            logWarning(email
                                    + ": Not considering merge in federation. Did not receive a valid response from "
                                    + remote.server);
                            continue;
                        }
                        if (jo == FederationAccountClient.NOT_FOUND) {
                            continue;
                        }
                        // The map is keyed by server, so when several addresses hit the same
                        // server, the details of the last one processed replace the earlier ones.
                        toMerge.put(remote.server, jo);
                    } catch (Exception e) {
                        // A failure at one server is logged, and the remaining servers are still
                        // asked.
                        logWarning(
                                email + ": Federation Account merge failed: "
                                        + "Unable to retrieve account details "
                                        + "from " + remote.server + ". " + e);
                    }
                }
            }
        }
        if (toMerge.isEmpty()) {
            if (isFine()) {
                logFine(account.getEmail()
                        + ": No account merge in federation required");
            }
            return;
        }
        // Each server is merged in its own try block. An IO, JSON or runtime error at one server
        // is logged and the loop moves on to the next.
        for (ServerInfo remoteService : toMerge.keySet()) {
            JSONObject jo = toMerge.get(remoteService);
            JSONObject json = null;
            boolean accountChanged = false;
            try {
                // The merge request uses the remote account's username and ID from the details
                // fetched above; a null answer skips this server.
                json = fed.mergeAccount(remoteService, jo.getString("username"), jo
                        .getString("id"));
                if (json == null) {
                    continue;
                }

                String newToken = json.getString("access_token");
                String existingToken = account.getToken(remoteService);
                // A fresh unexpired token replaces the stored one. Otherwise an unexpired existing
                // token is kept. Only if neither is usable is a warning logged, and merging
                // continues anyway.
                if (StringUtils.isNotBlank(newToken)
                        && !Token.isExpired(newToken))
                {
                    account.setToken(remoteService, newToken);
                    logInfo(account + ": Received new access token for "
                            + remoteService + ": "
                            + Token.extractId(newToken));
                    accountChanged = true;
                } else if (StringUtils.isNotBlank(existingToken)
                        && !Token.isExpired(existingToken))
                {
                    logFine(account + ": Re-using existing token to access "
                            + remoteService + ": "
                            + Token.extractId(existingToken));
                } else {
                    logWarning(account + ": No valid access-token found for "
                            + remoteService);
                }

                // Update folders
                JSONArray foldersJSON = json.getJSONArray("folders");
                int grantedFoldersCount = 0;
                for (int i = 0; i < foldersJSON.length(); i++) {
                    JSONObject folderJSON = foldersJSON.getJSONObject(i);
                    String foldername = folderJSON.getString("ID");
                    String folderName = folderJSON.getString("name");
                    String newPermission = folderJSON.getString("permission");
                    FolderInfo folderInfo = getOrCreateFolder(foldername, folderName);
                    FolderSettings folderSettings = services().getFolderSettingsDAO()
                            .getById(foldername);
                    // Folders stored in this cloud and not in the federation stay as they are.
                    // Every other folder gets the permission and the remote server assignment.
                    boolean local = folderSettings != null
                            && folderSettings.isStoredInCloud()
                            && !folderSettings.isStoredInFederation();
                    if (local) {
                        logFine(
                                folderSettings.getFolder()
                                + ": Stored local, not in federation for "
                                + account);
                    } else {
                        if (folderSettings == null) {
                            folderSettings = new FolderSettings(folderInfo);
                        }
                        // AccessMode.valueOf throws on an unknown permission name, which ends this
                        // server's merge in the RuntimeException handler. The account store below
                        // is then skipped for this server.
                        FolderPermission folderPermission = FolderPermission.get(folderInfo, AccessMode.valueOf(newPermission));
                        // Only missing permissions are granted and counted, so repeating the merge
                        // grants nothing twice.
                        if (!account.hasPermission(folderPermission)) {
                            account.grant(folderPermission);
                            grantedFoldersCount++;
                            accountChanged = true;
                        }
                        // The folder's settings are pointed at the remote server and stored right
                        // away, independent of the account store below.
                        if (!remoteService.equals(folderSettings.getServer())) {
                            folderSettings.setServer(remoteService);
                            services().getFolderSettingsDAO().store(folderSettings);
                            accountChanged = true;
                        }
                    }
                }
                // Token takeover has its own try block. A missing or malformed tokens array is
                // only logged at fine level, and invitations and the account store still follow.
                try {
                    JSONArray tokensJSON = json.getJSONArray("tokens");
                    for (int i = 0; i < tokensJSON.length(); i++) {
                        JSONObject tokenJSON = tokensJSON.getJSONObject(i);
                        String fedUrl = tokenJSON.getString("fedService");
                        String newTokenTmp = tokenJSON.getString("token");
                        ServerInfo fedService = services().getServerInfoDAO()
                                .findByAddress(fedUrl);
                        if (fedService != null) {
                            // A federated service's token is replaced only when the stored one is
                            // expired and the offered one is not. Service URLs without a matching
                            // ServerInfo are skipped.
                            if (Token.isExpired(account.getToken(fedService))
                                    && !Token.isExpired(newTokenTmp))
                            {
                                account.setToken(fedService, newTokenTmp);
                                accountChanged = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    logFine(account.getUsername()
                            + ": Unable to take over tokens of federated service. "
                            + e);
                }

                // Update invitations
                JSONArray invitationsJSON = json.getJSONArray("invitations");
                int invitedFoldersCount = 0;
                for (int i = 0; i < invitationsJSON.length(); i++) {
                    JSONObject invitationJSON = invitationsJSON.getJSONObject(i);
                    JSONObject fiJSON = invitationJSON.getJSONObject("folder");
                    String folderName = fiJSON.getString("name");
                    String foldername = fiJSON.getString("ID");
                    FolderInfo folderInfo = getOrCreateFolder(foldername, folderName);
                    String permissionStr = fiJSON.getString("permission");
                    AccessMode mode = AccessMode.valueOf(permissionStr);
                    FolderPermission folderPermission
                            = FolderPermission.get(folderInfo, mode);
                    String invitationId = invitationJSON.getString("ID");
                    // Remote invitation IDs are kept as they are. An existing invitation with that
                    // ID is left untouched, so re-runs create no duplicates.
                    Invitation ownInvitation = services().getInvitationDAO()
                            .getById(invitationId);
                    if (ownInvitation == null) {
                        Invitation invitation
                                = new Invitation(folderPermission, invitationId);
                        // Sender is optional in the response. Recipient is required, and a missing
                        // one raises JSONException.
                        if (invitationJSON.has("sender")) {
                            invitation.setSender(invitationJSON.getString("sender"));
                        }
                        invitation.setRecipient(invitationJSON.getString("recipient"));
                        invitation.setServer(remoteService);
                        services().getInvitationDAO().store(invitation);
                        invitedFoldersCount++;
                        accountChanged = true;
                    }
                }
                if (accountChanged) {
                    // The note counts newly granted folders and, in brackets, all invitations
                    // received; for example, 2 grants and 3 invitations give Granted 2(3). It is
                    // added only if identical text is not already in the notes, so repeated runs
                    // with the same counts add it once.
                    String note = "Now hosted here. Granted "
                            + grantedFoldersCount + "(" + invitationsJSON.length()
                            + ") folders from " + remoteService.getWebUrl();
                    if (account.getNotes() == null
                            || !account.getNotes().contains(note))
                    {
                        account.addNotesWithDate(note);
                    }
                    services().getAccountDAO().store(account);
                    // Unlike the note, the log puts newly created invitations in brackets. It uses
                    // info level only when something was granted or invited.
                    if ((grantedFoldersCount + invitedFoldersCount) > 0) {
                        logInfo(account
                                + ": Merged accounts in federation. Granted "
                                + grantedFoldersCount + "("
                                + invitedFoldersCount + ") folders from "
                                + remoteService.getWebUrl());
                    } else {
                        logFine(account
                                + ": Merged accounts in federation. Granted "
                                + grantedFoldersCount + "("
                                + invitedFoldersCount + ") folders from "
                                + remoteService.getWebUrl());

                    }
                }
                // toLogString keeps access tokens out of the log.
                if (isFine()) {
                    logFine(account.getEmail() + ": Response from "
                            + remoteService + ": " + toLogString(json));
                }
            } catch (IOException e) {
                logWarning(account.getEmail()
                        + ": Federation Account merge failed: "
                        + "Error while executing at " + remoteService + ". "
                        + e + ". JSON: " + toLogString(json));
            } catch (JSONException e) {
                logWarning(account.getEmail()
                        + ": Federation Account merge failed: "
                        + "Error while executing at " + remoteService + ". "
                        + e + ". JSON: " + toLogString(json));
            } catch (RuntimeException e) {
                logWarning(account.getEmail()
                        + ": Federation Account merge failed: "
                        + "Error while executing at " + remoteService + ". "
                        + e + ". JSON: " + toLogString(json));
            }
        }

        Profiling.end(lookupEntry);
    }

    /**
     * Renders a merge response for logging without its access tokens.
     */
    private static String toLogString(JSONObject json) {
        if (json == null) {
            return "null";
        }
        try {
            // Works on a copy parsed from the string form, so removing access_token and tokens
            // leaves the response itself intact.
            JSONObject copy = new JSONObject(json.toString());
            copy.remove("access_token");
            copy.remove("tokens");
            return copy.toString();
        } catch (JSONException e) {
            // A response that cannot be re-parsed is not printed at all.
            return "(unreadable)";
        }
    }

    /**
     * Looks up the folder by its ID, foldername. It creates and stores a new top folder with that
     * ID and the display name folderName when none exists or the stored one is only a lookup
     * instance.
     */
    private FolderInfo getOrCreateFolder(String foldername, String folderName) {
        FolderInfo folderInfo = services().getFolderInfoDAO().getById(foldername);
        if (folderInfo == null || folderInfo.isLookupInstance()) {
            folderInfo = FolderInfoFactory.newTopFolder(foldername, folderName);
            services().getFolderInfoDAO().store(folderInfo);
        }
        return folderInfo;
    }

    private Collection<String> collectAccountEmails(Account account) {
        // A set, so an address given both as username and in the email list is queried once. The
        // username counts only when it is a valid email.
        Collection<String> emails = new HashSet<String>();
        if (Util.isValidEmail(account.getUsername())) {
            emails.add(account.getUsername());
        }
        emails.addAll(account.getEmails());
        return emails;
    }

    private DAOProvider services() {
        return DAOProvider.getInstance(getController());
    }

}
