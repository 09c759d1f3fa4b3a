/*
 * The folders API's invite: invites an account, an e-mail address or a group to the folder of the
 * request (or the subfolder at subDirPath), with the permission asked for. It is the same
 * operation as the invitations API's invite, with the same parameters (recipientOid,
 * recipientUsername, recipientEmail, isGroup, permission, sendInvitationMail) and answers, so it
 * runs that one through an InvitationAPIServlet of its own: inviteAllowed decides the permission,
 * invite does the work.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.server.web.api.InvitationAPIServlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InviteAction extends AbstractAPIAction {

    private final InvitationAPIServlet invitations;

    public InviteAction(Controller controller) {
        super(controller);
        this.invitations = new InvitationAPIServlet(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        return isLoggedIn() && invitations.inviteAllowed(request, response);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        logAPI("FolderAPI#invite - called by [Account : %s @ %s], Folder : %s",
            getAccount().getDisplayName(), request.getRemoteAddr(), ra(request).getFolder2());
        invitations.invite(request, response);
    }
}
