/*
 * Reads four token lifetimes from a request body, each given as a whole number of hours, converts
 * each to seconds and writes it to its configuration entry. The four reads run in a fixed order,
 * and each value that parses is saved at once. So a missing or non-integer later value returns
 * BAD_REQUEST while the lifetimes before it stay saved.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenValidTimeConfig extends PFComponent implements ConfigHandler {

    public TokenValidTimeConfig(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject body) {
        int hours;
        try {
            // getInt throws JSONException when the key is absent or not numeric, and that is
            // answered with BAD_REQUEST.
            hours = body.getInt(ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS.getConfigKey());
            Math.toIntExact(TimeUnit.HOURS.toSeconds(hours));
        } catch (JSONException | ArithmeticException e) {
            logWarning("Failed to parse JSON file while saving configuration: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }
        // Hours become seconds by way of milliseconds: 24 hours gives 86,400,000 ms, and dividing
        // by 1000 gives 86,400 seconds.
        long millis = TimeUnit.HOURS.toMillis(hours);
        saveSeconds(ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS, millis / 1000);
        try {
            hours = body.getInt(ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS.getConfigKey());
            Math.toIntExact(TimeUnit.HOURS.toSeconds(hours));
        } catch (JSONException | ArithmeticException e) {
            logWarning("Failed to parse JSON file while saving configuration: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }
        millis = TimeUnit.HOURS.toMillis(hours);
        saveSeconds(ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS, millis / 1000);
        try {
            hours = body.getInt(ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS.getConfigKey());
            Math.toIntExact(TimeUnit.HOURS.toSeconds(hours));
        } catch (JSONException | ArithmeticException e) {
            logWarning("Failed to parse JSON file while saving configuration: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }
        millis = TimeUnit.HOURS.toMillis(hours);
        saveSeconds(ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS, millis / 1000);
        try {
            hours = body.getInt(ConfigurationServerEntry.SECURITY_TOKENS_WEBDAV_VALID_TIME_SECONDS.getConfigKey());
            Math.toIntExact(TimeUnit.HOURS.toSeconds(hours));
        } catch (JSONException | ArithmeticException e) {
            logWarning("Failed to parse JSON file while saving configuration: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }
        // Same conversion done directly: 24 hours gives 86,400 seconds, the same result as the
        // millisecond route above.
        long seconds = TimeUnit.HOURS.toSeconds(hours);
        saveSeconds(ConfigurationServerEntry.SECURITY_TOKENS_WEBDAV_VALID_TIME_SECONDS, seconds);
        return StatusCode.OK;
    }

    /**
     * Writes only when the decimal text of the new seconds differs from the stored string, so
     * resubmitting unchanged lifetimes leaves the configuration untouched.
     */
    private void saveSeconds(ConfigurationServerEntry entry, long seconds) {
        String storedSeconds = entry.getValue(getController());
        if (!String.valueOf(seconds).equals(storedSeconds)) {
            // Math.toIntExact throws ArithmeticException above Integer.MAX_VALUE seconds (more
            // than about 596,523 hours); apply rejects such values before calling here.
            entry.setValue(getController(), Math.toIntExact(seconds));
        }
    }

    @Override
    public JSONObject render(JSONObject body) {
        return null;
    }
}
