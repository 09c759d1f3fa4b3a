/*
 * Asks to join a moderated folder (folderID) with read permission; comment is an optional message
 * to the folder's admins. The security service checks the rules (moderated top folder, available
 * to the caller's organization, not yet a member, no pending request), stores the request and
 * mails the folder's admins. Answers 201 with the request, 403 with the reason when refused.
 */
package de.prinonor.powerfolder.server.web.api.invitation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class RequestJoinAction extends AbstractJoinRequestAction {

    private static final String PARAM_FOLDER_ID = "folderID";

    public RequestJoinAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        Account account = getAccount();
        return account != null && !account.isFederatedAccount();
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException
    {
        if (!checkPermissions(request, response) || !moderationEnabled(request, response)) {
            return;
        }
        String folderID = request.getParameter(PARAM_FOLDER_ID);
        if (StringUtils.isBlank(folderID)) {
            missingParameters(request, response, PARAM_FOLDER_ID);
            return;
        }
        FolderInfo folder = getDAOProvider().getFolderInfoDAO().findByID(folderID.trim());
        if (folder == null && isWebUI(request)) {
            // The web interface names folders by the Base64 form of their id.
            String decoded = VelocityTools.base64DecodeFolderId(folderID.trim());
            folder = StringUtils.isNotBlank(decoded)
                ? getDAOProvider().getFolderInfoDAO().findByID(decoded) : null;
        }
        if (folder == null) {
            notFound(request, response, "api.folder_not_found");
            return;
        }
        Account account = getAccount();
        Invitation joinRequest = Invitation.joinRequest(folder, account.getUsername());
        String comment = request.getParameter(PARAM_COMMENT);
        if (StringUtils.isNotBlank(comment)) {
            joinRequest.setInvitationText(VelocityTools.removeScriptTags(comment.trim()));
        }
        try {
            getService(SecurityService.class).requestJoin(joinRequest);
        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            logFine("Join request of " + account + " for " + folder + " refused: "
                + e.getMessage());
            sendMessageWithStatus(request, response, StatusCode.FORBIDDEN.getCode(),
                e.getMessage());
            return;
        }
        logAPI("InvitationAPI#requestJoin - called by [%s @ %s] for %s",
            account.getDisplayName(), request.getRemoteAddr(), folder);
        response.setStatus(StatusCode.CREATED.getCode());
        toJSON(joinRequest).write(response.getWriter());
    }
}
