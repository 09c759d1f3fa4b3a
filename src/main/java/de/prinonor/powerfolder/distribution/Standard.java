/*
 * Standard client distribution setup. init merges configuration from classpath preconfig, an
 * optional config URL, a PList and the installer. It may open a server configuration dialog using
 * the Standard skin, and it always ends by applying the configured app name, description, folder
 * base name and skin. The name getters fall back from config to fixed values, and the nested Skin
 * lays client icons over the Origin icons.
 */
package de.prinonor.powerfolder.distribution;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PreferencesEntry;
import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.skin.AbstractSkin;
import de.prinonor.powerfolder.skin.Origin;
import de.prinonor.powerfolder.ui.LookAndFeelSupport;
import de.prinonor.powerfolder.ui.dialog.ConfigurationLoaderDialog;
import de.prinonor.powerfolder.ui.util.Icons;
import de.prinonor.powerfolder.util.ConfigurationLoader;
import de.prinonor.powerfolder.util.StringUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class Standard extends AbstractDistribution {

    private static final String STANDARD_SKIN_NAME = "Standard";

    public String getName() {
        // Without a controller, both the name and the binary name are the skin name.
        if (getController() == null) {
            return STANDARD_SKIN_NAME;
        }
        String name = ConfigurationEntry.DIST_NAME.getValue(getController());
        if (StringUtils.isBlank(name)) {
            if (StringUtils.isNotBlank(getBinaryName())) {
                return getBinaryName();
            }
            logWarning("Using fallback value for name (PowerFolder)", new RuntimeException());
            name = "PowerFolder";
        }
        return name;
    }

    public String getBinaryName() {
        if (getController() == null) {
            return STANDARD_SKIN_NAME;
        }
        String binary = ConfigurationEntry.DIST_BINARY_NAME
                .getValue(getController());
        if (StringUtils.isBlank(binary)) {
            logWarning("Using fallback value for binary name (PowerFolder)",
                    new RuntimeException());
            binary = "PowerFolder";
        }
        return binary;
    }

    public String getDescription() {
        return ConfigurationEntry.DIST_DESCRIPTION.getValue(getController());
    }

    public void init(Controller controller) {
        super.init(controller);

        // Load preconfig
        loadPreConfigFromClasspath(controller, null);

        // Prompt for a server if configured to do so for the cloud
        Boolean prompt = ConfigurationEntry.CONFIG_PROMPT_SERVER_IF_PF_COM.getValueBoolean(getController())
                && ServerClient.isPowerFolderCloud(getController());

        // Read and parse config URL
        String configURLs = ConfigurationEntry.CONFIG_URL.getValue(controller);
        if (StringUtils.isNotBlank(configURLs)) {
            // When config URLs are set but loading them fails, the earlier cloud decision is
            // replaced: the dialog shows only when neither server connection URLs nor a server
            // host are configured, and is suppressed otherwise.
            if (!ConfigurationLoader.loadAndMergeConfigURL(controller)) {
                boolean hasServerConnection = ConfigurationEntry.SERVER_CONNECTION_URLS.hasNonBlankValue(getController());
                boolean isPrivateServer = ConfigurationEntry.SERVER_HOST.hasNonBlankValue(getController());
                // Explicit prompt if not previously set (configured cloud / private server)
                prompt = !hasServerConnection && !isPrivateServer;
            }
        }

        // Read from PList
        ConfigurationLoader.loadAndMergePList(controller);

        // Config from installer?
        ConfigurationLoader.loadAndMergeFromInstaller(controller);

        // Prompt for the configuration if needed
        if (prompt && controller.isUIEnabled()) {
            // These values are applied before the dialog opens and again below, so the second pass
            // picks up anything the dialog changed.
            setAppName(getName());
            setAppDescription(getDescription());
            setFoldersBaseDirName(controller, ConfigurationEntry.DIST_FOLDERS_BASE_NAME
                    .getValue(getController()));
            PreferencesEntry.SKIN_NAME.setValue(controller, STANDARD_SKIN_NAME);

            try {
                Skin standardSkin = new Skin();
                // Icons switch to the Standard skin set before the look and feel is installed. A
                // failure in either is only logged, and the dialog still opens.
                Icons.setIconProperties(standardSkin.getIconsProperties());

                LookAndFeelSupport.setLookAndFeel(standardSkin);
            } catch (Exception e) {
                logSevere("Failed to set look and feel", e);
            }
            new ConfigurationLoaderDialog(controller, configURLs).openAndWait();
        }

        // Runs on every start, with or without a prompt, so the merged config decides the final
        // app name, description, base folder name and skin.
        setAppName(getName());
        setAppDescription(getDescription());
        setFoldersBaseDirName(controller, ConfigurationEntry.DIST_FOLDERS_BASE_NAME
                .getValue(getController()));
        PreferencesEntry.SKIN_NAME.setValue(controller, STANDARD_SKIN_NAME);
    }

    /**
     * The skin is fixed to Standard, which init also enforces by writing SKIN_NAME on every start.
     */
    public boolean allowSkinChange() {
        return false;
    }


    /**
     * Standard skin using the client icons on top of the Origin icons.
     */
    public static class Skin extends AbstractSkin {

        public String getName() {
            return STANDARD_SKIN_NAME;
        }

        public String getID() {
            return STANDARD_SKIN_NAME;
        }

        @Override
        public Properties getIconsProperties() {
            // Later puts win: the current icon properties are overlaid first by Origin's file and
            // then by client/icons.properties, so client entries replace Origin entries with the
            // same key.
            Properties props = Icons.getIconProperties();
            props.putAll(Icons.loadProperties(Origin.ICON_PROPERTIES_FILENAME));
            props.putAll(Icons.loadProperties("client/icons.properties"));
            return props;
        }

        @Override
        public Path getDefaultSynthXMLPath() {
            return Paths.get("/client/synth.xml");
        }
    }

}
