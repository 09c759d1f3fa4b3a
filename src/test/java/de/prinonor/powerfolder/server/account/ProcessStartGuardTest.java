package de.prinonor.powerfolder.server.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The process-start lockdown on Linux. The guard acts only when the server runs from its jar, and
 * its filter stays for the life of the JVM: so a JVM of its own runs it from a jar holding the
 * guard, and reports whether it could still start a process.
 */
class ProcessStartGuardTest {

    private static final String SCRIPT = "#!/bin/sh\nexec java -jar server.jar\n";

    @TempDir
    Path dir;

    /** In the JVM of its own: process starts with the setting on, then off. */
    public static void main(String[] args) throws Exception {
        Controller controller = new Controller();
        ConfigurationServerEntry.SECURITY_PROCESS_START_ENABLED.setValue(controller, true);
        ProcessStartGuard.enforce(controller);
        System.out.println("on: " + startProcess());
        ConfigurationServerEntry.SECURITY_PROCESS_START_ENABLED.setValue(controller, false);
        ProcessStartGuard.enforce(controller);
        System.out.println("off: " + startProcess());
        Thread thread = new Thread(() -> System.out.println("threads: run"));
        thread.start();
        thread.join();
    }

    private static String startProcess() throws InterruptedException {
        try {
            return "exit " + new ProcessBuilder("true").start().waitFor();
        } catch (IOException e) {
            return "refused";
        }
    }

    @Test
    void offSettingStopsProcessStartsButNotThreads() throws Exception {
        assumeTrue(ProcessStartGuard.isSupportedPlatform());
        Path jar = serverJar();
        // The start script beside the jar is checked against the release's hash
        Path script = dir.resolve("server.sh");
        Files.writeString(script, SCRIPT + "echo changed\n");
        assertNotNull(ProcessStartGuard.verifyStartScript(jar));
        Files.writeString(script, SCRIPT);
        assertNull(ProcessStartGuard.verifyStartScript(jar));

        Process jvm = new ProcessBuilder(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            jar + File.pathSeparator + System.getProperty("java.class.path"),
            ProcessStartGuardTest.class.getName())
            .redirectErrorStream(true).start();
        String output = new String(jvm.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(jvm.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, jvm.exitValue(), output);
        assertTrue(output.contains("on: exit 0"), output);
        assertTrue(output.contains("off: refused"), output);
        assertTrue(output.contains("threads: run"), output);
    }

    /** A jar with the guard's classes and the hash of the start script in its manifest. */
    private Path serverJar() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue(ProcessStartGuard.START_SCRIPT_HASH_ATTRIBUTE,
            HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(SCRIPT.getBytes(StandardCharsets.UTF_8))));
        Path classes = Paths.get(ProcessStartGuard.class.getProtectionDomain().getCodeSource()
            .getLocation().toURI());
        String pkg = ProcessStartGuard.class.getPackageName().replace('.', '/');
        Path jar = dir.resolve("server.jar");
        try (OutputStream out = Files.newOutputStream(jar);
            JarOutputStream jarOut = new JarOutputStream(out, manifest);
            DirectoryStream<Path> guardClasses = Files.newDirectoryStream(classes.resolve(pkg),
                "ProcessStartGuard*.class"))
        {
            for (Path file : guardClasses) {
                jarOut.putNextEntry(new JarEntry(pkg + "/" + file.getFileName()));
                jarOut.write(Files.readAllBytes(file));
                jarOut.closeEntry();
            }
        }
        return jar;
    }
}
