/*
 * Answers one join request (invitationID) to its requester and to the admins of its folder, e.g.
 * for the details page the folder list links to by joinRequestID.
 */
package de.prinonor.powerfolder.server.web.api.invitation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

/**
 * Unlike the approve and list actions, this does not consult moderationEnabled, so a stored
 * request can still be read while moderated folders are off. Access is decided for each request
 * after it is looked up.
 */
public class GetRequestAction extends AbstractJoinRequestAction {

    public GetRequestAction(Controller controller) {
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
        if (!checkPermissions(request, response)) {
            return;
        }
        Invitation joinRequest = findJoinRequest(request, response);
        if (joinRequest == null) {
            return;
        }
        Account account = getAccount();
        // Either relation is enough; isRequester matches the username or any of the account's
        // emails, ignoring case.
        if (!isRequester(account, joinRequest) && !isFolderAdmin(account, joinRequest)) {
            sendMessageWithStatus(request, response, StatusCode.FORBIDDEN.getCode(),
                "api.permission_denied");
            return;
        }
        // Written with the default status, since no status is set on this path.
        toJSON(joinRequest).write(response.getWriter());
    }
}
