/*
 * Sender against a real clamd (ClamdProcess): the sample file the test's signature lists is
 * FOUND, a clean file is OK, a file as large as the plugin's default stream cap still gets a
 * verdict (the cap stays within clamd's StreamMaxLength), and PING reaches clamd.
 */
package de.prinonor.clamav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationServerEntry;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SenderClamdTest {

    /**
     * Timeout in milliseconds for each ping and send, long enough for the file at the stream cap.
     */
    private static final int TIMEOUT_MS = 60_000;

    /**
     * Static, so the one clamd started before all tests and every test share this directory.
     */
    @TempDir
    static Path dir;
    private static ClamdProcess clamd;
    /**
     * Built with a null argument; each call names host, port and timeout itself.
     */
    private final Sender sender = new Sender(null);

    @BeforeAll
    static void startClamd() throws Exception {
        clamd = ClamdProcess.start(dir);
    }

    @AfterAll
    static void stopClamd() throws Exception {
        // start may have thrown and left clamd null, and then there is nothing to close.
        if (clamd != null) {
            clamd.close();
        }
    }

    @Test
    void sampleIsFoundAndCleanFileIsOk() throws Exception {
        assertTrue(sender.ping("127.0.0.1", clamd.port, TIMEOUT_MS));

        Path sample = Files.writeString(dir.resolve("sample.txt"), ClamdProcess.SAMPLE_CONTENT);
        Result found = sender.send(sample, "127.0.0.1", clamd.port, TIMEOUT_MS);
        assertTrue(found.isValidResponse(), found.toString());
        assertTrue(found.isInfected(), found.toString());
        assertEquals(ClamdProcess.SAMPLE_SIGNATURE, found.getName());

        Path clean = Files.writeString(dir.resolve("clean.txt"), "Nothing to see here.\n");
        Result ok = sender.send(clean, "127.0.0.1", clamd.port, TIMEOUT_MS);
        assertTrue(ok.isValidResponse(), ok.toString());
        assertFalse(ok.isInfected());
        assertNull(ok.getName());
    }

    @Test
    void fileAtTheDefaultStreamCapGetsAVerdict() throws Exception {
        // Read from the configuration enum, so the test follows any change of the default.
        long cap = Long.parseLong(ConfigurationServerEntry.CLAMAV_STREAM_MAX_BYTES.getDefaultValue());
        assertTrue(cap > 0, "the default cap is a size");
        Path large = dir.resolve("large.bin");
        try (var out = Files.newOutputStream(large)) {
            // One zeroed 1 MiB block is written again and again, and the last write takes only the
            // remainder. For example, a cap of 2.5 MiB gives two full blocks and then a 512 KiB
            // write.
            byte[] block = new byte[1024 * 1024];
            for (long left = cap; left > 0; left -= block.length) {
                // The cast cannot overflow because the minimum is at most 1048576.
                out.write(block, 0, (int) Math.min(block.length, left));
            }
        }
        assertEquals(cap, Files.size(large));
        Result result = sender.send(large, "127.0.0.1", clamd.port, TIMEOUT_MS);
        // On failure the message carries clamd's log, which shows why clamd answered as it did.
        assertTrue(result.isValidResponse(), result + " / " + clamd.log());
        assertFalse(result.isInfected());
    }
}
