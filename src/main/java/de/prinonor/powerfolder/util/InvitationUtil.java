/*
 * Helpers for folder invitations. A client that sends an invitation without words of its own
 * sends the default invitation text of its language (translation key DEFAULT_MESSAGE_KEY); such a
 * text says nothing the invitation mail does not say already, so the mail leaves it out.
 */
package de.prinonor.powerfolder.util;

import java.util.Locale;

public final class InvitationUtil {

    /** Translation key of the default invitation text. */
    public static final String DEFAULT_MESSAGE_KEY = "invitation.default_message";

    private InvitationUtil() {
    }

    /**
     * @return true when the text is blank or, apart from case and spacing, the default invitation
     *         text in one of the bundled languages.
     */
    public static boolean isDefaultMessage(String text) {
        if (StringUtils.isBlank(text)) {
            return true;
        }
        String normalized = normalize(text);
        for (Locale language : Translator.getLanguages()) {
            Translator t = Translator.findOrCreate(null, language.toString());
            if (t.has(DEFAULT_MESSAGE_KEY)
                && normalize(t.get(DEFAULT_MESSAGE_KEY)).equals(normalized))
            {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String text) {
        return text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
