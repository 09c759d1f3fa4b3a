/*
 * Logging settings: the level of the log file (log.level.file, shown as a choice of levels and
 * put in force at once) and whether every transfer is written to the log (log.transfers, the
 * level of the transfer loggers), and the days after which log files are deleted (a whole number).
 * Other keys of the logging section are saved as they are.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;
import de.prinonor.powerfolder.util.logging.LoggingManager;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoggingHandler extends AbstractConfigSaver implements ConfigHandler {

    /** The levels an admin may choose for the log file. */
    static final String[] LEVELS = { "SEVERE", "WARNING", "INFO", "FINE", "FINER" };
    /** Key of the transfer log switch. */
    public static final String LOG_TRANSFERS_KEY = "log.transfers";
    /** Loggers of the transfers, set to INFO while transfers are logged. */
    static final String TRANSFER_LOGGER = "de.prinonor.powerfolder.transfer";
    /** Held here so the level set on the transfer loggers is kept. */
    private static final Logger TRANSFER_LOG = Logger.getLogger(TRANSFER_LOGGER);
    private static final String SELECT = "select";

    public LoggingHandler(Controller controller) {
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
                if (ConfigurationEntry.LOG_LEVEL_FILE.getConfigKey().equals(key)) {
                    s = saveLevel(json.get(key));
                } else if (LOG_TRANSFERS_KEY.equals(key)) {
                    boolean on = Boolean.parseBoolean(readValue(json, key));
                    getController().getConfig().setProperty(LOG_TRANSFERS_KEY, String.valueOf(on));
                    applyTransferLogging();
                    s = StatusCode.OK;
                } else if (ConfigurationEntry.LOG_FILE_DELETE_DAYS.getConfigKey().equals(key)) {
                    s = saveByKey(key, String.valueOf(Integer.parseInt(readValue(json, key))));
                } else {
                    s = saveByKey(key, readValue(json, key));
                }
            } catch (JSONException | IllegalArgumentException e) {
                logWarning("Logging setting " + key + " refused: " + e.getMessage());
                return StatusCode.BAD_REQUEST;
            }
            if (s == StatusCode.CREATED) {
                status = s;
            } else if (s != StatusCode.OK && s != StatusCode.NOT_FOUND) {
                return s;
            }
        }
        return status;
    }

    /**
     * Accepts a level name or the choice object render writes; a choice of no known level is a
     * bad level name, refused as an unknown one.
     */
    private StatusCode saveLevel(Object value) {
        String name = "";
        if (value instanceof JSONObject && ((JSONObject) value).has(SELECT)) {
            JSONObject choice = ((JSONObject) value).getJSONObject(SELECT);
            for (String level : LEVELS) {
                if (choice.optBoolean(level)) {
                    name = level;
                }
            }
        } else if (value != null) {
            name = value.toString().trim().toUpperCase();
        }
        Level level = Level.parse(name);
        StatusCode s = saveEntry(ConfigurationEntry.LOG_LEVEL_FILE, level.getName());
        LoggingManager.setFileLogging(getController().getConfigName(), level);
        return s;
    }

    /** Puts the transfer loggers' level according to the log.transfers setting. */
    public void applyTransferLogging() {
        boolean on = Boolean.parseBoolean(getController().getConfig()
            .getProperty(LOG_TRANSFERS_KEY, "false"));
        TRANSFER_LOG.setLevel(on ? Level.INFO : null);
    }

    @Override
    public JSONObject render(JSONObject json) {
        String current = ConfigurationEntry.LOG_LEVEL_FILE.getValue(getController());
        JSONObject choice = new JSONObject();
        for (String level : LEVELS) {
            choice.put(level, level.equalsIgnoreCase(current));
        }
        json.put(ConfigurationEntry.LOG_LEVEL_FILE.getConfigKey(),
            new JSONObject().put(SELECT, choice));
        json.put(LOG_TRANSFERS_KEY, Boolean.parseBoolean(getController().getConfig()
            .getProperty(LOG_TRANSFERS_KEY, "false")));
        return json;
    }
}
