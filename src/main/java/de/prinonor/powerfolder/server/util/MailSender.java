/*
 * Builds and sends the server's mails through JavaMail to the SMTP server of the settings:
 * MAIL_SMTP_HOST ("host" or "host:port"), MAIL_SMTP_USER with MAIL_SMTP_PASSWORD_OBF (or the plain
 * MAIL_SMTP_PASSWORD), MAIL_SMTP_SSL_ENABLED, MAIL_SMTP_STARTTLS_ENABLED and
 * MAIL_SMTP_EXCHANGE_WORKAROUND; the sender is MAIL_DEFAULT_FROM_EMAIL/NAME (else
 * MAIL_ADMIN_EMAIL), replies go to MAIL_DEFAULT_REPLYTO_EMAIL/NAME. One instance per Controller
 * keeps the settings read until reloadSettings. A body that starts with an HTML tag is sent as
 * HTML, any other as plain text. Without an SMTP host nothing is sent.
 */
package de.prinonor.powerfolder.server.util;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender extends PFComponent {

    private static final Map<Controller, MailSender> INSTANCES = new WeakHashMap<>();
    private static final String TIMEOUT_MILLIS = "30000";
    private static final Logger LOG = Logger.getLogger(MailSender.class.getName());

    private volatile SmtpSettings settings;

    private MailSender(Controller controller) {
        super(controller);
        reloadSettings();
    }

    /** @return the mail sender of the controller, created on first use. */
    public static MailSender getInstance(Controller controller) {
        Reject.ifNull(controller, "Controller");
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(controller, MailSender::new);
        }
    }

    /** Reads the mail settings again, after they were changed. */
    public void reloadSettings() {
        settings = new SmtpSettings(getController());
        logFine("Mail settings loaded: SMTP host " + settings.host + (settings.port > 0 ? ":" + settings.port : "")
            + ", from " + settings.from);
    }

    // Addresses //////////////////////////////////////////////////////////////

    /** @return the sender address of the server's mails, or null if none is set. */
    public InternetAddress getFromAddress() {
        return settings.from;
    }

    /** @return the address of the server's admin (MAIL_ADMIN_EMAIL), or null if none is set. */
    public String getAdminAddress() {
        return settings.adminAddress;
    }

    /**
     * @return the address to mail the account at: the first of its addresses (then its username)
     *         that can arrive, or null if it has none; null for a null account.
     */
    public String getEmailAddress(Account account) {
        if (account == null) {
            return null;
        }
        List<String> candidates = new ArrayList<>();
        for (String email : account.getEmails()) {
            // An origin note may follow the address after ':'.
            int note = email.indexOf(':');
            candidates.add(note >= 0 ? email.substring(0, note) : email);
        }
        candidates.add(account.getUsername());
        for (String candidate : candidates) {
            if (isMailableAddress(candidate)) {
                return candidate.trim();
            }
        }
        return null;
    }

    /** @return true if the text is a mail address that can arrive: valid and plain ASCII. */
    public static boolean isMailableAddress(String address) {
        return Util.isValidEmail(address) && isAscii(address);
    }

    /**
     * @return true if the text is a mail address that cannot arrive because it holds characters
     *         beyond ASCII, such as umlauts.
     */
    public static boolean isUnmailableAddress(String address) {
        return Util.isValidEmail(address) && !isAscii(address);
    }

    /**
     * @return true if the display name carries no real name: blank, or a mail address standing in
     *         for the name.
     */
    public static boolean isPlaceholderName(String displayName) {
        return StringUtils.isBlank(displayName) || Util.isValidEmail(displayName);
    }

    private static boolean isAscii(String text) {
        return StandardCharsets.US_ASCII.newEncoder().canEncode(text);
    }

    // Messages ///////////////////////////////////////////////////////////////

    /** @see #createMessage(String, String, String, DataSource) */
    public MimeMessage createMessage(String to, String subject, String body) {
        return createMessage(to, subject, body, null);
    }

    /**
     * Builds a mail from the server's sender address, with the reply address of the settings.
     *
     * @param to
     *            the recipient, "user@host" or "Name &lt;user@host&gt;"
     * @param attachment
     *            a file to attach, or null
     * @return the message, or null if it cannot be built (e.g. an invalid recipient).
     */
    public MimeMessage createMessage(String to, String subject, String body, DataSource attachment) {
        SmtpSettings s = settings;
        try {
            Reject.ifBlank(to, "Recipient");
            MimeMessage message = new MimeMessage(s.session);
            if (s.from != null) {
                message.setFrom(s.from);
            }
            if (s.replyTo != null) {
                message.setReplyTo(new Address[]{s.replyTo});
            }
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(to.trim(), true));
            message.setSubject(subject != null ? subject : "", StandardCharsets.UTF_8.name());
            message.setSentDate(new Date());
            String text = body != null ? body : "";
            String subtype = text.trim().startsWith("<") ? "html" : "plain";
            if (attachment == null) {
                message.setText(text, StandardCharsets.UTF_8.name(), subtype);
            } else {
                MimeBodyPart textPart = new MimeBodyPart();
                textPart.setText(text, StandardCharsets.UTF_8.name(), subtype);
                MimeBodyPart filePart = new MimeBodyPart();
                filePart.setDataHandler(new DataHandler(attachment));
                filePart.setFileName(attachment.getName());
                message.setContent(new MimeMultipart(textPart, filePart));
            }
            return message;
        } catch (MessagingException | RuntimeException e) {
            logWarning("Unable to create mail to " + to + " (" + subject + "): " + e);
            return null;
        }
    }

    /**
     * @return the file as a mail attachment of the given name; the file is read when the mail is
     *         sent.
     */
    public static DataSource createAttachment(Path file, String fileName) {
        Reject.ifNull(file, "File");
        return new FileAttachment(file, StringUtils.isBlank(fileName) ? file.getFileName().toString() : fileName);
    }

    // Sending ////////////////////////////////////////////////////////////////

    /**
     * Builds and sends a mail to the recipient.
     *
     * @return true if the SMTP server accepted it.
     */
    public boolean sendMail(String to, String subject, String body) {
        return send(createMessage(to, subject, body));
    }

    /**
     * Hands the message to the SMTP server of the settings.
     *
     * @return true if the server accepted it; false for null, no SMTP host, no recipient or a
     *         failure (logged).
     */
    public boolean send(MimeMessage message) {
        if (message == null) {
            return false;
        }
        SmtpSettings s = settings;
        String subject = null;
        try {
            subject = message.getSubject();
            if (s.host == null) {
                logWarning("No SMTP host set (" + ConfigurationServerEntry.MAIL_SMTP_HOST.getConfigKey()
                    + "), mail not sent: " + subject);
                return false;
            }
            message.saveChanges();
            Address[] recipients = message.getAllRecipients();
            if (recipients == null || recipients.length == 0) {
                logWarning("Mail without recipient not sent: " + subject);
                return false;
            }
            try (Transport transport = s.session.getTransport("smtp")) {
                transport.connect(s.host, s.port > 0 ? s.port : -1, s.user, s.password);
                transport.sendMessage(message, recipients);
            }
            logFine("Mail sent to " + InternetAddress.toString(recipients) + ": " + subject);
            return true;
        } catch (MessagingException e) {
            logWarning("Unable to send mail (" + subject + ") via " + s.host + ": " + e, e);
            return false;
        }
    }

    // Internal ///////////////////////////////////////////////////////////////

    /** The mail settings of the config at one time, with the JavaMail session built from them. */
    private static final class SmtpSettings {
        private final String host;
        private final int port;
        private final String user;
        private final String password;
        private final InternetAddress from;
        private final InternetAddress replyTo;
        private final String adminAddress;
        private final Session session;

        SmtpSettings(Controller controller) {
            String hostSetting = trimToNull(ConfigurationServerEntry.MAIL_SMTP_HOST.getValue(controller));
            int parsedPort = 0;
            // "host:port"; a bare IPv6 address (several ':') is taken as host only.
            int colon = hostSetting != null ? hostSetting.lastIndexOf(':') : -1;
            if (colon > 0 && hostSetting.indexOf(':') == colon) {
                try {
                    parsedPort = Integer.parseInt(hostSetting.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    LOG.warning("Invalid port in " + ConfigurationServerEntry.MAIL_SMTP_HOST.getConfigKey() + ": "
                        + hostSetting + ", using the default port");
                }
                hostSetting = hostSetting.substring(0, colon).trim();
            }
            host = hostSetting;
            port = parsedPort;
            user = trimToNull(ConfigurationServerEntry.MAIL_SMTP_USER.getValue(controller));
            char[] deobfuscated = LoginUtil.deobfuscate(
                trimToNull(ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF.getValue(controller)));
            password = deobfuscated != null ? new String(deobfuscated)
                : ConfigurationServerEntry.MAIL_SMTP_PASSWORD.getValue(controller);
            adminAddress = trimToNull(ConfigurationServerEntry.MAIL_ADMIN_EMAIL.getValue(controller));
            String fromEmail = trimToNull(ConfigurationServerEntry.MAIL_DEFAULT_FROM_EMAIL.getValue(controller));
            from = address(fromEmail != null ? fromEmail : adminAddress,
                ConfigurationServerEntry.MAIL_DEFAULT_FROM_NAME.getValue(controller));
            replyTo = address(ConfigurationServerEntry.MAIL_DEFAULT_REPLYTO_EMAIL.getValue(controller),
                ConfigurationServerEntry.MAIL_DEFAULT_REPLYTO_NAME.getValue(controller));

            Properties props = new Properties();
            if (host != null) {
                props.put("mail.smtp.host", host);
            }
            if (port > 0) {
                props.put("mail.smtp.port", String.valueOf(port));
            }
            props.put("mail.smtp.auth", String.valueOf(user != null));
            props.put("mail.smtp.ssl.enable",
                String.valueOf(ConfigurationServerEntry.MAIL_SMTP_SSL_ENABLED.getValueBoolean(controller)));
            props.put("mail.smtp.starttls.enable",
                String.valueOf(ConfigurationServerEntry.MAIL_SMTP_STARTTLS_ENABLED.getValueBoolean(controller)));
            if (ConfigurationServerEntry.MAIL_SMTP_EXCHANGE_WORKAROUND.getValueBoolean(controller)) {
                // Exchange refuses AUTH PLAIN from some clients; LOGIN is used instead.
                props.put("mail.smtp.auth.plain.disable", "true");
            }
            if (from != null) {
                props.put("mail.smtp.from", from.getAddress());
            }
            props.put("mail.smtp.connectiontimeout", TIMEOUT_MILLIS);
            props.put("mail.smtp.timeout", TIMEOUT_MILLIS);
            props.put("mail.smtp.writetimeout", TIMEOUT_MILLIS);
            session = Session.getInstance(props);
        }

        private static InternetAddress address(String email, String name) {
            email = trimToNull(email);
            if (email == null) {
                return null;
            }
            try {
                InternetAddress address = new InternetAddress(email, true);
                if (StringUtils.isNotBlank(name)) {
                    address.setPersonal(name.trim(), StandardCharsets.UTF_8.name());
                }
                return address;
            } catch (MessagingException | UnsupportedEncodingException e) {
                LOG.warning("Invalid mail address in the settings, not used: " + email + ": " + e);
                return null;
            }
        }

        private static String trimToNull(String text) {
            return StringUtils.isBlank(text) ? null : text.trim();
        }
    }

    /** A file attached under a name of its own; the content type follows that name. */
    private static final class FileAttachment implements DataSource {
        private final Path file;
        private final String name;

        FileAttachment(Path file, String name) {
            this.file = file;
            this.name = name;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return Files.newInputStream(file);
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            throw new IOException("Attachment " + name + " is read-only");
        }

        @Override
        public String getContentType() {
            String type = null;
            try {
                type = Files.probeContentType(Path.of(name));
            } catch (IOException | RuntimeException e) {
                // Unknown type, sent as bytes.
            }
            return type != null ? type : "application/octet-stream";
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
