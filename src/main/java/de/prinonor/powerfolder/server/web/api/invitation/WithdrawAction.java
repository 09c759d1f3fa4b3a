/*
 * Withdraws a pending join request (invitationID) of the caller: only the requester may withdraw
 * it, and it is deleted without notice to the folder's admins. Answers 200, 403 for requests of
 * others, 404 if there is no such join request.
 */
package de.prinonor.powerfolder.server.web.api.invitation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.message.Invitation;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WithdrawAction extends AbstractJoinRequestAction {

    public WithdrawAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        return isLoggedIn();
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        Invitation joinRequest = findJoinRequest(request, response);
        if (joinRequest == null) {
            return;
        }
        if (!isRequester(getAccount(), joinRequest)) {
            sendMessageWithStatus(request, response, StatusCode.FORBIDDEN.getCode(),
                "api.permission_denied");
            return;
        }
        getDAOProvider().getInvitationDAO().delete(joinRequest);
        logAPI("InvitationAPI#withdraw - called by [%s @ %s]: %s",
            getAccount().getDisplayName(), request.getRemoteAddr(), joinRequest);
        sendMessageWithStatus(request, response, StatusCode.OK.getCode(), "api.data_deleted");
    }
}
