/*
 * Checks ExecutablePathGuard, which splits a command line into tokens and returns a problem text
 * when an executable lies in a temp directory or in a world-writable directory, or null when it
 * finds nothing to object to. The first test covers both refusals, and its second half runs only
 * where POSIX permissions exist. The second test resolves a bare command name through a given PATH
 * string.
 */
package de.prinonor.powerfolder.server.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The login hook's executable must not lie where others could swap it. */
class ExecutablePathGuardTest {

    @Test
    void scriptInTempOrWorldWritablePlaceIsRefused() throws Exception {
        // createTempFile puts the script under the JVM's temp directory, which is the place the
        // guard has to recognise.
        Path script = Files.createTempFile("hook", ".sh");
        try {
            // The script path is the first token, and the words after it are its arguments.
            String problem = ExecutablePathGuard.findExecutableInTempDir(
                ExecutablePathGuard.tokenize(script + " login alice"));
            assertNotNull(problem);
            assertTrue(problem.contains("temp directory"), problem);
        } finally {
            Files.delete(script);
        }

        // Making a directory world-writable needs POSIX permissions; on other file systems the
        // test ends here as skipped.
        assumeTrue(FileSystems.getDefault().supportedFileAttributeViews().contains("posix"));
        Path dir = Files.createDirectories(Paths.get("target", "guard-test").toAbsolutePath());
        Path inOpenDir = dir.resolve("hook.sh");
        Files.writeString(inOpenDir, "#!/bin/sh\n");
        try {
            // Only the directory is opened to everyone, not the script, so the refusal comes from
            // the directory's mode.
            Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
            // The list of temp directories is empty here, so the world-writable directory alone
            // must trigger the refusal.
            String problem = ExecutablePathGuard.checkExecutables(List.of(inOpenDir.toString()),
                List.of(), null, true, true);
            assertTrue(problem.contains("world-writable"), problem);
        } finally {
            // The file goes first because Files.delete fails on a directory that is not empty.
            Files.delete(inOpenDir);
            Files.delete(dir);
        }
    }

    @Test
    void rootOwnedSystemCommandOnPathIsAccepted() {
        assumeTrue(FileSystems.getDefault().supportedFileAttributeViews().contains("posix"));
        assumeTrue(Files.isRegularFile(Paths.get("/bin/sh")));
        // A run of several spaces yields no empty tokens.
        assertEquals(List.of("sh", "-c", "true"), ExecutablePathGuard.tokenize("sh -c  true"));
        // The bare name "sh" is looked up in the given PATH, and a null result means no problem
        // was found.
        assertNull(ExecutablePathGuard.checkExecutables(List.of("sh", "-c", "true"),
            ExecutablePathGuard.getTempDirectories(), "/usr/bin:/bin", true, true));
    }
}
