/*
 * The viewers and editors that open a file in the web browser instead of downloading it. Each
 * has its settings under inlineviewer.[name].[entry]: the file extensions it opens ("jpg|png")
 * and, for the online editors, the URL of the document server.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public enum InlineViewProvider {

    BROWSER(List.of("txt", "pdf", "htm", "html", "xml", "json", "csv", "md", "log"),
        ConfigEntryType.EXTENSIONS),
    GALLERY(List.of("jpg", "jpeg", "png", "gif", "bmp", "svg", "webp"),
        ConfigEntryType.EXTENSIONS),
    PLAYER(List.of("mp3", "mp4", "m4a", "m4v", "ogg", "ogv", "wav", "webm"),
        ConfigEntryType.EXTENSIONS),
    WOPI(List.of("docx", "xlsx", "pptx", "odt", "ods", "odp"),
        ConfigEntryType.EXTENSIONS, ConfigEntryType.URL),
    ONLYOFFICE(List.of("docx", "xlsx", "pptx", "odt", "ods", "odp", "doc", "xls", "ppt", "rtf"),
        ConfigEntryType.EXTENSIONS, ConfigEntryType.URL),
    MS_OFFICE(List.of("docx", "xlsx", "pptx", "doc", "xls", "ppt"),
        ConfigEntryType.EXTENSIONS, ConfigEntryType.URL),
    GOOGLE_DOCS(List.of("docx", "xlsx", "pptx", "doc", "xls", "ppt", "pdf"),
        ConfigEntryType.EXTENSIONS, ConfigEntryType.URL);

    /** The kinds of setting a provider has. */
    public enum ConfigEntryType {
        EXTENSIONS, URL
    }

    private final List<String> supportedExtensions;
    private final List<ConfigEntryType> configEntries;

    InlineViewProvider(List<String> supportedExtensions, ConfigEntryType... configEntries) {
        this.supportedExtensions = supportedExtensions;
        this.configEntries = Arrays.asList(configEntries);
    }

    public String getConfigKey(ConfigEntryType type) {
        return "inlineviewer." + name().toLowerCase() + "." + type.name().toLowerCase();
    }

    /** @return the extensions this provider can open; the setting chooses those it does open. */
    public Iterable<String> getSupportedExtensions() {
        return supportedExtensions;
    }

    public List<ConfigEntryType> getConfigEntries() {
        return configEntries;
    }

    /** @return the setting, "" when it is not set. */
    public String getConfigValue(Controller controller, ConfigEntryType type) {
        return controller.getConfig().getProperty(getConfigKey(type), "");
    }

    /** Sets the setting (a blank value removes it) and saves the config. */
    public void setConfigValue(Controller controller, ConfigEntryType type, String value) {
        if (StringUtils.isBlank(value)) {
            controller.getConfig().remove(getConfigKey(type));
        } else {
            controller.getConfig().setProperty(getConfigKey(type), value.trim());
        }
        controller.saveConfig();
    }

    /**
     * @return the settings of every provider: provider name to (setting name, e.g. "URL", to
     *         value, "" when unset), in declaration order.
     */
    public static Map<String, Map<String, String>> getConfigMap(Controller controller) {
        Map<String, Map<String, String>> map = new LinkedHashMap<>();
        for (InlineViewProvider provider : values()) {
            Map<String, String> entries = new LinkedHashMap<>();
            for (ConfigEntryType type : provider.configEntries) {
                entries.put(type.name(), provider.getConfigValue(controller, type));
            }
            map.put(provider.name(), entries);
        }
        return map;
    }

    /**
     * @return for every document type the providers that can open some of its extensions, in
     *         declaration order; an empty list for a type no provider opens.
     */
    public static Map<DocumentType, List<InlineViewProvider>> getSupportedDocTypeMap() {
        Map<DocumentType, List<InlineViewProvider>> map = new EnumMap<>(DocumentType.class);
        for (DocumentType type : DocumentType.values()) {
            List<InlineViewProvider> providers = new ArrayList<>();
            for (InlineViewProvider provider : values()) {
                for (String extension : type.getExtensions()) {
                    if (provider.supportedExtensions.contains(extension)) {
                        providers.add(provider);
                        break;
                    }
                }
            }
            map.put(type, providers);
        }
        return map;
    }

    /**
     * @return true when the extension is one of those set for this provider and, for a provider
     *         with a server, its URL is set.
     */
    public boolean handlesExtension(String extension, Controller controller) {
        if (StringUtils.isBlank(extension)) {
            return false;
        }
        if (configEntries.contains(ConfigEntryType.URL)
            && StringUtils.isBlank(getConfigValue(controller, ConfigEntryType.URL))) {
            return false;
        }
        String extensions = getConfigValue(controller, ConfigEntryType.EXTENSIONS);
        if (StringUtils.isBlank(extensions)) {
            return false;
        }
        for (String candidate : extensions.split("\\|")) {
            if (candidate.trim().equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }
}
