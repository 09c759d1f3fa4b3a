/*
 * Shared saving logic for handlers that take arbitrary key/value bodies. readValue turns any JSON
 * value into text, and saveByKey looks the key up first among server entries, then among general
 * entries. Both save paths run the same sequence: file-only guard, unchanged check, store, then a
 * status that is CREATED when the entry needs a restart. Blank values are stored as empty strings.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.auth.ConfigApiGuard;
import de.prinonor.powerfolder.util.ConfigurationLoader;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Properties;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class that saves configuration entries by their config key.
 */
abstract class AbstractConfigSaver extends PFComponent {

    /**
     * Permission name passed to the file-only guard on every check this saver makes.
     */
    private static final String ADMIN_SAVE_PERMISSION = "admin preferences save";

    AbstractConfigSaver(Controller controller) {
        super(controller);
    }

    /**
     * Booleans become true or false, and numbers go through getInt, so 3.9 is saved as 3.
     * Everything else is read as a string and trimmed, and a missing key raises JSONException.
     */
    static String readValue(@NotNull JSONObject body, @NotNull String key) throws JSONException {
        Object jsonObject = body.get(key);
        if (jsonObject instanceof Boolean) {
            return Boolean.toString(body.getBoolean(key));
        }

        if (jsonObject instanceof Number) {
            return String.valueOf(body.getInt(key));
        }

        return body.getString(key).trim();
    }

    /**
     * Server entries win when both enumerations know the key; NOT_FOUND means neither does, and
     * nothing is stored.
     */
    public StatusCode saveByKey(@NotNull String configKey, @Nullable String value) {
        ConfigurationServerEntry configurationServerEntry = ConfigurationServerEntry.getEnum(configKey);
        if (configurationServerEntry != null) {
            return saveServerEntry(configurationServerEntry, value);
        }
        ConfigurationEntry configurationEntry = ConfigurationEntry.getEnum(configKey);
        if (configurationEntry != null) {
            return saveEntry(configurationEntry, value);
        }
        return StatusCode.NOT_FOUND;
    }

    /**
     * Order matters: the file-only check comes first, so such keys are never stored through this
     * path. The unchanged check then skips the write, and any CREATED status, when nothing
     * differs.
     */
    public StatusCode saveServerEntry(@NotNull ConfigurationServerEntry entry, @Nullable String value) {
        final String curValue = entry.getValue(getController());
        StatusCode fileOnlyCode = checkFileOnly(entry.getConfigKey(), curValue, value);
        if (fileOnlyCode != null) {
            return fileOnlyCode;
        }
        if (isUnchanged(entry.getConfigKey(), entry.getDefaultValue(), curValue, entry::getValue, value)) {
            return StatusCode.OK;
        }
        storeServerEntry(entry, value);
        return entry.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
    }

    /**
     * Same sequence as saveServerEntry, applied to the general configuration enumeration.
     */
    public StatusCode saveEntry(@NotNull ConfigurationEntry entry, @Nullable String value) {
        final String curValue = entry.getValue(getController());
        StatusCode fileOnlyCode = checkFileOnly(entry.getConfigKey(), curValue, value);
        if (fileOnlyCode != null) {
            return fileOnlyCode;
        }
        if (isUnchanged(entry.getConfigKey(), entry.getDefaultValue(), curValue, entry::getValue, value)) {
            return StatusCode.OK;
        }
        storeEntry(entry, value);
        return entry.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
    }

    /**
     * Determines whether incoming {@code inputValue} is the same as effective configured {@code currentValue}.
     *
     * If the key is set in the controller's config, {@code currentValue} is compared directly. Otherwise a
     * non-blank {@code inputValue} is compared with {@code defaultValue}, and a blank {@code inputValue} is
     * compared with the value the entry yields when the key is set to an empty string.
     *
     * @param configKey          The configuration key
     * @param defaultValue       The default value of the entry
     * @param currentValue       The current value returned by this entry's {@code getValue()}
     * @param getterValueFn      A fn that returns the entry's value from the given {@code Properties}
     * @param inputValue         The incoming request value supplied by the user for {@code configKey}.
     * @return true if the {@code inputValue} is the same as effective configured {@code currentValue}.
     */
    private boolean isUnchanged(String configKey, @Nullable String defaultValue, @Nullable String currentValue, Function<Properties, String> getterValueFn, @Nullable String inputValue) {
        Properties config = getController().getConfig();
        if (config.getProperty(configKey) != null) {
            // property is set
            return currentValue != null && currentValue.equals(inputValue);
        }
        // property is not set
        if (StringUtils.isNotBlank(inputValue)) {
            // Example: with the key unset and default 30, input 30 counts as unchanged and input
            // 45 does not.
            return inputValue.equals(defaultValue);
        }
        // Blank input where the effective value is also blank is a no-op.
        if (StringUtils.isBlank(currentValue)) {
            return true;
        }
        // if we arrive here then {@code inputValue} is blank and {@code currentValue} is not blank
        Properties env = new Properties(config);
        env.setProperty(configKey, "");
        String effectiveValue = getterValueFn.apply(env);
        return currentValue.equals(effectiveValue);
    }

    /**
     * Returns {@code null} if the key is not file-only, so the caller proceeds with the normal save logic.
     * For file-only keys returns {@link StatusCode#FORBIDDEN} if the guard rejects the change, otherwise
     * {@link StatusCode#OK}.
     */
    @Nullable
    private static StatusCode checkFileOnly(String configKey, String currentValue, String inputValue) {
        // For file-only keys this method alone decides the outcome: the caller returns its code
        // and never stores the value.
        if (!ConfigurationLoader.isFileOnly(configKey)) {
            return null;
        }
        return ConfigApiGuard.checkFileOnlyUnchanged(configKey, currentValue, inputValue, ADMIN_SAVE_PERMISSION)
                ? StatusCode.FORBIDDEN
                : StatusCode.OK;
    }

    /**
     * Null and whitespace-only values are both written as an empty string, so blank input clears
     * the entry instead of storing spaces.
     */
    private void storeEntry(@NotNull ConfigurationEntry entry, @Nullable String value) {
        if (StringUtils.isBlank(value)) {
            entry.setValue(getController(), "");
        } else {
            entry.setValue(getController(), value);
        }
    }

    /**
     * Same blank handling, applied to server entries.
     */
    private void storeServerEntry(@NotNull ConfigurationServerEntry entry, @Nullable String value) {
        if (StringUtils.isBlank(value)) {
            entry.setValue(getController(), "");
        } else {
            entry.setValue(getController(), value);
        }
    }

}
