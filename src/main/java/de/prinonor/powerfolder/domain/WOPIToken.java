/*
 * Connects WOPI requests to stored security tokens. issue creates a token that binds a user, an
 * optional file link with its password fingerprint, a folder, a relative file name and a write
 * permission. It stores the token through the token DAO and hands back only the secret. resolve
 * goes from a request's access_token parameter to the stored token, checks it and wraps its
 * binding in an immutable WOPIToken, caching either the result or a failure marker on the request.
 * revoke marks a stored WOPI token revoked and stores it again.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.util.StringUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * Transient manifestation of WOPI security that manages the relation between
 * an {@link de.prinonor.powerfolder.security.Token}, its WOPI-specific binding
 * and the requested file. The instance is exposed as a request attribute for
 * caching purposes.
 */
public class WOPIToken {

    public static final String ACCESS_TOKEN_PARAMETER = "access_token";
    /**
     * The class name serves as the request attribute key for the cached resolution.
     */
    private static final String REQUEST_ATTRIBUTE = WOPIToken.class.getName();

    private final String id;

    private final String userId;
    private final String fileLinkId;
    private final String linkPasswordFingerprint;
    private final String folderId;
    private final String relativeFileName;
    private final boolean userCanWrite;

    /**
     * Binding layout: 0 user, 1 file link ID, 2 folder, 3 write flag, 4 password fingerprint, 5
     * relative file name, so the array needs at least six elements. A blank link ID becomes null.
     */
    private WOPIToken(String id, String[] binding) {
        this.id = id;
        userId = binding[0];
        fileLinkId = StringUtils.isBlank(binding[1])  ?  null : binding[1];
        linkPasswordFingerprint = binding[4];
        folderId = binding[2];
        relativeFileName = binding[5];
        // Any text other than "true" (case ignored), including null, gives false.
        userCanWrite = Boolean.parseBoolean(binding[3]);
    }

    /**
     * Issue a token to access a file via WOPI.
     * See {@link Token#newWOPIToken(long, java.lang.String, java.lang.String,
     * java.lang.String, java.lang.String, java.lang.String, boolean)}.
     */
    public static String issue(Controller controller, String userId, FileLink link,
            String folderId, String relativeFileName, boolean userCanWrite,
            long lifeTime) {
        // Without a link, both the link ID and the password fingerprint are bound as null.
        Token token = Token.newWOPIToken(lifeTime, userId,
                link != null  ?  link.getId() : null,
                link != null  ?  link.getPasswordFingerprint() : null,
                folderId, relativeFileName, userCanWrite);
        // The secret is generated before storing, and only the secret goes to the caller; resolve
        // later extracts the token ID from it.
        String secret = token.generateSecret();
        DAOProvider.getInstance(controller).getTokenDAO().store(token);
        return secret;
    }

    /**
     * Resolve the WOPI token in an HTTP request. The instance will be
     * assigned the HTTP request as an attribute keyed by {@link
     * #REQUEST_ATTRIBUTE} where it is cached for subsequent resolutions.
     * @param controller to access the token repository
     * @param request is the HTTP request to resolve the token in.
     * @return the resolved WOPI token, or {@code null} if unresolvable or
     * invalid.
     */
    public static WOPIToken resolve(Controller controller, HttpServletRequest request) {
        Object attribute = request.getAttribute(REQUEST_ATTRIBUTE);
        if (attribute != null)
            return attribute instanceof WOPIToken  ?  (WOPIToken) attribute : null;
        WOPIToken token = resolve(controller, request.getParameter(ACCESS_TOKEN_PARAMETER));
        // FALSE is stored instead of null because a null attribute means "not resolved yet"; this
        // way failures are cached as well.
        request.setAttribute(REQUEST_ATTRIBUTE, token != null  ?  token : Boolean.FALSE);
        return token;
    }

    /**
     * Resolve a WOPI token secret.
     * @param controller to access the token repository
     * @param accessToken is the access token secret to resolve.
     * @return the resolved WOPI token, or {@code null} if nonexistent, invalid
     * or not a WOPI token.
     */
    static WOPIToken resolve(Controller controller, String accessToken) {
        String tokenId = Token.extractId(accessToken);
        // A secret with no extractable ID fails before any database lookup.
        if (StringUtils.isBlank(tokenId))
            return null;
        Token token = DAOProvider.getInstance(controller).getTokenDAO().getById(tokenId);
        String[] binding = token != null  ?  token.getWOPIBinding() : null;
        // A null binding means the token is missing or is not a WOPI token. Otherwise the full
        // secret must still pass the token's validateCached check.
        if (binding == null  ||  !token.validateCached(accessToken))
            return null;
        return new WOPIToken(token.getId(), binding);
    }

    /**
     * Revoke a WOPI token so it may not be resolved anymore.
     * @param controller to access the token repository
     * @param tokenId is the token ID to revoke.
     */
    public static void revoke(Controller controller, String tokenId) {
        DAOProvider provider = DAOProvider.getInstance(controller);
        Token token = provider.getTokenDAO().getById(tokenId);
        // Missing, non-WOPI or already revoked tokens are left untouched and nothing is stored, so
        // repeated calls do nothing.
        if (token == null  ||  token.getWOPIBinding() == null  ||  token.isRevoked())
            return;
        token.revoke();
        // Storing again persists the revoked state, so later resolve calls fail the validation.
        provider.getTokenDAO().store(token);
    }

    public String getId() {
        return id;
    }
    public String getUserId() {
        return userId;
    }
    public String getFileLinkId() {
        return fileLinkId;
    }
    public String getLinkPasswordFingerprint() {
        return linkPasswordFingerprint;
    }
    public String getFolderId() {
        return folderId;
    }
    public String getRelativeFileName() {
        return relativeFileName;
    }
    public boolean isUserCanWrite() {
        return userCanWrite;
    }
    
    @Override
    public String toString() {
        // Only the ID, folder and file name are printed; the user, link and fingerprint are left
        // out.
        return "WOPIToken{id=" + id + ", folderId=" + folderId +
               ", relativeFileName=" + relativeFileName + '}';
    }

}
