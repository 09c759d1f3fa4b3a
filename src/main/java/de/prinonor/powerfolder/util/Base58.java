/*
 * Base58 encoding (the alphabet without 0, O, I and l, so results are unambiguous to read and safe
 * in file and directory names). Leading zero bytes become leading '1' characters.
 */
package de.prinonor.powerfolder.util;

import java.math.BigInteger;

public final class Base58 {

    private static final char[] ALPHABET =
        "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();
    private static final BigInteger BASE = BigInteger.valueOf(ALPHABET.length);

    private Base58() {
    }

    public static String encode(byte[] data) {
        Reject.ifNull(data, "Data");
        StringBuilder sb = new StringBuilder();
        BigInteger value = new BigInteger(1, data);
        while (value.signum() > 0) {
            BigInteger[] divRem = value.divideAndRemainder(BASE);
            sb.append(ALPHABET[divRem[1].intValue()]);
            value = divRem[0];
        }
        for (int i = 0; i < data.length && data[i] == 0; i++) {
            sb.append(ALPHABET[0]);
        }
        return sb.reverse().toString();
    }
}
