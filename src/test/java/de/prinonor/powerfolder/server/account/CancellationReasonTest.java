/*
 * Checks CancellationReason.parse, which turns a code and a free text into a reason or throws
 * IllegalArgumentException. When the third argument is true, a missing code throws; when it is
 * false, a missing code and text give null.
 */
package de.prinonor.powerfolder.server.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Cancellation reasons: known codes, text required for "other", at most 500 characters. */
class CancellationReasonTest {

    @Test
    void reasonsAreCheckedAndTheirTextCleaned() {
        CancellationReason reason = CancellationReason.parse("price_too_high", " too\nmuch ", true);
        assertEquals("price_too_high", reason.getCode());
        // The line break inside the text comes back as a space, and the outer spaces are trimmed.
        assertEquals("too much", reason.getText());
        // Blank text counts as no text, so getText gives null rather than an empty string.
        assertNull(CancellationReason.parse("project_ended", "  ", false).getText());
        assertNull(CancellationReason.parse(null, null, false));

        assertThrows(IllegalArgumentException.class, () -> CancellationReason.parse(null, null, true));
        // A code outside the known ones, such as "bored", is refused even when no reason is
        // required.
        assertThrows(IllegalArgumentException.class, () -> CancellationReason.parse("bored", null, false));
        assertThrows(IllegalArgumentException.class, () -> CancellationReason.parse("other", " ", false));
        // Text without a code is refused.
        assertThrows(IllegalArgumentException.class, () -> CancellationReason.parse(null, "why", false));
        assertThrows(IllegalArgumentException.class,
            () -> CancellationReason.parse("other", "x".repeat(501), false));
        // 500 characters is the inclusive limit: 501 throws, and 500 comes back unchanged.
        assertEquals("x".repeat(500), CancellationReason.parse("other", "x".repeat(500), false).getText());
    }
}
