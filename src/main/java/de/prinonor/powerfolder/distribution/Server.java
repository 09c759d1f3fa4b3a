/*
 * Server distribution setup. init layers defaults onto the loaded configuration in order:
 * classpath preconfig, English locale, required plugins, license service login, folder base
 * directory, network ID, one-time migrations and inline viewer defaults. A shared changed flag
 * records whether these steps altered the config, so it is saved once at the end. The save happens
 * at once, or is deferred when the controller has not started. getName and getBinaryName fall back
 * to fixed names when no controller or configured value exists.
 */
package de.prinonor.powerfolder.distribution;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.pro.loader.LicenseKeyFactory;
import de.prinonor.powerfolder.server.license.LicenseServiceClient;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;
import de.prinonor.powerfolder.util.logging.LoggingManager;
import de.prinonor.powerfolder.util.os.OSUtil;

import java.nio.file.Path;
import java.util.Set;
import java.util.logging.Level;
import java.util.prefs.Preferences;

public class Server extends AbstractDistribution {

    private static final String SERVER_CLASSNAME = "AAA";
    private static final String CLAMAV_PLUGIN_CLASSNAME =
        "de.prinonor.clamav.ClamAVPlugin";

    @Override
    public String getName() {
        // Without a controller no configuration can be read, so a fixed name is returned.
        if (getController() == null) {
            return "PowerFolder Server";
        }
        String name = ConfigurationEntry.DIST_NAME.getValue(getController());
        // A blank configured name falls back to the binary name, which itself falls back to a
        // fixed value.
        if (StringUtils.isBlank(name)) {
            if (StringUtils.isNotBlank(getBinaryName())) {
                return getBinaryName();
            }
            logWarning("Using fallback value for name (PowerFolder Server)",
                new RuntimeException());
            name = "PowerFolder Server";
        }
        return name;
    }

    public String getBinaryName() {
        if (getController() == null) {
            return "PowerFolder-Server";
        }
        String binary = ConfigurationEntry.DIST_BINARY_NAME.getValue(
            getController());
        if (StringUtils.isBlank(binary)) {
            logWarning(
                "Using fallback value for binary name (PowerFolder-Server)",
                new RuntimeException());
            binary = "PowerFolder-Server";
        }
        return binary;
    }

    public void init(Controller controller) {
        super.init(controller);

        // Preconfig is loaded before the checks below, so values it provides count as already set
        // and are not replaced by defaults.
        loadPreConfigFromClasspath(controller, false);

        // Server runs with English locale
        Preferences.userNodeForPackage(Translation.class).put("locale", "en");

        // Make sure the server plugins are installed
        String plugins = ConfigurationEntry.PLUGINS.getValue(controller);
        // A missing plugin list is treated as empty, so the first append gets no leading comma.
        if (plugins == null) {
            plugins = "";
        }
        // Each required plugin is appended, comma-separated, unless the list already contains its
        // class name; for example, an empty list becomes "AAA,de.prinonor.clamav.ClamAVPlugin". The
        // list is written back even when nothing was added.
        if (!plugins.contains(SERVER_CLASSNAME)) {
            logFine("Installing Server Plugin");
            if (plugins.length() > 0) {
                plugins = plugins + ",";
            }
            plugins = plugins + SERVER_CLASSNAME;
        }
        if (!plugins.contains(CLAMAV_PLUGIN_CLASSNAME)) {
            logFine("Installing ClamAV Cloud Malware Protect Plugin");
            if (plugins.length() > 0) {
                plugins = plugins + ",";
            }
            plugins = plugins + CLAMAV_PLUGIN_CLASSNAME;
        }
        ConfigurationEntry.PLUGINS.setValue(controller, plugins);

        // License key service login
        String licenseUsername = ConfigurationProEntry.LICENSE_SERVICE_USERNAME
            .getValue(controller);
        // Without a username no license key is set. The password is read from its stored config
        // form and decoded by LoginUtil.
        if (StringUtils.isNotBlank(licenseUsername)) {
            logFine("Using PowerFolder license key service. User: "
                + licenseUsername);
            char[] licensePassword = LoginUtil.deobfuscate(
                ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF
                    .getValue(controller));
            LicenseKeyFactory.setDefault(new LicenseServiceClient(licenseUsername, licensePassword));
        }

        // Collects whether any later step changed the config, so saving happens once at the end.
        boolean changed = false;

        Preferences pref = controller.getPreferences();
        LoggingManager.setBufferedLogging(Level.INFO);

        if (ConfigurationEntry.FOLDER_BASEDIR
                .hasValue(getController())) {
            // Folder base dir was set elsewhere
        } else {
            // no folder base has been set, do so
            if (OSUtil.isWindowsSystem()) {
                // Default on windows: inside the misc files location
                String baseDirName = Constants.FOLDERS_BASE_DIR_SUBDIR_NAME;
                if (ConfigurationEntry.DIST_FOLDERS_BASE_NAME
                        .hasValue(getController())) {
                    baseDirName = ConfigurationEntry.DIST_FOLDERS_BASE_NAME
                            .getValue(getController());
                }
                // On Windows the directory is resolved under the misc files location. It uses the
                // distribution base name if one is set, else the default subdirectory name, and is
                // stored as an absolute path.
                Path fbdPath = Controller.getMiscFilesLocation().resolve(baseDirName);
                ConfigurationEntry.FOLDER_BASEDIR.setValue(getController(),
                        fbdPath.toAbsolutePath().toString());
                changed = true;
            } else {
                // Default on other OS
                setFoldersBaseDirName(controller,
                        ConfigurationEntry.DIST_FOLDERS_BASE_NAME
                                .getValue(getController()));
            }

        }

        // A network ID is generated once; after that the stored one is kept.
        if (!ConfigurationEntry.NETWORK_ID.hasValue(getController())) {
            ConfigurationEntry.NETWORK_ID.setValue(getController(),
                    IdGenerator.makeId());
            changed = true;
        }

        // Migration of frequency value of download
        String magKey = "server.migrated.trac.2426";
        // The preference flag makes this run only once, so a frequency changed later is not reset
        // on the next start.
        if (!pref.getBoolean(magKey, false)) {
            ConfigurationEntry.DOWNLOAD_AUTO_CLEANUP_FREQUENCY.setValue(
                getController(), 1);
            changed = true;
            pref.putBoolean(magKey, true);
        }

        if (!ConfigurationEntry.LOG_LEVEL_FILE.hasValue(getController())) {
            ConfigurationEntry.LOG_LEVEL_FILE.setValue(getController(),
                Level.INFO.getName());
        }

        // Inline viewer extensions are enabled only once; the preference flag keeps later config
        // edits from being overwritten on the next start.
        if (!pref.getBoolean("inlineviewer.set.defaults", false)) {
            enableInlineViewProvider(InlineViewProvider.BROWSER);
            enableInlineViewProvider(InlineViewProvider.GALLERY);
            enableInlineViewProvider(InlineViewProvider.PLAYER);
            changed = true;
            pref.putBoolean("inlineviewer.set.defaults", true);
        }

        // With dynamic folder mounting, folder entries are removed from the config on every start,
        // except those of the maintenance folder.
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(controller)) {
            changed = removeFoldersFromConfig(controller, changed);
        }

