/*
 * Approves a pending join request (invitationID) as admin of its folder: the requester joins the
 * groups named by groupID (repeatable, or comma separated) and/or gets read permission directly
 * (grantDirectAccess=true); at least one of both is needed. comment goes to the requester in the
 * approval mail. Answers 200, 403 with the reason when refused, 404 if the request was already
 * processed.
 */
package de.prinonor.powerfolder.server.web.api.invitation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.server.web.api.InvitationAPIServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks run in a fixed order: login, the moderation switch, the request lookup, then admin rights
 * on the request's folder. Only after all of them pass are the parameters parsed and handed to
 * SecurityService.approveJoinRequest, and its boolean result or SecurityException becomes the
 * answer. Each step that fails has already written its own response, so execute only returns.
 */
public class ApproveAction extends AbstractJoinRequestAction {

    private static final String PARAM_GROUP_ID = "groupID";
    private static final String PARAM_GRANT_DIRECT_ACCESS = "grantDirectAccess";

    public ApproveAction(Controller controller) {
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
        // The || short-circuits, so moderationEnabled, which writes the 403 itself, is consulted
        // only for a logged-in caller.
        if (!checkPermissions(request, response) || !moderationEnabled(request, response)) {
            return;
        }
        Invitation joinRequest = findJoinRequest(request, response);
        if (joinRequest == null) {
            return;
        }
        // Being the requester is not enough here: a requester who does not also administer the
        // folder gets 403.
        if (!isFolderAdmin(getAccount(), joinRequest)) {
            sendMessageWithStatus(request, response, StatusCode.FORBIDDEN.getCode(),
                "api.permission_denied");
            return;
        }
        // Values are split on commas, trimmed, and blank pieces dropped; for example
        // groupID=a,,b&groupID= c gives [a, b, c]. Duplicate ids are kept.
        List<String> groupIds = new ArrayList<>();
        String[] groupParams = request.getParameterValues(PARAM_GROUP_ID);
        if (groupParams != null) {
            for (String param : groupParams) {
                for (String id : param.split(",")) {
                    if (StringUtils.isNotBlank(id)) {
                        groupIds.add(id.trim());
                    }
                }
            }
        }
        // Boolean.parseBoolean is true only for "true" in any case, so a missing or misspelled
        // value means no direct access.
        boolean grantDirectAccess = Boolean.parseBoolean(
            request.getParameter(PARAM_GRANT_DIRECT_ACCESS));
        String comment = request.getParameter(PARAM_COMMENT);
        // A blank comment becomes null, so no empty text reaches the service.
        comment = StringUtils.isNotBlank(comment) ? comment.trim() : null;

        boolean approved;
        // Neither the group list nor the flag is checked here before the call, and the service's
        // SecurityException message is sent unchanged as the 403 text.
        try {
            approved = getService(SecurityService.class).approveJoinRequest(joinRequest,
                groupIds, comment, grantDirectAccess);
        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            logFine("Approval of " + joinRequest + " refused: " + e.getMessage());
            sendMessageWithStatus(request, response, StatusCode.FORBIDDEN.getCode(),
                e.getMessage());
            return;
        }
        // A false result gets the same not-found key that findJoinRequest uses for an unknown id.
        if (!approved) {
            notFound(request, response, InvitationAPIServlet.API_JOIN_REQUEST_NOT_FOUND);
            return;
        }
        // Only successful approvals are logged, with the parsed group list and flag.
        logAPI("InvitationAPI#approve - called by [%s @ %s]: %s, groups %s, direct %s",
            getAccount().getDisplayName(), request.getRemoteAddr(), joinRequest, groupIds,
            grantDirectAccess);
        sendMessageWithStatus(request, response, StatusCode.OK.getCode(), "api.data_updated");
    }
}
