/*
 * Turns JSON requests into HS256 compact JWTs and checks incoming ones with the configured
 * ONLYOFFICE secret. Both signing entry points copy the request through stripToken and then share
 * sign(). The secret is read from the controller's configuration on every call, so a changed value
 * applies at once. Signing throws IllegalStateException on any failure, while verifyToken returns
 * null for every failure.
 */
package de.prinonor.powerfolder.server.util;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs and verifies ONLYOFFICE JWTs with HS256
 * using {@link ConfigurationServerEntry#WEB_INLINE_VIEW_ONLYOFFICE_JWT} as the shared secret.
 */
public final class OnlyOfficeTokenSigner extends PFComponent {

    /**
     * JOSE header {@code typ} for ONLYOFFICE-compatible JWTs.
     */
    public static final String JWT_TYPE = "JWT";

    public OnlyOfficeTokenSigner(Controller controller) {
        super(controller);
    }

    /**
     * @return true if a non-blank signing secret is configured.
     */
    public boolean isEnabled() {
        // Only blankness is checked: a secret shorter than HS256's 256-bit minimum still makes
        // sign throw.
        return ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.hasNonBlankValue(getController());
    }

    /**
     * @param request JSON to sign; a {@code token} field is left out of the signed payload.
     * @return Compact JWT string (HS256).
     */
    public String signRequest(JSONObject request) {
        JSONObject body = stripToken(request);
        return sign(body);
    }

    /**
     * Signs the request wrapped as {@code payload}.
     *
     * @param request Same fields as for {@link #signRequest(JSONObject)}.
     * @return Compact JWT whose payload is {@code { "payload": { ... } }}.
     */
    public String signWrappedPayload(JSONObject request) {
        // For example, {"a":1,"token":"x"} is signed as {"payload":{"a":1}}.
        JSONObject body = new JSONObject().put("payload", stripToken(request));
        return sign(body);
    }

    /**
     * Verifies an HS256 JWT and returns its payload claims, or null if invalid / misconfigured.
     */
    public JSONObject verifyToken(String compactJwt) {
        String secret = ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.getValue(getController());
        // A missing secret or token gives the same null as a bad signature, so callers cannot tell
        // these cases apart.
        if (secret == null || secret.trim().isEmpty() || compactJwt == null || compactJwt.trim().isEmpty()) {
            return null;
        }
        try {
            JWSObject jws = JWSObject.parse(compactJwt.trim());
            // The secret is encoded as UTF-8, matching sign(). A too-short secret throws
            // JOSEException here and ends as null.
            JWSVerifier verifier = new MACVerifier(secret.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            if (!jws.verify(verifier)) {
                return null;
            }
            // Only the signature is checked, and the claims come back as they are. A payload that
            // is not a JSON object raises JSONException, which also gives null.
            return new JSONObject(jws.getPayload().toString());
        } catch (ParseException | JOSEException | JSONException e) {
            return null;
        }
    }

    private static JSONObject stripToken(JSONObject request) {
        // Round-tripping through the JSON text makes a separate copy, so removing token leaves the
        // caller's object unchanged.
        JSONObject body = new JSONObject(request.toString());
        body.remove("token");
        return body;
    }

    private String sign(JSONObject body) {
        String secret = ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.getValue(getController());
        if (secret == null || secret.trim().isEmpty()) {
            throw new IllegalStateException(
                "ONLYOFFICE: No JWT secret configured in " + ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.getConfigKey());
        }
        try {
            JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.HS256)
                .type(new JOSEObjectType(JWT_TYPE))
                .build();
            JWSObject jws = new JWSObject(header, new Payload(body.toString()));
            jws.sign(new MACSigner(secret.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            return jws.serialize();
        } catch (JOSEException e) {
            throw new IllegalStateException(
                "ONLYOFFICE: Unable to sign request, check the secret in "
                    + ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.getConfigKey()
                    + " (at least 32 bytes). " + e.getMessage(), e);
        }
    }
}
