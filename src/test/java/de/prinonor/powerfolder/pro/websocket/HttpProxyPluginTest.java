/*
 * The HTTP proxy dialog under Xvfb (XvfbDisplay, a child JVM on its own display): the program with
 * the HTTP proxy plugin, the preferences window opens the plugin's options, the proxy dialog
 * refuses a bad port, and OK stores host, port, username and the obfuscated password in the
 * saved config.
 */
package de.prinonor.powerfolder.pro.websocket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.XvfbDisplay;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;
import de.prinonor.powerfolder.util.LoginUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpProxyPluginTest {

    @TempDir
    Path dir;

    @Test
    void proxyDialogOpensFromThePreferencesAndSaves() throws Exception {
        // The same file is the config the child program starts from and saves to, so the test
        // reads the result back from it.
        Path config = dir.resolve("desktop.config");
        Files.writeString(config, "plugins=de.prinonor.powerfolder.pro.websocket.HttpProxyPlugin\n"
            + "net.port=0\n");
        // Runs OnDisplay.main in a child JVM with the config path as args[0] and waits for it to
        // end.
        XvfbDisplay.Result result = XvfbDisplay.run(dir, OnDisplay.class, config.toString());
        // Exit code 0 only comes from the end of main; a failure in the user thread exits with 2,
        // and the child's output is shown on failure.
        assertEquals(0, result.exitCode(), result.output());

        Properties saved = new Properties();
        try (InputStream in = Files.newInputStream(config)) {
            saved.load(in);
        }
        assertEquals("proxy.example", saved.getProperty("http.proxy.host"));
        assertEquals("3128", saved.getProperty("http.proxy.port"));
        assertEquals("me", saved.getProperty("http.proxy.username"));
        assertNotEquals("secret", saved.getProperty("http.proxy.password"));
        assertArrayEquals("secret".toCharArray(),
            LoginUtil.deobfuscate(saved.getProperty("http.proxy.password")));
    }

    /** Runs in the child JVM: opens the preferences and works the dialogs like a user. */
    public static final class OnDisplay {

        /**
         * The user thread starts before the preferences open so it is already waiting for the
         * dialog; join then waits until it has closed both dialogs before shutdown.
         */
        public static void main(String[] args) throws Exception {
            Controller controller = new Controller();
            controller.startConfig(args[0]);
            Thread user = new Thread(() -> {
                try {
                    actLikeAUser();
                } catch (Exception e) {
                    // Exit code 2 ends the child at once with a code the parent test reports, with
                    // the stack trace in the captured output.
                    e.printStackTrace();
                    System.exit(2);
                }
            });
            user.start();
            PreferencesDialog preferences = new PreferencesDialog(controller);
            SwingUtilities.invokeAndWait(preferences::open);
            user.join();
            controller.shutdown();
            // System.exit ends the JVM even while Swing threads are still alive.
            System.exit(0);
        }

        private static void actLikeAUser() throws Exception {
            // Dialogs are found by title, so the titles here must match the program's window
            // titles exactly.
            JDialog preferences = XvfbDisplay.awaitDialog(d -> "Preferences".equals(d.getTitle()));
            XvfbDisplay.press(preferences, "Options...");
            JDialog proxy = XvfbDisplay.awaitDialog(d -> "HTTP proxy settings".equals(d.getTitle()));
            // The fields are used by position: host, port, username, then password; a
            // JPasswordField is a JTextField, so it comes back from the same search as the fourth.
            List<JTextField> fields = XvfbDisplay.find(proxy, JTextField.class);
            // Text is set on the event thread, where Swing components must be changed.
            XvfbDisplay.onEventThread(() -> {
                fields.get(0).setText("proxy.example");
                // 99999 lies outside 1 to 65535, so OK must be refused.
                fields.get(1).setText("99999");
                fields.get(2).setText("me");
                ((JPasswordField) fields.get(3)).setText("secret");
            });
            XvfbDisplay.press(proxy, "OK");
            // The half second gives the dialog time to handle OK before its state is checked.
            Thread.sleep(500);
            // A refused port leaves the dialog showing with a label naming the range; a closed
            // dialog or no such label means the bad port went through.
            if (!proxy.isShowing() || XvfbDisplay.find(proxy, JLabel.class).stream()
                .noneMatch(l -> l.getText().contains("1 to 65535")))
            {
                throw new IllegalStateException("a bad port was accepted");
            }
            // 3128 is inside the range, so this OK closes the dialog and saves the settings.
            XvfbDisplay.onEventThread(() -> fields.get(1).setText("3128"));
            XvfbDisplay.press(proxy, "OK");
            XvfbDisplay.awaitClosed(proxy);
            // The preferences are closed too before main shuts the program down and the parent
            // reads the saved config.
            XvfbDisplay.press(preferences, "Close");
            XvfbDisplay.awaitClosed(preferences);
        }
    }
}
