/*
 * Serves an admin-only HTTP API over stored Config records. doPost picks a handler from the
 * "action" parameter and selects a record by the "name" parameter; GET is routed to the same
 * place. Read actions turn a Config's Properties into JSON arrays. Folder entries live under
 * "f.<entryID>.<field>" keys, organizations under one comma-separated entry, and plain properties
 * are shown with dots replaced by underscores. Write actions change the Config's Properties in
 * place, using the static helpers setEntries and setFolderEntries, and store through the config
 * DAO only when something changed. UNDERSCORE_COPIES and SETTABLE_ENTRIES are shared by the read
 * and write paths, so the hidden keys and the writable keys stay consistent.
 */
package de.prinonor.powerfolder.server.web.api;

import static de.prinonor.powerfolder.ConfigurationEntry.CONFIG_OVERWRITE_VALUES;
import static de.prinonor.powerfolder.ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS;
import static de.prinonor.powerfolder.ConfigurationEntry.DEFAULT_TRANSFER_MODE;
import static de.prinonor.powerfolder.ConfigurationEntry.FOLDER_MAP_USER_DIRECTORIES;
import static de.prinonor.powerfolder.ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB;
import static de.prinonor.powerfolder.ConfigurationServerEntry.SECURITY_DEFAULT_PERMISSIONS;
import static de.prinonor.powerfolder.util.Format.formatDateWithTimeCanonical;
import static de.prinonor.powerfolder.util.StringUtils.isBlank;
import static de.prinonor.powerfolder.util.StringUtils.isNotBlank;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.Config;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.ChangePreferencesPermission;
import de.prinonor.powerfolder.security.ChangeTransferModePermission;
import de.prinonor.powerfolder.security.ComputersAppPermission;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderRemovePermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * API for management of configuration entries, which refer to entries in a
 * {@link Config}.
 * 
 * @see Config
 * @see ConfigurationEntry
 */
public class ConfigurationAPIServlet extends AbstractAPIServlet {
    
    /**
     * The only entries setEntries will write. Every other request parameter is ignored by
     * setProperties, so making a further entry writable means adding it here.
     */
    private static final List<ConfigurationEntry> SETTABLE_ENTRIES =
        List.of(CONFIG_OVERWRITE_VALUES);
    /**
     * Built once at class load from ConfigurationEntry.values(). getProperties hides these keys,
     * and setEntries deletes them from a config's properties on every call.
     */
    private static final Set<String> UNDERSCORE_COPIES = underscoreCopies();
    
    public ConfigurationAPIServlet(Controller controller) {
        super(controller);
    }

