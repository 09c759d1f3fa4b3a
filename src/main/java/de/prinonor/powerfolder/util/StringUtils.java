/*
 * Null-safe string checks and small transformations. Blank means null, empty or only whitespace;
 * empty means null or zero length. The transformations pass null through unchanged.
 */
package de.prinonor.powerfolder.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(CharSequence s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    /** True when at least one of the values is blank, or no value is given at all. */
    public static boolean isBlankAny(CharSequence... values) {
        if (values == null || values.length == 0) {
            return true;
        }
        for (CharSequence s : values) {
            if (isBlank(s)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** Null-safe equals: two nulls are equal, null and a value are not. */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /** Lower case in the root locale, so the result does not depend on the server language. */
    public static String lowerCase(String s) {
        return s == null ? null : s.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Replaces every occurrence of target with replacement, building a new string only when the
     * target occurs; otherwise the same instance is returned.
     */
    public static String replaceIfNecessary(String s, String target, String replacement) {
        if (s == null || isEmpty(target) || !s.contains(target)) {
            return s;
        }
        return s.replace(target, replacement);
    }
}
