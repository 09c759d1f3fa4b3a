/*
 * Merges configuration from outside the config file into the running config: the client profile
 * a server publishes at the CONFIG_URL setting, a macOS property list deployed by an
 * administrator and a config file left by an installer. A merged value fills a key that has none;
 * it replaces an existing value only when the source sets CONFIG_OVERWRITE_VALUES=true, or
 * "<key>.overwrite=true" for that key. The merge does not save the config.
 * File-only keys (the switch of the config API) are set by the config file of each server alone:
 * the config API never sets or shows them and shared configs do not carry them, except that a
 * shared config may switch the config API off (mergeConfigApiSwitchOff), never on.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.os.OSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class ConfigurationLoader {

    private static final Logger LOG = Logger.getLogger(ConfigurationLoader.class.getName());

    /** Suffix of the key that marks one key of a source as overwriting. */
    private static final String OVERWRITE_SUFFIX = ".overwrite";

    /** The file an installer leaves in the program's files location (next to the config). */
    private static final String INSTALLER_CONFIG_FILENAME = "installer.config";

    /** Directory of the system-wide macOS property lists, one per program: "<config name>.plist". */
    private static final String PLIST_DIR = "/Library/Preferences";

    private static final int TIMEOUT_MILLIS = 10_000;

    /** Keys that only the config file of the server itself sets. */
    private static final Set<String> FILE_ONLY_KEYS = Set.of(
        ConfigurationEntry.CONFIG_API_ENABLED.getConfigKey());

    private ConfigurationLoader() {
    }

    /**
     * @return true for a key that only the server's own config file sets: the config API does not
     *         set or show it and shared configs do not carry it.
     */
    public static boolean isFileOnly(String key) {
        return key != null && FILE_ONLY_KEYS.contains(key.trim());
    }

    /** Removes the file-only keys (and their ".overwrite" markers) from the properties. */
    public static void removeFileOnly(Properties props) {
        for (String key : FILE_ONLY_KEYS) {
            props.remove(key);
            props.remove(key + OVERWRITE_SUFFIX);
        }
    }

    /**
     * Takes a switch-off of the config API from the source into the target: when the source sets
     * CONFIG_API_ENABLED to false and the target does not already say false, the target gets
     * false. A source that switches it on, or does not set it, changes nothing.
     *
     * @return true when the target changed.
     */
    public static boolean mergeConfigApiSwitchOff(Properties source, Properties target) {
        String key = ConfigurationEntry.CONFIG_API_ENABLED.getConfigKey();
        String value = StringUtils.trim(source.getProperty(key));
        if (!Boolean.FALSE.toString().equalsIgnoreCase(value)) {
            return false;
        }
        if (Boolean.FALSE.toString().equalsIgnoreCase(StringUtils.trim(target.getProperty(key)))) {
            return false;
        }
        target.setProperty(key, Boolean.FALSE.toString());
        LOG.info("Config API switched off by a shared config");
        return true;
    }

    /**
     * Loads the config from the CONFIG_URL setting and merges it. Several URLs (comma separated)
     * are alternatives: the first that loads is merged.
     *
     * @return true when a config was loaded and merged; false when none is set or none loads.
     */
    public static boolean loadAndMergeConfigURL(Controller controller) {
        String urls = ConfigurationEntry.CONFIG_URL.getValue(controller);
        if (StringUtils.isBlank(urls)) {
            return false;
        }
        for (String url : urls.split(",")) {
            if (StringUtils.isBlank(url)) {
                continue;
            }
            try {
                Properties props = loadURL(url.trim());
                int changed = merge(props, controller);
                LOG.info("Loaded config from " + url.trim() + ": " + props.size()
                    + " entries, " + changed + " changed");
                return true;
            } catch (IOException | RuntimeException e) {
                LOG.warning("Unable to load config from " + url.trim() + ": " + e);
            }
        }
        return false;
    }

    /** Merges the settings of the macOS property list "/Library/Preferences/<config name>.plist". */
    public static void loadAndMergePList(Controller controller) {
        if (!OSUtil.isMacOS() || controller.getConfigName() == null) {
            return;
        }
        Path file = Paths.get(PLIST_DIR, controller.getConfigName() + ".plist");
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            int changed = merge(loadPList(file), controller);
            LOG.info("Merged " + file + ": " + changed + " entries changed");
        } catch (IOException | SAXException | ParserConfigurationException e) {
            LOG.warning("Unable to read " + file + ": " + e);
        }
    }

    /** Merges the config file an installer left in the program's files location, if present. */
    public static void loadAndMergeFromInstaller(Controller controller) {
        Path file = Controller.getMiscFilesLocation().resolve(INSTALLER_CONFIG_FILENAME);
        if (!Files.isRegularFile(file)) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        } catch (IOException | IllegalArgumentException e) {
            LOG.warning("Unable to read installer config " + file + ": " + e);
            return;
        }
        int changed = merge(props, controller);
        LOG.info("Merged installer config " + file + ": " + changed + " entries changed");
    }

    /**
     * Merges the source into the controller's config by the rules of this class. The markers
     * (CONFIG_OVERWRITE_VALUES and the ".overwrite" keys) steer the merge and are not copied.
     *
     * @return the number of entries that changed.
     */
    public static int merge(Properties source, Controller controller) {
        Properties config = controller.getConfig();
        String overwriteAllKey = ConfigurationEntry.CONFIG_OVERWRITE_VALUES.getConfigKey();
        boolean overwriteAll = Boolean.parseBoolean(
            StringUtils.trim(source.getProperty(overwriteAllKey)));
        int changed = 0;
        for (String key : source.stringPropertyNames()) {
            if (key.equals(overwriteAllKey) || key.endsWith(OVERWRITE_SUFFIX)) {
                continue;
            }
            if (isFileOnly(key)) {
                if (mergeConfigApiSwitchOff(source, config)) {
                    changed++;
                }
                continue;
            }
            String value = source.getProperty(key);
            boolean overwrite = overwriteAll || Boolean.parseBoolean(
                StringUtils.trim(source.getProperty(key + OVERWRITE_SUFFIX)));
            if (config.containsKey(key) && !overwrite) {
                continue;
            }
            if (!Objects.equals(config.put(key, value), value)) {
                changed++;
            }
        }
        return changed;
    }

    private static Properties loadURL(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(TIMEOUT_MILLIS);
        con.setReadTimeout(TIMEOUT_MILLIS);
        try {
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            Properties props = new Properties();
            try (InputStream in = con.getInputStream()) {
                props.load(in);
            }
            return props;
        } finally {
            con.disconnect();
        }
    }

    /**
     * Reads the top-level dict of an XML property list: string, integer and real values as text,
     * true/false as "true"/"false"; other value types are skipped. Binary lists are not read.
     */
    private static Properties loadPList(Path file)
        throws IOException, SAXException, ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(Constants.FEATURE_SECURE_PROCESSING, true);
        // The DOCTYPE line of a plist names Apple's DTD; it is neither fetched nor needed.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
            false);
        Element root = factory.newDocumentBuilder().parse(file.toFile()).getDocumentElement();
        Properties props = new Properties();
        Element dict = firstChildElement(root);
        if (dict == null || !"dict".equals(dict.getTagName())) {
            return props;
        }
        String key = null;
        for (Node n = dict.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            String tag = e.getTagName();
            if ("key".equals(tag)) {
                key = e.getTextContent().trim();
                continue;
            }
            if (key != null) {
                switch (tag) {
                    case "string", "integer", "real" -> props.setProperty(key, e.getTextContent());
                    case "true", "false" -> props.setProperty(key, tag);
                    default -> LOG.log(Level.FINE, "Skipping " + tag + " value of " + key);
                }
            }
            key = null;
        }
        return props;
    }

    private static Element firstChildElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }
}