    /**
     * GET is handled exactly like POST, so every action, the writing ones included, can be reached
     * with either method.
     */
    @Override
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response)
            throws ServletException, IOException {

        ServletUtils.disableCaching(response);
        // This runs before any parameter is read, so every action needs admin permission,
        // including the two that do not use a named Config.
        Account account = requiredAdminPermission();

        String action = request.getParameter("action");

        // These two actions do not work on a named Config. They are dispatched before the lookup
        // and ignore the "name" parameter.
        if ("getAll".equalsIgnoreCase(action)) {
            getAll(request, response, account);
            return;
        } else if ("getDefaultConfiguration".equalsIgnoreCase(action)) {
            this.getDefaultConfiguration(request, response, account);
            return;
        }

        // getConfig returns null for a blank or unknown name. Only "store" gets past the 404 with
        // a null config, which it treats as a request to create one. Every other handler below can
        // rely on config being non-null.
        Config config = getConfig(request.getParameter("name"));
        if (config == null && !"store".equalsIgnoreCase(action)) {
            sendMessageWithStatus(request, response, t(request,
                    "api.configuration_not_found"), 404);
            return;
        }

        if ("getFolders".equalsIgnoreCase(action)) {
            getFolders(request, response, account, config);
        } else if ("getProperties".equalsIgnoreCase(action)) {
            getProperties(request, response, account, config);
        } else if ("getOrganizations".equalsIgnoreCase(action)) {
            getOrganizations(request, response, account, config);
        } else if ("setFolders".equalsIgnoreCase(action)) {
            setFolders(request, response, account, config);
        } else if ("setProperties".equalsIgnoreCase(action)) {
            setProperties(request, response, account, config);
        } else if ("setOrganizations".equalsIgnoreCase(action)) {
            setOrganizations(request, response, account, config);
        } else if ("store".equalsIgnoreCase(action)) {
            store(request, response, account, config);
        } else if ("delete".equalsIgnoreCase(action)) {
            delete(request, response, account, config);
        } else {
            // This is reached only after the name lookup succeeded. A request with both a bad name
            // and a bad action therefore gets the configuration-not-found message, not this one.
            sendMessageWithStatus(request, response, t(request,
                    "api.action_not_found"), 404);
        }
    }

    /** Returns a list of all Configs. */
    private void getAll(HttpServletRequest request, HttpServletResponse response, Account account) throws IOException {
        // Listing all configs also needs ComputersAppPermission, on top of the admin check in
        // doPost.
        requiresPermission(ComputersAppPermission.INSTANCE);
        // A JSONException anywhere in the loop aborts the whole reply with a 500, so the caller
        // never receives a partial list.
        Collection<Config> rows = getDAOProvider().getConfigurationProvider().getConfigs();
        try {
            JSONArray json = new JSONArray();
            for (Config row : rows) {
                json.put(configToJSON(row));
            }

            logAPI("ConfigurationAPI#getAll - called by [Account : %s @ %s]",
                    account.getDisplayName(), request.getRemoteAddr());
            sendResultSet(request, response, json);
        } catch (JSONException e) {
            logAPI("Cannot write configs for %s", account);
            sendMessageWithStatus(request, response, t(request,
                    "api.server_error"), 500);
        }
    }

    /** Returns a list of folder entries for {@code config}. */
    private void getFolders(HttpServletRequest request,
                            HttpServletResponse response,
                            Account account,
                            Config config)
    throws IOException {
        // The controller-wide defaults go to FolderSettings.load, so entries without their own
        // versions or transfer mode resolve to the server's current settings.
        int defaultVersions =
                    DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController());
        String defaultTransferMode =
                DEFAULT_TRANSFER_MODE.getValue(getController());
        boolean userDirectories =
                FOLDER_MAP_USER_DIRECTORIES.getValueBoolean(getController());
        Properties props = config.getProperties();

        // Each entry ID found among the "f.<entryID>.*" keys becomes one JSON object in the
        // result.
        Set<String> entryIDs = FolderSettings.loadEntryIds(props);
        try {
            JSONArray json = new JSONArray();
            for (String entryID : entryIDs) {
                JSONObject entryDetail = new JSONObject();
                FolderSettings fs = FolderSettings.load(props, entryID,
                        defaultVersions, defaultTransferMode, 
                        userDirectories, false);
                String entryName = FolderSettings.loadFolderName(props, entryID);
                // The id and excludes are read raw from the properties. When a key is absent the
                // value is null, and org.json's put with a null value leaves that key out of the
                // object.
                String folderID =
                        props.getProperty("f." + entryID + ".id");
                String excludes =
                        props.getProperty("f." + entryID + ".excludes");
                entryDetail.put("entryID", entryID);
                entryDetail.put("folderID", folderID);
                entryDetail.put("folderName", entryName);
                entryDetail.put("excludes", excludes);
                // FolderSettings.load may return null. Versions and directory are then omitted,
                // while the raw entryID, folderID, name and excludes are still returned.
                if (fs != null) {
                    entryDetail.put("versions", fs.getVersions());
                    entryDetail.put("directory", fs.getLocalBaseDirString());
                }
                json.put(entryDetail);
            }

            logAPI("ConfigurationAPI#getFolders - called by [Account : %s @ %s], Config : %s",
                    account.getDisplayName(), request.getRemoteAddr(), config);
            sendResultSet(request, response, json);
        } catch (JSONException e) {
            logAPI("Cannot write organizations for %s", config);
            sendMessageWithStatus(request, response, t(request,
                    "api.server_error"), 500);
        }
    }

    /** Returns a list of PROPERTY entries of {@code config}. Note that folder
      * and underscore-copied entries are not included. */
    private void getProperties(HttpServletRequest request,
                               HttpServletResponse response,
                               Account account,
                               Config config)
    throws IOException {

        try {
            JSONArray json = new JSONArray();

            for (Entry<Object, Object> entry
                    : config.getProperties().entrySet()) {
                String key = (String) entry.getKey();

                // Keys starting with "f." belong to the folder entries served by getFolders.
                // Underscore copies are skipped, so only the dotted form of each key is listed.
                if (key.startsWith("f.") || UNDERSCORE_COPIES.contains(key)) {
                    continue;
                }

                JSONObject property = new JSONObject();
                // Dots become underscores in the output, which is the same form setEntries reads
                // back from request parameters.
                property.put("key", key.replace(".", "_"));
                property.put("value", (String) entry.getValue());

                json.put(property);
            }

            logAPI("ConfigurationAPI#getProperties - called by [Account : %s @ %s], Config : %s",
                    account.getDisplayName(), request.getRemoteAddr(), config);
            sendResultSet(request, response, json);
        } catch (JSONException e) {
            logAPI("Cannot write organizations for %s", config);
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"), 500);
        }
    }

    /** Returns a list of organizations referred-to by {@code config}. */
    private void getOrganizations(HttpServletRequest request,
                                  HttpServletResponse response,
                                  Account account,
                                  Config config)
    throws IOException {
        // CONFIG_ORGANIZATION holds organization OIDs joined by commas, in the format
        // setOrganizations writes.
        String configOrganizationOIDs =
                config.get(ConfigurationEntry.CONFIG_ORGANIZATION);
        if (configOrganizationOIDs != null) {
            String[] oids = configOrganizationOIDs.split(",");
            try {
                JSONArray json = new JSONArray();
                for (String oid : oids) {
                    Organization org =
                            getDAOProvider().getOrganizationDAO().getById(oid);
                    // An OID with no matching organization is skipped silently, so the array can
                    // be shorter than the stored list.
                    if (org != null) {
                        json.put(OrganizationsAPIServlet.organizationToJSON(org,
                                getDAOProvider().getOrganizationDAO()));
                    }
                }

                logAPI("ConfigurationAPI#getOrganizations - called by [Account : %s @ %s], Config : %s",
                        account.getDisplayName(), request.getRemoteAddr(),
                        config);
                sendResultSet(request, response, json);
            } catch (JSONException e) {
                logAPI("Cannot write organizations for %s", config);
                sendMessageWithStatus(request, response, t(request,
                        "api.server_error"), 500);
            }
        } else {
            // A config with no organization entry gets 204 with an empty body, not an empty JSON
            // array.
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            response.flushBuffer();
        }
    }

    /** Returns the default values of all ConfigurationEntries, optionally
      * filtered by the {@code query} parameter. */
    private void getDefaultConfiguration(HttpServletRequest request,
                                         HttpServletResponse response,
                                         Account account)
    throws IOException {
        String query = request.getParameter("query");
        try {
            JSONArray json = new JSONArray();
            for (ConfigurationEntry ce : ConfigurationEntry.values()) {
                // A null query matches every entry. Otherwise the test is a case-sensitive
                // substring match on the dotted key, made before the underscore conversion, so a
                // query must use dots to match across a separator.
                if (null == query || ce.getConfigKey().contains(query)) {
                    JSONObject line = new JSONObject();
                    line.put("key", ce.getConfigKey().replace('.', '_'));
                    line.put("value", ce.getDefaultValue());
                    json.put(line);
                }
            }
            logAPI("ConfigurationAPI#getDefaultConfiguration - called by [Account : %s @ %s]",
                    account.getDisplayName(), request.getRemoteAddr());
            sendResultSet(request, response, json);
        } catch (JSONException e) {
            logAPI("Cannot write default config");
            sendMessageWithStatus(request, response, t(request,
                    "api.server_error"), 500);
        }
    }

    /** Makes changes to {@code config}'s properties. Only the settable
      * entries are taken from the parameters. */
    private void setProperties(HttpServletRequest request,
                               HttpServletResponse response,
                               Account account,
                               Config config)
    throws IOException {
        logAPI("ConfigurationAPI#setProperties - called by [Account: %s @ %s] Config : %s",
                account.getDisplayName(), request.getRemoteAddr(), config);

        // setEntries edits the config's Properties in place. The config is stored only when it
        // reports a change; otherwise the edited object is simply dropped.
        boolean changed = setEntries(config.getProperties(),
                request.getParameterMap());
        if (changed) {
            getDAOProvider().getConfigurationProvider().store(config);
            sendMessageWithStatus(request, response, t(request,
                    "api.data_updated"), 200);
        } else {
            sendMessageWithStatus(request, response, t(request,
                    "api.data_unchanged"), 200);
        }
    }

    /** Gathers the keys of all ConfigurationEntries with '.' replaced by
      * '_', except those that are themselves a key of some entry. */
    private static Set<String> underscoreCopies() {
        // ds collects the real keys and ud their underscore forms.
        Set<String> ds = new HashSet<>();
        Set<String> ud = new HashSet<>();
        for (ConfigurationEntry ce : ConfigurationEntry.values()) {
            ds.add(ce.getConfigKey());
            ud.add(ce.getConfigKey().replace('.', '_'));
        }
        // Removing the real keys means that when an underscore form is itself some entry's key, it
        // is treated neither as a copy to hide nor as one to delete.
        ud.removeAll(ds);
        return Collections.unmodifiableSet(ud);
    }

    /** Makes changes to {@code props} as requested by {@code params}. */
    static boolean setEntries(Properties props,
                              Map<String, String[]> params) {
        // All underscore copies are deleted first. A config that held any copy therefore counts as
        // changed and is stored again, even if no settable parameter was sent.
        boolean changed = props.keySet().removeAll(UNDERSCORE_COPIES);

        for (ConfigurationEntry ce : SETTABLE_ENTRIES) {
            String key = ce.getConfigKey();
            // Parameters are looked up under the underscore form, the same form getProperties and
            // getDefaultConfiguration return.
            String[] paramValues = params.get(key.replace('.', '_'));
            // An absent parameter, or one with no values, leaves the entry untouched; only a
            // parameter that is actually sent can set or clear it.
            if (paramValues == null || paramValues.length == 0) {
                continue;
            }
            // Only the first value is used. A blank value clears the entry instead of storing an
            // empty string.
            String value = (isNotBlank(paramValues[0])) ?
                    paramValues[0] : null;
            Object prev = (value != null) ? props.setProperty(key, value) :
                    props.remove(key);
            // setProperty and remove both return the previous value, so this test finds real
            // changes only. For example, a blank value sent for an entry that is already absent
            // compares null with null and reports no change.
            changed |= !Objects.equals(value, prev);
        }

        return changed;
    }

    /** Makes changes to {@code config}'s folder entries. */
    private void setFolders(HttpServletRequest request,
                            HttpServletResponse response,
                            Account account,
                            Config config)
    throws IOException {
        logAPI("ConfigurationAPI#setFolders - called by [Account: %s @ %s] Config : %s",
                account.getDisplayName(), request.getRemoteAddr(), config);

        // The DAO lookup is passed as a function and the default sync profile as a plain value, so
        // setFolderEntries works only on Properties and calls no DAO itself.
        boolean changed = setFolderEntries(config.getProperties(),
                request.getParameterMap(), 
                getDAOProvider().getFolderInfoDAO()::findByID,
                SyncProfile.getDefault(getController()));
        if (changed) {
            getDAOProvider().getConfigurationProvider().store(config);
            sendMessageWithStatus(request, response, t(request,
                    "api.data_updated"), 200);
        } else {
            sendMessageWithStatus(request, response, t(request,
                    "api.data_unchanged"), 200);
        }
    }

    /** Makes changes to {@code props} as requested by {@code params}. */
    static boolean setFolderEntries(Properties props,
                                    Map<String, String[]> params,
                                    Function<String, FolderInfo> idToFi,
                                    SyncProfile defaultSyncProfile) {
        boolean changed = false;

        // The request describes folders as parallel arrays indexed in step with entryID[]. If
        // entryID[] is missing, the loop is skipped and the final loop deletes every existing
        // folder entry.
        String[] entryIDs = params.get("entryID[]");
        // This starts as all current entry IDs. Each ID a row handles is taken out, and every ID
        // still left at the end is deleted.
        Set<String> existingIDs = FolderSettings.loadEntryIds(props);
        for (int i = 0; entryIDs != null && i < entryIDs.length; i++) {
            String fid = parameterAt(params, "folderID[]", i);
            String folderName = parameterAt(params, "folderName[]", i);
            // "$fromAccount" is stored verbatim as the folder ID, with no lookup. Any other
            // non-blank ID that resolves to a FolderInfo has its id and name replaced by the
            // stored ones, so a submitted name is ignored for known folders.
            if (isNotBlank(fid) && !"$fromAccount".equalsIgnoreCase(fid)) {
                FolderInfo fi = idToFi.apply(fid);
                if (fi != null) {
                    fid = fi.id;
                    folderName = fi.getName();
                }
            }

            // A row that still has no name is skipped, but its ID is taken out of existingIDs. An
            // existing entry with that ID is therefore kept unchanged rather than deleted.
            if (isBlank(folderName)) {
                existingIDs.remove(entryIDs[i]);
                continue;
            }

            // A blank entry ID marks a new entry, which gets a freshly generated ID.
            String entryID = (isNotBlank(entryIDs[i])) ?
                    entryIDs[i] : IdGenerator.makeId();
            String directory = parameterAt(params, "directory[]", i);
            // When a row has neither a folder ID nor a directory, the directory defaults to the
            // folder name.
            if (isBlank(fid) && isBlank(directory)) {
                directory = folderName;
            }

            String prefix = "f." + entryID;
            props.setProperty(prefix + ".id", fid);
            props.setProperty(prefix + ".name", folderName);
            // The directory, versions and excludes come from parameterAt, which never returns
            // null, so missing fields are written as empty strings.
            props.setProperty(prefix + ".dir", directory);
            props.setProperty(prefix + ".versions",
                    parameterAt(params, "versions[]", i));
            props.setProperty(prefix + ".excludes",
                    parameterAt(params, "excludes[]", i));
            // putIfAbsent keeps an existing entry's sync profile and sync-patterns flag. Only
            // entries without them get the default profile and "true".
            props.putIfAbsent(prefix + ".syncprofile",
                    defaultSyncProfile.getFieldList());
            props.putIfAbsent(prefix + ".sync-patterns", Boolean.toString(true));

            existingIDs.remove(entryID);

            // Any row that is written counts as a change, even if every value equals the stored
            // one. setFolders therefore stores whenever at least one named row is sent.
            changed = true;
        }

        // Existing entries not named by any row in the request are removed completely.
        for (String entryID : existingIDs) {
            FolderSettings.removeEntries(props, entryID);
            changed = true;
        }

        return changed;
    }

    /**
     * Returns the i-th value of a parallel array parameter, or "" when the array is absent, too
     * short, or holds null at i. For example, versions[] with two values and i = 2 gives "".
     */
    private static String parameterAt(Map<String, String[]> params,
                                      String key,
                                      int i) {
        String[] ar = params.get(key);
        return (ar == null || i >= ar.length || ar[i] == null) ?
                "" : ar[i];
    }

    /** Makes changes to {@code config}'s organization entries. */
    private void setOrganizations(HttpServletRequest request,
                                  HttpServletResponse response,
                                  Account account,
                                  Config config)
    throws IOException {
        boolean dochange = false;
        logAPI("ConfigurationAPI#setOrganizations - called by [Account: %s @ %s] Config : %s",
                account.getDisplayName(), request.getRemoteAddr(), config);

        // Every non-blank OID must name an existing organization. Repeated OIDs are kept once, in
        // the order first seen.
        String[] oids = request.getParameterValues("organizationID[]");
        List<String> ids = new ArrayList<>();
        if (null != oids) {
            for (int i = 0; i < oids.length; i++) {
                if (StringUtils.isNotBlank(oids[i])) {
                    Organization organization = getDAOProvider().getOrganizationDAO().getById(oids[i]);
                    if (null != organization) {
                        if (!ids.contains(organization.getOID())) {
                            ids.add(organization.getOID());
                            dochange = true;
                        }
                    } else {
                        // A single unknown OID aborts with 404 before anything is set, so a partly
                        // valid list changes nothing.
                        logAPI("An organization oid was not recognized %s", oids[i]);
                        sendMessageWithStatus(request, response, t(request,
                                "api.organization_not_found"), 404);
                        return;
                    }
                }
            }
        } else {
            // An absent organizationID[] parameter means "clear": ids stays empty and
            // CONFIG_ORGANIZATION is set to null below. An array holding only blank values leaves
            // dochange false and reports no change.
            dochange = true;
        }

        if (dochange) {
            String newValue;
            if (0 < ids.size()) {
                // The OIDs are joined with commas, the format getOrganizations splits on.
                newValue = String.join(",", ids);
                config.set(ConfigurationEntry.CONFIG_ORGANIZATION, newValue);
            } else {
                config.set(ConfigurationEntry.CONFIG_ORGANIZATION, null);
            }
            // The config is stored whenever at least one valid OID was sent, even if the list
            // equals the one already stored.
            getDAOProvider().getConfigurationProvider().store(config);
            sendMessageWithStatus(request, response, t(request,
                    "api.data_updated"), 200);
        } else {
            sendMessageWithStatus(request, response, t(request,
                    "api.data_unchanged"), 200);
        }
    }

    /** Creates or updates {@code config}: its name, space and default
      * permissions. */
    private void store(HttpServletRequest request,
                       HttpServletResponse response,
                       Account account,
                       Config config)
    throws IOException {

        String name = request.getParameter("name");
        if (StringUtils.isBlank(name)) {
            sendMessageWithStatus(request, response,
                    t(request, "api.missing_parameters"), 400);
            return;
        }

        boolean create = false;
        if (config == null) {
            // A new Config starts with empty properties and the current date.
            config = new Config(name, new Properties(), new Date());
            create = true;
        }

        // The Default config is recognised by its name alone, ignoring case.
        boolean isDefault = config.getName().equalsIgnoreCase("Default");
        if (isDefault &&
            StringUtils.isBlank(config.get(ConfigurationEntry.SERVER_HOST))) {
            // The default Config requires the server host to be set.
            sendMessageWithStatus(request, response,
                    t(request, "api.missing_parameters"), 400);
            return;
        }

        // A negative value clears the per-config quota; zero or any positive value is stored in
        // megabytes.
        long spaceAllowed = parseLongParameter(request, "spaceAllowed");
        if (0 <= spaceAllowed) {
            // Bytes are converted to whole megabytes. Each division by 1024 is exact because 1024
            // is a power of two, so divide without a scale cannot throw, and rounding happens only
            // once at the end. For example, 1572864 bytes gives 1.5, which rounds half up to 2 MB.
            String spaceAllowedMb = new BigDecimal(spaceAllowed).divide(
                    new BigDecimal(1024)).divide(new BigDecimal(1024)).
                    setScale(0, RoundingMode.HALF_UP).toPlainString();
            config.set(ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB,
                    spaceAllowedMb);
            if (isDefault) {
                // For the Default config the value also goes to the controller's live setting,
                // which configToJSON falls back to when the stored value is blank.
                ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.setValue(
                        getController(), spaceAllowedMb);
            }
        } else {
            config.set(ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB, null);
        }

        List<String> permissions = new ArrayList<>();

        // A permission is granted by the parameter being present, whatever its value. It is
        // recorded by class simple name, for example "FolderRemovePermission".
        if (request.getParameter("folderRemovePermission") != null) {
            permissions.add(FolderRemovePermission.class.getSimpleName());
        }
        if (request.getParameter("folderCreatePermission") != null) {
            permissions.add(FolderCreatePermission.class.getSimpleName());
        }
        if (request.getParameter("changeTransferModePermission") != null) {
            permissions.add(ChangeTransferModePermission.class.getSimpleName());
        }
        if (request.getParameter("changePreferencesPermission") != null) {
            permissions.add(ChangePreferencesPermission.class.getSimpleName());
        }

        String newPermissions;
        // With no permission flags sent, the entry is cleared instead of being set to an empty
        // string.
        if (0 < permissions.size()) {
            newPermissions = String.join(",", permissions);
            config.set(ConfigurationServerEntry.SECURITY_DEFAULT_PERMISSIONS,
                    newPermissions);
        } else {
            config.set(ConfigurationServerEntry.SECURITY_DEFAULT_PERMISSIONS,
                    null);
        }

        // Names are compared case-sensitively. When they differ, the record under the old name is
        // deleted here, before setName, so the delete still targets the old record.
        if (!create && !config.getName().equals(name)) {
            // The name changed: remove the entry stored under the old name.
            getDAOProvider().getConfigurationProvider().delete(config);
        }

        config.setName(name);

        logAPI("ConfigurationAPI#store - called by [Account : %s @ %s ] Config : %s",
                account.getDisplayName(), request.getRemoteAddr(), config);
        // The cache is cleared only after the store, so it can next be filled from the updated
        // record.
        getDAOProvider().getConfigurationProvider().store(config);
        // Clear controller config cache.
        getDAOProvider().getConfigurationProvider().clearCache();

        // A new record gets 201; an update gets 200.
        if (create) {
            sendMessageWithStatus(request, response, t(request, "api.data_created"), 201);
        } else {
            sendMessageWithStatus(request, response, t(request, "api.data_updated"), 200);
        }
    }

    /** Deletes {@code config}. */
    private void delete(HttpServletRequest request,
                        HttpServletResponse response,
                        Account account,
                        Config config)
            throws IOException {

        logAPI("ConfigurationAPI#delete - called by [Account : %s @ %s ] Config : %s",
                account.getDisplayName(), request.getRemoteAddr(), config);

        // doPost has already returned 404 for an unknown name, so config is non-null here.
        getDAOProvider().getConfigurationProvider().delete(config);
        sendMessageWithStatus(request, response, t(request,
                "api.data_deleted"), 200);
    }

    /** Returns the Config that uses {@code configName}. If no Config with the
      * specified name exists then null is returned. */
    private Config getConfig(String configName) {
        Config config = null;
        // A blank name returns null without a DAO query. doPost turns that into a 404, or into a
        // create for "store".
        if (StringUtils.isNotBlank(configName)) {
            config = getDAOProvider().getConfigurationProvider().findConfig(configName);
        }
        return config;
    }

    /** Returns an object representing {@code config}. */
    private JSONObject configToJSON(Config config) throws JSONException {
        JSONObject configJSON = new JSONObject();
        configJSON.put("name", config.getName());
        boolean isDefault = config.getName().equalsIgnoreCase("Default");
        configJSON.put("defaultConfig", isDefault);
        // The flag is true for the Default config and for configs named Shibboleth, LDAP or
        // RADIUS, ignoring case.
        configJSON.put("hideAutoAssign",
                isDefault || "Shibboleth".equalsIgnoreCase(config.getName())
                        || "LDAP".equalsIgnoreCase(config.getName())
                        || "RADIUS".equalsIgnoreCase(config.getName()));

        // The controller's archive versions are added only when the config has no value of its
        // own, under the underscore key. A config with its own value gets no such field.
        if (isBlank(config.get(DEFAULT_ARCHIVE_VERSIONS))) {
            configJSON.put(DEFAULT_ARCHIVE_VERSIONS.getConfigKey().
                    replace(".", "_"), DEFAULT_ARCHIVE_VERSIONS.
                    getValue(getController()));
        }
        String osMb = config.get(REGISTER_ACCOUNT_OS_MB);
        // Only the Default config falls back to the controller's live quota. Other configs without
        // a stored value get no spaceAllowed field.
        if (isBlank(osMb) && isDefault) {
            // Use current dynamic value for default.
            osMb = REGISTER_ACCOUNT_OS_MB.getValue(getController());
        }
        if (isNotBlank(osMb)) {
            // Megabytes are converted back to bytes with two decimals, mirroring store; for
            // example "2" gives 2097152.00.
            configJSON.put("spaceAllowed",
                    new BigDecimal(osMb).multiply(new BigDecimal(1024)).
                            multiply(new BigDecimal(1024)).
                            setScale(2, RoundingMode.HALF_UP));
        }

        JSONArray permissionsJSON = new JSONArray();
        String permissions = config.get(SECURITY_DEFAULT_PERMISSIONS);
        if (isNotBlank(permissions)) {
            String[] split = permissions.split(",");
            for (String permission : split) {
                permissionsJSON.put(permission.substring(0, 1).toLowerCase()
                        + permission.substring(1));
            }
        }
        configJSON.put("permissions", permissionsJSON);

        // A config without a modification date gets no lastModified field.
        if (config.getLastModified() != null) {
            configJSON.put("lastModified",
                    formatDateWithTimeCanonical(config.getLastModified()));
        }

        configJSON.put("nFolders", config.countFolders());

        return configJSON;
    }
}
