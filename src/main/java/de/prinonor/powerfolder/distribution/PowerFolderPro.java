/*
 * Distribution setup for the Pro edition. init first applies the classpath preconfig and then the
 * installer settings on top of the base setup. It opens a server configuration dialog only when
 * prompting is enabled for the cloud and a UI exists.
 */
package de.prinonor.powerfolder.distribution;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.skin.Origin;
import de.prinonor.powerfolder.ui.LookAndFeelSupport;
import de.prinonor.powerfolder.ui.dialog.ConfigurationLoaderDialog;
import de.prinonor.powerfolder.util.ConfigurationLoader;

public class PowerFolderPro extends AbstractDistribution {

    public String getName() {
        return "PowerFolder Pro";
    }

    public String getBinaryName() {
        return "PowerFolder";
    }

    public void init(Controller controller) {
        super.init(controller);

        // Load preconfig
        loadPreConfigFromClasspath(getController(), null);

        // Config from installer
        ConfigurationLoader.loadAndMergeFromInstaller(controller);

        // Prompt for a server if configured to do so for the cloud
        boolean prompt = ConfigurationEntry.CONFIG_PROMPT_SERVER_IF_PF_COM
                .getValueBoolean(getController())
                && ServerClient.isPowerFolderCloud(getController());
        // The dialog needs the config flag, a cloud server connection and an enabled UI all at
        // once; otherwise init finishes without any prompt.
        if (prompt && controller.isUIEnabled()) {
            try {
                LookAndFeelSupport.setLookAndFeel(new Origin());
            } catch (Exception e) {
                // A failure to set the look and feel is only logged, so the dialog still opens
                // with whatever look is active.
                logSevere("Failed to set look and feel", e);
            }
            new ConfigurationLoaderDialog(controller).openAndWait();
        }
    }

    public boolean allowSkinChange() {
        return true;
    }

}
