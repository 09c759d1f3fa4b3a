/*
 * What every setting of the config file does, whichever enum holds it: read its value (or the
 * default) from a controller's config or any Properties, parse it, write, remove and copy it.
 */
package de.prinonor.powerfolder;

import java.util.Properties;

public interface SettingEntry {

    String getConfigKey();

    String getDefaultValue();

    default String getValue(Controller controller) {
        return getValue(controller.getConfig());
    }

    default String getValue(Properties config) {
        return ConfigurationEntry.Values.get(config, getConfigKey(), getDefaultValue());
    }

    default Boolean getValueBoolean(Controller controller) {
        return getValueBoolean(controller.getConfig());
    }

    default Boolean getValueBoolean(Properties config) {
        return ConfigurationEntry.Values.toBoolean(getValue(config), getDefaultValue());
    }

    default Integer getValueInt(Controller controller) {
        return ConfigurationEntry.Values.toInt(getValue(controller), getDefaultValue());
    }

    default Long getValueLong(Controller controller) {
        return getValueLong(controller.getConfig());
    }

    default Long getValueLong(Properties config) {
        return ConfigurationEntry.Values.toLong(getValue(config), getDefaultValue());
    }

    /** @return true if the key is set in the controller's config, whatever the default. */
    default boolean hasValue(Controller controller) {
        return controller.getConfig().getProperty(getConfigKey()) != null;
    }

    /** @return true if the value in effect (set or default) is not blank. */
    default boolean hasNonBlankValue(Controller controller) {
        return ConfigurationEntry.Values.isNotBlank(getValue(controller));
    }

    default void setValue(Controller controller, String value) {
        setValue(controller.getConfig(), value);
    }

    default void setValue(Controller controller, boolean value) {
        setValue(controller.getConfig(), String.valueOf(value));
    }

    default void setValue(Controller controller, int value) {
        setValue(controller.getConfig(), String.valueOf(value));
    }

    /** Sets the value in the given properties; null removes the key. */
    default void setValue(Properties config, String value) {
        ConfigurationEntry.Values.set(config, getConfigKey(), value);
    }

    default void removeValue(Controller controller) {
        removeValue(controller.getConfig());
    }

    default void removeValue(Properties config) {
        config.remove(getConfigKey());
    }

    /** Writes the controller's value in effect (set or default) into target, unless it is null. */
    default void copy(Controller controller, Properties target) {
        ConfigurationEntry.Values.copy(getValue(controller), null, target, getConfigKey());
    }

    /** Like copy, but skips a value equal to the default. */
    default void copyIfNotDefault(Controller controller, Properties target) {
        ConfigurationEntry.Values.copy(getValue(controller), getDefaultValue(), target, getConfigKey());
    }

    /** Marks the key as one whose value overwrites the receiver's own (sets key + ".overwrite"). */
    default void setOverwrite(Properties config, boolean overwrite) {
        ConfigurationEntry.Values.setOverwrite(config, getConfigKey(), overwrite);
    }
}
