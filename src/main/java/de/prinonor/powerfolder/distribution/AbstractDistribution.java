/*
 * Base of the distributions (server, desktop editions): holds the controller it was started
 * with, merges the preconfig shipped on the classpath into the config, sets the folders base
 * directory and keeps the app name and description.
 */
package de.prinonor.powerfolder.distribution;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class AbstractDistribution extends Loggable {

    /** The settings the program ships, merged into the config at start. */
    public static final String PRECONFIG_FILENAME = "Preconfig.config";

    private static final Logger LOG = Logger.getLogger(AbstractDistribution.class.getName());

    private Controller controller;
    private String appName;
    private String appDescription;

    public abstract String getName();

    public abstract String getBinaryName();

    public abstract boolean allowSkinChange();

    public void init(Controller controller) {
        this.controller = controller;
    }

    protected Controller getController() {
        return controller;
    }

    public String getAppName() {
        return appName != null ? appName : getName();
    }

    protected void setAppName(String appName) {
        this.appName = appName;
    }

    protected void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    /**
     * Merges the preconfig on the classpath into the config. Its values replace those of the
     * config only when replaceExisting is true; otherwise they fill keys that have no value.
     *
     * @return true when the config changed.
     */
    protected boolean loadPreConfigFromClasspath(Controller controller, Boolean replaceExisting) {
        Properties preConfig = readPreConfig();
        boolean changed = false;
        Properties config = controller.getConfig();
        for (String key : preConfig.stringPropertyNames()) {
            if (Boolean.TRUE.equals(replaceExisting) || !config.containsKey(key)) {
                String value = preConfig.getProperty(key);
                changed |= !value.equals(config.put(key, value));
            }
        }
        logFine("Preconfig merged: " + preConfig.size() + " entries");
        return changed;
    }

    /**
     * @return the preconfig the program ships: the first PRECONFIG_FILENAME on the classpath (a
     *         desktop client puts its own ahead of the server's), empty when none is readable.
     */
    public static Properties readPreConfig() {
        Properties preConfig = new Properties();
        try (InputStream in = AbstractDistribution.class.getClassLoader()
            .getResourceAsStream(PRECONFIG_FILENAME)) {
            if (in == null) {
                LOG.fine("No preconfig on the classpath");
                return preConfig;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                preConfig.load(reader);
            }
        } catch (IOException e) {
            LOG.warning("Unable to read preconfig: " + e);
            return new Properties();
        }
        return preConfig;
    }

    /**
     * Sets the folders base directory to the given name in the user's home directory, or the
     * default name there, unless one is set.
     */
    protected void setFoldersBaseDirName(Controller controller, String name) {
        if (ConfigurationEntry.FOLDER_BASEDIR.hasValue(controller)) {
            return;
        }
        String dirName = StringUtils.isBlank(name) ? Constants.FOLDERS_BASE_DIR_SUBDIR_NAME : name;
        ConfigurationEntry.FOLDER_BASEDIR.setValue(controller,
            Paths.get(System.getProperty("user.home")).resolve(dirName).toAbsolutePath().toString());
    }

    @Override
    public String toString() {
        return getName();
    }
}
