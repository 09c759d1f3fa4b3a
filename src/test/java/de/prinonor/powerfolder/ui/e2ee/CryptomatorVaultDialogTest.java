/*
 * The Cryptomator vault dialog under Xvfb (XvfbDisplay, a child JVM on its own display): it puts
 * the vault name on the clipboard, tries to start the app (which this system does not have, so a
 * warning is shown and dismissed), shows the steps with the vault name and location, and closes
 * by itself once a vault appears in the expected dir, which it then answers. The child JVM plays
 * the app's part by writing the vault file.
 */
package de.prinonor.powerfolder.ui.e2ee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.XvfbDisplay;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptomatorVaultDialogTest {

    @TempDir
    Path dir;

    @Test
    void dialogWaitsForTheVaultAndAnswersItsDir() throws Exception {
        Path config = dir.resolve("desktop.config");
        Files.writeString(config, "plugins=de.prinonor.powerfolder.LicensePlugin\nnet.port=0\n");
        Path expected = CryptomatorSupport.newFolderDir(dir.resolve("folders"), "Tax 2026!");
        XvfbDisplay.Result result = XvfbDisplay.run(dir, OnDisplay.class, config.toString(),
            expected.toString());
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("CLIPBOARD " + expected.getFileName() + "\n"), result.output());
        assertTrue(result.output().contains("VAULT " + expected + "\n"), result.output());
    }

    /** A name with a capital dotted I, as in Turkish, keeps its letters around the marker. */
    @Test
    void turkishNamesLoseOnlyTheMarker() {
        assertEquals("İzmir 2026", CryptomatorSupport.displayName("İzmir 2026.e2ee"));
        assertEquals("İzmir 2026 (2)", CryptomatorSupport.displayName("İzmir 2026.e2ee (2)"));
        assertEquals("İzmir 2026", CryptomatorSupport.localDirName("İzmir 2026.e2ee"));
    }

    /** Runs in the child JVM: opens the dialog and plays the user and the vault app. */
    public static final class OnDisplay {

        public static void main(String[] args) throws Exception {
            Controller controller = new Controller();
            controller.startConfig(args[0]);
            Path expected = Path.of(args[1]);
            Thread user = new Thread(() -> {
                try {
                    JDialog warning = XvfbDisplay.awaitDialog(
                        d -> !XvfbDisplay.find(d, JOptionPane.class).isEmpty());
                    XvfbDisplay.press(warning, "OK");
                    JDialog steps = XvfbDisplay.awaitDialog(
                        d -> XvfbDisplay.find(d, JOptionPane.class).isEmpty());
                    if (XvfbDisplay.find(steps, JLabel.class).stream().noneMatch(
                        l -> l.getText().equals(expected.getParent().toString())))
                    {
                        throw new IllegalStateException("the location is not shown");
                    }
                    System.out.println("CLIPBOARD " + Toolkit.getDefaultToolkit()
                        .getSystemClipboard().getData(DataFlavor.stringFlavor));
                    // The vault app creates the vault.
                    Files.createDirectories(expected);
                    Files.writeString(expected.resolve(CryptomatorSupport.VAULT_FILE), "{}");
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(2);
                }
            });
            user.start();
            Path vault = new CryptomatorVaultDialog(controller, expected).waitForVault();
            System.out.println("VAULT " + vault);
            user.join();
            controller.shutdown();
            System.exit(0);
        }
    }
}
