/*
 * Asks a node to change its configuration: either to load the config published at a URL (a client
 * gets the profile the server assigned to it), or to set one setting to a value (a server tells
 * the other servers of the cluster about a changed setting). The flags say whether existing values
 * are overwritten (null: the receiver's default) and whether the receiver must restart to apply
 * the change.
 */
package de.prinonor.powerfolder.message;

public class ConfigurationLoadRequest extends Message {

    private static final long serialVersionUID = 100L;

    private final String configURL;
    private final String key;
    private final String value;
    private final Boolean replaceExisting;
    private final boolean restartRequired;

    /**
     * Load the config published at the URL.
     */
    public ConfigurationLoadRequest(String configURL, Boolean replaceExisting,
        boolean restartRequired)
    {
        this(configURL, null, null, replaceExisting, restartRequired);
    }

    /**
     * Set the setting of the given config key to the value.
     */
    public ConfigurationLoadRequest(String key, String value, Boolean replaceExisting,
        boolean restartRequired)
    {
        this(null, key, value, replaceExisting, restartRequired);
    }

    private ConfigurationLoadRequest(String configURL, String key, String value,
        Boolean replaceExisting, boolean restartRequired)
    {
        this.configURL = configURL;
        this.key = key;
        this.value = value;
        this.replaceExisting = replaceExisting;
        this.restartRequired = restartRequired;
    }

    /** @return the URL of the config to load, null when one setting is to be set */
    public String getConfigURL() {
        return configURL;
    }

    /** @return the config key of the setting, null when a config URL is to be loaded */
    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /** @return true to overwrite existing values, false to keep them, null for the default */
    public Boolean getReplaceExisting() {
        return replaceExisting;
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    @Override
    public String toString() {
        return "ConfigurationLoadRequest "
            + (configURL != null ? configURL : key + "=" + value);
    }
}
