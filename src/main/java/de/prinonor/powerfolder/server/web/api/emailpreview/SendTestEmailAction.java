/*
 * Renders a resolved email template for the request's language and the calling account through the
 * shared preview helper. It then mails the result to the address given in the email parameter.
 * Validation failures and a render failure become HTTP errors. A send failure is reported in a
 * normal JSON body with sent false, so the client must read the body and not only the status.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.util.EmailTemplate;
import de.prinonor.powerfolder.server.util.MailSender;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Send a rendered email template to a test recipient.
 */
public class SendTestEmailAction extends AbstractEmailPreviewAction {

    private final EmailPreviewHelper helper;

    public SendTestEmailAction(Controller controller, EmailPreviewHelper helper) {
        super(controller);
        this.helper = helper;
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException {

        if (!checkPermissions(request, response)) return;

        EmailTemplate template = resolveTemplate(request, response);
        if (template == null) return;

        String testEmail = request.getParameter("email");
        // Whitespace-only addresses count as missing; the address is trimmed before sending but
        // logged as given.
        if (testEmail == null || testEmail.trim().isEmpty()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing email parameter");
            return;
        }

        String body = helper.renderTemplate(template, getLanguage(request), getAccount());
        if (body == null) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                "Error rendering template");
            return;
        }

        // The prefix marks the mail as a preview; a template named x gives the subject "[Preview]
        // x".
        String subject = "[Preview] " + template.getName();
        boolean sent = MailSender.getInstance(getController()).sendMail(
            testEmail.trim(), subject, body);

        if (sent) {
            logInfo("Sent test email '%s' to %s", subject, testEmail);
            response.getWriter().write("{\"sent\":true}");
        } else {
            response.getWriter().write("{\"sent\":false," +
                "\"reason\":\"Failed to send. Check mail server configuration.\"}");
        }
    }
}
