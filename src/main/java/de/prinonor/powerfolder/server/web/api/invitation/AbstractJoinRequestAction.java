/*
 * Base of the invitations API's join request actions. A join request is an invitation with the
 * join flag: its recipient is the requester (username), its permission the read permission asked
 * for on a moderated top folder, its text the requester's comment. The base answers 403 while
 * moderated folders are switched off, finds requests by the invitationID parameter, tells who may
 * see a request (the requester and the folder's admins) and writes a request as JSON.
 */
package de.prinonor.powerfolder.server.web.api.invitation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.util.AdminPermissionChecker;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.server.web.api.InvitationAPIServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractJoinRequestAction extends AbstractAPIAction {

    protected static final String PARAM_INVITATION_ID = "invitationID";
    protected static final String PARAM_COMMENT = "comment";

    protected AbstractJoinRequestAction(Controller controller) {
        super(controller);
    }

    /**
     * @return true if moderated folders are on; otherwise false after answering 403.
     */
    protected final boolean moderationEnabled(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        if (AdminPermissionChecker.isModerationEnabled(getController())) {
            return true;
        }
        sendMessageWithStatus(request, response, StatusCode.FORBIDDEN.getCode(),
            "api.permission_denied");
        return false;
    }

    /**
     * @return the join request named by invitationID, null after answering 400 (no id) or 404 (no
     *         join request of that id).
     */
    protected final Invitation findJoinRequest(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        String id = request.getParameter(PARAM_INVITATION_ID);
        if (StringUtils.isBlank(id)) {
            missingParameters(request, response, PARAM_INVITATION_ID);
            return null;
        }
        Invitation invitation = getDAOProvider().getInvitationDAO().getById(id.trim());
        if (invitation == null || !invitation.isJoinRequest()) {
            notFound(request, response, InvitationAPIServlet.API_JOIN_REQUEST_NOT_FOUND);
            return null;
        }
        return invitation;
    }

    /** @return true if the account made the join request (its username or one of its emails). */
    protected static boolean isRequester(Account account, Invitation invitation) {
        String requester = invitation.getRecipient();
        return account != null && requester != null
            && (account.getUsername().equalsIgnoreCase(requester)
                || account.getEmails().stream().anyMatch(requester::equalsIgnoreCase));
    }

    /** @return true if the account may approve or decline the join request. */
    protected static boolean isFolderAdmin(Account account, Invitation invitation) {
        FolderPermission asked = invitation.getPermission();
        return account != null && asked != null
            && account.hasPermission(FolderPermission.admin(asked.getFolder()));
    }

    /** @return the join request as JSON, with its folder and requester. */
    protected final JSONObject toJSON(Invitation invitation) throws JSONException {
        JSONObject json = InvitationAPIServlet.invitationToJSON(invitation);
        FolderInfo folder = invitation.getPermission().getFolder();
        json.put("joinRequestID", invitation.getOID());
        json.put("folderID", folder.getId());
        json.put("folderName", folder.getLocalizedName());
        json.put("requester", invitation.getRecipient());
        Account requester = getDAOProvider().getAccountDAO()
            .findByUsername(invitation.getRecipient().toLowerCase());
        if (requester != null) {
            json.put("requesterOid", requester.getOID());
            json.put("requesterDisplayName", requester.getDisplayName());
        }
        if (StringUtils.isNotBlank(invitation.getInvitationText())) {
            json.put(PARAM_COMMENT, invitation.getInvitationText());
        }
        json.put("isOwnRequest", isRequester(getAccount(), invitation));
        return json;
    }
}
