/*
 * Maps an incoming client message to the handler that will process it. createHandler dispatches on
 * the simple class name of the message. Every D2D request type listed gets a freshly built handler
 * that shares this component's controller and the sending member. Messages that are not a
 * D2DRequestMessage, or whose class name has no case, yield null, and the caller must deal with
 * that.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.message.Message;

/**
 * Holds no state beyond the controller inherited from PFComponent; every call builds a new
 * handler.
 */
class RequestHandlerFactory extends PFComponent {
    RequestHandlerFactory(Controller controller) {
        super(controller);
    }

    /**
     * A new handler is created for each request and bound to exactly that member and message, so
     * no handler state carries over from one request to the next.
     */
    AbstractClientRequestHandler createHandler(Member member, Message request) {
        if (request instanceof D2DRequestMessage) {
            D2DRequestMessage d2DRequestMessage = (D2DRequestMessage) request;
            // Dispatch is by string, so renaming a message class sends it to the null result
            // unless its case string is renamed too. Two message classes with the same simple name
            // in different packages would get the same handler. A new request type needs a case
            // here before it can be served.
            switch (request.getClass().getSimpleName()) {
                case "AccountChangeRequest":
                    return new AccountChangeHandler(getController(), member, d2DRequestMessage);
                case "AccountInfoRequest":
                    return new AccountInfoHandler(getController(), member, d2DRequestMessage);
                case "AccountSearchRequest":
                    return new AccountSearchHandler(getController(), member, d2DRequestMessage);
                case "ActivityListRequest":
                    return new ActivityListHandler(getController(), member, d2DRequestMessage);
                case "AvatarRequest":
                    return new AvatarHandler(getController(), member, d2DRequestMessage);
                case "CertificateSigningRequest":
                    return new CertificateSigningHandler(getController(), member, d2DRequestMessage);
                // The message name and the handler name differ in word order here:
                // CreateAccountRequest is served by AccountCreateHandler.
                case "CreateAccountRequest":
                    return new AccountCreateHandler(getController(), member, d2DRequestMessage);
                case "FileSearchRequest":
                    return new FileSearchHandler(getController(), member, d2DRequestMessage);
                case "FolderCreateRequest":
                    return new FolderCreateHandler(getController(), member, d2DRequestMessage);
                case "FolderRemoveRequest":
                    return new FolderRemoveHandler(getController(), member, d2DRequestMessage);
                case "FolderRenameRequest":
                    return new FolderRenameHandler(getController(), member, d2DRequestMessage);
                case "FolderServerNodesRequest":
                    return new FolderServerNodesHandler(getController(), member, d2DRequestMessage);
                case "GroupSearchRequest":
                    return new GroupSearchHandler(getController(), member, d2DRequestMessage);
                case "InvitationAcceptRequest":
                    return new InvitationAcceptHandler(getController(), member, d2DRequestMessage);
                case "InvitationCreateRequest":
                    return new InvitationCreateHandler(getController(), member, d2DRequestMessage);
                case "LoginRequest":
                    return new LoginHandler(getController(), member, d2DRequestMessage);
                case "PermissionChangeRequest":
                    return new PermissionChangeHandler(getController(), member, d2DRequestMessage);
                case "PermissionInfoRequest":
                    return new PermissionInfoHandler(getController(), member, d2DRequestMessage);
                case "PermissionListRequest":
                    return new PermissionListHandler(getController(), member, d2DRequestMessage);
                case "PermissionRemoveRequest":
                    return new PermissionRemoveHandler(getController(), member, d2DRequestMessage);
                case "ShareLinkChangeRequest":
                    return new ShareLinkChangeHandler(getController(), member, d2DRequestMessage);
                case "ShareLinkCreateRequest":
                    return new ShareLinkCreateHandler(getController(), member, d2DRequestMessage);
                case "ShareLinkInfoRequest":
                    return new ShareLinkInfoHandler(getController(), member, d2DRequestMessage);
                case "ShareLinkListRequest":
                    return new ShareLinkListHandler(getController(), member, d2DRequestMessage);
                case "ShareLinkRemoveRequest":
                    return new ShareLinkRemoveHandler(getController(), member, d2DRequestMessage);
                case "ThumbnailRequest":
                    return new ThumbnailHandler(getController(), member, d2DRequestMessage);
            }
        }
        // Reached for non-D2D messages and for D2D requests whose simple class name matches none
        // of the cases above.
        return null;
    }
}
