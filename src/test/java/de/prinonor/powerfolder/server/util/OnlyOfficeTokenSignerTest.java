/*
 * ONLYOFFICE JWTs: a signed request comes back as its claims without the token field, a wrapped
 * one under "payload"; a token signed with another secret, a tampered one, or any token while no
 * secret is set is refused.
 */
package de.prinonor.powerfolder.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The signer reads its secret from configuration on each call: the same instance refuses to sign,
 * then signs once the secret is set, then refuses tokens after the secret changes.
 */
class OnlyOfficeTokenSignerTest {

    @Test
    void signsAndChecksWithTheConfiguredSecret() {
        Controller controller = new Controller();
        OnlyOfficeTokenSigner signer = new OnlyOfficeTokenSigner(controller);
        JSONObject request = new JSONObject().put("key", "doc-1").put("token", "old");
        // With no secret configured, signing throws IllegalStateException instead of producing a
        // token.
        assertThrows(IllegalStateException.class, () -> signer.signRequest(request));

        ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.setValue(controller,
            "0123456789abcdef0123456789abcdef");
        String jwt = signer.signRequest(request);
        JSONObject claims = signer.verifyToken(jwt);
        assertEquals("doc-1", claims.getString("key"));
        // The claims lose the request's "token" field while the caller's object keeps it, so
        // signing must not change the request it is given.
        assertFalse(claims.has("token"));
        assertEquals("old", request.getString("token"), "the caller's request stays as it was");
        // signWrappedPayload puts the request under "payload" instead of at the top level of the
        // claims.
        assertEquals("doc-1", signer.verifyToken(signer.signWrappedPayload(request))
            .getJSONObject("payload").getString("key"));

        String[] parts = jwt.split("\\.");
        // The last two characters of the middle (claims) segment become "AA" while header and
        // signature stay, so the signature no longer fits.
        String tampered = parts[0] + "." + parts[1].substring(0, parts[1].length() - 2) + "AA."
            + parts[2];
        // A failed check returns null rather than throwing.
        assertNull(signer.verifyToken(tampered));
        ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.setValue(controller,
            "another-secret-another-secret-xx");
        // The same token fails under a different secret.
        assertNull(signer.verifyToken(jwt), "signed with another secret");
        ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.setValue(controller, "");
        // An empty secret refuses every token.
        assertNull(signer.verifyToken(jwt), "no secret, no valid token");
    }
}
