/*
 * Restricted deserialization in both modes: a file opened with its class list (as the invoice and
 * snapshot stores open theirs) reads its data but refuses classes outside the list, nesting beyond
 * the depth limit and arrays longer than the file could hold; the stream mode refuses blacklisted
 * and unlisted classes.
 */
package de.prinonor.powerfolder.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LookAheadObjectInputStreamTest {

    @TempDir
    Path dir;

    /**
     * Only Pair is named here, yet the first test expects a HashMap, String, Long and int[] to be
     * read alongside it, so the openFile mode must let these pass besides the listed class.
     */
    private final Set<String> fileClasses = LookAheadObjectInputStream.fileClasses(
        "de.prinonor.powerfolder.util.Pair");

    @Test
    void fileReadsOnlyItsClassesWithinTheLimits() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("pair", new Pair<>("a", 1L));
        data.put("numbers", new int[] {1, 2, 3});
        // The whole map is one top-level object, so a single readObject reads the Pair and the
        // array inside it.
        try (ObjectInputStream in = LookAheadObjectInputStream.openFile(file("ok", data), fileClasses)) {
            Map<?, ?> read = (Map<?, ?>) in.readObject();
            assertEquals("a", ((Pair<?, ?>) read.get("pair")).getFirst());
            assertEquals(3, ((int[]) read.get("numbers")).length);
        }

        // The URI sits inside an Object[], so the refusal has to come from a nested class, not
        // just the top-level one.
        assertRefused(file("foreign", new Object[] {URI.create("http://example.org/")}));
        Object nested = "bottom";
        // The loop wraps the String in MAX_DEPTH + 2 arrays, two levels past the limit, so the
        // read is refused whether depth is counted from the outer array or from the String.
        for (int i = 0; i < LookAheadObjectInputStream.MAX_DEPTH + 2; i++) {
            nested = new Object[] {nested};
        }
        assertRefused(file("deep", nested));
        // A cut file that announces an array far longer than the bytes it holds.
        byte[] big = serialize(new long[1_000_000]);
        assertRefused(Files.write(dir.resolve("cut"), Arrays.copyOf(big, 4096)));
    }

    @Test
    void streamModeRefusesBlacklistedAndUnlistedClasses() throws Exception {
        // Both are serializable JDK classes. This mode has no class list, so it has to refuse them
        // by itself.
        for (Object refused : new Object[] {new URL("http://example.org/"), new File("x")}) {
            try (ObjectInputStream in = new LookAheadObjectInputStream(
                new ByteArrayInputStream(serialize(refused))))
            {
                assertThrows(InvalidClassException.class, in::readObject, refused.toString());
            }
        }
        // A Pair holding an Integer still reads in stream mode, unlike the URL and File above.
        try (ObjectInputStream in = new LookAheadObjectInputStream(
            new ByteArrayInputStream(serialize(new Pair<>("own", 2)))))
        {
            assertEquals("own", ((Pair<?, ?>) in.readObject()).getFirst());
        }
    }

    /**
     * Opening must succeed and only the first readObject may fail. The header is expected to pass,
     * with the refusal coming at the first class or array read.
     */
    private void assertRefused(Path file) throws IOException {
        try (ObjectInputStream in = LookAheadObjectInputStream.openFile(file, fileClasses)) {
            assertThrows(InvalidClassException.class, in::readObject, file.toString());
        }
    }

    private Path file(String name, Object content) throws IOException {
        return Files.write(dir.resolve(name), serialize(content));
    }

    /**
     * The ObjectOutputStream is closed before toByteArray so its buffered block data reaches the
     * byte array. Otherwise the last bytes could be missing.
     */
    private static byte[] serialize(Object content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(content);
        }
        return bytes.toByteArray();
    }
}
