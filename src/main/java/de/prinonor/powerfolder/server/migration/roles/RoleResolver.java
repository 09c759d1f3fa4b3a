/*
 * Classifies the authority ids of repository permission entries: ids starting with GROUP_ are
 * groups (named by the rest of the id), ids starting with ROLE_ are the repository's own
 * built-in roles, which have no counterpart here and are unknown (null), and any other non-blank
 * id is an account.
 */
package de.prinonor.powerfolder.server.migration.roles;

public class RoleResolver {

    private static final String GROUP_PREFIX = "GROUP_";
    private static final String BUILT_IN_PREFIX = "ROLE_";

    public enum RoleType {
        ACCOUNT, GROUP
    }

    /** What an authority id stands for: its type and its name. */
    public static final class RoleInfo {

        private final RoleType type;
        private final String name;

        RoleInfo(RoleType type, String name) {
            this.type = type;
            this.name = name;
        }

        public RoleType getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * @param authorityId the id of a permission entry, trimmed here
     * @return the account or group it stands for, or null for a blank id or a built-in role
     */
    public RoleInfo findRole(String authorityId) {
        if (authorityId == null || authorityId.isBlank()) {
            return null;
        }
        String id = authorityId.trim();
        if (id.startsWith(BUILT_IN_PREFIX)) {
            return null;
        }
        if (id.startsWith(GROUP_PREFIX)) {
            return new RoleInfo(RoleType.GROUP, id.substring(GROUP_PREFIX.length()));
        }
        return new RoleInfo(RoleType.ACCOUNT, id);
    }
}
