/*
 * Base for limit failures whose text depends on the reader: messageFor asks isAdmin, which
 * subclasses may widen, then uses either the detailed translatedMessage or the shorter userMessage
 * and strips HTML from the result. Subclasses must supply translatedMessage, and userMessage falls
 * back to it. getMessage renders the detailed text in English, and the default getPlainMessage is
 * that text sanitized, so ordinary exception logging shows the full English details.
 */
package de.prinonor.powerfolder.server.invitation.limit;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.util.Translator;

/**
 * A configured limit was reached, blocking the attempted action.
 *
 * <p>A description can differ between reader types:
 * <ul>
 *   <li>Full description (all details) &rarr; for admins
 *   <li>Basic description (simplified) &rarr; for non-admins
 * </ul>
 */
public abstract class LimitExceededException extends RuntimeException {

    /** Description with all details, translated. For admins. */
    public abstract String translatedMessage(Translator translator);

    /** Simplified description, translated. For non-admins. */
    public String userMessage(Translator translator) {
        return translatedMessage(translator);
    }

    /** Description with all details in English, with HTML removed. */
    public String getPlainMessage() {
        return sanitize(getMessage());
    }

    /** Whether the given account gets the full, admin-level description. */
    protected boolean isAdmin(Account account) {
        return account != null && account.hasPermission(AdminPermission.INSTANCE);
    }

    /** Translated description for the given account with HTML removed; admin details only for admins. */
    public String messageFor(Account account, Translator translator) {
        String rawMessage;
        if (isAdmin(account)) {
            rawMessage = translatedMessage(translator);
        } else {
            rawMessage = userMessage(translator);
        }

        return sanitize(rawMessage);
    }

    /**
     * Description with all details, translated to English.
     */
    @Override
    public String getMessage() {
        // The translator is looked up through the concrete subclass's class loader, and the text
        // is rendered afresh on every call.
        Translator translator = Translator.findOrCreate(getClass().getClassLoader(), "en");
        return translatedMessage(translator);
    }

    /** Strips HTML tags and collapses whitespace. */
    static String sanitize(String text) {
        // Null yields an empty string. Example: "<b>Team</b>   is  full  " loses its tags, has
        // each run of two or more whitespace characters collapsed to one space, and is trimmed to
        // "Team is full"; a single space or newline between words is kept.
        if (text == null) return "";
        return text
                .replaceAll("<[^>]*>", "")
                .replaceAll("\\s{2,}", " ")
                .trim();
    }
}
