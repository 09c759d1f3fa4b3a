/*
 * The level of access to a folder, from none to ownership. The order of the constants is the order
 * of the levels: a higher ordinal grants everything a lower one does (callers compare ordinals).
 * Each level has a translation key for showing it to users.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.util.StringUtils;

import java.util.Locale;

public enum AccessMode {
    NO_ACCESS, READ, READ_WRITE, ADMIN, OWNER;

    /**
     * @return the key of the level's name in the translations, e.g. "permissions.read_write".
     */
    public String getTranslationKey() {
        return "permissions." + name().toLowerCase(Locale.ROOT);
    }

    /**
     * Parses a level name as written in the configuration, ignoring case and surrounding blanks.
     * A blank or unknown value gives the level named by defaultValue (the setting's default), and
     * NO_ACCESS when that is not a level either.
     * Example: fromString("read_write", "READ") gives READ_WRITE, fromString("x", "READ") READ.
     */
    public static AccessMode fromString(String value, String defaultValue) {
        AccessMode mode = parse(value);
        if (mode == null) {
            mode = parse(defaultValue);
        }
        return mode != null ? mode : NO_ACCESS;
    }

    private static AccessMode parse(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
