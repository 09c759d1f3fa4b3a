/*
 * Stream helpers: reading an exact number of bytes or a 4-byte big-endian int (the length prefix of
 * framed messages), reading a stream to its end, and copying a file into a stream.
 */
package de.prinonor.powerfolder.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Reads exactly len bytes into buffer at offset, blocking until they have arrived.
     *
     * @throws EOFException when the stream ends first.
     */
    public static void read(InputStream in, byte[] buffer, int offset, int len) throws IOException {
        int done = 0;
        while (done < len) {
            int n = in.read(buffer, offset + done, len - done);
            if (n < 0) {
                throw new EOFException("Stream ended after " + done + " of " + len + " bytes");
            }
            done += n;
        }
    }

    /** Reads 4 bytes as a big-endian int (see Convert.convert2Int). */
    public static int readInt(InputStream in) throws IOException {
        byte[] b = new byte[4];
        read(in, b, 0, b.length);
        return Convert.convert2Int(b);
    }

    /** Reads the stream to its end; the stream is not closed. */
    public static byte[] readIntoByteArray(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /** Writes the content of the file to the stream; the stream is not closed. */
    public static void copyToStream(Path file, OutputStream out) throws IOException {
        Files.copy(file, out);
    }
}
