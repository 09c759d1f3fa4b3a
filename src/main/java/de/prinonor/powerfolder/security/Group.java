/*
 * A group of accounts, stored in table AGroup with its permissions in AGroup_permissions and its
 * parent groups in AGroup_Parents (child_oid, parent_oid). Members of a group hold the group's
 * permissions and those of its parent groups, transitively; a folder permission also reaches the
 * sub folders that inherit from its folder (see FolderPermissions). A group may belong to an
 * organization and may come from a directory (ldapDN). The stores load the collections while
 * their session is open and call convertCollections afterwards, as for accounts. Two groups are
 * equal when their OIDs are.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.GroupInfo;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.hibernate.Hibernate;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity
@Table(name = "AGroup", indexes = {
    @Index(name = "IDX_AGROUP_LDAPDN", columnList = "ldapDN"),
    @Index(name = "IDX_AGROUP_ORG", columnList = "organizationOID") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Group implements Serializable {

    private static final long serialVersionUID = 100L;

    @Id
    private String oid;

    private String name;

    @Column(length = 1024)
    private String ldapDN;

    private String organizationOID;

    @Column(length = 4000)
    private String notes;

    // Loaded by one select per group: a subselect repeats the search query without the
    // parameters of its ORDER BY (the ranking of GroupDAO.getGroups) and fails.
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "AGroup_permissions",
        joinColumns = @JoinColumn(name = "AGroup_oid"),
        indexes = @Index(name = "IDX_AGP_ELM", columnList = "element"))
    @Column(name = "element", nullable = false)
    @Convert(converter = PermissionConverter.class)
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    private Set<Permission> permissions = new CopyOnWriteArraySet<>();

    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "AGroup_Parents",
        joinColumns = @JoinColumn(name = "child_oid"),
        inverseJoinColumns = @JoinColumn(name = "parent_oid"))
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    private Set<Group> parents = new CopyOnWriteArraySet<>();

    // For Hibernate.
    protected Group() {
    }

    /**
     * A new group with a fresh OID.
     */
    public Group(String name) {
        this(IdGenerator.makeId(), name);
    }

    /**
     * The group with the given OID, e.g. a copy keeping archived permissions.
     */
    public Group(String oid, String name) {
        Reject.ifBlank(oid, "OID is blank");
        this.oid = oid;
        this.name = name;
    }

    public String getOID() {
        return oid;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the name, else the directory name, else the OID.
     */
    public String getDisplayName() {
        if (StringUtils.isNotBlank(name)) {
            return name;
        }
        return StringUtils.isNotBlank(ldapDN) ? ldapDN : oid;
    }

    public String getLdapDN() {
        return ldapDN;
    }

    public String getNotes() {
        return notes;
    }

    public GroupInfo createInfo() {
        return new GroupInfo(oid, getDisplayName());
    }

    // Organization ///////////////////////////////////////////////////////////

    public String getOrganizationOID() {
        return organizationOID;
    }

    public void setOrganizationOID(String organizationOID) {
        this.organizationOID = organizationOID;
    }

    public boolean isMemberOfOrganization() {
        return StringUtils.isNotBlank(organizationOID);
    }

    /**
     * @return true when both groups belong to the same organization, or both to none.
     */
    public boolean isInSameOrganization(Group other) {
        Reject.ifNull(other, "Group is null");
        String mine = isMemberOfOrganization() ? organizationOID : null;
        String theirs = other.isMemberOfOrganization() ? other.organizationOID : null;
        return Objects.equals(mine, theirs);
    }

    // Parents ////////////////////////////////////////////////////////////////

    /**
     * @return the direct parent groups; a copy.
     */
    public Collection<Group> getParents() {
        return new ArrayList<>(parents);
    }

    // The group and its parent groups, transitively, each once.
    private List<Group> withAncestors() {
        List<Group> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Deque<Group> queue = new ArrayDeque<>();
        queue.add(this);
        while (!queue.isEmpty()) {
            Group group = queue.poll();
            if (group != null && seen.add(group.oid)) {
                result.add(group);
                queue.addAll(group.parents);
            }
        }
        return result;
    }

    // Permissions ////////////////////////////////////////////////////////////

    /**
     * @return the group's own permissions (not those of its parents); a copy.
     */
    public Collection<Permission> getPermissions() {
        return ownPermissions();
    }

    // The own permissions without unreadable entries.
    List<Permission> ownPermissions() {
        List<Permission> result = new ArrayList<>(permissions.size());
        for (Permission permission : permissions) {
            if (permission != null) {
                result.add(permission);
            }
        }
        return result;
    }

    public void grant(Permission permission) {
        Reject.ifNull(permission, "Permission is null");
        permissions.add(permission);
    }

    public void revoke(Permission permission) {
        if (permission != null) {
            permissions.remove(permission);
        }
    }

    /**
     * Revokes every own permission on the folder.
     */
    public void revokeAllFolderPermissions(FolderInfo folder) {
        Reject.ifNull(folder, "Folder is null");
        permissions.removeIf(p -> p instanceof FolderPermission
            && ((FolderPermission) p).getFolder().getId().equals(folder.getId()));
    }

    /**
     * @return true when the group, or one of its parent groups, holds a permission implying the
     *         given one; a folder permission also through an enclosing folder it inherits from.
     */
    public boolean hasPermission(Permission permission) {
        Reject.ifNull(permission, "Permission is null");
        for (Group group : withAncestors()) {
            for (Permission held : group.ownPermissions()) {
                if (held.implies(permission)) {
                    return true;
                }
                if (permission instanceof FolderPermission && held instanceof FolderPermission
                    && ((FolderPermission) held).grantsLevelOf((FolderPermission) permission)
                    && FolderPermissions.reaches((FolderPermission) held,
                        ((FolderPermission) permission).getFolder(), null))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the highest own permission stored for exactly this folder, null if none.
     */
    public FolderPermission getDirectPermissionFor(FolderInfo folder) {
        return FolderPermissions.direct(ownPermissions(), folder);
    }

    /**
     * @return the highest access the group's own permissions give on the folder, directly or
     *         inherited from an enclosing folder, as a permission on this folder; null if none.
     *         Parent groups are not included.
     */
    public FolderPermission getPermissionFor(FolderInfo folder) {
        return FolderPermissions.effective(ownPermissions(), folder);
    }

    /**
     * @return the highest access level members get on the folder through this group and its
     *         parents, NO_ACCESS for none.
     */
    public AccessMode getAllowedAccess(FolderInfo folder) {
        return FolderPermissions.highestLevel(folder, this::hasPermission);
    }

    /**
     * @return the folders of the group's own folder permissions, each once.
     */
    public Collection<FolderInfo> getFolders() {
        return foldersOf(ownPermissions());
    }

    /**
     * @return the folders of the folder permissions of the group and its parent groups, each once.
     */
    public Collection<FolderInfo> getAllFolders() {
        List<Permission> all = new ArrayList<>();
        for (Group group : withAncestors()) {
            all.addAll(group.ownPermissions());
        }
        return foldersOf(all);
    }

    private static Collection<FolderInfo> foldersOf(Collection<Permission> permissions) {
        Map<String, FolderInfo> folders = new LinkedHashMap<>();
        for (Permission permission : permissions) {
            if (permission instanceof FolderPermission
                && !(permission instanceof FolderDeletePermission))
            {
                FolderInfo folder = ((FolderPermission) permission).getFolder();
                folders.putIfAbsent(folder.getId(), folder);
            }
        }
        return new ArrayList<>(folders.values());
    }

    /**
     * Replaces the collections loaded from the database by plain thread-safe copies, also in the
     * parent groups. Collections the session did not load stay as they are.
     */
    public void convertCollections() {
        for (Group group : withAncestors()) {
            group.convertOwnCollections();
        }
    }

    private void convertOwnCollections() {
        if (Hibernate.isInitialized(permissions)
            && !(permissions instanceof CopyOnWriteArraySet))
        {
            Set<Permission> converted = new CopyOnWriteArraySet<>();
            for (Permission permission : permissions) {
                if (permission != null) {
                    converted.add(permission);
                }
            }
            permissions = converted;
        }
        if (Hibernate.isInitialized(parents) && !(parents instanceof CopyOnWriteArraySet)) {
            parents = new CopyOnWriteArraySet<>(parents);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof Group && oid != null
            && oid.equals(((Group) obj).oid);
    }

    @Override
    public int hashCode() {
        return oid != null ? oid.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Group '" + getDisplayName() + "'";
    }
}
