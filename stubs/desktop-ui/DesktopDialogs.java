/*
 * Stand-in for two actions of the desktop client's own window, which is not part of this project:
 * the "options" button a plugin has in the preferences, and the creation of an end-to-end
 * encrypted folder. It starts the desktop client (the Standard distribution, from the client
 * preconfig ahead on the classpath) with a config in a temp dir that does not ask for a server,
 * and opens one dialog through the project's classes:
 *
 *   proxy          HttpProxyPlugin's options action: the HTTP proxy settings dialog. OK stores the
 *                  proxy in the config; the values in effect are printed when it closes.
 *   vault [NAME]   CryptomatorSupport names the new dir of the encrypted folder NAME below the
 *                  folders base, and the vault dialog waits until a vault appears there (the
 *                  Cryptomator app creates it; without the app, a warning says so and
 *                  `mkdir -p DIR && echo {} > DIR/vault.cryptomator` plays its part). The vault
 *                  dir is printed, or null when the dialog was cancelled.
 *
 * Run from the project root on a display (here: Xvfb), after
 * `mvn -q compile dependency:build-classpath -Dmdep.outputFile=cp.txt`:
 *
 *   Xvfb :5 -nolisten tcp & export DISPLAY=:5
 *   java -cp target/classes/client:target/classes:$(cat cp.txt) stubs/desktop-ui/DesktopDialogs.java proxy
 *   java -cp target/classes/client:target/classes:$(cat cp.txt) stubs/desktop-ui/DesktopDialogs.java vault "Tax 2026"
 */

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.pro.websocket.HttpProxyPlugin;
import de.prinonor.powerfolder.ui.e2ee.CryptomatorSupport;
import de.prinonor.powerfolder.ui.e2ee.CryptomatorVaultDialog;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class DesktopDialogs {

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || !List.of("proxy", "vault").contains(args[0])) {
            System.err.println("Usage: DesktopDialogs proxy | vault [FOLDER_NAME]");
            System.exit(2);
        }
        Path dir = Files.createTempDirectory("desktop-ui");
        Path config = dir.resolve("client.config");
        Files.writeString(config, "net.port=0\nconfig.prompt.server.if.pf.com=false\n"
            + "folders.base.dir=" + dir.resolve("folders").toString().replace("\\", "/") + "\n");
        Controller client = new Controller();
        client.startConfig(config.toString());
        try {
            if (args[0].equals("proxy")) {
                HttpProxyPlugin.getInstance(client).showOptionsDialog(new PreferencesDialog(client));
                for (ConfigurationEntry entry : List.of(ConfigurationEntry.HTTP_PROXY_HOST,
                    ConfigurationEntry.HTTP_PROXY_PORT, ConfigurationEntry.HTTP_PROXY_USERNAME))
                {
                    System.out.println(entry.getConfigKey() + "=" + entry.getValue(client));
                }
            } else {
                Path base = Path.of(ConfigurationEntry.FOLDER_BASEDIR.getValue(client));
                Path expected = CryptomatorSupport.newFolderDir(base,
                    args.length > 1 ? args[1] : "Encrypted");
                System.out.println("Waiting for a vault in " + expected);
                System.out.println("Vault: " + new CryptomatorVaultDialog(client, expected)
                    .waitForVault());
            }
        } finally {
            client.shutdown();
            System.out.println("Config: " + config);
        }
        System.exit(0);
    }
}
