/*
 * The desktop client's start under Xvfb (XvfbDisplay, a child JVM on its own display), as the
 * README starts it: the client preconfig directory ahead of the classes, so the controller starts
 * Standard; its init merges that preconfig, asks for a server (none is configured, so the cloud
 * is, and a display exists) and fixes the skin to Standard over the one the user had chosen.
 */
package de.prinonor.powerfolder.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PreferencesEntry;
import de.prinonor.powerfolder.ui.XvfbDisplay;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientStartTest {

    @TempDir
    Path dir;

    @Test
    void clientStartsStandardWithItsPreconfigAndSkin() throws Exception {
        Path config = dir.resolve("client-" + System.nanoTime() + ".config");
        Files.writeString(config, "net.port=0\nfolders.base.dir="
            + dir.resolve("folders").toString().replace('\\', '/') + "\n");
        Path clientDir = Path.of(Standard.class.getProtectionDomain().getCodeSource()
            .getLocation().toURI()).resolve("client");
        XvfbDisplay.Result result = XvfbDisplay.run(dir, clientDir.toString(), OnDisplay.class,
            config.toString());
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("ASKED Connect to server\n"), result.output());
        assertTrue(result.output().contains("DISTRIBUTION " + Standard.class.getName() + "\n"),
            result.output());
        assertTrue(result.output().contains(
            "PLUGINS de.prinonor.powerfolder.pro.websocket.HttpProxyPlugin\n"), result.output());
        assertTrue(result.output().contains("NAME Folder sync client\n"), result.output());
        assertTrue(result.output().contains("SKIN Standard\n"), result.output());
    }

    /** Runs in the child JVM: the user had chosen another skin and cancels the server prompt. */
    public static final class OnDisplay {

        public static void main(String[] args) throws Exception {
            String name = Path.of(args[0]).getFileName().toString().replace(".config", "");
            Preferences preferences = Preferences.userNodeForPackage(Controller.class).node(name);
            preferences.put(PreferencesEntry.SKIN_NAME.getConfigKey(), "Origin");
            Thread user = new Thread(() -> {
                try {
                    JDialog ask = XvfbDisplay.awaitDialog(d -> true);
                    System.out.println("ASKED " + ask.getTitle());
                    XvfbDisplay.press(ask, "Cancel");
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(2);
                }
            });
            user.start();
            Controller controller = new Controller();
            controller.startConfig(args[0]);
            user.join();
            System.out.println("DISTRIBUTION " + controller.getDistribution().getClass().getName());
            System.out.println("PLUGINS " + ConfigurationEntry.PLUGINS.getValue(controller));
            System.out.println("NAME " + controller.getDistribution().getName());
            System.out.println("SKIN " + PreferencesEntry.SKIN_NAME.getValue(controller));
            preferences.removeNode();
            controller.shutdown();
            System.exit(0);
        }
    }
}
