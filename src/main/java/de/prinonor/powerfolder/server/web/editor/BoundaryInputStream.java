/*
 * Guards a multipart upload against a boundary hidden inside a file: while the parser reads the
 * body through this stream, every delimiter (a line break followed by "--" and the boundary of
 * the content type; the first one may open the body) is counted. drain reads what the parser
 * left unread and tells whether more delimiters followed, which means the parser stopped at a
 * delimiter inside a file. A body of n parts has n + 1 delimiters.
 */
package de.prinonor.powerfolder.server.web.editor;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class BoundaryInputStream extends FilterInputStream {

    private static final int DRAIN_BUFFER = 8192;

    /** The delimiter: CR LF "--" boundary; empty when the content type names no boundary. */
    private final byte[] delimiter;
    /** Length of the delimiter prefix matched so far (KMP state). */
    private int matched;
    private final int[] fallback;
    private int boundaryCount;

    /**
     * @param contentType
     *            the multipart content type with its boundary parameter.
     */
    public BoundaryInputStream(InputStream in, String contentType) {
        super(in);
        String boundary = extractBoundary(contentType);
        delimiter = boundary != null
            ? ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
        fallback = buildFallback(delimiter);
        // The body may begin with the delimiter without a preceding line break.
        if (delimiter.length > 0) {
            matched = 2;
        }
    }

    static String extractBoundary(String contentType) {
        if (contentType == null) {
            return null;
        }
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String value = p.substring("boundary=".length()).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    private static int[] buildFallback(byte[] pattern) {
        int[] f = new int[pattern.length + 1];
        int k = 0;
        for (int i = 1; i < pattern.length; i++) {
            while (k > 0 && pattern[i] != pattern[k]) {
                k = f[k];
            }
            if (pattern[i] == pattern[k]) {
                k++;
            }
            f[i + 1] = k;
        }
        return f;
    }

    private void scan(byte b) {
        if (delimiter.length == 0) {
            return;
        }
        while (matched > 0 && delimiter[matched] != b) {
            matched = fallback[matched];
        }
        if (delimiter[matched] == b) {
            matched++;
        }
        if (matched == delimiter.length) {
            boundaryCount++;
            matched = fallback[matched];
        }
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            scan((byte) b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        for (int i = 0; i < n; i++) {
            scan(b[off + i]);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        byte[] buffer = new byte[(int) Math.min(DRAIN_BUFFER, Math.max(n, 0))];
        long skipped = 0;
        while (skipped < n) {
            int r = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (r < 0) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /** @return the delimiters seen so far. */
    public int getBoundaryCount() {
        return boundaryCount;
    }

    /**
     * Reads the rest of the body.
     *
     * @return true if it held further delimiters.
     */
    public boolean drain() throws IOException {
        int before = boundaryCount;
        byte[] buffer = new byte[DRAIN_BUFFER];
        while (read(buffer, 0, buffer.length) >= 0) {
            // only counting
        }
        return boundaryCount > before;
    }
}
