/*
 * Lists the pending join requests the caller may see: those for the folders the caller
 * administers (all of them for server admins) and the caller's own ones. With folderID only the
 * requests for that folder. Answers a result set of requests (204 without any).
 */
package de.prinonor.powerfolder.server.web.api.invitation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.db.InvitationDAO;
import de.prinonor.powerfolder.server.web.core.BaseServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Gathers candidate invitations from one of three sources, then passes each through the same join
 * request and visibility test. Survivors are deduplicated by OID in first-seen order and rendered
 * with the shared toJSON.
 */
public class ListRequestsAction extends AbstractJoinRequestAction {

    private static final String PARAM_FOLDER_ID = "folderID";

    public ListRequestsAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        return isLoggedIn();
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException
    {
        if (!checkPermissions(request, response) || !moderationEnabled(request, response)) {
            return;
        }
        Account account = getAccount();
        InvitationDAO invitationDAO = getDAOProvider().getInvitationDAO();
        String folderID = request.getParameter(PARAM_FOLDER_ID);

        // By OID, so a request found both ways is listed once.
        Map<String, Invitation> requests = new LinkedHashMap<>();
        // Candidates may hold plain invitations and duplicates; the loop below drops both.
        Collection<Invitation> candidates = new ArrayList<>();
        // A folderID is not checked against the caller's rights here; the filter below still drops
        // requests the caller is neither requester nor admin of, so a non-admin sees only their
        // own ones for that folder.
        if (StringUtils.isNotBlank(folderID)) {
            FolderInfo folder = getDAOProvider().getFolderInfoDAO().findByID(folderID.trim());
            if (folder == null) {
                notFound(request, response, "api.folder_not_found");
                return;
            }
            candidates.addAll(invitationDAO.findByFolder(folder));
        } else if (hasServerAdminPermission()) {
            // The filter below still applies to each invitation from listAll.
            candidates.addAll(invitationDAO.listAll());
        } else {
            // Only folders in the account's own folder list are searched, and only those it holds
            // admin permission for.
            for (FolderInfo folder : account.getFolders()) {
                if (account.hasPermission(FolderPermission.admin(folder))) {
                    candidates.addAll(invitationDAO.findByFolder(folder));
                }
            }
            // Adds the caller's own requests for folders it does not administer.
            candidates.addAll(invitationDAO.findByRecipient(account));
        }
        for (Invitation invitation : candidates) {
            // A null permission is excluded because isFolderAdmin and toJSON both read the
            // permission's folder.
            if (invitation.isJoinRequest() && invitation.getPermission() != null
                && (isRequester(account, invitation) || isFolderAdmin(account, invitation)))
            {
                // putIfAbsent keeps the first copy; for example, an admin's own request on their
                // folder comes from both findByFolder and findByRecipient but is listed once.
                requests.putIfAbsent(invitation.getOID(), invitation);
            }
        }

        JSONArray result = new JSONArray();
        for (Invitation invitation : requests.values()) {
            result.put(toJSON(invitation));
        }
        // Passed with a null pageable, so the whole collected array is sent as one result set.
        BaseServlet.sendResultSetWithPageable(request, response, result, null);
    }
}
