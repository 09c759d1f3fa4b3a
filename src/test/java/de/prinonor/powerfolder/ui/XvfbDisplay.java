/*
 * Test helper for the desktop parts: runs a main class of the tests in a child JVM (the tests'
 * class path) on its own Xvfb display (Debian package xvfb; Xvfb picks a free display number and
 * reports it), and in that JVM waits for windows and presses their buttons the way a user would.
 */
package de.prinonor.powerfolder.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public final class XvfbDisplay {

    public static final String XVFB = "/usr/bin/Xvfb";
    private static final long TIMEOUT_SECONDS = 120;

    private XvfbDisplay() {
    }

    /** Runs mainClass with the arguments on a fresh display; answers its exit code and output. */
    public static Result run(Path dir, Class<?> mainClass, String... args) throws Exception {
        return run(dir, null, mainClass, args);
    }

    /** As run, with classPathFirst (a directory) ahead of the tests' class path, if not null. */
    public static Result run(Path dir, String classPathFirst, Class<?> mainClass, String... args)
        throws Exception
    {
        if (!Files.isExecutable(Path.of(XVFB))) {
            throw new IllegalStateException(XVFB + " missing: apt-get install xvfb");
        }
        Process xvfb = new ProcessBuilder(XVFB, "-displayfd", "1", "-nolisten", "tcp",
            "-screen", "0", "1024x768x24")
            .redirectError(dir.resolve("xvfb.log").toFile()).start();
        try {
            String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream(),
                StandardCharsets.US_ASCII)).readLine();
            if (display == null) {
                throw new IllegalStateException("Xvfb did not start: "
                    + Files.readString(dir.resolve("xvfb.log")));
            }
            List<String> command = new ArrayList<>(List.of(
                ProcessHandle.current().info().command().orElse("java"),
                "-cp", (classPathFirst == null ? "" : classPathFirst + java.io.File.pathSeparator)
                    + System.getProperty("java.class.path"),
                "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"),
                mainClass.getName()));
            command.addAll(List.of(args));
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(dir.resolve("desktop.log").toFile());
            builder.environment().put("DISPLAY", ":" + display.trim());
            Process desktop = builder.start();
            if (!desktop.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                desktop.destroyForcibly().waitFor();
            }
            return new Result(desktop.isAlive() ? -1 : desktop.exitValue(),
                Files.readString(dir.resolve("desktop.log")));
        } finally {
            xvfb.destroy();
            xvfb.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /** The exit code and output of the child JVM. */
    public record Result(int exitCode, String output) {
    }

    // In the child JVM //////////////////////////////////////////////////////

    /** Waits for a showing dialog that matches. */
    public static JDialog awaitDialog(Predicate<JDialog> match) throws Exception {
        for (int i = 0; i < 300; i++) {
            AtomicReference<JDialog> found = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog dialog && dialog.isShowing()
                        && match.test(dialog))
                    {
                        found.set(dialog);
                    }
                }
            });
            if (found.get() != null) {
                return found.get();
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("no such dialog showing");
    }

    /** Waits until the dialog is no longer showing. */
    public static void awaitClosed(JDialog dialog) throws Exception {
        for (int i = 0; i < 300 && dialog.isShowing(); i++) {
            Thread.sleep(100);
        }
        if (dialog.isShowing()) {
            throw new IllegalStateException(dialog.getTitle() + " still showing");
        }
    }

    /** The components of the type inside the container, in layout order. */
    public static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container inner) {
                found.addAll(find(inner, type));
            }
        }
        return found;
    }

    /** Presses the button with the text inside the container, on the event thread. */
    public static void press(Container container, String text) throws Exception {
        for (AbstractButton button : find(container, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                SwingUtilities.invokeLater(button::doClick);
                return;
            }
        }
        throw new IllegalStateException("no button " + text);
    }

    /** Runs the step on the event thread and waits for it. */
    public static void onEventThread(Runnable step) throws IOException {
        try {
            SwingUtilities.invokeAndWait(step);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
