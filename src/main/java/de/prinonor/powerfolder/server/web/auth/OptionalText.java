/*
 * Wraps a non-null string so that absence is a plain null reference, and toString returns the
 * wrapped text unchanged.
 */
package de.prinonor.powerfolder.server.web.auth;

public final class OptionalText {

    private final String value;

    private OptionalText(String value) {
        this.value = value;
    }
    /* null for null, otherwise a wrapper of the value */
    public static OptionalText of(String value) {
        return (value == null) ? null : new OptionalText(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
