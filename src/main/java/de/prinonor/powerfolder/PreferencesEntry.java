/*
 * Settings kept per user in the Java Preferences of the controller rather than in the config file,
 * one constant per preference key. Each entry knows its key and its default and reads and writes
 * its value there.
 */
package de.prinonor.powerfolder;

import java.util.prefs.Preferences;

/**
 * Preference entries, kept in {@link Controller#getPreferences()}. An unset key yields the
 * default. Setting a value does not flush the preferences.
 */
public enum PreferencesEntry {

    SERVER_REMEMBER_PASSWORD("server.remember.password", "false", false),
    SKIN_NAME("skin.name", "Standard", true);

    private final String configKey;
    private final String defaultValue;
    private final boolean restartRequired;

    PreferencesEntry(String configKey, String defaultValue, boolean restartRequired) {
        this.configKey = configKey;
        this.defaultValue = defaultValue;
        this.restartRequired = restartRequired;
    }

    public String getConfigKey() {
        return configKey;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /** @return true if a change of this entry takes effect only after a restart. */
    public boolean isRestartRequired() {
        return restartRequired;
    }

    public String getValue(Controller controller) {
        return controller.getPreferences().get(configKey, defaultValue);
    }

    public boolean getValueBoolean(Controller controller) {
        return Boolean.parseBoolean(getValue(controller));
    }

    /** Stores the value; null removes the key. */
    public void setValue(Controller controller, String value) {
        Preferences preferences = controller.getPreferences();
        if (value == null) {
            preferences.remove(configKey);
        } else {
            preferences.put(configKey, value);
        }
    }

    public void setValue(Controller controller, boolean value) {
        setValue(controller, String.valueOf(value));
    }

    public void removeValue(Controller controller) {
        controller.getPreferences().remove(configKey);
    }
}
