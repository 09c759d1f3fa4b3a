/*
 * The licence, conflict-notifier and transfer-monitor settings, one constant per key of the config
 * file. Its get/set logic is SettingEntry's.
 */
package de.prinonor.powerfolder;

import java.util.Map;

/**
 * Licence and add-on configuration entries, kept in {@link Controller#getConfig()}. A value is
 * read trimmed; an unset key yields the default. Setting a value does not save the config.
 */
public enum ConfigurationProEntry implements SettingEntry {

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
