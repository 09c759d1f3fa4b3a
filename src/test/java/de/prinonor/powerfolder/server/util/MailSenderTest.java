/*
 * MailSender against a GreenMail SMTP server on a free localhost port: a mail built from a rendered
 * template arrives with its sender, recipient, subject and body.
 */
package de.prinonor.powerfolder.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;
import org.junit.jupiter.api.Test;

class MailSenderTest {

    @Test
    void sendsTemplateMailToTheConfiguredSmtpServer() throws Exception {
        // A dynamic port avoids clashing with anything already listening on the fixed test port.
        GreenMail smtpServer = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtpServer.start();
        try {
            Controller controller = new Controller();
            // Host and port go into one setting as host:port.
            ConfigurationServerEntry.MAIL_SMTP_HOST.setValue(controller,
                "127.0.0.1:" + smtpServer.getSmtp().getPort());
            ConfigurationServerEntry.MAIL_DEFAULT_FROM_EMAIL.setValue(controller, "server@mail.example");
            ConfigurationServerEntry.MAIL_DEFAULT_FROM_NAME.setValue(controller, "File Server");
            // Obtained after the settings are set, so the sender sees the test's SMTP server and
            // sender address.
            MailSender mailSender = MailSender.getInstance(controller);

            VelocityContext context = new VelocityContext();
            context.put("targetName", "Anna Example");
            context.put("resetURL", "https://files.example/reset?token=42");
            // targetName and resetURL fill the password-recovery template; the checks below find
            // both in the received body.
            String body = EmailTemplate.PASSWORD_RECOVER.render(controller, context, null);
            MimeMessage message = mailSender.createMessage("anna@mail.example", "Reset your password", body);
            // send returns true once the message is handed over.
            assertTrue(mailSender.send(message));

            // Waits up to 5000 ms for one message to arrive.
            assertTrue(smtpServer.waitForIncomingEmail(5000, 1));
            MimeMessage received = smtpServer.getReceivedMessages()[0];
            assertEquals("Reset your password", received.getSubject());
            assertEquals("server@mail.example", ((InternetAddress) received.getFrom()[0]).getAddress());
            assertEquals("anna@mail.example", ((InternetAddress) received.getAllRecipients()[0]).getAddress());
            // The mail is sent as HTML, so the reset link appears as an anchor element.
            assertTrue(received.getContentType().startsWith("text/html"), received.getContentType());
            String text = (String) received.getContent();
            assertTrue(text.contains("Hello Anna Example,"), text);
            assertTrue(text.contains("<a href=\"https://files.example/reset?token=42\">"), text);
        } finally {
            // Stops the SMTP server even when an assertion fails.
            smtpServer.stop();
        }
    }
}
