/*
 * Test helper: runs Debian's clamd (package clamav-daemon) as a child process with its own
 * clamd.conf: TCP on a free 127.0.0.1 port, in the foreground, with a database directory that
 * holds only the one-line signature file src/test/resources/clamav/sample.hdb (no freshclam).
 * Stream and file size limits are the 25M Debian's clamd.conf ships. start() waits until clamd
 * listens and fails if it cannot be started.
 */
package de.prinonor.clamav;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

final class ClamdProcess implements AutoCloseable {

    static final String CLAMD = "/usr/sbin/clamd";
    /** Content whose MD5 and size sample.hdb lists. */
    static final String SAMPLE_CONTENT = "Harmless sample for the clamd scan test.\n";
    /** clamd adds ".UNOFFICIAL" to the names of signatures it did not ship. */
    static final String SAMPLE_SIGNATURE = "Test.Sample.Harmless.UNOFFICIAL";
    private static final long START_TIMEOUT_MS = 120_000;

    final int port;
    private final Process process;
    private final Path log;

    private ClamdProcess(int port, Process process, Path log) {
        this.port = port;
        this.process = process;
        this.log = log;
    }

    static ClamdProcess start(Path dir) throws IOException, InterruptedException {
        if (!Files.isExecutable(Path.of(CLAMD))) {
            throw new IllegalStateException(CLAMD + " missing: apt-get install clamav-daemon");
        }
        Path db = Files.createDirectories(dir.resolve("db"));
        try (InputStream in = ClamdProcess.class.getResourceAsStream("/clamav/sample.hdb")) {
            Files.copy(in, db.resolve("sample.hdb"));
        }
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path log = dir.resolve("clamd.log");
        Path conf = dir.resolve("clamd.conf");
        Files.writeString(conf, "Foreground yes\n"
            + "TCPSocket " + port + "\n"
            + "TCPAddr 127.0.0.1\n"
            + "DatabaseDirectory " + db + "\n"
            + "TemporaryDirectory " + dir + "\n"
            + "LogFile " + log + "\n"
            + "StreamMaxLength 25M\n"
            + "MaxFileSize 25M\n");
        Process process = new ProcessBuilder(CLAMD, "-c", conf.toString())
            .redirectErrorStream(true).redirectOutput(dir.resolve("clamd.out").toFile()).start();
        ClamdProcess clamd = new ClamdProcess(port, process, log);
        long end = System.currentTimeMillis() + START_TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            if (!process.isAlive()) {
                throw new IllegalStateException("clamd exited with " + process.exitValue() + ": " + clamd.log());
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return clamd;
            } catch (IOException notYet) {
                Thread.sleep(200);
            }
        }
        clamd.close();
        throw new IllegalStateException("clamd not listening on " + port + " after " + START_TIMEOUT_MS + " ms: " + clamd.log());
    }

    String log() {
        try {
            return Files.exists(log) ? Files.readString(log) : "(no log)";
        } catch (IOException e) {
            return "(log not read: " + e + ")";
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }
}
