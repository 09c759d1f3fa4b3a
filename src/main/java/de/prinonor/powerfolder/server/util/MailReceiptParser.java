/*
 * Reads a bounce message and extracts the original recipient and whether delivery failed
 * permanently. The constructor runs the whole parse at once, so the getters only return what
 * parseReceipt found. Any step that fails leaves the remaining results at null and false.
 */
package de.prinonor.powerfolder.server.util;

import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.ByteArrayInputStream;
import java.io.LineNumberReader;
import java.io.StringReader;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

/**
 * Little util to parse a bounce mail
 *
 */
public class MailReceiptParser extends Loggable {
    private static final String BOUNCE_HEADER_MARKER =
        "--- The header of the original message is following. ---";
    private static final String ERROR_MARKER = "error";
    private MimeMessage originalMessage;
    private MimeMessage parsedMessage;
    private String recipient;
    private boolean permanentFailure;

    public MailReceiptParser(MimeMessage message) {
        Reject.ifNull(message, "Message is null");
        this.originalMessage = message;
        parseReceipt();
    }

    private void parseReceipt() {
        String c = null;
        try {
            Object o = originalMessage.getContent();
            if (!(o instanceof String)) {
                logWarning("Content not string. is: " + o);
                return;
            }
            c = (String) originalMessage.getContent();
            int idx = c.indexOf(BOUNCE_HEADER_MARKER);
            // The marker must appear after the first character; an index of 0 is treated the same
            // as no marker at all.
            if (idx <= 0) {
                logWarning("Original message separator not found: " + o);
                return;
            }
            // The text after the marker is re-read as a MIME message with no session. The
            // recipient is the first TO address of that embedded header; a missing TO header ends
            // in an exception that is caught below.
            String vitalMsg = c
                .substring(idx + BOUNCE_HEADER_MARKER.length())
                .trim();
            ByteArrayInputStream bIn = new ByteArrayInputStream(vitalMsg
                .getBytes("UTF-8"));
            parsedMessage = new MimeMessage(null, bIn);
            recipient = parsedMessage
                .getRecipients(Message.RecipientType.TO)[0]
                .toString();

            // The search covers the whole content, including text before the marker, and is
            // case-sensitive.
            int errIdx = c.indexOf(ERROR_MARKER);
            if (errIdx <= 0) {
                logWarning("No error found in msg");
                return;
            }
            String err = c.substring(errIdx).trim();
            LineNumberReader lIn = new LineNumberReader(new StringReader(err));
            // The line holding "error" is skipped and the next two lines are checked. A leading
            // "5" in either line, or "domain not found" at the start of the second, marks a
            // permanent failure. If fewer than two lines follow, readLine returns null and the
            // resulting exception is caught and logged.
            lIn.readLine(); // Skip first line
            String l1 = lIn.readLine();
            String l2 = lIn.readLine();
            permanentFailure = l1.startsWith("5") || l2.startsWith("5") ||
                    l2.startsWith("domain not found");
            if (!permanentFailure) {
                logWarning(l1 + "\n" + l2);
            }
        } catch (Exception e) {
            // The raw content is logged with the failure. The recipient may already be set when
            // only the error part failed.
            logWarning("Unable to parse email receipt. " + e + "\n" + c, e);
        }
    }

    public String getRecipient() {
        return recipient;
    }

    public boolean isPermanentFailure() {
        return permanentFailure;
    }
}
