/*
 * Byte conversions shared by the wire code: the UTF-8 charset and 4-byte big-endian ints, as used
 * for the length prefix of framed messages.
 */
package de.prinonor.powerfolder.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Convert {

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private Convert() {
    }

    /** The int as 4 bytes, most significant first: 1000 gives {0, 0, 3, -24}. */
    public static byte[] convert2Bytes(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8),
            (byte) value};
    }

    /** Reads the first 4 bytes as a big-endian int; the inverse of convert2Bytes. */
    public static int convert2Int(byte[] b) {
        Reject.ifNull(b, "Bytes");
        Reject.ifTrue(b.length < 4, "Need 4 bytes, got " + b.length);
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }
}
