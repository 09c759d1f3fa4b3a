/*
 * A node (folder or file) of the repository REST API: getId is the node id, getName its name,
 * isFolder tells folders from files, getPermissions its permissions when asked for with
 * include=permissions. A node whose permissions do not inherit from its parent counts as having
 * broken permissions: its access differs from the site's.
 */
package de.prinonor.powerfolder.server.migration.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeDetails {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("isFolder")
    private boolean folder;

    @JsonProperty("permissions")
    private Permissions permissions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    /** @return true when the node has permissions and they do not inherit from its parent. */
    @JsonIgnore
    public boolean hasBrokenPermissions() {
        return permissions != null && !permissions.isInheritanceEnabled();
    }

    /** The permissions of a node: whether it inherits, and the entries set on it. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Permissions {

        @JsonProperty("isInheritanceEnabled")
        private boolean inheritanceEnabled = true;

        @JsonProperty("locallySet")
        private List<Contact> entries;

        public boolean isInheritanceEnabled() {
            return inheritanceEnabled;
        }

        /** @return the entries set on the node itself (not those inherited), or null. */
        public List<Contact> getEntries() {
            return entries;
        }
    }
}
