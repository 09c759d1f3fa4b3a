/*
 * Parsing of ISO 8601 date-times as the web interface and stored JSON send them:
 * "2024-05-01T12:30:00Z", "2024-05-01T12:30:00.000+02:00", "2024-05-01T12:30" (local time of this
 * server) or a plain date "2024-05-01" (start of that day, local time).
 */
package de.prinonor.powerfolder.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

public final class DateUtil {

    private DateUtil() {
    }

    /**
     * @return the instant the text names.
     * @throws DateTimeParseException when the text is none of the accepted forms.
     */
    public static Instant parseISODateTimeToInstant(String text) {
        Reject.ifNull(text, "Date text");
        String s = text.trim();
        try {
            return OffsetDateTime.parse(s, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant();
        } catch (DateTimeParseException e) {
            // Not with an offset; try the local forms below.
        }
        try {
            return LocalDateTime.parse(s, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                .atZone(ZoneId.systemDefault()).toInstant();
        } catch (DateTimeParseException e) {
            // Not a local date-time; a plain date is the last form.
        }
        return LocalDate.parse(s, DateTimeFormatter.ISO_LOCAL_DATE)
            .atStartOfDay(ZoneId.systemDefault()).toInstant();
    }

    /** @return the date the text names, or null for null or text that is not an ISO date-time. */
    public static Date parseISODateTime(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Date.from(parseISODateTimeToInstant(text));
        } catch (DateTimeParseException | ArithmeticException e) {
            return null;
        }
    }
}
