/*
 * Turns an account, with the details collected for it (space used, archive size), into the JSON
 * the accounts API answers: identity, names and contact, organization, quota and validity,
 * devices, permissions, groups and the free JSON data. Fields only the account's managers may see
 * (notes, custom fields, base path, LDAP DN, JSON data) are written when the viewer is the account
 * itself, a server admin or an admin of the account's organization. getFolderPermissions lists
 * the account's folders with its permission on each, as far as the viewer may see them.
 */
package de.prinonor.powerfolder.util.json;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountJSONConverter extends PFComponent {

    public AccountJSONConverter(Controller controller) {
        super(controller);
    }

    /**
     * @param viewer
     *            the account the JSON is for; null sees only the public fields.
     */
    public JSONObject write(AccountDetails details, Account viewer) throws JSONException {
        Account account = details.getAccount();
        boolean manages = manages(viewer, account);
        JSONObject json = new JSONObject();
        json.put("ID", account.getOID());
        json.put("username", account.getUsername());
        json.put("displayName", account.getDisplayName());
        json.put("title", nonNull(account.getTitle()));
        json.put("firstname", nonNull(account.getFirstname()));
        json.put("surname", nonNull(account.getSurname()));
        json.put("telephone", nonNull(account.getTelephone()));
        json.put("language", nonNull(account.getLanguage()));
        json.put("email", nonNull(account.getEmail()));
        json.put("emails", new JSONArray(account.getEmails()));
        json.put("authType", account.getAuthType());
        json.put("federated", account.isFederatedAccount());
        json.put("tfaEnabled", account.hasTwoFactorAuthenticationToken());

        json.put("organizationID", nonNull(account.getOrganizationOID()));
        if (account.isMemberOfOrganization()) {
            Organization organization = DAOProvider.getInstance(getController())
                .getOrganizationDAO().getById(account.getOrganizationOID());
            json.put("organizationName", organization != null ? organization.getName() : "");
        }

        OnlineStorageSubscription subscription = account.getOSSubscription();
        json.put("spaceUsed", details.getSpaceUsed());
        json.put("archiveSize", details.getArchiveSize());
        if (subscription != null) {
            json.put("spaceAllowed", subscription.getStorageSize());
            json.put("spaceAllowedGB", subscription.getStorageSizeGB());
            json.put("unlimitedSpace", subscription.isUnlimited());
            putDate(json, "validFrom", subscription.getValidFrom());
            putDate(json, "validTill", subscription.getValidTill());
            json.put("expired", subscription.isExpired());
            json.put("active", subscription.isValid());
        }
        json.put("devicesAllowed", account.getAutoRenewDevices());
        json.put("proUser", account.isProUser());
        json.put("maxFolders", account.getMaxFolders() != null ? account.getMaxFolders() : -1);
        json.put("needsToAgreeToS", details.needsToAgreeToS());
        putDate(json, "registerDate", account.getRegisterDate());
        putDate(json, "activationDate", account.getActivationDate());
        putDate(json, "lastLoginDate", account.getLastLoginDate());

        json.put("adminPermission", account.hasPermission(AdminPermission.INSTANCE));
        json.put("orgCreatePermission",
            account.hasPermission(OrganizationCreatePermission.INSTANCE));
        json.put("isOrgAdmin", account.isAdminOfOwnOrganization());

        JSONArray groups = new JSONArray();
        for (Group group : account.getGroups()) {
            JSONObject g = new JSONObject();
            g.put("ID", group.getOID());
            g.put("name", group.getDisplayName());
            groups.put(g);
        }
        json.put("groups", groups);

        if (manages) {
            json.put("notes", nonNull(account.getNotes()));
            json.put("custom1", nonNull(account.getCustom1()));
            json.put("custom2", nonNull(account.getCustom2()));
            json.put("custom3", nonNull(account.getCustom3()));
            json.put("ldapDN", nonNull(account.getLdapDN()));
            json.put("data", account.getJSONObject());
            if (viewer.hasPermission(AdminPermission.INSTANCE)) {
                json.put("basePath", nonNull(account.getBasePath()));
            }
        }
        return json;
    }

    /**
     * @return the folders of the account with its permission on each ({folderID, name,
     *         displayPath, permission, direct, subFolder}); folders the viewer cannot read are
     *         left out unless the viewer manages the account.
     */
    public JSONArray getFolderPermissions(Account account, Account viewer) throws JSONException {
        boolean manages = manages(viewer, account);
        JSONArray folders = new JSONArray();
        for (FolderInfo folder : account.getFolders()) {
            if (!manages && (viewer == null || !viewer.hasReadPermissions(folder))) {
                continue;
            }
            FolderPermission permission = account.getPermissionFor(folder);
            AccessMode mode = permission != null ? permission.getMode()
                : account.getAllowedAccess(folder);
            JSONObject json = new JSONObject();
            json.put("folderID", folder.getId());
            json.put("name", folder.getLocalizedName());
            json.put("displayPath", folder.getDisplayPath());
            json.put("permission", mode.name());
            json.put("direct", account.getDirectPermissionFor(folder) != null);
            json.put("subFolder", folder.isSubFolder());
            folders.put(json);
        }
        return folders;
    }

    /**
     * @return true if the viewer is the account itself, a server admin or an admin of the
     *         account's organization.
     */
    private static boolean manages(Account viewer, Account account) {
        if (viewer == null) {
            return false;
        }
        if (viewer.equals(account) || viewer.hasPermission(AdminPermission.INSTANCE)) {
            return true;
        }
        return account.isMemberOfOrganization() && viewer.hasPermission(
            OrganizationAdminPermission.of(account.getOrganizationOID()));
    }

    private static void putDate(JSONObject json, String key, Date date) throws JSONException {
        if (date != null) {
            json.put(key, Format.formatDateShort(date));
            json.put(key + "Millis", date.getTime());
        }
    }

    private static String nonNull(String s) {
        return StringUtils.isNotBlank(s) ? s : "";
    }
}
