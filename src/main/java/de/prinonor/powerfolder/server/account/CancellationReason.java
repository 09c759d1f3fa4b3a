/*
 * Validates and holds a cancellation reason: a code from a fixed list plus optional free text.
 * parse is the only way to build an instance; it normalizes the text and throws
 * IllegalArgumentException for every invalid combination. The accessors, toLocalizedText and
 * toString then only read the immutable code/text pair.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;

import java.util.List;

/**
 * The reason for a cancellation: a known reason code, optionally with additional free text.
 */
public final class CancellationReason {
    /** The fixed reason codes - reason texts come from the language packs (mail.organization.reason.*). */
    public static final List<String> KNOWN_REASONS = List.of("switched_provider", "ceased_operations",
            "price_too_high",
            "missing_feature", "technical_problems", "project_ended", "consolidated", "other");
    /** The reason code {@value} requires an explaining text. */
    public static final String OTHER_REASON = "other";
    /** Maximum length of the free text. */
    public static final int MAX_TEXT_LENGTH = 500;

    /**
     * After parse, code is always an entry of KNOWN_REASONS.
     */
    private final String code;
    /**
     * text is null when no text was given and is never blank; otherwise it is trimmed and at most
     * 500 characters long.
     */
    private final String text;

    private CancellationReason(String code, String text) {
        this.code = code;
        this.text = text;
    }

    /**
     * The central validation. Legal states:
     * <ul>
     *     <li>known code other than "other" -> text optional (max 500 characters)</li>
     *     <li>code "other" -> text mandatory (max 500 characters)</li>
     *     <li>no code, no text, not required -> null</li>
     * </ul>
     * Everything else throws an {@link IllegalArgumentException}. Control characters and line separators in the
     * text are replaced by spaces.
     *
     * @param reasonCode the submitted reason code (null/blank: no reason)
     * @param reasonText the submitted free text, optional (null: empty)
     * @param required   true: a reason must have been submitted, false: optional
     * @return the parsed reason, null if no reason was submitted and none is required
     */
    public static CancellationReason parse(String reasonCode, String reasonText, boolean required) {
        // Each run of control characters (including tab, CR and LF) or Unicode line/paragraph
        // separators becomes one space before trimming. For example, "a\r\n\tb " becomes "a b",
        // and null becomes "".
        final String normalizedText = reasonText != null
                ? reasonText.replaceAll("[\\p{Cc}\\u2028\\u2029]+", " ").trim() : "";
        // With no code, any text is rejected and a required reason is rejected. Only an optional,
        // fully empty submission yields null.
        if (StringUtils.isBlank(reasonCode)) {
            if (!normalizedText.isEmpty()) {
                throw new IllegalArgumentException("Reason text without reason");
            }
            if (required) {
                throw new IllegalArgumentException("Reason missing");
            }
            return null;
        }
        // The code is matched exactly, without trimming or case folding, so " other" or "Other" is
        // rejected as unknown.
        if (!KNOWN_REASONS.contains(reasonCode)) {
            throw new IllegalArgumentException("Unknown reason");
        }
        // Text that normalizes to empty, such as "\n\n", counts as missing for "other".
        if (OTHER_REASON.equals(reasonCode) && normalizedText.isEmpty()) {
            throw new IllegalArgumentException("Reason " + OTHER_REASON + " without text");
        }
        // The length is measured after normalization, so collapsed line breaks count as one
        // character each.
        if (normalizedText.length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException(
                    "Reason text longer than " + MAX_TEXT_LENGTH);
        }
        // Empty text is stored as null, so getText returning null means no text was given.
        return new CancellationReason(reasonCode, normalizedText.isEmpty() ? null : normalizedText);
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    /**
     * @param i18n translator with any language
     * @return the localized reason
     */
    public String toLocalizedText(Translator i18n) {
        // The key is built from a validated code, so only the eight fixed keys
        // mail.organization.reason.* are looked up.
        return i18n.get("mail.organization.reason." + code);
    }

    /**
     * @return "{@code reasoncode}" or "{@code reasoncode "text"}", with double quotes in the text replaced by single
     *         quotes.
     */
    @Override
    public String toString() {
        // For example, code "other" with the text say "hi" gives: other "say 'hi'". A reason
        // without text gives just the code.
        return text == null ? code : code + " \"" + text.replace("\"", "'") + "\"";
    }
}
