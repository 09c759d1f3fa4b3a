/*
 * A range of IPv4 addresses, as given in address lists of the settings: one address
 * ("10.1.2.3"), a range ("10.1.2.3-10.1.2.200") or a network in CIDR form ("10.1.0.0/16").
 * Addresses are parsed as numbers only; no host name is ever looked up.
 */
package de.prinonor.powerfolder.util.net;

import java.net.Inet4Address;
import java.text.ParseException;

public final class AddressRange {

    private final long start;
    private final long end;

    private AddressRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * @throws ParseException when the text is none of the three forms, an address part is not
     *             0-255, the prefix length is not 0-32 or a range ends before it starts.
     */
    public static AddressRange parseRange(String text) throws ParseException {
        if (text == null || text.isBlank()) {
            throw new ParseException("Empty address range", 0);
        }
        String s = text.trim();
        int slash = s.indexOf('/');
        if (slash >= 0) {
            long network = parseAddress(s.substring(0, slash), 0);
            int prefix;
            try {
                prefix = Integer.parseInt(s.substring(slash + 1));
            } catch (NumberFormatException e) {
                throw new ParseException("Invalid prefix length in " + s, slash + 1);
            }
            if (prefix < 0 || prefix > 32) {
                throw new ParseException("Prefix length not 0-32 in " + s, slash + 1);
            }
            long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
            long first = network & mask;
            return new AddressRange(first, first | (~mask & 0xFFFFFFFFL));
        }
        int dash = s.indexOf('-');
        if (dash >= 0) {
            long first = parseAddress(s.substring(0, dash), 0);
            long last = parseAddress(s.substring(dash + 1), dash + 1);
            if (last < first) {
                throw new ParseException("Range ends before it starts: " + s, dash);
            }
            return new AddressRange(first, last);
        }
        long single = parseAddress(s, 0);
        return new AddressRange(single, single);
    }

    public boolean contains(Inet4Address address) {
        if (address == null) {
            return false;
        }
        byte[] b = address.getAddress();
        long value = ((b[0] & 0xFFL) << 24) | ((b[1] & 0xFFL) << 16) | ((b[2] & 0xFFL) << 8)
            | (b[3] & 0xFFL);
        return value >= start && value <= end;
    }

    private static long parseAddress(String text, int offset) throws ParseException {
        String[] parts = text.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new ParseException("Not an IPv4 address: " + text, offset);
        }
        long value = 0;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)) {
                throw new ParseException("Not an IPv4 address: " + text, offset);
            }
            int n = Integer.parseInt(part);
            if (n > 255) {
                throw new ParseException("Address part above 255: " + text, offset);
            }
            value = (value << 8) | n;
        }
        return value;
    }

    @Override
    public String toString() {
        return format(start) + "-" + format(end);
    }

    private static String format(long v) {
        return ((v >> 24) & 0xFF) + "." + ((v >> 16) & 0xFF) + "." + ((v >> 8) & 0xFF) + "."
            + (v & 0xFF);
    }
}
