/*
 * The settings of one LDAP (or Active Directory) server: where it is, how to search users and
 * groups, and which attributes fill which account fields. Kept in the config file under
 * "ldap.<index>.<name>" (the names are the ConfigurationEntryExtension names of the fields); the
 * setters write through to the config the configuration belongs to, if any. The server plugin
 * holds one per index; the web pages read and write them as JSON with the same names.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.server.account.auth.LdapSearch;
import de.prinonor.powerfolder.util.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import org.json.JSONException;
import org.json.JSONObject;

public class LDAPConfiguration {

    private static final Logger LOG = Logger.getLogger(LDAPConfiguration.class.getName());

    /** Prefix of all keys of the LDAP configurations in the config file. */
    public static final String CONFIG_PREFIX = "ldap.";
    /** JSON key of the index. */
    public static final String JSON_INDEX = "ldapindex";

    private static final ConfigurationEntryExtensionMapper MAPPER =
        new ConfigurationEntryExtensionMapper(LDAPConfiguration.class);

    /** The kind of directory server, detected by {@link #populateLDAPType()}. */
    public enum LDAPType {
        ACTIVE_DIRECTORY, GENERIC
    }

    private int index;
    private final transient Properties config;

    @ConfigurationEntryExtension(name = "ldapServer")
    private String serverURL;
    @ConfigurationEntryExtension(name = "ldapType")
    private String serverType;
    @ConfigurationEntryExtension(name = "ldapSearchBase")
    private String searchBase;
    @ConfigurationEntryExtension(name = "ldapSearchUsername")
    private String searchUsername;
    /** Plain password of old configurations, replaced by passwordObf at start. */
    @ConfigurationEntryExtension(name = "ldapSearchPassword")
    private String password;
    @ConfigurationEntryExtension(name = "ldapSearchPasswordObf")
    private String passwordObf;
    /** Filter that finds one user, with the placeholder $username. */
    @ConfigurationEntryExtension(name = "ldapSearchExpression")
    private String searchExpression;
    /** Filter that finds all users to import and synchronize. */
    @ConfigurationEntryExtension(name = "ldapImportExpression")
    private String importExpression;
    /** Filter that finds the groups. */
    @ConfigurationEntryExtension(name = "ldapGroupsExpression")
    private String groupsExpression;
    /** Attribute of a user entry that lists its groups, e.g. memberOf. */
    @ConfigurationEntryExtension(name = "ldapGroupsMemberOf")
    private String groupsMemberOf;
    @ConfigurationEntryExtension(name = "ldapMappingUsername")
    private String mappingUsername;
    @ConfigurationEntryExtension(name = "ldapMappingMail")
    private String mappingMail;
    @ConfigurationEntryExtension(name = "ldapMappingGivenName")
    private String mappingGivenName;
    @ConfigurationEntryExtension(name = "ldapMappingMiddleName")
    private String mappingMiddleName;
    @ConfigurationEntryExtension(name = "ldapMappingSurname")
    private String mappingSurname;
    @ConfigurationEntryExtension(name = "ldapMappingCommonName")
    private String mappingCommonName;
    @ConfigurationEntryExtension(name = "ldapMappingDisplayName")
    private String mappingDisplayName;
    @ConfigurationEntryExtension(name = "ldapMappingTelephone")
    private String mappingTelephone;
    @ConfigurationEntryExtension(name = "ldapMappingTitle")
    private String mappingTitle;
    @ConfigurationEntryExtension(name = "ldapMappingCustom1")
    private String mappingCustom1;
    @ConfigurationEntryExtension(name = "ldapMappingCustom2")
    private String mappingCustom2;
    @ConfigurationEntryExtension(name = "ldapMappingCustom3")
    private String mappingCustom3;
    /** Attribute with the end of the account's validity. */
    @ConfigurationEntryExtension(name = "ldapMappingExpiration")
    private String mappingExpiration;
    /** Attribute with the begin of the account's validity. */
    @ConfigurationEntryExtension(name = "ldapMappingValidFrom")
    private String mappingValidFrom;
    /** Attribute with the storage quota in GB. */
    @ConfigurationEntryExtension(name = "ldapMappingQuota")
    private String mappingQuota;
    /** Levels of organizational units below the search base that become organizations. */
    @ConfigurationEntryExtension(name = "ldapSearchOrgsDepth")
    private Integer orgDepth;
    /** Match directory users to existing local accounts by e-mail too. */
    @ConfigurationEntryExtension(name = "ldapMatchEmail")
    private Boolean matchEmail;
    /** Put synchronized accounts into the local groups of their directory groups. */
    @ConfigurationEntryExtension(name = "ldapSyncGroups")
    private Boolean syncGroupsEnabled;
    /** 0: no synchronization, 1: update known accounts, 2: also import new ones. */
    @ConfigurationEntryExtension(name = "ldapSyncType")
    private Integer syncType;
    /** Hours between two synchronizations. */
    @ConfigurationEntryExtension(name = "ldapSyncTime")
    private Integer syncTime;

    /**
     * @param index
     *            the index of the configuration in the config keys
     * @param config
     *            the config the values are written to, null for a configuration that is used
     *            once and kept nowhere. Values stored there under this index are read in.
     */
    public LDAPConfiguration(int index, Properties config) {
        this.index = index;
        this.config = config;
        if (config != null) {
            String prefix = keyPrefix();
            for (Map.Entry<String, Field> entry : MAPPER.fieldMapping.entrySet()) {
                String value = config.getProperty(prefix + entry.getKey());
                if (value != null) {
                    setField(entry.getValue(), value);
                }
            }
        }
    }

    // Index and config ///////////////////////////////////////////////////////

    public int getIndex() {
        return index;
    }

    /**
     * Changes the index. Entries already in the config stay under the old index; the caller
     * removes them first ({@link #removeLDAPFromConfig()}) and writes them again.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    private String keyPrefix() {
        return CONFIG_PREFIX + index + ".";
    }

    /**
     * Removes all entries of this configuration from its config.
     */
    public void removeLDAPFromConfig() {
        if (config == null) {
            return;
        }
        String prefix = keyPrefix();
        for (Object key : new ArrayList<>(config.keySet())) {
            if (String.valueOf(key).startsWith(prefix)) {
                config.remove(key);
            }
        }
    }

    /**
     * Writes all set values of this configuration into the properties, e.g. into the config
     * shared with the other cluster nodes.
     */
    public void addConfigToProperties(Properties properties) {
        String prefix = keyPrefix();
        for (Map.Entry<String, Field> entry : names().entrySet()) {
            Object value = getField(entry.getValue());
            if (value != null) {
                properties.setProperty(prefix + entry.getKey(), String.valueOf(value));
            }
        }
    }

    private void store(String name, Object value) {
        if (config == null) {
            return;
        }
        if (value == null) {
            config.remove(keyPrefix() + name);
        } else {
            config.setProperty(keyPrefix() + name, String.valueOf(value));
        }
    }

    /** Current names only, without the former names of renamed entries. */
    private static Map<String, Field> names() {
        Map<String, Field> names = new java.util.TreeMap<>();
        for (Map.Entry<String, Field> entry : MAPPER.fieldMapping.entrySet()) {
            if (entry.getValue().getAnnotation(ConfigurationEntryExtension.class).name()
                .equals(entry.getKey()))
            {
                names.put(entry.getKey(), entry.getValue());
            }
        }
        return names;
    }

    private Object getField(Field field) {
        try {
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the field from text, converted to its type; a value that does not convert is skipped. */
    private void setField(Field field, String text) {
        try {
            if (field.getType() == Integer.class) {
                field.set(this, StringUtils.isBlank(text) ? null : Integer.valueOf(text.trim()));
            } else if (field.getType() == Boolean.class) {
                field.set(this, StringUtils.isBlank(text) ? null : Boolean.valueOf(text.trim()));
            } else {
                field.set(this, text);
            }
        } catch (NumberFormatException e) {
            LOG.warning(keyPrefix() + field.getName() + ": Not a number: " + text);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // JSON ///////////////////////////////////////////////////////////////////

    /**
     * @return the values under their config names, and the index under {@value #JSON_INDEX}.
     *         Unset text values are empty, the search password is left out.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_INDEX, index);
        for (Map.Entry<String, Field> entry : names().entrySet()) {
            Field field = entry.getValue();
            if (field.getName().equals("password")) {
                continue;
            }
            Object value = getField(field);
            json.put(entry.getKey(), value != null ? value : (field.getType() == String.class
                ? "" : JSONObject.NULL));
        }
        return json;
    }

    /**
     * Takes the values present in the JSON object (under their config names) and writes them to
     * the config. A search password given in plain text ("ldapSearchPassword") is stored
     * obfuscated.
     */
    public void populateFromJSON(JSONObject json) {
        for (Map.Entry<String, Field> entry : names().entrySet()) {
            if (!json.has(entry.getKey())) {
                continue;
            }
            Object value = json.opt(entry.getKey());
            setField(entry.getValue(), value == null || value == JSONObject.NULL
                ? null : String.valueOf(value));
        }
        if (StringUtils.isNotBlank(password)) {
            passwordObf = de.prinonor.powerfolder.util.LoginUtil.obfuscate(password.toCharArray());
            password = null;
        }
        if (config != null) {
            removeLDAPFromConfig();
            addConfigToProperties(config);
        }
    }

    // Server type ////////////////////////////////////////////////////////////

    /**
     * @return the detected kind of server, GENERIC until detected.
     */
    public LDAPType getServerType() {
        if (StringUtils.isBlank(serverType)) {
            return LDAPType.GENERIC;
        }
        try {
            return LDAPType.valueOf(serverType.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return LDAPType.GENERIC;
        }
    }

    /**
     * Asks the server's root entry whether it is an Active Directory (it announces its forest
     * functionality level there). Keeps the former type when the server cannot be reached.
     */
    public void populateLDAPType() {
        if (StringUtils.isBlank(serverURL)) {
            return;
        }
        LdapContext context = null;
        try {
            context = LdapSearch.openContext(this);
            Attributes rootDse = context.getAttributes("",
                new String[]{"forestFunctionality", "supportedCapabilities"});
            boolean activeDirectory = rootDse.get("forestFunctionality") != null;
            Attribute capabilities = rootDse.get("supportedCapabilities");
            // LDAP_CAP_ACTIVE_DIRECTORY_OID
            activeDirectory |= capabilities != null
                && capabilities.contains("1.2.840.113556.1.4.800");
            setServerType(activeDirectory ? LDAPType.ACTIVE_DIRECTORY : LDAPType.GENERIC);
        } catch (NamingException e) {
            LOG.warning(serverURL + ": Unable to detect the type of the LDAP server. " + e);
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    LOG.fine("Closing LDAP connection failed. " + e);
                }
            }
        }
    }

    public void setServerType(LDAPType type) {
        serverType = type != null ? type.name() : null;
        store("ldapType", serverType);
    }

    // Derived values /////////////////////////////////////////////////////////

    /**
     * @return true if the validity end of the accounts comes from the directory.
     */
    public boolean isExpirationMapped() {
        return StringUtils.isNotBlank(mappingExpiration);
    }

    /**
     * @return the attribute with the login name: the mapped one, else sAMAccountName on Active
     *         Directory and uid on other servers.
     */
    public String getUsernameAttribute() {
        if (StringUtils.isNotBlank(mappingUsername)) {
            return mappingUsername.trim();
        }
        return getServerType() == LDAPType.ACTIVE_DIRECTORY ? "sAMAccountName" : "uid";
    }

    /**
     * @return the attribute with the e-mail address: the mapped one, else mail.
     */
    public String getMailAttribute() {
        return StringUtils.isNotBlank(mappingMail) ? mappingMail.trim() : "mail";
    }

    /**
     * @return the filter that finds one user: the search expression, else the username
     *         attribute equal to $username.
     */
    public String getUserFilter() {
        if (StringUtils.isNotBlank(searchExpression)) {
            return searchExpression;
        }
        return "(" + getUsernameAttribute() + "=" + LdapSearch.USERNAME_PLACEHOLDER + ")";
    }

    /**
     * @return the filter that finds all users to import: the import expression, else the user
     *         filter for any name.
     */
    public String getImportFilter() {
        if (StringUtils.isNotBlank(importExpression)) {
            String filter = importExpression.trim();
            return filter.startsWith("(") ? filter : "(" + filter + ")";
        }
        String filter = getUserFilter().trim();
        filter = filter.startsWith("(") ? filter : "(" + filter + ")";
        return filter.replace(LdapSearch.USERNAME_PLACEHOLDER, "*");
    }

    /**
     * @return the attributes a user entry is read with: all user attributes and the group
     *         attribute (operational on some servers).
     */
    public String[] getUserAttributes() {
        List<String> attributes = new ArrayList<>();
        attributes.add("*");
        if (StringUtils.isNotBlank(groupsMemberOf)) {
            attributes.add(groupsMemberOf.trim());
        }
        return attributes.toArray(new String[0]);
    }

    // Getters and setters ////////////////////////////////////////////////////

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
        store("ldapServer", serverURL);
    }

    public String getSearchBase() {
        return searchBase;
    }

    public void setSearchBase(String searchBase) {
        this.searchBase = searchBase;
        store("ldapSearchBase", searchBase);
    }

    public String getSearchUsername() {
        return searchUsername;
    }

    public void setSearchUsername(String searchUsername) {
        this.searchUsername = searchUsername;
        store("ldapSearchUsername", searchUsername);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        store("ldapSearchPassword", password);
    }

    public String getPasswordObf() {
        return passwordObf;
    }

    public void setPasswordObf(String passwordObf) {
        this.passwordObf = passwordObf;
        store("ldapSearchPasswordObf", passwordObf);
    }

    public String getSearchExpression() {
        return searchExpression;
    }

    public void setSearchExpression(String searchExpression) {
        this.searchExpression = searchExpression;
        store("ldapSearchExpression", searchExpression);
    }

    public String getImportExpression() {
        return importExpression;
    }

    public void setImportExpression(String importExpression) {
        this.importExpression = importExpression;
        store("ldapImportExpression", importExpression);
    }

    public String getGroupsExpression() {
        return groupsExpression;
    }

    public void setGroupsExpression(String groupsExpression) {
        this.groupsExpression = groupsExpression;
        store("ldapGroupsExpression", groupsExpression);
    }

    public String getGroupsMemberOf() {
        return groupsMemberOf;
    }

    public void setGroupsMemberOf(String groupsMemberOf) {
        this.groupsMemberOf = groupsMemberOf;
        store("ldapGroupsMemberOf", groupsMemberOf);
    }

    public String getMappingUsername() {
        return mappingUsername;
    }

    public void setMappingUsername(String mappingUsername) {
        this.mappingUsername = mappingUsername;
        store("ldapMappingUsername", mappingUsername);
    }

    public String getMappingMail() {
        return mappingMail;
    }

    public void setMappingMail(String mappingMail) {
        this.mappingMail = mappingMail;
        store("ldapMappingMail", mappingMail);
    }

    public String getMappingGivenName() {
        return mappingGivenName;
    }

    public void setMappingGivenName(String mappingGivenName) {
        this.mappingGivenName = mappingGivenName;
        store("ldapMappingGivenName", mappingGivenName);
    }

    public String getMappingMiddleName() {
        return mappingMiddleName;
    }

    public void setMappingMiddleName(String mappingMiddleName) {
        this.mappingMiddleName = mappingMiddleName;
        store("ldapMappingMiddleName", mappingMiddleName);
    }

    public String getMappingSurname() {
        return mappingSurname;
    }

    public void setMappingSurname(String mappingSurname) {
        this.mappingSurname = mappingSurname;
        store("ldapMappingSurname", mappingSurname);
    }

    public String getMappingCommonName() {
        return mappingCommonName;
    }

    public void setMappingCommonName(String mappingCommonName) {
        this.mappingCommonName = mappingCommonName;
        store("ldapMappingCommonName", mappingCommonName);
    }

    public String getMappingDisplayName() {
        return mappingDisplayName;
    }

    public void setMappingDisplayName(String mappingDisplayName) {
        this.mappingDisplayName = mappingDisplayName;
        store("ldapMappingDisplayName", mappingDisplayName);
    }

    public String getMappingTelephone() {
        return mappingTelephone;
    }

    public void setMappingTelephone(String mappingTelephone) {
        this.mappingTelephone = mappingTelephone;
        store("ldapMappingTelephone", mappingTelephone);
    }

    public String getMappingTitle() {
        return mappingTitle;
    }

    public void setMappingTitle(String mappingTitle) {
        this.mappingTitle = mappingTitle;
        store("ldapMappingTitle", mappingTitle);
    }

    public String getMappingCustom1() {
        return mappingCustom1;
    }

    public void setMappingCustom1(String mappingCustom1) {
        this.mappingCustom1 = mappingCustom1;
        store("ldapMappingCustom1", mappingCustom1);
    }

    public String getMappingCustom2() {
        return mappingCustom2;
    }

    public void setMappingCustom2(String mappingCustom2) {
        this.mappingCustom2 = mappingCustom2;
        store("ldapMappingCustom2", mappingCustom2);
    }

    public String getMappingCustom3() {
        return mappingCustom3;
    }

    public void setMappingCustom3(String mappingCustom3) {
        this.mappingCustom3 = mappingCustom3;
        store("ldapMappingCustom3", mappingCustom3);
    }

    public String getMappingExpiration() {
        return mappingExpiration;
    }

    public void setMappingExpiration(String mappingExpiration) {
        this.mappingExpiration = mappingExpiration;
        store("ldapMappingExpiration", mappingExpiration);
    }

    public String getMappingValidFrom() {
        return mappingValidFrom;
    }

    public void setMappingValidFrom(String mappingValidFrom) {
        this.mappingValidFrom = mappingValidFrom;
        store("ldapMappingValidFrom", mappingValidFrom);
    }

    public String getMappingQuota() {
        return mappingQuota;
    }

    public void setMappingQuota(String mappingQuota) {
        this.mappingQuota = mappingQuota;
        store("ldapMappingQuota", mappingQuota);
    }

    public int getOrgDepth() {
        return orgDepth != null ? orgDepth : 0;
    }

    public void setOrgDepth(int orgDepth) {
        this.orgDepth = orgDepth;
        store("ldapSearchOrgsDepth", orgDepth);
    }

    public boolean isMatchEmail() {
        return Boolean.TRUE.equals(matchEmail);
    }

    public void setMatchEmail(boolean matchEmail) {
        this.matchEmail = matchEmail;
        store("ldapMatchEmail", matchEmail);
    }

    public boolean isSyncGroupsEnabled() {
        return Boolean.TRUE.equals(syncGroupsEnabled);
    }

    public void setSyncGroupsEnabled(boolean syncGroupsEnabled) {
        this.syncGroupsEnabled = syncGroupsEnabled;
        store("ldapSyncGroups", syncGroupsEnabled);
    }

    public int getSyncType() {
        return syncType != null ? syncType : 0;
    }

    public void setSyncType(int syncType) {
        this.syncType = syncType;
        store("ldapSyncType", syncType);
    }

    public int getSyncTime() {
        return syncTime != null ? syncTime : 0;
    }

    public void setSyncTime(int syncTime) {
        this.syncTime = syncTime;
        store("ldapSyncTime", syncTime);
    }

    @Override
    public String toString() {
        return "LDAP " + index + " (" + serverURL + ", " + searchBase + ")";
    }
}
