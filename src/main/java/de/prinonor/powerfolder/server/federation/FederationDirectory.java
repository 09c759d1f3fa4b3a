/*
 * Where a user lives: on this server, at a federation partner, or in the server's LDAP directory.
 * findServer names the server hosting a login (the local account's server, else the best partner
 * that has an account of the address); findEntries asks every validated partner for an address
 * and ranks the answers; lookup gives this server's own entry for an address, marked duplicate
 * when a partner hosts an account of it too (the account merge then moves the account to the
 * best ranked server, the one whose account was used last). findLdapDN finds the directory entry
 * of a login name or address in the LDAP back-ends of the authenticator chain.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.account.auth.AuthBackendSelector;
import de.prinonor.powerfolder.server.account.auth.LdapSearch;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.naming.directory.SearchResult;

import org.json.JSONObject;

public class FederationDirectory extends PFComponent {

    /**
     * One server's account of an address. Entries compare by how well their server suits the
     * account: the one used last (last login, else registration) is greater; on a tie the server
     * URLs decide, so both servers rank alike.
     */
    public static class FederatedAccountEntry implements Comparable<FederatedAccountEntry> {
        /** The address looked up. */
        public final String email;
        /** The partner hosting the account; null for this server. */
        public final ServerInfo server;
        /** True if more than one server hosts an account of the address. */
        public final boolean duplicate;
        /** When the account was used last (ms), 0 if unknown. */
        public final long lastUsed;
        /** The normalized URL of the server, for ranking. */
        private final String serverUrl;

        FederatedAccountEntry(String email, ServerInfo server, boolean duplicate, long lastUsed,
            String serverUrl)
        {
            this.email = email;
            this.server = server;
            this.duplicate = duplicate;
            this.lastUsed = lastUsed;
            this.serverUrl = serverUrl != null ? serverUrl : "";
        }

        @Override
        public int compareTo(FederatedAccountEntry other) {
            int byUse = Long.compare(lastUsed, other.lastUsed);
            return byUse != 0 ? byUse : serverUrl.compareTo(other.serverUrl);
        }

        @Override
        public String toString() {
            return email + " at " + (server != null ? server.getWebUrl() : "this server")
                + (duplicate ? " (duplicate)" : "") + ", last used " + new Date(lastUsed);
        }
    }

    public FederationDirectory(Controller controller) {
        super(controller);
    }

    /**
     * @return this server's entry of the address: duplicate if the address has an account hosted
     *         here and one at a partner. Never null.
     */
    public FederatedAccountEntry lookup(String email) {
        Account account = findLocalAccount(email);
        boolean hostedHere = account != null && !account.isFederatedAccount();
        boolean duplicate = hostedHere && !findEntries(email).isEmpty();
        return new FederatedAccountEntry(email, null, duplicate,
            hostedHere ? lastUsed(account) : 0L, ownUrl());
    }

    /**
     * Asks every validated partner for an account of the address (partners that are offline or
     * fail are left out).
     *
     * @return the partners' entries, best ranked first; empty without federation.
     */
    public List<FederatedAccountEntry> findEntries(String email) {
        List<FederatedAccountEntry> entries = new ArrayList<>();
        if (StringUtils.isBlank(email)
            || !ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController()))
        {
            return entries;
        }
        String address = email.trim().toLowerCase();
        FederationAccountClient client = new FederationAccountClient(getController());
        List<ServerInfo> found = new ArrayList<>();
        List<JSONObject> details = new ArrayList<>();
        for (ServerInfo server : DAOProvider.getInstance(getController()).getServerInfoDAO()
            .findFederatedServices())
        {
            if (!server.isValidated()) {
                continue;
            }
            try {
                JSONObject json = client.getAccountDetails(server, address);
                if (json != null && json != FederationAccountClient.NOT_FOUND) {
                    found.add(server);
                    details.add(json);
                }
            } catch (IOException | RuntimeException e) {
                logWarning(address + ": Lookup at " + server + " failed. " + e);
            }
        }
        Account local = findLocalAccount(address);
        boolean duplicate = found.size() + (local != null && !local.isFederatedAccount() ? 1 : 0) > 1;
        for (int i = 0; i < found.size(); i++) {
            JSONObject json = details.get(i);
            long lastUsed = json.optLong("lastLoginDate", json.optLong("registerDate", 0L));
            entries.add(new FederatedAccountEntry(address, found.get(i), duplicate, lastUsed,
                FederationManager.normalizeUrl(found.get(i).getWebUrl())));
        }
        entries.sort(Collections.reverseOrder());
        return entries;
    }

    /**
     * @return the server hosting the login: the server of the local account with this address or
     *         username (null for an account of this server without one), else the best ranked
     *         partner with an account of the address; null if none.
     */
    public ServerInfo findServer(String login) {
        if (StringUtils.isBlank(login)) {
            return null;
        }
        Account account = findLocalAccount(login);
        if (account != null) {
            return account.getServer();
        }
        if (!Util.isValidEmail(login.trim())) {
            return null;
        }
        List<FederatedAccountEntry> entries = findEntries(login);
        return entries.isEmpty() ? null : entries.get(0).server;
    }

    /**
     * @return the distinguished name of the entry of the login name or address in the first LDAP
     *         directory of the authenticator chain that has it; null if none has it or none is
     *         configured. A directory that cannot be asked is skipped.
     */
    public String findLdapDN(String login) {
        if (StringUtils.isBlank(login)) {
            return null;
        }
        for (AuthBackendSelector.AuthBackend backend : AuthBackendSelector.getChain(getController())) {
            LDAPConfiguration config = AuthBackendSelector.ldapConfigurationOf(getController(), backend);
            if (config == null) {
                continue;
            }
            try {
                SearchResult entry = new LdapSearch(getController(), config).findAccount(login.trim());
                if (entry != null) {
                    return entry.getNameInNamespace();
                }
            } catch (SecurityException e) {
                logWarning(login + ": Directory lookup failed. " + e.getMessage());
            }
        }
        return null;
    }

    private Account findLocalAccount(String login) {
        if (StringUtils.isBlank(login)) {
            return null;
        }
        return DAOProvider.getInstance(getController()).getAccountDAO()
            .findByLogin(login.trim().toLowerCase());
    }

    private static long lastUsed(Account account) {
        Date date = account.getLastLoginDate() != null ? account.getLastLoginDate()
            : account.getRegisterDate();
        return date != null ? date.getTime() : 0L;
    }

    private String ownUrl() {
        String base = LinkBuilder.getBaseUrl(getController());
        return StringUtils.isBlank(base) ? "" : FederationManager.normalizeUrl(base);
    }
}
