/*
 * The licence, conflict-notifier and transfer-monitor settings, one constant per key of the config
 * file. Shares its get/set logic with ConfigurationEntry.
 */
package de.prinonor.powerfolder;

import java.util.Map;
import java.util.Properties;

/**
 * Licence and add-on configuration entries, kept in {@link Controller#getConfig()}. A value is
 * read trimmed; an unset key yields the default. Setting a value does not save the config.
 */
public enum ConfigurationProEntry {

    CONFLICT_NOTIFIER_EXTENSION("conflict.notifier.extension", null),
    CONFLICT_NOTIFIER_TYPE("conflict.notifier.type", null),
    LICENSE_CHECK_ENABLED("license.check.enabled", "true"),
    LICENSE_EMAIL("license.email", null),
    LICENSE_KEY("license.key", null),
    LICENSE_SERVICE_PASSWORD_OBF("license.service.password.obf", null),
    LICENSE_SERVICE_URL("license.service.url", "http://127.0.0.1:8970/"),
    LICENSE_SERVICE_USERNAME("license.service.username", null),
    LICENSE_SHUTDOWN_IF_MISSING("license.shutdown.if.missing", "false"),
    MONITOR_TRANSFER_USE_CSV("monitor.transfer.use.csv", "false"),
    MONITOR_TRANSFER_USE_SQL("monitor.transfer.use.sql", "false");

    private static final Map<String, ConfigurationProEntry> BY_KEY =
        ConfigurationEntry.Values.byKey(values(), ConfigurationProEntry::getConfigKey);

    private final String configKey;
    private final String defaultValue;

    ConfigurationProEntry(String configKey, String defaultValue) {
        this.configKey = configKey;
        this.defaultValue = defaultValue;
    }

    public String getConfigKey() {
        return configKey;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getValue(Controller controller) {
        return getValue(controller.getConfig());
    }

    public String getValue(Properties config) {
        return ConfigurationEntry.Values.get(config, configKey, defaultValue);
    }

    public Boolean getValueBoolean(Controller controller) {
        return getValueBoolean(controller.getConfig());
    }

    public Boolean getValueBoolean(Properties config) {
        return ConfigurationEntry.Values.toBoolean(getValue(config), defaultValue);
    }

    public Integer getValueInt(Controller controller) {
        return ConfigurationEntry.Values.toInt(getValue(controller), defaultValue);
    }

    public Long getValueLong(Controller controller) {
        return getValueLong(controller.getConfig());
    }

    public Long getValueLong(Properties config) {
        return ConfigurationEntry.Values.toLong(getValue(config), defaultValue);
    }

    /** @return true if the key is set in the controller's config, whatever the default. */
    public boolean hasValue(Controller controller) {
        return controller.getConfig().getProperty(configKey) != null;
    }

    /** @return true if the value in effect (set or default) is not blank. */
    public boolean hasNonBlankValue(Controller controller) {
        return ConfigurationEntry.Values.isNotBlank(getValue(controller));
    }

    public void setValue(Controller controller, String value) {
        setValue(controller.getConfig(), value);
    }

    public void setValue(Controller controller, boolean value) {
        setValue(controller.getConfig(), String.valueOf(value));
    }

    public void setValue(Controller controller, int value) {
        setValue(controller.getConfig(), String.valueOf(value));
    }

    /** Sets the value in the given properties; null removes the key. */
    public void setValue(Properties config, String value) {
        ConfigurationEntry.Values.set(config, configKey, value);
    }

    public void removeValue(Controller controller) {
        removeValue(controller.getConfig());
    }

    public void removeValue(Properties config) {
        config.remove(configKey);
    }

    /** Writes the controller's value in effect (set or default) into target, unless it is null. */
    public void copy(Controller controller, Properties target) {
        ConfigurationEntry.Values.copy(getValue(controller), null, target, configKey);
    }

    /** Like copy, but skips a value equal to the default. */
    public void copyIfNotDefault(Controller controller, Properties target) {
        ConfigurationEntry.Values.copy(getValue(controller), defaultValue, target, configKey);
    }

    /** Marks the key as one whose value overwrites the receiver's own (sets key + ".overwrite"). */
    public void setOverwrite(Properties config, boolean overwrite) {
        ConfigurationEntry.Values.setOverwrite(config, configKey, overwrite);
    }

    /** @return the entry with the given config key, or null. */
    public static ConfigurationProEntry getEnum(String configKey) {
        return configKey == null ? null : BY_KEY.get(configKey);
    }

    /** true if a change of this entry takes effect only after a restart. */
    public boolean isRestartRequired() {
        return switch (this) {
            case LICENSE_KEY, LICENSE_EMAIL, LICENSE_SERVICE_USERNAME,
                LICENSE_SERVICE_URL, LICENSE_SERVICE_PASSWORD_OBF, MONITOR_TRANSFER_USE_CSV, MONITOR_TRANSFER_USE_SQL,
                CONFLICT_NOTIFIER_TYPE -> true;
            default -> false;
        };
    }
}
