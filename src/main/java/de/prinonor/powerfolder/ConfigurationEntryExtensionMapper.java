/*
 * Maps the config key names of a settings class to its fields annotated with
 * ConfigurationEntryExtension: the current name and, for renamed entries, the former name both
 * lead to the field.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.util.StringUtils;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConfigurationEntryExtensionMapper {

    /** Key name without index prefix to the field that holds its value. */
    public final Map<String, Field> fieldMapping;

    public ConfigurationEntryExtensionMapper(Class<?> settingsClass) {
        Map<String, Field> mapping = new HashMap<>();
        for (Class<?> c = settingsClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ConfigurationEntryExtension annotation =
                    field.getAnnotation(ConfigurationEntryExtension.class);
                if (annotation == null) {
                    continue;
                }
                mapping.putIfAbsent(annotation.name(), field);
                if (StringUtils.isNotBlank(annotation.oldName())) {
                    mapping.putIfAbsent(annotation.oldName(), field);
                }
            }
        }
        fieldMapping = Collections.unmodifiableMap(mapping);
    }
}
