/*
 * Velocity event handler that HTML-encodes string values as they are inserted into templates.
 * attach registers a new handler on a context through an EventCartridge, and Velocity then calls
 * referenceInsert for every reference rendered with that context. Values are returned unchanged
 * when they are null, OptionalText, non-string or blank, or when the reference is in the known
 * list. All other values go through the OWASP HTML encoder, with a small relaxation for mail
 * texts, and any value the encoder changes is logged.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.Reject;

import java.util.logging.Logger;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.context.Context;
import org.owasp.encoder.Encode;

/**
 * HTML-encodes inserted velocity string values to avoid XSS, except for known
 * references.
 *
 */
public class XssEscapeHandler implements ReferenceInsertionEventHandler {

    private static final Logger LOGGER = Logger
        .getLogger(XssEscapeHandler.class.getName());

    // Known velocity references
    private static final String[] KNOWN_KEYS = new String[] { "baseURL",
        "loginURL", "logoURL", "idpSelect", "resetURL", "loginUsernameURL",
        "registerInviteURL", "closeAccountURL", "ooUrl", "ooBackendUrl",
        "openURL", "ooRecent", "ooSharingSettings",
        "downloadURL", "actionUrl", "access_token", "permission",
        "maximum_exceeded.exception_max_users_reached",
        "maximum_exceeded.exception_max_users_reached_with_size",
        "maximum_exceeded.exception_max_folders_reached", "provider_buy_url",
        "provider_url_contact", "provider_url_wiki",
        "provider_accessibility_report_problem_url", "web_login_url",
        "web_imprint_url", "web_privacy_policy_url",
        "web_download_client_url", "web_download_client_x64_msi_url",
        "web_mac_client_url", "web_linux_client_url",
        "web_linux_client_deb32_url", "web_linux_client_deb64_url",
        "web_linux_client_rpm32_url", "web_linux_client_rpm64_url",
        "web_android_client_url", "web_ios_client_url",
        "web_thunderbird_addon_url", "web_outlook_addin_url", "messageLogin",
        "messageRegister", "messageLoginPopup", "messageLoginResellerPopup",
        "uploadFormDescription", "tos", "inlineUrl", "klass", "usernameText",
        "$t.get(\"mail.folder_invitation.folderstable\", $folderstableURL)",
        "$t.get(\"mail.folder_invitation.folderstable\", $folderURL)",
        "$t.get(\"mail.invitation.change_ownership.message\", $loginURL)",
        "customerLink", "invoiceLink", "emailStyles", "resetToken",
        "processURL", "folderURL" };

    private XssEscapeHandler() {
    }

    /**
     * Must be called on the context before the template is merged. It returns true whenever the
     * null checks pass.
     */
    public static boolean attach(Controller controller, VelocityContext vc) {
        Reject.ifNull(controller, "Controller");
        Reject.ifNull(vc, "Context");

        EventCartridge ec = new EventCartridge();

        // Add our custom reference escaper
        ec.addEventHandler(new XssEscapeHandler());

        // Attach it
        ec.attachToContext(vc);

        return true;
    }

    private static boolean isKnownReference(String reference) {
        if (reference == null) {
            return false;
        }
        // Provider URL references are trusted
        if (reference.startsWith("$!provider_url_")) {
            return true;
        }

        for (String key : KNOWN_KEYS) {
            // Some have $
            if (key.equals(reference)) {
                return true;
            }
            if (("$" + key).equals(reference)) {
                return true;
            }
            if (("$!" + key).equals(reference)) {
                return true;
            }
            if (("${" + key + "}").equals(reference)) {
                return true;
            }
        }
        // A $t.get(...) reference is not HTML escaped as long as it contains
        // no comma and no further velocity variable.
        if (reference.startsWith("$t.get(")) {
            boolean hasVelocityVar = reference.contains(",") || reference.substring(2)
                .contains("$");
            if (!hasVelocityVar) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object referenceInsert(Context context, String reference,
        Object value)
    {
        // Returning null keeps Velocity's normal handling of a missing value.
        if (value == null) {
            return null;
        }

        // Optional texts are inserted unchanged.
        if (value instanceof OptionalText) {
            return value;
        }
        if (isKnownReference(reference)) {
            return value;
        }
        // Only strings are escaped.
        if (!(value instanceof String)) {
            return value;
        }
        if (((String) value).isBlank()) {
            return value;
        }
        String escaped = Encode.forHtml((String) value);

        // allow <br> tags in mail.
        boolean mailText = reference.startsWith("$t.get(\"mail.");
        if (mailText) {
            escaped = escaped.replaceAll("&lt;br&gt;", "<br>");
        }
        if (reference.endsWith("originalURI")
            && !escaped.toLowerCase().startsWith("http")) {
            escaped = escaped.replaceAll("\\/", "/");
        }

        // A log entry is written only when encoding changed the value. References containing
        // "Password" have their value masked, mail texts are logged at FINE, and everything else
        // at INFO.
        boolean same = escaped.equals(value);
        if (!same) {
            boolean password = reference != null && reference.contains("Password");
            if (password) {
                LOGGER.fine("XSS escaped: " + reference + "=***");
            } else if (mailText) {
                LOGGER.fine("XSS escaped: " + reference + "=" + escaped);
            } else {
                LOGGER.info("XSS escaped: " + reference + "=" + escaped);
            }
        }
        return escaped;
    }

}
