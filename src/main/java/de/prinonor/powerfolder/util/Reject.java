/*
 * Argument guards. Each method throws at once with the given message when its condition holds:
 * ifNull throws NullPointerException, the others IllegalArgumentException.
 */
package de.prinonor.powerfolder.util;

public final class Reject {

    private Reject() {
    }

    public static void ifNull(Object o, String message) {
        if (o == null) {
            throw new NullPointerException(message);
        }
    }

    /** Rejects null, empty and whitespace-only text. */
    public static void ifBlank(String s, String message) {
        if (StringUtils.isBlank(s)) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void ifTrue(boolean condition, String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void ifFalse(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
