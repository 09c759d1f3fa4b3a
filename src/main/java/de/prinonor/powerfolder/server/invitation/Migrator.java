/*
 * Service migration: moves accounts from another server of this program (the source, at
 * SERVER_WEB_URL, enabled by SERVER_CONNECT, reached through its accounts web API with Basic auth
 * of SERVER_CONNECT_USERNAME / SERVER_CONNECT_PASSWORD, the latter kept obfuscated) to this one.
 * copyAccount takes over the account's profile from the source (names, language, e-mails, a
 * larger quota) and moves its migration status on: a first copy makes it STARTED, the final copy
 * ACTIVE. The folder data comes with the devices' sync; the migration percentage compares the
 * storage the account uses here with what it uses at the source. The status of an account or
 * organization is kept in its JSON data under "migrationStatus"; none means UNKNOWN.
 */
package de.prinonor.powerfolder.server.invitation;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.util.AccountDetailsUtils;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Migrator extends PFComponent {

    /** Key of the status in the JSON data of accounts and organizations. */
    static final String STATUS_KEY = "migrationStatus";
    /** Path of the accounts API at the source. */
    static final String ACCOUNTS_API = "/api/accounts";

    /** Where an account (or organization) stands in the migration. */
    public enum MigrationStatus {
        /** Not part of a migration. */
        UNKNOWN,
        /** Known here, its data still at the source. */
        PLACEHOLDER,
        /** Copied once; its data is being synced here. */
        STARTED,
        /** Finally copied; it works on this server. */
        ACTIVE,
        /** Migration done, the source account is retired. */
        FINISHED
    }

    public Migrator(Controller controller) {
        super(controller);
    }

    /** @return true if a source server is configured (SERVER_CONNECT and SERVER_WEB_URL). */
    public boolean isMigrationEnabled() {
        return ConfigurationEntry.SERVER_CONNECT.getValueBoolean(getController())
            && StringUtils.isNotBlank(getSourceUrl());
    }

    /**
     * @return why migration cannot run now (not configured, source not reachable or refusing the
     *         login), null if it can.
     */
    public String getMigrationError() {
        if (!isMigrationEnabled()) {
            return "Service migration not configured: set "
                + ConfigurationEntry.SERVER_CONNECT.getConfigKey() + "=true and "
                + ConfigurationEntry.SERVER_WEB_URL.getConfigKey();
        }
        String problem = testConnection();
        return StringUtils.isBlank(problem) ? null : problem;
    }

    /**
     * Logs in at the source with the configured admin account.
     *
     * @return a blank text if that works, otherwise what went wrong
     */
    public String testConnection() {
        if (StringUtils.isBlank(getSourceUrl())) {
            return ConfigurationEntry.SERVER_WEB_URL.getConfigKey() + " not set";
        }
        try {
            Response response = getFromSource("action=getDetails");
            if (response.status == 200) {
                return "";
            }
            if (response.status == 401 || response.status == 403) {
                return "Login at source service " + getSourceUrl() + " refused ("
                    + response.status + "). Check "
                    + ConfigurationEntry.SERVER_CONNECT_USERNAME.getConfigKey() + " and password";
            }
            return "Source service " + getSourceUrl() + " answered " + response.status;
        } catch (IOException | RuntimeException e) {
            return "Unable to connect to source service " + getSourceUrl() + ": " + e.getMessage();
        }
    }

    /** @return the accounts of this server matching the filter. */
    public List<Account> findAccounts(AccountFilterModel filter) {
        return new ArrayList<>(DAOProvider.getInstance(getController()).getAccountDAO()
            .findByFilter(filter));
    }

    /**
     * Copies the account's profile from the source and moves its status on (STARTED, or ACTIVE
     * with the final copy); the account is stored.
     *
     * @return true if the source knows the account and the copy was stored
     */
    public boolean copyAccount(Account account, boolean finalCopy) {
        if (account == null || !isMigrationEnabled()) {
            return false;
        }
        try {
            JSONObject source = fetchSourceDetails(account);
            if (source == null) {
                logWarning(account.getUsername() + ": Not found at source service "
                    + getSourceUrl());
                return false;
            }
            applyProfile(account, source);
            MigrationStatus status = getStatus(account);
            if (finalCopy) {
                setStatus(account, MigrationStatus.ACTIVE);
            } else if (status == MigrationStatus.UNKNOWN
                || status == MigrationStatus.PLACEHOLDER)
            {
                setStatus(account, MigrationStatus.STARTED);
            }
            account.addNotesWithDate((finalCopy ? "Final migration copy" : "Migration copy")
                + " from " + getSourceUrl());
            DAOProvider.getInstance(getController()).getAccountDAO().store(account);
            logInfo(account.getUsername() + ": " + (finalCopy ? "Final copy" : "Copied")
                + " from " + getSourceUrl() + ", status " + getStatus(account));
            return true;
        } catch (IOException | RuntimeException e) {
            logWarning(account.getUsername() + ": Copy from source service failed: " + e, e);
            return false;
        }
    }

    /**
     * @return how much of the storage the account uses at the source it uses here, in percent
     *         (0 to 100; 100 when it uses nothing at the source), 0 if unknown
     */
    public double getMigrationPercentage(Account account) {
        long[] usage = usageOf(account);
        return percentage(usage[0], usage[1]);
    }

    /** @return the migration percentage over all members of the organization. */
    public double getMigrationPercentage(Organization organization) {
        long here = 0;
        long there = 0;
        for (Account member : DAOProvider.getInstance(getController()).getAccountDAO()
            .findAllInOrganization(organization.getOID()))
        {
            long[] usage = usageOf(member);
            if (usage[0] < 0 || usage[1] < 0) {
                return 0;
            }
            here += usage[0];
            there += usage[1];
        }
        return percentage(here, there);
    }

    /**
     * @param precise
     *            true for one decimal (e.g. "99.5"), false for whole percents ("99")
     * @return the account's migration percentage as text, rounded down so that only a complete
     *         copy reads 100
     */
    public String formatSyncPercentage(Account account, boolean precise) {
        double percentage = getMigrationPercentage(account);
        if (precise) {
            return String.format(Locale.ROOT, "%.1f", Math.floor(percentage * 10) / 10);
        }
        return String.valueOf((long) Math.floor(percentage));
    }

    /** @return the migration status of the account, UNKNOWN if it has none. */
    public static MigrationStatus getStatus(Account account) {
        return account != null ? parseStatus(account.getJSONObject()) : MigrationStatus.UNKNOWN;
    }

    /** Sets the account's migration status (UNKNOWN removes it); the caller stores the account. */
    public static void setStatus(Account account, MigrationStatus status) {
        JSONObject data = account.getJSONObject();
        if (status == null || status == MigrationStatus.UNKNOWN) {
            data.remove(STATUS_KEY);
        } else {
            data.put(STATUS_KEY, status.name());
        }
        account.setJSONObject(data);
    }

    /** @return the migration status of the organization, UNKNOWN if it has none. */
    public static MigrationStatus getMigrationStatus(Organization organization) {
        return organization != null ? parseStatus(organization.getJSONObject())
            : MigrationStatus.UNKNOWN;
    }

    /** Sets the organization's migration status; the caller stores the organization. */
    public static void setMigrationStatus(Organization organization, MigrationStatus status) {
        JSONObject data = organization.getJSONObject();
        data.put(STATUS_KEY, status.name());
        organization.setJSONObject(data);
    }

    // Internals ************************************************************

    private static MigrationStatus parseStatus(JSONObject data) {
        String value = data != null ? data.optString(STATUS_KEY, null) : null;
        if (StringUtils.isBlank(value)) {
            return MigrationStatus.UNKNOWN;
        }
        try {
            return MigrationStatus.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return MigrationStatus.UNKNOWN;
        }
    }

    private static double percentage(long here, long there) {
        if (here < 0 || there < 0) {
            return 0;
        }
        if (there == 0) {
            return 100;
        }
        return Math.min(100.0, 100.0 * here / there);
    }

    /** @return {used here, used at the source}; -1 for a side that is unknown. */
    private long[] usageOf(Account account) {
        AccountDetails local = AccountDetailsUtils.collectDetails(getController(), account);
        long here = local.isUnknown() ? -1 : local.getSpaceUsed();
        long there = -1;
        try {
            JSONObject source = fetchSourceDetails(account);
            if (source != null) {
                there = source.optLong("spaceUsed", -1);
            }
        } catch (IOException | RuntimeException e) {
            logFine(account.getUsername() + ": Source usage unknown: " + e);
        }
        return new long[]{here, there};
    }

    private void applyProfile(Account account, JSONObject source) {
        String firstname = source.optString("firstname", "");
        if (StringUtils.isNotBlank(firstname)) {
            account.setFirstname(firstname);
        }
        String surname = source.optString("surname", "");
        if (StringUtils.isNotBlank(surname)) {
            account.setSurname(surname);
        }
        String telephone = source.optString("telephone", "");
        if (StringUtils.isNotBlank(telephone)) {
            account.setTelephone(telephone);
        }
        String language = source.optString("language", "");
        if (StringUtils.isNotBlank(language)) {
            account.setLanguage(language);
        }
        JSONArray emails = source.optJSONArray("emails");
        for (int i = 0; emails != null && i < emails.length(); i++) {
            String email = emails.optString(i, null);
            if (StringUtils.isNotBlank(email) && !account.getEmails().contains(email)) {
                account.addEmail(email);
            }
        }
        long spaceAllowed = source.optLong("spaceAllowed", 0);
        if (source.optBoolean("unlimitedSpace", false)) {
            account.getOSSubscription().setStorageSizeUnlimited();
        } else if (!account.getOSSubscription().isUnlimited()
            && spaceAllowed > account.getOSSubscription().getStorageSize())
        {
            account.getOSSubscription().setStorageSize(spaceAllowed);
        }
    }

    /** @return the account's details at the source, null if the source does not know it. */
    private JSONObject fetchSourceDetails(Account account) throws IOException {
        Response response = getFromSource("action=getDetails&name="
            + URLEncoder.encode(account.getUsername(), StandardCharsets.UTF_8));
        if (response.status == 404) {
            return null;
        }
        if (response.status != 200) {
            throw new IOException("Source service answered " + response.status);
        }
        try {
            // The accounts API answers the details as the only entry of its result set.
            JSONObject answer = new JSONObject(response.body);
            JSONObject resultSet = answer.optJSONObject("ResultSet");
            return resultSet != null ? resultSet.getJSONArray("Result").getJSONObject(0) : answer;
        } catch (JSONException e) {
            throw new IOException("Unreadable answer of source service: " + e.getMessage(), e);
        }
    }

    private Response getFromSource(String query) throws IOException {
        HttpGet get = new HttpGet(getSourceUrl() + ACCOUNTS_API + "?" + query);
        String username = ConfigurationEntry.SERVER_CONNECT_USERNAME.getValue(getController());
        // The settings page keeps the password obfuscated, as the client login reads it.
        char[] password = LoginUtil.deobfuscate(
            ConfigurationEntry.SERVER_CONNECT_PASSWORD.getValue(getController()));
        if (StringUtils.isNotBlank(username)) {
            String credentials = username + ":" + (password != null ? new String(password) : "");
            get.setHeader("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        get.setHeader("Accept", "application/json");
        try (CloseableHttpClient client = Util.createHttpClientBuilder(getController()).build();
            CloseableHttpResponse response = client.execute(get))
        {
            String body = response.getEntity() != null
                ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
            return new Response(response.getStatusLine().getStatusCode(), body);
        }
    }

    private String getSourceUrl() {
        String url = ConfigurationEntry.SERVER_WEB_URL.getValue(getController());
        return StringUtils.isBlank(url) ? null : Util.removeLastSlashFromURI(url.trim());
    }

    private record Response(int status, String body) {
    }
}
