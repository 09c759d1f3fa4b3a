/*
 * Formats sizes and dates for messages, logs and JSON, and parses the canonical date form.
 * Sizes use 1024-based units (B, KB, MB, GB, TB, PB) with a dot as decimal sign: the short form
 * has one decimal ("1.5 GB"), the long form two ("1.50 GB"). Dates use the server's time
 * zone: short "dd.MM.yyyy" (with " HH:mm" when the time is wanted), canonical "dd MM yyyy" and
 * "dd MM yyyy HH:mm:ss", and "dd.MM.yyyy HH:mm:ss z" with the zone.
 */
package de.prinonor.powerfolder.util;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Format {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
    private static final DateTimeFormatter SHORT_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter SHORT_DATE_TIME =
        DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final DateTimeFormatter CANONICAL_DATE =
        DateTimeFormatter.ofPattern("dd MM yyyy");
    private static final DateTimeFormatter CANONICAL_DATE_TIME =
        DateTimeFormatter.ofPattern("dd MM yyyy HH:mm:ss");
    private static final DateTimeFormatter DATE_TIME_ZONE =
        DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss z", Locale.ENGLISH);
    /** Day, month and year (or year, month and day) split by spaces, dashes, dots or slashes. */
    private static final Pattern CANONICAL_INPUT = Pattern.compile(
        "(?:(\\d{1,2})[ ./-]+(\\d{1,2})[ ./-]+(\\d{4})|(\\d{4})[ ./-]+(\\d{1,2})[ ./-]+(\\d{1,2}))"
            + "(?:[ T]+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");

    private Format() {
    }

    public static String formatBytesShort(long bytes) {
        return formatBytes(bytes, 1);
    }

    public static String formatBytes(long bytes) {
        return formatBytes(bytes, 2);
    }

    private static String formatBytes(long bytes, int decimals) {
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) {
            return bytes + " " + UNITS[0];
        }
        return String.format(Locale.ROOT, "%." + decimals + "f", value) + " " + UNITS[unit];
    }

    /** The date alone, for example "31.01.2025". */
    public static String formatDateShort(Date date) {
        return formatDateShort(date, true);
    }

    /** The date, and with dateOnly false also the time: "31.01.2025 14:05". */
    public static String formatDateShort(Date date, boolean dateOnly) {
        Reject.ifNull(date, "Date");
        return (dateOnly ? SHORT_DATE : SHORT_DATE_TIME).format(date.toInstant().atZone(zone()));
    }

    /** "31 01 2025". */
    public static String formatDateCanonical(Date date) {
        Reject.ifNull(date, "Date");
        return CANONICAL_DATE.format(date.toInstant().atZone(zone()));
    }

    /** "31 01 2025 14:05:09". */
    public static String formatDateWithTimeCanonical(Date date) {
        Reject.ifNull(date, "Date");
        return CANONICAL_DATE_TIME.format(date.toInstant().atZone(zone()));
    }

    /** "31.01.2025 14:05:09 CET". */
    public static String formatDateWithTimezone(Date date) {
        Reject.ifNull(date, "Date");
        return DATE_TIME_ZONE.format(date.toInstant().atZone(zone()));
    }

    /**
     * Parses the canonical form "dd MM yyyy" with an optional time "HH:mm[:ss]" (start of the day
     * without one). Dashes, dots and slashes are taken as spaces, and a four-digit first field is
     * read as the year, so "2025-01-31" parses too.
     *
     * @throws ParseException when the text is no such date or names a day that does not exist.
     */
    public static Date parseDateCanonical(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("No date", 0);
        }
        Matcher m = CANONICAL_INPUT.matcher(text.trim());
        if (!m.matches()) {
            throw new ParseException("Not a date: " + text, 0);
        }
        boolean yearFirst = m.group(1) == null;
        int day = Integer.parseInt(m.group(yearFirst ? 6 : 1));
        int month = Integer.parseInt(m.group(yearFirst ? 5 : 2));
        int year = Integer.parseInt(m.group(yearFirst ? 4 : 3));
        try {
            LocalTime time = m.group(7) == null ? LocalTime.MIDNIGHT
                : LocalTime.of(Integer.parseInt(m.group(7)), Integer.parseInt(m.group(8)),
                    m.group(9) == null ? 0 : Integer.parseInt(m.group(9)));
            return Date.from(
                LocalDate.of(year, month, day).atTime(time).atZone(zone()).toInstant());
        } catch (DateTimeException e) {
            throw new ParseException("Not a date: " + text + ". " + e.getMessage(), 0);
        }
    }

    private static ZoneId zone() {
        return ZoneId.systemDefault();
    }
}
