/*
 * The names of the federation protocol per partner version: for each logical name the code uses
 * (a path such as federationServicePath, an action such as validateServiceAction, a parameter such
 * as validationCode) the name sent on the wire and the version that brought it. Version 14.3 is
 * the oldest protocol (no version query, no invitation responses, renames or account calls); 30.0
 * is the current one and knows every name. A name the partner's version does not know resolves to
 * null, and FederationUrlBuilder then gives no URL.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class VersionPaths {

    /** The version assumed for a partner that does not tell its version. */
    static final String MINIMUM_VERSION = "14.3";

    /** The version this server speaks, sent in the serviceVersion header. */
    static final String CURRENT_VERSION = "30.0";

    /** Logical name to { wire name, first version that knows it }. */
    private static final Map<String, String[]> NAMES = new LinkedHashMap<>();

    static {
        // Paths
        name("federation", "/federation", MINIMUM_VERSION);
        name("federationServicePath", "/federation/service", MINIMUM_VERSION);
        name("federationInvitationPath", "/federation/invitation", MINIMUM_VERSION);
        name("federationInvitationAcceptDeclinePath", "/federation/invitation/response", CURRENT_VERSION);
        name("federationFolderRenamePath", "/federation/folder", CURRENT_VERSION);
        name("federationAccountsPath", "/federation/accounts", CURRENT_VERSION);
        // Parameters
        name("validationCode", "validationCode", MINIMUM_VERSION);
        name("validate", "validate", MINIMUM_VERSION);
        name("username", "username", CURRENT_VERSION);
        // Service actions
        name("validateServiceAction", "validateService", MINIMUM_VERSION);
        name("processAction", "confirmService", MINIMUM_VERSION);
        name("invalidateServiceAction", "invalidateService", MINIMUM_VERSION);
        name("isReachable", "ping", MINIMUM_VERSION);
        name("getVersionAction", "getVersion", CURRENT_VERSION);
        // Invitation actions
        name("inviteAction", "invite", MINIMUM_VERSION);
        name("invitationDeletionAction", "deleteInvitation", MINIMUM_VERSION);
        name("inviteDeclineAction", "declineInvitation", MINIMUM_VERSION);
        name("inviteAcceptAction", "acceptInvitation", CURRENT_VERSION);
        name("getInvitationConfig", "invitationConfig", CURRENT_VERSION);
        name("folderRenameAction", "renameFolder", CURRENT_VERSION);
        // Account actions
        name("accountDetailsAction", "accountDetails", CURRENT_VERSION);
        name("accountChangedAction", "accountChanged", CURRENT_VERSION);
        name("folderPermissionAction", "folderPermission", CURRENT_VERSION);
        name("syncAccountAction", "syncAccount", CURRENT_VERSION);
        name("mergeAccountAction", "mergeAccount", CURRENT_VERSION);
        name("validateTokenAction", "validateToken", CURRENT_VERSION);
    }

    private static void name(String logicalName, String wireName, String since) {
        NAMES.put(logicalName, new String[] { wireName, since });
    }

    private final String version;

    /**
     * @param version
     *            the partner's protocol version; blank means the current version.
     */
    public VersionPaths(String version) {
        this.version = StringUtils.isBlank(version) ? CURRENT_VERSION : version.trim();
    }

    /**
     * @return the wire name of the logical name in this version, null if the name is unknown or
     *         came with a later version.
     */
    public String resolve(String logicalName) {
        String[] entry = logicalName != null ? NAMES.get(logicalName) : null;
        if (entry == null || compareVersions(version, entry[1]) < 0) {
            return null;
        }
        return entry[0];
    }

    /**
     * @return the logical name of a wire name, null if the table has none.
     */
    static String logicalNameOf(String wireName) {
        for (Map.Entry<String, String[]> entry : NAMES.entrySet()) {
            if (entry.getValue()[0].equals(wireName)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Compares dot-separated versions group by group as numbers, a missing group counting 0:
     * "30.0" > "14.3", "14.3.1" > "14.3", "14.3.0" = "14.3". A group that is no number counts 0.
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? parseGroup(pa[i]) : 0;
            int vb = i < pb.length ? parseGroup(pb[i]) : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        return 0;
    }

    private static int parseGroup(String group) {
        try {
            return Integer.parseInt(group.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
