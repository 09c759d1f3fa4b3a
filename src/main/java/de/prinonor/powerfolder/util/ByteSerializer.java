/*
 * Reads the payload of one framed message off a connection: after the length prefix, exactly that
 * many bytes. Frames larger than MAX_FRAME_BYTES are refused before anything is allocated, so a
 * broken or hostile length cannot exhaust memory.
 */
package de.prinonor.powerfolder.util;

import java.io.IOException;
import java.io.InputStream;

public class ByteSerializer {

    /** The largest frame accepted: 64 MiB, as for deserialized streams. */
    public static final int MAX_FRAME_BYTES = 64 * 1024 * 1024;

    /**
     * @return a new array with exactly size bytes read from the stream.
     * @throws IOException when size is negative or above MAX_FRAME_BYTES, or the stream ends first.
     */
    public byte[] read(InputStream in, int size) throws IOException {
        if (size < 0 || size > MAX_FRAME_BYTES) {
            throw new IOException("Illegal frame size " + size + " (at most " + MAX_FRAME_BYTES
                + " bytes)");
        }
        byte[] data = new byte[size];
        StreamUtils.read(in, data, 0, size);
        return data;
    }
}
