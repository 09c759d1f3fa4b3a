/*
 * Sends a client the activity log entries recorded for its account since a start date given in the
 * request. The account comes from the security service's account details, and the entries come
 * from the server's activity logger. The reply goes out asynchronously through the member.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.message.clientserver.ActivityListReply;
import de.prinonor.powerfolder.message.clientserver.ActivityListRequest;
import de.prinonor.powerfolder.security.SecurityException;

import java.util.Date;
import java.util.List;

class ActivityListHandler extends AbstractClientRequestHandler {
    ActivityListHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new ActivityListReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }

        ActivityListRequest alRequest = (ActivityListRequest) request;
        // Get all activities since date for user.
        AccountDetails accountDetails;
        try {
            accountDetails = getSecurityService().getAccountDetails();
        } catch (SecurityException e) {
            replyInternalError();
            return;
        }
        // Without a start date nothing is sent.
        Date date = alRequest.getStartDate();
        // A null start date ends the handler without any reply being sent from here.
        if (date != null) {
            List activities = getServer().getActivityController().getActivitySince(accountDetails.getAccount(), date);
            ActivityListReply activityListReply = new ActivityListReply(alRequest.getRequestCode(), StatusCode.OK, activities);
            // Sent through the member's asynchronous send rather than the handler's reply helpers;
            // the reply carries status OK and the list exactly as the logger returned it.
            member.sendMessagesAsynchron(activityListReply);
        }
    }
}
