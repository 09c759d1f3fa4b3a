/*
 * The store of the client deployment profiles (Config): one "<name>.config" file each in the
 * client_deployment directory of the maintenance folder, so they sync to the other servers with
 * that folder and clients load them by URL. Profiles are chosen for accounts by name: the name of
 * an LDAP group, an organization (or a profile that lists the organization in config.organization),
 * an IPv4 address, range or network the client connects from, or one of the fixed names "LDAP",
 * "RADIUS", "Shibboleth" and "Default". Names compare without regard to case. The files read are
 * kept (by modification time) until clearCache.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.Config;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.util.PropertiesUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.Loggable;
import de.prinonor.powerfolder.util.net.AddressRange;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigurationProvider extends Loggable {

    private static final String EXTENSION = ".config";
    private static final String LDAP_DEFAULT = "LDAP";
    private static final String RADIUS = "RADIUS";
    private static final String SHIBBOLETH = "Shibboleth";
    private static final String DEFAULT = MaintenanceFolderManager.DEFAULT_CONFIG_FILE
        .replace(EXTENSION, "");

    private final MaintenanceFolderManager maintenanceFolderManager;
    /** The profile files read so far; a file is read again when its modification time changed. */
    private final Map<Path, ReadProfile> readProfiles = new ConcurrentHashMap<>();

    public ConfigurationProvider(MaintenanceFolderManager maintenanceFolderManager) {
        Reject.ifNull(maintenanceFolderManager, "Maintenance folder manager is null");
        this.maintenanceFolderManager = maintenanceFolderManager;
    }

    /**
     * @return all profiles, empty if there is no maintenance folder.
     */
    public List<Config> getConfigs() {
        List<Config> configs = new ArrayList<>();
        Path dir = getDirectory();
        if (dir == null || !Files.isDirectory(dir)) {
            return configs;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*" + EXTENSION)) {
            for (Path file : files) {
                Config config = load(file);
                if (config != null) {
                    configs.add(config);
                }
            }
        } catch (IOException e) {
            logWarning("Unable to read client profiles in " + dir + ". " + e);
        }
        return configs;
    }

    /**
     * @param name
     *            the profile name, or its file name ("Sales" or "Sales.config").
     * @return the profile, null if there is none of that name.
     */
    public Config findConfig(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        String wanted = name.trim();
        if (wanted.toLowerCase().endsWith(EXTENSION)) {
            wanted = wanted.substring(0, wanted.length() - EXTENSION.length());
        }
        for (Config config : getConfigs()) {
            if (config.getName().equalsIgnoreCase(wanted)) {
                return config;
            }
        }
        return null;
    }

    /**
     * @return the profile whose name is an IPv4 address, range or network ("10.1.2.3",
     *         "10.1.2.3-10.1.2.200", "10.1.0.0/16") holding the address.
     */
    public Config findByAddress(Inet4Address address) {
        if (address == null) {
            return null;
        }
        for (Config config : getConfigs()) {
            try {
                if (AddressRange.parseRange(config.getName()).contains(address)) {
                    return config;
                }
            } catch (ParseException e) {
                // Not named after addresses.
            }
        }
        return null;
    }

    /**
     * @return the profile named after the LDAP group.
     */
    public Config findByGroup(String groupName) {
        return findConfig(groupName);
    }

    /**
     * @param organization
     *            OID or name of the organization.
     * @return the profile that names the organization in config.organization, or else the one
     *         named after it.
     */
    public Config findByOrganization(String organization) {
        if (StringUtils.isBlank(organization)) {
            return null;
        }
        for (Config config : getConfigs()) {
            String listed = config.get(ConfigurationEntry.CONFIG_ORGANIZATION);
            if (StringUtils.isNotBlank(listed)) {
                for (String oid : listed.split(",")) {
                    if (oid.trim().equals(organization)) {
                        return config;
                    }
                }
            }
        }
        return findConfig(organization);
    }

    /**
     * @return the profile for LDAP accounts that no group profile fits.
     */
    public Config findLdapDefaultConfig() {
        return findConfig(LDAP_DEFAULT);
    }

    public Config findRadiusConfig() {
        return findConfig(RADIUS);
    }

    public Config findShibbolethConfig() {
        return findConfig(SHIBBOLETH);
    }

    /**
     * @return the profile for everyone no other profile fits.
     */
    public Config findDefaultConfig() {
        return findConfig(DEFAULT);
    }

    /**
     * Writes the profile to its file and lets the maintenance folder pick the change up.
     */
    public void store(Config config) {
        Reject.ifNull(config, "Config is null");
        Reject.ifBlank(config.getName(), "Config name is blank");
        Path file = fileOf(config);
        try {
            Files.createDirectories(file.getParent());
            PropertiesUtil.saveConfig(file, config.getProperties(),
                "Client profile " + config.getName());
            readProfiles.remove(file);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to store client profile " + file + ". " + e,
                e);
        }
        config.setLastModified(new Date());
        scanChanged(file);
    }

    /**
     * Removes the profile file.
     */
    public void delete(Config config) {
        Reject.ifNull(config, "Config is null");
        Path file = fileOf(config);
        try {
            Files.deleteIfExists(file);
            readProfiles.remove(file);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to delete client profile " + file + ". " + e,
                e);
        }
        scanChanged(file);
    }

    /**
     * Drops the profiles read so far, so the next lookups read every file again (also one
     * rewritten within the resolution of its modification time).
     */
    public void clearCache() {
        readProfiles.clear();
    }

    // Each call gives a Config of its own (a copy of the read properties), so changes a caller
    // makes without storing them stay out of the cache.
    private Config load(Path file) {
        try {
            FileTime modified = Files.getLastModifiedTime(file);
            ReadProfile read = readProfiles.get(file);
            if (read == null || !read.modified.equals(modified)) {
                Properties properties = new Properties();
                try (InputStream in = Files.newInputStream(file)) {
                    properties.load(in);
                }
                read = new ReadProfile(modified, properties);
                readProfiles.put(file, read);
            }
            Properties copy = new Properties();
            copy.putAll(read.properties);
            String fileName = file.getFileName().toString();
            String name = fileName.substring(0, fileName.length() - EXTENSION.length());
            return new Config(name, copy, new Date(modified.toMillis()));
        } catch (IOException | IllegalArgumentException e) {
            readProfiles.remove(file);
            logWarning("Unable to read client profile " + file + ". " + e);
            return null;
        }
    }

    /** The properties of a profile file as read at its modification time. */
    private static final class ReadProfile {
        private final FileTime modified;
        private final Properties properties;

        private ReadProfile(FileTime modified, Properties properties) {
            this.modified = modified;
            this.properties = properties;
        }
    }

    private Path fileOf(Config config) {
        Path dir = getDirectory();
        if (dir == null) {
            throw new IllegalStateException("No maintenance folder for client profile "
                + config.getName());
        }
        Path file = dir.resolve(config.getName() + EXTENSION).normalize();
        Reject.ifFalse(file.getParent().equals(dir.normalize()),
            "Invalid client profile name: " + config.getName());
        return file;
    }

    private Path getDirectory() {
        Folder folder = maintenanceFolderManager.getMaintenanceFolder();
        if (folder == null) {
            return null;
        }
        return folder.getLocalBase().resolve(MaintenanceFolderManager.CLIENT_DEPLOYMENT_DIR);
    }

    private void scanChanged(Path file) {
        Folder folder = maintenanceFolderManager.getMaintenanceFolder();
        if (folder != null) {
            folder.scanChangedFile(FileInfoFactory.lookupInstance(folder.getInfo(),
                MaintenanceFolderManager.CLIENT_DEPLOYMENT_DIR + '/' + file.getFileName()));
        }
    }
}