        // Use a custom distribution name as app name and description
        String nonDefaultName = getName();
        // A name without "powerfolder" in any letter case, such as "My Sync", becomes the app name
        // and description; "PowerFolder Server" keeps the defaults.
        if (!nonDefaultName.toLowerCase().contains("powerfolder")) {
            setAppName(nonDefaultName);
            setAppDescription(nonDefaultName);
        }

        if (changed) {
            saveConfig();
        }
    }

    /**
     * Removes all configured folders from the config but preserves the entries for
     * the Server Maintenance Folder
     */
    private boolean removeFoldersFromConfig(Controller controller, boolean changed) {
        Set<String> keys;
        int count = 0;
        String mfID = ConfigurationServerEntry.MAINTENANCE_FOLDER_ID.getValue(controller);
        String preserveStr = null;
        keys = (Set<String>) (Set) controller.getConfig().keySet();
        // The first pass finds the key that holds the maintenance folder ID as its value. The
        // MAINTENANCE_FOLDER_ID entry itself is skipped because its value is that same ID.
        for (String key : keys) {
            if (ConfigurationServerEntry.MAINTENANCE_FOLDER_ID.getConfigKey().equals(key)) {
                // skip
                continue;
            }
            String value = controller.getConfig().getProperty(key);
            if (mfID!= null && value != null && mfID.equals(value)) {
                // Strips the "f." prefix and the ".id" suffix to get the folder's config name; for
                // example, "f.maint.id" gives "maint".
                preserveStr = key.substring("f.".length(), key.length() - ".id".length());
                break;
            }
        }
        keys = (Set<String>) (Set) controller.getConfig().keySet();
        // The second pass deletes every "f." key that does not contain the preserved name and
        // counts each deleted ".id" key as one folder. With f.docs.id, f.docs.dir and f.maint.id,
        // and "maint" preserved, two keys go and count is 1. Without a maintenance ID, every
        // folder key is removed.
        for (String key : keys) {
            if (!key.startsWith("f.")) {
               continue;
            }
            if (preserveStr == null || !key.contains(preserveStr)) { // configName contains folder ID?
                if (key.endsWith(".id")) {
                    count++;
                }
                controller.getConfig().remove(key);
                changed = true;
            }
        }
        if (count > 0 && isInfo()) {
            logInfo("Deconfigured " + count + " folders in config (preserved server_maintenance)");
        }
        return changed;
    }

    private void saveConfig() {
        // A started controller saves right away; otherwise the save is handed to the controller's
        // scheduler with a delay of 5000.
        if (getController().isStarted()) {
            getController().saveConfig();
        } else {
            getController().schedule(new Runnable() {
                public void run() {
                    getController().saveConfig();
                }
            }, 5000);
        }
    }

    private void enableInlineViewProvider(InlineViewProvider provider) {
        String key = provider.getConfigKey(
                InlineViewProvider.ConfigEntryType.EXTENSIONS);

        // Joins the provider's extensions with '|' and drops the trailing separator: jpg and png
        // give "jpg|png", and no extensions give an empty string. The value is put straight into
        // the config.
        StringBuilder extensions = new StringBuilder();
        for (String extension : provider.getSupportedExtensions()) {
            extensions.append(extension).append('|');
        }
        if (extensions.length() > 0)
            extensions.setLength(extensions.length() - 1);

        getController().getConfig().put(key, extensions.toString());
    }

    public boolean allowSkinChange() {
        return true;
    }

}
