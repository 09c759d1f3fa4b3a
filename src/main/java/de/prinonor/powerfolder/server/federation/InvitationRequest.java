/*
 * An invitation to a folder that a partner server sent to this one (its inviteAction body): the
 * folder's id and name, the invitation id, the recipient's account details at the sender, the
 * sender's details, the access mode, whether the recipient must accept it first, and the access
 * token the recipient's account uses at the sender. The partner that sent it is the server.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.Reject;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationRequest {

    private final ServerInfo server;
    private final JSONObject body;
    private final JSONObject recipient;

    /**
     * @throws JSONException
     *             if a required field (shareID, name, invitationID, shareWith, permission) is
     *             missing.
     */
    public InvitationRequest(ServerInfo server, JSONObject body) {
        Reject.ifNull(server, "Server is null");
        Reject.ifNull(body, "Body is null");
        this.server = server;
        this.body = body;
        this.recipient = body.getJSONObject("shareWith");
        body.getString("shareID");
        body.getString("name");
        body.getString("invitationID");
        body.getString("permission");
    }

    /** @return the partner that sent the invitation and hosts the folder. */
    public ServerInfo getServer() {
        return server;
    }

    public String getInvitationId() {
        return body.getString("invitationID");
    }

    public String getFolderId() {
        return body.getString("shareID");
    }

    public String getFolderName() {
        return body.getString("name");
    }

    /** @return the recipient's login, lower case: its e-mail address at the sender. */
    public String getRecipientEmail() {
        String email = recipient.optString("email", null);
        if (email == null || email.isBlank()) {
            email = recipient.getString("username");
        }
        return email.trim().toLowerCase();
    }

    /** @return the OID of the recipient's account; accounts keep their OID across servers. */
    public String getAccountOid() {
        return recipient.getString("id");
    }

    /** @return the sender's account details, as FederationAccountClient builds them. */
    public JSONObject getSenderDetails() {
        JSONObject details = body.optJSONObject("senderDetails");
        if (details == null) {
            details = new JSONObject();
            details.put("id", body.getString("senderID"));
            details.put("username", body.getString("sender"));
        }
        return details;
    }

    /** @return the access mode name, e.g. READ_WRITE. */
    public String getAccessMode() {
        return body.getString("permission");
    }

    /**
     * @return true if the sender asks the recipient to accept the invitation before access is
     *         granted (the sender's acceptInvitations flag).
     */
    public boolean isDirectShare() {
        return body.optBoolean("acceptInvitations", false);
    }

    /** @return the secret of the recipient's access token at the sender, null if none was sent. */
    public String getAccessToken() {
        JSONObject protocol = body.optJSONObject("protocol");
        String token = protocol != null ? protocol.optString("access_token", null) : null;
        return token == null || token.isBlank() ? null : token;
    }

    @Override
    public String toString() {
        return "Invitation " + body.optString("invitationID") + " to '" + body.optString("name")
            + "' for " + recipient.optString("username") + " from " + server;
    }
}
