/*
 * Streams a file to a clamd server with the INSTREAM command and turns the zero-terminated reply
 * into a Result. A separate PING check reports whether the server can be reached. The public
 * overloads read the host, port and timeout from the controller's server configuration and hand
 * them to package-level overloads that take them explicitly. Each call opens and closes its own
 * socket, so calls share no connection state.
 */
package de.prinonor.clamav;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Sends files to a ClamAV clamd for scanning.
 *
 */
public class Sender extends Loggable {

    /**
     * Largest size of one INSTREAM chunk. Each read of up to this many bytes is sent as one
     * length-prefixed chunk.
     */
    private static final int CHUNK_SIZE = 32 * 1024;
    private static final int PING_TIMEOUT_MS = 2000;
    /**
     * Ceiling for the configured scan timeout: 900 seconds, which is 15 minutes.
     */
    static final int MAX_TIMEOUT_SECONDS = 900;

    private final Controller controller;

    public Sender(Controller controller) {
        this.controller = controller;
    }

    public Result send(Path fileToScan) throws IOException {
        int timeoutSeconds = clampTimeoutSeconds(
            ConfigurationServerEntry.CLAMAV_TIMEOUT_SECONDS.getValueInt(controller));
        // The clamped seconds keep this product between 1000 and 900000 ms, so it cannot overflow
        // an int.
        int timeoutMillis = timeoutSeconds * 1000;
        return send(
            fileToScan,
            ConfigurationServerEntry.CLAMAV_HOST.getValue(controller),
            ConfigurationServerEntry.CLAMAV_PORT.getValueInt(controller),
            timeoutMillis
        );
    }

    /**
     * Sanitizes the configured clamd timeout in seconds.
     *
     * @param seconds requested timeout in seconds
     * @return timeout between 1 and {@value #MAX_TIMEOUT_SECONDS} seconds
     */
    static int clampTimeoutSeconds(int seconds) {
        // For example, 0 or a negative value becomes 1, and 5000 becomes 900.
        return Math.min(Math.max(seconds, 1), MAX_TIMEOUT_SECONDS);
    }

    Result send(Path fileToScan, String hostname, int port, int timeoutMillis) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(hostname, port), timeoutMillis);
            // The same timeout bounds every blocking read, so a stalled clamd causes a
            // SocketTimeoutException instead of a hang.
            socket.setSoTimeout(timeoutMillis);

            try (OutputStream out = socket.getOutputStream();
                 InputStream in = socket.getInputStream();
                 InputStream fileIn = new BufferedInputStream(Files.newInputStream(fileToScan))) {

                // The z prefix selects NUL-terminated commands and replies, which readReply
                // depends on to find the end of the reply.
                out.write("zINSTREAM\0".getBytes(StandardCharsets.US_ASCII));

                byte[] buffer = new byte[CHUNK_SIZE];
                int read;
                while ((read = fileIn.read(buffer)) != -1) {
                    // A zero-byte read is skipped because a zero-length chunk would tell clamd
                    // that the stream had ended.
                    if (read == 0) {
                        continue;
                    }
                    // The chunk length is sent as a 4-byte big-endian integer, so 32768 goes out
                    // as 0, 0, 128, 0.
                    out.write((read >>> 24) & 0xFF);
                    out.write((read >>> 16) & 0xFF);
                    out.write((read >>> 8) & 0xFF);
                    out.write(read & 0xFF);
                    out.write(buffer, 0, read);
                }

                // A zero-length chunk marks the end of the data and starts the scan. An empty file
                // sends only this terminator.
                out.write(new byte[] {0, 0, 0, 0});
                out.flush();

                String reply = readReply(in);
                return new Result(reply);
            }
        }
    }

    public boolean ping() {
        return ping(
            ConfigurationServerEntry.CLAMAV_HOST.getValue(controller),
            ConfigurationServerEntry.CLAMAV_PORT.getValueInt(controller),
            PING_TIMEOUT_MS
        );
    }

    /**
     * Any failure, such as a refused connection, a timeout or an I/O error, returns false instead
     * of throwing.
     */
    boolean ping(String hostname, int port, int timeoutMillis) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(hostname, port), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);

            try (OutputStream out = socket.getOutputStream(); InputStream in = socket.getInputStream()) {
                out.write("zPING\0".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                String reply = readReply(in);
                // The reply is already trimmed by readReply, and case is ignored in the
                // comparison.
                return "PONG".equalsIgnoreCase(reply);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads bytes until a NUL or the end of the stream, so a connection that closes without a
     * terminator still returns whatever arrived. The bytes are decoded as UTF-8 and trimmed.
     */
    private String readReply(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != 0) {
            bout.write(b);
        }
        return new String(bout.toByteArray(), StandardCharsets.UTF_8).trim();
    }
}
