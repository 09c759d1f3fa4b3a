/*
 * Splits an identifier text into a leading prefix and the remaining suffix. The prefix is either
 * digits followed by a hyphen, or an "SL-" code followed by a hyphen or a space.
 */
package de.prinonor.powerfolder.server.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdPrefixParser {


    /**
     * Matches five or more digits and a hyphen, or "SL-", digits and a hyphen or space, and
     * captures the rest; DOTALL lets the rest span lines. "12345-ann" gives "ann", while
     * "1234-ann" does not match and is returned trimmed.
     */
    private static final Pattern ACCOUNT_ID_PATTERN = Pattern.compile("(?:\\d{5,}-|SL-\\d+[- ])(.+)", Pattern.DOTALL);

    private IdPrefixParser() {
    }

    public static String stripPrefix(String raw) {
        if (raw == null) return null;
        var trim = raw.trim();
        Matcher matcher = ACCOUNT_ID_PATTERN.matcher(trim);
        return (matcher.matches() ? matcher.group(1) : raw).trim();
    }

    public static String extractPrefix(String raw) {
        if (raw == null) return null;
        // "SL-7 ann" splits at the first space into "SL-7" and "ann". Otherwise the first hyphen
        // splits, so "a-b-c" gives "a", and extractSuffix gives "b-c". Without a hyphen the prefix
        // is "" and the suffix is the trimmed text.
        if (raw.indexOf("SL-") >= 0 && raw.indexOf(" ") >= 0) {
            return raw.substring(0, raw.indexOf(" ")).trim();
        } else if (raw.indexOf("-") >= 0) {
            return raw.substring(0, raw.indexOf("-")).trim();
        } else {
            return "";
        }
    }

    public static String extractSuffix( String raw ){
        if( raw == null) return null;
        if( raw.indexOf("SL-") >= 0 && raw.indexOf(" ") >= 0){
            return raw.substring(raw.indexOf(" ") +1).trim();
        } else if( raw.indexOf("-") >= 0){
            return raw.substring(raw.indexOf("-") + 1).trim();
        } else return raw.trim();
    }
}
