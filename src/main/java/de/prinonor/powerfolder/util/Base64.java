/*
 * Base64 helpers on top of java.util.Base64. encodeBytes gives standard Base64 with padding and no
 * line breaks. encodeString encodes the UTF-8 bytes of a text with the URL- and filename-safe
 * alphabet (with padding), so ids encoded this way can stand in URL paths and file names. Decoding
 * ignores whitespace and line breaks and accepts both alphabets, with or without padding; input
 * that is not Base64 throws IllegalArgumentException.
 */
package de.prinonor.powerfolder.util;

import java.nio.charset.StandardCharsets;

public final class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String s) {
        Reject.ifNull(s, "Base64 text");
        String clean = s.replaceAll("\\s", "");
        boolean urlSafe = (clean.indexOf('-') >= 0 || clean.indexOf('_') >= 0)
            && clean.indexOf('+') < 0 && clean.indexOf('/') < 0;
        return urlSafe
            ? java.util.Base64.getUrlDecoder().decode(clean)
            : java.util.Base64.getDecoder().decode(clean);
    }

    public static String encodeString(String s) {
        Reject.ifNull(s, "Text");
        return java.util.Base64.getUrlEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String decodeString(String s) {
        return new String(decode(s), StandardCharsets.UTF_8);
    }
}
