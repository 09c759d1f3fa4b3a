/*
 * Settings of the storage section: the base directory new folders are created in
 * (folders.base.dir) and the section's other keys. A base directory is taken only when it is an
 * absolute path that exists as a directory or can be created, and is writable; changing it needs
 * a restart (CREATED). The default transfer mode, the ACL import and the auto replication of the
 * section go through their own handlers, every other key is saved as it is.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageHandler extends AbstractConfigSaver implements ConfigHandler {

    /** Key of the base directory in the storage section. */
    public static final String FOLDERS_BASE_DIR_KEY = "folders.base.dir";

    public StorageHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject json) {
        StatusCode status = StatusCode.OK;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            StatusCode s;
            try {
                if (FOLDERS_BASE_DIR_KEY.equals(key)
                    || ConfigurationEntry.FOLDER_BASEDIR.getConfigKey().equals(key))
                {
                    s = saveBaseDir(readValue(json, key));
                } else if (ConfigurationEntry.DEFAULT_TRANSFER_MODE.getConfigKey().equals(key)) {
                    s = new FolderScanConfigHandler(getController()).apply(json);
                } else if (ConfigurationServerEntry.ACL_IMPORT_ENABLED.getConfigKey().equals(key)) {
                    s = new AclImportConfig(getController()).apply(json);
                } else if (ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS.getConfigKey().equals(key)) {
                    s = new AutoReplicateConfigHandler(getController()).apply(json);
                } else {
                    s = saveByKey(key, readValue(json, key));
                }
            } catch (JSONException e) {
                logWarning("Storage setting " + key + " not readable: " + e.getMessage());
                s = StatusCode.BAD_REQUEST;
            }
            if (s == StatusCode.NOT_FOUND) {
                logWarning("Failed to save config entry " + key
                    + ". Reason: Config key not found.");
            } else if (s != StatusCode.OK && s != StatusCode.CREATED) {
                return s;
            } else if (s == StatusCode.CREATED) {
                status = s;
            }
        }
        return status;
    }

    private StatusCode saveBaseDir(String value) {
        if (StringUtils.isBlank(value)) {
            return StatusCode.BAD_REQUEST;
        }
        Path dir;
        try {
            dir = Paths.get(value.trim());
        } catch (InvalidPathException e) {
            logWarning("Folder base directory refused, not a path: " + value);
            return StatusCode.BAD_REQUEST;
        }
        if (!dir.isAbsolute()) {
            logWarning("Folder base directory refused, not absolute: " + dir);
            return StatusCode.BAD_REQUEST;
        }
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            logWarning("Folder base directory refused, cannot be created: " + dir + ": " + e);
            return StatusCode.BAD_REQUEST;
        }
        if (!Files.isWritable(dir)) {
            logWarning("Folder base directory refused, not writable: " + dir);
            return StatusCode.BAD_REQUEST;
        }
        boolean changed = !dir.toString().equals(getBaseDir());
        StatusCode s = saveEntry(ConfigurationEntry.FOLDER_BASEDIR, dir.toString());
        return s == StatusCode.OK && changed ? StatusCode.CREATED : s;
    }

    private String getBaseDir() {
        return ConfigurationEntry.FOLDER_BASEDIR.getValue(getController());
    }

    /** Puts the base directory under folders.base.dir. */
    @Override
    public JSONObject render(JSONObject json) {
        String baseDir = getBaseDir();
        json.put(FOLDERS_BASE_DIR_KEY, baseDir != null ? baseDir : "");
        return json;
    }
}
