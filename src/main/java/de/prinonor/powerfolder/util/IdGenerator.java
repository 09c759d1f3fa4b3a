/*
 * Random ids. makeId gives 32 upper-case hex digits from a random UUID (for example
 * "25994C55C7AC48D18EE847665DBD9A82"); it serves as object id, network id, CSRF token and CSP
 * nonce, and is safe in file names and URLs. makeFileId gives a shorter lower-case id for temporary
 * file names. isFileLinkId checks the syntax of a file link id from a URL before it is looked up.
 */
package de.prinonor.powerfolder.util;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

public final class IdGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MAX_FILE_LINK_ID_LENGTH = 128;

    private IdGenerator() {
    }

    public static String makeId() {
        UUID uuid = UUID.randomUUID();
        return (hex16(uuid.getMostSignificantBits()) + hex16(uuid.getLeastSignificantBits()))
            .toUpperCase(Locale.ROOT);
    }

    /** 16 lower-case hex digits of a random long, for names of temporary files. */
    public static String makeFileId() {
        return hex16(RANDOM.nextLong());
    }

    /**
     * True for a possible file link id: 1 to 128 letters, digits, '-' or '_'. Anything else (null,
     * slashes, dots, spaces) cannot name a file link and is refused without a lookup.
     */
    public static boolean isFileLinkId(String id) {
        if (id == null || id.isEmpty() || id.length() > MAX_FILE_LINK_ID_LENGTH) {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '-' || c == '_';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static String hex16(long v) {
        String s = Long.toHexString(v);
        return "0000000000000000".substring(s.length()) + s;
    }
}
