/*
 * The rules of moderated folders (folders accounts can ask to join): the feature is on with
 * WEB_MODERATED_FOLDERS_ENABLED; with WEB_MODERATED_FOLDERS_ORG_ONLY_ENABLED an account sees and
 * joins only the moderated folders of its own organization (without one: those of no
 * organization). Server admins are not restricted.
 */
package de.prinonor.powerfolder.server.util;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;

import java.util.Objects;

public final class AdminPermissionChecker {

    private AdminPermissionChecker() {
    }

    /** @return true if moderated folders and join requests are switched on. */
    public static boolean isModerationEnabled(Controller controller) {
        return ConfigurationServerEntry.WEB_MODERATED_FOLDERS_ENABLED.getValueBoolean(controller);
    }

    /** Narrows a search for moderated folders to those the account may see. */
    public static void applyModerationFilter(Controller controller, FolderSettingsFilterModel filterModel,
        Account account)
    {
        if (isRestrictedToOrganization(controller, account)) {
            filterModel.setMemberOfOrganizationOID(account.getOrganizationOID());
        }
    }

    /** @return true if the account may join a moderated folder of that organization (null: none). */
    public static boolean isAvailableForOrganization(Controller controller, Account account,
        String organizationOID)
    {
        return !isRestrictedToOrganization(controller, account)
            || Objects.equals(account.getOrganizationOID(), organizationOID);
    }

    private static boolean isRestrictedToOrganization(Controller controller, Account account) {
        return ConfigurationServerEntry.WEB_MODERATED_FOLDERS_ORG_ONLY_ENABLED.getValueBoolean(controller)
            && account != null && !account.hasPermission(AdminPermission.INSTANCE);
    }
}
